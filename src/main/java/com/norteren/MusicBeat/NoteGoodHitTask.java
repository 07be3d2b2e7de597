/*
 * Timer task for the moment a note enters its good-hit window: it records the note in the parser's
 * noteGoodHit list, fires the event, then marks step 2 so a pause reschedules this note from its
 * note-on.
 */
package com.norteren.MusicBeat;

class NoteGoodHitTask extends NoteTask{
	
	long absoluteStartTime;
	
	public NoteGoodHitTask(BeatParser mp, int pitch, int duration,
			int dynamic, int id, int taskId, DelayableTimer dt, long absoluteStartTime) {
		super();
		this.pitch = pitch;
		this.id = id;
		this.duration = duration;
		this.dynamic = dynamic;
		this.mp = mp;
		this.taskId = taskId;
		this.dt = dt;
		this.absoluteStartTime = absoluteStartTime;
	}
	
	public NoteGoodHitTask(BeatParser mp, int pitch, int duration,
			int dynamic, int id, DelayableTimer dt) {
		super();
		this.pitch = pitch;
		this.id = id;
		this.duration = duration;
		this.dynamic = dynamic;
		this.mp = mp;
		this.dt = dt;
	}

	@Override
	public void run() {
		if (pitch >= 0) {
			synchronized (mp.noteGoodHit) {
				int i = 0;
				// Searched by id first, so a task rescheduled after a pause does not add the same
				// note twice.
				while (i < mp.noteGoodHit.size()) {
					if (mp.noteGoodHit.get(i).id == id) {
						break;
					}
					i++;
				}
				if (i == mp.noteGoodHit.size())
					mp.noteGoodHit.add(new Hit(pitch, duration, dynamic, id));
			}
		}
		mp.fireGoodHit(pitch, absoluteStartTime, id);
		dt.finishTask(taskId, 2);
	}
	
	
	
}
