/*
 * Runs a rhythm-game session. It reads a rhythm XML file into sorted notes, schedules one task per
 * note on a DelayableTimer, plays the matching MIDI file through MidiPlayer and reports events to
 * a single BeatParserListener. When a note comes due while its hit is still pending in noteGoodHit
 * and auto mode is off, fireNoteOn pauses the timer and records the id in stopBy. The playNote
 * variants consume hits and resume the timer once no blocking id remains. Notes closer than
 * internalTime are grouped into PitchInfoSequence objects, which playMappedNote plays and scores
 * on a separate thread. Call initial first, then loadMidi, then startPlay.
 */
package com.norteren.MusicBeat;

import com.midiPlayer.MidiPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParserException;

public class BeatParser {
	private MidiPlayer mp;
	private String midiFileName;
	/**
	 * Passed to DelayableTimer; startPlay raises it to at least 2.
	 */
	private int delay;
	private int goodHit;
	/**
	 * Base multiplier: startPlay resets rate to it, and setRate scales it by the given factor.
	 */
	static double DEFAULT_RATE=1.0;
	/**
	 * All parsed notes in sorted order, rests with negative pitch included; rebuilt by each
	 * loadMidi.
	 */
	private List<NoteInfo> noteArray;
	private DelayableTimer timer;
	private boolean auto=true;
	private List<BeatParserListener> listeners = new ArrayList<BeatParserListener>();
	/**
	 * Time multiplier where values above 1 stretch time; a 150 ms gap inside a group sleeps 300 ms
	 * at rate 2.0.
	 */
	private double rate=1.0;
	/**
	 * Raw setRate factor that widens the grouping window: 200 at factor 1.5 becomes 300.
	 */
	private double rateForInternalTime=1.0;
	int denominator;
	private int restCount=0;
	private long[] startTimes;//Set in setAllTimerTasks, needed by fireNoteHit and fireBlocked
	/**
	 * Grouping window: a note starting sooner than this after the last visible note joins that
	 * group as an invisible pitch.
	 */
	private int internalTime=200;
	
	//用于play模拟乐器的内部音高
	private ArrayList<PitchInfoSequence> pitchInfoSequenceArray=new ArrayList<PitchInfoSequence>();
	
	//noteGoodHit和stopBy
	//这两个表用于确保只有完全打中的音才会触发内部音高的播放
	List<Hit> noteGoodHit = new ArrayList<Hit>();
	List<Hit> noteShow=new ArrayList<Hit>();//存放下一个音符的信息
	/**
	 * One list per pitch class 0 to 11 (pitch % 12); a hit leaves its list in checkMappedNote.
	 */
	List<ArrayList<Hit>> mappedNote=new ArrayList<ArrayList<Hit>>();
	private int count = 0;
	private boolean pause = false;
	private double autoPlayVolume=1.0;
	/**
	 * Ids that came due while still pending; while any remain, setPause(false) keeps the timer
	 * paused.
	 */
	private List<Integer> stopBy=new ArrayList<Integer>();
	/**
	 * Per pitch class, the hit that emptied its mapped list; playMappedNote replays it.
	 */
	Hit[] lastNote=new Hit[12];
	/**
	 * Head of noteShow last reported, compared by reference in checkNext.
	 */
	private Hit lastNext=null;
	double tempo;

	/**
	 * Creating all twelve lists here makes mappedNote.get(mapNote(p)) valid for any non-negative
	 * pitch.
	 */
	public BeatParser(){
		for(int i=0; i<12; i++){
			mappedNote.add(new ArrayList<Hit>());
		}
	}

