/*
 * Exercises the game screen against the real engine, the song database and the points service,
 * reaching into the activity through its public fields, reflection on private fields and the song
 * chooser dialog. The engine is one static object shared by every test, so dropSong loads a dummy
 * song and resets the rate after each test. Song timing runs off the main looper, so await polls a
 * condition while draining the looper, and some tests sleep real time. Tests that depend on the
 * points balance first move it to a known value with setBalance.
 */
package com.norteren.piano2.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import com.database.SongSQLiteOpenHelper;
import com.fenriVan.FenriVan;
import com.fenriVan.TinyMidi;
import com.midiPlayer.MidiPlayer;
import com.norteren.piano2.myView.KeyboardViewSolo;
import com.tapjoy.TapjoyAwardPointsNotifier;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PianoHeroV3ActivityTest {
	/**
	 * The activity's static engine, the same object for every activity instance and every test
	 * here.
	 */
	static final FenriVan mp = PianoHeroV3Activity.mp;
	ActivityController<PianoHeroV3Activity> ctl;
	PianoHeroV3Activity a;

	/** Test side of the points service: reads the balance and sets it for a test. */
	static class Points implements TapjoyNotifier, TapjoySpendPointsNotifier, TapjoyAwardPointsNotifier {
		/**
		 * Holds the last total a success callback reported; failures leave it untouched.
		 */
		int total;
		public void getUpdatePoints(String c, int p) { total = p; }
		public void getUpdatePointsFailed(String e) {}
		public void getSpendPointsResponse(String c, int p) { total = p; }
		public void getSpendPointsResponseFailed(String e) {}
		public void getAwardPointsResponse(String c, int p) { total = p; }
		public void getAwardPointsResponseFailed(String e) {}
	}

	static int balance() {
		Points p = new Points();
		// balance returns the service's total only if the callback runs before getTapPoints
		// returns; otherwise it returns 0.
		TapjoyConnect.getTapjoyConnectInstance().getTapPoints(p);
		return p.total;
	}

	static void setBalance(int n) {
		int b = balance();
		// Moves the balance by the difference: from 30 to 24 it spends 6, and from 7 to 30 it
		// awards 23.
		if (b > n) TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(b - n, new Points());
		else TapjoyConnect.getTapjoyConnectInstance().awardTapPoints(n - b, new Points());
	}

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	static void await(BooleanSupplier c) throws InterruptedException {
		// Up to 500 rounds of 10 ms, about 5 s, draining the main looper each round so work posted
		// from other threads runs.
		for (int i = 0; i < 500 && !c.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		idle();
		assertTrue("timed out", c.getAsBoolean());
	}

	static File songs() throws Exception {
		// The activity's private static folder, which holds the songs and the sound bank.
		Field f = PianoHeroV3Activity.class.getDeclaredField("path");
		f.setAccessible(true);
		return new File((String) f.get(null));
	}

	@Before public void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The auto-play flag is static, so it is cleared to keep one test's setting out of the
		// next.
		PianoHeroV3Activity.isAutoPlay = false;
	}

	/** The engine is static: drop this test's song so no timer of it runs on. */
	@After public void dropSong() throws InterruptedException {
		Thread.sleep(50); // lets a hit's playing thread finish
		mp.loadMidi("none", 0);
		// Undoes the 0.1 rate that some tests set on the shared engine.
		mp.setRate(1.0, false, true);
	}

	PianoHeroV3Activity open() {
		// setup takes the activity through create, start, resume and visible, which opens the song
		// chooser.
		ctl = Robolectric.buildActivity(PianoHeroV3Activity.class).setup();
		a = ctl.get();
		idle();
		return a;
	}

	ExpandableListView chooser() {
		return (ExpandableListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.expandableLV);
	}

	void clickChild(int group, int child) {
		ExpandableListView lv = chooser();
		// A child has a flat list position only once its group is expanded.
		lv.expandGroup(group);
		lv.performItemClick(null, lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
	}

	/** Taps a white key (0 = C) through the layout that holds the keyboard. */
	void tapKey(int white) {
		View k = a.findViewById(R.id.keyboardView);
		// The middle of the given white key. For white 0 that is space plus half a key width.
		float x = KeyboardViewSolo.space + KeyboardViewSolo.whiteKeyWidth * (white + 0.5f);
		// 5 px above the keyboard's bottom edge, to stay on the white key below the black keys.
		float y = k.getTop() + k.getHeight() - 5;
		// The events go through the layout that holds the keyboard, so the activity's own
		// interception decides whether the key is reached.
		a.interceptLinearLayout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		a.interceptLinearLayout.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	float progress() {
		try {
			Field f = a.progressBarView.getClass().getDeclaredField("progressPointLocation");
			f.setAccessible(true);
			// The left edge of the progress point moves above 0 once the song has reached its
			// first note.
			return ((RectF) f.get(a.progressBarView)).left;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	int icon(int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	int[] row(String title) {
		// Opens the game's database by name at version 2 and reads the first row for the title as
		// high score, bonus and paid.
		Cursor c = new SongSQLiteOpenHelper(a, "dbname", null, 2).getReadableDatabase()
				.rawQuery("SELECT highScore, bonus, paid FROM songDb WHERE title=?", new String[] {title});
		c.moveToFirst();
		int[] r = {c.getInt(0), c.getInt(1), c.getInt(2)};
		c.close();
		return r;
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test public void opensWithEngineDatabaseSizedViewsAndTheChooser() throws Exception {
		File bank = new File(songs(), "gm.mp3");
		// Deleting the sound bank makes opening write it again; a non-empty file, which the engine
		// now points at, shows that it did.
		bank.delete();
		open();
		assertTrue(bank.length() > 0);
		assertEquals(bank.getPath(), MidiPlayer.getInstance().getSoundBank());
		assertEquals(60, a.findViewById(R.id.chooseSong).getLayoutParams().height);
		assertEquals(60, a.findViewById(R.id.changeMode).getLayoutParams().width);
		assertEquals(320, a.songName.getLayoutParams().width); // the progress bar's width
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ExpandableListAdapter ad = chooser().getExpandableListAdapter();
		// Group 0 holds the 10 unlocked songs and group 1 the 30 locked ones, as the unlocking
		// test confirms when group 0 grows to 11.
		assertEquals(10, ad.getChildrenCount(0));
		assertEquals(30, ad.getChildrenCount(1));
	}

	@Test public void anUnlockedSongIsCopiedAndWaitsForAMissedNote() throws Exception {
		File mid = new File(songs(), "Cristina.mid"), xml = new File(songs(), "Cristina.xml");
		mid.delete();
		xml.delete();
		open();
		// The score column reads as high score over maximum: Cristina has no high score yet and a
		// maximum of 1906.
		assertEquals("0 / 1906", ((Map<?, ?>) chooser().getExpandableListAdapter().getChild(0, 1)).get("score"));
		clickChild(0, 1);
		// Choosing the song copied both of its files back into the song folder.
		assertTrue(mid.isFile() && xml.isFile());
		assertEquals("Cristina", a.songName.getText().toString());
		Dialog wait = ShadowDialog.getLatestDialog();
		// A waiting dialog stays up until the activity reports it is ready.
		assertTrue(wait.isShowing());
		await(() -> a.isReady);
		assertFalse(wait.isShowing());
		// The first falling light has pitch 60, middle C.
		assertEquals(60, a.dropAreaSurfaceView.getFirstSignLightPitch()); // a light falls
		await(() -> progress() > 0); // the first note is due
		Thread.sleep(300);
		// Once the note is due and nobody plays it, the engine pauses and hints white key 0 until
		// the key is tapped.
		assertTrue(mp.getPause());
		assertEquals(1, KeyboardViewSolo.whiteHint[0]);
		tapKey(0);
		await(() -> !mp.getPause());
	}

	@Test public void hitNotesScoreAndTheEndStoresTheHighScore() throws Exception {
		TinyMidi.write(new File(songs(), "Exodus.mid"), 120, 60, 0, 480); // one C; Exodus has max 0
		open();
		int points = balance();
		clickChild(0, 0);
		await(() -> a.isReady);
		Thread.sleep(200);
		mp.setRate(0.1, false, true); // shortens the 2 s fall for the test
		await(() -> progress() > 0);
		assertEquals(1, KeyboardViewSolo.whiteHint[0]); // good-hit hint
		tapKey(0);
		// One good hit adds 1 to the score.
		assertEquals(1, a.dropAreaSurfaceView.getScore());
		// the hint goes out and the light bursts
		await(() -> KeyboardViewSolo.whiteHint[0] == 0 && a.dropAreaSurfaceView.getFirstSignLightPitch() == -1);
		// isReady going false marks the end of the song.
		await(() -> !a.isReady);
		// showedToast finds the high-score toast among all toasts, while the latest toast is the
		// award, worth 10 points.
		assertTrue(ShadowToast.showedToast(a.getString(R.string.newHigh)));
		assertEquals(a.getString(R.string.awardPoints), toast());
		assertEquals(points + 10, balance());
		a.chooseSong(null);
		idle();
		// The stored high score of 1 is now shown over Exodus's maximum of 0.
		assertEquals("1 / 0", ((Map<?, ?>) chooser().getExpandableListAdapter().getChild(0, 0)).get("score"));
	}

	@Test public void theEndKeepsOnlyANewHighAndAwardsOnceFromSeventyPercent() {
		open(); // Romance de Amor (short): max 126, 70 % is 88.2
		a.songName.setText("Romance de Amor (short)");
		int points = balance();
		String[] toasts = new String[4];
		// 88 is a new high but below 88.2, so it earns no award. 87 is neither, so the song just
		// ends. 89 is a new high and the first score above 70 %, so it awards, and its award toast
		// comes last. 120 is only a new high, since the award is given once.
		int[] scores = {88, 87, 89, 120};
		for (int i = 0; i < 4; i++) {
			// Resets the score before adding, so each run ends on exactly the score in the array.
			a.dropAreaSurfaceView.refreshScore(0);
			a.dropAreaSurfaceView.addScore(scores[i]);
			// Calls the end handler directly through a listener instance, as if the song had
			// finished.
			a.new MyListener().eventEnd();
			idle();
			toasts[i] = toast();
			// After two runs only the high score of 88 is stored; bonus is still 0 and paid is 1.
			if (i == 1) assertArrayEquals(new int[] {88, 0, 1}, row("Romance de Amor (short)"));
			if (i == 0 || i == 1) assertEquals(points, balance());
		}
		assertEquals(a.getString(R.string.newHigh), toasts[0]);
		assertEquals(a.getString(R.string.songEnd), toasts[1]);
		assertEquals(a.getString(R.string.awardPoints), toasts[2]);
		assertEquals(a.getString(R.string.newHigh), toasts[3]);
		assertEquals(points + 10, balance());
		assertArrayEquals(new int[] {120, 1, 1}, row("Romance de Amor (short)"));
	}

	@Test public void enoughPointsUnlockALockedSong() {
		setBalance(30);
		open();
		clickChild(1, 0); // Canon in D (short)
		idle();
		// Unlocking costs 25 points: 30 falls to 5.
		assertEquals(5, balance());
		assertEquals(a.getString(R.string.purchaseSucceeded), toast());
		assertEquals(1, row("Canon in D (short)")[2]);
		a.chooseSong(null);
		idle();
		// The bought song now counts among the unlocked group's children: 10 became 11.
		assertEquals(11, chooser().getExpandableListAdapter().getChildrenCount(0));
	}

	@Test public void unlockingNeedsAKnownBalanceAndEnoughPoints() {
		setBalance(24);
		ctl = Robolectric.buildActivity(PianoHeroV3Activity.class).create(); // no balance asked yet
		a = ctl.get();
		idle();
		clickChild(1, 0);
		idle();
		// Without a known balance the purchase is refused and the balance is asked for.
		assertEquals(a.getString(R.string.getPointsFromServer), toast());
		// The failure callback is called directly to simulate an offline service.
		a.getUpdatePointsFailed("offline");
		a.chooseSong(null);
		idle();
		clickChild(1, 0);
		idle();
		assertEquals(a.getString(R.string.connectFail), toast());
		// Resuming asks for the balance again; 24 is one point below the price of 25.
		ctl.start().resume(); // balance 24: one short
		a.chooseSong(null);
		idle();
		clickChild(1, 0);
		idle();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.noticeTitle), shadowOf(notice).getTitle().toString());
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // offers earn nothing here
		idle();
		assertEquals(24, balance());
		// The song is still unpaid after the notice.
		assertEquals(0, row("Canon in D (short)")[2]);
	}

	@Test public void aCancelledTouchFreesTheKeysItHeld() {
		open();
		List<Integer> played = new ArrayList<>();
		// The stub engine records each channel played instead of sounding it.
		a.keyboardViewSolo.setMp(new FenriVan() {
			@Override public void playMappedNote(int channel) { played.add(channel); }
		});
		float x = KeyboardViewSolo.space + KeyboardViewSolo.whiteKeyWidth * 0.5f;
		float y = a.keyboardViewSolo.getTop() + a.keyboardViewSolo.getHeight() - 5;
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_DOWN}) {
			a.interceptLinearLayout.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		}
		// Two plays: the cancel freed the key, so the second down on the same key plays it again.
		assertEquals(List.of(0, 0), played);
	}

	@Test public void theDropAreaDrawsOnANewSurfaceBeforeTheOldLoopEnded() {
		open();
		SurfaceHolder h = a.dropAreaSurfaceView.getHolder();
		// Two create and destroy rounds on the same holder; the test passes if neither round
		// throws or hangs.
		a.dropAreaSurfaceView.surfaceCreated(h);
		a.dropAreaSurfaceView.surfaceDestroyed(h);
		a.dropAreaSurfaceView.surfaceCreated(h);
		a.dropAreaSurfaceView.surfaceDestroyed(h);
	}

	@Test public void anInstrumentIsClassTimesEightPlusItem() {
		open();
		a.findViewById(R.id.chooseInstruImageView).performClick();
		PopupWindow classes = shadowOf(a.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) classes.getContentView().findViewById(R.id.mainInstrumentListView);
		// 16 classes with 8 instruments each.
		assertEquals(16, list.getAdapter().getCount());
		list.performItemClick(null, 3, 0); // guitar
		PopupWindow items = shadowOf(a.getApplication()).getLatestPopupWindow();
		list = (ListView) items.getContentView().findViewById(R.id.instrumentListView);
		assertEquals(8, list.getAdapter().getCount());
		list.performItemClick(null, 2, 0);
		// Class 3, item 2 gives 3 * 8 + 2 = 26.
		assertEquals(26, MidiPlayer.getInstance().getInstrument());
		assertEquals(R.drawable.guitar_chosen, icon(R.id.chooseInstruImageView));
		assertFalse(classes.isShowing() || items.isShowing());
	}

	@Test public void theRateDialogAppliesOnceANoteHasPlayed() throws Exception {
		open();
		double tempo = mp.getCurrentTempo();
		a.findViewById(R.id.changeSpeed).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		SeekBar bar = d.findViewById(R.id.seekBar);
		assertEquals(10, bar.getProgress());
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 15, true);
		// The label shows progress plus 1: 15 reads as 16.
		assertEquals("16", ((TextView) d.findViewById(R.id.currentRate)).getText().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// With no note played yet the tempo is left alone and the rate is kept for later.
		assertEquals(tempo, mp.getCurrentTempo(), 1e-9); // no note yet: kept for later
		a.findViewById(R.id.chooseSong).performClick();
		clickChild(0, 1); // Cristina, 150 bpm
		await(() -> progress() > 0);
		a.findViewById(R.id.changeSpeed).performClick();
		d = ShadowAlertDialog.getLatestAlertDialog();
		// The bar reopens at the kept 15.
		assertEquals(15, ((SeekBar) d.findViewById(R.id.seekBar)).getProgress());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The tempo is divided by 2 - 0.1 * progress: 150 / 0.5 = 300, while the starting 10
		// leaves the tempo unchanged.
		assertEquals(150 / (2 - 0.1 * 15), mp.getCurrentTempo(), 1e-6);
	}

	@Test public void modeSwitchesTheAccompanimentOnlyWhileAutoPlayIsOff() {
		open(); // mode starts on
		View mode = a.findViewById(R.id.changeMode), auto = a.findViewById(R.id.autoPlay);
		mode.performClick();
		// Turning the mode off stops the engine's automatic accompaniment.
		assertFalse(mp.getAuto());
		assertEquals(R.drawable.button_block, icon(R.id.changeMode));
		auto.performClick();
		mode.performClick(); // ignored while auto play is on
		assertEquals(R.drawable.button_block, icon(R.id.changeMode));
		auto.performClick();
		mode.performClick();
		assertTrue(mp.getAuto());
		assertEquals(R.drawable.button_blocked, icon(R.id.changeMode));
	}

	@Test public void autoPlayWorksOnlyWhileModeIsOff() {
		open();
		View auto = a.findViewById(R.id.autoPlay);
		auto.performClick(); // ignored: mode is on
		// The flag stays false because the mode is still on.
		assertFalse(PianoHeroV3Activity.isAutoPlay);
		a.findViewById(R.id.changeMode).performClick();
		auto.performClick();
		assertTrue(PianoHeroV3Activity.isAutoPlay);
		assertTrue(mp.getAuto());
		// While auto play runs the button shows the pause icon, and the engine's auto is on again.
		assertEquals(R.drawable.pause, icon(R.id.autoPlay));
		auto.performClick();
		assertFalse(PianoHeroV3Activity.isAutoPlay);
		assertFalse(mp.getAuto());
		assertEquals(R.drawable.autoplay, icon(R.id.autoPlay));
	}

	void leaveAndComeBack() {
		// State is saved after stop, and the activity comes back through restart and resume.
		ctl.pause().stop().saveInstanceState(new Bundle()).restart().resume();
		idle();
	}

	@Test public void leavingMidSongShowsThePauseOverlayAndStartResumes() throws Exception {
		open();
		View overlay = a.findViewById(R.id.pauseRL), start = a.findViewById(R.id.startPlay);
		clickChild(0, 1);
		await(() -> a.isReady);
		leaveAndComeBack(); // while the first light falls
		// Returning mid-song shows the pause overlay, with the engine paused.
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertTrue(mp.getPause());
		start.performClick();
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		await(() -> progress() > 0); // the song went on to its first note
		leaveAndComeBack(); // while that note waits
		tapKey(0); // kept from the keyboard
		// While the overlay shows, the tap does not reach the keyboard and scores nothing.
		assertEquals(0, a.dropAreaSurfaceView.getScore());
		start.performClick();
		tapKey(0);
		assertEquals(1, a.dropAreaSurfaceView.getScore());
		await(() -> !mp.getPause());
	}

	@Test public void theUnisonButtonGoesBackToTheTwoKeyboardScreen() {
		open();
		a.findViewById(R.id.changeToUnison).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		// REORDER_TO_FRONT asks the system to bring an existing two-keyboard screen forward rather
		// than start a new one.
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
	}

	@Test public void resumeAsksForTheBalanceAndShowsAFailure() {
		setBalance(7);
		open();
		// Group 1's notice appends the balance with a p suffix, here 7p.
		assertEquals(a.getString(R.string.currencyNotice) + " 7p",
				((Map<?, ?>) chooser().getExpandableListAdapter().getGroup(1)).get("notice"));
		a.getUpdatePointsFailed("offline");
		idle();
		// The message passed to the failure callback is shown as the toast.
		assertEquals("offline", toast());
	}
}
