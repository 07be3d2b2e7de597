/*
 * Draws a one-octave piano keyboard of seven white and five black keys, sized from the screen size
 * passed to init. It plays a note through the FenriVan given to setMp whenever a finger lands on a
 * key or slides onto one. Touches fill fixed five-slot arrays of held white and black key indices,
 * with -1 marking a free slot, and onDraw paints those keys as pressed. Other code lights keys
 * through setHint and releaseHint, which keep a count per key on a 0..11 octave scale, and clear
 * drops all hints. init must run before the first draw and setMp before the first touch, because
 * onDraw and onTouchEvent read what they set.
 */
package com.norteren.piano2.myView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.norteren.piano2.activity.PianoHeroV3Activity;
import com.norteren.piano2.activity.R;
import com.fenriVan.FenriVan;

public class KeyboardViewSolo extends View {

	private int viewHeight = 0;
	private int viewWidth = 0;

	/**
	 * Static, so these hold the sizes from the most recent init of any instance.
	 */
	public static int whiteKeyWidth, whiteKeyHeight;
	private int blackKeyWidth = 0, blackKeyHeight = 0;

	/**
	 * Left margin that centres the seven keys: the part of the width left over after seven whole
	 * key widths, halved.
	 */
	public static int space = 0;
	/**
	 * Hint count per white key; static, so all instances share it and each new instance's
	 * constructor resets it.
	 */
	public static int[] whiteHint = new int[7];
	private int[] blackHint = new int[5];

	private Bitmap whiteKey, blackKey, whiteHintKey, blackHintKey,
			pressedWhiteKey, pressedBlackKey;

	private int[] whiteKeyLocation = new int[7], blackKeyLocation = new int[5];

	/**
	 * Up to five held white keys (0..6), one per slot; a sixth finger finds no free slot and is
	 * ignored.
	 */
	private int[] whitePressedIndex = new int[5];

	private int[] blackPressedIndex = new int[5];

	/**
	 * Snapshot of held keys taken at the start of a move, checked while the held slots are
	 * rebuilt.
	 */
	private int[] actionMoveRefreshedWhite = new int[5];
	private int[] actionMoveRefreshedBlack = new int[5];

	private FenriVan mp;


	public KeyboardViewSolo(Context context, AttributeSet attrs) {
		super(context, attrs);

		int i = 0;
		for (i = 0; i < whitePressedIndex.length; i++) {
			whitePressedIndex[i] = -1;
		}
		for (i = 0; i < blackPressedIndex.length; i++) {
			blackPressedIndex[i] = -1;
		}
		for (i = 0; i < whiteHint.length; i++) {
			whiteHint[i] = 0;
		}
		for (i = 0; i < blackHint.length; i++) {
			blackHint[i] = 0;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);


		int i = 0;
		// White keys come first and black keys last, so black keys cover the white keys they
		// overlap; within each colour the hint layer lies under the pressed layer.
		for (i = 0; i < WHITE_NUM; i++) {
			canvas.drawBitmap(whiteKey, whiteKeyLocation[i], 0, null);
		}

		for (i = 0; i < whiteHint.length; i++) {
			if (whiteHint[i] > 0) {
				canvas.drawBitmap(whiteHintKey, whiteKeyLocation[i], 0, null);
			}
		}
		for (int index : whitePressedIndex) {
			if (index != -1) {
				canvas.drawBitmap(pressedWhiteKey, whiteKeyLocation[index], 0,
						null);
			}
		}

		// The octave digit comes from blockPitch and is the same on every label.
		char octaveChar = getChar();
		for (i = 0; i < WHITE_NUM; i++) {
			setLabelColor(paint, i);
			// The label box spans 0.2 to 0.8 of the key width and 0.5 to 0.1 key widths above the
			// bottom; e.g. key width 100 and height 300 give x from loc+20 to loc+80 and y from
			// 250 to 290.
			canvas.drawRect(whiteKeyLocation[i] + 0.2f * whiteKeyWidth,
					whiteKeyHeight - 0.5f * whiteKeyWidth, whiteKeyLocation[i]
							+ 0.8f * whiteKeyWidth, whiteKeyHeight - 0.1f
							* whiteKeyWidth, paint);
			char c = 'C';

			// Indices 0..4 add to 'C' to give C, D, E, F, G, then 5 is A and 6 is B.
			if (i < 5) {
				c += i;
			} else if (i == 5) {
				c = 'A';
			} else {
				c = 'B';
			}
			char[] charArray = { c, octaveChar };
			canvas.drawText(charArray, 0, 2, whiteKeyLocation[i]
					+ 0.34f * whiteKeyWidth, whiteKeyHeight - 0.15f
					* whiteKeyWidth, paintChar);
		}

		for (i = 0; i < BLACK_NUM; i++) {
			canvas.drawBitmap(blackKey, blackKeyLocation[i], 0, null);
		}
		for (i = 0; i < blackHint.length; i++) {
			if (blackHint[i] > 0) {
				canvas.drawBitmap(blackHintKey, blackKeyLocation[i], 0, null);
			}
		}

		for (int index : blackPressedIndex) {
			if (index != -1) {
				canvas.drawBitmap(pressedBlackKey, blackKeyLocation[index], 0,
						null);
			}
		}

	}

