/*
 * Declares twelve playback callbacks: note events carrying pitch and, for most, the note's start
 * time, plus per-channel scoring, pause, resume, next change, start and end.
 */
package com.fenriVan;

public interface FenriVanListener {
	public void eventNoteShow(int pitch, long absoluteStartTime);
	public void eventNoteOff(int pitch);
	public void eventNoteOn(int pitch, int duration, long absoluteStartTime);
	public void eventNoteHit(int pitch, long absoluteStartTime);
	public void eventGoodHit(int pitch, long absoluteStartTime);
	public void eventEnd();
	public void eventBlocked(int pitch, long absoluteStartTime);
	public void eventScore(int channel, int score, boolean isSingleScore);
	public void eventPause();
	public void eventResume();
	public void eventNextChange(int pitch);
	public void eventStartPlay();
}
