/*
 * Hosts the three-tab home screen, a mini player bar and a header strip that shows the current
 * song title and a lyric line synced to playback time. Tab fragments are created on first use and
 * then only hidden or shown, so each keeps its state across switches. Playback goes through the
 * PlayerManager singleton, looked up after a short delay, which pushes song, play-state and
 * progress changes into this activity's PlayerCallback methods while it is registered. Media keys,
 * the menu key and, in TV mode, a double back press that ends the app are also handled here.
 */
package com.su.music.ui;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.bumptech.glide.Glide;
import com.su.music.R;
import com.su.music.api.ApiClient;
import com.su.music.model.Lyric;
import com.su.music.model.Song;
import com.su.music.player.MusicService;
import com.su.music.player.PlayerManager;
import com.su.music.util.ModeDetector;
import com.su.music.util.PrefsManager;
import com.su.music.util.TvScaler;
import com.su.music.util.UpdateChecker;

import java.util.List;

/**
 * The activity is the PlayerCallback itself. The isDestroyed flag is checked by the delayed tasks
 * and by the callbacks that can still arrive after onDestroy.
 */
public class MainActivity extends AppCompatActivity implements PlayerManager.PlayerCallback {

    /**
     * Request code sent with the notification permission request on Android 13 and later.
     */
    private static final int REQUEST_NOTIFICATION = 100;

