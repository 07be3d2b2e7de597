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
		// The difference is multiplied by 1000 and truncated, so starts closer than 0.001 compare
		// equal.
		return (int)((startTime - another.startTime) * 1000);
	}
}
