/*
 * Timer task for a note's good-hit moment: it stores the note in mp.noteGoodHit at most once per
 * id, then fires the good-hit event and records step 2 with the DelayableTimer.
 */
package com.fenriVan;

class NoteGoodHitTask extends NoteTask  {
	//用于判断仍没有flush
	long absoluteStartTime;
	
	public NoteGoodHitTask(FenriVan mp, int pitch, int duration, 
			int dynamic, int id, int taskId, DelayableTimer dt, long absoluteStartTime) {
		this.pitch = pitch;
		this.id = id;
		this.duration = duration;
		this.dynamic = dynamic;
		this.mp = mp;
		this.taskId = taskId;
		this.dt = dt;
		this.absoluteStartTime = absoluteStartTime;
	}
	
	public NoteGoodHitTask(FenriVan mp, int pitch, int duration, int dynamic, int id, DelayableTimer dt) {
		this.pitch = pitch;
		this.id = id;
		this.duration = duration;
		this.dynamic = dynamic;
		this.mp = mp;
		this.dt = dt;
	}

	@Override
	public void run() {
		//保存音符
		//判断有差错后下次还是没有触发者返回这个hit，
		if(pitch >= 0) {
			synchronized (mp.noteGoodHit) {
				int J = 0;
				// The linear search by id adds the hit only if it is absent, so a task queued
				// again after a resume leaves no duplicate.
				for(; J < mp.noteGoodHit.size() && mp.noteGoodHit.get(J).id!=id; J ++);
				if(J == mp.noteGoodHit.size()) {
					mp.noteGoodHit.add(new Hit(pitch, duration, dynamic, id));
				}
			}
		}
		mp.fireGoodHit(pitch, absoluteStartTime, id);
		dt.finishTask(taskId, 2);
	}

}
