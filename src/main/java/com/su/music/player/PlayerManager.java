/*
 * Keeps one app-wide music player that plays a list of songs, fetching each song's stream address
 * on a worker thread and then handing it to ExoPlayer on the main thread. Playback goes through
 * playCurrent, which drops the old player, fetches the URL and builds a fresh player for that one
 * song. A finished song triggers playNext, which picks the next index according to the loop mode.
 * The playlist, currentIndex and loopMode are shared state that the control methods read and
 * change. Registered callbacks hear about song, state, buffering, progress, playlist and error
 * changes, and a main-thread loop reports progress every 500 ms until release is called.
 */
package com.su.music.player;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.su.music.api.ApiClient;
import com.su.music.model.Song;
import com.su.music.util.PrefsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 全局播放器管理器（单例）
 * 可在任意Activity/Fragment中调用播放
 */
public class PlayerManager {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static PlayerManager instance;

    /**
     * Null between releasePlayer and the rebuild in playCurrent's main-thread step, which is why
     * the getters and controls check it first.
     */
    private ExoPlayer player;
    private Context context;
    private PrefsManager prefs;

    // 当前播放列表
    private List<Song> playlist = new ArrayList<>();
    /**
     * Index into playlist of the current song; -1 means no song is selected, as after
     * clearPlaylist.
     */
    private int currentIndex = -1;
    /**
     * Holds one of "list", "single", "random" or "none", the values cycleLoopMode steps through;
     * the constructor replaces this default with the stored value.
     */
    private String loopMode = "list";

    // 音频焦点
    private AudioManager audioManager;
    /**
     * Built once in initAudioFocus and given to both requestAudioFocus and abandonAudioFocus, so
     * the same object is used for both calls.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;

    // 进度更新
    private Handler progressHandler;
    /**
     * Reposts itself every 500 ms on the main looper until release removes it.
     */
    private Runnable progressRunnable;

    // 播放状态回调
    private List<PlayerCallback> callbacks = new ArrayList<>();

    // 回调接口
    public interface PlayerCallback {
        /**
         * Sent before the play URL is fetched, so the player may not exist yet when this fires.
         */
        void onSongChanged(Song song, int index);
        void onPlayStateChanged(boolean isPlaying);
        /**
         * Both values are in milliseconds and are read straight from ExoPlayer on each 500 ms
         * tick.
         */
        void onProgressChanged(long position, long duration);
        void onBufferingChanged(boolean isBuffering);
        /**
         * Receives the live playlist rather than a copy, so later edits show through it.
         */
        void onPlaylistChanged(List<Song> songs, int currentIndex);
        void onError(String message);
    }

