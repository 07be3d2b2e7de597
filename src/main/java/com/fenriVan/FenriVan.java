package com.fenriVan;

import com.midiPlayer.MidiPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jm.music.data.Note;
import jm.music.data.Part;
import jm.music.data.Phrase;
import jm.music.data.Score;
import jm.util.Read;

/**
 * Parses a midi file and plays it, while notifying listeners of any notes that
 * should be hit. Also allows auto play back of hit notes if enabled.
 *
 */
public class FenriVan {

	static double DEFAULT_RATE = 1.0;

	private int delay;
	private int goodHit;
	private MidiPlayer mp;
	private boolean auto = true;
	private List<FenriVanListener> listeners = new ArrayList<FenriVanListener>();

	private DelayableTimer timer;

	private double rate = 1.0;
	private double rateForInternalTime = 1.0;

	private int restCount = 0;
	private List<NoteInfo> noteArray;

	/**
	 * Grouping window, in the units of absoluteStartTime, before scaling by rateForInternalTime.
	 */
	private int internalTime = 200;

	private ArrayList<PitchInfoSequence> pitchInfoSequenceArray = new ArrayList<PitchInfoSequence>();

	List<Hit> noteGoodHit = new ArrayList<Hit>();

	List<Hit> noteShow = new ArrayList<Hit>();
	List<ArrayList<Hit>> mappedNote = new ArrayList<ArrayList<Hit>>();

	private int count = 0;

	private boolean pause = false;

	private long[] startTimes;
	double tempo;
	int denominator;

	private double autoPlayVolume = 1.0;

	private List<Integer> stopBy = new ArrayList<Integer>();

	Hit[] lastNote = new Hit[12];

	private Hit lastNext = null;

	public FenriVan() {
		super();
		for (int i = 0; i < 12; i++) {
			mappedNote.add(new ArrayList<Hit>());
		}
	}

	/**
	 * Loads the notes from a midi file into memory.
	 *
	 * @param filename
	 *            The name of the midi file.
	 * @param millsecond
	 *            The delay added between chord notes on the same channel.
	 */
	public void loadMidi(String filename, int millsecond) {// filename 为文件路径 millsecond是和弦间延迟
		clear();
		count = 0;
		restCount = 0;
		// Drops the old timer so its tasks stop firing for the new file.
		if (timer != null) {
			timer.pause();
			timer = null;
		}

		noteArray = new ArrayList<NoteInfo>();
		Score score = new Score();
		Read.midi(score, filename);

		tempo = score.getTempo();
		denominator = score.getDenominator();
		int numerator = score.getNumerator();
		double mul = denominator / 4.0;
		if (numerator % 3 == 0 && denominator == 8) { // for compound tunes.
			mul = mul / 3.0;
		}

		score.getPPQN();
		// Seconds per beat, for example 0.5 at 120 bpm. This field is static, so every load
		// overwrites it for all instances.
		DEFAULT_RATE = 60.0 / tempo;

		Part[] parts = score.getPartArray();
		for (int i = 0; i < parts.length; i++) {
			double partTempo = parts[i].getTempo();
			double partMul;
			if (partTempo != -1.0) {
				// A part with its own tempo is stretched relative to the score. A score at 120
				// with a part at 60 gives 2.0, so its beats last twice as long. The value -1.0 is
				// treated as having no tempo of its own.
				partMul = tempo / partTempo;
			} else {
				partMul = 1.0;
			}

			Phrase[] phrases = parts[i].getPhraseArray();
			for (int j = 0; j < phrases.length; j++) {
				double phraseMul;
				if (phrases[j].getTempo() != -1.0) {
					phraseMul = tempo / phrases[j].getTempo();
				} else {
					phraseMul = partMul;
				}
				double phraseStartTime = phrases[j].getStartTime();
				Note[] notes = phrases[j].getNoteArray();

				double noteStartTime = phraseStartTime * phraseMul;
				for (int k = 0; k < notes.length; k++) {
					noteArray.add(new NoteInfo(notes[k].getPitch(), noteStartTime,
							notes[k].getRhythmValue() * phraseMul, notes[k].getDynamic()));
					noteStartTime += notes[k].getRhythmValue() * phraseMul;
				}
			}
		}

		// Notes from all parts and phrases are merged here. They are ordered by NoteInfo's own
		// comparison, which delayChannel depends on.
		Collections.sort(noteArray);

		// 延迟和弦音
		delayChannel(millsecond);
	}

	public void setAuto(boolean auto) {
		boolean temp = this.auto;
		this.auto = auto;
		// Only a switch from off to on releases notes that are already blocked.
		if (!temp && auto) {
			playBlockNote();// 自动打开时调用让block的和弦继续
		}
	}

	public void addListener(FenriVanListener mpl) {
		// Replaces any earlier listener, so only one listener is kept at a time.
		listeners.clear();
		listeners.add(mpl);
	}

