package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

/** Stand-in for ExoPlayer 2.5's AdaptiveTrackSelection: only its factory is used. */
public final class AdaptiveTrackSelection {

    public static final class Factory implements TrackSelection.Factory {

        /**
         * Ignores the meter; ExoPlayer's uses it.
         */
        public Factory(BandwidthMeter bandwidthMeter) {
        }
    }
}
