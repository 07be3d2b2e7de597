/*
 * Replacement for jMusic's jm.music.data.Part (jMusic is not served by Maven Central): only what
 * com.fenriVan.FenriVan reads. A part holds the phrases of one track of a MIDI file.
 */
package jm.music.data;

import java.util.ArrayList;
import java.util.List;

public class Part {

	private final List<Phrase> phrases = new ArrayList<Phrase>();
	// MIDI tempo is global and kept by the Score, so a part read from a file has none (-1.0).
	private final double tempo = -1.0;

	public void addPhrase(Phrase phrase) {
		phrases.add(phrase);
	}

	public double getTempo() {
		return tempo;
	}

	public Phrase[] getPhraseArray() {
		return phrases.toArray(new Phrase[0]);
	}
}