	private void timerMoveForward() {
		if (timer != null) {
			synchronized (timer) {
				pause = false;
				stopBy.clear();
				timer.resume();
				fireResume();
			}
		}
	}

	/**
	 * Initialises the wrapper.
	 *
	 */
	public void initial(String dlsname) {
		mp = MidiPlayer.getInstance();
		mp.start(dlsname);
	}

	/**
	 * Starts the midi playback. All listeners must be added beforehand, and a
	 * file loaded with <code>loadMidi(String filename, int millsecond)</code>
	 * for this to play anything at all.
	 *
	 * @param delay
	 *            The delay between the notifications of the beginning of the
	 *            note to be played, and the actual playing of the note.
	 * @param goodHit
	 *            The time offset between both sides of the timing band, during
	 *            which a note is considered hit.
	 * @param instrument
	 *            The instrument to be played.
	 */
	public void startPlay(int delay, int goodHit, int instrument) {
		this.delay = delay;
		// Delay is raised to at least 2 and goodHit to at least 1 before they reach the timer.
		if (this.delay < 2) {
			this.delay = 2;
		}
		this.goodHit = goodHit;
		if (this.goodHit < 1) {
			this.goodHit = 1;
		}
		rate = DEFAULT_RATE;
		System.out.println("rate: " + rate);

		mp.loadAll(instrument, 0);
		fireStartPlay();

		setAllTimerTasks(rate);
	}

	private void clear() {
		noteGoodHit.clear();
		noteShow.clear();
		for (int i = 0; i < 12; i++) {
			mappedNote.get(i).clear();
		}
		stopBy.clear();
		pitchInfoSequenceArray.clear();
	}

	/**
	 * Starts the midi playback. All listeners must be added beforehand, and a
	 * file loaded with <code>loadMidi(String filename, int millsecond)</code>
	 * for this to play anything at all.
	 *
	 * @param delay
	 *            The delay between the notifications of the beginning of the
	 *            note to be played, and the actual playing of the note.
	 * @param goodHit
	 *            The time offset between both sides of the timing band, during
	 *            which a note is considered hit.
	 * @param instrument
	 *            The instrument to be played.
	 * @param startTime
	 *            The time in milliseconds to wait before starting.
	 */
	public void startPlay(final int delay, final int goodHit, final int instrument, int startTime) {
		// Set at once so getDelay reports the value before playback starts. startPlay then runs on
		// the Timer's thread after startTime ms.
		this.delay = delay;
		final Timer tempTimer = new Timer();
		TimerTask t = new TimerTask() {
			@Override
			public void run() {
				FenriVan.this.startPlay(delay, goodHit, instrument);
				tempTimer.cancel();
			}
		};
		tempTimer.schedule(t, startTime);
	}

	/**
	 * Starts the midi playback. All listeners must be added beforehand, and a
	 * file loaded with <code>loadMidi(String filename, int millsecond)</code>
	 * for this to play anything at all. The default hit range is 10%, and the
	 * default instrument is 0.
	 *
	 * @param delay
	 *            The delay between the notifications of the beginning of the
	 *            note to be played, and the actual playing of the note.
	 */
	public void startPlay(int delay) {
		// goodHit is 10% of delay, for example 100 for a delay of 1000. Delays below 10 give 0,
		// which startPlay raises to 1.
		startPlay(delay, (int) (delay * 0.1), 0);
	}

	/**
	 * Sets the tempo rate in relation to the default tempo.
	 *
	 * @param rate
	 *            A ratio of the default rate, or 1. The larger this is, the
	 *            slower the playing, and vice versa.
	 * @param pause
	 *            Set this true to leave the playback paused after changing the
	 *            rate.
	 * @param dynamic
	 *            Passed on to the timer when its rate is changed.
	 */
	public void setRate(double rate, boolean pause, boolean dynamic) {
		rateForInternalTime = rate;
		// rate multiplies the seconds per beat: 0.5 * 2 = 1.0, which is half speed. The timer
		// receives the raw multiplier.
		this.rate = DEFAULT_RATE * rate;
		if (timer != null) {
			// A pause that was already in effect is kept. This method never resumes playback that
			// was paused before the call.
			if (!this.pause) {
				timer.pause();
			}
			timer.setRate(rate, dynamic);
			if (!pause && !this.pause) {
				timer.resume();
			} else if (pause && !this.pause) {
				firePause();
				this.pause = true;
			}
		}

	}

	/**
	 * Sets tempo rate in relation to default tempo.
	 *
	 * @param tempo
	 *            A beat-per-minute value, used as the new tempo to scale the
	 *            rate against.
	 * @param pause
	 *            Set this true to leave the playback paused after changing the
	 *            rate.
	 * @param dynamic
	 *            Passed on to the timer when its rate is changed.
	 */
	public void setRate(int tempo, boolean pause, boolean dynamic) {
		// For example, 120 / 60 gives 2.0, which plays at half speed. Because this.tempo is a
		// double, a tempo of 0 gives Infinity rather than an exception.
		setRate(this.tempo / tempo, pause, dynamic);
	}

