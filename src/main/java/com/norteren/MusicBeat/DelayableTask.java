package com.norteren.MusicBeat;

/**
 * Pairs a task with its start time. step records progress from 0 to 4 through finishTask, and
 * scheduled is cleared by pause.
 */
class DelayableTask implements Comparable<DelayableTask> {
	
	Object task; // task that should be executed later on
	boolean scheduled; // indicate whether the task is scheduled yet
	int step;
	// time (along the music progress) that the task is going to be executed
	// every item should be absolute time (aka start time of the music)
	int absoluteStartTime;
	

	public DelayableTask(Object task, int absoluteStartTime) {
		super();
		this.task = task;
		this.absoluteStartTime = absoluteStartTime;
		scheduled = false;
		step = 0;
	}

	@Override
	public int compareTo(DelayableTask another) {
		// Sorts ascending by start time. Collections.sort is stable, so tasks with equal times
		// keep their insertion order.
		return absoluteStartTime - another.absoluteStartTime; 
	}

}
