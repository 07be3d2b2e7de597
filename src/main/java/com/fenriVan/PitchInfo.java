/*
 * A Hit that also carries its absolute start time.
 */
package com.fenriVan;

public class PitchInfo extends Hit {
    long absoluteStartTime = -1;
    public PitchInfo(int p, int d, int dy, int i, long time) {
        super(p, d, dy, i);
        absoluteStartTime = time;
    }
}
