/*
 * Tests FenriVan's playing rules: notes inside a grouping window join the shown note, a due note
 * left unhit blocks the song, switching to auto hits blocked notes, only the first unplayed
 * sequence scores double, and mapNote keeps pitch classes inside the piano range. Several tests
 * run show and good-hit tasks by hand on a one-entry DelayableTimer, without waiting for the
 * timer.
 */
package com.fenriVan;

import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

public class FenriVanTest extends EngineTestBase {

	@Test public void notesInsideTheGroupingWindowJoinTheVisibleNote() throws Exception {
		start(true, 100, 50);
		fv.fireNoteShow(60, 100, 100, 0, 1000);
		// 1199 is within 200 ms of the shown note at 1000 and joins it; 1200 is not, so it is
		// shown.
		fv.fireNoteShow(64, 100, 100, 1, 1199);
		fv.fireNoteShow(67, 100, 100, 2, 1200);
		fv.setRate(1.5, false, true); // window 200 * 1.5
		// The window is now 300: 1499 is 299 after 1200 and joins, 1500 is shown.
		fv.fireNoteShow(72, 100, 100, 3, 1499);
		fv.fireNoteShow(76, 100, 100, 4, 1500);
		assertEquals(Arrays.asList("show 60", "show 67", "show 76"), rec.of("show"));
	}

	@Test public void aChordStartsTogetherAndFallsAsOneLight() throws Exception {
		fv = new FenriVan();
		fv.addListener(rec);
		fv.initial("gm.mp3");
		// C (1 beat) and E (2 beats) at beat 0, then G at beat 2; 240 bpm
		fv.loadMidi(TinyMidi.write(tmp.newFile("c.mid"), 240, 60, 0, 480, 64, 0, 960, 67, 960, 480).getPath(), 0);
		// Auto is never turned off here, unlike in start.
		fv.startPlay(50, 25, 0); // auto on: nothing blocks
		await(() -> !rec.of("show 67").isEmpty());
		// E starts with C and joins its group, so only C and G are shown.
		assertEquals(Arrays.asList("show 60", "show 67"), rec.of("show"));
	}

	@Test public void aMissedNoteBlocksTheSongUntilItIsHit() throws Exception {
		start(false, 100, 50);
		await(() -> !rec.of("blocked 60").isEmpty());
		Thread.sleep(300);
		// The unhit note pauses the song, and it does not end.
		assertTrue(fv.getPause());
		assertTrue(rec.of("end").isEmpty());
		// Pitch class 0 hits the blocked C: one single score of 1 on channel 0, a resume, then the
		// end.
		fv.playMappedNote(0);
		await(() -> !rec.of("end").isEmpty());
		assertEquals(Arrays.asList("score 0 1 true"), rec.of("score"));
		assertFalse(rec.of("resume").isEmpty());
		// Must not throw though the song has ended.
		fv.playNote(60, 240, 100, 0, true); // a grouped note sounding late, after the end
	}

	@Test public void aNoteHitAsItBlocksSoundsOnce() throws Exception {
		// The listener hits the note from inside eventBlocked; the note must still sound only
		// once.
		rec = new Rec() {
			public void eventBlocked(int p, long t) { super.eventBlocked(p, t); fv.playNextNote(); }
		};
		start(false, 100, 50);
		await(() -> !rec.of("end").isEmpty());
		assertEquals(Arrays.asList("on 60"), rec.of("on"));
	}

	@Test public void switchingToAutoPlaysEveryBlockedNote() throws Exception {
		start(true, 100, 50);
		DelayableTimer dt = new DelayableTimer(0, 0, 1);
		dt.add(null, 0);
		for (int id = 0; id < 2; id++) { // C, then E a beat later, both missed
			new NoteShowTask(fv, 60 + 4 * id, 100, 100, id, 0, dt, 1000 * id).run();
			new NoteGoodHitTask(fv, 60 + 4 * id, 100, 100, id, 0, dt, 1000 * id).run();
			fv.fireNoteOn(60 + 4 * id, 100, 100, id, 1000 * id);
		}
		fv.setAuto(true);
		// Turning auto on hits both blocked notes, in their order.
		assertEquals(Arrays.asList("hit 60", "hit 64"), rec.of("hit"));
	}

	@Test public void onlyTheFirstUnplayedSequenceScoresDouble() throws Exception {
		start(true, 100, 50);
		DelayableTimer dt = new DelayableTimer(0, 0, 1);
		dt.add(null, 0);
		new NoteShowTask(fv, 60, 100, 100, 0, 0, dt, 0).run();
		new NoteGoodHitTask(fv, 60, 100, 100, 0, 0, dt, 0).run();
		new NoteShowTask(fv, 62, 100, 100, 1, 0, dt, 1000).run();
		new NoteGoodHitTask(fv, 62, 100, 100, 1, 0, dt, 1000).run();
		// D is hit before the earlier C, so it scores 1 as a single.
		fv.playMappedNote(2); // D before the earlier C: single score
		fv.playMappedNote(0); // C is now the first unplayed: double
		assertEquals(Arrays.asList("score 2 1 true", "score 0 2 false"), rec.of("score"));
	}

	@Test public void mapNoteGivesThePitchClassInsideThePianoRange() {
		// A0 (21) is class 9 and C8 (108) class 0; pitches outside 21 to 108 give 0.
		assertEquals(9, FenriVan.mapNote(21));
		assertEquals(11, FenriVan.mapNote(23));
		assertEquals(0, FenriVan.mapNote(60));
		assertEquals(1, FenriVan.mapNote(61));
		assertEquals(11, FenriVan.mapNote(107));
		assertEquals(0, FenriVan.mapNote(108));
		assertEquals(0, FenriVan.mapNote(20));
		assertEquals(0, FenriVan.mapNote(109));
	}
}
