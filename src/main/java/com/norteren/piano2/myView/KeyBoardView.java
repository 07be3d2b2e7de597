package com.norteren.piano2.myView;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.norteren.piano2.activity.R;
import com.norteren.piano2.activity.TimeStamp;

import java.util.ArrayList;

/**
 * Full 88-key keyboard, A0 (pitch 21) to C8 (108), 52 white and 36 black keys. It is wider than
 * the screen and sits in a MyHorizontalScrollView; MyLinearLayout hands it touches already moved
 * into its content coordinates. Pressed keys are kept in slot arrays as in KeyboardViewSolo, -1
 * marking a free slot.
 */
public class KeyBoardView extends View {

	private static final int WHITE_NUM = 52;
	private static final int BLACK_NUM = 36;
	private static final int LOWEST_PITCH = 21;
	private static final int KEY_NUM = 88;

	// Semitones from C that are black keys, and the letter of each white one
	private static final boolean[] IS_BLACK = {false, true, false, true, false, false, true, false, true, false, true, false};
	private static final String NOTE_LETTER = "CCDDEFFGGAAB";

	// Instruments and the prefix of their raw sounds, e.g. piano60, piano99_1 (pitch 100)
	private static final int[] INSTRUMENTS = {0, 22, 26, 28, 40, 56, 65, 107, 116};
	private static final String[] SOUND_PREFIX = {"piano", "organ", "guita", "bass", "violin", "trumpet", "sax", "koto", "drum"};

	private int viewHeight = 0;
	private int whiteKeyWidth, whiteKeyHeight;
	private int blackKeyWidth, blackKeyHeight;

	private Bitmap whiteKey, blackKey, pressedWhiteKey, pressedBlackKey;

	private int[] whiteKeyLocation = new int[WHITE_NUM], blackKeyLocation = new int[BLACK_NUM];
	private int[] whitePitch = new int[WHITE_NUM], blackPitch = new int[BLACK_NUM];

	private int[] whitePressedIndex = new int[5];
	private int[] blackPressedIndex = new int[5];
	/**
	 * Keys held before the current move (see refreshKeyBoard). A key found among them again is
	 * held on without sounding; refresh() releases the rest.
	 */
	private int[] actionMoveRefreshedWhite = new int[5];
	private int[] actionMoveRefreshedBlack = new int[5];

	private SoundPool snd = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
	// Sound of each pitch (index pitch - 21) for the current instrument, 0 when it has none
	private int[] soundId = new int[KEY_NUM];
	private int instrument = 0;

	private MyHorizontalScrollView hsv;
	private ArrayList<TimeStamp> playStartArray;
	private boolean isRecord = false;
	private long recordStartTime = 0;
	private boolean isLabelOn = true;

	private Paint paint = new Paint();
	private Paint paintChar = new Paint();

	/**
	 * Size comes from the default display, so the context must be an Activity. A white key is a
	 * twentieth of the screen width, e.g. 40 px at 800 px.
	 */
	public KeyBoardView(Context context, AttributeSet attrs) {
		super(context, attrs);

		clearSlots(whitePressedIndex);
		clearSlots(blackPressedIndex);
		clearSlots(actionMoveRefreshedWhite);
		clearSlots(actionMoveRefreshedBlack);

		WindowManager manage = ((Activity) context).getWindowManager();
		Display display = manage.getDefaultDisplay();
		whiteKeyWidth = display.getWidth() / 20;
		viewHeight = display.getHeight() * 3 / 8;
		whiteKeyHeight = viewHeight;
		blackKeyWidth = (int) (whiteKeyWidth * 0.80);
		blackKeyHeight = (int) (whiteKeyHeight * 0.60);

		// A black key starts 60% into the white key before it
		int w = 0, b = 0;
		for (int pitch = LOWEST_PITCH; pitch < LOWEST_PITCH + KEY_NUM; pitch++) {
			if (IS_BLACK[pitch % 12]) {
				blackPitch[b] = pitch;
				blackKeyLocation[b] = (int) (whiteKeyLocation[w - 1] + 0.60 * whiteKeyWidth);
				b++;
			} else {
				whitePitch[w] = pitch;
				whiteKeyLocation[w] = whiteKeyWidth * w;
				w++;
			}
		}

		whiteKey = scaledKey(R.drawable.white_phone, whiteKeyWidth, whiteKeyHeight);
		pressedWhiteKey = scaledKey(R.drawable.white_pressed_phone, whiteKeyWidth, whiteKeyHeight);
		blackKey = scaledKey(R.drawable.black_phone, blackKeyWidth, blackKeyHeight);
		pressedBlackKey = scaledKey(R.drawable.black_pressed_phone, blackKeyWidth, blackKeyHeight);

		paintChar.setColor(Color.BLACK);
		paintChar.setTextSize(whiteKeyWidth * 0.28f);
		paintChar.setAntiAlias(true);
	}

