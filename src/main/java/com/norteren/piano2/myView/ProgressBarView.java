/*
 * Draws a progress bar with a square marker, sized from the screen at 40% of its width and an
 * eighth of its height. setOffset places the marker for a fraction from 0 to 1 and requests a
 * redraw, and draw paints both bitmaps into their rectangles.
 */
package com.norteren.piano2.myView;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.norteren.piano2.activity.R;

public class ProgressBarView extends View {
	private int barWidth, barHeight;
	private RectF progressPointLocation, progressBarLocation;
    private float progressPointSideLength;
    private String title = "";
    private Bitmap progressBar, progressPoint;
    
	public ProgressBarView(Context context, AttributeSet attr) {
		super(context, attr);
		
		WindowManager manage;
		Display display;
		int screenWidth, screenHeight;
		// The context must be an Activity, since the screen size is read through its window
		// manager.
		manage = ((Activity)context).getWindowManager();
		display = manage.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		barWidth = (int) (0.4 * screenWidth);
		barHeight = screenHeight / 8;
		
		progressPointSideLength = 0.3f * barHeight;
		// The bar is inset by half a marker on each side, so the marker's centre sits on the bar's
		// ends at 0 and 1.
		progressBarLocation = new RectF(
				progressPointSideLength / 2, 
				0.4f * barHeight, 
				barWidth - progressPointSideLength / 2, 
				0.6f * barHeight);
		progressPointLocation = new RectF(
			    0, 
			    0.35f * barHeight,
			    progressPointSideLength, 
			    0.35f * barHeight + progressPointSideLength);
		
		progressBar = BitmapFactory.decodeResource(getResources(), R.drawable.progress_bar);
		progressPoint = BitmapFactory.decodeResource(getResources(), R.drawable.progress_point);
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
        canvas.drawBitmap(progressBar, null, progressBarLocation, null);
        canvas.drawBitmap(progressPoint, null, progressPointLocation, null);
	}
	
	public void setOffset(float percent) {
		// Example: barWidth 400 and a side of 30 at percent 0.5 put the marker's edges at 185 and
		// 215.
		progressPointLocation.left = (barWidth - progressPointSideLength) * percent;
		progressPointLocation.right = progressPointSideLength + (barWidth - progressPointSideLength) * percent;
		postInvalidate();
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
        setMeasuredDimension(barWidth, barHeight);  
    }  
	
	public int getBarWidth() {
		return barWidth;
	}
}
