package com.norteren.MusicBeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

import com.midiPlayer.MidiPlayer;

/** A song's rhythm chart from the assets played by BeatParser with its MIDI file as backing. */
@RunWith(RobolectricTestRunner.class)
public class BeatParserTest {

	final List<String> on = Collections.synchronizedList(new ArrayList<String>());
	final List<String> shown = Collections.synchronizedList(new ArrayList<String>());
	final List<String> hit = Collections.synchronizedList(new ArrayList<String>());
	final LinkedBlockingQueue<Integer> blocked = new LinkedBlockingQueue<Integer>();
	BeatParser hitOnBlock; // when set, hits each note as it blocks

	BeatParserListener listener = new BeatParserListener() {
		public void eventNoteOn(int pitch, int duration, long start) {
			on.add(start + ":" + pitch);
		}
		public void eventNoteShow(int pitch, long start) {
			shown.add(start + ":" + pitch);
		}
		public void eventNoteHit(int pitch, long start) {
			hit.add(start + ":" + pitch);
		}
		public void eventBlocked(int pitch, long start) {
			blocked.add(pitch);
			if (hitOnBlock != null) {
				hitOnBlock.playNextNote();
			}
		}
		public void eventEnd() {
			blocked.add(-1);
		}
		public void eventStartPlay() {}
		public void eventNoteOff(int pitch) {}
		public void eventGoodHit(int pitch, long start) {}
		public void eventNextChange(int pitch) {}
		public void eventScore(int channel, int score, boolean isSingleScore) {}
		public void eventPause() {}
		public void eventResume() {}
	};

