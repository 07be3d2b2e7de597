/*
 * Note with a fractional start time and duration; sorting orders by start, earliest first, so 1.5
 * comes before 2.0, and equal starts compare as 0.
 */
package com.norteren.MusicBeat;

class NoteInfo implements Comparable<NoteInfo>{
	
	int pitch;
	double startTime;
	double duration;
	int dynamic;
	
	public NoteInfo(int pitch, double startTime, double duration, int dynamic) {
		super();
		this.pitch = pitch;
		this.startTime = startTime;
		this.duration = duration;
		this.dynamic = dynamic;
	}

	@Override
	public int compareTo(NoteInfo another) {
		// Earliest start first.
		return Double.compare(startTime, another.startTime);
	}
	

}
