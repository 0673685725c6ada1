package com.google.android.exoplayer2.trackselection;

/** Stand-in for ExoPlayer 2.5's TrackSelectionArray (never reported here). */
public final class TrackSelectionArray {
}
