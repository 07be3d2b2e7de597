/*
 * Holds one note's pitch, start time, duration and dynamic, and compares notes by start time
 * alone.
 */
package com.fenriVan;

class NoteInfo implements Comparable<NoteInfo> {
	int pitch;
	double startTime, duration;
	int dynamic;
	
	public NoteInfo(int p, double s, double d, int dy) {
		pitch = p;
		startTime = s;
		duration = d;
		dynamic = dy;
	}


	public int compareTo(NoteInfo another) {
		// Earliest start first.
		return Double.compare(startTime, another.startTime);
	}
}
