package com.fenriVan;

import java.io.File;
import javax.sound.midi.*;

/** Writes a one-track test song: notes given as pitch, start tick, length ticks (480 per beat). */
public class TinyMidi {
	public static File write(File f, int bpm, int... notes) throws Exception {
		Sequence s = new Sequence(Sequence.PPQ, 480);
		Track t = s.createTrack();
		int us = 60000000 / bpm;
		t.add(new MidiEvent(new MetaMessage(0x51, new byte[] {(byte) (us >> 16), (byte) (us >> 8), (byte) us}, 3), 0));
		for (int i = 0; i < notes.length; i += 3) {
			t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 100), notes[i + 1]));
			t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), notes[i + 1] + notes[i + 2]));
		}
		MidiSystem.write(s, 1, f);
		return f;
	}
}