    /**
     * Set in onDestroy and read by the posted runnables and the player callbacks, so none of them
     * touches views or starts the service afterwards.
     */
    private boolean isDestroyed = false;
    private boolean isInitialized = false;
    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first press
     * always shows the toast, because now - 0 is larger than the interval.
     */
    private long lastBackPressTime = 0;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Runs when the base context is attached, which is before onCreate inflates any layout, so
        // the scaling is in place for every view this activity creates.
        TvScaler.apply(newBase);
    }
    /**
     * Two back presses within 2000 ms end the app. Presses at t=0 and t=1500 exit. Presses at t=0
     * and t=2500 each show the toast again.
     */
    private static final long BACK_EXIT_INTERVAL = 2000;

    private RecommendFragment recommendFragment;
    private SearchFragment searchFragment;
    private MineFragment mineFragment;
    /**
     * The fragment now shown. switchTab hides it at the start of the next switch before showing or
     * adding the target.
     */
    private Fragment currentFragment;

    private LinearLayout navRecommend, navSearch, navMine;
    private ImageView navIvRecommend, navIvSearch, navIvMine;
    private TextView navTvRecommend, navTvSearch, navTvMine;

    private LinearLayout miniPlayer;
    private ImageView miniIvCover, miniBtnPrev, miniBtnPlay, miniBtnNext;
    private TextView miniTvTitle, miniTvArtist;

    // Header 动态歌词栏
    private LinearLayout hdrNowPlaying;
    private TextView hdrTvTitle, hdrTvLyric;
    private View hdrEqMeter;
    /**
     * Pulses the equalizer view while playing. It is cancelled and rebuilt on every play-state
     * update and cancelled in onDestroy.
     */
    private ObjectAnimator hdrEqAnimator;

    /**
     * Lyrics of the current song, or null while they load or after a failure. They must be in
     * ascending time order, because updateTitleLyric stops scanning at the first later line.
     */
    private List<Lyric> currentLyrics;

    private PlayerManager playerManager;
    private PrefsManager prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A failure in super.onCreate is only logged, and setup goes on.
        try {
            super.onCreate(savedInstanceState);
        } catch (Exception e) {
            e.printStackTrace();
        }

        prefs = new PrefsManager(this);
        // Landscape is requested before the layout is set.
        applyOrientation();

        try {
            // If inflation fails, the activity finishes at once, since none of the views below
            // would exist.
            setContentView(R.layout.activity_main);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }

        // These steps share one try block, so an exception in one skips the rest. isInitialized
        // becomes true only when all of them completed.
        try {
            initViews();
            setupNavigation();
            setupSettingsButton();
            switchTab(0);
            isInitialized = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // POST_NOTIFICATIONS is a runtime permission only from Android 13. It is requested only
        // when not already granted, and the result is not awaited.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            REQUEST_NOTIFICATION);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The service start and the PlayerManager lookup are deferred 500 ms, so playerManager
        // stays null until then. Every key and button handler checks for null and does nothing in
        // that window. The isDestroyed check keeps the service from starting after the activity is
        // gone. An onResume that ran before this registered nothing, so a resumed activity
        // registers here.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (isDestroyed) return;
            startMusicService();
            try {
                playerManager = PlayerManager.getInstance(this);
                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    playerManager.addCallback(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 500);

        // TV 焦点：初始焦点在推荐标签
        if (navRecommend != null) {
            // Initial D-pad focus is given to the recommend tab after 300 ms. The check skips it
            // if the activity was destroyed in the meantime.
            navRecommend.postDelayed(() -> {
                if (!isDestroyed && navRecommend != null) {
                    navRecommend.requestFocus();
                }
            }, 300);
        }
    }

    // 媒体键控制播放，菜单键打开设置
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The media keys are consumed (return true) even while playerManager is still null, so
        // they never reach the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (playerManager != null) playerManager.togglePlay();
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                if (playerManager != null) playerManager.playNext();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                if (playerManager != null) playerManager.playPrev();
                return true;
            case KeyEvent.KEYCODE_MENU:
                try { startActivity(new Intent(this, SettingsActivity.class)); } catch (Exception e) { e.printStackTrace(); }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    // 返回键双击退出
    @Override
    public void onBackPressed() {
        // Only TV mode needs a double press. Elsewhere back keeps the default behaviour of
        // finishing the activity.
        if (ModeDetector.isTvMode()) {
            long now = System.currentTimeMillis();
            // A press more than the interval after the last recorded one starts a new window: the
            // time is stored and a toast is shown.
            if (now - lastBackPressTime > BACK_EXIT_INTERVAL) {
                lastBackPressTime = now;
                Toast.makeText(this, "再按一次返回键退出", Toast.LENGTH_SHORT).show();
            } else {
                exitApp();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Stops MusicService, finishes every activity in the task and then ends the process, so
     * playback does not go on in the background after exit.
     */
    private void exitApp() {
        try {
            stopService(new Intent(this, MusicService.class));
        } catch (Exception e) { e.printStackTrace(); }
        finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    private void applyOrientation() {
        try {
            int targetOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

            // The request is made only when the orientation differs, which avoids repeating a
            // request that is already in effect.
            if (getRequestedOrientation() != targetOrientation) {
                setRequestedOrientation(targetOrientation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Later code null-checks each of these views, so a layout that lacks one of them still works
     * without it.
     */
    private void initViews() {
        navRecommend = findViewById(R.id.navRecommend);
        navSearch = findViewById(R.id.navSearch);
        navMine = findViewById(R.id.navMine);

        navIvRecommend = findViewById(R.id.navIvRecommend);
        navIvSearch = findViewById(R.id.navIvSearch);
        navIvMine = findViewById(R.id.navIvMine);

        navTvRecommend = findViewById(R.id.navTvRecommend);
        navTvSearch = findViewById(R.id.navTvSearch);
        navTvMine = findViewById(R.id.navTvMine);

        miniPlayer = findViewById(R.id.miniPlayer);
        miniIvCover = findViewById(R.id.miniIvCover);
        miniBtnPrev = findViewById(R.id.miniBtnPrev);
        miniBtnPlay = findViewById(R.id.miniBtnPlay);
        miniBtnNext = findViewById(R.id.miniBtnNext);
        miniTvTitle = findViewById(R.id.miniTvTitle);
        miniTvArtist = findViewById(R.id.miniTvArtist);

        // Header 动态歌词栏
        hdrNowPlaying = findViewById(R.id.hdrNowPlaying);
        hdrTvTitle = findViewById(R.id.hdrTvTitle);
        hdrTvLyric = findViewById(R.id.hdrTvLyric);
        hdrEqMeter = findViewById(R.id.hdrEqMeter);
        if (hdrNowPlaying != null) {
            // Tapping the header strip opens the full player, just as tapping the mini player
            // does.
            hdrNowPlaying.setOnClickListener(v -> {
                try { startActivity(new Intent(MainActivity.this, PlayerActivity.class)); }
                catch (Exception e) { e.printStackTrace(); }
            });
        }
    }

    private void setupSettingsButton() {
        try {
            ImageView btnSettings = findViewById(R.id.btnSettings);
            if (btnSettings != null) {
                btnSettings.setOnClickListener(v -> {
                    try { startActivity(new Intent(MainActivity.this, SettingsActivity.class)); }
                    catch (Exception e) { e.printStackTrace(); }
                });
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void startMusicService() {
        try {
            Intent intent = new Intent(this, MusicService.class);
            // From Android 8.0 the service is started as a foreground service. Earlier versions
            // use a plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(this, intent);
            } else {
                startService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupNavigation() {
        // One listener serves all three tabs and maps the view id to tab index 0, 1 or 2. Any
        // other id is ignored.
        View.OnClickListener navListener = v -> {
            try {
                int id = v.getId();
                if (id == R.id.navRecommend) {
                    switchTab(0);
                } else if (id == R.id.navSearch) {
                    switchTab(1);
                } else if (id == R.id.navMine) {
                    switchTab(2);
                }
            } catch (Exception e) { e.printStackTrace(); }
        };

        if (navRecommend != null) navRecommend.setOnClickListener(navListener);
        if (navSearch != null) navSearch.setOnClickListener(navListener);
        if (navMine != null) navMine.setOnClickListener(navListener);

        // The mini player is wired here, so it relies on initViews having already run.
        setupMiniPlayer();
    }

    /**
     * For example, the first switch from 0 to 1 hides recommend and adds search. Going back to 0
     * hides search and shows recommend. Choosing the tab already shown hides it and shows it again
     * in the same transaction.
     */
    private void switchTab(int position) {
        try {
            // The nav highlight is updated before the transaction, so it changes even if the
            // fragment transaction later throws.
            updateNavState(position);

            FragmentTransaction transaction =
                    getSupportFragmentManager().beginTransaction();

            if (currentFragment != null) {
                transaction.hide(currentFragment);
            }

            switch (position) {
                case 0:
                    if (recommendFragment == null) {
                        recommendFragment = new RecommendFragment();
                        transaction.add(R.id.fragmentContainer, recommendFragment);
                    } else {
                        transaction.show(recommendFragment);
                    }
                    currentFragment = recommendFragment;
                    break;
                case 1:
                    if (searchFragment == null) {
                        searchFragment = new SearchFragment();
                        transaction.add(R.id.fragmentContainer, searchFragment);
                    } else {
                        transaction.show(searchFragment);
                    }
                    currentFragment = searchFragment;
                    break;
                case 2:
                    if (mineFragment == null) {
                        mineFragment = new MineFragment();
                        transaction.add(R.id.fragmentContainer, mineFragment);
                    } else {
                        transaction.show(mineFragment);
                    }
                    currentFragment = mineFragment;
                    break;
            }

            // commitAllowingStateLoss keeps a switch made after the state was saved from throwing,
            // at the risk that the switch is not restored later.
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public entry that lets other screens jump to the search tab.
     */
    public void showSearchTab() {
        try { switchTab(1); } catch (Exception e) { e.printStackTrace(); }
    }

    private void updateNavState(int selectedIndex) {
        try {
            updatePill(navRecommend, navIvRecommend, navTvRecommend, selectedIndex == 0);
            updatePill(navSearch, navIvSearch, navTvSearch, selectedIndex == 1);
            updatePill(navMine, navIvMine, navTvMine, selectedIndex == 2);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * The active pill gets the highlighted background with white icon and text. Inactive pills get
     * the normal background and the secondary and nav colours. A missing pill view skips the whole
     * update.
     */
    private void updatePill(LinearLayout pill, ImageView iv, TextView tv, boolean active) {
        if (pill == null) return;
        try {
            if (active) {
                pill.setBackgroundResource(R.drawable.bg_pill_active);
                if (tv != null) tv.setTextColor(Color.WHITE);
                if (iv != null) iv.setColorFilter(Color.WHITE);
            } else {
                pill.setBackgroundResource(R.drawable.bg_netease_btn);
                if (tv != null) tv.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
                if (iv != null) iv.setColorFilter(ContextCompat.getColor(this, R.color.nav_normal));
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void setupMiniPlayer() {
        if (miniPlayer != null) {
            miniPlayer.setOnClickListener(v -> {
                try { startActivity(new Intent(MainActivity.this, PlayerActivity.class)); }
                catch (Exception e) { e.printStackTrace(); }
            });
        }

        if (miniBtnPrev != null) {
            miniBtnPrev.setOnClickListener(v -> {
                try { if (playerManager != null) playerManager.playPrev(); }
                catch (Exception e) { e.printStackTrace(); }
            });
        }

        if (miniBtnPlay != null) {
            miniBtnPlay.setOnClickListener(v -> {
                try { if (playerManager != null) playerManager.togglePlay(); }
                catch (Exception e) { e.printStackTrace(); }
            });
        }

        if (miniBtnNext != null) {
            miniBtnNext.setOnClickListener(v -> {
                try { if (playerManager != null) playerManager.playNext(); }
                catch (Exception e) { e.printStackTrace(); }
            });
        }

    }

    /**
     * Called for every play-state change. It sets the play or pause icon, tints all three buttons
     * with the theme colour and starts or stops the header equalizer pulse.
     */
    private void updateMiniPlayBtn() {
        try {
            if (miniBtnPlay != null && playerManager != null) {
                miniBtnPlay.setImageResource(
                        playerManager.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
            }
            // 按钮着主题粉色
            int pink = ContextCompat.getColor(this, R.color.theme_color);
            if (miniBtnPrev != null) miniBtnPrev.setColorFilter(pink);
            if (miniBtnPlay != null) miniBtnPlay.setColorFilter(pink);
            if (miniBtnNext != null) miniBtnNext.setColorFilter(pink);

            // The pulse is treated as stopped when playerManager is still null.
            updateHeaderEq(playerManager != null && playerManager.isPlaying());
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void updateHeaderEq(boolean playing) {
        try {
            if (hdrEqMeter == null) return;
            // Any running animator is cancelled first, so two pulses never run on the same view.
            if (hdrEqAnimator != null) { hdrEqAnimator.cancel(); hdrEqAnimator = null; }
            if (playing) {
                // While playing, alpha goes from 0.3 to 1.0 in 600 ms, then back, with no end.
                hdrEqAnimator = ObjectAnimator
                        .ofFloat(hdrEqMeter, "alpha", 0.3f, 1.0f);
                hdrEqAnimator.setDuration(600);
                hdrEqAnimator.setRepeatMode(ValueAnimator.REVERSE);
                hdrEqAnimator.setRepeatCount(ValueAnimator.INFINITE);
                hdrEqAnimator.start();
            } else {
                // Alpha is reset to 1 because a cancelled animator leaves the view at whatever
                // alpha it had reached.
                hdrEqMeter.setAlpha(1f);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The update check runs on every resume. Any exception is silently dropped.
            UpdateChecker.check(this);
        } catch (Exception e) {}
        try {
            if (playerManager != null) {
                // The callback is registered in onResume and removed in onPause, so updates arrive
                // only while visible. The current song and state are replayed at once because
                // changes made while paused were never delivered. The first onResume can run
                // before the 500 ms delay, when playerManager is still null; the delayed lookup
                // registers then.
                playerManager.addCallback(this);
                Song current = playerManager.getCurrentSong();
                if (current != null) {
                    onSongChanged(current, playerManager.getCurrentIndex());
                    onPlayStateChanged(playerManager.isPlaying());
                    if (miniPlayer != null) miniPlayer.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Pairs with the addCallback in onResume, so no updates arrive while the activity is
            // not in front.
            if (playerManager != null) playerManager.removeCallback(this);
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroyed = true;
        // Stops the infinite pulse so it does not keep running against a destroyed view.
        if (hdrEqAnimator != null) { hdrEqAnimator.cancel(); hdrEqAnimator = null; }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // ========== PlayerManager.PlayerCallback ==========

    @Override
    public void onSongChanged(Song song, int index) {
        // Callbacks may arrive off the main thread, so all view work is posted with runOnUiThread.
        if (isDestroyed) return;
        runOnUiThread(() -> {
            try {
                if (hdrNowPlaying != null) hdrNowPlaying.setVisibility(View.VISIBLE);
                if (hdrTvTitle != null) hdrTvTitle.setText(song.name);
                // Clears the old lyrics and starts fetching the new ones. Until they arrive,
                // progress updates hide the lyric line.
                loadTitleLyrics(song.id);
                if (miniPlayer != null) miniPlayer.setVisibility(View.VISIBLE);
                if (miniTvTitle != null) miniTvTitle.setText(song.name);
                if (miniTvArtist != null) miniTvArtist.setText(song.artist);
                // The cover is loaded only for a non-empty URL. Otherwise the previous cover stays
                // in place.
                if (song.pic != null && !song.pic.isEmpty() && miniIvCover != null) {
                    Glide.with(MainActivity.this).load(song.pic).into(miniIvCover);
                }
            } catch (Exception e) { e.printStackTrace(); }
        });
    }

    @Override
    public void onPlayStateChanged(boolean isPlaying) {
        if (isDestroyed) return;
        runOnUiThread(this::updateMiniPlayBtn);
    }

    @Override
    public void onBufferingChanged(boolean isBuffering) {}

    @Override
    public void onProgressChanged(long current, long duration) {
        // Each progress tick re-selects the lyric line shown in the header.
        updateTitleLyric(current);
    }

    @Override
    public void onPlaylistChanged(List<Song> playlist, int currentIndex) {}

    @Override
    public void onError(String error) {}

    /**
     * Fetches lyrics on a new thread. When the user has chosen to hide title lyrics, the line is
     * hidden and nothing is fetched.
     */
    private void loadTitleLyrics(String songId) {
        currentLyrics = null;
        if (hdrTvLyric == null) return;
        if (prefs.isHideTitleLyric()) {
            hdrTvLyric.setVisibility(View.GONE);
            return;
        }
        new Thread(() -> {
            try {
                List<Lyric> lrc = ApiClient.getLyrics(songId);
                runOnUiThread(() -> {
                    // Lyrics that come back after the song has changed are dropped.
                    Song current = playerManager != null ? playerManager.getCurrentSong() : null;
                    // Compares against the song playing when the result arrives, so lyrics from a
                    // fast skip never land on the next song.
                    if (current == null || !songId.equals(current.id)) return;
                    currentLyrics = lrc;
                    if (lrc != null && !lrc.isEmpty()) {
                        hdrTvLyric.setVisibility(View.VISIBLE);
                    } else {
                        hdrTvLyric.setVisibility(View.GONE);
                    }
                });
            } catch (Exception e) {
                // A failed fetch hides the lyric line. currentLyrics stays null, so later progress
                // ticks keep it hidden.
                runOnUiThread(() -> hdrTvLyric.setVisibility(View.GONE));
            }
        }).start();
    }

    /**
     * Shows the last lyric line whose time is at or before position, in the same unit as
     * Lyric.time. With times 0, 5000 and 9000 and position 7000, idx ends at 1, and the second
     * line is shown.
     */
    private void updateTitleLyric(long position) {
        if (hdrTvLyric == null || currentLyrics == null || currentLyrics.isEmpty()) {
            if (hdrTvLyric != null) hdrTvLyric.setVisibility(View.GONE);
            return;
        }
        if (prefs.isHideTitleLyric()) {
            if (hdrTvLyric != null) hdrTvLyric.setVisibility(View.GONE);
            return;
        }
        // idx stays -1 when the position is before the first line, and the previous text is then
        // left unchanged.
        int idx = -1;
        for (int i = 0; i < currentLyrics.size(); i++) {
            if (position >= currentLyrics.get(i).time) idx = i;
            else break;
        }
        if (idx >= 0 && idx < currentLyrics.size()) {
            hdrTvLyric.setText(currentLyrics.get(idx).text);
            hdrTvLyric.setVisibility(View.VISIBLE);
            // Selecting the TextView lets a marquee scroll a line that is too long for the header.
            hdrTvLyric.setSelected(true);
        }
    }
}
