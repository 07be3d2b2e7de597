package com.norteren.piano2.myView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * Holds one keyboard. It is scrolled only by code (ScrollbarView, MainActivity): touches reach
 * the keyboard through MyLinearLayout, so this view keeps every touch from its child and does not
 * scroll on a drag.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}
}
