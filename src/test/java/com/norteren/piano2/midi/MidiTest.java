/*
 * Writes a Midi file from TimeStamp events into a temporary folder and reads it back. The tests
 * check the events and their timing, and that a path that cannot be written gives false.
 */
package com.norteren.piano2.midi;

import static com.norteren.piano2.activity.MainActivityTest.events;
import static org.junit.Assert.*;

import com.norteren.piano2.activity.MainActivity;
import com.norteren.piano2.activity.TimeStamp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MidiTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Points the static MainActivity.recordPath at the folder, so the file lands at folder plus
	 * song title plus .mid. The result is genMidi's success flag.
	 */
	boolean write(String folder, TimeStamp... events) {
		MainActivity.recordPath = folder;
		Midi midi = new Midi();
		midi.setSongTitle("song");
		ArrayList<TimeStamp> list = new ArrayList<>(List.of(events));
		midi.setTimeStampArrayList(list);
		return midi.genMidi();
	}

	@Test
	public void writesEachEventAtItsTimeOnItsInstrumentsChannel() throws Exception {
		String folder = tmp.getRoot() + "/new/record/";
		assertTrue(write(folder, new TimeStamp(0, true, 40, 67), new TimeStamp(250, true, 0, 60),
				new TimeStamp(400, false, 40, 67), new TimeStamp(200000, false, 0, 60)));
		File file = new File(folder + "song.mid");
		// Each string is tick:status:channel:data. Program changes (192) come first at tick 0: the
		// first instrument seen (40) goes on channel 0 and the next (0) on channel 1. Then
		// note-ons (144) and note-offs (128) follow on their instrument's channel.
		assertEquals(List.of("0:192:0:40", "0:192:1:0", "0:144:0:67", "250:144:1:60", "400:128:0:67", "200000:128:1:60"),
				events(file));
		// a tick is a millisecond
		Sequence s = MidiSystem.getSequence(file);
		assertEquals(200000000L, s.getMicrosecondLength());
	}

	@Test
	public void unwritableFileGivesFalse() throws Exception {
		File notAFolder = tmp.newFile();
		// tmp.newFile() makes a plain file, so no folder can exist below it and the write must
		// fail.
		assertFalse(write(notAFolder + "/", new TimeStamp(0, true, 0, 60)));
	}
}