	/**
	 * The .mid path is only stored for startPlay. Each node becomes pitch position*2+60, with
	 * times converted from ms to seconds and dynamic 127, so position 3 at 1500 ms gives pitch 66
	 * at 1.5 s.
	 */
	public void loadMidi(String fileNamePrefix, int millsecond) throws XmlPullParserException, IOException {
		// clear calls mp.releaseMidi, so initial must already have run.
		clear();
		midiFileName = fileNamePrefix + ".mid";
		count = 0;
		restCount=0;
		if(timer != null){
			timer.pause();
			timer = null;
		}
		noteArray = new ArrayList<NoteInfo>();
		InputStream in = new FileInputStream(new File(fileNamePrefix + ".xml"));
		RhythmParser parser = new RhythmParser();
		List<RNode> nodes = parser.parse(in);
		for(int i=0;i<nodes.size();i++){
			noteArray.add(new NoteInfo( Integer.parseInt(nodes.get(i).position)*2 + 60, Double.parseDouble(nodes.get(i).timestamp)/1000.0, Double.parseDouble(nodes.get(i).duration)/1000.0, 127));
		}
		// Must precede delayChannel, which compares each note only with its neighbour in sorted
		// order.
		Collections.sort(noteArray);
		delayChannel(millsecond);
	}

	public void setAuto(boolean auto){
		boolean temp = this.auto;
		this.auto = auto;
		// Only the switch from off to on acts: blocking notes are played at once, and the timer
		// resumes.
		if (!temp && auto) playBlockNote();

	}

	//只保留一个listener，避免同一事件被多次触发
	public void addListener(BeatParserListener mpl){
		// Clearing first keeps exactly one listener, so no event is delivered twice.
		listeners.clear();
		listeners.add(mpl);
	}

	/**
	 * Releases every block at once rather than waiting for the hits: clears stopBy and resumes.
	 * Does nothing after fireEnd has dropped the timer.
	 */
	private void timerMoveForward(){

		if(timer!=null){
			synchronized (timer) {
				pause = false;
				stopBy.clear();
				timer.resume();
				fireResume();
			}
		}
	}

	public void initial(String dlsname) {
		mp = MidiPlayer.getInstance();
		mp.start(dlsname);
	}

	/**
	 * Listeners are told of the start before the tasks are scheduled, and setAllTimerTasks starts
	 * the timer before the MIDI file is loaded and played.
	 */
	public void startPlay(int delay, int goodHit, int instrument){
		this.delay = delay;
		if (this.delay < 2) {
			this.delay = 2;
		}
		this.goodHit = goodHit;
		if (this.goodHit < 1) {
			this.goodHit = 1;
		}
		rate = DEFAULT_RATE;
		System.out.println("rate: "+rate);
		mp.loadAll(instrument, 1);
		fireStartPlay();
		setAllTimerTasks(rate);
		mp.loadMidi(midiFileName);
		mp.playMidi();
	}

	private void clear(){
		noteGoodHit.clear();
		noteShow.clear();
		for(int i=0; i<12; i++){
			mappedNote.get(i).clear();
		}
		stopBy.clear();
		pitchInfoSequenceArray.clear();
		mp.releaseMidi();
	}

	public void startPlay(final int delay, final int goodHit, final int instrument, int startTime){
		this.delay = delay;
		final Timer tempTimer = new Timer();
		TimerTask t = new TimerTask(){
			@Override
			public void run() {
				startPlay(delay, goodHit, instrument);
				tempTimer.cancel();
			}
		};
		// Each call creates a new Timer thread that runs startPlay after startTime ms and then
		// ends. delay is set at once.
		tempTimer.schedule(t, startTime);
	}

	public void startPlay(int delay){
		// goodHit is a truncated tenth of delay: 300 gives 30, and 5 gives 0, which startPlay
		// raises to 1.
		startPlay(delay,(int)(delay*0.1), 0);//默认乐器为0
	}

	/**
	 * The timer is paused around its rate change. Afterwards it resumes only if no pause was asked
	 * and it was not already paused; an existing pause stays, since only setPause or a hit lifts
	 * it.
	 */
	public void setRate(double rate, boolean pause, boolean dynamic){
		rateForInternalTime = rate;
		this.rate = DEFAULT_RATE*rate;
		if(this.timer!=null)
		{
			if(!this.pause)
			{
				this.timer.pause();
			}

			this.timer.setRate(rate, dynamic);

			if(!pause && !this.pause)
			{
				timer.resume();
			} else if(pause && !this.pause)
			{
				firePause();
				this.pause = true;
			}

		}
	}

	public void setRate(int tempo, boolean pause, boolean dynamic){
		// Turns a tempo into a time factor: base 120 and requested 60 give 2.0, doubling all
		// times.
		setRate(this.tempo/tempo,pause,dynamic);
	}

