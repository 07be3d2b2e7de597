/*
 * Timer task that fires the note-off, then marks step 4, which no case of the scheduler's switch
 * handles, so nothing more is scheduled for this note.
 */
package com.norteren.MusicBeat;

class NoteOffTask extends NoteTask {
	
	public NoteOffTask(BeatParser mp, int pitch, int taskId, DelayableTimer dt) {
		super();
		this.mp = mp;
		this.pitch = pitch;
		this.taskId = taskId;
		this.dt = dt;
	}
	
	public NoteOffTask(BeatParser mp, int pitch, DelayableTimer dt) {
		super();
		this.mp = mp;
		this.pitch = pitch;
		this.dt = dt;
	}
	
	@Override
	public void run() {
		mp.fireNoteOff(pitch);
		dt.finishTask(taskId, 4);
		
	}

}
