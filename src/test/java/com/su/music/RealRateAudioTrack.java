/*
 * Shadows AudioTrack so the reported head position grows with Robolectric's uptime clock at the
 * track's sample rate. The position is capped at the frames the base shadow counts as written.
 * Elapsed play time is added to playedFrames between play() and the first read after the track
 * stops playing.
 */
package com.su.music;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's AudioTrack counts each written frame as played at once, so a song would play out
 * in no time. A device plays them at the sample rate: here the head position follows Robolectric's
 * clock while the track plays.
 */
@Implements(AudioTrack.class)
public class RealRateAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long playedFrames;
    private long playingSinceMs = -1;

    @Implementation
    @Override
    protected void play() {
        super.play();
        // Starts a playing stretch. Its frames are counted from this clock reading.
        playingSinceMs = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        // Flushing discards buffered audio, so the count restarts at zero. While playing, the time
        // origin also moves to now, so time before the flush is not counted again.
        playedFrames = 0;
        if (playingSinceMs >= 0) playingSinceMs = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        long written = super.getPlaybackHeadPosition();
        long frames = playedFrames;
        if (playingSinceMs >= 0) {
            // Frames played since the stretch began: at 44100 Hz, 500 ms of clock adds 500 * 44100
            // / 1000 = 22050 frames.
            frames += (SystemClock.uptimeMillis() - playingSinceMs) * track.getSampleRate() / 1000;
            // The first read after the track stops playing folds the elapsed frames into
            // playedFrames and ends the stretch. After that, clock time while paused adds nothing.
            if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                playedFrames = Math.min(frames, written);
                playingSinceMs = -1;
            }
        }
        // The position can never pass what was written, so a track that runs out of data stalls
        // instead of running ahead.
        return (int) Math.min(frames, written);
    }
}