	public double getCurrentTempo(){
		// Inverts the factor: base 120 at rate 2.0 reads as 60.
		return this.tempo*(DEFAULT_RATE/rate);
	}

	public double getDefaultTempo(){
		return tempo;
	}

	public void setPause(boolean pause) {
		if(this.pause!=pause)
		{
			// Runs whenever the requested state differs, even with no timer.
			mp.pauseMidi();
		}
		if(timer==null||this.pause==pause)
			return;
		if(pause){
			timer.pause();
			this.pause  = pause;
			firePause();
		}
		else
		{
			// A blocked note keeps both the timer and the pause flag set.
			if(stopBy.isEmpty())
			{
				timer.resume();
				this.pause = pause;
				fireResume();
			}
		}
	}

	public boolean getPause() {
		return pause;
	}

	public boolean getAuto(){
		return auto;
	}

	public void setAutoPlayVolume(double volume)
	{
		if(volume<0)
		{
			volume = 0;
		}else if(volume>1)
		{
			volume = 1;
		}
		autoPlayVolume = volume;
	}

	public void stop() {
		pause();
		mp.stop();
	}

	public void pause(){
		setPause(true);
	}

	/**
	 * Holds the stopBy lock while playing each still-pending blocker, then resumes the timer
	 * whether or not any was found.
	 */
	public void playBlockNote(){
		synchronized (stopBy) {
			if(!stopBy.isEmpty()){
				// Played from a copy: playing a note removes its id from stopBy.
				for(int stop : new ArrayList<Integer>(stopBy))
				{
					for(int i = 0; i < noteGoodHit.size(); i++){
						if(stop == noteGoodHit.get(i).id) {
							if(auto)
							{
								autoPlayNote(noteGoodHit.get(i).pitch, noteGoodHit.get(i).duration,noteGoodHit.get(i).dynamic, stop);
							}else
							{
								playNote(noteGoodHit.get(i).pitch, noteGoodHit.get(i).duration,noteGoodHit.get(i).dynamic, stop);
							}
							break;
						}
					}
				}

			}

		}
		//移动内部时间
		timerMoveForward();
	}

	public void playNextNote(){
		if(!noteGoodHit.isEmpty())
		{
			playNote(noteGoodHit.get(0).pitch, noteGoodHit.get(0).duration, noteGoodHit.get(0).dynamic, noteGoodHit.get(0).id);
		}
	}

	private void autoPlayNote(int pitch, int duration,int dynamic, int id){
		playNote(pitch, duration,(int)(dynamic*autoPlayVolume), id);
	}

	//真正用来演奏的函数
	public void playNote(int pitch, int duration, int dynamic, int id) {
		// The note always sounds. Only a pending id is consumed: it leaves noteGoodHit, noteShow,
		// its mapped list and stopBy, a hit is reported, and a paused timer resumes once no
		// blockers remain.
		mp.playPreLoaded(pitch, dynamic, duration);
		synchronized (noteGoodHit) {
			int i = 0;
			//先找出对应id
			for(;i < noteGoodHit.size(); i++){
				if(noteGoodHit.get(i).id == id){//找到这个id
					// Marks the Hit object itself, so any other list holding the same object no
					// longer matches this id or pitch.
					noteGoodHit.get(i).pitch = -1;
					noteGoodHit.get(i).id = -1;
					noteGoodHit.remove(i);
					for(int j=0; j<noteShow.size(); j++){
						if(noteShow.get(j).id == id){
							noteShow.remove(j);
						}
					}
					checkNext();
					checkMappedNote(pitch,id);
					fireNoteHit(pitch, id);
					//判定stopby中是否还有id，用于判断是否要pause
					for(int j=0;j<stopBy.size();j++)
					{
						if(stopBy.get(j)==id)
						{
							stopBy.remove(j);
							break;
						}
					}
					if(pause) {
						if(stopBy.isEmpty())
						{
							System.out.println("timerMoveForward");
							timerMoveForward();
						}
					}
					break;
				}
			}
		}
		// Also resumes when no hits are pending at all, whatever stopBy held.
		if(noteGoodHit.isEmpty() && pause){
			pause = false;
			stopBy.clear();
			System.out.println("timer resume");
			timer.resume();
			fireResume();

		}
		//设置元素为played
		for(int i=0;i<pitchInfoSequenceArray.size();i++)
		{
			// Lets PlayInternalPitch skip this group when it looks for the first unplayed one.
			PitchInfoSequence temp = pitchInfoSequenceArray.get(i);
			if(temp.visiblePitchInfo.id==id)
			{
				temp.isPlayed = true;
				break;
			}
		}
	}

