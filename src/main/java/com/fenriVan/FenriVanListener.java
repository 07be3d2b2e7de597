package com.fenriVan;

public interface FenriVanListener {
	//参数中的id表示第几个音符
	public void eventNoteShow(int nextNums, long id);
	public void eventNoteOff(int nextNums);
	public void eventNoteOn(int nextNums, int scale, long id);
	public void eventNoteHit(int nextNums, long id);
	public void eventGoodHit(int nextNums, long id);
	public void eventEnd();
	public void eventBlocked(int pitch, long absoluteStartTime);
	public void eventScore(int scoreA, int id2, boolean perfect);
	public void eventPause();
	public void eventResume();
	public void eventNextChange(int newNextNums);
	public void eventStartPlay();
}
