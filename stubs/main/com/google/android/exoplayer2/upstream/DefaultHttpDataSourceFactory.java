package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Stand-in for ExoPlayer 2.5's DefaultHttpDataSourceFactory: GETs over HttpURLConnection. */
public final class DefaultHttpDataSourceFactory implements DataSource.Factory {

    private final String userAgent;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;

    /**
     * The listener is ignored; ExoPlayer's reports transfers to it.
     */
    public DefaultHttpDataSourceFactory(String userAgent, BandwidthMeter listener, int connectTimeoutMillis,
                                        int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            private HttpURLConnection connection;
            private InputStream in;

            @Override
            public long open(DataSpec dataSpec) throws IOException {
                URL url = new URL(dataSpec.uri.toString());
                // Follows at most 5 cross-protocol redirects, where ExoPlayer allows 20.
                for (int redirects = 0; ; redirects++) {
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("User-Agent", userAgent);
                    connection.setConnectTimeout(connectTimeoutMillis);
                    connection.setReadTimeout(readTimeoutMillis);
                    int code = connection.getResponseCode();
                    String location = connection.getHeaderField("Location");
                    // Same-protocol redirects are followed by the connection; http <-> https ones here.
                    if (code >= 300 && code < 400 && location != null && allowCrossProtocolRedirects && redirects < 5) {
                        connection.disconnect();
                        url = new URL(url, location);
                    } else if (code >= 400) {
                        close();
                        throw new IOException("HTTP " + code + ": " + url);
                    } else {
                        in = connection.getInputStream();
                        return connection.getContentLength();
                    }
                }
            }

            @Override
            public int read(byte[] buffer, int offset, int readLength) throws IOException {
                return in.read(buffer, offset, readLength);
            }

            @Override
            public void close() throws IOException {
                try {
                    if (in != null) {
                        in.close();
                    }
                } finally {
                    in = null;
                    if (connection != null) {
                        connection.disconnect();
                        connection = null;
                    }
                }
            }
        };
    }
}
