/*
 * Shows the songs of one playlist whose id and name arrive as intent extras. A background thread
 * fetches the songs through ApiClient and hands them to the UI thread, which fills the shared
 * songs list and refreshes SongAdapter. The same list object is read by the adapter and by both
 * click handlers, so it is filled in place and never replaced. Play-all loads the whole list into
 * PlayerManager from index 0 and opens PlayerActivity, while tapping a row hands PlayerManager the
 * list and that row's position.
 */
package com.su.music.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.su.music.R;
import com.su.music.adapter.SongAdapter;
import com.su.music.api.ApiClient;
import com.su.music.model.Song;
import com.su.music.player.PlayerManager;

import java.util.ArrayList;
import java.util.List;

public class PlaylistDetailActivity extends AppCompatActivity {

    private RecyclerView songList;
    private SongAdapter adapter;
    private ProgressBar loadingBar;
    private TextView detailTitle, emptyView;
    private ImageView btnBack;
    private Button btnPlayAll;
    /**
     * Passed by reference to SongAdapter, so new data must go in through clear and addAll for the
     * adapter to see it.
     */
    private List<Song> songs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_detail);

        btnBack = findViewById(R.id.btnBack);
        detailTitle = findViewById(R.id.detailTitle);
        btnPlayAll = findViewById(R.id.btnPlayAll);
        songList = findViewById(R.id.songList);
        loadingBar = findViewById(R.id.loadingBar);
        emptyView = findViewById(R.id.emptyView);

        String playlistId = getIntent().getStringExtra("playlist_id");
        String playlistName = getIntent().getStringExtra("playlist_name");
        // Without a name extra the title falls back to a fixed string.
        detailTitle.setText(playlistName != null ? playlistName : "歌单");

        btnBack.setOnClickListener(v -> finish());

        btnPlayAll.setOnClickListener(v -> {
            // Before loading finishes, or after an empty or failed fetch, the list is empty and
            // the button does nothing.
            if (!songs.isEmpty()) {
                PlayerManager.getInstance(this).setPlaylist(songs, 0);
                startActivity(new Intent(this, PlayerActivity.class));
            }
        });

        songList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SongAdapter(songs, this);
        adapter.setOnSongClickListener((song, position) -> {
            PlayerManager.getInstance(this).setPlaylist(songs, position);
        });
        songList.setAdapter(adapter);

        loadSongs(playlistId);
    }

    /**
     * The network call runs off the main thread, and every view change is posted back with
     * runOnUiThread. On any exception the spinner hides and the empty view shows, while the list
     * keeps whatever it held.
     */
    private void loadSongs(String playlistId) {
        new Thread(() -> {
            try {
                List<Song> list = new ApiClient().getPlaylistSongs(playlistId);
                runOnUiThread(() -> {
                    songs.clear();
                    songs.addAll(list);
                    adapter.notifyDataSetChanged();
                    loadingBar.setVisibility(View.GONE);
                    // The empty view is shown only for an empty result and is never hidden again
                    // here.
                    if (list.isEmpty()) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    loadingBar.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                });
            }
        }).start();
    }
}
