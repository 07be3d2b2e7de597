/*
 * Groups one visible PitchInfo with a growing list of invisible ones added through
 * addInvisiblePitch; the two boolean flags start false, and nothing in this class changes them.
 */
package com.fenriVan;

import java.util.ArrayList;

public class PitchInfoSequence {
    PitchInfo visiblePitchInfo;
    ArrayList<PitchInfo> invisiblePitchInfos;
    boolean isAllPitchInNoteGoodHit = false;
    boolean isPlayed = false;

    public PitchInfoSequence(PitchInfo visiblePitchInfo){
        this.visiblePitchInfo = visiblePitchInfo;
        invisiblePitchInfos = new ArrayList<>();
    }

    public void addInvisiblePitch(PitchInfo invisiblePitchInfo){
        invisiblePitchInfos.add(invisiblePitchInfo);
    }

    public PitchInfo getVisiblePitchInfo(){
        return visiblePitchInfo;
    }
}