	/**
	 * Returns the current tempo
	 *
	 * @return double current tempo
	 */
	public double getCurrentTempo() {
		// For example, 120 * (0.5 / 1.0) = 60 after setRate(2.0).
		return tempo * (DEFAULT_RATE / rate);
	}

	/**
	 * Returns the default tempo in bpm.
	 *
	 * @return double beats per minute
	 */
	public double getDefaultTempo() {
		return tempo;
	}

	/**
	 * Pauses or unpauses the timer
	 */
	public void setPause(boolean pause) {
		if (timer != null && this.pause != pause) {
			if (pause) {
				timer.pause();
				this.pause = pause;
				firePause();
			} else if (stopBy.isEmpty()) {
				timer.resume();
				this.pause = pause;
				fireResume();
			}
		}
	}

	public boolean getPause() {
		return pause;
	}

	public boolean getAuto() {
		return auto;
	}

	/**
	 * Sets the volume factor for auto played notes, clamped to 0..1.
	 *
	 * @param volume
	 *            Value of auto play volume.
	 */
	public void setAutoPlayVolume(double volume) {
		if (volume < 0.0) {
			volume = 0.0;
		} else if (volume > 1.0) {
			volume = 1.0;
		}
		autoPlayVolume = volume;
	}

	/**
	 * Stops the playing of the midi.
	 */
	public void stop() {
		pause();
		mp.stop();
	}

	/**
	 * Pauses the playing of the midi thread.
	 */
	public void pause() {
		if (timer != null) {
			timer.pause();
		}
	}

	/**
	 * block时timer不动,auto时需要对当前存在blockhit中的音进行播放stop后timer动
	 */
	public void playBlockNote() {
		synchronized (stopBy) {
			if (!stopBy.isEmpty()) {// 播放
				// Played from a copy: playing a note removes its id from stopBy.
				for (int stop : new ArrayList<Integer>(stopBy)) {
					int i = 0;
					while (i < noteGoodHit.size()) {
						if (stop == noteGoodHit.get(i).id) {
							if (auto) {
								autoPlayNote(noteGoodHit.get(i).pitch, noteGoodHit.get(i).duration,
										noteGoodHit.get(i).dynamic, stop);
							} else {
								playNote(noteGoodHit.get(i).pitch, noteGoodHit.get(i).duration,
										noteGoodHit.get(i).dynamic, stop);
							}
							// Only the first pending hit with the blocked id is played.
							break;// 只需要播放一个音
						} else {
							i++;
						}
					}
				}
			}
		}

		// Clears stopBy and resumes even if a blocked id had no pending hit.
		timerMoveForward();// timer向前
	}

	/**
	 * Plays the first note in the queue of notes to be hit, if the pianist
	 * misses it, or we wish to skip it.
	 */
	public void playNextNote() {
		if (!noteGoodHit.isEmpty()) {
			playNote(noteGoodHit.get(0).pitch, noteGoodHit.get(0).duration,
					noteGoodHit.get(0).dynamic, noteGoodHit.get(0).id);
		}
	}

	private void autoPlayNote(int pitch, int duration, int dynamic, int id) {
		playNote(pitch, duration, (int) (dynamic * autoPlayVolume), id);
	}

	/**
	 * Plays the note and pops the note with id <code>id</code> from the
	 * current list of notes to be hit, and following that, the timer is
	 * resumed if nothing blocks it any more.
	 *
	 * @param pitch
	 *            The pitch of the note to be played.
	 * @param duration
	 *            The length of time for the note to be played.
	 * @param dynamic
	 *            The velocity of the note.
	 * @param id
	 *            The id of the note.
	 */
	public void playNote(int pitch, int duration, int dynamic, int id) {
		mp.playPreLoaded(pitch, dynamic, duration);

		int i;
		synchronized (noteGoodHit) {
			for (i = 0; i < noteGoodHit.size(); i++) {// 从noteGoodHit中移除id的note
				if (noteGoodHit.get(i).id == id) {
					noteGoodHit.get(i).pitch = -1;
					noteGoodHit.get(i).id = -1;
					noteGoodHit.remove(i);
					// 去除同id的note
					int j;
					for (j = 0; j < noteShow.size(); j++) {// 从noteShow中移除id的note
						if (noteShow.get(j).id == id) {
							noteShow.remove(j);
						}
					}
					checkNext();
					checkMappedNote(pitch, id);
					fireNoteHit(pitch, id);
					for (j = 0; j < stopBy.size(); j++) {// 去除stopBy中的id
						if (stopBy.get(j) == id) {
							stopBy.remove(j);
							break;
						}
					}
					if (pause && stopBy.isEmpty()) {
						System.out.println("timerMoveForward");
						timerMoveForward();
					}
					break;
				}
			}
		}

		// Once nothing is pending, playback resumes even if stopBy still lists ids.
		if (noteGoodHit.isEmpty() && pause) {// 没有待击打的音时恢复计时
			pause = false;
			stopBy.clear();
			System.out.println("timer resume");
			timer.resume();
			fireResume();
		}

		// 将对应visiblePitch的PitchInfoSequence标记为已播放
		for (i = 0; i < pitchInfoSequenceArray.size(); i++) {
			PitchInfoSequence temp = pitchInfoSequenceArray.get(i);
			if (temp.visiblePitchInfo.id == id) {
				temp.isPlayed = true;
				break;
			}
		}
	}

