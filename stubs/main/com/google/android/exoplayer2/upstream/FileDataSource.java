package com.google.android.exoplayer2.upstream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/** Stand-in for ExoPlayer 2.5's FileDataSource: reads the file at the URI's path. */
public final class FileDataSource implements DataSource {

    private RandomAccessFile file;

    @Override
    public long open(DataSpec dataSpec) throws FileDataSourceException {
        // Reads from the file's start to its end, without ExoPlayer's seek to a spec position,
        // which DataSpec here lacks.
        close();
        String path = dataSpec.uri.getPath();
        try {
            if (path == null) {
                throw new FileNotFoundException(dataSpec.uri.toString());
            }
            file = new RandomAccessFile(path, "r");
            return file.length();
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws FileDataSourceException {
        try {
            return file.read(buffer, offset, readLength);
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        }
    }

    @Override
    public void close() throws FileDataSourceException {
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        } finally {
            file = null;
        }
    }

    public static class FileDataSourceException extends IOException {

        public FileDataSourceException(IOException cause) {
            super(cause);
        }
    }
}
