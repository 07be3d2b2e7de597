/*
 * Carries one recorded key event (its time offset, press or release, instrument and note);
 * MainActivity's shared list collects these for Midi.
 */
package com.norteren.piano2.activity;

// 记录钢琴按键事件
public class TimeStamp{
	public long timeStamp;  // 按下钢琴键时间距离录音开始的时间
	public boolean isPlayEvent; // 事件是否是一次按下钢琴键的事件，比如true为按下，false为释放
	public int instrument;
	public int note;
	public TimeStamp(){
		
	}
	// 构造函数
	public TimeStamp(long timeStamp, boolean isPlayEvent, int instrument, int note){	
		this.timeStamp = timeStamp;
		this.isPlayEvent = isPlayEvent;
		this.instrument = instrument;
		this.note = note;
	}
}
