// Stand-in for the maker's SegmentTimelineElement (com.briridor.common.internal.dashparser), which is not
// available here. One segment of an MPD SegmentTimeline: start time and duration in timescale units.
package com.briridor.common.internal.dashparser

class SegmentTimelineElement(val startTime: Long, val duration: Long)
