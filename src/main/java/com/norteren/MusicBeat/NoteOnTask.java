package com.norteren.MusicBeat;

class NoteOnTask extends NoteTask {
	
	long absoluteStartTime;
	
	/**
	 * The short constructor below leaves taskId and absoluteStartTime at 0.
	 */
	public NoteOnTask(BeatParser mp, int pitch, int duration,
			int dynamic, int id, int taskId, DelayableTimer dt, long absoluteStartTime) {
		super();
		this.mp = mp;
		this.pitch = pitch;
		this.duration = duration;
		this.dynamic = dynamic;
		this.id = id;
		this.taskId = taskId;
		this.dt = dt;
		this.absoluteStartTime = absoluteStartTime;
	}
	
	public NoteOnTask(BeatParser mp, int pitch, int duration,
			int dynamic, int id, DelayableTimer dt) {
		super();
		this.mp = mp;
		this.pitch = pitch;
		this.duration = duration;
		this.dynamic = dynamic;
		this.id = id;
		this.dt = dt;
	}

	@Override
	public void run() {
		// After step 3, a pause reschedules only the note-off. It is recorded first: a note that
		// blocks can be hit, and the timer resumed, before fireNoteOn returns.
		dt.finishTask(taskId, 3);
		mp.fireNoteOn(pitch, duration, dynamic, id, absoluteStartTime);
	}

}
