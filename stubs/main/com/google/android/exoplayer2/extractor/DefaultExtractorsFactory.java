package com.google.android.exoplayer2.extractor;

/** Stand-in for ExoPlayer 2.5's DefaultExtractorsFactory (the player reads WAV itself). */
public final class DefaultExtractorsFactory implements ExtractorsFactory {
}
