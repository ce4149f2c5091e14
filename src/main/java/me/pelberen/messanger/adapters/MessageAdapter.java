/*
 * Binds each Message of a thread to a message_row and sends two kinds of server request. Binding a
 * message whose seen flag is 0 posts a readMsg request, and a successful reply asks the owning
 * fragment, through INotifyAdapter, to check for new messages. The row's delete button posts
 * delMsg for deletable messages, and success reloads the inbox for the same fragment. The parent
 * is cast to SwipeListView on each bind, so this adapter only works inside that list.
 */
package me.pelberen.messanger.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fortysevendeg.swipelistview.SwipeListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.pelberen.messanger.INotifyAdapter;
import me.pelberen.messanger.R;
import me.pelberen.messanger.response.DelMsgResponse;
import me.pelberen.messanger.response.ReadMsgResponse;
import me.pelberen.messanger.response.inbox.Message;
import me.pelberen.messanger.restful.PelberenQueue;
import me.pelberen.messanger.restful.PelberenWS;
import me.pelberen.messanger.restful.GsonRequest;

public class MessageAdapter extends BaseAdapter {


    private Context context;
    private List<Message> data;
    /**
     * Sent unchanged as t_type with both the read and the delete request.
     */
    private String threadType;
    /**
     * Gets checkNewMessages after a read and is passed to loadInbox after a delete.
     */
    private INotifyAdapter fragment;

