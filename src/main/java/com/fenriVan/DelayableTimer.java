/*
 * Runs a sorted list of timed tasks on a java.util.Timer in rolling rounds, turning song time into
 * wall time by rate. After add and a single start, each scheduleTask round queues the tasks that
 * are close enough in time and then requeues itself. Note tasks report their steps through
 * finishTask, and pause and resume restart rounds from those steps.
 */
package com.fenriVan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DelayableTimer {
	//将task排序后加入 任务队列
	
	//规定最小安排任务时长
	static final int MIN_SCHEDULE_TIME = 3000;//3s
	//每首曲子都会有的Timer
	Timer timer;
	//是否停止timer
	boolean cancelled = false;
	//rate：多大速度在播放
	//passedTime：减去被暂停的时间的 播发时间
	//baseDelay：passthrough上的延时时间
	//baseGoodHit：提前播放NoteGoodHit的时长
	double rate;
	/**
	 * delay and goodHit are the base values as scaled by setRate; scheduling uses only these.
	 */
	int baseDelay, baseGoodHit, delay, goodHit;
	//工具属性
	long passedTime = 0;
	long lastSystemTime;
	//任务列表
	List<DelayableTask> tasks;
	
	public DelayableTimer(int init_delay, int init_goodHit, double init_rate) {
		timer = new Timer();
		tasks = new ArrayList<DelayableTask>();
		baseDelay = init_delay;
		baseGoodHit = init_goodHit;
		delay = init_delay;
		goodHit = init_goodHit;
		rate = init_rate;
	}
	/**
	 * Example: baseDelay 400 at rate 1.5 gives delay 600; without new_delay both offsets stay as
	 * they were.
	 */
	public void setRate(double r, boolean new_delay) {
		rate = r;
		if(new_delay) {
			delay = (int) (baseDelay * rate);
			goodHit = (int)(baseGoodHit * rate);
		}
	}
	public synchronized void pause() {
		long tmp = lastSystemTime;
		lastSystemTime = System.currentTimeMillis();
		passedTime += (lastSystemTime-tmp)/rate;
		
		if(timer != null){
			// A cancelled Timer accepts no more tasks, so resume must create a new one.
			timer.cancel();
			timer.purge();
		}
		cancelled = true;
		// Clearing the flags lets the next round queue each unfinished task again from its
		// recorded step.
		for(int i = 0; i < tasks.size(); i ++) {
			tasks.get(i).scheduled = false;
		}
	}
	public synchronized void resume() {
		if(cancelled) {
			cancelled = false;
			timer = new Timer();
			lastSystemTime = System.currentTimeMillis();
			scheduleTask();
		}
	}
	public void start() {
		if(!tasks.isEmpty()) {
			Collections.sort(tasks);
		}
		// taskId becomes the sorted index that finishTask uses, so every add must come before
		// start.
		for(int i = 0; i < tasks.size();i ++) {
			((NoteTask)tasks.get(i).task).taskId = i;
		}
		passedTime = 0;
		lastSystemTime = System.currentTimeMillis();
		scheduleTask();
	}
	
	public void add(Object task, int absoluteStartTime) {
		tasks.add(new DelayableTask(task, absoluteStartTime));
	}
	
	public double getRate() {
		return rate;
	}
	
	public void finishTask(int taskId, int step) {
		tasks.get(taskId).step = step;
	}
	
	public synchronized void scheduleTask() {
		// A round that waited for the lock while pause ran stops here: its timer is cancelled.
		if(cancelled) return;
		//上次timer已经走了多长
		long tmp = lastSystemTime;
		lastSystemTime = System.currentTimeMillis();
		// At rate 2, 1000 ms of wall time adds 500 ms of song time.
		long appendTime = (long) ((lastSystemTime - tmp)/rate);
		passedTime += appendTime;
		//取最小安排任务时长
		int interval = MIN_SCHEDULE_TIME;
		if(delay>interval) {
			interval = delay;
		}
		//j: 将第一个未完成的task下标找出来
		int j = tasks.size();
		for(int i = 0; i < tasks.size(); i ++) {
			//如果task未完成
			if(tasks.get(i).step < 4 && tasks.get(i).scheduled == false) {
				j = i;
				break;
			}
		}
		
		for(int i = j; i < tasks.size();i ++) {
			Object task = tasks.get(i).task;
			long tmps = tasks.get(i).absoluteStartTime - passedTime;
			tmps = (long) (tmps*rate);
			// Example: start 5000, passedTime 2000 and rate 1.5 give 4500 ms; since tasks are
			// sorted, the first one past three intervals ends the round.
			if(tmps>interval*3) {//如果tmps过大，没必要
				break;
			}
			if(task != null) {
				if(task instanceof PlayEndTask) {
					tmps += delay;
					// Each round builds new task objects because a TimerTask can be scheduled only
					// once, and negative delays become 0 because Timer rejects them.
					timer.schedule(new PlayEndTask(((PlayEndTask) task).mp, ((PlayEndTask) task).taskId,
							((PlayEndTask) task).dt), tmps<0?0:tmps);
				}
				else { //task instanceof NoteTask
					//#define TASK_FINISH 0
					//#define TASK_FINISH_SHOW 1
					//#define TASK_FINISH_GOODHIT 2
					//#define TASK_FINISH_ON 3
					//#define TASK_FINISH_OFF 4
					int step = tasks.get(i).step;
					//从上次timer停止的进度继续，已完成的步骤不再执行
					//switch无break，依次安排后续步骤
					switch(step) {
					// Falling through queues every step from the recorded one on; with tmps 1000,
					// delay 500, goodHit 200, duration 400 and rate 1.5 they fire at 1000, 1300,
					// 1500 and 2100 ms.
					case 0:
						timer.schedule(
						new NoteShowTask(((NoteTask)task).mp,
										((NoteTask)task).pitch,
										((NoteTask)task).duration,
										((NoteTask)task).dynamic,
										((NoteTask)task).id,
										((NoteTask)task).taskId,
										this,
										tasks.get(i).absoluteStartTime),
						tmps<0?0:tmps);
					case 1:
						timer.schedule(
						new NoteGoodHitTask(((NoteTask)task).mp,
								((NoteTask)task).pitch,
								((NoteTask)task).duration,
								((NoteTask)task).dynamic,
								((NoteTask)task).id,
								((NoteTask)task).taskId,
								this,
								tasks.get(i).absoluteStartTime),
						(delay+tmps-goodHit)<0?0:(delay+tmps-goodHit));
					case 2:
						timer.schedule(
								new NoteOnTask(((NoteTask)task).mp,
										((NoteTask)task).pitch,
										((NoteTask)task).duration,
										((NoteTask)task).dynamic,
										((NoteTask)task).id,
										((NoteTask)task).taskId,
										this,
										tasks.get(i).absoluteStartTime),
								(delay+tmps)<0?0:(delay+tmps));
					case 3:
						timer.schedule(
								new NoteOffTask(((NoteTask)task).mp,
										((NoteTask)task).pitch,
										((NoteTask)task).taskId,
										this),
								(long)(delay+tmps+((NoteTask)task).duration*rate)<0?0:
									(long)(delay+tmps+((NoteTask)task).duration*rate));
					}
				}
				tasks.get(i).scheduled = true;
			}
			else{
				java.lang.System.out.println("fail to resume");
			}
		}
		// Each round queues the next, so rounds continue until pause cancels the Timer.
		timer.schedule(
				new TimerScheduleTask(),
				interval);
	}
	
	class TimerScheduleTask extends TimerTask {
		public void run() {
			scheduleTask();
		}
	}
	
}
