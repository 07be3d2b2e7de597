/*
 * Timer task that fires the note-off for its pitch, then records step 4, after which scheduling
 * rounds queue nothing more for the note.
 */
package com.fenriVan;

class NoteOffTask extends NoteTask {
	
	public NoteOffTask(FenriVan mp, int pitch,int taskId,DelayableTimer dt) {
		this.mp = mp;
		this.pitch = pitch;
		this.taskId = taskId;
		this.dt = dt;
	}
	public NoteOffTask(FenriVan mp, int pitch, DelayableTimer dt) {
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
