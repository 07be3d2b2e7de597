/*
 * Replacement for jMusic's jm.music.data.Phrase (jMusic is not served by Maven Central): only what
 * com.fenriVan.FenriVan reads. A phrase is a run of notes and rests played one after another from
 * its start time (in beats): each element begins where the previous one's rhythm value ends.
 */
package jm.music.data;

import java.util.ArrayList;
import java.util.List;

public class Phrase {

	private final double startTime;
	private final List<Note> notes = new ArrayList<Note>();
	// MIDI tempo is global and kept by the Score, so a phrase read from a file has none (-1.0).
	private final double tempo = -1.0;

	public Phrase(double startTime) {
		this.startTime = startTime;
	}

	public void addNote(Note note) {
		notes.add(note);
	}

	public double getStartTime() {
		return startTime;
	}

	public double getTempo() {
		return tempo;
	}

	public Note[] getNoteArray() {
		return notes.toArray(new Note[0]);
	}
}