	/**
	 * With the flag false the note only sounds and every list stays untouched, so a group consumes
	 * hits only when all its notes are pending. This form never marks a group played.
	 */
	public void playNote(int pitch, int duration, int dynamic, int id,boolean isLastPitchInfoInGoodHitArray){

		mp.playPreLoaded(pitch, dynamic, duration);
		if(isLastPitchInfoInGoodHitArray==false)
			return;
		synchronized (noteGoodHit) {
			int i = 0;
			//先找出对应id
			for(;i < noteGoodHit.size(); i++){
				if(noteGoodHit.get(i).id == id){//找到这个id
					noteGoodHit.get(i).pitch = -1;
					noteGoodHit.get(i).id = -1;
					noteGoodHit.remove(i);


					for(int j=0; j<noteShow.size(); j++){
						if(noteShow.get(j).id == id){
							noteShow.remove(j);
						}
					}

					checkNext();
					checkMappedNote(pitch,id);
					fireNoteHit(pitch, id);
					break;
				}
			}
		}
		//判定stopby中是否还有id，用于判断是否要pause
		for(int i=0;i<stopBy.size();i++)
		{
			if(stopBy.get(i)==id)
			{
				stopBy.remove(i);
				break;
			}
		}

		if(pause) {
			if(stopBy.isEmpty())
			{
				timerMoveForward();
			}
		}

		if(noteGoodHit.isEmpty() && pause){
			pause = false;
			stopBy.clear();
			timer.resume();
			fireResume();
		}

	}

	//按音高查找并演奏，不需要id
	public void playNote(int pitch, int duration, int dynamic) {
		// Takes the first pending hit of this pitch; with none, the note only sounds.
		mp.playPreLoaded(pitch, dynamic, duration);
		synchronized (noteGoodHit) {
			int i = 0;
			//先找出对应音高
			for(;i < noteGoodHit.size(); i++){
				// This matches the first pending hit with this pitch. The id is read before
				// removal for the noteShow, stopBy and mapped-list bookkeeping.
				if(noteGoodHit.get(i).pitch == pitch){//找到这个音高
					int id = noteGoodHit.get(i).id;
					noteGoodHit.remove(i);
					for(int j=0; j<noteShow.size(); j++){
						if(noteShow.get(j).id == id){
							noteShow.remove(j);
						}
					}
					checkNext();
					checkMappedNote(pitch, id);
					fireNoteHit(pitch, id);

					//判定stopby中是否还有id，用于判断是否要pause
					for(int j=0; j<stopBy.size(); j++)
					{
						if(stopBy.get(j)==id)
						{
							stopBy.remove(j);
							break;
						}
					}
					if(pause) {
						if(stopBy.isEmpty())
						{
							timerMoveForward();
						}
					}
					break;
				}
			}
			if(noteGoodHit.isEmpty() && pause){
				pause = false;
				stopBy.clear();
				timer.resume();
				fireResume();
			}
		}
	}

	/**
	 * Start time is -1 for a negative id. Only a hit on a visible pitch is reported; invisible
	 * members send no hit event.
	 */
	void fireNoteHit(int pitch, int id){
		long time = -1;
		if(id >= 0){
			time = startTimes[id];
		}
		if(pitch >= 0){
			synchronized (pitchInfoSequenceArray) {
				for(int i=0;i<pitchInfoSequenceArray.size();i++)
				{
					PitchInfoSequence temp = pitchInfoSequenceArray.get(i);
					if(id==temp.getVisiblePitchInfo().id)
					{
						for(BeatParserListener mpl : listeners){
							mpl.eventNoteHit(pitch, time);
						}
						break;
					}
				}
			}
		}
	}

