/*
 * Drives the two-keyboard screen by sending synthetic multi-pointer touches to its root layout and
 * clicking its buttons, then reads the results back through Robolectric shadows: sound pool
 * playbacks per raw resource, each keyboard's parent scroll offset, the resource an icon was made
 * from, text drawn on a canvas, toasts, and MIDI files written to a temporary record folder. start
 * must run before every test. It mounts storage, collects each new media player, gives every media
 * source a fixed length and points the static record path at a fresh folder, all before the
 * activity is built. Touches that scroll need a prior frame, because the scrollbars measure a
 * touch from their last draw.
 */
package com.norteren.piano2.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.norteren.piano2.myView.KeyBoardView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The two-keyboard screen at 800x480: a white key is 40 px, the keyboards start scrolled to 920
 * px (C4 at the left edge); the upper keyboard band is y 60..240, the lower one y > 300.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MainActivityTest {

	/**
	 * Gives each test a new root, so takes never carry over and the record folder starts out
	 * absent, which recordBranches checks at its end.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ActivityController<MainActivity> controller;
	MainActivity a;
	/**
	 * Filled in creation order by the create listener; the tests treat the first player as the one
	 * that plays a loaded take.
	 */
	List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setCreateListener((p, s) -> {
			s.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			players.add(p);
		});
		// Every data source reports 1000 ms with no preparation delay, so a loaded take ends once
		// the looper's clock has moved 2 s, as the resume test relies on.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Set before the activity is built so the screen reads the temporary folder; the trailing
		// slash lets tests append file names directly.
		MainActivity.recordPath = tmp.getRoot() + "/record/";
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		a = controller.get();
		idle();
		// Draws the scrollbars once so the first tap in any test lands on a bar that has been
		// measured.
		frame(a);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends one event with the given pointers (x, y pairs) to the screen's MyLinearLayout. */
	public static void touch(MainActivity a, int action, float... xy) {
		// Two values per pointer; a trailing odd value is dropped by integer division, so 5 values
		// still give 2 pointers.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			// Pointer ids equal their index, so a pointer index encoded in the action names the
			// same finger across the whole gesture.
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		// The event goes to the layout that holds both keyboards and scrollbars, so the layout
		// decides which one each pointer reaches; the x and y precision are 1 and every other
		// field is 0.
		a.findViewById(R.id.mainLinearLayout).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Taps, then draws a frame as a device would. */
	public static void tap(MainActivity a, float x, float y) {
		touch(a, MotionEvent.ACTION_DOWN, x, y);
		touch(a, MotionEvent.ACTION_UP, x, y);
		frame(a);
	}

	/** Draws the scrollbars, which measure a touch from their last draw (the host draws nothing). */
	public static void frame(MainActivity a) {
		for (int bar : new int[] {R.id.scrollbarViewUp, R.id.scrollbarViewDown}) {
			// An 800x480 canvas, the size of the screen, so the whole bar is drawn.
			a.findViewById(bar).draw(new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)));
		}
	}

	public static int played(MainActivity a, int keyboard, int rawId) {
		// Each keyboard owns its own sound pool, so counting playbacks per raw resource tells the
		// two keyboards apart.
		ShadowSoundPool pool = shadowOf(((KeyBoardView) a.findViewById(keyboard)).getSnd());
		return pool.getResourcePlaybacks(rawId).size();
	}

	public static int scrollX(MainActivity a, int keyboard) {
		// The keyboard itself does not scroll; its parent holds the offset.
		return ((View) a.findViewById(keyboard).getParent()).getScrollX();
	}

	public static void pick(MainActivity a, int button, int gridPosition) {
		a.findViewById(button).performClick();
		GridView grid = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.gridView);
		// The grid position doubles as the item id.
		grid.performItemClick(null, gridPosition, gridPosition);
		idle();
	}

	void click(int id) {
		a.findViewById(id).performClick();
		idle();
	}

	int icon(int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	String[] labels(int keyboard) {
		// 2080x180 is the full keyboard size checked in the first test. The texts come back in
		// draw order, and an empty array means no label was drawn.
		Canvas c = new Canvas(Bitmap.createBitmap(2080, 180, Bitmap.Config.ARGB_8888));
		a.findViewById(keyboard).draw(c);
		String[] texts = new String[shadowOf(c).getTextHistoryCount()];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = shadowOf(c).getDrawnTextEvent(i).text;
		}
		return texts;
	}

	void button(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle();
	}

	@Test
	public void opensWithBothKeyboardsAtWhiteKey23() {
		for (int k : new int[] {R.id.keyBoardViewUp, R.id.keyBoardViewDown}) {
			// 2080 px is 52 white keys of 40 px, and 920 px is 23 white keys, so white key 23 sits
			// at the left edge.
			assertEquals(2080, a.findViewById(k).getWidth());
			assertEquals(180, a.findViewById(k).getHeight());
			assertEquals(920, scrollX(a, k));
			assertEquals("C4", labels(k)[0]);
		}
		for (int b : new int[] {R.id.chooseInstrUp, R.id.chooseInstrDown, R.id.appNetwork, R.id.record,
				R.id.load, R.id.labelControl, R.id.changeToSolo}) {
			assertEquals(60, a.findViewById(b).getWidth());
			assertEquals(60, a.findViewById(b).getHeight());
		}
	}

	@Test
	public void touchingPlaysEachKeyboardsKeys() {
		// finger 0 on the upper C4 (white), finger 1 on the lower C#4 (black)
		touch(a, MotionEvent.ACTION_DOWN, 20, 200);
		// Pointer-down for index 1: the index goes into the bits above ACTION_POINTER_INDEX_SHIFT.
		// y 200 falls in the upper band and y 350 in the lower one.
		touch(a, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20, 200, 30, 350);
		// finger 0 slides onto D4, finger 1 rests
		touch(a, MotionEvent.ACTION_MOVE, 60, 200, 30, 350);
		touch(a, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 200, 30, 350);
		touch(a, MotionEvent.ACTION_UP, 60, 200);
		// The slide to x 60 plays D4 without lifting the finger, while the lower C#4 is counted
		// only in the lower keyboard's pool.
		assertEquals(1, played(a, R.id.keyBoardViewUp, R.raw.piano60));
		assertEquals(1, played(a, R.id.keyBoardViewUp, R.raw.piano62));
		assertEquals(1, played(a, R.id.keyBoardViewDown, R.raw.piano61));
		assertEquals(0, played(a, R.id.keyBoardViewUp, R.raw.piano61));
	}

	@Test
	public void scrollbarBandScrollsItsKeyboard() {
		// y 30 lies above the upper keyboard band, so only the upper keyboard moves; 1280 px puts
		// white key 32 at the left edge.
		tap(a, 630, 30);
		assertEquals(1280, scrollX(a, R.id.keyBoardViewUp));
		assertEquals(920, scrollX(a, R.id.keyBoardViewDown));
		// y 270 is in the gap band between the keyboards, which scrolls only the lower keyboard,
		// here to its left end.
		tap(a, 170, 270);
		assertEquals(0, scrollX(a, R.id.keyBoardViewDown));
	}

	@Test
	public void instrumentGridSetsOneKeyboard() {
		tap(a, 630, 30);
		// Position 1 is the organ; choosing it moves the upper keyboard from 1280 back to 920.
		pick(a, R.id.chooseInstrUp, 1);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(R.drawable.organ_chosen, icon(R.id.chooseInstrUp));
		assertEquals(920, scrollX(a, R.id.keyBoardViewUp));
		tap(a, 20, 200);
		tap(a, 20, 400);
		assertEquals(1, played(a, R.id.keyBoardViewUp, R.raw.organ60));
		assertEquals(1, played(a, R.id.keyBoardViewDown, R.raw.piano60));
		// organ's range starts at white key 23
		tap(a, 170, 30);
		// The same x that scrolled a piano keyboard to 0 leaves the organ at 920.
		assertEquals(920, scrollX(a, R.id.keyBoardViewUp));

		// Position 8 gives the drum and changes only the lower keyboard; the upper icon stays on
		// the organ.
		pick(a, R.id.chooseInstrDown, 8);
		assertEquals(R.drawable.drum_chosen, icon(R.id.chooseInstrDown));
		assertEquals(R.drawable.organ_chosen, icon(R.id.chooseInstrUp));
		tap(a, 20, 400);
		assertEquals(1, played(a, R.id.keyBoardViewDown, R.raw.drum60));
	}

	@Test
	public void labelButtonHidesAndShowsLabels() {
		// One click hides every label on both keyboards, and the icon switches between label_on
		// and label_off.
		click(R.id.labelControl);
		assertEquals(R.drawable.label_on, icon(R.id.labelControl));
		assertEquals(0, labels(R.id.keyBoardViewUp).length);
		assertEquals(0, labels(R.id.keyBoardViewDown).length);
		click(R.id.labelControl);
		assertEquals(R.drawable.label_off, icon(R.id.labelControl));
		assertEquals("C4", labels(R.id.keyBoardViewDown)[0]);
	}

	@Test
	public void recordsATakeUnderATitle() throws Exception {
		pick(a, R.id.chooseInstrDown, 1);
		click(R.id.record);
		assertEquals("Recording started", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.pause, icon(R.id.record));
		// Moves the main looper's clock 200 ms; the expected list shows that ticks in the file
		// equal milliseconds since recording started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		touch(a, MotionEvent.ACTION_DOWN, 20, 200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		touch(a, MotionEvent.ACTION_UP, 20, 200);
		// A tap takes no clock time, so the lower D4's note-on and note-off both land at tick 300.
		tap(a, 60, 400);
		// Clicking record a second time stops the take and opens the title dialog.
		AlertDialog d = save(a, "take");
		assertEquals(R.drawable.record, icon(R.id.record));
		assertFalse(d.isShowing());
		assertEquals("Recording saved", ShadowToast.getTextOfLatestToast());

		// upper piano C4 pressed at 200 ms, released at 300 ms; lower organ D4 on a channel of its own
		assertEquals(List.of("0:192:0:0", "0:192:1:22", "200:144:0:60", "300:128:0:60", "300:144:1:62", "300:128:1:62"),
				events(new File(MainActivity.recordPath + "take.mid")));
	}

	/** A MIDI file's channel messages as "tick:command:channel:data1". */
	public static List<String> events(File midi) throws Exception {
		// Only the first track is read, in track order.
		Track t = MidiSystem.getSequence(midi).getTracks()[0];
		List<String> events = new ArrayList<>();
		for (int i = 0; i < t.size(); i++) {
			// Meta messages are skipped; only channel messages are kept.
			if (t.get(i).getMessage() instanceof ShortMessage) {
				ShortMessage m = (ShortMessage) t.get(i).getMessage();
				// getCommand drops the channel bits, so a note-on on channel 1 reads 144:1.
				events.add(t.get(i).getTick() + ":" + m.getCommand() + ":" + m.getChannel() + ":" + m.getData1());
			}
		}
		return events;
	}

	public static AlertDialog save(MainActivity a, String title) {
		a.findViewById(R.id.record).performClick();
		idle();
		// The title dialog is the most recent dialog, and its content view is the EditText itself.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(d).getView()).setText(title);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return d;
	}

	@Test
	public void recordBranches() {
		// a take cleared on start: the second take is empty
		click(R.id.record);
		tap(a, 20, 200);
		click(R.id.record);
		// The first take is thrown away with the negative button.
		button((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
		click(R.id.record);
		click(R.id.record);
		// Start and stop with no touch in between report nothing, which shows that starting
		// cleared the earlier tap.
		assertEquals("Nothing was recorded", ShadowToast.getTextOfLatestToast());
		// a key out of the instrument's range (drum: D6 at x 600) is silent and not recorded
		pick(a, R.id.chooseInstrUp, 8);
		click(R.id.record);
		tap(a, 620, 200);
		click(R.id.record);
		assertEquals("Nothing was recorded", ShadowToast.getTextOfLatestToast());
		// an empty title
		click(R.id.record);
		tap(a, 20, 200);
		save(a, "");
		assertEquals("The name must not be empty", ShadowToast.getTextOfLatestToast());
		// The cancelled take, the silent take and the refused title all left the record folder
		// uncreated.
		assertFalse(new File(MainActivity.recordPath).exists());
	}

	@Test
	public void loadListsPlaysAndDeletesTakes() throws Exception {
		click(R.id.load);
		// Nothing has been saved yet, so the load button finds no takes.
		assertEquals("No recordings yet", ShadowToast.getTextOfLatestToast());
		for (String f : new String[] {"a.mid", "b.mid", "c.txt"}) {
			// createNewFile needs the record folder to exist, so these lines depend on the load
			// click above having left it in place.
			new File(MainActivity.recordPath + f).createNewFile();
		}
		MediaPlayer mp = players.get(0);
		for (String song : new String[] {"b", "a"}) {
			click(R.id.load);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			List<String> items = new ArrayList<>();
			for (int i = 0; i < d.getListView().getAdapter().getCount(); i++) {
				items.add(d.getListView().getAdapter().getItem(i).toString());
			}
			// Only the two .mid files are listed, by name without the suffix; c.txt is left out.
			assertEquals(2, items.size());
			// Clicking an item only selects it. The positive button then plays the take and the
			// neutral button deletes it, as the checks below show.
			shadowOf(d).clickOnItem(items.indexOf(song));
			if (song.equals("b")) {
				button(d, DialogInterface.BUTTON_POSITIVE);
				// The first player is reused for playback and is given the chosen take's full
				// path.
				assertEquals(DataSource.toDataSource(MainActivity.recordPath + "b.mid"), shadowOf(mp).getDataSource());
				assertTrue(mp.isPlaying());
			} else {
				button(d, DialogInterface.BUTTON_NEUTRAL);
			}
		}
		assertFalse(new File(MainActivity.recordPath + "a.mid").exists());
		assertTrue(new File(MainActivity.recordPath + "b.mid").exists());
	}

	@Test
	public void soloButtonOpensTheGame() {
		click(R.id.changeToSolo);
		assertEquals(PianoHeroV3Activity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void leavingStopsRecordingAndClosingReleasesSound() {
		click(R.id.record);
		// Counters of the analytics agent, read before the cycle, so the check below counts only
		// this resume and pause.
		int resumed = MobclickAgent.getResumeCount(), paused = MobclickAgent.getPauseCount();
		controller.pause().saveInstanceState(new Bundle()).stop().restart().start().resume();
		// The record icon is back after a full leave and return, so leaving stopped the recording.
		assertEquals(R.drawable.record, icon(R.id.record));
		assertEquals(resumed + 1, MobclickAgent.getResumeCount());
		assertEquals(paused + 1, MobclickAgent.getPauseCount());
		// The views are fetched before destroy, while the activity still finds them.
		KeyBoardView up = a.findViewById(R.id.keyBoardViewUp), down = a.findViewById(R.id.keyBoardViewDown);
		controller.pause().stop().destroy();
		// PlayerBase's state 0 is released
		assertEquals(0, (int) ReflectionHelpers.getField(up.getSnd(), "mState"));
		assertEquals(0, (int) ReflectionHelpers.getField(down.getSnd(), "mState"));
	}

	@Test
	public void resumeGoesOnOnlyWithThePlaybackThatLeavingPaused() throws Exception {
		MediaPlayer mp = players.get(0);
		// The player is still IDLE, so leaving and returning starts nothing until a take has been
		// chosen.
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(mp).getState()); // no take chosen yet
		new File(MainActivity.recordPath).mkdirs();
		new File(MainActivity.recordPath + "b.mid").createNewFile();
		click(R.id.load);
		// b.mid is the only take, so the positive button plays it.
		button(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// Leaving paused the playback, and returning started it again.
		controller.pause().resume();
		assertTrue(mp.isPlaying());
		// The 1000 ms take is over after 2 s, so the next leave has nothing to pause and the
		// return starts nothing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the take ends
		controller.pause().resume();
		assertFalse(mp.isPlaying());
	}

	@Test
	public void checkFileCopiesAnAssetOnce() throws Exception {
		File copy = new File(Environment.getExternalStorageDirectory(), "PianoHero/Cristina.xml");
		a.checkFile("Cristina.xml");
		try (InputStream in = a.getAssets().open("Cristina.xml")) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
		}
		// Overwrites the copy with one byte. The second checkFile keeps that byte, so an existing
		// file is never copied over.
		Files.write(copy.toPath(), new byte[] {1});
		a.checkFile("Cristina.xml");
		assertArrayEquals(new byte[] {1}, Files.readAllBytes(copy.toPath()));
	}
}
