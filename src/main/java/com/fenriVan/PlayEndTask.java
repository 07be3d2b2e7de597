/*
 * Timer task that fires the end event, then records step 4 for its taskId.
 */
package com.fenriVan;

class PlayEndTask extends NoteTask {
	
	public PlayEndTask(FenriVan mp, int taskId, DelayableTimer dt) {
		this.mp = mp;
		this.taskId = taskId;
		this.dt = dt;
	}
	public PlayEndTask(FenriVan mp, DelayableTimer dt) {
		this.mp = mp;
		this.dt = dt;
	}
	@Override
	public void run() {
		mp.fireEnd();
		dt.finishTask(taskId, 4);
	}
}
