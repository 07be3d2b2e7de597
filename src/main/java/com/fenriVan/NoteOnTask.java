package com.fenriVan;

class NoteOnTask extends NoteTask {

	long absoluteStartTime;
	
	public NoteOnTask(FenriVan mp, int pitch, int duration,
			int dynamic, int id, int taskId, DelayableTimer dt, long absoluteStartTime) {
		this.mp = mp;
		this.pitch = pitch;
		this.duration = duration;
		this.dynamic = dynamic;
		this.id = id;
		this.taskId = taskId;
		this.dt = dt;
		this.absoluteStartTime = absoluteStartTime;
	}
	
	/**
	 * This leaves taskId and absoluteStartTime at 0, so run records step 3 on task 0.
	 */
	public NoteOnTask(FenriVan mp, int pitch, int duration, int dynamic, int id, DelayableTimer dt) {
		this.mp = mp;
		this.pitch = pitch;
		this.duration = duration;
		this.dynamic = dynamic;
		this.id = id;
		this.dt = dt;
	}
	
	public void run() {
		// Step 3 means a resumed schedule queues only the note-off. It is recorded first: a note
		// that blocks can be hit, and the timer resumed, before fireNoteOn returns.
		dt.finishTask(taskId, 3);
		mp.fireNoteOn(pitch, duration, dynamic, id, absoluteStartTime);
	}
	
}
