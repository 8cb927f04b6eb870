// Stand-in for the maker's segment record (com.briridor.common.manifeststream), which is not
// available here: a segment's 1-based index, URL, duration and byte range (-1 = none).
package com.briridor.common.manifeststream;

public class SegmentInfoBase {
    private final int index;
    private final String segmentUrl;
    private final float duration;
    private final int byteRangeStart;
    private final int byteRangeLength;

    public SegmentInfoBase(int index, String segmentUrl, float duration, int byteRangeStart, int byteRangeLength) {
        this.index = index;
        this.segmentUrl = segmentUrl;
        this.duration = duration;
        this.byteRangeStart = byteRangeStart;
        this.byteRangeLength = byteRangeLength;
    }

    public int getIndex() {
        return index;
    }

    public String getSegmentUrl() {
        return segmentUrl;
    }

    public float getDuration() {
        return duration;
    }

    public int getByteRangeStart() {
        return byteRangeStart;
    }

    public int getByteRangeLength() {
        return byteRangeLength;
    }
}
