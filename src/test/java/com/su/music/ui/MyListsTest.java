/*
 * Seeds the database with two favourites, two history entries and two downloads, added in two
 * batches, then opens each list from MainActivity's Mine tab and checks it as a SongListActivity.
 * For each list the test checks newest-first order, deletes the top row with a long click and
 * confirmation, and clears the rest with the clear button, checking the screen and the table after
 * each step. For favourites it also plays from a row. The helpers take the next recorded activity
 * start, confirm the latest dialog, and read laid-out RecyclerView rows; each one idles the main
 * looper so posted work runs before the checks.
 */
package com.su.music.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.su.music.PlayerTestCase;
import com.su.music.R;
import com.su.music.db.DatabaseHelper;
import com.su.music.model.Song;
import com.su.music.player.PlayerManager;
import com.su.music.util.PrefsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

public class MyListsTest extends PlayerTestCase {

    @Test
    public void mineEntriesOpenStoredListsThatPlayDeleteAndClear() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DatabaseHelper database = new DatabaseHelper(app);
        database.addFavorite(song("100001", "晚风信笺"));
        database.addHistory(song("100003", "旧城灯火"));
        database.addDownload(song("100002", "雨后晴空"), "http://music-api.example/a.wav", "standard");
        // The pause puts the second batch at a later time than the first, so the newest-first
        // order the test expects is fixed rather than left to ties.
        Thread.sleep(3);
        database.addFavorite(song("100002", "雨后晴空"));
        database.addHistory(song("100001", "晚风信笺"));
        database.addDownload(song("100003", "旧城灯火"), "http://music-api.example/b.wav", "standard");
        // Keeps the update dialog (its own job) from arriving among this test's dialogs.
        new PrefsManager(app).setAutoCheckUpdate(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The card on the Mine screen opens the favourites list directly, before any tab switch.
        main.findViewById(R.id.btnMineCard).performClick();
        assertEquals("favorites", nextStarted(SongListActivity.class).getStringExtra("type"));
        // Switching to the Mine tab and idling lets the fragment transaction finish, so the menu
        // entries below can be found and clicked.
        main.findViewById(R.id.navMine).performClick();
        idle();

        int[] entries = {R.id.menuFavorite, R.id.menuHistory, R.id.menuDownload};
        String[] types = {"favorites", "history", "downloads"};
        // Suppliers query the table each time they are called, so the checks see the database
        // after each delete and clear, not a snapshot.
        List<Supplier<List<Song>>> tables = Arrays.asList(database::getFavorites,
                () -> database.getHistory(null), () -> database.getDownloads(null));
        // Expected names per list, newest first: for history, the second batch added 晚风信笺, so it
        // leads and 旧城灯火 follows.
        String[][] newestFirst = {{"雨后晴空", "晚风信笺"}, {"晚风信笺", "旧城灯火"}, {"旧城灯火", "雨后晴空"}};
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            Intent intent = nextStarted(SongListActivity.class);
            assertEquals(types[i], intent.getStringExtra("type"));
            // Robolectric only records the start, so the list screen is built from that recorded
            // intent to run with the same "type" extra.
            SongListActivity list = Robolectric.buildActivity(SongListActivity.class, intent).setup().get();
            assertEquals(View.VISIBLE, list.findViewById(R.id.btnClear).getVisibility());
            assertEquals(Arrays.asList(newestFirst[i]), shownNames(list));

            // Only favourites are played from: row 1 is 100001, so the clicked song becomes
            // current and the whole two-song list becomes the playlist.
            if (i == 0) {
                row(list, 1).performClick();
                nextStarted(PlayerActivity.class);
                PlayerManager manager = PlayerManager.getInstance(app);
                assertEquals("100001", manager.getCurrentSong().id);
                assertEquals(2, manager.getPlaylist().size());
            }

            // Deleting row 0 (the newest) leaves only the older song; its index label is
            // renumbered to "1", and the table holds just that song.
            row(list, 0).performLongClick();
            confirm();
            assertEquals(Arrays.asList(newestFirst[i][1]), shownNames(list));
            assertEquals("1", ((TextView) row(list, 0).findViewById(R.id.tvIndex)).getText().toString());
            assertEquals(newestFirst[i][1], tables.get(i).get().get(0).name);
            assertEquals(1, tables.get(i).get().size());

            // The clear button also needs confirmation; afterwards the adapter shows no rows and
            // the table is empty.
            list.findViewById(R.id.btnClear).performClick();
            confirm();
            assertEquals(0, ((RecyclerView) list.findViewById(R.id.rvSongs)).getAdapter().getItemCount());
            assertTrue(tables.get(i).get().isEmpty());
        }

        main.findViewById(R.id.menuSettings).performClick();
        nextStarted(SettingsActivity.class);
    }

    private static Song song(String id, String name) {
        Song song = new Song();
        song.id = id;
        song.name = name;
        song.artist = "林小雨";
        return song;
    }

    /**
     * Takes the next recorded start from the application shadow and checks its class; each call
     * consumes one start, so the calls must match the order of the clicks.
     */
    private static Intent nextStarted(Class<?> expected) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Presses the positive button of the most recent dialog and idles so the delete or clear and
     * the list refresh run before the caller checks.
     */
    private static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Idles first so the RecyclerView lays out current data; findViewHolderForAdapterPosition only
     * returns holders for laid-out rows, so this works only for rows on screen.
     */
    private static View row(SongListActivity list, int position) {
        idle();
        RecyclerView songs = list.findViewById(R.id.rvSongs);
        return songs.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> shownNames(SongListActivity list) {
        List<String> names = new ArrayList<>();
        int count = ((RecyclerView) list.findViewById(R.id.rvSongs)).getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.tvName)).getText().toString());
        }
        return names;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
