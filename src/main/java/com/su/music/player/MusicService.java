/*
 * Hosts a foreground service that mirrors the PlayerManager into a media notification and a
 * MediaSession. It registers as a PlayerManager callback in onCreate. Song, play-state, playlist
 * and progress changes all rebuild the notification, and play-state changes also publish playback
 * state and metadata to the session. Notification buttons send ACTION_* intents to onStartCommand,
 * while media buttons pass through MediaButtonReceiver into the session callback, and both routes
 * end in PlayerManager calls. The notification is first posted with startForeground in
 * onStartCommand, and later refreshes reuse the same id and only happen after that.
 */
package com.su.music.player;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.bumptech.glide.Glide;
import com.su.music.R;
import com.su.music.SUApplication;
import com.su.music.model.Song;
import com.su.music.ui.PlayerActivity;

import java.util.List;

public class MusicService extends Service implements PlayerManager.PlayerCallback {
    private static final int NOTIFICATION_ID = 1;
    /**
     * Main-thread handler that brings cover bitmaps loaded on a worker thread back before
     * coverBitmap and the notification are touched.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private PlayerManager playerManager;
    private MediaSessionCompat mediaSession;
    private boolean isForegroundStarted = false;  // Track if foreground started
    /**
     * Last progress reported by onProgressChanged, in milliseconds. It is cached so
     * buildNotification can draw the progress bar without asking the player.
     */
    private long currentPosition = 0;
    private long currentDuration = 0;
    private long lastNotifUpdateMs = 0;  // Throttle notification updates

    // 动作
    public static final String ACTION_PLAY = "com.su.music.ACTION_PLAY";
    public static final String ACTION_PAUSE = "com.su.music.ACTION_PAUSE";
    public static final String ACTION_NEXT = "com.su.music.ACTION_NEXT";
    public static final String ACTION_PREV = "com.su.music.ACTION_PREV";
    
    /**
     * Cover for the current song. It is null while loading or when the song has no picture, and
     * buildNotification passes it as the large icon.
     */
    private Bitmap coverBitmap;

