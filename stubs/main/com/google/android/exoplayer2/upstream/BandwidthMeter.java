package com.google.android.exoplayer2.upstream;

/** Stand-in for ExoPlayer 2.5's BandwidthMeter. */
public interface BandwidthMeter {
}
