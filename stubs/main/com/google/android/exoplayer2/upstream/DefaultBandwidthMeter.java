package com.google.android.exoplayer2.upstream;

/** Stand-in for ExoPlayer 2.5's DefaultBandwidthMeter (measures nothing). */
public final class DefaultBandwidthMeter implements BandwidthMeter {
}
