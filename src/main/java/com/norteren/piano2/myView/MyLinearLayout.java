/*
 * Takes every touch on the layout before its children and passes it by hand to one of two
 * keyboards or two scrollbars, first moving the coordinates into the target's own space. For a
 * keyboard, x gets the matching scroll view's offset added so it points into the scrolled content,
 * and y loses the band's top. For a scrollbar, x loses the left 20% of the width. Both keyboards
 * are refreshed after each routed event, and the four setters must be called before the first
 * touch, since dispatch reads every field they set.
 */
package com.norteren.piano2.myView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * Routes touches by vertical band. For example, with height 800: 100..400 goes to the upper
 * keyboard, above 500 to the lower keyboard, and 0..100 and 400..500 within the middle 60% of the
 * width go to the scrollbars. Values exactly on a boundary go to the default dispatch, except in a
 * move, which passes them over.
 */
public class MyLinearLayout extends LinearLayout {

	private int screenWidth, screenHeight;
	private KeyBoardView keyBoardViewUp;
	private KeyBoardView keyBoardViewDown;
	private MyHorizontalScrollView myHorizontalScrollViewUp,
			myHorizontalScrollViewDown;
	private ScrollbarView scrollbarViewUp;
	private ScrollbarView scrollbarViewDown;

	public MyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int pointerCount = ev.getPointerCount();
		int action = ev.getAction();
		int pointerIndex = ((action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT);
		action &= MotionEvent.ACTION_MASK;
		// Pointer down and up fold into DOWN and UP for the pointer that changed.
		action %= 5;
		float x = ev.getX(pointerIndex);
		float y = ev.getY(pointerIndex);
		float[] xArray = null;
		float[] yArray = null;
		int scrollX_up = myHorizontalScrollViewUp.getScrollX();
		int scrollX_down = myHorizontalScrollViewDown.getScrollX();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			ev.setAction(MotionEvent.ACTION_DOWN);
			if (y > screenHeight * 1.0 / 8 && y < screenHeight * 1.0 / 2) {
				// E.g. height 800 and scrollX 250: a touch at (100, 300) reaches the upper
				// keyboard at (350, 200).
				ev.setLocation(x + scrollX_up, y - (float) (screenHeight * 1.0 / 8));
				keyBoardViewUp.onTouchEvent(ev);
			} else if (y > screenHeight * 5.0 / 8) {
				ev.setLocation(x + scrollX_down,
						y - (float) (screenHeight * 5.0 / 8));
				keyBoardViewDown.onTouchEvent(ev);
			} else if (y < screenHeight * 1.0 / 8 && x > screenWidth * 0.2
					&& x < screenWidth * 0.8) {
				ev.setLocation((float) (x - screenWidth * 0.2), y);
				scrollbarViewUp.onTouchEvent(ev);
			} else if (y > screenHeight * 1.0 / 2
					&& y < screenHeight * 5.0 / 8 && x > screenWidth * 0.2
					&& x < screenWidth * 0.8) {
				ev.setLocation((float) (x - screenWidth * 0.2),
						(float) (y - screenWidth * 0.5));
				scrollbarViewDown.onTouchEvent(ev);
			} else {
				// A touch outside every band gets normal child dispatch, and no keyboard refresh
				// follows it.
				return super.dispatchTouchEvent(ev);
			}
			keyBoardViewUp.refresh();
			keyBoardViewDown.refresh();
			break;

		// A lift goes only to the keyboards; in a scrollbar band it takes the default dispatch.
		case MotionEvent.ACTION_UP:
			ev.setAction(MotionEvent.ACTION_UP);
			if (y > screenHeight * 1.0 / 8 && y < screenHeight * 1.0 / 2) {
				ev.setLocation(x + scrollX_up, y - (float) (screenHeight * 1.0 / 8));
				keyBoardViewUp.onTouchEvent(ev);
			} else if (y > screenHeight * 5.0 / 8) {
				ev.setLocation(x + scrollX_down,
						y - (float) (screenHeight * 5.0 / 8));
				keyBoardViewDown.onTouchEvent(ev);
			} else {
				return super.dispatchTouchEvent(ev);
			}
			keyBoardViewUp.refresh();
			keyBoardViewDown.refresh();
			break;

		case MotionEvent.ACTION_MOVE:
			keyBoardViewUp.refreshKeyBoard();
			keyBoardViewDown.refreshKeyBoard();

			// Coordinates are copied first because setLocation shifts all of the event's pointers
			// together, so reading them after the first setLocation would give moved values.
			xArray = new float[pointerCount];
			yArray = new float[pointerCount];
			int i;
			for (i = 0; i < pointerCount; i++) {
				xArray[i] = ev.getX(i);
				yArray[i] = ev.getY(i);
			}
			// Each pointer is then replayed as a DOWN at its own location, after both keyboards'
			// refreshKeyBoard calls.
			ev.setAction(MotionEvent.ACTION_DOWN);
			for (i = 0; i < pointerCount; i++) {

				if (yArray[i] > screenHeight * 1.0 / 8
						&& yArray[i] < screenHeight * 1.0 / 2) {
					ev.setLocation(xArray[i] + scrollX_up, 
							yArray[i] - (float) (screenHeight * 1.0 / 8));
					keyBoardViewUp.onTouchEvent(ev);
				} else if (yArray[i] > screenHeight * 5.0 / 8) {
					ev.setLocation(xArray[i] + scrollX_down,
							yArray[i] - (float) (screenHeight * 5.0 / 8));
					keyBoardViewDown.onTouchEvent(ev);
				} else if (yArray[i] < screenHeight * 1.0 / 8
						&& xArray[i] > screenWidth * 0.2
						&& xArray[i] < screenWidth * 0.8) {
					ev.setLocation((float) (xArray[i] - screenWidth * 0.2),
							yArray[i]);
					scrollbarViewUp.onTouchEvent(ev);
				} else if (yArray[i] > screenHeight * 1.0 / 2
						&& yArray[i] < screenHeight * 5.0 / 8
						&& xArray[i] > screenWidth * 0.2
						&& xArray[i] < screenWidth * 0.8) {
					ev.setLocation((float) (xArray[i] - screenWidth * 0.2),
							yArray[i]);
					scrollbarViewDown.onTouchEvent(ev);
				}
				// A pointer outside every band is passed over; the others still hold their keys.
			}
			keyBoardViewUp.refresh();
			keyBoardViewDown.refresh();
			break;

		case MotionEvent.ACTION_CANCEL:
			// The gesture was taken away: every held key is released.
			keyBoardViewUp.refreshKeyBoard();
			keyBoardViewDown.refreshKeyBoard();
			keyBoardViewUp.refresh();
			keyBoardViewDown.refresh();
			break;
		}
		// Returning true claims every event, even ones no band took, so the rest of the gesture
		// keeps arriving here.
		return true;
	}

	/**
	 * Screen size that all band limits are computed from.
	 */
	public void setSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
	}

	public void setRelativeKeyBoardView(KeyBoardView up, KeyBoardView down) {
		keyBoardViewUp = up;
		keyBoardViewDown = down;
	}

	public void setRelativeMyHorizontalScrollView(MyHorizontalScrollView up,
			MyHorizontalScrollView down) {
		myHorizontalScrollViewUp = up;
		myHorizontalScrollViewDown = down;
	}

	public void setRelativeScrollbarView(ScrollbarView up, ScrollbarView down) {
		scrollbarViewUp = up;
		scrollbarViewDown = down;
	}
}
