/*
 * Draws a slider image as a thumbnail of the content inside a linked MyHorizontalScrollView, with
 * a translucent rectangle over the part in view. A touch scrolls that view so the rectangle's
 * centre moves toward the finger, within edges set by setInstrument. setLocalHorizontalScrollView
 * must come before drawing or touch, and setResizeWhiteKeyWidth before setInstrument, since the
 * edges are computed when set.
 */
package com.norteren.piano2.myView;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.norteren.piano2.activity.R;

public class ScrollbarView extends View{
	
	private Bitmap slider;
	private int sliderWidth, sliderHeight;
	private int fullPianoWidth=0;
	private Rect rect = new Rect();
	private Context mContext = null;
	private int instrument = 0;
	private int edgeLeft = 0, edgeRight = 0;
	private MyHorizontalScrollView localHorizontalScrollView;
	private Bitmap resizeSlider;
	private Paint paint;
	private int scrollbarViewWidth, scrollbarViewHeight;
	private int resizeWhiteKeyWidth = 0;
	private int screenWidth = 0, screenHeight = 0;
	
	public ScrollbarView(Context context, AttributeSet attr) {
		super(context, attr);
		this.mContext = context;
		init();
	}
	
	public void init() {
		slider = BitmapFactory.decodeResource(this.getResources(), R.drawable.slider_phone);
		sliderWidth = slider.getWidth();
		sliderHeight = slider.getHeight();
		
		WindowManager manage;
		Display display;
		
		manage = ((Activity)mContext).getWindowManager();
		display = manage.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		scrollbarViewWidth = (int) (screenWidth * 0.6);
		scrollbarViewHeight = (int) (screenHeight * 1. / 9);
		
		//将图片调整到合适的width和height
		float scaleWidth = (float)scrollbarViewWidth / sliderWidth;
		float scaleHeight = (float)scrollbarViewHeight / sliderHeight;
		
		// Stretching by both ratios gives an image exactly the size onMeasure reports, 60% of the
		// screen wide and a ninth high.
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		resizeSlider = Bitmap.createBitmap(slider, 0, 0, sliderWidth, sliderHeight, matrix, true);
		
		paint = new Paint();
		// Alpha 100 of 255 makes the rectangle a translucent black overlay.
		paint.setColor(Color.argb(100, 0, 0, 0));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(resizeSlider, 0, 0, null);
		fullPianoWidth = localHorizontalScrollView.getChildAt(0).getWidth();
		int scrollX = localHorizontalScrollView.getScrollX();
		
		// Content pixels map to view pixels: content 2000 wide, this view 600, scroll 500 and
		// viewport 800 give a rectangle from 150 to 390.
		float left = (float)scrollX * scrollbarViewWidth / fullPianoWidth;
		float top = 0;
		float right = left + (float)localHorizontalScrollView.getWidth() * scrollbarViewWidth / fullPianoWidth;
		float bottom = getHeight();
		
		canvas.drawRect(left, top, right, bottom, paint);
		// The rectangle is kept so onTouchEvent can measure from its last drawn centre.
		rect.set((int)left, (int)top, (int)right, (int)bottom);
	}
	
	public void setLocalHorizontalScrollView(MyHorizontalScrollView horizontalScrollView){
		this.localHorizontalScrollView = horizontalScrollView;
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(scrollbarViewWidth, scrollbarViewHeight);
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//滑块触摸处相对于canvas的尺寸变化为
		float screenGap = event.getX() - (rect.right - rect.width() / 2f);
		//将滑块相会屏幕变化找到等价的键盘相对于HSV的尺寸变化
		int keyBoardViewGap = (int) (fullPianoWidth * screenGap / scrollbarViewWidth);
		//找到键盘当前的滚动位置
		int hsvX = localHorizontalScrollView.getScrollX();
		// Example: rectangle centre 270 and a touch at 320 give a 50 px gap, or 166 px of scroll
		// at 2000 over 600. Leftward moves stop at edgeLeft, and rightward ones stop where a
		// viewport screenWidth wide ends at edgeRight.
		if (keyBoardViewGap < 0) {
			if (hsvX + keyBoardViewGap <= edgeLeft) {
				localHorizontalScrollView.scrollBy(edgeLeft - hsvX, 0);
			} else {
				localHorizontalScrollView.scrollBy(keyBoardViewGap, 0);
			}
		} else {
			if (hsvX + screenWidth + keyBoardViewGap >= edgeRight) {
				localHorizontalScrollView.scrollBy(edgeRight - screenWidth - hsvX, 0);
			} else {
				localHorizontalScrollView.scrollBy(keyBoardViewGap, 0);
			}
		}
		// Redraw so the rectangle follows the new scroll position.
		invalidate();
		return true;
	}
	
	/**
	 * 设置乐器后，使MyHorizontalScrollView可以滚动的最左和最右区域在这里被设置
	 * @param instrument
	 */
	public void setInstrument(int instrument) {
		this.instrument = instrument;
		// For an instrument not listed both indices stay 0, so edgeLeft is 0 and edgeRight is one
		// white key width.
		int[] range = new int[2];
		
		switch(instrument) {
		case 0:
			range[0] = 0;
			range[1] = 51;
			break;
		case 65:
			range[0] = 2;
			range[1] = 44;
			break;
		case 28:
			range[0] = 0;
			range[1] = 44;
			break;
		case 26:
			range[0] = 0;
			range[1] = 51;
			break;
		case 116:
			range[0] = 9;
			range[1] = 37;
			break;
		case 56:
			range[0] = 2;
			range[1] = 51;
			break;
		case 107:
			range[0] = 2;
			range[1] = 51;
			break;
		case 22:
			range[0] = 23;
			range[1] = 44;
			break;
		case 40:
			range[0] = 20;
			range[1] = 51;
			break;
		}
		// Indices count white keys and are inclusive, hence the +1: range 2 to 44 with 30 px keys
		// gives edges 60 and 1350.
		this.edgeLeft = range[0] * resizeWhiteKeyWidth;
		this.edgeRight = (range[1] + 1) * resizeWhiteKeyWidth;
	}
	
	public void setResizeWhiteKeyWidth(int resizeWhiteKeyWidth) {
		this.resizeWhiteKeyWidth = resizeWhiteKeyWidth;
	}

}
