/*
 * Gives each engine test a FenriVan wired to a Rec listener that logs events as strings such as
 * "show 60" or "score 0 1 true", read back by prefix. start builds the engine from a TinyMidi song
 * in a temporary folder and starts it, and stopTimers pauses it after each test so no note falls
 * into the next one.
 */
package com.fenriVan;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Engine under test with a recording listener; shared by the engine tests. */
public abstract class EngineTestBase {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Rec rec = new Rec();
	FenriVan fv;

	/** Records the engine's events as short strings. */
	static class Rec implements FenriVanListener {
		/**
		 * add and of share one lock, so a test thread can read the log while engine events are
		 * appended.
		 */
		final List<String> ev = new ArrayList<String>();
		synchronized void add(String s) { ev.add(s); }
		synchronized List<String> of(String prefix) {
			List<String> r = new ArrayList<String>();
			for (String s : ev) if (s.startsWith(prefix)) r.add(s);
			return r;
		}
		public void eventNoteShow(int p, long t) { add("show " + p); }
		public void eventNoteOff(int p) {}
		public void eventNoteOn(int p, int d, long t) { add("on " + p); }
		public void eventNoteHit(int p, long t) { add("hit " + p); }
		public void eventGoodHit(int p, long t) { add("good " + p); }
		public void eventEnd() { add("end"); }
		public void eventBlocked(int p, long t) { add("blocked " + p); }
		public void eventScore(int ch, int s, boolean single) { add("score " + ch + " " + s + " " + single); }
		public void eventPause() {}
		public void eventResume() { add("resume"); }
		public void eventNextChange(int p) {}
		public void eventStartPlay() {}
	}

	static void await(BooleanSupplier c) throws InterruptedException {
		// Polls every 10 ms, at most 300 times (about 3 s), then fails with "timed out" if the
		// condition still does not hold.
		for (int i = 0; i < 300 && !c.getAsBoolean(); i++) Thread.sleep(10);
		assertTrue("timed out", c.getAsBoolean());
	}

	/** An engine playing a song, auto off; with far=true its only note is 50 s away. */
	FenriVan start(boolean far, int delay, int goodHit) throws Exception {
		fv = new FenriVan();
		fv.addListener(rec);
		fv.initial("gm.mp3");
		// Each note is pitch, start tick, length in ticks: far puts C4 at tick 48000, 100 beats,
		// which is 50 s at 120 bpm; otherwise C4 starts at tick 0 and lasts half a beat.
		int[] notes = far ? new int[] {60, 480 * 100, 480} : new int[] {60, 0, 240};
		fv.loadMidi(TinyMidi.write(tmp.newFile("s.mid"), 120, notes).getPath(), 0);
		// Auto is off, so a due note waits to be hit instead of playing itself.
		fv.setAuto(false);
		fv.startPlay(delay, goodHit, 0);
		return fv;
	}

	@After public void stopTimers() {
		if (fv != null) fv.pause();
	}

}
