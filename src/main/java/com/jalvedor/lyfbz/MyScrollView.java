/*
 * Lets one registered listener hear the new vertical offset after each scroll change. A later
 * setOnScrollListener replaces the earlier listener, and passing null stops the reports.
 */
package com.jalvedor.lyfbz;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports every change of its scroll position to one listener.
 */
public class MyScrollView extends ScrollView {

	public interface OnScrollListener {
		void onScroll(int scrollY);
	}

	private OnScrollListener mOnScrollListener;

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnScrollListener != null) {
			// Only the new top offset t is reported. The horizontal and old positions are dropped,
			// so a listener can compare t against content height to detect the bottom.
			mOnScrollListener.onScroll(t);
		}
	}
}
