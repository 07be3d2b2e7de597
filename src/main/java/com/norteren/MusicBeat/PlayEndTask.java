/*
 * Timer task that fires the end event and marks step 4, so the scheduler's search for the first
 * unfinished task passes over it.
 */
package com.norteren.MusicBeat;

class PlayEndTask extends NoteTask {

	public PlayEndTask(BeatParser mp, int taskId, DelayableTimer dt) {
		super();
		this.mp = mp;
		this.taskId = taskId;
		this.dt = dt;
	}
	
	public PlayEndTask(BeatParser mp, DelayableTimer dt) {
		super();
		this.mp = mp;
		this.dt = dt;
	}

	@Override
	public void run() {
		mp.fireEnd();
		dt.finishTask(taskId, 4);
	}

}
