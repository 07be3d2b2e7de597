/*
 * Base TimerTask with the fields shared by the show, good-hit, on, off and end tasks, including
 * taskId and the DelayableTimer used to report finished steps; its own run does nothing.
 */
package com.fenriVan;

import java.util.TimerTask;

//只将五个属性，重写了run方法，构造方法
class NoteTask extends TimerTask {
	//用于finishTask
	int taskId;
	//用于触发hit
	FenriVan mp;
	int pitch, duration, dynamic;//duration: ms as unit
	int id;
	//用于调用finishTask
	DelayableTimer dt;
	
	public NoteTask() {
		
	}
	public NoteTask(FenriVan mp, int pitch, int duration, 
					int dynamic, int id, DelayableTimer dt) {
		this.mp = mp;
		this.pitch = pitch;
		this.duration = duration;
		this.dynamic = dynamic;
		this.id = id;
		this.dt = dt;
	}

	public void run() {
		
	}
	
}
