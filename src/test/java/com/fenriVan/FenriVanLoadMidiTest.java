/*
 * Checks that FenriVan reads a song's MIDI asset and plays every note of its rhythm chart with the
 * right pitch and relative start. The chart XML is scanned with a regex, each position turned into
 * a pitch, and the song is played on auto while a listener collects note-on events until eventEnd.
 */
package com.fenriVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** A song's MIDI asset read by jm.util.Read through FenriVan.loadMidi, then played on auto. */
public class FenriVanLoadMidiTest {

	@Test
	public void songAssetPlaysItsChartNotesInOrder() throws Exception {
		// This song has a rest and a two-note chord; its chart holds the same notes in ms.
		String song = "src/main/assets/Amazing Grace (short)";
		// The regex needs timestamp written before position in each node.
		Matcher m = Pattern.compile("timestamp=\"(\\d+)\" position=\"(\\d+)\"")
				.matcher(Files.readString(Path.of(song + ".xml")));
		List<long[]> chart = new ArrayList<long[]>();
		while (m.find()) {
			// Pitch as BeatParser plays it, e.g. position 3 gives 66.
			chart.add(new long[] { Long.parseLong(m.group(1)), Long.parseLong(m.group(2)) * 2 + 60 });
		}

		final List<long[]> on = Collections.synchronizedList(new ArrayList<long[]>());
		final CountDownLatch end = new CountDownLatch(1);
		FenriVan fv = new FenriVan();
		fv.initial("gm.mp3");
		fv.addListener(new FenriVanListener() {
			public void eventNoteOn(int pitch, int duration, long start) {
				on.add(new long[] { start, pitch });
			}
			public void eventEnd() {
				end.countDown();
			}
			public void eventNoteShow(int p, long t) {}
			public void eventNoteOff(int p) {}
			public void eventNoteHit(int p, long t) {}
			public void eventGoodHit(int p, long t) {}
			public void eventBlocked(int p, long t) {}
			public void eventScore(int a, int b, boolean c) {}
			public void eventPause() {}
			public void eventResume() {}
			public void eventNextChange(int p) {}
			public void eventStartPlay() {}
		});
		fv.loadMidi(song + ".mid", 0);
		assertEquals(125.0, fv.getDefaultTempo(), 1e-9);
		fv.startPlay(2, 1, 0);
		fv.setRate(0.1, false, false);
		// The end must come within 10 s, and the engine must hold one note per chart node.
		assertTrue(end.await(10, TimeUnit.SECONDS));
		assertEquals(chart.size(), fv.getNoteArraySize());

		// Start times are in beats * 1000; at 125 bpm a beat is 480 ms of the chart.
		List<String> want = new ArrayList<String>();
		List<String> got = new ArrayList<String>();
		for (int i = 0; i < chart.size(); i++) {
			// Chart milliseconds become start units as ms * 125 / 60, e.g. 480 ms gives 1000, one
			// beat; times are taken from the first note on both sides.
			want.add((chart.get(i)[0] - chart.get(0)[0]) * 125 / 60 + ":" + chart.get(i)[1]);
			got.add((on.get(i)[0] - on.get(0)[0]) + ":" + on.get(i)[1]);
			// Note-on start times must never go down.
			assertTrue(i == 0 || on.get(i)[0] >= on.get(i - 1)[0]);
		}
		// Sorted so that the chord's two notes, which share a start, may come in either order.
		Collections.sort(want);
		Collections.sort(got);
		assertEquals(want, got);
	}
}
