package com.google.android.exoplayer2.trackselection;

/** Stand-in for ExoPlayer 2.5's DefaultTrackSelector (there is one audio track to play). */
public final class DefaultTrackSelector implements TrackSelector {

    /**
     * Ignores the factory, unlike ExoPlayer.
     */
    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
