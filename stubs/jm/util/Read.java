/*
 * Replacement for jMusic's jm.util.Read (jMusic is not served by Maven Central): only midi(Score,
 * String), the call com.fenriVan.FenriVan makes. It reads a standard MIDI file with the JDK's
 * javax.sound.midi (present on the test host, not on Android) into a Score: the first tempo and
 * time signature events, the resolution, and one Part per track that has notes.
 *
 * A track's notes become phrases: each note is put in the first phrase that has ended by the
 * note's start, after a rest filling any gap, or else starts a new phrase at its own start. A
 * melody thus stays one phrase, and the other notes of a chord go to extra phrases. A note's
 * rhythm value is its length in beats (note-on to note-off) and its dynamic is the velocity.
 */
package jm.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import jm.music.data.Note;
import jm.music.data.Part;
import jm.music.data.Phrase;
import jm.music.data.Score;

public class Read {

	private static final int META_TEMPO = 0x51;
	private static final int META_TIME_SIGNATURE = 0x58;

	/**
	 * Fills score from the MIDI file at filename. A file that cannot be read is reported on
	 * standard error and leaves the score as it was.
	 */
	public static void midi(Score score, String filename) {
		Sequence seq;
		try {
			seq = MidiSystem.getSequence(new File(filename));
		} catch (InvalidMidiDataException | IOException e) {
			System.err.println("Read.midi: cannot read " + filename + ": " + e);
			return;
		}
		int ppqn = seq.getResolution();
		score.setPPQN(ppqn);
		long tempoTick = Long.MAX_VALUE;
		long signatureTick = Long.MAX_VALUE;
		for (Track track : seq.getTracks()) {
			// Sounding notes by channel * 128 + pitch, each as {start tick, pitch, velocity}.
			Map<Integer, Deque<long[]>> sounding = new HashMap<Integer, Deque<long[]>>();
			// Finished notes as {start tick, end tick, pitch, velocity}.
			List<long[]> notes = new ArrayList<long[]>();
			for (int i = 0; i < track.size(); i++) {
				MidiEvent event = track.get(i);
				MidiMessage msg = event.getMessage();
				long tick = event.getTick();
				if (msg instanceof MetaMessage meta) {
					byte[] d = meta.getData();
					if (meta.getType() == META_TEMPO && d.length >= 3 && tick < tempoTick) {
						int microsPerQuarter = ((d[0] & 0xff) << 16) | ((d[1] & 0xff) << 8) | (d[2] & 0xff);
						score.setTempo(60000000.0 / microsPerQuarter);
						tempoTick = tick;
					} else if (meta.getType() == META_TIME_SIGNATURE && d.length >= 2 && tick < signatureTick) {
						score.setTimeSignature(d[0] & 0xff, 1 << (d[1] & 0xff));
						signatureTick = tick;
					}
				} else if (msg instanceof ShortMessage sm) {
					int cmd = sm.getCommand();
					if (cmd != ShortMessage.NOTE_ON && cmd != ShortMessage.NOTE_OFF) {
						continue;
					}
					int key = sm.getChannel() * 128 + sm.getData1();
					Deque<long[]> open = sounding.get(key);
					if (cmd == ShortMessage.NOTE_ON && sm.getData2() > 0) {
						if (open == null) {
							open = new ArrayDeque<long[]>();
							sounding.put(key, open);
						}
						open.add(new long[] { tick, sm.getData1(), sm.getData2() });
					} else if (open != null && !open.isEmpty()) {
						// A note-off (or note-on at velocity 0) ends the oldest sounding note of
						// that channel and pitch.
						long[] on = open.poll();
						notes.add(new long[] { on[0], tick, on[1], on[2] });
					}
				}
			}
			// Notes never switched off last to the end of the track.
			for (Deque<long[]> open : sounding.values()) {
				for (long[] on : open) {
					notes.add(new long[] { on[0], track.ticks(), on[1], on[2] });
				}
			}
			if (!notes.isEmpty()) {
				score.addPart(toPart(notes, ppqn));
			}
		}
	}

	private static Part toPart(List<long[]> notes, int ppqn) {
		notes.sort(Comparator.<long[]>comparingLong(n -> n[0]).thenComparingLong(n -> n[2]));
		List<Phrase> phrases = new ArrayList<Phrase>();
		List<Long> phraseEnds = new ArrayList<Long>();
		for (long[] n : notes) {
			long start = n[0];
			long end = n[1];
			Note note = new Note((int) n[2], (end - start) / (double) ppqn, (int) n[3]);
			int p = 0;
			while (p < phrases.size() && phraseEnds.get(p) > start) {
				p++;
			}
			if (p == phrases.size()) {
				phrases.add(new Phrase(start / (double) ppqn));
				phraseEnds.add(start);
			}
			long gap = start - phraseEnds.get(p);
			if (gap > 0) {
				phrases.get(p).addNote(new Note(Note.REST, gap / (double) ppqn, 0));
			}
			phrases.get(p).addNote(note);
			phraseEnds.set(p, end);
		}
		Part part = new Part();
		for (Phrase phrase : phrases) {
			part.addPhrase(phrase);
		}
		return part;
	}
}
