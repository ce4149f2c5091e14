package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * Stand-in for the SwipeListView library: a plain ListView whose rows do not swipe, so a row's
 * back buttons stand beside its front. recycle closes a reused row.
 */
public class SwipeListView extends ListView {

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void recycle(View convertView, int position) {
		// Only resets scroll; the library restores the row's swipe state.
		convertView.scrollTo(0, 0);
	}
}
