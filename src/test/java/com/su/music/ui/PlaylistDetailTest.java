/*
 * Opens PlaylistDetailActivity with a playlist id and name in the intent and waits for it to load
 * its songs. It then checks the title, the first row, and that the loading and empty views are
 * hidden. Play-all opens the player with the whole list, while a row click only changes the
 * current song. An id with no songs must end with the empty view shown and no rows.
 */
package com.su.music.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.su.music.PlayerTestCase;
import com.su.music.R;
import com.su.music.Waits;
import com.su.music.player.PlayerManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


public class PlaylistDetailTest extends PlayerTestCase {

    @Test
    public void detailListsSongsPlaysAllOrFromRowAndShowsEmptyView() {
        PlaylistDetailActivity detail = open("2891238463");
        RecyclerView songs = detail.findViewById(R.id.songList);
        // The songs load off the main thread, so the test waits for four items and then gives
        // layout 100 ms before reading rows.
        Waits.until("the playlist's songs", () -> songs.getAdapter().getItemCount() == 4);
        Waits.advance(100);
        // The title shows the "playlist_name" extra that open() passes.
        assertEquals("夜听歌单", ((TextView) detail.findViewById(R.id.detailTitle)).getText().toString());
        assertEquals("纸飞机", ((TextView) songs.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.tvName)).getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.loadingBar).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.emptyView).getVisibility());

        // Play-all starts PlayerActivity with all four songs queued and the first, 100004,
        // current.
        detail.findViewById(R.id.btnPlayAll).performClick();
        Intent player = shadowOf(detail).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        PlayerManager manager = PlayerManager.getInstance(detail);
        assertEquals("100004", manager.getCurrentSong().id);
        assertEquals(4, manager.getPlaylist().size());

        // A row click plays row 2 (100011) in the same four-song queue but starts no activity; the
        // null check holds because the play-all start was already consumed above.
        songs.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("100011", manager.getCurrentSong().id);
        assertEquals(4, manager.getPlaylist().size());
        assertNull(shadowOf(detail).getNextStartedActivity());

        // For an id with no songs, loading ends with the progress bar hidden, the empty view shown
        // and an empty adapter.
        PlaylistDetailActivity unknown = open("999");
        Waits.until("the empty view", () -> unknown.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, unknown.findViewById(R.id.loadingBar).getVisibility());
        assertEquals(0, ((RecyclerView) unknown.findViewById(R.id.songList)).getAdapter().getItemCount());
    }

    /**
     * Both extras are needed: "playlist_id" selects the songs and "playlist_name" supplies the
     * title.
     */
    private static PlaylistDetailActivity open(String playlistId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaylistDetailActivity.class)
                .putExtra("playlist_id", playlistId)
                .putExtra("playlist_name", "夜听歌单");
        return Robolectric.buildActivity(PlaylistDetailActivity.class, intent).setup().get();
    }
}
