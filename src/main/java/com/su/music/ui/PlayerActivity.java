/*
 * Shows the player screen for the current song: title, artist and album, cover art, scrolling
 * lyrics, a seek bar, transport buttons and a TV info dock, all driven by PlayerManager callbacks.
 * The activity registers as a callback in onResume and unregisters in onPause. Callback work is
 * posted with runOnUiThread before it touches views. Three fields carry shared state: lyrics,
 * where null means still loading and empty means none; isBuffering, which holds back lyric
 * redraws; and cdRotation, which keeps the cover angle across spin restarts. Remote-control keys
 * are handled in onKeyDown, which the seek bar's key listener also calls into.
 */
package com.su.music.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.su.music.R;
import com.su.music.api.ApiClient;
import com.su.music.db.DatabaseHelper;
import com.su.music.model.Lyric;
import com.su.music.model.Song;
import com.su.music.player.PlayerManager;
import com.su.music.util.PrefsManager;
import com.su.music.util.TvScaler;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements PlayerCallback so PlayerManager can push song, play-state, buffering, progress and
 * error events to this screen.
 */
public class PlayerActivity extends AppCompatActivity implements PlayerManager.PlayerCallback {

    private ImageView ivBg, ivCover, btnMode, btnPrev, btnPlay, btnNext, btnFavorite, ivNeedle;
    private TextView tvTitle, tvArtist, tvLyric, tvCurrentTime, tvTotalTime, tvPlayState;
    private SeekBar seekBar;
    private ScrollView lyricScroll;

    private PlayerManager playerManager;
    private DatabaseHelper dbHelper;
    /**
     * Null means the fetch has not returned yet, and an empty list means no lyrics. It is only
     * assigned on the UI thread.
     */
    private List<Lyric> lyrics;
    private ObjectAnimator needleAnimator;

    private boolean isTv;
    /**
     * While true, lyric loads and progress ticks store data but do not redraw tvLyric, so the
     * status text stays visible.
     */
    private boolean isBuffering;
    private ValueAnimator cdAnimator;
    /**
     * Last angle applied to the cover. startCdSpin resumes from it so that pausing and resuming
     * does not snap the cover back, and onSongChanged resets it to 0.
     */
    private float cdRotation = 0f;

    private PrefsManager prefs;
    /**
     * The needle pivot is computed once, on the first animateNeedle call, from the needle's size
     * at that moment.
     */
    private boolean needlePivotReady = false;

    private ObjectAnimator levelAnimator;

    private View tvDock;
    private TextView tvDockTitle, tvDockMeta, tvDockState;
    private View levelMeter;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        TvScaler.apply(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature throws if content has already been set, so this must precede
        // setContentView. Any failure is ignored and the screen still opens.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception ignored) {
        }
        isTv = true;
        setContentView(R.layout.activity_player);

        // Shared singleton: the queue, position and loop mode belong to it, not to this activity.
        playerManager = PlayerManager.getInstance(this);
        dbHelper = new DatabaseHelper(this);
        prefs = new PrefsManager(this);

        initViews();
        setupListeners();

        // Init UI with current state
        Song current = playerManager.getCurrentSong();
        // With no current song the text and image views keep their layout defaults until
        // onSongChanged arrives.
        if (current != null) {
            updateSongInfo(current);
        }
        updateLoopModeIcon();
        updatePlayBtn();

