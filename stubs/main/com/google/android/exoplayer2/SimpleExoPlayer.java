package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/** Stand-in for ExoPlayer 2.5's SimpleExoPlayer: reads the source, times WAV audio, makes no sound. */
public class SimpleExoPlayer {

    // Unknown duration. Not C.TIME_UNSET (Long.MIN_VALUE + 1), which the callers' (int) cast turns into 1.
    private static final long TIME_UNSET = -1L;
    private static final int STATE = 0;
    private static final int TIMELINE = 1;
    private static final int DISCONTINUITY = 2;
    private static final int ERROR = 3;

    /**
     * Every event is posted to the main looper, whichever thread built the player; ExoPlayer uses
     * the creating thread's looper when it has one.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new ArrayList<>();
    private int state = Player.STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = TIME_UNSET;
    private long positionMs;
    private long positionAt;
    private int bufferedPercentage;
    private int loads;

    private final Runnable endCheck = new Runnable() {
        @Override
        public void run() {
            if (running() && getCurrentPosition() >= durationMs) {
                setState(Player.STATE_ENDED);
            } else {
                scheduleEnd();
            }
        }
    };

    SimpleExoPlayer() {
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    /**
     * Takes only an ExtractorMediaSource and reads the whole resource into memory on a new thread,
     * where ExoPlayer streams from any MediaSource.
     */
    public void prepare(MediaSource mediaSource) {
        final ExtractorMediaSource source = (ExtractorMediaSource) mediaSource;
        final int load = ++loads;
        durationMs = TIME_UNSET;
        bufferedPercentage = 0;
        positionMs = 0;
        setState(Player.STATE_BUFFERING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                long length = TIME_UNSET;
                IOException error = null;
                DataSource dataSource = source.dataSourceFactory.createDataSource();
                try {
                    dataSource.open(new DataSpec(source.uri));
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = dataSource.read(buffer, 0, buffer.length)) != -1) {
                        bytes.write(buffer, 0, read);
                    }
                    length = wavLength(bytes.toByteArray());
                } catch (IOException e) {
                    error = e;
                } finally {
                    try {
                        dataSource.close();
                    } catch (IOException ignored) {
                    }
                }
                final long loadedMs = length;
                final IOException loadError = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loaded(load, loadedMs, loadError);
                    }
                });
            }
        }).start();
    }

    private void loaded(int load, long length, IOException error) {
        if (load != loads) {
            return;
        }
        if (error != null) {
            tell(ERROR, new ExoPlaybackException(error));
            setState(Player.STATE_IDLE);
            return;
        }
        durationMs = length;
        // Jumps from 0 to 100 on load, where ExoPlayer's percentage grows as it buffers.
        bufferedPercentage = 100;
        // Only a duration AudioSystem could parse raises onTimelineChanged, with an empty Timeline
        // and a null manifest; ExoPlayer reports a real timeline for any source.
        if (durationMs != TIME_UNSET) {
            tell(TIMELINE, null);
        }
        setState(Player.STATE_READY);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            positionMs = getCurrentPosition();
            positionAt = SystemClock.uptimeMillis();
            this.playWhenReady = playWhenReady;
            tell(STATE, null);
            scheduleEnd();
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void seekTo(long positionMs) {
        this.positionMs = Math.max(0, durationMs != TIME_UNSET ? Math.min(positionMs, durationMs) : positionMs);
        positionAt = SystemClock.uptimeMillis();
        tell(DISCONTINUITY, null);
        if (state == Player.STATE_ENDED && this.positionMs < durationMs) {
            setState(Player.STATE_READY);
        } else {
            scheduleEnd();
        }
    }

    // Drops a load still running, the end check and any queued events; no listener hears from it again.
    public void release() {
        loads++;
        listeners.clear();
        handler.removeCallbacksAndMessages(null);
    }

    public int getPlaybackState() {
        return state;
    }

    public long getDuration() {
        return durationMs;
    }

    public int getBufferedPercentage() {
        return bufferedPercentage;
    }

    /**
     * Advances by the uptime clock, not by audio played.
     */
    public long getCurrentPosition() {
        long position = positionMs;
        if (running()) {
            position += SystemClock.uptimeMillis() - positionAt;
        }
        return durationMs != TIME_UNSET ? Math.min(position, durationMs) : position;
    }

    private boolean running() {
        return playWhenReady && state == Player.STATE_READY;
    }

    private void setState(int state) {
        positionMs = getCurrentPosition();
        positionAt = SystemClock.uptimeMillis();
        this.state = state;
        tell(STATE, null);
        scheduleEnd();
    }

    // Wakes up on the main looper when a known end should be reached; endCheck checks again there.
    private void scheduleEnd() {
        handler.removeCallbacks(endCheck);
        if (running() && durationMs != TIME_UNSET) {
            handler.postAtTime(endCheck, positionAt + durationMs - positionMs);
        }
    }

    /**
     * Never sends onTracksChanged, onLoadingChanged, onRepeatModeChanged or
     * onPlaybackParametersChanged, which ExoPlayer does.
     */
    private void tell(final int what, final ExoPlaybackException error) {
        final boolean playing = playWhenReady;
        final int playbackState = state;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener listener : new ArrayList<>(listeners)) {
                    if (what == STATE) {
                        listener.onPlayerStateChanged(playing, playbackState);
                    } else if (what == TIMELINE) {
                        listener.onTimelineChanged(new Timeline(), null);
                    } else if (what == DISCONTINUITY) {
                        listener.onPositionDiscontinuity();
                    } else {
                        listener.onPlayerError(error);
                    }
                }
            }
        });
    }

    private static long wavLength(byte[] bytes) {
        try {
            AudioInputStream audio = AudioSystem.getAudioInputStream(new ByteArrayInputStream(bytes));
            long frames = audio.getFrameLength();
            float rate = audio.getFormat().getFrameRate();
            return frames >= 0 && rate > 0 ? (long) (frames * 1000.0 / rate) : TIME_UNSET;
        } catch (UnsupportedAudioFileException | IOException e) {
            return TIME_UNSET;
        }
    }
}