	/**
	 * Plays a note from the PlayInternalPitch thread.
	 *
	 * @param pitch
	 * @param duration
	 * @param dynamic
	 * @param id
	 * @param isLastPitchInfoInGoodHitArray
	 *            only when true the note is removed from the notes to be hit
	 */
	public void playNote(int pitch, int duration, int dynamic, int id, boolean isLastPitchInfoInGoodHitArray) {
		mp.playPreLoaded(pitch, dynamic, duration);
		// Unless this is the sequence's last pitch in the pending queue, the note only sounds and
		// no queue is changed.
		if (isLastPitchInfoInGoodHitArray) {
			int i;
			synchronized (noteGoodHit) {
				for (i = 0; i < noteGoodHit.size(); i++) {// 从noteGoodHit中移除id的note
					if (noteGoodHit.get(i).id == id) {
						noteGoodHit.get(i).pitch = -1;
						noteGoodHit.get(i).id = -1;
						noteGoodHit.remove(i);
						int j;
						for (j = 0; j < noteShow.size(); j++) {// 从noteShow中移除id的note
							if (noteShow.get(j).id == id) {
								noteShow.remove(j);
							}
						}
						checkNext();
						checkMappedNote(pitch, id);
						fireNoteHit(pitch, id);
						break;
					}
				}
			}
			int j;
			for (j = 0; j < stopBy.size(); j++) {// 去除stopBy中的id
				if (stopBy.get(j) == id) {
					stopBy.remove(j);
					break;
				}
			}
			if (pause && stopBy.isEmpty()) {
				timerMoveForward();
			}
			if (noteGoodHit.isEmpty() && pause) {
				pause = false;
				stopBy.clear();
				timer.resume();
				fireResume();
			}
		}

	}

	public void playNote(int pitch, int duration, int dynamic) {
		mp.playPreLoaded(pitch, dynamic, duration);

		int i;
		// Removes the first pending note of this pitch in queue order, and that note alone from
		// noteShow.
		synchronized (noteGoodHit) {
			for (i = 0; i < noteGoodHit.size(); i++) {// 移除第一个该音高的note
				if (noteGoodHit.get(i).pitch == pitch) {
					int id = noteGoodHit.get(i).id;
					noteGoodHit.remove(i);
					// 去除同id的note
					int j;
					for (j = 0; j < noteShow.size(); j++) {
						if (noteShow.get(j).id == id) {
							noteShow.remove(j);
						}
					}
					checkNext();
					checkMappedNote(pitch, id);
					fireNoteHit(pitch, id);
					for (j = 0; j < stopBy.size(); j++) {// 去除stopBy中的id
						if (stopBy.get(j) == id) {
							stopBy.remove(j);
							break;
						}
					}
					if (pause && stopBy.isEmpty()) {
						timerMoveForward();
					}
					break;
				}
			}
		}

		if (noteGoodHit.isEmpty() && pause) {
			pause = false;
			stopBy.clear();
			timer.resume();
			fireResume();
		}
	}

	/**
	 * Notifies listeners that a note with pitch <code>pitch</code> has been
	 * hit, if it is the visible pitch of a sequence.
	 *
	 * @param pitch
	 *            The pitch of the note that was hit.
	 * @param id
	 *            The id of the note that was hit.
	 */
	void fireNoteHit(int pitch, int id) {
		long time = -1;
		// Ids below 0 have no recorded start time and report -1. Only the visible note of a
		// sequence notifies listeners.
		if (id >= 0) {
			time = startTimes[id];
		}
		if (pitch >= 0) {
			synchronized (pitchInfoSequenceArray) {
				for (int i = 0; i < pitchInfoSequenceArray.size(); i++) {
					PitchInfoSequence temp = pitchInfoSequenceArray.get(i);
					if (id != temp.getVisiblePitchInfo().id) {
						continue;
					}
					for (FenriVanListener mpl : listeners) {
						mpl.eventNoteHit(pitch, time);
					}
					break;
				}
			}
		}
	}

