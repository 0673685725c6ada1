/*
 * Lacks getUri, which ExoPlayer's DataSource declares.
 */
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

/** Stand-in for ExoPlayer 2.5's DataSource: open, read (-1 at the end), close. */
public interface DataSource {

    long open(DataSpec dataSpec) throws IOException;

    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close() throws IOException;

    interface Factory {

        DataSource createDataSource();
    }
}