    /**
     * Keeps the application context so the singleton does not hold an Activity. prefs must exist
     * before initPlayer runs, because initPlayer reads the stored speed.
     */
    private PlayerManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = new PrefsManager(this.context);
        this.loopMode = prefs.getLoopMode();

        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        initAudioFocus();
        initPlayer();
        startProgressLoop();
    }

    /**
     * Synchronized so two threads can't both build an instance; the context argument only matters
     * on the first call.
     */
    public static synchronized PlayerManager getInstance(Context context) {
        if (instance == null) {
            instance = new PlayerManager(context);
        }
        return instance;
    }

    // 音频焦点处理
    private void initAudioFocus() {
        // Any loss of focus pauses playback. Regaining focus only resets the volume to full and
        // does not resume, so playback stays paused until togglePlay is called.
        audioFocusListener = focusChange -> {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (player != null && player.isPlaying()) {
                        player.pause();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (player != null) {
                        player.setVolume(1.0f);
                    }
                    break;
            }
        };
    }

    private Player.Listener playerListener;

    /**
     * Builds a fresh ExoPlayer whose HTTP requests follow cross-protocol redirects, such as http
     * to https, and send a fixed Referer and browser User-Agent.
     */
    private void initPlayer() {
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
        dataSourceFactory.setAllowCrossProtocolRedirects(true);
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", "http://music-host.example/");
        headers.put("User-Agent", "Mozilla/5.0 (Linux; Android 11; Pixel 5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/90.0.4430.91 Mobile Safari/537.36");
        dataSourceFactory.setDefaultRequestProperties(headers);
        player = new ExoPlayer.Builder(context)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory))
                .build();
        // Repeat is off so the end of a track reaches STATE_ENDED, and the loop mode here decides
        // what plays next.
        player.setRepeatMode(Player.REPEAT_MODE_OFF);
        player.setPlaybackSpeed(prefs.getPlaybackSpeed());

        playerListener = new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // ENDED moves on through playNext, while the buffering and ready states set the
                // buffering flag.
                if (state == Player.STATE_ENDED) {
                    playNext();
                } else if (state == Player.STATE_BUFFERING) {
                    notifyBuffering(true);
                } else if (state == Player.STATE_READY) {
                    notifyBuffering(false);
                }
                // After each state change, listeners also get the current playing flag, so they
                // may hear it twice alongside onIsPlayingChanged.
                for (PlayerCallback cb : callbacks) {
                    cb.onPlayStateChanged(player != null && player.isPlaying());
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                for (PlayerCallback cb : callbacks) {
                    cb.onPlayStateChanged(isPlaying);
                }
            }
        };
        player.addListener(playerListener);
    }

    /**
     * Detaches the listener first so the discarded player sends no more events, such as an ENDED
     * that would call playNext. Separate catch blocks let release run even if stop throws, and
     * player always ends up null.
     */
    private void releasePlayer() {
        if (player != null) {
            try {
                if (playerListener != null) player.removeListener(playerListener);
                player.stop();
            } catch (Exception ignored) {}
            try {
                player.release();
            } catch (Exception ignored) {}
            player = null;
        }
    }

    private void notifyBuffering(boolean buffering) {
        // Use a synchronized copy of callbacks to avoid concurrent modification
        final List<PlayerCallback> cbs;
        // Copies the list under its lock so a callback that adds or removes callbacks while being
        // notified doesn't break the loop.
        synchronized (callbacks) {
            cbs = new ArrayList<>(callbacks);
        }
        for (PlayerCallback cb : cbs) {
            cb.onBufferingChanged(buffering);
        }
    }

    // 进度轮询（每500ms回调一次）
    private void startProgressLoop() {
        progressHandler = new Handler(Looper.getMainLooper());
        progressRunnable = () -> {
            try {
                if (player != null) {
                    long pos = player.getCurrentPosition();
                    long dur = player.getDuration();
                    // Use a synchronized copy of callbacks to avoid concurrent modification
                    final List<PlayerCallback> cbs;
                    synchronized (callbacks) {
                        cbs = new ArrayList<>(callbacks);
                    }
                    for (PlayerCallback cb : cbs) {
                        cb.onProgressChanged(pos, dur);
                    }
                }
            } catch (Exception ignored) {}
            // Reschedules even when reading the player or a callback throws, so the loop keeps
            // running until release removes it.
            progressHandler.postDelayed(progressRunnable, 500);
        };
        progressHandler.postDelayed(progressRunnable, 500);
    }

    // 获取音频焦点
    private boolean requestAudioFocus() {
        // Asks for lasting focus on the music stream; the result is true only when the system
        // grants it at once.
        int result = audioManager.requestAudioFocus(
                audioFocusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    // ===== 播放控制 =====

    public void setPlaylist(List<Song> songs, int startIndex) {
        // Copies the given songs into playlist, so later changes to the caller's list don't affect
        // the queue. startIndex isn't checked here; an out-of-range value makes playCurrent return
        // without playing.
        playlist.clear();
        playlist.addAll(songs);
        currentIndex = startIndex;
        for (PlayerCallback cb : callbacks) {
            cb.onPlaylistChanged(playlist, currentIndex);
        }
        playCurrent();
    }

    /** Alias for setPlaylist */
    public void playSongs(List<Song> songs, int startIndex) {
        setPlaylist(songs, startIndex);
    }

    /** Add a song to the end of the playlist */
    public void addToPlaylist(Song song) {
        playlist.add(song);
        for (PlayerCallback cb : callbacks) {
            cb.onPlaylistChanged(playlist, currentIndex);
        }
    }

    /** Add a song right after current */
    public void addNext(Song song) {
        // Inserts after the current song unless it is the last one. With currentIndex at -1 and a
        // non-empty list, -1 < size - 1 holds, so the song goes to index 0.
        if (currentIndex < playlist.size() - 1) {
            playlist.add(currentIndex + 1, song);
        } else {
            playlist.add(song);
        }
        for (PlayerCallback cb : callbacks) {
            cb.onPlaylistChanged(playlist, currentIndex);
        }
    }

    /**
     * Returns without doing anything when the index is out of range or the song has no id.
     */
    public void playCurrent() {
        if (currentIndex < 0 || currentIndex >= playlist.size()) return;
        Song song = playlist.get(currentIndex);
        if (song == null || song.id == null) return;

        // Release old player
        releasePlayer();

        for (PlayerCallback cb : callbacks) {
            cb.onSongChanged(song, currentIndex);
        }
        notifyBuffering(true);

        // Get play URL in background
        new Thread(() -> {
            // Runs on the worker thread: reads the quality setting and asks ApiClient for the URL,
            // and a null or empty URL is reported through postError.
            try {
                String quality = prefs.getQuality();
                String url = ApiClient.getPlayUrl(song.id, quality);
                if (url == null || url.isEmpty()) {
                    postError("获取播放地址失败");
                    return;
                }

                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        // A late answer for a song that is no longer current plays nothing.
                        if (song != getCurrentSong()) return;
                        // Drops any player built by an earlier answer before building a fresh one
                        // for this URL.
                        releasePlayer();
                        initPlayer();
                        player.setMediaItem(MediaItem.fromUri(url));
                        player.prepare();
                        requestAudioFocus();
                        player.setPlayWhenReady(true);
                        player.setPlaybackSpeed(prefs.getPlaybackSpeed());
                    } catch (Exception e) {
                        notifyBuffering(false);
                        for (PlayerCallback cb : callbacks) {
                            cb.onError("播放失败: " + e.getMessage());
                        }
                    }
                });
            } catch (Exception e) {
                postError("播放失败: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Callbacks are added and removed on the main thread, so a failure on the fetch thread is told
     * there.
     */
    private void postError(String message) {
        new Handler(Looper.getMainLooper()).post(() -> {
            notifyBuffering(false);
            for (PlayerCallback cb : callbacks) {
                cb.onError(message);
            }
        });
    }

    /**
     * Ignores out-of-range indexes; otherwise moves to the index and plays it.
     */
    public void playIndex(int index) {
        if (index < 0 || index >= playlist.size()) return;
        currentIndex = index;
        playCurrent();
    }

    /**
     * In list mode with 3 songs, index 2 wraps to 0. In "none" it stays on 2 and returns without
     * playing.
     */
    public void playNext() {
        if (playlist.isEmpty()) return;
        if ("single".equals(loopMode)) {
            playCurrent();
            return;
        }
        if ("random".equals(loopMode)) {
            if (playlist.size() > 1) {
                int newIndex;
                do {
                    // Redraws until the index differs from the current one; the size > 1 check
                    // above keeps this loop from spinning forever on a one-song list.
                    newIndex = (int) (Math.random() * playlist.size());
                } while (newIndex == currentIndex);
                currentIndex = newIndex;
            }
            playCurrent();
            return;
        }
        currentIndex++;
        if (currentIndex >= playlist.size()) {
            // Any mode other than "list" gets here, meaning "none" or an unknown value.
            if (!"list".equals(loopMode)) {
                // 不循环：停在最后一首
                currentIndex = playlist.size() - 1;
                return;
            }
            currentIndex = 0; // 循环到第一首
        }
        playCurrent();
    }

    /**
     * "random" has no branch here, so it steps back one place and, like "none", stops at index 0
     * instead of wrapping. In list mode with 3 songs, index 0 goes to index 2.
     */
    public void playPrev() {
        if (playlist.isEmpty()) return;
        if ("single".equals(loopMode)) {
            playCurrent();
            return;
        }
        currentIndex--;
        if (currentIndex < 0) {
            if (!"list".equals(loopMode)) {
                currentIndex = 0;
                return;
            }
            currentIndex = playlist.size() - 1;
        }
        playCurrent();
    }

    /**
     * Does nothing while player is null, as happens while a play URL is being fetched.
     */
    public void togglePlay() {
        if (player == null) return;
        if (player.isPlaying()) {
            player.pause();
        } else {
            requestAudioFocus();
            player.play();
        }
    }

    public void seekTo(long positionMs) {
        if (player != null) {
            player.seekTo(positionMs);
        }
    }

    /**
     * Saved right away; playNext and playPrev read the field on their next call.
     */
    public void setLoopMode(String mode) {
        this.loopMode = mode;
        prefs.setLoopMode(mode);
    }

    public String getLoopMode() {
        return loopMode;
    }

    /**
     * An unknown mode counts as "list", so it moves to "single". For example, "random" at index 2
     * becomes "none" at 3, and "none" wraps to "list" because (3 + 1) % 4 = 0.
     */
    public void cycleLoopMode() {
        String[] modes = {"list", "single", "random", "none"};
        int idx = 0;
        for (int i = 0; i < modes.length; i++) {
            if (modes[i].equals(loopMode)) { idx = i; break; }
        }
        idx = (idx + 1) % modes.length;
        setLoopMode(modes[idx]);
    }

    /**
     * The stored value is applied again when playCurrent builds the next player, so a speed set
     * while no player exists still takes effect.
     */
    public void setPlaybackSpeed(float speed) {
        if (player != null) {
            player.setPlaybackParameters(new PlaybackParameters(speed));
        }
        prefs.setPlaybackSpeed(speed);
    }

    public float getPlaybackSpeed() {
        return prefs.getPlaybackSpeed();
    }

    public Song getCurrentSong() {
        if (currentIndex >= 0 && currentIndex < playlist.size()) {
            return playlist.get(currentIndex);
        }
        return null;
    }

    public int getCurrentIndex() { return currentIndex; }
    /**
     * Returns the live list, and changes made through it skip the onPlaylistChanged callbacks.
     */
    public List<Song> getPlaylist() { return playlist; }

    /** Temporary playlist */
    private List<Song> tempPlaylist;

    /**
     * Only stored and returned here; nothing in this class plays from it.
     */
    public void setTempPlaylist(List<Song> list) {
        this.tempPlaylist = list;
    }

    public List<Song> getTempPlaylist() {
        return tempPlaylist;
    }

    /** Add a song to the current queue right after current position */
    public void addToQueueNext(Song song) {
        // Inserts at currentIndex + 1 without the end-of-list check that addNext uses; with
        // currentIndex at -1 the song goes to index 0.
        if (song == null) return;
        playlist.add(currentIndex + 1, song);
        for (PlayerCallback cb : callbacks) {
            cb.onPlaylistChanged(playlist, currentIndex);
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public long getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    /**
     * ExoPlayer returns its unset-time constant while the duration is still unknown, so callers
     * can't count on a positive value.
     */
    public long getDuration() {
        return player != null ? player.getDuration() : 0;
    }

    public void removeFromPlaylist(int index) {
        if (index < 0 || index >= playlist.size()) return;
        playlist.remove(index);
        // Removing an earlier song shifts the current one down. For example, with the current song
        // at 2, removing index 0 leaves the same song at index 1.
        if (index < currentIndex) {
            currentIndex--;
        } else if (index == currentIndex) {
            // Removing the current song plays the song that moved into its slot. If it was last,
            // it plays the new last song. For example, with 3 songs and the current one at 2,
            // removing index 2 plays index 1. An emptied list ends at -1 with the player stopped.
            if (currentIndex >= playlist.size()) {
                currentIndex = playlist.size() - 1;
            }
            if (currentIndex >= 0) {
                playCurrent();
            } else if (player != null) {
                player.stop();
            }
        }
        for (PlayerCallback cb : callbacks) {
            cb.onPlaylistChanged(playlist, currentIndex);
        }
    }

    /**
     * Stops the player but keeps it, so a later playCurrent call still releases it and builds a
     * new one.
     */
    public void clearPlaylist() {
        playlist.clear();
        currentIndex = -1;
        if (player != null) {
            player.stop();
        }
        for (PlayerCallback cb : callbacks) {
            cb.onPlaylistChanged(playlist, currentIndex);
        }
    }

    /**
     * Skips duplicates, so a callback registered twice is only told once.
     */
    public void addCallback(PlayerCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(PlayerCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Stops the progress loop, frees the player and gives up audio focus. The singleton reference
     * stays, so getInstance returns this same object afterwards.
     */
    public void release() {
        if (progressHandler != null) {
            progressHandler.removeCallbacks(progressRunnable);
        }
        if (player != null) {
            player.release();
            player = null;
        }
        if (audioManager != null && audioFocusListener != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }
}