    @Override
    public void onCreate() {
        super.onCreate();
        // Callbacks below are registered on the manager returned here, and onDestroy removes this
        // callback again.
        playerManager = PlayerManager.getInstance(this);
        playerManager.addCallback(this);
        
        // 初始化 MediaSession
        mediaSession = new MediaSessionCompat(this, "SUMusic");
        // Declares that the session takes media-button and transport-control events.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                // Play and pause share the toggle, so each acts only when it changes the state.
                if (!playerManager.isPlaying()) playerManager.togglePlay();
            }
            @Override
            public void onPause() {
                if (playerManager.isPlaying()) playerManager.togglePlay();
            }
            @Override
            public void onSkipToNext() {
                playerManager.playNext();
            }
            @Override
            public void onSkipToPrevious() {
                playerManager.playPrev();
            }
        });
        // The session must be active to receive media-button events.
        mediaSession.setActive(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                // Media-button intents are turned into session callback calls such as onPlay or
                // onSkipToNext.
                MediaButtonReceiver.handleIntent(mediaSession, intent);
            } else if (ACTION_PLAY.equals(action) || ACTION_PAUSE.equals(action)) {
                // Both actions toggle, so an outdated notification whose button label no longer
                // matches the state still flips playback.
                playerManager.togglePlay();
            } else if (ACTION_NEXT.equals(action)) {
                playerManager.playNext();
            } else if (ACTION_PREV.equals(action)) {
                playerManager.playPrev();
            }
        }
        
        // Foreground is entered once per service lifetime. Later start commands only run their
        // action, and refreshes go through updateNotification.
        try {
            Notification notification = buildNotification();
            if (!isForegroundStarted) {
                startForeground(NOTIFICATION_ID, notification);
                isForegroundStarted = true;
            }
        } catch (Exception e) {
            // A failure here is only logged. The flag stays false, so updateNotification posts
            // nothing afterwards.
            e.printStackTrace();
        }

        // START_STICKY asks the system to recreate the service after it is killed. The restart may
        // arrive with a null intent, which the null check above skips.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients reach the service only through start intents.
        return null;
    }

    /**
     * Builds the notification from the player's current song and state plus the cached progress
     * and cover. It is used for the first post and for every refresh.
     */
    private Notification buildNotification() {
        Song song = playerManager.getCurrentSong();
        boolean isPlaying = playerManager.isPlaying();

        Intent contentIntent = new Intent(this, PlayerActivity.class);
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE exists from API 23, so it is added only there.
        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingContent = PendingIntent.getActivity(this, 0, contentIntent, pendingIntentFlags);

        // Request codes 1 to 3 keep the three service PendingIntents separate. The play button's
        // action is fixed when the notification is built, so the notification must be rebuilt
        // whenever the play state changes.
        PendingIntent playPI = PendingIntent.getService(this, 1, 
            new Intent(this, MusicService.class).setAction(isPlaying ? ACTION_PAUSE : ACTION_PLAY), pendingIntentFlags);
        PendingIntent nextPI = PendingIntent.getService(this, 2, 
            new Intent(this, MusicService.class).setAction(ACTION_NEXT), pendingIntentFlags);
        PendingIntent prevPI = PendingIntent.getService(this, 3, 
            new Intent(this, MusicService.class).setAction(ACTION_PREV), pendingIntentFlags);

        // With no current song, the notification shows the app title and an empty artist line.
        String title = song != null ? song.name : "SU音乐";
        String artist = song != null && song.artist != null ? song.artist : "";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, SUApplication.CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(artist)
            .setSmallIcon(R.drawable.ic_notification_music)
            .setLargeIcon(coverBitmap)
            .setContentIntent(pendingContent)
            .setShowWhen(false)
            .setOngoing(false)
            .setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .addAction(R.drawable.ic_prev, "上一首", prevPI)
            .addAction(isPlaying ? R.drawable.ic_pause : R.drawable.ic_play, isPlaying ? "暂停" : "播放", playPI)
            .addAction(R.drawable.ic_next, "下一首", nextPI)
            .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2));

        // 添加进度条
        if (currentDuration > 0) {
            // setProgress takes ints, so milliseconds are turned into whole seconds. A duration of
            // 245000 and a position of 61500 give a bar at 61 out of 245.
            builder.setProgress((int)(currentDuration / 1000), (int)(currentPosition / 1000), false);
        } else {
            // When the duration is unknown, the bar is hidden while paused and shown as
            // indeterminate while playing.
            builder.setProgress(0, 0, isPlaying);
        }

        return builder.build();
    }

    /**
     * Reposting with the same NOTIFICATION_ID replaces the visible notification. Until
     * onStartCommand has gone foreground, refreshes are skipped.
     */
    private void updateNotification() {
        try {
            if (isForegroundStarted) {
                startForeground(NOTIFICATION_ID, buildNotification());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // --- PlayerCallback Impl ---

    @Override
    public void onSongChanged(Song song, int index) {
        // loadCover clears the old cover first, so this refresh shows no picture until the new one
        // arrives.
        loadCover(song);
        updateNotification();
    }

    @Override
    public void onPlayStateChanged(boolean isPlaying) {
        updateNotification();
        // The notification shows the new button at once, and the session gets the matching state
        // and metadata.
        updatePlaybackState(isPlaying);
    }
    
    @Override
    public void onBufferingChanged(boolean isBuffering) {
        // Not handled in service
    }

    @Override
    public void onProgressChanged(long current, long duration) {
        currentPosition = current;
        currentDuration = duration;
        // Throttle notification updates to once per second
        long now = System.currentTimeMillis();
        // Rebuilds happen at most about once a second. The first report always passes because
        // lastNotifUpdateMs starts at 0, and positions that arrive in between are still stored for
        // the next rebuild.
        if (now - lastNotifUpdateMs > 1000) {
            lastNotifUpdateMs = now;
            updateNotification();
        }
    }

    @Override
    public void onError(String message) {
        // Not handled in service
    }
    
    private void loadCover(Song song) {
        coverBitmap = null; 
        // Returns with the cover cleared when the song has no picture URL.
        if (song == null || song.pic == null || song.pic.isEmpty()) {
             return;
        }

        // Glide's get() blocks, so loading runs on a separate thread and the cover is handed back
        // to the main thread, where a cover that arrives after its song has changed is dropped.
        new Thread(() -> {
            try {
                Bitmap bitmap = Glide.with(MusicService.this)
                    .asBitmap()
                    .load(song.pic)
                    .submit(256, 256)
                    .get();
                if (bitmap != null) {
                    // Scaling fixes the icon at 256x256 whatever size Glide returned.
                    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 256, 256, true);
                    mainHandler.post(() -> {
                        // The check compares by reference, so a different Song object for the same
                        // track also drops the cover.
                        if (song != playerManager.getCurrentSong()) return;
                        coverBitmap = scaled;
                        updateNotification();
                    });
                }
            } catch (Exception e) {
                // Load failures are only logged, and the notification keeps showing no cover.
                e.printStackTrace();
            }
        }).start();
    }

    @Override
    public void onPlaylistChanged(List<Song> playlist, int currentIndex) {
        updateNotification();
    }
    
    private void updatePlaybackState(boolean isPlaying) {
        // The position is read from the player at this moment with speed 1.0, which lets
        // controllers extrapolate progress while the state is PLAYING.
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
            .setState(isPlaying ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, 
                     playerManager.getCurrentPosition(), 1.0f)
            .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | 
                       PlaybackStateCompat.ACTION_PLAY_PAUSE |
                       PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
        mediaSession.setPlaybackState(stateBuilder.build());
        
        // Update metadata
        if (playerManager.getCurrentSong() != null) {
            Song song = playerManager.getCurrentSong();
            MediaMetadataCompat.Builder metaBuilder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.name)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song.artist);
            mediaSession.setMetadata(metaBuilder.build());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaSession != null) {
            // Releasing the session stops it from receiving media-button events.
            mediaSession.release();
            mediaSession = null;
        }
        // Unregistering stops PlayerManager from calling back into this destroyed service.
        playerManager.removeCallback(this);
        // Both branches drop foreground status and remove the notification. The int overload
        // exists only from API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        isForegroundStarted = false;
    }
}
