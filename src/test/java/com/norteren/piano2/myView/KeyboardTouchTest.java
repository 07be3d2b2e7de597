/*
 * Drives MainActivity on a simulated 800x480 landscape screen with taps and multi-finger touch
 * events. The tests check which keyboard each screen band reaches, how the scrollbar buttons move
 * each keyboard and where black keys cover white ones. They also check which sounds and recorded
 * MIDI events come from slides, extra fingers and a cancel. Each test starts from a fresh activity
 * set up in start().
 */
package com.norteren.piano2.myView;

import static com.norteren.piano2.activity.MainActivityTest.*;
import static org.junit.Assert.*;

import android.os.Environment;
import android.view.MotionEvent;

import com.norteren.piano2.activity.MainActivity;
import com.norteren.piano2.activity.R;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Touch rules of the two-keyboard screen at 800x480 (40 px white keys, scrolled to 920 px, where
 * C4 lies at screen x 0..40 and C#4 at 24..56, 108 px deep).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class KeyboardTouchTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	MainActivity a;

	@Before
	public void start() {
		// External storage is reported as mounted before the activity starts. Each new MediaPlayer
		// emulates invalid-state calls rather than throwing, so the activity's playback calls run
		// under Robolectric.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setCreateListener((p, s) -> s.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		a = Robolectric.setupActivity(MainActivity.class);
		idle();
		frame(a);
	}

	@Test
	public void bandsRouteTouches() {
		tap(a, 20, 230);
		assertEquals(1, played(a, R.id.keyBoardViewUp, R.raw.piano60));
		tap(a, 20, 479);
		assertEquals(1, played(a, R.id.keyBoardViewDown, R.raw.piano60));
		// This tap at y 260 hits the lower keyboard's left scrollbar button, which moves only that
		// keyboard to 0; the upper one keeps its 920.
		tap(a, 170, 260);
		assertEquals(0, scrollX(a, R.id.keyBoardViewDown));
		assertEquals(920, scrollX(a, R.id.keyBoardViewUp));
		tap(a, 630, 30);
		// 1280 is the right end: 52 white keys of 40 px make 2080 px, less the 800 px screen.
		assertEquals(1280, scrollX(a, R.id.keyBoardViewUp));
		// beside a scrollbar the touch reaches the bar's buttons
		tap(a, 50, 30);
		idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Neither keyboard sounds a key for the tap beside the scrollbar: both counts stay at 1.
		assertEquals(1, played(a, R.id.keyBoardViewUp, R.raw.piano60));
		assertEquals(1, played(a, R.id.keyBoardViewDown, R.raw.piano60));
	}

	@Test
	public void scrollbarKeepsEachInstrumentsRange() {
		// white key ranges of the grid's instruments
		int[][] range = {{0, 51}, {23, 44}, {0, 51}, {0, 44}, {20, 51}, {2, 51}, {2, 44}, {2, 51}, {9, 37}};
		for (int i = 0; i < range.length; i++) {
			pick(a, R.id.chooseInstrUp, i);
			tap(a, 170, 30);
			// For example, instrument 1 ({23, 44}) scrolls to 23 * 40 = 920 at the left and to 45
			// * 40 - 800 = 1000 at the right, while a full range stops at the 1280 limit.
			assertEquals(range[i][0] * 40, scrollX(a, R.id.keyBoardViewUp));
			tap(a, 630, 30);
			assertEquals(Math.min((range[i][1] + 1) * 40 - 800, 1280), scrollX(a, R.id.keyBoardViewUp));
		}
	}

	@Test
	public void blackKeysLieOverWhiteOnes() {
		tap(a, 30, 160);
		assertEquals(1, played(a, R.id.keyBoardViewUp, R.raw.piano61));
		// At x 30 the test expects C#4 at y 160 but C4 at y 170, so the black key's lower end lies
		// between them.
		tap(a, 30, 170);
		tap(a, 24, 100);
		assertEquals(2, played(a, R.id.keyBoardViewUp, R.raw.piano60));
		// x 58 lies just right of C#4's 24..56 span, so it reaches D4.
		tap(a, 58, 100);
		assertEquals(1, played(a, R.id.keyBoardViewUp, R.raw.piano62));
		// the ends: A0, A#0 and C8
		tap(a, 170, 30);
		// After scrolling to the left end, x 5 is A0 and x 30 near the top is A#0. After scrolling
		// to the right end, x 795 is the last white key, C8.
		tap(a, 5, 200);
		tap(a, 30, 100);
		tap(a, 630, 30);
		tap(a, 795, 200);
		assertEquals(1, played(a, R.id.keyBoardViewUp, R.raw.piano21));
		assertEquals(1, played(a, R.id.keyBoardViewUp, R.raw.piano22));
		assertEquals(1, played(a, R.id.keyBoardViewUp, R.raw.piano99_9));
	}

	@Test
	public void slideSoundsOnlyNewlyTouchedKeys() throws Exception {
		MainActivity.recordPath = tmp.getRoot() + "/";
		a.findViewById(R.id.record).performClick();
		touch(a, MotionEvent.ACTION_DOWN, 20, 200);
		// The move to 22 stays on C4 and sounds nothing. The move to 30,100 enters C#4, and the
		// move back re-enters C4, which sounds again, as does the fresh press after the release.
		touch(a, MotionEvent.ACTION_MOVE, 22, 200);
		touch(a, MotionEvent.ACTION_MOVE, 30, 100);
		touch(a, MotionEvent.ACTION_MOVE, 20, 200);
		touch(a, MotionEvent.ACTION_UP, 20, 200);
		touch(a, MotionEvent.ACTION_DOWN, 20, 200);
		assertEquals(3, played(a, R.id.keyBoardViewUp, R.raw.piano60));
		assertEquals(1, played(a, R.id.keyBoardViewUp, R.raw.piano61));
		// a slide releases the key it leaves
		save(a, "slide");
		// All events sit at tick 0, and each newly entered key's note-on comes before the note-off
		// of the key just left.
		assertEquals(List.of("0:192:0:0", "0:144:0:60", "0:144:0:61", "0:128:0:60", "0:144:0:60", "0:128:0:61",
				"0:128:0:60", "0:144:0:60"), events(new File(tmp.getRoot(), "slide.mid")));
	}

	@Test
	public void heldKeysOutliveAFingerBetweenBandsAndACancelFreesThem() {
		// finger 0 rests right of the middle bar's buttons, finger 1 holds C4 and slides onto D4
		touch(a, MotionEvent.ACTION_DOWN, 790, 270);
		// ACTION_POINTER_DOWN with index 1 shifted into the action's pointer-index bits marks
		// finger 1 coming down while finger 0 stays at 790,270.
		touch(a, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 790, 270, 20, 200);
		touch(a, MotionEvent.ACTION_MOVE, 790, 270, 20, 200);
		touch(a, MotionEvent.ACTION_MOVE, 790, 270, 60, 200);
		assertEquals(1, played(a, R.id.keyBoardViewUp, R.raw.piano60));
		assertEquals(1, played(a, R.id.keyBoardViewUp, R.raw.piano62));
		// the system takes the gesture over; D4 sounds again on the next touch
		touch(a, MotionEvent.ACTION_CANCEL, 790, 270, 60, 200);
		tap(a, 60, 200);
		// The count reaching 2 shows the cancel released D4, so the new tap presses it afresh.
		assertEquals(2, played(a, R.id.keyBoardViewUp, R.raw.piano62));
	}
}