	//间隔小于内部时间的音作为上一个可见音的不可见音
	void fireNoteShow(int pitch, int duration, int dynamic,int id, long absoluteStartTime){
		startTimes[id] = absoluteStartTime;
		PitchInfo temp = new PitchInfo(pitch, duration, dynamic, id, absoluteStartTime);
		if(pitch >= 0){
			synchronized (pitchInfoSequenceArray) {
				// With window 200 and factor 1.0, a note at 1150 after a visible one at 1000 joins
				// that group, and one at 1200 starts a new shown group. The gap is measured from
				// the group's visible start.
				if(pitchInfoSequenceArray.isEmpty() || absoluteStartTime>=pitchInfoSequenceArray.get(pitchInfoSequenceArray.size()-1).visiblePitchInfo.absoluteStartTime+internalTime*rateForInternalTime)
				{
					pitchInfoSequenceArray.add(new PitchInfoSequence(temp));
					for(BeatParserListener mpl : listeners){
						mpl.eventNoteShow(pitch, absoluteStartTime);
					}
				}else
				{
					pitchInfoSequenceArray.get(pitchInfoSequenceArray.size()-1).addInvisiblePitch(temp);
				}
			}
		}
	}

	void fireStartPlay(){
		for(BeatParserListener mpl : listeners){
			mpl.eventStartPlay();
		}
	}

	/**
	 * Runs when a note comes due. In auto mode a pending hit is played here and removed, so the
	 * check finds nothing and the timer runs on. Otherwise a pending hit blocks until some
	 * playNote consumes it.
	 */
	synchronized void fireNoteOn(int pitch, int duration, int dynamic, int id, long absoluteStartTime){
		for(BeatParserListener mpl : listeners){
			mpl.eventNoteOn(pitch, duration, absoluteStartTime);
		}
		boolean check = true;

		synchronized (noteGoodHit) {
			if(auto) {
				for(Hit h : noteGoodHit){
					if(h.id == id) {
						autoPlayNote(pitch, duration, dynamic, id);
						// Must break at once: playNote has just removed from the list being
						// iterated, and another step would throw ConcurrentModificationException.
						break;
					}
				}
			}
			for(int i = 0; i < noteGoodHit.size(); i++){
				if(noteGoodHit.get(i).id == id){
					check = false;
				}
			}
			if(!check){
				pause = true;
				stopBy.add(id);
				timer.pause();
				fireBlocked(pitch,id);
				firePause();
			}else{
				checkMappedNote(pitch,id);
			}
		}

	}

	void fireNoteOff(int pitch){
		for(BeatParserListener mpl : listeners){
			mpl.eventNoteOff(pitch);
		}
	}

	/**
	 * With the timer gone, setPause, setRate and timerMoveForward do nothing until startPlay
	 * builds a new one.
	 */
	void fireEnd(){
		this.timer.pause();
		this.timer = null;//将控制内部时间的timer删除
		for(BeatParserListener mpl : listeners){
			mpl.eventEnd();
		}
	}


	void fireGoodHit(int pitch, long absoluteStartTime, int id){
		if(pitch >= 0){
			synchronized (pitchInfoSequenceArray) {
				for(int i=0;i<pitchInfoSequenceArray.size();i++)
				{
					PitchInfoSequence temp = pitchInfoSequenceArray.get(i);
					if(id==temp.getVisiblePitchInfo().id)
					{
						for(BeatParserListener mpl : listeners){
							mpl.eventGoodHit(pitch, absoluteStartTime);
						}
						break;
					}
				}
			}
		}
	}

	void firePause(){
		for(BeatParserListener mpl : listeners){
			mpl.eventPause();
		}
	}

	void fireResume(){
		for(BeatParserListener mpl : listeners){
			mpl.eventResume();
		}
	}

	void fireBlocked(int pitch, int id){
		long time = -1;
		if(id >= 0){
			time = startTimes[id];
		}
		for(BeatParserListener mpl : listeners){
			mpl.eventBlocked(pitch, time);
		}
	}


	void fireNextChange(int pitch) {
		for(BeatParserListener mpl : listeners)
		{
			mpl.eventNextChange(pitch);
		}

	}

	public int getDelay() {
		return delay;
	}