	private Bitmap scaledKey(int id, int width, int height) {
		Bitmap b = BitmapFactory.decodeResource(getResources(), id);
		Matrix matrix = new Matrix();
		matrix.postScale((float) width / b.getWidth(), (float) height / b.getHeight());
		return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
	}

	// The whole keyboard is measured, so the scroll view can scroll across it.
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(whiteKeyWidth * WHITE_NUM, viewHeight);
	}

	/**
	 * Draws only the white keys inside the scroll view's window and the black keys over them.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int first = hsv.getScrollX() / whiteKeyWidth;
		int last = Math.min(WHITE_NUM - 1, (hsv.getScrollX() + hsv.getWidth()) / whiteKeyWidth);
		int i;
		for (i = first; i <= last; i++) {
			canvas.drawBitmap(whiteKey, whiteKeyLocation[i], 0, null);
		}
		for (int index : whitePressedIndex) {
			if (index != -1) {
				canvas.drawBitmap(pressedWhiteKey, whiteKeyLocation[index], 0, null);
			}
		}

		if (isLabelOn) {
			for (i = first; i <= last; i++) {
				KeyboardViewSolo.setLabelColor(paint, i);
				canvas.drawRect(whiteKeyLocation[i] + 0.2f * whiteKeyWidth,
						whiteKeyHeight - 0.5f * whiteKeyWidth, whiteKeyLocation[i]
								+ 0.8f * whiteKeyWidth, whiteKeyHeight - 0.1f
								* whiteKeyWidth, paint);
				// Letter and octave, e.g. C4 for pitch 60, A0 for 21
				char[] charArray = { NOTE_LETTER.charAt(whitePitch[i] % 12), (char) ('0' + whitePitch[i] / 12 - 1) };
				canvas.drawText(charArray, 0, 2, whiteKeyLocation[i]
						+ 0.34f * whiteKeyWidth, whiteKeyHeight - 0.15f
						* whiteKeyWidth, paintChar);
			}
		}

		for (i = 0; i < BLACK_NUM; i++) {
			if (blackKeyLocation[i] + blackKeyWidth > whiteKeyLocation[first]
					&& blackKeyLocation[i] < whiteKeyLocation[last] + whiteKeyWidth) {
				canvas.drawBitmap(blackKey, blackKeyLocation[i], 0, null);
			}
		}
		for (int index : blackPressedIndex) {
			if (index != -1) {
				canvas.drawBitmap(pressedBlackKey, blackKeyLocation[index], 0, null);
			}
		}
	}

	/**
	 * MyLinearLayout sends each pointer as a DOWN or UP at pointer index 0, in content
	 * coordinates. A DOWN sounds a key that is neither held nor was held before the current move.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int pointerIndex = ((action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT);
		action &= MotionEvent.ACTION_MASK;
		// Pointer down and up become DOWN and UP, as in KeyboardViewSolo.
		action %= 5;
		float x = event.getX(pointerIndex);
		float y = event.getY(pointerIndex);

		int b_i = touchBlackKeyIndex(x, y);
		int w_i = b_i == -1 ? touchWhiteKeyIndex(x) : -1;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Black is tested first because black keys lie over the white ones.
			if (b_i != -1) {
				if (hold(blackPressedIndex, b_i) && !isIn(actionMoveRefreshedBlack, b_i)) {
					play(blackPitch[b_i]);
				}
			} else if (w_i != -1) {
				if (hold(whitePressedIndex, w_i) && !isIn(actionMoveRefreshedWhite, w_i)) {
					play(whitePitch[w_i]);
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			if (b_i != -1) {
				if (free(blackPressedIndex, b_i)) {
					record(false, blackPitch[b_i]);
				}
			} else if (w_i != -1) {
				if (free(whitePressedIndex, w_i)) {
					record(false, whitePitch[w_i]);
				}
			}
			break;
		}
		invalidate();
		return true;
	}

	/**
	 * Puts the key in a free slot. False when it is held already or all 5 slots are taken.
	 */
	private boolean hold(int[] slots, int index) {
		if (isIn(slots, index)) {
			return false;
		}
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] == -1) {
				slots[i] = index;
				return true;
			}
		}
		return false;
	}

	// Frees the key's slot; false when it was not held.
	private boolean free(int[] slots, int index) {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] == index) {
				slots[i] = -1;
				return true;
			}
		}
		return false;
	}

	private boolean isIn(int[] slots, int index) {
		for (int slot : slots) {
			if (slot == index) {
				return true;
			}
		}
		return false;
	}

	private void clearSlots(int[] slots) {
		for (int i = 0; i < slots.length; i++) {
			slots[i] = -1;
		}
	}

	// A pitch without a sound for this instrument stays silent and is not recorded.
	private void play(int pitch) {
		int id = soundId[pitch - LOWEST_PITCH];
		if (id != 0) {
			snd.play(id, 1, 1, 0, 0, 1);
			record(true, pitch);
		}
	}

	private void record(boolean isPlayEvent, int pitch) {
		if (isRecord && soundId[pitch - LOWEST_PITCH] != 0) {
			playStartArray.add(new TimeStamp(SystemClock.uptimeMillis() - recordStartTime, isPlayEvent, instrument, pitch));
		}
	}

	/**
	 * Before a move: remembers the held keys and frees their slots. The move's pointers then come
	 * in as DOWNs, and refresh() ends it.
	 */
	public void refreshKeyBoard() {
		clearSlots(actionMoveRefreshedWhite);
		clearSlots(actionMoveRefreshedBlack);
		int i = 0;
		for (int j = 0; j < whitePressedIndex.length; j++) {
			if (whitePressedIndex[j] != -1) {
				actionMoveRefreshedWhite[i++] = whitePressedIndex[j];
				whitePressedIndex[j] = -1;
			}
		}
		i = 0;
		for (int j = 0; j < blackPressedIndex.length; j++) {
			if (blackPressedIndex[j] != -1) {
				actionMoveRefreshedBlack[i++] = blackPressedIndex[j];
				blackPressedIndex[j] = -1;
			}
		}
	}

	/**
	 * Ends a touch event: keys held before a move and no longer held are released, then the
	 * keyboard is redrawn.
	 */
	public void refresh() {
		for (int index : actionMoveRefreshedWhite) {
			if (index != -1 && !isIn(whitePressedIndex, index)) {
				record(false, whitePitch[index]);
			}
		}
		for (int index : actionMoveRefreshedBlack) {
			if (index != -1 && !isIn(blackPressedIndex, index)) {
				record(false, blackPitch[index]);
			}
		}
		clearSlots(actionMoveRefreshedWhite);
		clearSlots(actionMoveRefreshedBlack);
		invalidate();
	}

	/**
	 * Bounds are exclusive, so a touch exactly on a black key's edge counts as white. Returns -1
	 * when no black key is hit.
	 */
	private int touchBlackKeyIndex(float x, float y) {
		for (int i = 0; i < BLACK_NUM; i++) {
			if (x > blackKeyLocation[i] && x < blackKeyLocation[i] + blackKeyWidth && y < blackKeyHeight) {
				return i;
			}
		}
		return -1;
	}

	// White keys span the full height, so y is not needed.
	private int touchWhiteKeyIndex(float x) {
		if (x < 0 || x >= whiteKeyWidth * WHITE_NUM) {
			return -1;
		}
		return (int) x / whiteKeyWidth;
	}

	// Loads the instrument's sounds in place of the last one's.
	public void setInstrument(int instrument) {
		this.instrument = instrument;
		String prefix = null;
		for (int i = 0; i < INSTRUMENTS.length; i++) {
			if (INSTRUMENTS[i] == instrument) {
				prefix = SOUND_PREFIX[i];
			}
		}
		for (int i = 0; i < KEY_NUM; i++) {
			if (soundId[i] != 0) {
				snd.unload(soundId[i]);
				soundId[i] = 0;
			}
			int pitch = LOWEST_PITCH + i;
			// Pitches above 99 are named 99_1 to 99_9
			String name = prefix + (pitch < 100 ? "" + pitch : "99_" + (pitch - 99));
			int resId = getResources().getIdentifier(name, "raw", getContext().getPackageName());
			if (resId != 0) {
				soundId[i] = snd.load(getContext(), resId, 1);
			}
		}
	}

	public int getResizeWhiteKeyWidth() {
		return whiteKeyWidth;
	}

	public void setHsv(MyHorizontalScrollView hsv) {
		this.hsv = hsv;
	}

	// The list both keyboards record into
	public void setPlayStartArray(ArrayList<TimeStamp> playStartArray) {
		this.playStartArray = playStartArray;
	}

	// Starting a recording sets time 0.
	public void setIsRecord(boolean isRecord) {
		if (isRecord) {
			recordStartTime = SystemClock.uptimeMillis();
		}
		this.isRecord = isRecord;
	}

	public void setIsLabelOn(boolean isLabelOn) {
		this.isLabelOn = isLabelOn;
	}

	public SoundPool getSnd() {
		return snd;
	}
}
