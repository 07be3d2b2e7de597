package com.norteren.MusicBeat;

/**
 * Callbacks for a song in play. Note events pass the note's pitch, and start is the note's
 * absolute start time.
 */
public interface BeatParserListener {

	/**
	 * 播放开始时调用
	 */
	void eventStartPlay();
	/**
	 * 出现音符时调用
	 * @param pitch
	 */
	void eventNoteShow(int pitch, long start);
	/**
	 * 按下音符时调用
	 * @param pitch
	 */
	void eventNoteHit(int pitch, long start);
	/**
	 * 播放到音符对应的音调时调用
	 * @param pitch
	 */
	void eventNoteOn(int pitch, int duration, long start);
	/**
	 * 停止播放音符对应的音调时调用
	 * @param pitch
	 */
	void eventNoteOff(int pitch);
	/**
	 * 音符到达正确位置，可以准备播放对应的音调时调用
	 * @param pitch
	 */
	void eventGoodHit(int pitch, long start);
	/**
	 * 音符消失时调用
	 * @param pitch
	 */
	void eventBlocked(int pitch, long start);
	/**
	 * 播整首乐曲结束时调用
	 */
	void eventEnd();
	/**
	 * 进入下一个音符的参考音符的建议变化
	 * @param pitch
	 */
	void eventNextChange(int pitch);
	/**
	 * 乐曲得分状况
	 * @param score
	 */
	void eventScore(int channel, int score, boolean isSingleScore);
	/**
	 * 乐曲暂停
	 */
	void eventPause();
	/**
	 * 乐曲恢复
	 */
	void eventResume();
}