	/**
	 * Label background colour of white key i; it cycles every 4 keys.
	 */
	static void setLabelColor(Paint paint, int i) {
		// With seven keys, C and G, D and A, and E and B share a colour, and F has one to itself.
		switch (i % 4) {
		case 0:
			paint.setARGB(100, 180, 254, 184);
			break;
		case 1:
			paint.setARGB(100, 234, 234, 134);
			break;
		case 2:
			paint.setARGB(100, 167, 200, 243);
			break;
		case 3:
			paint.setARGB(100, 240, 199, 248);
			break;
		}
	}

	private Paint paint = new Paint();
	private Paint paintChar = new Paint();

	private static final int WHITE_NUM = 7;
	private static final int BLACK_NUM = 5;

	/**
	 * E.g. width 1000: white keys are 142 wide (7 * 142 = 994), space is 3, black keys are 113
	 * wide and 60% as tall; the keyboard takes 3/8 of the given height.
	 */
	public void init(int height, int width) {
		viewWidth = width;
		viewHeight = height * 3 / 8;
		whiteKeyWidth = viewWidth / WHITE_NUM;
		whiteKeyHeight = viewHeight;
		blackKeyWidth = (int) (whiteKeyWidth * 0.80);
		blackKeyHeight = (int) (whiteKeyHeight * 0.60);

		space = (width - whiteKeyWidth * WHITE_NUM) / 2;

		Bitmap b;
		b = BitmapFactory.decodeResource(getResources(), R.drawable.white_phone);
		int whiteWidth = b.getWidth();
		int whiteHeight = b.getHeight();
		float scaleWidth = ((float) whiteKeyWidth) / whiteWidth;
		float scaleHeight = ((float) whiteKeyHeight) / whiteHeight;
		Matrix whiteMatrix = new Matrix();
		whiteMatrix.postScale(scaleWidth, scaleHeight);
		whiteKey = Bitmap.createBitmap(b, 0, 0, whiteWidth, whiteHeight,
				whiteMatrix, true);
		for (int i = 0; i < WHITE_NUM; i++) {
			whiteKeyLocation[i] = whiteKeyWidth * i + space;
		}

		// The hint and pressed images are cropped to the base image's size before scaling, so each
		// must be at least as large as its base drawable or createBitmap throws.
		b = BitmapFactory.decodeResource(getResources(),
				R.drawable.white_hint_phone);
		whiteHintKey = Bitmap.createBitmap(b, 0, 0, whiteWidth, whiteHeight,
				whiteMatrix, true);

		b = BitmapFactory.decodeResource(getResources(), R.drawable.black_phone);
		int blackWidth = b.getWidth();
		int blackHeight = b.getHeight();
		scaleWidth = ((float) blackKeyWidth) / blackWidth;
		scaleHeight = ((float) blackKeyHeight) / blackHeight;
		Matrix blackMatrix = new Matrix();
		blackMatrix.postScale(scaleWidth, scaleHeight);
		blackKey = Bitmap.createBitmap(b, 0, 0, blackWidth, blackHeight,
				blackMatrix, true);

		b = BitmapFactory.decodeResource(getResources(),
				R.drawable.black_hint_phone);
		blackHintKey = Bitmap.createBitmap(b, 0, 0, blackWidth, blackHeight,
				blackMatrix, true);
		b = BitmapFactory.decodeResource(getResources(),
				R.drawable.white_pressed_phone);
		pressedWhiteKey = Bitmap.createBitmap(b, 0, 0, whiteWidth,
				whiteHeight, whiteMatrix, true);
		b = BitmapFactory.decodeResource(getResources(),
				R.drawable.black_pressed_phone);
		pressedBlackKey = Bitmap.createBitmap(b, 0, 0, blackWidth,
				blackHeight, blackMatrix, true);

		// Black keys sit 0.6 of a white width into white keys 0, 1, 3, 4 and 5, so there is no
		// black key after E (2) or B (6).
		blackKeyLocation[0] = (int) (whiteKeyLocation[0] + 0.60 * whiteKeyWidth);
		blackKeyLocation[1] = (int) (whiteKeyLocation[1] + 0.60 * whiteKeyWidth);
		blackKeyLocation[2] = (int) (whiteKeyLocation[3] + 0.60 * whiteKeyWidth);
		blackKeyLocation[3] = (int) (whiteKeyLocation[4] + 0.60 * whiteKeyWidth);
		blackKeyLocation[4] = (int) (whiteKeyLocation[5] + 0.60 * whiteKeyWidth);

		paintChar.setColor(Color.BLACK);
		paintChar.setTextSize(whiteKeyWidth * 0.28f);
		paintChar.setAntiAlias(true);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While auto play is on, touches are consumed but change nothing.
		if (PianoHeroV3Activity.isAutoPlay) {
			return true;
		}
		int pointerCount = event.getPointerCount();
		int action = event.getAction();
		int pointerIndex = ((action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT);
		action &= MotionEvent.ACTION_MASK;
		// Maps ACTION_POINTER_DOWN (5) to ACTION_DOWN (0) and ACTION_POINTER_UP (6) to ACTION_UP
		// (1), so extra fingers press and release keys like the first. CANCEL (3) frees every held
		// key; OUTSIDE (4) falls through the switch untouched.
		action %= 5;
		float x = event.getX(pointerIndex);
		float y = event.getY(pointerIndex);

		int b_i = 0, w_i = 0;
		switch (action) {
		case MotionEvent.ACTION_DOWN:

			// Black keys are tested first because they lie on top of white keys; only a miss falls
			// through to the white key under x.
			b_i = touchBlackKeyIndex(x, y);
			if (b_i != -1) {

				int i = 0;
				// A key already in a slot is neither added nor played again; otherwise it takes
				// the first free slot and sounds, and if all five slots are taken the touch is
				// dropped.
				for (i = 0; i < blackPressedIndex.length; i++) {
					if (blackPressedIndex[i] == b_i) {
						break;
					}
				}
				if (i == blackPressedIndex.length) {
					for (i = 0; i < blackPressedIndex.length; i++) {
						if (blackPressedIndex[i] == -1) {
							blackPressedIndex[i] = b_i;
							mp.playMappedNote(getBlackKeyIndexInAll(b_i));

							break;
						}
					}
				}
			} else {
				w_i = touchWhiteKeyIndex(x);
				if (w_i != -1) {
					int i = 0;
					for (i = 0; i < whitePressedIndex.length; i++) {
						if (whitePressedIndex[i] == w_i) {
							break;
						}
					}
					if (i == whitePressedIndex.length) {
						for (i = 0; i < whitePressedIndex.length; i++) {
							if (whitePressedIndex[i] == -1) {
								whitePressedIndex[i] = w_i;
								mp.playMappedNote(getWhiteKeyIndexInAll(w_i));
								break;
							}
						}
					}
				}
			}

			invalidate();

			break;

		case MotionEvent.ACTION_UP:

			// Only the key now under the lifted pointer is freed; if that key is not held, nothing
			// changes.
			b_i = touchBlackKeyIndex(x, y);

			if (b_i != -1) {
				int i = 0;
				for (i = 0; i < blackPressedIndex.length; i++) {
					if (blackPressedIndex[i] == b_i) {
						blackPressedIndex[i] = -1;
						break;
					}
				}
			} else {
				w_i = touchWhiteKeyIndex(x);
				if (w_i != -1) {
					int i = 0;
					for (i = 0; i < whitePressedIndex.length; i++) {
						if (whitePressedIndex[i] == w_i) {
							whitePressedIndex[i] = -1;
							break;
						}
					}
				}
			}

			invalidate();

			break;

		case MotionEvent.ACTION_MOVE:
			// Every held key moves into the snapshot, then the held slots are rebuilt from every
			// pointer's position, so a key whose finger has left it is released.
			refreshKeyBoard();

			int i;
			for (i = 0; i < whitePressedIndex.length; i++) {
				whitePressedIndex[i] = -1;
			}
			for (i = 0; i < blackPressedIndex.length; i++) {
				blackPressedIndex[i] = -1;
			}

			for (int j = 0; j < pointerCount; j++) {
				x = event.getX(j);
				y = event.getY(j);
				b_i = touchBlackKeyIndex(x, y);

				if (b_i != -1) {
					for (i = 0; i < blackPressedIndex.length; i++) {
						if (blackPressedIndex[i] == b_i) {
							break;
						}
					}
					if (i == blackPressedIndex.length) {
						for (i = 0; i < blackPressedIndex.length; i++) {
							if (blackPressedIndex[i] == -1) {
								blackPressedIndex[i] = b_i;
								int p;
								// The note sounds only for a key not in the snapshot; e.g. a
								// finger sliding from C onto D plays D, while fingers resting on
								// held keys stay silent.
								for (p = 0; p < actionMoveRefreshedBlack.length; p++) {
									if (actionMoveRefreshedBlack[p] == b_i) {
										break;
									}
								}
								if (p == actionMoveRefreshedBlack.length) {
									mp.playMappedNote(getBlackKeyIndexInAll(b_i));
								}
								break;
							}
						}
					}
				} else {
					w_i = touchWhiteKeyIndex(x);
					if (w_i != -1) {
						for (i = 0; i < whitePressedIndex.length; i++) {
							if (whitePressedIndex[i] == w_i) {
								break;
							}
						}
						if (i == whitePressedIndex.length) {
							for (i = 0; i < whitePressedIndex.length; i++) {
								if (whitePressedIndex[i] == -1) {
									whitePressedIndex[i] = w_i;
									int p;
									for (p = 0; p < actionMoveRefreshedWhite.length; p++) {
										if (actionMoveRefreshedWhite[p] == w_i) {
											break;
										}
									}
									if (p == actionMoveRefreshedWhite.length) {
										mp.playMappedNote(getWhiteKeyIndexInAll(w_i));
									}
									break;
								}
							}
						}
					}
				}
			}
			invalidate();
			break;

		case MotionEvent.ACTION_CANCEL:
			// Held keys move into the snapshot and the held slots are emptied, so every key is
			// drawn released.
			refreshKeyBoard();
			invalidate();
			break;
		}

		return true;
	}

	// Remembers the keys held before a move so they are not played again.
	private void refreshKeyBoard() {
		int i = 0;
		for (i = 0; i < actionMoveRefreshedWhite.length; i++) {
			actionMoveRefreshedWhite[i] = -1;
		}
		for (i = 0; i < actionMoveRefreshedBlack.length; i++) {
			actionMoveRefreshedBlack[i] = -1;
		}

		// Held keys are packed to the front of the snapshot; there are five slots on each side, so
		// the packing never runs past the end.
		i = 0;
		int j = 0;
		for (j = 0; j < whitePressedIndex.length; j++) {
			if (whitePressedIndex[j] != -1) {
				actionMoveRefreshedWhite[i++] = whitePressedIndex[j];
				whitePressedIndex[j] = -1;
			}
		}
		i = 0;
		for (j = 0; j < blackPressedIndex.length; j++) {
			if (blackPressedIndex[j] != -1) {
				actionMoveRefreshedBlack[i++] = blackPressedIndex[j];
				blackPressedIndex[j] = -1;
			}
		}
	}

	/**
	 * Returns the first black key whose x range (both ends excluded) contains x and whose height
	 * is above y, else -1.
	 */
	private int touchBlackKeyIndex(float x, float y) {
		int i = 0;
		for (i = 0; i < BLACK_NUM; i++) {
			if ((x > blackKeyLocation[i])
					&& (x < (blackKeyLocation[i] + blackKeyWidth))
					&& y < blackKeyHeight) {
				break;
			}
		}
		if (i < BLACK_NUM) {
			return i;
		} else {
			return -1;
		}
	}

	/**
	 * E.g. space 3, width 142, x 300: 297 / 142 = 2, key E. y is not checked, because black keys
	 * are tested before this.
	 */
	private int touchWhiteKeyIndex(float x) {
		if (x < whiteKeyLocation[0]
				|| x >= (whiteKeyLocation[whiteKeyLocation.length - 1] + whiteKeyWidth)) {
			return -1;
		} else {
			return (((int) x - space) / whiteKeyWidth);
		}

	}

	/**
	 * Maps black index 0..4 to its 0..11 position in the octave counted from C, the scale setHint
	 * uses; any other input prints a message and returns -1.
	 */
	public static int getBlackKeyIndexInAll(int blackIndex) {
		int blackKeyIndexInAll = -1;
		switch (blackIndex) {
		case 0:
			blackKeyIndexInAll = 1;
			break;

		case 1:
			blackKeyIndexInAll = 3;
			break;

		case 2:
			blackKeyIndexInAll = 6;
			break;

		case 3:
			blackKeyIndexInAll = 8;
			break;

		case 4:
			blackKeyIndexInAll = 10;
			break;
		default:
			System.out.println("get wrong blackKeyIndexInAll");
		}
		return blackKeyIndexInAll;
	}

	/**
	 * Maps white index 0..6 to its 0..11 octave position (C = 0 up to B = 11); any other input
	 * prints a message and returns -1.
	 */
	public static int getWhiteKeyIndexInAll(int whiteIndex) {
		int whiteKeyIndexInAll = -1;
		switch (whiteIndex) {
		case 0:
			whiteKeyIndexInAll = 0;
			break;
		case 1:
			whiteKeyIndexInAll = 2;
			break;
		case 2:
			whiteKeyIndexInAll = 4;
			break;
		case 3:
			whiteKeyIndexInAll = 5;
			break;
		case 4:
			whiteKeyIndexInAll = 7;
			break;
		case 5:
			whiteKeyIndexInAll = 9;
			break;
		case 6:
			whiteKeyIndexInAll = 11;
			break;
		default:
			System.out.println("get wrong whiteKeyIndexInAll");
		}
		return whiteKeyIndexInAll;
	}

	public void setMp(FenriVan mp) {
		this.mp = mp;
	}

	/**
	 * Zeroes every hint count, including the shared white ones; postInvalidate lets this run off
	 * the UI thread.
	 */
	public void clear() {
		int i = 0;
		for (i = 0; i < whiteHint.length; i++) {
			whiteHint[i] = 0;
		}
		for (i = 0; i < blackHint.length; i++) {
			blackHint[i] = 0;
		}
		this.postInvalidate();
	}

	/**
	 * Used only to pick the octave digit on the labels.
	 */
	private int blockPitch = 60;

	public void setBlockPitch(int blockPitch) {
		this.blockPitch = blockPitch;
	}

	/**
	 * From 24 to 107 the digit is (blockPitch - 24) / 12 added to '1'; e.g. 60 gives 36 / 12 = 3,
	 * so '4'. 108 and above give '8', -1 gives '4', and anything else below 24 gives '0'.
	 */
	private char getChar() {
		if (blockPitch == -1) {
			return '4';
		}
		if (blockPitch > 23 && blockPitch < 108) {
			return (char) (((blockPitch - 24) / 12) + 49);
		} else if (blockPitch >= 108) {
			return '8';
		} else {
			return '0';
		}
	}

	/**
	 * Adds one to the count of the key at octave position keyIndex (0 = C up to 11 = B), so hints
	 * on one key stack and it stays lit until each is released; values outside 0..11 change
	 * nothing but still redraw.
	 */
	public void setHint(int keyIndex) {
		switch (keyIndex) {
		case 0:
			whiteHint[0]++;
			break;
		case 1:
			blackHint[0]++;
			break;
		case 2:
			whiteHint[1]++;
			break;
		case 3:
			blackHint[1]++;
			break;
		case 4:
			whiteHint[2]++;
			break;
		case 5:
			whiteHint[3]++;
			break;
		case 6:
			blackHint[2]++;
			break;
		case 7:
			whiteHint[4]++;
			break;
		case 8:
			blackHint[3]++;
			break;
		case 9:
			whiteHint[5]++;
			break;
		case 10:
			blackHint[4]++;
			break;
		case 11:
			whiteHint[6]++;
			break;
		}
		this.postInvalidate();
	}

	/**
	 * Undoes one setHint for the same keyIndex; the key is drawn lit only while its count stays
	 * above zero.
	 */
	public void releaseHint(int keyIndex) {
		switch (keyIndex) {
		case 0:
			whiteHint[0]--;
			break;
		case 1:
			blackHint[0]--;
			break;
		case 2:
			whiteHint[1]--;
			break;
		case 3:
			blackHint[1]--;
			break;
		case 4:
			whiteHint[2]--;
			break;
		case 5:
			whiteHint[3]--;
			break;
		case 6:
			blackHint[2]--;
			break;
		case 7:
			whiteHint[4]--;
			break;
		case 8:
			blackHint[3]--;
			break;
		case 9:
			whiteHint[5]--;
			break;
		case 10:
			blackHint[4]--;
			break;
		case 11:
			whiteHint[6]--;
			break;
		}
		this.postInvalidate();
	}

}