	/**
	 * Non-rest notes get ids 0 upward in sorted order. Notes at 1.0 s and 2.5 s become ids 0 and 1
	 * at 1000 and 2500 ms, with the end task at 2600 ms.
	 */
	private void setAllTimerTasks(double rate){
		int lastTime = 0;
		int time = 0;
		// Ids and the rest count start again with each play of the loaded file.
		count = 0;
		restCount = 0;
		timer = new DelayableTimer(delay,goodHit,rate);
		for(NoteInfo n:noteArray){
			if(n.pitch<0){
				restCount++;
				continue;
			}
			// Truncated to whole ms.
			time = (int)(n.startTime*1000);
			timer.add(new NoteTask(this, n.pitch, (int)(n.duration*1000), n.dynamic, count, this.timer), time);
			count++;
			if(lastTime<time)
			{
				lastTime=time;
			}
		}

		//endTime slightly greater
		timer.add(new PlayEndTask(this, this.timer), lastTime+100);
		// Ids come from count, reset above, and rests take no id. Every slot starts
		// at -1, so an id never shown reads as -1. Made before the timer starts: a note at 0 ms
		// is shown at once and stores its start time here.
		startTimes = new long[noteArray.size()*5];
		for(int i = 0; i < startTimes.length; i++){
			startTimes[i] = -1;
		}
		timer.start();
	}

	//同一时刻同一通道的音依次推迟millsecond毫秒
	private void delayChannel(int millsecond) {
		// Pushes a note later by millsecond when it shares start time and pitch class with the
		// note before it. With 30 ms, pitches 60 and 72 at 1.0 s become 1.0 s and 1.03 s;
		// lastStart keeps the shifted time.
		double lastStart=0.0;
		double curStart;
		double m = millsecond/1000.0;
		int lastChannel=-1, curChannel;
		for(NoteInfo ni : noteArray){
			curStart = ni.startTime;
			curChannel = mapNote(ni.pitch);
			if(lastStart==curStart && lastChannel==curChannel){
				ni.startTime = curStart+m;
				curStart = ni.startTime;
			}
			lastStart = curStart;
			lastChannel = curChannel;

		}
	}



	//return the mapped value of the original pitch
	public static int mapNote(int pitch) {
		// 62 gives 2, and 72 gives 0. Pitches from loadMidi are 60 plus an even number, so they
		// land on even classes.
		return pitch%12;
	}

