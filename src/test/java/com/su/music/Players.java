package com.su.music;

import com.su.music.model.Song;
import com.su.music.player.PlayerManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** PlayerManager is a process-wide singleton: tests that play release it so the next starts fresh. */
public final class Players {
    private Players() {
    }

    public static PlayerManager get() {
        return PlayerManager.getInstance(RuntimeEnvironment.getApplication());
    }

    public static void reset() throws Exception {
        Field instance = PlayerManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        PlayerManager manager = (PlayerManager) instance.get(null);
        if (manager != null) manager.release();
        instance.set(null, null);
    }

    /** Songs of the stand-in's catalog, by id. */
    public static List<Song> songs(String... ids) {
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