	/**
	 * Notifies listeners that a note with pitch <code>pitch</code> has been
	 * queued for hitting, or has been shown. Notes close to the previous
	 * visible note are grouped into its sequence instead.
	 *
	 * @param pitch
	 *            Pitch of the note being shown.
	 */
	void fireNoteShow(int pitch, int duration, int dynamic, int id, long absoluteStartTime) {
		startTimes[id] = absoluteStartTime;

		PitchInfo temp = new PitchInfo(pitch, duration, dynamic, id, absoluteStartTime);

		if (pitch >= 0) {
			synchronized (pitchInfoSequenceArray) {
				// A note opens a new sequence only if it starts at least internalTime *
				// rateForInternalTime after the previous sequence's visible note. Otherwise it
				// joins that sequence as an invisible pitch. With 200 and a rate of 1.5 the window
				// is 300: after a visible note at 1000, a note at 1250 joins it and a note at 1300
				// opens a new sequence. Only visible notes reach eventNoteShow.
				if (pitchInfoSequenceArray.isEmpty() || absoluteStartTime >= pitchInfoSequenceArray
						.get(pitchInfoSequenceArray.size() - 1).visiblePitchInfo.absoluteStartTime
								+ internalTime * rateForInternalTime) {
					pitchInfoSequenceArray.add(new PitchInfoSequence(temp));
					for (FenriVanListener mpl : listeners) {
						mpl.eventNoteShow(pitch, absoluteStartTime);
					}
				} else {
					pitchInfoSequenceArray.get(pitchInfoSequenceArray.size() - 1).addInvisiblePitch(temp);
				}
			}
		}
	}

	/**
	 * Tells the world that we've started playing.
	 */
	void fireStartPlay() {
		for (FenriVanListener mpl : listeners) {
			mpl.eventStartPlay();
		}
	}

	/**
	 * Tells the world that we're playing a note of pitch <code>pitch</code>,
	 * and lasting <code>duration</code> milliseconds.
	 *
	 * @param pitch
	 *            The pitch of the note being played.
	 * @param duration
	 *            The amount of time in milliseconds where the note is being
	 *            played.
	 */
	synchronized void fireNoteOn(int pitch, int duration, int dynamic, int id, long absoluteStartTime) {
		for (FenriVanListener mpl : listeners) {
			mpl.eventNoteOn(pitch, duration, absoluteStartTime);
		}

		// With auto on, a still-pending note is played here, and that removes it. If it is still
		// pending afterwards, playback blocks: its id joins stopBy and the timer pauses until it
		// is hit.
		boolean check = true;
		synchronized (noteGoodHit) {
			if (auto) {
				for (Hit h : noteGoodHit) {
					if (h.id == id) {
						autoPlayNote(pitch, duration, dynamic, id);
						break;
					}
				}
			}
			for (int i = 0; i < noteGoodHit.size(); i++) {
				if (noteGoodHit.get(i).id == id) {
					check = false;
				}
			}

			if (!check) {// 音仍待击打时暂停并等待
				pause = true;
				stopBy.add(id);
				timer.pause();
				fireBlocked(pitch, id);
				firePause();
			} else {
				checkMappedNote(pitch, id);
			}
		}
	}

	/**
	 * Tells the world that we've stopped (finished) playing a note of pitch
	 * <code>pitch</code>
	 *
	 * @param pitch
	 *            The pitch of the note being finished playing.
	 */
	void fireNoteOff(int pitch) {
		for (FenriVanListener mpl : listeners) {
			mpl.eventNoteOff(pitch);
		}
	}

	/**
	 * Tells the world that the playing has ended.
	 */
	void fireEnd() {
		timer.pause();
		timer = null;
		for (FenriVanListener mpl : listeners) {
			mpl.eventEnd();
		}
	}

	/**
	 * Tells the world that a note of pitch <code>pitch</code> has been hit in
	 * time, if it is the visible pitch of a sequence.
	 *
	 * @param pitch
	 *            The pitch of the note that was hit correctly.
	 * @param id
	 *            The id of the note that was hit.
	 */
	void fireGoodHit(int pitch, long absoluteStartTime, int id) {
		if (pitch >= 0) {
			synchronized (pitchInfoSequenceArray) {
				for (int i = 0; i < pitchInfoSequenceArray.size(); i++) {
					PitchInfoSequence temp = pitchInfoSequenceArray.get(i);
					if (id != temp.getVisiblePitchInfo().id) {
						continue;
					}
					for (FenriVanListener mpl : listeners) {
						mpl.eventGoodHit(pitch, absoluteStartTime);
					}
					break;
				}
			}
		}
	}

	/**
	 * Tells the world that we've paused the playing.
	 */
	void firePause() {
		for (FenriVanListener mpl : listeners) {
			mpl.eventPause();
		}
	}

	/**
	 * Tells the world that we've resumed the playing.
	 */
	void fireResume() {
		for (FenriVanListener mpl : listeners) {
			mpl.eventResume();
		}
	}

