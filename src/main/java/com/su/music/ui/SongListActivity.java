/*
 * Shows one list of songs picked by the intent extras "type", "id" and "title". Big-data
 * recommendations, playlists and ranks are fetched on an AsyncTask. Favorites, history and
 * downloads are read from DatabaseHelper on the main thread. Every path fills the single songs
 * list that SongAdapter wraps, so each change must be followed by a notify call. For the three
 * local types, clearing and long-press delete remove rows from the database and from the list
 * together. The destroyed flag keeps late task results and the delayed cover refresh away from
 * views after onDestroy.
 */
package com.su.music.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.su.music.R;
import com.su.music.adapter.SongAdapter;
import com.su.music.api.ApiClient;
import com.su.music.db.DatabaseHelper;
import com.su.music.model.Song;
import com.su.music.player.PlayerManager;
import com.su.music.util.TvScaler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SongListActivity extends AppCompatActivity {
  private TextView tvTitle, btnClear;
  private RecyclerView rvSongs;
  private ProgressBar progressBar;
  private ImageView btnBack;
  private SongAdapter adapter;
  private DatabaseHelper dbHelper;
  /**
   * Shared by reference with the adapter and, on a tap, with PlayerManager. It is therefore only
   * changed in place (clear, addAll, remove) and never reassigned.
   */
  private List<Song> songs = new ArrayList<>();
  /**
   * Set in onDestroy and checked by the AsyncTask callbacks and the delayed refresh, which may run
   * after the activity is gone.
   */
  private AtomicBoolean destroyed = new AtomicBoolean(false);

  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(newBase);
    // Runs before onCreate, so the layout inflated there already uses the density that TvScaler
    // may have changed on this context's resources.
    TvScaler.apply(newBase);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_song_list);

    btnBack = findViewById(R.id.btnBack);
    tvTitle = findViewById(R.id.tvTitle);
    btnClear = findViewById(R.id.btnClear);
    rvSongs = findViewById(R.id.rvSongs);
    progressBar = findViewById(R.id.progressBar);

    String type = getIntent().getStringExtra("type");
    String id = getIntent().getStringExtra("id");
    String title = getIntent().getStringExtra("title");

    tvTitle.setText(title != null ? title : "歌曲列表");

    // 显示清空按钮（仅收藏/历史/下载）
    if ("favorites".equals(type) || "history".equals(type) || "downloads".equals(type)) {
      btnClear.setVisibility(View.VISIBLE);
      // dbHelper is assigned further down in onCreate. This listener only runs on a click after
      // onCreate has returned, so the field is set by then.
      btnClear.setOnClickListener(v -> {
        new AlertDialog.Builder(this)
          .setTitle("确认清空")
          .setMessage("确定要清空所有" + title + "吗？")
          .setPositiveButton("确定", (dialog, which) -> {
            if ("favorites".equals(type)) {
              dbHelper.clearFavorites();
            } else if ("history".equals(type)) {
              dbHelper.clearHistory();
            } else if ("downloads".equals(type)) {
              dbHelper.clearDownloads();
            }
            // Every row is gone, so the whole adapter is refreshed rather than a range.
            songs.clear();
            adapter.notifyDataSetChanged();
            Toast.makeText(this, "已清空", Toast.LENGTH_SHORT).show();
          })
          .setNegativeButton("取消", null)
          .show();
      });
    }

    dbHelper = new DatabaseHelper(this);

    btnBack.setOnClickListener(v -> finish());

    // 设置适配器
    adapter = new SongAdapter(songs, this);
    adapter.setOnItemClickListener((song, pos) -> {
      // The whole current list goes to the player with the tapped index, not just the tapped song,
      // and then the player screen opens.
      PlayerManager.getInstance(this).playSongs(songs, pos);
      startActivity(new Intent(this, PlayerActivity.class));
    });
    
    // 为收藏、历史和下载列表添加长按删除功能
    if ("favorites".equals(type) || "history".equals(type) || "downloads".equals(type)) {
      adapter.setOnSongLongClickListener((song, position) -> {
        new AlertDialog.Builder(this)
          .setTitle("删除")
          .setMessage("确定要删除 \"" + song.name + "\" 吗？")
          .setPositiveButton("确定", (dialog, which) -> {
            // 从数据库删除
            if ("favorites".equals(type)) {
              dbHelper.removeFavorite(song.id);
            } else if ("history".equals(type)) {
              dbHelper.removeHistory(song.id);
            } else if ("downloads".equals(type)) {
              dbHelper.removeDownload(song.id);
            }
            // 从列表移除
            songs.remove(position);
            // Removing a row shifts every later row up by one. The range call rebinds those
            // songs.size() - position rows so their positions match. For example, deleting index 2
            // of 10 leaves 9 songs and rebinds indices 2 to 8.
            adapter.notifyItemRemoved(position);
            adapter.notifyItemRangeChanged(position, songs.size() - position);
            Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show();
          })
          .setNegativeButton("取消", null)
          .show();
      });
    }
    
    rvSongs.setLayoutManager(new LinearLayoutManager(this));
    rvSongs.setAdapter(adapter);

    // 加载数据
    loadData(type, id);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    destroyed.set(true);
  }

  private void loadData(String type, String id) {
    if ("bigdata".equals(type)) {
      // 大数据推荐
      progressBar.setVisibility(View.VISIBLE);
      new AsyncTask<Void, Void, List<Song>>() {
        @Override
        protected List<Song> doInBackground(Void... voids) {
          try {
            return ApiClient.getInstance().getBigDataRecommend();
          } catch (Exception e) {
            e.printStackTrace();
          }
          // Null tells onPostExecute the fetch threw, whether the network or the parsing failed.
          return null;
        }

        @Override
        protected void onPostExecute(List<Song> result) {
          // onPostExecute still runs on the main thread after the activity is destroyed. Returning
          // here keeps it off the dead views.
          if (destroyed.get()) return;
          progressBar.setVisibility(View.GONE);
          // In this branch an empty result counts as a failure and leaves the list untouched. The
          // playlist/rank branch below accepts an empty list.
          if (result != null && !result.isEmpty()) {
            songs.clear();
            songs.addAll(result);
            adapter.notifyDataSetChanged();
            loadCoversAsync(result);
          } else {
            Toast.makeText(SongListActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
          }
        }
      }.execute();
    } else if ("playlist".equals(type) || "rank".equals(type)) {
      if (id != null) {
        // 异步加载歌单/排行榜
        progressBar.setVisibility(View.VISIBLE);
        new AsyncTask<String, Void, List<Song>>() {
          @Override
          protected List<Song> doInBackground(String... params) {
            try {
              // type and id arrive as the execute arguments, in that order.
              String loadType = params[0];
              String loadId = params[1];
              if ("rank".equals(loadType)) {
                return new ApiClient().getRankSongs(loadId);
              } else {
                return new ApiClient().getPlaylistSongs(loadId);
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
            return null;
          }

          @Override
          protected void onPostExecute(List<Song> result) {
            if (destroyed.get()) return;
            progressBar.setVisibility(View.GONE);
            // Only null, meaning the fetch threw, is ignored, and no message is shown. An empty
            // result still clears the list.
            if (result != null) {
              songs.clear();
              songs.addAll(result);
              adapter.notifyDataSetChanged();
              // songs now holds the same items as result, so either list covers the same songs.
              loadCoversAsync(songs);
            }
          }
        }.execute(type, id);
      } else {
        // Without an id nothing is fetched and the list stays empty.
        adapter.notifyDataSetChanged();
      }
    } else if ("favorites".equals(type)) {
      // Local lists load synchronously inside onCreate, without the progress bar.
      songs.addAll(dbHelper.getFavorites());
      adapter.notifyDataSetChanged();
    } else if ("history".equals(type)) {
      songs.addAll(dbHelper.getHistory("time-desc"));
      adapter.notifyDataSetChanged();
    } else if ("downloads".equals(type)) {
      songs.addAll(dbHelper.getDownloads("time-desc"));
      adapter.notifyDataSetChanged();
    } else {
      // A null or unknown type shows an empty list.
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Starts the cover fetch for the given songs, then schedules one adapter refresh.
   */
  private void loadCoversAsync(List<Song> songList) {
    // 使用 ApiClient 的统一封面加载
    ApiClient.fetchAllCovers(songList);

    // 定时刷新
    new Handler().postDelayed(() -> {
      if (!destroyed.get()) {
        adapter.notifyDataSetChanged();
      }
    }, 2000);
  }
}