	@Test
	public void chartPlaysToTheEndWaitingForEachNoteToBeHit() throws Exception {
		// 15 nodes, one beat of rest, and a chord (positions 0 and 3) at 960 ms.
		String song = new File("src/main/assets/Amazing Grace (short)").getAbsolutePath();
		List<String> chart = new ArrayList<String>();
		List<String> firstAtEachTime = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(song + ".xml").toPath())) {
			if (line.contains("<node")) {
				String[] v = line.split("\"");
				String node = v[1] + ":" + (Integer.parseInt(v[3]) * 2 + 60);
				if (chart.isEmpty() || !chart.get(chart.size() - 1).startsWith(v[1] + ":")) {
					firstAtEachTime.add(node);
				}
				chart.add(node);
			}
		}
		BeatParser bp = new BeatParser();
		bp.initial("gm.mp3");
		bp.addListener(listener);
		bp.setAuto(false);
		bp.loadMidi(song, 0);
		bp.startPlay(20, 10, 0);
		bp.setRate(0.1, false, false);
		MidiPlayer player = MidiPlayer.getInstance();
		assertEquals(song + ".mid", player.getMidiPath());
		assertTrue(player.isMidiPlaying());

		Integer pitch = blocked.poll(5, TimeUnit.SECONDS);
		assertEquals(60, pitch.intValue());
		// Unhit, the song stays at its first note.
		Thread.sleep(300);
		assertEquals(1, on.size());
		assertTrue(bp.getPause());
		assertTrue(blocked.isEmpty());
		while (pitch != -1) {
			// As a player does, hit the next falling (shown) note. A chord's other note may be the
			// one that blocks; it sounds with the hit one and so unblocks by itself.
			if (hit.size() < shown.size()) {
				String next = shown.get(hit.size());
				bp.playMappedNote(BeatParser.mapNote(Integer.parseInt(next.split(":")[1])));
			}
			pitch = blocked.poll(5, TimeUnit.SECONDS);
			assertNotNull("stuck", pitch);
		}

		// The chord's second note joins the first one's group: it sounds but is not shown apart.
		assertEquals(firstAtEachTime.size(), shown.size());
		assertEquals(shown, hit);
		List<String> sortedOn = new ArrayList<String>(on);
		Collections.sort(sortedOn);
		Collections.sort(chart);
		assertEquals(chart, sortedOn);
		for (int i = 0; i < shown.size(); i++) {
			assertEquals(firstAtEachTime.get(i).split(":")[0], shown.get(i).split(":")[0]);
		}
	}

	/** A parser playing a chart of the given notes, as timestamp (ms) and position pairs. */
	BeatParser play(boolean auto, int... nodes) throws Exception {
		File f = File.createTempFile("chart", "");
		String xml = "<rhythm>";
		for (int i = 0; i < nodes.length; i += 2) {
			xml += "<node timestamp=\"" + nodes[i] + "\" position=\"" + nodes[i + 1] + "\" duration=\"100\"/>";
		}
		Files.writeString(new File(f.getPath() + ".xml").toPath(), xml + "</rhythm>");
		BeatParser bp = new BeatParser();
		bp.initial("gm.mp3");
		bp.addListener(listener);
		bp.setAuto(auto);
		bp.loadMidi(f.getPath(), 0);
		bp.startPlay(20, 10, 0);
		return bp;
	}

	/** Shows notes 0 and 1 (C, then E at e1 ms) as a falling chart does, both still to be hit. */
	static void showTwo(BeatParser bp, int e1) {
		DelayableTimer dt = new DelayableTimer(0, 0, 1);
		dt.add(null, 0);
		new NoteShowTask(bp, 60, 100, 127, 0, 0, dt, 0).run();
		new NoteGoodHitTask(bp, 60, 100, 127, 0, 0, dt, 0).run();
		new NoteShowTask(bp, 64, 100, 127, 1, 0, dt, e1).run();
		new NoteGoodHitTask(bp, 64, 100, 127, 1, 0, dt, e1).run();
	}

	@Test
	public void switchingToAutoPlaysEveryBlockedNote() throws Exception {
		BeatParser bp = play(false, 60000, 0);
		showTwo(bp, 1000);
		bp.fireNoteOn(60, 100, 127, 0, 0);
		bp.fireNoteOn(64, 100, 127, 1, 1000);
		bp.setAuto(true);
		assertEquals(Arrays.asList("0:60", "1000:64"), hit);
		bp.stop();
	}

	@Test
	public void aGroupSoundsWithItsGapsScaledByTheRate() throws Exception {
		BeatParser bp = play(false, 60000, 0);
		bp.setRate(3.0, false, false);
		showTwo(bp, 100); // E joins C's group, 300 ms later at rate 3
		long t0 = System.currentTimeMillis();
		bp.playMappedNote(0);
		while (!bp.noteGoodHit.isEmpty() && System.currentTimeMillis() - t0 < 2000) {
			Thread.sleep(5);
		}
		long gap = System.currentTimeMillis() - t0;
		assertTrue("" + gap, gap >= 290 && gap < 600);
		bp.stop();
	}

	@Test
	public void aNoteHitAsItBlocksSoundsOnce() throws Exception {
		hitOnBlock = play(false, 500, 0);
		assertEquals(60, blocked.poll(5, TimeUnit.SECONDS).intValue());
		assertEquals(-1, blocked.poll(5, TimeUnit.SECONDS).intValue());
		assertEquals(Arrays.asList("500:60"), on);
	}

	@Test
	public void afterTheEndTheChartPlaysAgainAndALateGroupNoteIsHarmless() throws Exception {
		BeatParser bp = play(true, 0, 0);
		for (int i = 0; i < 6; i++) {
			assertEquals(Integer.valueOf(-1), blocked.poll(5, TimeUnit.SECONDS));
			if (i < 5) {
				bp.startPlay(20, 10, 0);
			}
		}
		bp.playNote(60, 100, 127, 0, true); // a grouped note sounding late, after the end
	}

	@Test
	public void malformedChartThrows() throws Exception {
		File bad = File.createTempFile("bad", "");
		Files.writeString(new File(bad.getPath() + ".xml").toPath(), "<rhythm><node timestamp=\"0\" position=");
		BeatParser bp = new BeatParser();
		bp.initial("gm.mp3");
		try {
			bp.loadMidi(bad.getPath(), 0);
			fail();
		} catch (XmlPullParserException expected) {
		}
		assertNull(MidiPlayer.getInstance().getMidiPath());
		assertFalse(MidiPlayer.getInstance().isMidiPlaying());
	}
}