	/**
	 * Tells the world that we're blocked waiting for the user input.
	 */
	void fireBlocked(int pitch, int id) {
		long time = -1;
		if (id >= 0) {
			time = startTimes[id];
		}
		for (FenriVanListener mpl : listeners) {
			mpl.eventBlocked(pitch, time);
		}
	}

	/**
	 * Tells the world that the next block note has changed
	 *
	 * @param pitch
	 *            new pitch
	 */
	void fireNextChange(int pitch) {
		for (FenriVanListener mpl : listeners) {
			mpl.eventNextChange(pitch);
		}
	}

	/**
	 * Accessor for the delay parameter.
	 *
	 * @return The delay parameter.
	 */
	public int getDelay() {
		return delay;
	}

	private void setAllTimerTasks(double rate) {
		int lastTime = 0;
		// Ids and the rest count start again with each play of the loaded file.
		count = 0;
		restCount = 0;
		timer = new DelayableTimer(delay, goodHit, rate);
		for (NoteInfo n : noteArray) {
			if (n.pitch < 0) { // if note is rest
				// Rests get no id and no task. They are counted so getNoteArraySize can exclude
				// them.
				restCount++;
				continue;
			} else {
				// Start times are in beats. Multiplying by 1000 gives timer units, and the timer
				// receives the seconds-per-beat rate separately.
				int time = (int) (n.startTime * 1000.0);
				timer.add(new NoteTask(this, n.pitch, (int) (n.duration * 1000.0), n.dynamic, count, timer), time);
				count++;
				if (lastTime < time) {
					lastTime = time;
				}
			}
		}
		// The end task runs 100 ms after the last note.
		timer.add(new PlayEndTask(this, timer), lastTime + 100);

		// Indexed by note id. Ids run from 0 in noteArray order, skipping rests. The value -1
		// means that id's show time has not been recorded yet.
		startTimes = new long[noteArray.size() * 5];
		for (int i = 0; i < startTimes.length; i++) {
			startTimes[i] = -1;
		}
		// Started last: a note due at once is shown at once, and showing writes startTimes.
		timer.start();
	}

	private void delayChannel(int millsecond) {
		double lastStart = 0.0;
		double m = millsecond / 1000.0;
		int lastChannel = -1;
		for (NoteInfo ni : noteArray) {

			double curStart = ni.startTime;
			int curChannel = mapNote(ni.pitch);

			// Only adjacent notes are compared, so notes that share a start time must sit next to
			// each other in the sorted list. With millsecond 30, two notes at 2.0 on channel 0
			// become 2.0 and 2.03. A third note at 2.0 is compared with the shifted 2.03, so it
			// keeps 2.0. The list is not re-sorted after shifting.
			if (lastStart == curStart && lastChannel == curChannel) {
				curStart += m;
				ni.startTime = curStart;
			}

			lastStart = curStart;
			lastChannel = curChannel;

		}
	}

	/**
	 * Maps note along the channels 0-11.
	 *
	 * @param pitch
	 *            The pitch to be mapped.
	 */
	public static int mapNote(int pitch) {
		int i = 0;
		// Channel is the pitch class, with C at 0, for the piano range 21..108. For example, 21
		// maps to 9 and 60 maps to 0. Pitches outside the range, rests included, map to channel 0.
		if (pitch >= 21 && pitch <= 108) {
			if (pitch <= 23) {
				i = pitch + 9 - 21;
			} else {
				i = (pitch - 24) % 12;
			}
		}
		return i;
	}

	/**
	 * 判断是否id在可见列表中,在返回index,不在返回-1
	 * 
	 * @param id
	 * @return
	 */
	private int indexOfVisiblePitchId(int id) {
		synchronized (pitchInfoSequenceArray) {
			for (int i = 0; i < pitchInfoSequenceArray.size(); i++) {
				PitchInfoSequence piSequence = pitchInfoSequenceArray.get(i);
				if (id == piSequence.getVisiblePitchInfo().id) {
					return i;
				}
			}
			return -1;
		}
	}

	/**
	 * 单个mappedNote
	 * 
	 * @param channel
	 */
	public void playMappedNote(int channel) {
		if (channel < 0 || channel >= 12) {
			return;
		}
		List<Hit> mappedList = mappedNote.get(channel);

		PitchInfoSequence temp = null;
		synchronized (mappedList) {
			if (!mappedList.isEmpty()) {

				for (int i = 0; i < mappedList.size(); i++) {
					Hit hit = mappedList.get(i);
					// Only a hit whose id is the visible note of a sequence is used. Ids of
					// invisible notes are passed over.
					int index = indexOfVisiblePitchId(hit.id);
					if (index != -1) {// 范围中存在这个id就跳出循环使用该visiblePitch
						temp = pitchInfoSequenceArray.get(index);
						break;
					}
				}

			} else {
				// 获取lastNote的值,为该通道之前的最后一个值
				if (lastNote[channel] != null) {
					// The channel has nothing pending, so the last note cleared from it is
					// replayed. This overload removes the first pending note of that pitch.
					playNote(lastNote[channel].pitch, lastNote[channel].duration, lastNote[channel].dynamic);
				}

			}
		}
		if (temp != null) {
			// Runs on its own thread so the sleeps between grouped notes do not hold up the
			// caller.
			new PlayInternalPitch(temp).start();
		}

	}

