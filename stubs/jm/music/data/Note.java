/*
 * Replacement for jMusic's jm.music.data.Note (jMusic is not served by Maven Central): only what
 * com.fenriVan.FenriVan reads. A note is a pitch, a rhythm value in beats and a dynamic (MIDI
 * velocity); a rest is a note with a negative pitch.
 */
package jm.music.data;

public class Note {

	public static final int REST = -1;

	private final int pitch;
	private final double rhythmValue;
	private final int dynamic;

	public Note(int pitch, double rhythmValue, int dynamic) {
		this.pitch = pitch;
		this.rhythmValue = rhythmValue;
		this.dynamic = dynamic;
	}

	public int getPitch() {
		return pitch;
	}

	public double getRhythmValue() {
		return rhythmValue;
	}

	public int getDynamic() {
		return dynamic;
	}
}
