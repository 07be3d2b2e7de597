/*
 * Stand-in for the MIDI synthesizer, which is a device and is not rebuilt here. It keeps the
 * state the callers set and prints each call; it makes no sound.
 */
package com.midiPlayer;

public class MidiPlayer {

	private static MidiPlayer instance = null;

	private String soundBank = null;
	private int instrument = 0;
	private String midiPath = null;
	private boolean midiPlaying = false;

	public static synchronized MidiPlayer getInstance() {
		if (instance == null) {
			instance = new MidiPlayer();
		}
		return instance;
	}

	public void start(String soundBankPath) {
		soundBank = soundBankPath;
		System.out.println("MidiPlayer.start " + soundBankPath);
	}

	public void loadAll(int instrument, int mode) {
		this.instrument = instrument;
		System.out.println("MidiPlayer.loadAll instrument " + instrument + " mode " + mode);
	}

	public void setInstrument(int instrument) {
		this.instrument = instrument;
		System.out.println("MidiPlayer.setInstrument " + instrument);
	}

	public void playPreLoaded(int pitch, int dynamic, int duration) {
		System.out.println("MidiPlayer.playPreLoaded pitch " + pitch + " dynamic " + dynamic + " duration " + duration
				+ " instrument " + instrument);
	}

	public void stop() {
		midiPlaying = false;
		soundBank = null;
		System.out.println("MidiPlayer.stop");
	}

	public void loadMidi(String path) {
		midiPath = path;
		midiPlaying = false;
		System.out.println("MidiPlayer.loadMidi " + path);
	}

	public void playMidi() {
		midiPlaying = midiPath != null;
		System.out.println("MidiPlayer.playMidi " + midiPath);
	}

	/**
	 * Each call flips the loaded MIDI file between paused and playing.
	 */
	public void pauseMidi() {
		if (midiPath != null) {
			midiPlaying = !midiPlaying;
		}
		System.out.println("MidiPlayer.pauseMidi playing " + midiPlaying);
	}

	public void releaseMidi() {
		midiPath = null;
		midiPlaying = false;
		System.out.println("MidiPlayer.releaseMidi");
	}

	public String getSoundBank() {
		return soundBank;
	}

	public int getInstrument() {
		return instrument;
	}

	public String getMidiPath() {
		return midiPath;
	}

	public boolean isMidiPlaying() {
		return midiPlaying;
	}
}
