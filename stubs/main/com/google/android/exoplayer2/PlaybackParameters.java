package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer 2.5's PlaybackParameters (never changed here). */
public final class PlaybackParameters {
}
