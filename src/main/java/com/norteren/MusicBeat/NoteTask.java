/*
 * Base timer task holding a note's fields, its parser, its timer and taskId, which is its index in
 * that timer's sorted task list; subclasses do the work in run.
 */
package com.norteren.MusicBeat;

import java.util.TimerTask;

class NoteTask extends TimerTask {
	
	int pitch;
	int duration;
	int dynamic;
	int id; // time instance of note
	
	BeatParser mp;
	int taskId;
	DelayableTimer dt;
	
	public NoteTask() {
		super();
	}

	public NoteTask(BeatParser mp, int pitch, int duration, int dynamic, int id, 
			DelayableTimer dt) {
		this();
		this.mp = mp;
		this.pitch = pitch;
		this.duration = duration;
		this.dynamic = dynamic;
		this.id = id;
		this.dt = dt;
	}

	public void run() {
	}
}
