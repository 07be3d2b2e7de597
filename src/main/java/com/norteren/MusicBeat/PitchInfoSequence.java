/*
 * Pairs one visible PitchInfo with any number of invisible ones added after it; both flags start
 * false and this class never changes them.
 */
package com.norteren.MusicBeat;

import java.util.ArrayList;

public class PitchInfoSequence {
	
	PitchInfo visiblePitchInfo;
	ArrayList<PitchInfo> invisiblePitchInfos;
	boolean isAllPitchInNoteGoodHit = false;
	boolean isPlayed = false;

	public PitchInfoSequence(PitchInfo visiblePitchInfo) {
		super();
		this.visiblePitchInfo = visiblePitchInfo;
		invisiblePitchInfos = new ArrayList<PitchInfo>();
	}
	
	public void addInvisiblePitch(PitchInfo invisiblePitchInfo) {
		invisiblePitchInfos.add(invisiblePitchInfo);
	}
	
	public PitchInfo getVisiblePitchInfo() {
		return visiblePitchInfo;
	}
}
