/*
 * A Volley request that posts a form body and parses the JSON answer into the given class.
 */
package me.pelberen.messanger.restful;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Sends the params map as the form body and hands the JSON answer, mapped by Gson onto clazz, to
 * the listener. An answer that does not parse goes to the error listener.
 */
public class GsonRequest<T> extends Request<T> {

	private final Gson gson = new Gson();
	private final Class<T> clazz;
	private final Response.Listener<T> listener;
	private final Map<String, String> params;

	public GsonRequest(int method, String url, Class<T> clazz, Response.Listener<T> listener,
			Response.ErrorListener errorListener, Map<String, String> params) {
		super(method, url, errorListener);
		this.clazz = clazz;
		this.listener = listener;
		this.params = params;
	}

	@Override
	protected Map<String, String> getParams() {
		// Volley encodes this map as the body for POST and PUT requests.
		return params;
	}

	@Override
	protected void deliverResponse(T response) {
		listener.onResponse(response);
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			// Runs on a Volley worker thread. The charset comes from the Content-Type header, or
			// Volley's default when the header names none.
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			// The parsed object reaches deliverResponse on the main thread. The cache headers let
			// Volley's cache follow the server's caching rules.
			return Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			return Response.error(new ParseError(e));
		}
	}
}
