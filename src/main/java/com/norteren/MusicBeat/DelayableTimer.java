package com.norteren.MusicBeat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs tasks on a java.util.Timer with pause and resume. Music time is wall time divided by rate,
 * and a lookahead is rescheduled every round.
 */
public class DelayableTimer {
	
	// lower bound of the interval between two scheduling rounds, in ms
	static final int MIN_SCHEDULE_TIME = 3000; 
	boolean cancelled = false;
	Timer timer;
	
	int baseDelay;
	int baseGoodHit;
	
	int delay; // unit in ms, delay that should be added
	int goodHit; // unit in ms, time advance/earlier before showing up the right musical note
	double rate; // rate of normal playing speed, usually 1.0
	
	long passedTime; // should be scaled 1/rate of real played time
	long lastSystemTime;
	List<DelayableTask> tasks;
	

	public DelayableTimer(int delay, int goodHit, double rate) {
		super();
		timer = new Timer();
		passedTime = 0;
		tasks = new ArrayList<DelayableTask>();
		baseDelay = delay;
		baseGoodHit = goodHit;
		this.delay = delay;
		this.goodHit = goodHit;
		this.rate = rate;
	}
	
	/**
	 * With dynamic set, delay and goodHit scale from their base values. For example, a baseDelay
	 * of 2000 at rate 1.5 gives 3000.
	 */
	public void setRate(double rate, boolean dynamic) {
		this.rate = rate;
		if (dynamic) {
			this.delay = (int) (baseDelay * rate);
			this.goodHit = (int) (baseGoodHit * rate);
		}
	}

	public synchronized void pause() {
		// compute passedTime
		long lastTime = lastSystemTime;
		lastSystemTime = System.currentTimeMillis();
		// Converts wall time to music time. For example, 1500 ms at rate 1.5 adds 1000.
		passedTime += (lastSystemTime - lastTime) / rate;
		
		// stop timer
		if (timer != null) {
			// Cancelling drops every pending task, so the flags are reset and resume reschedules
			// each task from its recorded step.
			timer.cancel();
			timer.purge();
		}
		cancelled = true;
		
		// update scheduled status
		for (int i = 0; i < tasks.size(); i++) {
			tasks.get(i).scheduled = false; // cancel scheduling
		}
	}
	
	/**
	 * Acts only after pause. A cancelled Timer cannot be reused, so a new one is created.
	 */
	public synchronized void resume() {
		if (cancelled == true) {
			cancelled = false;
			timer = new Timer();
			lastSystemTime = System.currentTimeMillis();
			scheduleTask();
		}
	}

	public void start() {

		// Sorting is required because scheduleTask stops at the first task beyond the lookahead
		// window.
		if (!tasks.isEmpty())
			Collections.sort(tasks);
		
		// Every task must be a NoteTask, because taskId is its index and finishTask relies on it.
		for (int i = 0; i < tasks.size(); i++) {
			((NoteTask)(tasks.get(i).task)).taskId = i;
		}
		
		passedTime = 0;
		lastSystemTime = System.currentTimeMillis();
		scheduleTask();
	}
	
	public void add(Object task, int time) {
		tasks.add(new DelayableTask(task, time));
	}
	
	public double getRate() {
		return rate;
	}
	
	/**
	 * Step values: 1 = shown, 2 = good hit, 3 = on, 4 = off or end. Tasks at step 4 are never
	 * scheduled again.
	 */
	public void finishTask(int taskId, int step) {
		tasks.get(taskId).step = step;
	}
	
	class TimerScheduleTask extends TimerTask{
		@Override
		public void run() {
			scheduleTask();
		}
	}

	/**
	 * Runs from start, resume and the timer thread, hence synchronized.
	 */
	public synchronized void scheduleTask() {
		// A round that waited for the lock while pause ran stops here: its timer is cancelled.
		if (cancelled) return;
		// update system time to keep track of advanced time along time.
		// should be scaled down by rate
		long lastTime = lastSystemTime;
		lastSystemTime = System.currentTimeMillis();
		long newPassedTime = (long) ((lastSystemTime - lastTime) / rate);
		passedTime += newPassedTime;
		
		// Look ahead the tasks starting within three scheduling intervals
		// and put them on the timer.
		
		int n = tasks.size();
		// The round length is max(delay, 3000). With delay 2000 the round is 3000 and the window
		// is 9000.
		int scheduledTime = delay;
		if (scheduledTime < MIN_SCHEDULE_TIME) scheduledTime = MIN_SCHEDULE_TIME;
		// n stays tasks.size() when every task is finished or scheduled, so this round schedules
		// nothing.
		for (int i = 0; i < tasks.size(); i++) {
			if (tasks.get(i).step < 4 && tasks.get(i).scheduled == false) {
				n = i;
				break;
			}
		}
		for (int i = n; i < tasks.size(); i++) {
			Object task = tasks.get(i).task;
			// remainTime should be the time remains from last system time, ignore passedTime 
			// that has been recorded
			// but scale the remainTime by rate
			long remainTime = tasks.get(i).absoluteStartTime - passedTime;
			// Converts the remaining music time back to wall time for Timer.
			remainTime = (long) (remainTime * rate);
			if (remainTime > scheduledTime * 3) break; // done
			if (task == null)
				System.out.println("fail to resume");
			else {
				if (task instanceof PlayEndTask) {
					// The end fires delay ms after its start time, the same moment a note there
					// would sound.
					remainTime += delay;
					timer.schedule(new PlayEndTask(((PlayEndTask)task).mp,
							((PlayEndTask)task).taskId, ((PlayEndTask)task).dt),
							remainTime < 0 ? 0 : remainTime);
				} else {
					int step = tasks.get(i).step;
					NoteTask t = (NoteTask) task;
					// steps not yet finished are scheduled again, falling through to the later ones
					switch (step) {
					case 0:
						// For example, with remain 1000, delay 2000 and goodHit 300, the note
						// shows at 1000, good hit fires at 2700, on at 3000 and off at 3000 +
						// duration*rate. Negative delays clamp to 0 because Timer rejects them.
						timer.schedule(new NoteShowTask(t.mp, t.pitch, 
								t.duration, t.dynamic, t.id, t.taskId, this, tasks
										.get(i).absoluteStartTime),
								remainTime < 0 ? 0 : remainTime);
					case 1:
						timer.schedule(new NoteGoodHitTask(t.mp, t.pitch, 
								t.duration, t.dynamic, t.id, t.taskId, this, tasks
										.get(i).absoluteStartTime),
								delay + remainTime - goodHit < 0 ? 0 : delay
										+ remainTime - goodHit);
					case 2:
						timer.schedule(new NoteOnTask(t.mp, t.pitch, t.duration,
								t.dynamic, t.id, t.taskId, this, tasks.get(i).absoluteStartTime), delay
								+ remainTime < 0 ? 0 : delay + remainTime);
					case 3:
						timer.schedule(new NoteOffTask(t.mp, t.pitch, t.taskId, this),
								(long) (delay + remainTime + t.duration * rate < 0 ? 0 : delay
								+ remainTime + t.duration * rate));
					}
				}
				tasks.get(i).scheduled = true;
			}
		}
		// Keeps the rounds going. pause cancels this too.
		timer.schedule(new TimerScheduleTask(), scheduledTime);
	}

}
