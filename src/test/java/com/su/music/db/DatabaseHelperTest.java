/*
 * Runs DatabaseHelper on Robolectric's application context. History keeps one row per song, counts
 * replays, and sorts by last play time either way or by play count. Re-adding a favorite updates
 * its stored fields and moves it to the top.
 */
package com.su.music.db;

import static org.junit.Assert.assertEquals;

import com.su.music.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    // addTime and playTime come from the wall clock, so the inserts are a few real milliseconds apart.
    @Test
    public void historyCountsRepeatsAndSortsAndFavoriteReAddMovesToTop() throws Exception {
        DatabaseHelper database = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // 100001 is added twice, so history holds three distinct songs. The sleeps keep the
        // timestamps distinct, which makes the time orders certain.
        for (String id : new String[]{"100001", "100002", "100001", "100003"}) {
            database.addHistory(song(id, "晚风信笺"));
            Thread.sleep(3);
        }
        // The default order is newest last play first. 100003 came last; 100001 was replayed
        // third, so it beats 100002, which was added second.
        assertEquals(Arrays.asList("100003", "100001", "100002"), ids(database.getHistory(null)));
        assertEquals(Arrays.asList("100002", "100001", "100003"), ids(database.getHistory("time-asc")));
        // "freq" puts the replayed song first, and its playCount of 2 shows that the repeat was
        // counted rather than stored as a second row.
        Song mostPlayed = database.getHistory("freq").get(0);
        assertEquals("100001", mostPlayed.id);
        assertEquals(2, mostPlayed.playCount);

        database.addFavorite(song("100001", "旧名"));
        Thread.sleep(3);
        database.addFavorite(song("100002", "雨后晴空"));
        Thread.sleep(3);
        // Re-adding 100001 with a new name and album updates the stored row instead of duplicating
        // it. Being the latest add, it moves ahead of 100002.
        Song renamed = song("100001", "晚风信笺");
        renamed.album = "星河之歌";
        database.addFavorite(renamed);
        List<Song> favorites = database.getFavorites();
        assertEquals(Arrays.asList("100001", "100002"), ids(favorites));
        assertEquals("晚风信笺", favorites.get(0).name);
        assertEquals("星河之歌", favorites.get(0).album);
    }

    private static Song song(String id, String name) {
        Song song = new Song();
        song.id = id;
        song.name = name;
        return song;
    }

    private static List<String> ids(List<Song> songs) {
        List<String> ids = new ArrayList<>();
        for (Song song : songs) ids.add(song.id);
        return ids;
    }
}
