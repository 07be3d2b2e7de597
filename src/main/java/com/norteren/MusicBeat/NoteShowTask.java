/*
 * Timer task for a note appearing: it fires the show event, marks step 1 so a pause resumes from
 * the good-hit task, then, for pitches of 0 or above, records the note in the bucket
 * BeatParser.mapNote picks and in noteShow.
 */
package com.norteren.MusicBeat;

import java.util.List;

class NoteShowTask extends NoteTask {

	long absoluteStartTime;
	
	public NoteShowTask(BeatParser mp, int pitch, int duration, int dynamic,
			int id, int taskId, DelayableTimer dt, long absoluteStartTime) {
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

	public NoteShowTask(BeatParser mp, int pitch, int duration, int dynamic,
			int id, DelayableTimer dt) {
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
		mp.fireNoteShow(pitch, duration, dynamic, id, absoluteStartTime);
		dt.finishTask(taskId, 1);
		if (pitch >= 0) {
			int n = BeatParser.mapNote(pitch);
			List<Hit> mappedList = mp.mappedNote.get(n);
			int i = 0;
			// Both lists are searched by id before adding, so a show task rescheduled after a
			// pause never adds the same note twice.
			while (i < mappedList.size()) {
				if (mappedList.get(i).id == id) {
					break;
				}
				i++;
			}
			if (i == mappedList.size()) {
				mappedList.add(new Hit(pitch, duration, dynamic, id));
			}
			
			i = 0;
			while (i < mp.noteShow.size()) {
				if (mp.noteShow.get(i).id == id) {
					break;
				}
				i++;
			}
			if (i == mp.noteShow.size())
				mp.noteShow.add(new Hit(pitch, duration, dynamic, id));
		}
	}
}
