/*
 * Process-wide holder for one Volley RequestQueue and an ImageLoader built on it; init creates
 * both and the getters hand them out, throwing IllegalStateException until init has run.
 */
package me.pelberen.messanger.restful;

import android.app.ActivityManager;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class PelberenQueue {

	private static RequestQueue mRequestQueue;
	private static ImageLoader mImageLoader;

	private PelberenQueue() {
		// no instances
	}

	/**
	 * Calling it again replaces both the queue and the loader.
	 */
	static void init(Context context) {
		mRequestQueue = Volley.newRequestQueue(context);
		// getMemoryClass returns megabytes.
		int memClass = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// One eighth of the memory class, in bytes: memClass 64 gives 1024*1024*64/8 = 8,388,608.
		int cacheSize = 1024 * 1024 * memClass / 8;
		//define cache size for image loading
		mImageLoader = new ImageLoader(mRequestQueue, new BitmapLruCache(cacheSize));
	}

	public static RequestQueue getRequestQueue() {
		if (mRequestQueue != null) {
			return mRequestQueue;
		} else {
			throw new IllegalStateException("RequestQueue not initialized");
		}
	}

	public static ImageLoader getImageLoader() {
		if (mImageLoader != null) {
			return mImageLoader;
		} else {
			throw new IllegalStateException("ImageLoader not initialized");
		}
	}


}
