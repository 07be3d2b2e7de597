package com.norteren.MusicBeat;

/**
 * A Hit with a start time, where -1 means unset. Equality is still by id only.
 */
public class PitchInfo extends Hit{
	
	long absoluteStartTime = -1; // start time from the beginning of playing the song, -1 indicates not initialized

	public PitchInfo(int pitch, int duration, int dynamic, int id, long absoluteStartTime) {
		super(pitch, duration, dynamic, id);
		this.absoluteStartTime = absoluteStartTime;
	}
}
