package com.google.android.exoplayer2;

/** Stand-in for ExoPlayer 2.5's ExoPlaybackException: a failure to load the source. */
public final class ExoPlaybackException extends Exception {

    /**
     * Keeps no error type, unlike ExoPlayer's.
     */
    ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