        // TV: default focus to play button
        if (isTv && btnPlay != null) {
            btnPlay.requestFocus();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isTv) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER: {
                    // Centre and Enter click whatever view has focus. With nothing focused the key
                    // falls through to super.
                    View focused = getCurrentFocus();
                    if (focused != null) {
                        focused.performClick();
                        return true;
                    }
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    View focused = getCurrentFocus();
                    // Seeks by 10 s, clamped to [0, duration]. For example, at 0:05 Left gives -5
                    // s, which clamps to 0, and at 3:55 of 4:00 Right gives 4:05, which clamps to
                    // 4:00. If getDuration returns 0 or less, every seek lands at 0.
                    if (focused != null && focused.getId() == R.id.seekBar && playerManager != null) {
                        long pos = playerManager.getCurrentPosition();
                        long dur = playerManager.getDuration();
                        long delta = (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) ? 10_000 : -10_000;
                        pos = Math.max(0, Math.min(pos + delta, dur));
                        playerManager.seekTo(pos);
                        return true;
                    }
                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    // Media keys are consumed even when there is no player manager.
                    if (playerManager != null) playerManager.togglePlay();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    if (playerManager != null) playerManager.playNext();
                    return true;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    if (playerManager != null) playerManager.playPrev();
                    return true;
                case KeyEvent.KEYCODE_MENU:
                    showTvMenu();
                    return true;
                default:
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Item ids 1 and 2 link the menu entries to the click listener. The favourite label reflects
     * the database when the menu is built, while toggleFavorite rechecks it at click time.
     */
    private void showTvMenu() {
        Song song = playerManager.getCurrentSong();
        if (song == null) return;

        // Falls back to the content root when there is no play button to anchor to.
        View anchor = btnPlay != null ? btnPlay : findViewById(android.R.id.content);
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add(0, 1, 0, "添加到下一首");

        boolean isFav = dbHelper.isFavorite(song.id);
        menu.getMenu().add(0, 2, 0, isFav ? "取消收藏" : "收藏");

        // The lambda captures the song from when the menu opened, so "add next" queues that song
        // even if the track has changed since.
        menu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 1) {
                playerManager.addToQueueNext(song);
                Toast.makeText(this, "已添加到下一首", Toast.LENGTH_SHORT).show();
            } else if (item.getItemId() == 2) {
                toggleFavorite();
            }
            return true;
        });
        menu.show();
    }

    /**
     * The dock and level views may be absent from the layout, and later code null-checks them. The
     * core controls used in setupListeners are not checked.
     */
    private void initViews() {
        ivBg = findViewById(R.id.ivBg);
        ivCover = findViewById(R.id.ivCover);
        ivNeedle = findViewById(R.id.ivNeedle);
        tvTitle = findViewById(R.id.tvTitle);
        tvArtist = findViewById(R.id.tvArtist);
        lyricScroll = findViewById(R.id.lyricScroll);
        tvLyric = findViewById(R.id.tvLyric);
        seekBar = findViewById(R.id.seekBar);
        tvCurrentTime = findViewById(R.id.tvCurrentTime);
        tvTotalTime = findViewById(R.id.tvTotalTime);
        btnMode = findViewById(R.id.btnMode);
        btnPrev = findViewById(R.id.btnPrev);
        btnPlay = findViewById(R.id.btnPlay);
        btnNext = findViewById(R.id.btnNext);
        btnFavorite = findViewById(R.id.btnFavorite);

        tvDock = findViewById(R.id.tvDock);
        tvPlayState = findViewById(R.id.tvPlayState);
        levelMeter = findViewById(R.id.levelMeter);
        tvDockTitle = findViewById(R.id.tvDockTitle);
        tvDockMeta = findViewById(R.id.tvDockMeta);
        tvDockState = findViewById(R.id.tvDockState);
    }

    private void setupListeners() {
        ImageView btnBack = findViewById(R.id.btnBack);
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> finish());
        }

        // These clicks only send commands. The play icon is updated later by onPlayStateChanged.
        btnPlay.setOnClickListener(v -> playerManager.togglePlay());
        btnPrev.setOnClickListener(v -> playerManager.playPrev());
        btnNext.setOnClickListener(v -> playerManager.playNext());
        btnFavorite.setOnClickListener(v -> toggleFavorite());
        btnMode.setOnClickListener(v -> {
            // No callback reports loop-mode changes, so the icon is refreshed right after cycling.
            playerManager.cycleLoopMode();
            updateLoopModeIcon();
        });

        // The focused SeekBar would take Left/Right itself; hand them to onKeyDown, which seeks.
        seekBar.setOnKeyListener((v, keyCode, event) -> event.getAction() == KeyEvent.ACTION_DOWN
                && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                && onKeyDown(keyCode, event));
        // Progress is in whole seconds (onProgressChanged sets max to duration / 1000), hence the
        // * 1000 conversions to milliseconds.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                // While dragging, only the time label follows the thumb. The actual seek happens
                // once, on release.
                if (fromUser) tvCurrentTime.setText(formatTime(p * 1000L));
            }

            @Override public void onStartTrackingTouch(SeekBar sb) {}
            @Override public void onStopTrackingTouch(SeekBar sb) {
                playerManager.seekTo(sb.getProgress() * 1000L);
            }
        });
    }

    /**
     * Runs on every song change and in onCreate. Besides filling the views, it starts an async
     * lyric fetch and writes a history entry each time.
     */
    private void updateSongInfo(Song song) {
        tvTitle.setText(song.name);

        // Artist and album are each added only when non-empty. With only an album, the text starts
        // with the four separating spaces.
        String meta = "";
        if (song.artist != null && !song.artist.isEmpty()) meta += "歌手：" + song.artist;
        if (song.album != null && !song.album.isEmpty()) meta += "    专辑：" + song.album;
        tvArtist.setText(meta);

        // Without a picture URL, Glide is not called and the previous song's cover and background
        // stay.
        if (song.pic != null && !song.pic.isEmpty()) {
            Glide.with(this).load(song.pic).circleCrop().into(ivCover);
            if (ivBg != null) Glide.with(this).load(song.pic).into(ivBg);
        }

        boolean isFav = dbHelper.isFavorite(song.id);
        btnFavorite.setImageResource(isFav ? R.drawable.ic_heart_filled : R.drawable.ic_heart);

        if (isTv) {
            if (tvDockTitle != null) tvDockTitle.setText(song.name);
            if (tvDockMeta != null) tvDockMeta.setText(song.artist);
        }

        // lyrics is not cleared here. The previous list stays in the field until the fetch result
        // replaces it.
        loadLyrics(song.id);
        dbHelper.addHistory(song);
    }

    private void loadLyrics(String songId) {
        // The network call runs on a plain background thread. Its result is applied only inside
        // runOnUiThread, so the lyrics field is never written off the UI thread.
        new Thread(() -> {
            try {
                List<Lyric> lrc = ApiClient.getLyrics(songId);
                runOnUiThread(() -> {
                    // Lyrics that come back after the song has changed are dropped.
                    if (!isCurrent(songId)) return;
                    lyrics = lrc;
                    // During buffering the lyrics are only stored. onBufferingChanged(false) draws
                    // them through updateLyricContent.
                    if (!isBuffering) {
                        updateLyricContent();
                    }
                });
            } catch (Exception e) {
                // On failure the song counts as one without lyrics.
                runOnUiThread(() -> {
                    if (!isCurrent(songId)) return;
                    lyrics = new ArrayList<>();
                    if (!isBuffering) {
                        updateLyricContent();
                    }
                });
            }
        }).start();
    }

    /**
     * Compares by id against the manager's current song. songId must be non-null, since equals is
     * called on it.
     */
    private boolean isCurrent(String songId) {
        Song current = playerManager.getCurrentSong();
        return current != null && songId.equals(current.id);
    }

    /**
     * Cancels any running spin so two animators never set the rotation at once. It then animates
     * from cdRotation to cdRotation + 360 every 30 s and repeats forever. Each repeat restarts at
     * the same visual angle: paused at 90°, it runs 90→450, then jumps from 450 back to 90, which
     * looks identical.
     */
    private void startCdSpin() {
        if (!isTv || ivCover == null) return;
        // The preference is read on every start, so toggling it takes effect at the next play or
        // song change.
        if (prefs != null && prefs.isCoverRotationDisabled()) return;
        try {
            if (cdAnimator != null) {
                cdAnimator.cancel();
                cdAnimator = null;
            }
            float start = cdRotation;
            float end = start + 360f;
            cdAnimator = ValueAnimator.ofFloat(start, end);
            cdAnimator.setDuration(30_000);
            cdAnimator.setInterpolator(new LinearInterpolator());
            cdAnimator.setRepeatCount(ValueAnimator.INFINITE);
            cdAnimator.addUpdateListener(anim -> {
                cdRotation = (float) anim.getAnimatedValue();
                ivCover.setRotation(cdRotation);
            });
            cdAnimator.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancel leaves ivCover at its last angle. cdRotation still holds that angle for the next
     * startCdSpin.
     */
    private void pauseCdSpin() {
        try {
            if (cdAnimator != null) {
                cdAnimator.cancel();
                cdAnimator = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callers pass 0 while playing and -28 when paused. The pivot sits at the horizontal centre,
     * 6% down from the top, so the needle swings about its upper end.
     */
    private void animateNeedle(float rotation) {
        if (!isTv || ivNeedle == null) return;
        try {
            if (!needlePivotReady) {
                ivNeedle.setPivotX(ivNeedle.getWidth() / 2f);
                ivNeedle.setPivotY(ivNeedle.getHeight() * 0.06f);
                needlePivotReady = true;
            }
            if (needleAnimator != null) {
                needleAnimator.cancel();
                needleAnimator = null;
            }
            // Starts from the current rotation, so a swing interrupted midway continues from where
            // it stopped instead of jumping.
            needleAnimator = ObjectAnimator.ofFloat(ivNeedle, "rotation",
                    ivNeedle.getRotation(), rotation);
            needleAnimator.setDuration(320);
            needleAnimator.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Styles the whole message as one bold, enlarged, coloured block and switches tvLyric to
     * centred status layout first.
     */
    private void showLyricStatus(String text) {
        if (tvLyric == null) return;
        setLyricStatusMode(true);
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        ssb.setSpan(new ForegroundColorSpan(isTv ? 0xFFE70625 : 0xFFFFB6C1),
                0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new StyleSpan(Typeface.BOLD),
                0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        float size = isTv ? 1.6f : 1.2f;
        ssb.setSpan(new RelativeSizeSpan(size), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvLyric.setText(ssb);
    }

    /**
     * Status mode makes tvLyric fill the scroll area and centres the text. Lyric mode wraps the
     * content height so the ScrollView can scroll it. The cast requires FrameLayout params; any
     * other parent throws, and the exception is swallowed.
     */
    private void setLyricStatusMode(boolean status) {
        if (tvLyric == null) return;
        try {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) tvLyric.getLayoutParams();
            if (lp == null) return;
            if (status) {
                lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
                tvLyric.setGravity(Gravity.CENTER);
            } else {
                lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                tvLyric.setGravity(Gravity.CENTER_HORIZONTAL);
            }
            tvLyric.setLayoutParams(lp);
        } catch (Exception ignored) {
        }
    }

    /**
     * Picks one of three displays: loading text for null, a plain "no lyrics" message for an empty
     * list, or the highlighted lyric list.
     */
    private void updateLyricContent() {
        if (lyrics == null) {
            showLyricStatus("歌词加载中…");
            return;
        }
        if (lyrics.isEmpty()) {
            setLyricStatusMode(true);
            tvLyric.setText("暂无歌词");
            return;
        }
        setLyricStatusMode(false);
        // Reads the live position so the correct line is highlighted at once instead of waiting
        // for the next progress tick.
        long pos = playerManager != null ? playerManager.getCurrentPosition() : 0L;
        int idx = findCurrentLyricLine(pos);
        updateLyricDisplay(idx);
    }

    /**
     * Decides from the database, not from the icon, so the toggle stays correct even if the icon
     * is stale.
     */
    private void toggleFavorite() {
        Song song = playerManager.getCurrentSong();
        if (song == null) return;

        if (dbHelper.isFavorite(song.id)) {
            dbHelper.removeFavorite(song.id);
            btnFavorite.setImageResource(R.drawable.ic_heart);
        } else {
            dbHelper.addFavorite(song);
            btnFavorite.setImageResource(R.drawable.ic_heart_filled);
        }
    }

    /**
     * Any mode other than "single" or "random", including null, shows the plain repeat icon.
     */
    private void updateLoopModeIcon() {
        String mode = playerManager.getLoopMode();
        if ("single".equals(mode)) {
            btnMode.setImageResource(R.drawable.ic_repeat_one);
        } else if ("random".equals(mode)) {
            btnMode.setImageResource(R.drawable.ic_shuffle);
        } else {
            btnMode.setImageResource(R.drawable.ic_repeat);
        }
    }

    private void updatePlayBtn() {
        btnPlay.setImageResource(playerManager.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    /**
     * Expects lyrics sorted by ascending time and stops at the first line that starts after
     * position. It returns -1 before the first line. For example, with times 0, 5000 and 12000 and
     * position 7000, it returns 1.
     */
    private int findCurrentLyricLine(long position) {
        if (lyrics == null || lyrics.isEmpty()) return -1;
        int current = -1;
        for (int i = 0; i < lyrics.size(); i++) {
            if (position >= lyrics.get(i).time) current = i;
            else break;
        }
        return current;
    }

    private void updateLyricDisplay(int currentLine) {
        if (lyrics == null || lyrics.isEmpty() || tvLyric == null) return;

        if (isTv) {
            updateLyricDisplayTV(currentLine);
            return;
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        for (int i = 0; i < lyrics.size(); i++) {
            int start = ssb.length();
            ssb.append(lyrics.get(i).text);
            if (i < lyrics.size() - 1) ssb.append("\n");
            if (i == currentLine) {
                ssb.setSpan(new ForegroundColorSpan(0xFFFFB6C1), start, ssb.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new StyleSpan(Typeface.BOLD), start, ssb.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        tvLyric.setText(ssb);

        if (lyricScroll != null && currentLine >= 0) {
            int itemHeight = tvLyric.getLineHeight();
            int viewHeight = lyricScroll.getHeight();
            int totalLines = lyrics.size();

            if (currentLine < 6) {
                lyricScroll.scrollTo(0, 0);
                return;
            }
            if (currentLine >= totalLines - 6) {
                int maxScrollY = Math.max(0, totalLines * itemHeight - viewHeight);
                lyricScroll.scrollTo(0, maxScrollY);
                return;
            }
            int targetY = currentLine * itemHeight - viewHeight / 2 + itemHeight / 2;
            lyricScroll.scrollTo(0, targetY);
        }
    }

    private void updateLyricDisplayTV(int currentLine) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // Where the current lyric line starts and ends in the text; a long one wraps onto several
        // display lines.
        int[] current = new int[2];
        for (int i = 0; i < lyrics.size(); i++) {
            int start = ssb.length();
            ssb.append(lyrics.get(i).text);
            // The current line's span includes its trailing newline. current[1] = length - 1
            // points at that newline, or at the last character for the final line, so
            // getLineForOffset finds the last wrapped display line of that lyric. If currentLine
            // is -1, both offsets stay 0.
            if (i < lyrics.size() - 1) ssb.append("\n");

            if (i == currentLine) {
                current[0] = start;
                current[1] = ssb.length() - 1;
                ssb.setSpan(new ForegroundColorSpan(Color.WHITE), start, ssb.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new StyleSpan(Typeface.BOLD), start, ssb.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new RelativeSizeSpan(1.7f), start, ssb.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                ssb.setSpan(new ForegroundColorSpan(0xB3FFFFFF), start, ssb.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        setLyricStatusMode(false);
        tvLyric.setText(ssb);

        if (lyricScroll != null) {
            // Posted so it runs after setText has been laid out. If getLayout is still null, this
            // scroll is skipped.
            lyricScroll.post(() -> {
                try {
                    Layout layout = tvLyric.getLayout();
                    if (layout == null || lyricScroll == null) return;
                    int lineTop = layout.getLineTop(layout.getLineForOffset(current[0]));
                    int lineBottom = layout.getLineBottom(layout.getLineForOffset(current[1]));
                    int viewH = lyricScroll.getHeight();
                    int contentH = tvLyric.getHeight();
                    // Centres the current lyric's block of display lines, then clamps to [0,
                    // contentH - viewH]. For example, with lineTop 800, a block of 120 and viewH
                    // 600, the target is 800 - 240 = 560.
                    int target = lineTop - (viewH - (lineBottom - lineTop)) / 2;
                    target = Math.max(0, Math.min(target, Math.max(0, contentH - viewH)));
                    lyricScroll.scrollTo(0, target);
                } catch (Exception ignored) {
                }
            });
        }
    }

    /**
     * Minutes are not wrapped into hours: 3,725,000 ms gives "62:05".
     */
    private String formatTime(long ms) {
        long s = ms / 1000;
        return String.format("%d:%02d", s / 60, s % 60);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with removeCallback in onPause, so callbacks reach this screen only while it is
        // in the foreground.
        playerManager.addCallback(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        playerManager.removeCallback(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The endless cover spin and level pulse would otherwise keep running and hold the views.
        pauseCdSpin();
        // The level pulse repeats forever, so it is cancelled and dropped here along with the
        // cover spin.
        if (levelAnimator != null) {
            levelAnimator.cancel();
            levelAnimator = null;
        }
    }

    // --- PlayerCallback ---

    @Override
    public void onSongChanged(Song song, int index) {
        // isBuffering is set before updateSongInfo starts the lyric fetch, so a fast result is
        // stored but not drawn over the status text. The cover is reset to 0° and the spin
        // restarts from there.
        runOnUiThread(() -> {
            isBuffering = true;
            cdRotation = 0f;
            if (ivCover != null) ivCover.setRotation(cdRotation);
            startCdSpin();
            updateSongInfo(song);
            showLyricStatus("加载中…");
        });
    }

    @Override
    public void onPlayStateChanged(boolean isPlaying) {
        runOnUiThread(() -> {
            updatePlayBtn();
            updateTvPlayState(isPlaying);
            if (isPlaying) {
                startCdSpin();
                // The needle swings onto the disc (0°) when playing and away (-28°) when paused.
                animateNeedle(0f);
            } else {
                pauseCdSpin();
                animateNeedle(-28f);
            }
        });
    }

    @Override
    public void onBufferingChanged(boolean buffering) {
        runOnUiThread(() -> {
            isBuffering = buffering;
            if (buffering) {
                showLyricStatus("正在缓冲…");
            } else {
                // When buffering ends, the view redraws from whatever the lyrics field holds:
                // loading text, no lyrics, or the lines at the current position.
                updateLyricContent();
            }
        });
    }

    /**
     * While playing, the level meter's alpha pulses between 0.35 and 1, taking 750 ms each way. On
     * pause the pulse is cancelled and the meter is set fully opaque.
     */
    private void updateTvPlayState(boolean isPlaying) {
        if (!isTv) return;

        if (tvPlayState != null) tvPlayState.setText(isPlaying ? "播放中" : "已暂停");
        if (tvDockState != null) tvDockState.setText(isPlaying ? "正在播放" : "已暂停");
        if (levelMeter == null) return;
        try {
            if (levelAnimator != null) {
                levelAnimator.cancel();
                levelAnimator = null;
            }
            if (isPlaying) {
                levelAnimator = ObjectAnimator.ofFloat(levelMeter, "alpha", 0.35f, 1f);
                levelAnimator.setDuration(750);
                levelAnimator.setRepeatMode(ValueAnimator.REVERSE);
                levelAnimator.setRepeatCount(ValueAnimator.INFINITE);
                levelAnimator.start();
            } else {
                levelMeter.setAlpha(1f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onProgressChanged(long position, long duration) {
        // Ticks that arrive while the activity is finishing or destroyed are dropped before
        // anything is posted.
        if (isFinishing() || isDestroyed()) return;
        runOnUiThread(() -> {
            // A duration of 0 or less leaves the seek bar and total time untouched. Values are
            // truncated to whole seconds, so 215,900 ms gives a max of 215.
            if (duration > 0) {
                seekBar.setMax((int) (duration / 1000));
                seekBar.setProgress((int) (position / 1000));
                tvTotalTime.setText(formatTime(duration));
            }
            tvCurrentTime.setText(formatTime(position));

            if (isBuffering) return;
            int idx = findCurrentLyricLine(position);
            // Before the first timed line (idx -1), the previous lyric text is left as it is.
            if (idx >= 0) updateLyricDisplay(idx);
        });
    }

    @Override
    public void onPlaylistChanged(List<Song> playlist, int index) {}

    @Override
    public void onError(String message) {
        // Player errors are shown only as a short toast. Playback state is not changed here.
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
    }
}
