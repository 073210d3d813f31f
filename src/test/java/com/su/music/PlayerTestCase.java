/*
 * Shared setup and helpers for Robolectric tests that reach PlayerManager. Before each test
 * animations are switched off, and after each test the singleton is released and its static field
 * cleared through reflection. Subclasses get the player through player(), read the URI its
 * ExoPlayer is playing with playingUri, and build bare Song lists with songs().
 */
package com.su.music;

import android.animation.ValueAnimator;
import android.net.Uri;

import com.google.android.exoplayer2.ExoPlayer;
import com.su.music.model.Song;
import com.su.music.player.PlayerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the tests that reach PlayerManager. It is a process-wide singleton, so each test
 * releases it and the next starts fresh; audio plays at its real rate (RealRateAudioTrack).
 * ExoPlayer is instrumented so that its System.nanoTime reads, from which it extrapolates the
 * playback position, follow Robolectric's clock as its other time reads do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealRateAudioTrack.class, instrumentedPackages = "com.google.android.exoplayer2")
public abstract class PlayerTestCase {

    @Before
    public void animationsOff() {
        // Each frame moves Robolectric's clock on, so an endless animation (the cover spin, the
        // level meter) would run the clock away; with animations off they end at once.
        ValueAnimator.setDurationScale(0f);
    }

    @After
    public void releasePlayer() throws Exception {
        // The field is private, so it is read by reflection. release() runs on the live manager
        // before the reference is dropped, and nulling the field keeps the next test from reusing
        // this test's manager.
        Field instance = PlayerManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        PlayerManager manager = (PlayerManager) instance.get(null);
        if (manager != null) manager.release();
        instance.set(null, null);
    }

    protected static PlayerManager player() {
        return PlayerManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The address that PlayerManager's ExoPlayer is playing. */
    protected static Uri playingUri(PlayerManager manager) throws Exception {
        Field field = PlayerManager.class.getDeclaredField("player");
        field.setAccessible(true);
        // Throws NullPointerException if nothing has been given to the player yet, because
        // getCurrentMediaItem returns null then.
        return ((ExoPlayer) field.get(manager)).getCurrentMediaItem().localConfiguration.uri;
    }

    /** Songs of the stand-in's catalog, by id. */
    protected static List<Song> songs(String... ids) {
        // Each song gets only an id and the name "song <id>". For example, songs("7") yields id
        // "7" and name "song 7"; every other field stays null or zero.
        List<Song> songs = new ArrayList<>();
        for (String id : ids) {
            Song song = new Song();
            song.id = id;
            song.name = "song " + id;
            songs.add(song);
        }
        return songs;
    }
}