    public MessageAdapter(Context context, INotifyAdapter fragment, List<Message> items, String threadType) {
        this.context = context;
        this.data = items;
        this.threadType = threadType;
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Message getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so an id follows the position, not the message.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Message item = getItem(position);
        if (item != null) {
            ViewHolder holder;
            // Views are inflated and looked up only for a new row; a recycled row takes its holder
            // from the tag.
            if (convertView == null) {
				LayoutInflater li = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	            convertView = li.inflate(R.layout.message_row, parent, false);

                holder = new ViewHolder();
                holder.wrapper = (LinearLayout) convertView.findViewById(R.id.front);
                holder.message = (TextView) convertView
                        .findViewById(R.id.comment);
                holder.timestamp = (TextView) convertView
                		.findViewById(R.id.tv_timestamp);
                holder.deleteButton = (Button) convertView
                		.findViewById(R.id.example_row_b_action_3);
                holder.errorField = (TextView) convertView
                		.findViewById(R.id.error_field);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The read request goes out on each bind of a message whose seen flag is 0, since
            // nothing in this adapter changes the flag.
            if(item.isSeen() == 0){
            	Map<String, String> params = new HashMap<String, String>();
    			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    			params.put("hashstr", prefs.getString(context.getString(R.string.pref_hashstr), ""));
    			params.put("sender", String.valueOf(prefs.getInt(context.getString(R.string.pref_user_id), -1)));
    			params.put("lang", prefs.getString("language_pref", "de"));
    			params.put("m_id", item.getId().toString());
    			params.put("t_type", threadType);
    			
    			RequestQueue rq = PelberenQueue.getRequestQueue();
    			GsonRequest<ReadMsgResponse> gReq = PelberenWS.readMsg(readSuccessListener(), readErrorListener(), params);
    			rq.add(gReq);
            }
            ((SwipeListView) parent).recycle(convertView, position);
            	
			Date date = null;
			try {
				// Dates arrive as yyyy-MM-dd HH:mm:ss and are shown as day, abbreviated month and
				// time, using the device locale.
				date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(item.getDate());
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			holder.timestamp.setText(new SimpleDateFormat("dd.MMM HH:mm", context.getResources().getConfiguration().locale).format(date));
			// Only a float field of exactly "p1" aligns right; every other value aligns left.
			holder.wrapper.setGravity(item.getFloatField().equals("p1") ? Gravity.RIGHT : Gravity.LEFT);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Margins are in pixels: 50 on the left for "p1" and 50 on the right otherwise,
			// leaving the gap on the side away from the bubble's alignment.
			if(item.getFloatField().equals("p1"))
				llp.setMargins(50, 0, 0, 0);
			else
				llp.setMargins(0, 0, 50, 0);
			holder.message.setLayoutParams(llp);
			// "p1" gets a green bubble with black text, everything else a yellow bubble with white
			// text.
			holder.message.setBackgroundResource(item.getFloatField().equals("p1") ? R.drawable.bubble_green : R.drawable.bubble_yellow);	
			holder.message.setTextColor(item.getFloatField().equals("p1") ? Color.BLACK : Color.WHITE);
			holder.message.setText(item.getBody());
			// The error text is set to GONE for sent messages so a recycled row does not keep a
			// failure notice from an earlier message.
			if(!item.isSent()){
				holder.errorField.setVisibility(View.VISIBLE);
				holder.errorField.setText(context.getString(R.string.sending_failed));
			} else {
				holder.errorField.setVisibility(View.GONE);
			}

            // A new listener is set on every bind, so the button acts on the message now shown in
            // this row, not one from an earlier binding.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only a flag of exactly 1 sends the delete; for any other value the click
					// does nothing.
					if(item.isCanBeDeleted() == 1){
						Map<String, String> params = new HashMap<String, String>();
		    			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		    			params.put("hashstr", prefs.getString(context.getString(R.string.pref_hashstr), ""));
		    			params.put("sender", String.valueOf(prefs.getInt(context.getString(R.string.pref_user_id), -1)));
		    			params.put("lang", prefs.getString("language_pref", "de"));
		    			params.put("m_id", item.getId().toString());
		    			params.put("t_type", threadType);
		    			
		    			RequestQueue rq = PelberenQueue.getRequestQueue();
		    			GsonRequest<DelMsgResponse> gReq = PelberenWS.delMsg(delSuccessListener(), delErrorListener(), params);
		    			rq.add(gReq);		    			
					}
				}
				
				private Response.Listener<DelMsgResponse> delSuccessListener() {
					return new Response.Listener<DelMsgResponse>() {
						public void onResponse(DelMsgResponse response) {
							if (response.getResult() == 0) {
								// Casts the adapter's context, so the adapter must be built with
								// an Activity for deletes to work; the whole inbox is reloaded
								// instead of removing the row locally.
								PelberenWS ws = new PelberenWS((Activity) context);
								ws.loadInbox(fragment);
							} else {
								Toast.makeText(context, response.getErrorMsg(), Toast.LENGTH_LONG).show();
							}
						};
					};
				}
				
				private Response.ErrorListener delErrorListener() {
					return new Response.ErrorListener() {
						public void onErrorResponse(VolleyError error) {
							// Transport failures of the delete show the VolleyError message as a
							// long toast.
							Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
						}
	
					};
				}
			});
            
        }

        return convertView;
    }

    /**
     * Caches the row's views; unlike the conversation holder it keeps no reference to the bound
     * message.
     */
    static class ViewHolder{
        LinearLayout wrapper;
        TextView message;
        TextView timestamp;
        Button deleteButton;
        TextView errorField;
    }

	/**
	 * Non-zero results show the server's error message as a long toast; result 0 hands over to the
	 * fragment.
	 */
	private Response.Listener<ReadMsgResponse> readSuccessListener() {
		return new Response.Listener<ReadMsgResponse>() {
			public void onResponse(ReadMsgResponse response) {
				if (response.getResult() == 0) {
					fragment.checkNewMessages();
				} else {
					Toast.makeText(context, response.getErrorMsg(), Toast.LENGTH_LONG).show();
				}
			};
		};
	}

	/**
	 * Transport failures of the read request show the VolleyError message as a long toast.
	 */
	private Response.ErrorListener readErrorListener() {
		return new Response.ErrorListener() {
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
			}

		};
	}
}
