package com.norteren.piano2.myView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * LinearLayout that can keep touches from its children, so the paused game below the pause
 * overlay cannot be played. setIntercept(false) hands the touches back.
 */
public class InterceptLinearLayout extends LinearLayout {

	private boolean intercept = false;

	public InterceptLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIntercept(boolean intercept) {
		this.intercept = intercept;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While intercepting, the event goes to this layout's own onTouchEvent and no child sees it.
		return intercept;
	}
}