	class PlayInternalPitch extends Thread {

		PitchInfoSequence pitchInfoSequence;

		public PlayInternalPitch(PitchInfoSequence pitchInfoSequence) {
			super();
			this.pitchInfoSequence = pitchInfoSequence;
			// Scoring runs on the caller's thread, before the thread starts, so it sees the queues
			// as they were when the channel was pressed.
			setIsAllPitchInNoteGoodHit(pitchInfoSequence);
			if (pitchInfoSequence.isAllPitchInNoteGoodHit) {

				synchronized (stopBy) {

					int q = 0;
					while (q < stopBy.size()) {
						if (isIdInPitchInfoSequence(stopBy.get(q), pitchInfoSequence)) {
							for (FenriVanListener mpl : listeners) {
								mpl.eventScore(mapNote(pitchInfoSequence.getVisiblePitchInfo().pitch),
										1 + pitchInfoSequence.invisiblePitchInfos.size(), true);
							}
							break;
						}
						q++;
					}

					// No blocked id belongs to this sequence. It scores double, without the flag,
					// only when it is the first sequence not yet played. Three notes score 3 or 6.
					if (q == stopBy.size()) {// 判断是否是第一个未播放的音

						for (q = 0; q < pitchInfoSequenceArray.size(); q++) {
							if (pitchInfoSequenceArray.get(q).isPlayed) {
								continue;
							} else {
								break;
							}
						}

						if (pitchInfoSequenceArray.get(q).getVisiblePitchInfo().id == pitchInfoSequence
								.getVisiblePitchInfo().id) {
							for (FenriVanListener mpl : listeners) {
								mpl.eventScore(mapNote(pitchInfoSequence.getVisiblePitchInfo().pitch),
										(1 + pitchInfoSequence.invisiblePitchInfos.size()) * 2, false);
							}
						} else {
							for (FenriVanListener mpl : listeners) {
								mpl.eventScore(mapNote(pitchInfoSequence.getVisiblePitchInfo().pitch),
										1 + pitchInfoSequence.invisiblePitchInfos.size(), true);
							}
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
			playNote(visiblePitchInfo.pitch, visiblePitchInfo.duration, visiblePitchInfo.dynamic, visiblePitchInfo.id,
					pitchInfoSequence.isAllPitchInNoteGoodHit);

			// 依次播放invisible的音
			for (int i = 0; i < pitchInfoSequence.invisiblePitchInfos.size(); i++) {

				PitchInfo tempInvisiblePitchInfo = pitchInfoSequence.invisiblePitchInfos.get(i);
				long secondTime = tempInvisiblePitchInfo.absoluteStartTime;
				double d = secondTime - firstTime;

				try {
					long time = (long) (d * rate);
					if (time < 0) {
						time = 0;
					}
					Thread.sleep(time);
					playNote(tempInvisiblePitchInfo.pitch, tempInvisiblePitchInfo.duration,
							tempInvisiblePitchInfo.dynamic, tempInvisiblePitchInfo.id,
							pitchInfoSequence.isAllPitchInNoteGoodHit);
					// Each gap is measured from the previous note in the group, not from the
					// visible note.
					firstTime = secondTime;
				} catch (InterruptedException e) {
					System.out.println("PlayInternalPitch thread eception");
					e.printStackTrace();
				}

			}
			// A sequence is dropped only when all its notes were pending. Otherwise it stays, and
			// later presses can find it again.
			if (pitchInfoSequence.isAllPitchInNoteGoodHit) {
				int id = pitchInfoSequence.getVisiblePitchInfo().id;
				synchronized (pitchInfoSequenceArray) {
					for (int m = 0; m < pitchInfoSequenceArray.size(); m++) {
						if (pitchInfoSequenceArray.get(m).getVisiblePitchInfo().id == id) {
							pitchInfoSequenceArray.remove(m);
						}
					}
				}
			}
		}

	}

	/**
	 * pitchInfoSequence整体逻辑判断 在noteGoodHit中？
	 *
	 * @param pitchInfoSequence
	 */
	private void setIsAllPitchInNoteGoodHit(PitchInfoSequence pitchInfoSequence) {
		synchronized (noteGoodHit) {
			// The flag is set only when the visible id and every invisible id are still pending.
			// It is never reset to false here.
			if (pitchInfoSequence.invisiblePitchInfos.isEmpty()) {
				for (int i = 0; i < noteGoodHit.size(); i++) {
					if (pitchInfoSequence.visiblePitchInfo.id == noteGoodHit.get(i).id) {// visiblePitchInfo in
																							// noteGoodHit?
						pitchInfoSequence.isAllPitchInNoteGoodHit = true;
						break;
					}
				}
			} else {
				int m = 0;
				while (m < noteGoodHit.size()) {
					if (pitchInfoSequence.visiblePitchInfo.id == noteGoodHit.get(m).id) {
						break;
					} else {
						m++;
						continue;
					}
				}
				if (m != noteGoodHit.size()) {
					int index = 0;
					while (index < pitchInfoSequence.invisiblePitchInfos.size()) {
						int tempInvisiblePitchInfoId = pitchInfoSequence.invisiblePitchInfos.get(index).id;
						if (isInNoteGoodHit(tempInvisiblePitchInfoId)) {
							index++;
						} else {
							break;
						}
					}
					if (index == pitchInfoSequence.invisiblePitchInfos.size()) {
						pitchInfoSequence.isAllPitchInNoteGoodHit = true;
					}
					return;
				}
			}
		}
	}

	/**
	 * 判断是否id在noteGoodHit中
	 * 
	 * @param id
	 * @return
	 */
	private boolean isInNoteGoodHit(int id) {
		synchronized (noteGoodHit) {
			for (int i = 0; i < noteGoodHit.size(); i++) {
				if (id == noteGoodHit.get(i).id) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * 判断id是否在pitchInfoSequence中
	 * 
	 * @param id
	 * @param pitchInfoSequence
	 * @return
	 */
	private boolean isIdInPitchInfoSequence(int id, PitchInfoSequence pitchInfoSequence) {
		if (id == pitchInfoSequence.getVisiblePitchInfo().id) {
			return true;
		} else {
			for (int i = 0; i < pitchInfoSequence.invisiblePitchInfos.size(); i++) {
				if (id == pitchInfoSequence.invisiblePitchInfos.get(i).id) {
					return true;
				} else {
					continue;
				}
			}
			return false;
		}
	}

	/**
	 * 检查mappedNote
	 * 
	 * @param pitch
	 * @param id
	 */
	public void checkMappedNote(int pitch, int id) {
		synchronized (mappedNote) {
			int n = mapNote(pitch);
			List<Hit> mappedList = mappedNote.get(n);
			int j = 0;
			while (j < mappedList.size()) {
				if (mappedList.get(j).id == id) {
					Hit h = mappedList.remove(j);
					// Remembers the last hit removed when the channel empties, for playMappedNote
					// to replay.
					if (mappedList.isEmpty()) {
						lastNote[n] = h;
					}
					break;
				} else {
					j++;
					continue;
				}
			}
		}
	}

	/**
	 * print for debug
	 */
	public void printLog() {
		System.out.println("noteGoodHit:");
		String s = "";
		for (Hit h : noteGoodHit) {
			s += "pitch = " + h.pitch + " duration = " + h.duration + " dynamic = " + h.dynamic + " id = " + h.id
					+ "\n";
		}
		System.out.println(s);
		System.out.println("stopBy:");
		s = "";
		for (Integer id : stopBy) {
			s += "id = " + id + "\n";
		}
		System.out.println(s);
		for (int i = 0; i < 12; i++) {
			System.out.println("mappedNote " + i + ":");
			s = "";
			for (Hit h : mappedNote.get(i)) {
				s += "pitch = " + h.pitch + " duration = " + h.duration + " dynamic = " + h.dynamic + " id = " + h.id
						+ "\n";
			}
			System.out.println(s);
		}
	}

	/**
	 * get specific notes by channel
	 * 
	 * @param channel
	 * @return List<Hit>
	 */
	public List<Hit> getMappedNote(int channel) {
		// Returns the live list, not a copy. Channels outside 0..11 give null.
		if (channel >= 0 && channel < 12) {
			return mappedNote.get(channel);
		}
		return null;
	}

	private void checkNext() {
		Hit next = null;
		if (!noteShow.isEmpty()) {
			next = noteShow.get(0);
		}
		// Compared by reference. When nothing is shown, listeners get -1.
		if (lastNext != next) {
			lastNext = next;
			if (lastNext != null) {
				fireNextChange(lastNext.pitch);
			} else {
				fireNextChange(-1);
			}
		}
	}

	public void setInstrument(int instrument) {
		// If playback was already paused and nothing blocks, the first call does nothing and the
		// second resumes, so this unpauses it.
		setPause(true);
		mp.setInstrument(instrument);
		setPause(false);
	}

	/**
	 * get notes count, exclude rest
	 * 
	 * @return
	 */
	public int getNoteArraySize() {
		return noteArray.size() - restCount;
	}

	public int getListenersSize() {
		return listeners.size();
	}
}
