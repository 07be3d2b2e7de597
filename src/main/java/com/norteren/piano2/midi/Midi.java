package com.norteren.piano2.midi;

import com.norteren.piano2.activity.MainActivity;
import com.norteren.piano2.activity.TimeStamp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Writes a recorded event list as a standard MIDI file (format 0, one track). A tick is one
 * millisecond: 1000 ticks per quarter note at a tempo of one quarter note per second.
 */
public class Midi {

	private String songTitle;
	private ArrayList<TimeStamp> timeStampArrayList;

	public void setSongTitle(String songTitle) {
		this.songTitle = songTitle;
	}

	public void setTimeStampArrayList(ArrayList<TimeStamp> timeStampArrayList) {
		this.timeStampArrayList = timeStampArrayList;
	}

	/**
	 * Writes MainActivity.recordPath + title + ".mid". Each instrument gets its own channel, in the
	 * order the instruments first appear, with its program set at time 0. False when the file
	 * cannot be written.
	 */
	public boolean genMidi() {
		ArrayList<Integer> programs = new ArrayList<Integer>();
		for (TimeStamp t : timeStampArrayList) {
			if (!programs.contains(t.instrument)) {
				programs.add(t.instrument);
			}
		}

		ByteArrayOutputStream track = new ByteArrayOutputStream();
		// Tempo 1,000,000 microseconds per quarter note
		write(track, 0, 0xFF, 0x51, 0x03, 0x0F, 0x42, 0x40);
		for (int channel = 0; channel < programs.size(); channel++) {
			write(track, 0, 0xC0 | channel, programs.get(channel));
		}
		long lastTime = 0;
		for (TimeStamp t : timeStampArrayList) {
			writeVariableLength(track, t.timeStamp - lastTime);
			lastTime = t.timeStamp;
			int channel = programs.indexOf(t.instrument);
			if (t.isPlayEvent) {
				write(track, 0x90 | channel, t.note, 100);
			} else {
				write(track, 0x80 | channel, t.note, 64);
			}
		}
		// End of track
		write(track, 0, 0xFF, 0x2F, 0x00);

		ByteArrayOutputStream midi = new ByteArrayOutputStream();
		// Header: format 0, one track, 1000 ticks per quarter note
		write(midi, 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 1000 >> 8, 1000 & 0xFF);
		int length = track.size();
		write(midi, 'M', 'T', 'r', 'k', length >> 24, (length >> 16) & 0xFF, (length >> 8) & 0xFF, length & 0xFF);
		byte[] trackBytes = track.toByteArray();
		midi.write(trackBytes, 0, trackBytes.length);

		File dir = new File(MainActivity.recordPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		try {
			FileOutputStream out = new FileOutputStream(MainActivity.recordPath + songTitle + ".mid");
			midi.writeTo(out);
			out.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private void write(ByteArrayOutputStream out, int... bytes) {
		for (int b : bytes) {
			out.write(b);
		}
	}

	// Seven bits a byte, highest first; every byte but the last has its top bit set.
	private void writeVariableLength(ByteArrayOutputStream out, long value) {
		int shift = 0;
		while ((value >> (shift + 7)) > 0) {
			shift += 7;
		}
		for (; shift > 0; shift -= 7) {
			out.write((int) (((value >> shift) & 0x7F) | 0x80));
		}
		out.write((int) (value & 0x7F));
	}
}
