/*
 * Replacement for jMusic's jm.music.data.Score (jMusic is not served by Maven Central): only what
 * com.fenriVan.FenriVan reads. A score is a MIDI file's tempo (beats per minute), time signature,
 * resolution (ticks per quarter note) and parts; jm.util.Read fills it. A file without tempo or
 * time signature events is 120 bpm in 4/4.
 */
package jm.music.data;

import java.util.ArrayList;
import java.util.List;

public class Score {

	private double tempo = 120.0;
	private int numerator = 4;
	private int denominator = 4;
	private int ppqn = 480;
	private final List<Part> parts = new ArrayList<Part>();

	public void setTempo(double tempo) {
		this.tempo = tempo;
	}

	public void setTimeSignature(int numerator, int denominator) {
		this.numerator = numerator;
		this.denominator = denominator;
	}

	public void setPPQN(int ppqn) {
		this.ppqn = ppqn;
	}

	public void addPart(Part part) {
		parts.add(part);
	}

	public double getTempo() {
		return tempo;
	}

	public int getNumerator() {
		return numerator;
	}

	public int getDenominator() {
		return denominator;
	}

	public int getPPQN() {
		return ppqn;
	}

	public Part[] getPartArray() {
		return parts.toArray(new Part[0]);
	}
}
