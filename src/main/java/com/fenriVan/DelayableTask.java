/*
 * Wraps one scheduled item with its start time in song milliseconds, a scheduled flag and the last
 * step finished, and orders items by start time.
 */
package com.fenriVan;

class DelayableTask implements Comparable<DelayableTask>{
	//待播放的Object
	Object task; //either be NoteTask or PlayEndTask
	//最初排序系数
	int absoluteStartTime;
	//是否已经被scheduled
	boolean scheduled;
	int step;
	public DelayableTask(Object task, int absoluteStartTime) {
		this.task = task;
		this.absoluteStartTime = absoluteStartTime;
		this.scheduled = false;
		this.step = 0;
	}
	public int compareTo(DelayableTask another) {
		return absoluteStartTime - another.absoluteStartTime;
	}
}