	/**
	 * Invisible ids never match, so -1 also means the id is only an invisible member.
	 */
	private int indexOfVisiblePitchId(int id){
		synchronized (pitchInfoSequenceArray) {
			for(int i=0;i<pitchInfoSequenceArray.size();i++)
			{
				PitchInfoSequence piSequence = pitchInfoSequenceArray.get(i);
				if(id==piSequence.getVisiblePitchInfo().id)
				{
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Plays the group headed by the earliest pending hit in this class on a new thread. If the
	 * class has no pending hits, the note that last emptied it is replayed by pitch.
	 */
	public void playMappedNote(int channel){
		if(channel<0||channel>=12)
		{
			return;
		}
		List<Hit> mappedList = mappedNote.get(channel);
		PitchInfoSequence temp = null;//该变量用于取先出现的第一个可见元素
		synchronized (mappedList) {
			if(!mappedList.isEmpty())
			{
				for(int i=0;i<mappedList.size();i++)
				{
					Hit hit = mappedList.get(i);
					int index = indexOfVisiblePitchId(hit.id);
					if(index!=-1)
					{
						temp = pitchInfoSequenceArray.get(index);
						break;
					}
				}
			}else
			{
				//重复上次，播放最后一个音
				if(lastNote[channel]!=null)
				{
					playNote(lastNote[channel].pitch, lastNote[channel].duration, lastNote[channel].dynamic);
				}
			}
		}
		if(temp!=null)
		{
			// The constructor scores and marks the group on the calling thread; only the timed
			// playback runs on the new thread.
			new PlayInternalPitch(temp).start();
		}
	}

	/**
	 * Sets the flag only when the visible id and every invisible id are pending; it never clears
	 * it.
	 */
	private void setIsAllPitchInNoteGoodHit(PitchInfoSequence pitchInfoSequence){
		synchronized (noteGoodHit) {
			if(pitchInfoSequence.invisiblePitchInfos.isEmpty()==true)
			{
				//若可见音符在noteGoodHit
				for(int i = 0; i < noteGoodHit.size(); i++){
					if(pitchInfoSequence.visiblePitchInfo.id==noteGoodHit.get(i).id){
						pitchInfoSequence.isAllPitchInNoteGoodHit = true;
						break;
					}
				}
			}else
			{
				int i;
				//查找可见音符是否在noteGoodHit
				for(i = 0; i < noteGoodHit.size(); i++){
					if(pitchInfoSequence.visiblePitchInfo.id==noteGoodHit.get(i).id){

						break;
					}
				}
				//若可见音符在noteGoodHit，查找不可见音的ID是否都在noteGoodHit
				if(i!=noteGoodHit.size())
				{
					int j;
					for(j=0;j<pitchInfoSequence.invisiblePitchInfos.size();j++)
					{
						int tempInvisiblePitchInfoId=pitchInfoSequence.invisiblePitchInfos.get(j).id;
						if(isInNoteGoodHit(tempInvisiblePitchInfoId)==false)
							break;
					}
					if(j==pitchInfoSequence.invisiblePitchInfos.size())
					{
						pitchInfoSequence.isAllPitchInNoteGoodHit = true;
					}
				}
			}
		}

	}

	private boolean isInNoteGoodHit(int id){
		synchronized (noteGoodHit) {
			for(int i=0;i<noteGoodHit.size();i++){
				if(id==noteGoodHit.get(i).id){
					return true;
				}
			}
		}
		return false;
	}

	private boolean isIdInPitchInfoSequence(int id, PitchInfoSequence pitchInfoSequence){
		if(id==pitchInfoSequence.getVisiblePitchInfo().id){
			return true;
		}
		else{
			for(int i=0;i<pitchInfoSequence.invisiblePitchInfos.size();i++)
				if(id==pitchInfoSequence.invisiblePitchInfos.get(i).id)
				{
					return true;
				}
		}
		return false;
	}

	/**
	 * The hit that empties the list is kept in lastNote for replays.
	 */
	public void checkMappedNote(int pitch, int id) {
		synchronized (mappedNote) {
			int n=mapNote(pitch);
			List<Hit> mappedList = mappedNote.get(n);
			for(int j = 0; j < mappedList.size(); j++){
				if(mappedList.get(j).id == id){
					Hit h = mappedList.remove(j);

					if(mappedList.isEmpty())
					{
						lastNote[n] = h;
					}
					break;
				}

			}

		}

	}

	public void printLog() {
		System.out.println("noteGoodHit:");
		String str = "";
		for(Hit h : noteGoodHit){
			str += "pitch = "+h.pitch+" duration = "+ h.duration + " dynamic = "+h.dynamic + " id = " +h.id+"\n";
		}

		System.out.println(str);

		System.out.println("stopBy:");
		str = "";
		for(Integer i : stopBy){
			str += "id = "+i+"\n";
		}

		System.out.println(str);

		for(int i = 0; i < 12; i++){
			System.out.println("mappedNote "+ i + ":");
			str = "";
			for(Hit h: mappedNote.get(i)){
				str += "pitch = "+h.pitch+" duration = "+ h.duration + " dynamic = "+h.dynamic + " id = " +h.id+"\n";
			}

			System.out.println(str);

		}
	}

	/**
	 * Returns the live list, or null for a class outside 0 to 11.
	 */
	public List<Hit> getMappedNote(int channel){
		if(channel < 0 || channel >= 12)
			return null;
		return mappedNote.get(channel);

	}
	/**
	 * Reports the head pitch of noteShow, or -1 when it is empty, only when the head object has
	 * changed.
	 */
	private void checkNext(){
		Hit next=null;
		if(!noteShow.isEmpty())
		{
			next = noteShow.get(0);
		}
		if(lastNext != next)
		{
			lastNext = next;
			if(lastNext!=null)
			{
				fireNextChange(lastNext.pitch);
			}else{
				fireNextChange(-1);
			}
		}
	}


	public void setInstrument(int instrument) {
		// The resume is refused while a note blocks, so a blocked session stays paused.
		setPause(true);
		mp.setInstrument(instrument);
		setPause(false);
	}

	public int getNoteArraySize() {
		// Counts playable notes, rests excluded.
		return noteArray.size()-restCount;
	}

	public int getListenersSize() {
		return listeners.size();
	}



	//演奏一个可见音及其后的不可见音
	class PlayInternalPitch extends Thread {

		PitchInfoSequence pitchInfoSequence;

		/**
		 * Groups with any note not pending get no score. A group holding a blocking id scores its
		 * size; otherwise the first unplayed group scores double (one visible and two invisible
		 * notes give 6) with flag false, and any other group its size.
		 */
		public PlayInternalPitch(PitchInfoSequence pitchInfoSequence) {
			this.pitchInfoSequence = pitchInfoSequence;
			setIsAllPitchInNoteGoodHit(pitchInfoSequence);
			if(pitchInfoSequence.isAllPitchInNoteGoodHit)
			{
				synchronized (stopBy) {
					int q=0;
					for(;q<stopBy.size();q++)
					{
						if(isIdInPitchInfoSequence(stopBy.get(q), pitchInfoSequence))
						{
							for(BeatParserListener mpl : listeners){
								mpl.eventScore(BeatParser.mapNote(pitchInfoSequence.getVisiblePitchInfo().pitch), pitchInfoSequence.invisiblePitchInfos.size()+1, true);
							}
							break;
						}

					}
					if(q==stopBy.size())
					{
						int i=0;
						// Skips groups already played.
						for(;i<pitchInfoSequenceArray.size()&&pitchInfoSequenceArray.get(i).isPlayed;i++);
						if(pitchInfoSequenceArray.get(i).getVisiblePitchInfo().id==pitchInfoSequence.getVisiblePitchInfo().id)
							for(BeatParserListener mpl : listeners){
								mpl.eventScore(BeatParser.mapNote(pitchInfoSequence.getVisiblePitchInfo().pitch), 2*(pitchInfoSequence.invisiblePitchInfos.size()+1), false);
							}
						else
							for(BeatParserListener mpl : listeners){
								mpl.eventScore(BeatParser.mapNote(pitchInfoSequence.getVisiblePitchInfo().pitch), pitchInfoSequence.invisiblePitchInfos.size()+1, true);
							}
					}

				}
				pitchInfoSequence.isPlayed = true;



			}
		}

		@Override
		public void run() {
			super.run();
			PitchInfo visiblePitchInfo = pitchInfoSequence.getVisiblePitchInfo();
			long firstTime = visiblePitchInfo.absoluteStartTime;
			playNote(visiblePitchInfo.pitch, visiblePitchInfo.duration, visiblePitchInfo.dynamic, visiblePitchInfo.id, pitchInfoSequence.isAllPitchInNoteGoodHit);
			for(int i=0;i<pitchInfoSequence.invisiblePitchInfos.size();i++)
			{
				PitchInfo tempInvisiblePitchInfo = pitchInfoSequence.invisiblePitchInfos.get(i);
				long secondTime = tempInvisiblePitchInfo.absoluteStartTime;
				double d = secondTime-firstTime;

				try {
					long time = (long)(d*BeatParser.this.rate);

					if(time<0)
					{
						time=0;
					}
					Thread.sleep(time);
					playNote(tempInvisiblePitchInfo.pitch, tempInvisiblePitchInfo.duration, tempInvisiblePitchInfo.dynamic, tempInvisiblePitchInfo.id, pitchInfoSequence.isAllPitchInNoteGoodHit);
					firstTime = secondTime;
				} catch (InterruptedException e) {
					System.out.println("PlayInternalPitch thread eception");
					e.printStackTrace();
				}


			}

			//删除该对象在PitchInfoSequenceArray中对应的元素
			if(pitchInfoSequence.isAllPitchInNoteGoodHit)
			{
				int id = pitchInfoSequence.getVisiblePitchInfo().id;
				synchronized (pitchInfoSequenceArray) {
					for(int j=0;j<pitchInfoSequenceArray.size();j++)
					{
						PitchInfoSequence tempPitchInfoSequence = pitchInfoSequenceArray.get(j);
						if(tempPitchInfoSequence.getVisiblePitchInfo().id==id)
						{
							pitchInfoSequenceArray.remove(j);
						}
					}
				}
			}

		}




	}
}
