/*
 * Timer task for the moment a note appears: it fires the show event and records step 1 with the
 * DelayableTimer. It then stores the note in the mp.mappedNote list for its mapped pitch and in
 * mp.noteShow. Each store checks the id first, so a task run again after a resume adds no
 * duplicate, and negative pitches skip both stores.
 */
package com.fenriVan;

import java.util.List;

class NoteShowTask extends NoteTask {

	long absoluteStartTime;
	
	public NoteShowTask(FenriVan mp, int pitch, int duration,
			int dynamic, int idInSheetMusic, int taskId, DelayableTimer dt, long absoluteStartTime) {
		this.pitch = pitch;//note
		this.id = idInSheetMusic;
		this.duration = duration;//note
		this.dynamic = dynamic;//note
		this.mp = mp;
		this.taskId = taskId;
		this.dt = dt;
		this.absoluteStartTime = absoluteStartTime;
	}
	
	/**
	 * This form leaves taskId and absoluteStartTime at 0.
	 */
	public NoteShowTask(FenriVan mp, int pitch, int duration, int dynamic, int idInSheetMusic, DelayableTimer dt) {
		this.pitch = pitch;//note
		this.id = idInSheetMusic;
		this.duration = duration;//note
		this.dynamic = dynamic;//note
		this.mp = mp;
		this.dt = dt;
	}

	@Override
	public void run() {
		//触发通知和声
		mp.fireNoteShow(pitch, duration, dynamic, id, absoluteStartTime);
		//finishTask
		dt.finishTask(taskId, 1);
		
		/*
		 * 保存相关变量
		 */
		//保存mappedNoteShow
		if(pitch >= 0) {
			// The result of FenriVan.mapNote is used as the index into mp.mappedNote.
			int mappedPitch = FenriVan.mapNote(pitch);
			List<Hit>mapped = mp.mappedNote.get(mappedPitch);
			int J; //j在使用过程中会越过c++ for循环条件限定
			for(J = 0; J < mapped.size() 
					&& mapped.get(J).id!=id; J ++);
			if(J == mapped.size()) {
				Hit note = new Hit(pitch, duration, dynamic, id);
				mapped.add(note);
			}
		}
		//保存realNoteShow
		if(pitch >= 0) {
			int J = 0;
			for(; J < mp.noteShow.size() && mp.noteShow.get(J).id!=id; J ++);
			if(J == mp.noteShow.size()) {
				mp.noteShow.add(new Hit(pitch, duration, dynamic, id));
			}
		}
	}
	
}
