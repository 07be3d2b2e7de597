/*
 * Draws the falling-note area of a piano game on a SurfaceView that has its own render thread.
 * Other threads add falling lights by pitch number, mark them as good hits, or remove them.
 * Removing a light starts a short bomb animation at that key's hit circle; other threads also add
 * rising score labels. Each list has its own lock, which the render thread takes while drawing and
 * while moving items. init must run with the content size before anything can be drawn, and
 * setIncGap sets the falling speed.
 */
package com.norteren.piano2.myView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.norteren.piano2.activity.PianoHeroV3Activity;
import com.norteren.piano2.activity.R;

import java.util.Iterator;
import java.util.LinkedList;

public class DropAreaSurfaceView extends SurfaceView
implements SurfaceHolder.Callback {
	/**
	 * Render loop: each pass locks the canvas and draws one frame, moves lights down and score
	 * labels up, then waits until at least TIME_IN_FRAME ms have passed since the pass started.
	 */
	class MyThread extends Thread {
		/**
		 * Volatile because surfaceDestroyed clears it on the UI thread while this thread reads it
		 * on every pass.
		 */
		private volatile boolean isDrawing;
		private SurfaceHolder holder;
		
		public MyThread(SurfaceHolder holder) {
			this.holder=holder;
			isDrawing=true;
		}
		
		@Override
		public void run() {
			while(isDrawing) {
				long startTime = System.currentTimeMillis();
				try {
					synchronized (holder) {
						mCanvas = holder.lockCanvas();
						drawCanvas();
					}
				} catch (Exception e) {
				} finally {
					// lockCanvas can return null when no surface is ready. In that case drawCanvas
					// throws inside the try, the empty catch keeps the loop running, and only a
					// canvas that was actually locked is posted back.
					if (mCanvas != null) {
						holder.unlockCanvasAndPost(mCanvas);
					}
				}

				synchronized (signLightList) {
					if (isPaused) 
						yInc = 0; 
					else {
						// While blocked, yInc keeps its last value until the oldest light's bottom
						// reaches areaBottom, then drops to 0. That holds every light until
						// blocking is cleared, at which point the next pass restores yIncGap.
						if (!isBlocked) {
							yInc = yIncGap;
						} else if (!signLightList.isEmpty() &&
							signLightList.get(0).coordinate.bottom >= areaBottom) {
							yInc = 0;
						}
						// Every light moves by the same yInc, so their spacing stays as it was
						// when they were added.
						for (int i = 0; i < signLightList.size(); i++) {
							signLightList.get(i).coordinate.top += yInc;
							signLightList.get(i).coordinate.bottom += yInc;
						}
					}
				}	
				
				synchronized (scoreEffectList) {
					Iterator<ScoreEffect> iter = scoreEffectList
						.iterator();
					while (iter.hasNext()) {
						ScoreEffect temp = iter.next();
						// Labels rise at half the fall speed and are dropped once their bottom
						// reaches startY, the top of the white hit circles. They keep moving while
						// paused, because this block does not check isPaused.
						if (temp.coordinate.bottom <= startY) {
							iter.remove();
						} else {
							temp.coordinate.top -= yIncGap / 2;
							temp.coordinate.bottom -= yIncGap / 2;
						}
					}
				}
				
				long endTime = System.currentTimeMillis();
				int diffTime = (int)(endTime - startTime);
				// Busy-waits with yield instead of sleeping. Frames therefore start a little over
				// TIME_IN_FRAME ms apart, which is the interval setIncGap assumes.
				while (diffTime <= TIME_IN_FRAME) {
					diffTime = (int)(System.currentTimeMillis() - startTime);
					Thread.yield();
				}
			}
		}
	}

	private SurfaceHolder holder;
	private MyThread mThread;
	private Canvas mCanvas;
	private Bitmap[] bombFrame;
	private Bitmap[] signLightFrame;
	private RectF[] circle;
	private RectF bgRectF;
	private Bitmap backGround;
	
	/**
	 * Pixels a light falls per frame when not paused or blocked. It stays 0 until setIncGap runs,
	 * so lights stay put until then.
	 */
	private float yIncGap = 0;
	private LinkedList<SignLight> signLightList = new LinkedList<SignLight>();
	private LinkedList<Bomb> bombList = new LinkedList<Bomb>();
	private LinkedList<ScoreEffect> scoreEffectList = new LinkedList<ScoreEffect>();

	public static int signLightWidth;
	public static int signLightHeight;

	/**
	 * Distance applied on the current frame: yIncGap, or 0 while paused or held by blocking.
	 */
	private float yInc = 0;
	
	private float sideLength;
	private float offset;
	
	private Paint scorePaint;
	private Paint scoreEffectPaint;
	
	private int areaBottom = 0;
	private Paint paint = new Paint();
	private Paint hitPaint = new Paint();
	private float startY = 0;	// start location 
	private float stopX = 0; // end location
	private boolean isBlocked = false;
	private boolean isPaused = false;
	private static final int TIME_IN_FRAME = 30;	// time interval between every the frame to start drawing
	private static final int WHITE_NUM = 7;
	private float scoreY;
	private int score = 0;
	private int maxScore = 0;
	
	public DropAreaSurfaceView(Context context, AttributeSet attr) {
		super(context, attr);
		circle = new RectF[12];
		holder = getHolder();
		holder.addCallback(this);
		mThread = new MyThread(holder);
		paint.setARGB(255, 0xa7, 0xc8, 0xf3);
		paint.setStrokeWidth(3);
		hitPaint.setColor(Color.RED);
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A Thread can be started only once, so after a surface is destroyed and recreated, a
		// fresh MyThread replaces the finished one.
		if (mThread.getState() == Thread.State.TERMINATED) {
			mThread = new MyThread(holder);
			mThread.start();
			System.out.println("start success");
		}
		else mThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mThread.isDrawing = false;
		// Waits for the last pass, so the surface is left alone and the thread has ended when
		// surfaceCreated comes again.
		try {
			mThread.join();
		} catch (InterruptedException e) {
		}
	}
	
	/**
	 * Relies on init having loaded the bitmaps and rectangles. Before that, the null fields make
	 * this throw, and the frame is skipped by the catch in run.
	 */
	private void drawCanvas() {
		mCanvas.drawBitmap(backGround, null, bgRectF, new Paint());
		mCanvas.drawText("score: " + score + "/" + maxScore, 0, 1.5f*scoreY, scorePaint);
		
		// Every hit circle is drawn with the last bomb frame as a static target. A bomb animation
		// plays the earlier frames over it.
		for (int i=0; i<circle.length; i++) {
			mCanvas.drawBitmap(bombFrame[bombFrame.length - 1], null, circle[i], new Paint());
		}
		
		synchronized (signLightList) {
			for (int i = 0; i < this.signLightList.size(); i++) {
				SignLight signLight = this.signLightList.get(i);
				if (signLight.isGoodHit) {
					mCanvas.drawBitmap(signLightFrame[signLightFrame.length - 1], null, signLight.coordinate, null);
				} else {
					// Unhit lights change look as they fall. signLightFrame.length - 1 is 4, so
					// startY is split into quarters: with startY 350, a bottom below 87.5 uses
					// frame 0, below 175 frame 1, below 262.5 frame 2, and anything lower frame 3.
					// Good hits always use frame 4.
					if (signLight.coordinate.bottom < startY/(signLightFrame.length - 1)) {
						mCanvas.drawBitmap(signLightFrame[0], null, signLight.coordinate, null);
					} else if (signLight.coordinate.bottom < startY*2/(signLightFrame.length - 1)) {
						mCanvas.drawBitmap(signLightFrame[1], null, signLight.coordinate, null);
					} else if (signLight.coordinate.bottom < startY*3/(signLightFrame.length - 1)) {
						mCanvas.drawBitmap(signLightFrame[2], null, signLight.coordinate, null);
					} else {
						mCanvas.drawBitmap(signLightFrame[3], null, signLight.coordinate, null);
					} 
				}
			}
		}

		synchronized (bombList) {
			for (int i = 0; i < this.bombList.size(); i++) {
				Bomb bomb = this.bombList.get(i);
				// getFrame returns null once all nine frames have been shown. The bomb is then
				// removed, and i-- keeps the next bomb from being skipped after the shift.
				if (bomb.getFrame() == null) {
					this.bombList.remove(i--);	
				} else {
					mCanvas.drawBitmap(bomb.getFrame(), null, bomb.getCoordinate(), null);
					bomb.frameNoInc();
				}
			}
		}
		
		synchronized (scoreEffectList) {
			for (int i=0; i<scoreEffectList.size(); i++) {
				ScoreEffect tempScoreEffect = scoreEffectList.get(i);
				// The label's x is the circle's centre minus 20 px, and its baseline is the
				// label's moving bottom edge.
				mCanvas.drawText("+ " + tempScoreEffect.score,
						(tempScoreEffect.coordinate.left + tempScoreEffect.coordinate.right) / 2 - 20,
						tempScoreEffect.coordinate.bottom, scoreEffectPaint);
			}
		}
	}
	
	public void init(int contentHeight, int contentWidth) {
		this.areaBottom = contentHeight/2;
		this.stopX = contentWidth;
		
		// The area is the top half of the content. A light falls through it in DELAY ms, and hit
		// circles span the last GOOD_HIT ms of that fall, 0.3 of its height, on its bottom edge.
		// Example: contentHeight 1000 gives areaBottom 500, sideLength 150, startY 350 and offset 30.
		this.startY = areaBottom - areaBottom*(float)PianoHeroV3Activity.GOOD_HIT/PianoHeroV3Activity.DELAY;
		this.sideLength = areaBottom*(float)PianoHeroV3Activity.GOOD_HIT/PianoHeroV3Activity.DELAY;
		this.offset = sideLength*0.2f;
		float sideLengthForBlack = sideLength *0.8f;
		// Left offset that centres a sideLength-wide circle inside the first white key, after the
		// keyboard's leading space; each later white key adds one whiteKeyWidth.
		float temp = KeyboardViewSolo.space + (KeyboardViewSolo.whiteKeyWidth-sideLength)/2;
		// white keys
		this.circle[0] = new RectF(temp, startY, sideLength+temp, this.areaBottom);
		// Indices follow the 12 semitones of an octave, so white keys take 0, 2, 4, 5, 7, 9 and
		// 11, and calculateKey's result indexes this array directly.
		this.circle[2] = new RectF(KeyboardViewSolo.whiteKeyWidth+temp, startY, KeyboardViewSolo.whiteKeyWidth+temp+sideLength,this.areaBottom);
		this.circle[4] = new RectF(KeyboardViewSolo.whiteKeyWidth*2+temp, startY, KeyboardViewSolo.whiteKeyWidth*2+temp+sideLength, this.areaBottom);
		this.circle[5] = new RectF(KeyboardViewSolo.whiteKeyWidth*3+temp, startY, KeyboardViewSolo.whiteKeyWidth*3+temp+sideLength, this.areaBottom);
		this.circle[7] = new RectF(KeyboardViewSolo.whiteKeyWidth*4+temp, startY, KeyboardViewSolo.whiteKeyWidth*4+temp+sideLength, this.areaBottom);
		this.circle[9] = new RectF(KeyboardViewSolo.whiteKeyWidth*5+temp, startY, KeyboardViewSolo.whiteKeyWidth*5+temp+sideLength, this.areaBottom);
		this.circle[11] = new RectF(KeyboardViewSolo.whiteKeyWidth*6+temp, startY, KeyboardViewSolo.whiteKeyWidth*6+temp+sideLength, this.areaBottom);
		// black keys
		this.circle[1] = new RectF(KeyboardViewSolo.space + KeyboardViewSolo.whiteKeyWidth-sideLengthForBlack/2, startY+sideLength*0.2f, KeyboardViewSolo.space + KeyboardViewSolo.whiteKeyWidth+sideLengthForBlack/2, this.areaBottom);
		this.circle[3] = new RectF(KeyboardViewSolo.space + KeyboardViewSolo.whiteKeyWidth*2-sideLengthForBlack/2, startY+sideLength*0.2f, KeyboardViewSolo.space + KeyboardViewSolo.whiteKeyWidth*2+sideLengthForBlack/2, this.areaBottom);
		this.circle[6] = new RectF(KeyboardViewSolo.space + KeyboardViewSolo.whiteKeyWidth*4-sideLengthForBlack/2, startY+sideLength*0.2f, KeyboardViewSolo.space + KeyboardViewSolo.whiteKeyWidth*4+sideLengthForBlack/2, this.areaBottom);
		this.circle[8] = new RectF(KeyboardViewSolo.space + KeyboardViewSolo.whiteKeyWidth*5-sideLengthForBlack/2, startY+sideLength*0.2f, KeyboardViewSolo.space + KeyboardViewSolo.whiteKeyWidth*5+sideLengthForBlack/2, this.areaBottom);
		this.circle[10] = new RectF(KeyboardViewSolo.space + KeyboardViewSolo.whiteKeyWidth*6-sideLengthForBlack/2, startY+sideLength*0.2f, KeyboardViewSolo.space + KeyboardViewSolo.whiteKeyWidth*6+sideLengthForBlack/2, this.areaBottom);
		
		this.signLightFrame = new Bitmap[5];

		// drawable resource ids for the sign light frames
		int[] signLightId = {R.drawable.signlight_1, R.drawable.signlight_2, R.drawable.signlight_3,
				R.drawable.signlight_4, R.drawable.signlight_5};
		for (int i = 0; i < this.signLightFrame.length; i++) {
			this.signLightFrame[i] = BitmapFactory.decodeResource(getResources(), 
					signLightId[i]);
		}
		
		this.bombFrame = new Bitmap[9];
		// drawable resource ids for the bomb frames
		int[] bombId = {R.drawable.target_0, R.drawable.target_1, R.drawable.target_2, R.drawable.target_3,
				R.drawable.target_4, R.drawable.target_5, R.drawable.target_6, R.drawable.target_7, R.drawable.target_8};
		for (int i = 0; i < this.bombFrame.length; i++) {
			this.bombFrame[i] = BitmapFactory.decodeResource(getResources(), 
					bombId[i]);
		}
		this.bgRectF = new RectF(0, 0, contentWidth, areaBottom);
		this.backGround = BitmapFactory.decodeResource(getResources(), 
				R.drawable.background);
		
		this.scoreY = contentHeight/16.0f;
		this.scorePaint = new Paint();
		this.scorePaint.setARGB(100, 0xa7, 0xc8, 0xf3);
		this.scorePaint.setTextSize(scoreY);
		this.scorePaint.setAntiAlias(true);
		
		this.scoreEffectPaint = new Paint();
		this.scoreEffectPaint.setARGB(200, 0xa7, 0xc8, 0xf3);
		this.scoreEffectPaint.setTextSize(scoreY);
		this.scoreEffectPaint.setAntiAlias(true);
	}
	
	
	public void setIncGap(double delay) {
		// Speed that makes a light cover areaBottom in delay ms at one step per TIME_IN_FRAME.
		// Example: areaBottom 500 and delay 2000 give 500*30/2000 = 7.5 px per frame. init must
		// run first, or areaBottom is 0.
		yIncGap = (float)(areaBottom * TIME_IN_FRAME / delay);
		yInc = yIncGap;
	}
	
	public void setIsBlocked(boolean isBlocked) {
		this.isBlocked = isBlocked;
	}
	
	public void addSignLight(int pitch) {
		synchronized (signLightList) {
			this.signLightList.add(new SignLight(pitch));	
		}
	}
	
	/**
	 * Removes only the oldest light with this pitch and starts a bomb at that pitch's circle. If
	 * no light matches, nothing happens.
	 */
	public void deleteSignLight(int pitch) {
		synchronized (signLightList) {
			for (int i = 0; i < this.signLightList.size(); i++) {
				if (this.signLightList.get(i).pitch == pitch) {
					// Takes bombList inside signLightList. The Bomb shares the circle's RectF,
					// which is safe here because Bomb never moves its rectangle.
					synchronized (bombList) {
						this.bombList.add(
								new Bomb(
										circle[DropAreaSurfaceView.calculateKey(pitch)]
								)
						);
					}
					this.signLightList.remove(i);
					break;
				}
			}
		}
	}
	
	public void clear() {
		synchronized (signLightList) {
			this.signLightList.clear();
		}
	}
	
	/**
	 * Marks only the oldest light of this pitch that is not yet marked, so repeated hits mark
	 * successive lights of the same pitch in order.
	 */
	public void eventGoodHit(int pitch) {	// when user hit the key correctly
		synchronized (signLightList) {
			for (int i = 0; i < signLightList.size(); i++) {
				SignLight signLight = signLightList.get(i);
				if (signLight.pitch == pitch && !signLight.isGoodHit) {
					signLight.isGoodHit = true;
					break;
				}	
			}	
		}
	}
	
	/**
	 * Lights are appended in order, so the head is the oldest and lowest light. An empty list
	 * gives -1.
	 */
	public int getFirstSignLightPitch() {
		synchronized (signLightList) {
			if (signLightList.size()!=0)			
				return signLightList.get(0).pitch;
			else
				return -1;
		}
	}

	public void addScoreEffect(int channel, int score, boolean isSingleScore) {
		synchronized (scoreEffectList) {
			scoreEffectList.add(new ScoreEffect(channel, score, isSingleScore));
		}
	}
	
	/**
	 * Maps a pitch to a circle index 0 to 11, counting from 24 in octaves. Example: 60 gives
	 * (60-24)%12 = 0 and 61 gives 1. Pitches 21 to 23 give 9 to 11, and anything outside 21 to 108
	 * gives 0.
	 */
	public static int calculateKey(int pitch) {
		if (pitch>=21 && pitch<=108) {
			if (pitch<=23) {
				return (pitch+9-21);
			} else {
				return ((pitch-24)%12);	// return the pitch's channel
			}
		} else {
			return 0;
		}
	}
	
	// for pause the game
	public void setIsPaused(boolean isPaused) {
		this.isPaused = isPaused;
	}
	
	public boolean getIsPaused() {
		return this.isPaused;
	}

	/**
	 * Resets the shown score to 0 and sets the total it is displayed against.
	 */
	public void refreshScore(int maxScore) {
		this.score = 0;
		this.maxScore = maxScore;
	}
	
	public void addScore(int score) {
		this.score += score; 
		postInvalidate();
	}
	
	public int getScore() {
		return score;
	}
	
	public int getMaxScore() {
		return maxScore;
	}
	
	/**
	 * Falling light for one pitch. Its rectangle is moved in place by the render thread under the
	 * signLightList lock.
	 */
	class SignLight {
		public int pitch;
		public int key;
		public boolean isGoodHit;
		
		private RectF coordinate;
		
		public SignLight(int pitch) {
			this.init(pitch);
		}

		private void init(int pitch) {
			this.pitch = pitch;
			this.key = DropAreaSurfaceView.calculateKey(pitch);
			this.isGoodHit = false;
			float temp = KeyboardViewSolo.space + (KeyboardViewSolo.whiteKeyWidth-sideLength)/2;
			switch(this.key) {
			case 0: 
				// Every light starts with its bottom at y = 0, just above the visible area, and is
				// sideLength tall, the same size as a white hit circle.
				this.coordinate = new RectF(temp, -sideLength, sideLength+temp, 0);
				break;
			case 1: 
				// Black-key lights are centred on the key boundary like their circles, but keep
				// the full sideLength width instead of 0.8 of it.
				this.coordinate = new RectF(KeyboardViewSolo.space + KeyboardViewSolo.whiteKeyWidth - sideLength/2, -sideLength, KeyboardViewSolo.space +  KeyboardViewSolo.whiteKeyWidth + sideLength/2, 0);
				break;
			case 2: 
				this.coordinate = new RectF(KeyboardViewSolo.whiteKeyWidth+temp, -sideLength, KeyboardViewSolo.whiteKeyWidth+temp+sideLength, 0);
				break;
			case 3: 
				this.coordinate = new RectF(KeyboardViewSolo.space + KeyboardViewSolo.whiteKeyWidth*2 - sideLength/2, -sideLength, KeyboardViewSolo.space + KeyboardViewSolo.whiteKeyWidth*2 + sideLength/2, 0);
				break;
			case 4: 
				this.coordinate = new RectF(KeyboardViewSolo.whiteKeyWidth*2+temp, -sideLength, KeyboardViewSolo.whiteKeyWidth*2+temp+sideLength, 0);
				break;
			case 5: 
				this.coordinate = new RectF(KeyboardViewSolo.whiteKeyWidth*3+temp, -sideLength, KeyboardViewSolo.whiteKeyWidth*3+temp+sideLength, 0);
				break;
			case 6: 
				this.coordinate = new RectF(KeyboardViewSolo.space + KeyboardViewSolo.whiteKeyWidth*4 - sideLength/2,-sideLength, KeyboardViewSolo.space + KeyboardViewSolo.whiteKeyWidth*4 + sideLength/2, 0);
				break;
			case 7: 
				this.coordinate = new RectF(KeyboardViewSolo.whiteKeyWidth*4+temp, -sideLength, KeyboardViewSolo.whiteKeyWidth*4+temp+sideLength, 0);
				break;
			case 8: 
				this.coordinate = new RectF(KeyboardViewSolo.space + KeyboardViewSolo.whiteKeyWidth*5 - sideLength/2, -sideLength, KeyboardViewSolo.space + KeyboardViewSolo.whiteKeyWidth*5 + sideLength/2, 0);
				break;
			case 9: 
				this.coordinate = new RectF(KeyboardViewSolo.whiteKeyWidth*5+temp, -sideLength, KeyboardViewSolo.whiteKeyWidth*5+temp+sideLength, 0);
				break;
			case 10: 
				this.coordinate = new RectF(KeyboardViewSolo.space + KeyboardViewSolo.whiteKeyWidth*6 - sideLength/2, -sideLength, KeyboardViewSolo.space + KeyboardViewSolo.whiteKeyWidth*6 + sideLength/2, 0);
				break;
			case 11: 
				this.coordinate = new RectF(KeyboardViewSolo.whiteKeyWidth*6+temp, -sideLength, KeyboardViewSolo.whiteKeyWidth*6+temp+sideLength, 0);
				break;
			default:
				break;
			}
		}

		public RectF getCoordinate() {
			return this.coordinate;
		}
	}	

	class Bomb {
		private RectF coordinate;
		private int frameNo; 
		
		public Bomb(RectF coordinate) {
			this.coordinate = coordinate;
			this.frameNo = 0;
		}
		
		/**
		 * Returns null after the last bomb frame, which drawCanvas uses as the signal to remove
		 * the bomb.
		 */
		public Bitmap getFrame() {
			return (frameNo < DropAreaSurfaceView.this.bombFrame.length) ? 
					DropAreaSurfaceView.this.bombFrame[frameNo] : null;
		}
		
		public void frameNoInc() {
			this.frameNo += 1;
		}
		
		public RectF getCoordinate() {
			return this.coordinate;
		}
	}

	class ScoreEffect {
		private RectF coordinate;
		int channel;
		int score;
		
		public ScoreEffect(int channel, int score, boolean isSingleScore) {
			this.channel = channel;
			this.score = score;
			// Copies the circle's bounds because the render thread moves this rectangle upward.
			// Sharing the circle's RectF would drag the hit circle along with it.
			this.coordinate = new RectF(
					circle[channel].left,
					circle[channel].top,
					circle[channel].right,
					circle[channel].bottom
				);
		}
	}
}
