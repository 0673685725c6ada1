package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer 2.5's Timeline: only marks that the duration became known. */
public final class Timeline {
}
