/*
 * Tests PlayerManager and MusicService end to end under Robolectric, with audio playing at its
 * real rate. The tests cover a tapped hot song opening PlayerActivity and advancing by itself at
 * its end, notification actions and a media button driving the service, and a late cover being
 * ignored. They also cover loop modes choosing next and previous, quick skips leaving one live
 * AudioTrack, and a missing play URL reaching onError on the main thread. Robolectric neither runs
 * started-service intents nor calls a session's media-button binder, so helpers feed both in by
 * hand through ServiceController and reflection.
 */
package com.su.music.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioTrack;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.su.music.PlayerTestCase;
import com.su.music.R;
import com.su.music.Waits;
import com.su.music.api.ApiClient;
import com.su.music.model.Song;
import com.su.music.ui.MainActivity;
import com.su.music.ui.PlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PlaybackTest extends PlayerTestCase {

    @Test
    public void tappedHotSongPlaysAndTheNextFollowsAtItsEnd() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView hotSongs = activity.findViewById(R.id.rvHotSongs);
        // Rows arrive from the network asynchronously. Waiting for the holder at position 1 makes
        // sure the row to click exists.
        Waits.until("hot songs", () -> hotSongs.findViewHolderForAdapterPosition(1) != null);

        // Row 1 is the second hot song, 100002, so the song expected to follow it is at index 2.
        hotSongs.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        PlayerManager player = player();
        assertEquals("100002", player.getCurrentSong().id);
        Waits.until("playing", player::isPlaying);
        // With audio at its real rate, the first song plays to its end before the player moves to
        // index 2 by itself.
        Waits.until("the next song", () -> player.getCurrentIndex() == 2 && player.isPlaying());
        assertEquals("100003", player.getCurrentSong().id);
    }

    @Test
    public void serviceNotificationActionsAndMediaButtonDrivePlayback() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity asks for its service after a delay, so 600 ms of clock lets that request be
        // recorded.
        Waits.advance(600);
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<MusicService> service =
                Robolectric.buildService(MusicService.class, started).create().startCommand(0, 1);
        PlayerManager player = player();
        List<Song> songs = songs("100001", "100003", "100005");
        // Cover URLs are filled in so that the notification has a large icon to load.
        for (Song song : songs) song.pic = ApiClient.getCoverUrlSync(song.id);
        player.playSongs(songs, 0);
        Waits.until("playing", player::isPlaying);
        // The notification action's intent only reaches the service through deliverStartedService.
        // After it, the player is paused, and the same action slot then offers play.
        lastNotification(service).actions[1].actionIntent.send();
        deliverStartedService(app, service);
        assertFalse(player.isPlaying());
        // The cover is fetched asynchronously, so the test polls until a foreground notification
        // carries a large icon.
        Waits.until("cover", () -> lastNotification(service).getLargeIcon() != null);

        Notification notification = lastNotification(service);
        assertEquals(player.getCurrentSong().name, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("播放", notification.actions[1].title);
        // The media session's state must follow the pause, not only the notification.
        assertEquals(PlaybackStateCompat.STATE_PAUSED,
                mediaSession(service.get()).getController().getPlaybackState().getState());
        int index = player.getCurrentIndex();
        notification.actions[2].actionIntent.send();
        deliverStartedService(app, service);
        // actions[2] advances by one and wraps over the three songs: from index 2 it goes to 0.
        assertEquals((index + 1) % 3, player.getCurrentIndex());

        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        // The media button goes first through onStartCommand, as the system would send it, and
        // then straight to the session's callback binder. Together the two calls must move the
        // index by exactly one more.
        service.withIntent(button).startCommand(0, 3);
        deliverToSession(service.get(), button);
        assertEquals((index + 2) % 3, player.getCurrentIndex());
        activity.finish();
    }

    @Test
    public void aLateCoverOfThePreviousSongIsNotShown() {
        // The service is started without an intent, because this test needs only its notification.
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create().startCommand(0, 1);
        PlayerManager player = player();
        List<Song> songs = songs("100001", "100003");
        songs.get(0).pic = ApiClient.getCoverUrlSync("100001");
        // Only the first song has a cover URL. Skipping at once means that song's cover arrives
        // while the second song is already current.
        player.playSongs(songs, 0);
        // The second song has no cover; the first one's is still loading.
        player.playNext();
        Waits.until("playing", player::isPlaying);
        // 1.5 s of clock gives the first song's cover time to arrive. The notification must still
        // show the second song's title and no icon.
        Waits.advance(1500);
        assertEquals("song 100003", lastNotification(service).extras.getString(Notification.EXTRA_TITLE));
        assertNull(lastNotification(service).getLargeIcon());
    }

    private static void deliverStartedService(Application app, ServiceController<MusicService> service) {
        // Each call uses up one recorded service intent. The assertion fails if the action sent
        // none.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        service.withIntent(intent).startCommand(0, 2);
    }

    /**
     * The host's part that Robolectric leaves out: the system hands a media button that the
     * session's controller dispatched to the session's own callback binder.
     */
    private static void deliverToSession(MusicService service, Intent button) throws Exception {
        // getMediaSession gives the framework MediaSession behind the compat wrapper. Its private
        // mCbStub is the binder whose onMediaButton is called here.
        MediaSession session = (MediaSession) mediaSession(service).getMediaSession();
        Field stubField = MediaSession.class.getDeclaredField("mCbStub");
        stubField.setAccessible(true);
        Object stub = stubField.get(session);
        // The method is looked up by its exact parameter types, so a platform whose onMediaButton
        // has another signature makes getMethod throw NoSuchMethodException.
        stub.getClass().getMethod("onMediaButton", String.class, int.class, int.class, Intent.class,
                int.class, ResultReceiver.class).invoke(stub, "com.su.music", 0, 0, button, 0, null);
        // idle runs whatever the call queued on the main looper before the test checks the index.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MediaSessionCompat mediaSession(MusicService service) throws Exception {
        Field field = MusicService.class.getDeclaredField("mediaSession");
        field.setAccessible(true);
        return (MediaSessionCompat) field.get(service);
    }

    private static Notification lastNotification(ServiceController<MusicService> service) {
        // Reads the notification most recently passed to startForeground, so it reflects the
        // service's latest update.
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    @Test
    public void loopModesDecideNextAndPrevious() {
        PlayerManager player = player();
        List<Song> changes = new ArrayList<>();
        player.addCallback(new Recorder(changes, new ArrayList<>()));
        // Starting at the last index, 2, makes the wrap cases visible: in list mode, next from 2
        // goes to 0 and previous from 0 goes back to 2.
        player.setPlaylist(songs("100001", "100002", "100003"), 2);

        player.setLoopMode("list");
        player.playNext();
        assertEquals(0, player.getCurrentIndex());
        player.playPrev();
        assertEquals(2, player.getCurrentIndex());

        // Single mode repeats the current song: the index stays at 2, yet onSongChanged still
        // fires once.
        player.setLoopMode("single");
        changes.clear();
        player.playNext();
        assertEquals(2, player.getCurrentIndex());
        assertEquals(1, changes.size());

        // In none mode, next at the end and previous at the start both stay put, and next raises
        // no change event.
        player.setLoopMode("none");
        changes.clear();
        player.playNext();
        assertEquals(2, player.getCurrentIndex());
        assertTrue(changes.isEmpty());
        player.playIndex(0);
        player.playPrev();
        assertEquals(0, player.getCurrentIndex());

        // Cycling on from none gives list.
        player.cycleLoopMode();
        assertEquals("list", player.getLoopMode());
        // After index 0 is removed, the list is [100002, 100003], and playIndex(1) selects 100003.
        // Removing index 0 again must leave 100003 current, so the current index shifts down with
        // it instead of the song changing.
        player.removeFromPlaylist(0);
        player.playIndex(1);
        player.removeFromPlaylist(0);
        assertEquals("100003", player.getCurrentSong().id);
    }

    @Test
    public void twoQuickNextPressesPlayOnlyTheCurrentSong() throws Exception {
        // A concurrent set, because audio data comes in on ExoPlayer's playback thread. Every
        // track that receives audio is collected.
        Set<AudioTrack> tracks = ConcurrentHashMap.newKeySet();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> tracks.add(track));
        PlayerManager player = player();
        player.setLoopMode("list");
        player.playSongs(songs("100001", "100002", "100003"), 0);
        Waits.until("playing", player::isPlaying);
        // 100002 has no "standard" file, so its play URL comes back after 100003's.
        player.playNext();
        player.playNext();
        Waits.until("playing", player::isPlaying);
        Waits.advance(1000);

        // Only the last requested song plays: its URI path starts with /audio/100003-, and exactly
        // one track that got audio is still initialized. Any earlier track has therefore been
        // released.
        assertEquals("100003", player.getCurrentSong().id);
        Uri playing = playingUri(player);
        assertTrue(playing.toString(), playing.getPath().startsWith("/audio/100003-"));
        assertEquals(1, tracks.stream().filter(t -> t.getState() == AudioTrack.STATE_INITIALIZED).count());
    }

    @Test
    public void aSongWithoutPlayUrlReachesOnError() {
        PlayerManager player = player();
        List<String> errors = new ArrayList<>();
        player.addCallback(new Recorder(new ArrayList<>(), errors));
        player.playSongs(songs("999999"), 0);
        // The missing URL fails away from the main thread. The message must still start with the
        // failure prefix, and the player must not be playing.
        Waits.until("error", () -> !errors.isEmpty());
        assertTrue(errors.get(0), errors.get(0).startsWith("播放失败"));
        assertFalse(player.isPlaying());
    }

    /**
     * Records song changes and error messages. The errors list is synchronized because callbacks
     * write it while the test thread polls it. An error reported off the main looper is stored as
     * a marker instead of its message, so the prefix assertion then fails.
     */
    private static class Recorder implements PlayerManager.PlayerCallback {
        final List<Song> changes;
        final List<String> errors;

        Recorder(List<Song> changes, List<String> errors) {
            this.changes = changes;
            this.errors = errors;
        }

        @Override public void onSongChanged(Song song, int index) { changes.add(song); }
        @Override public void onPlayStateChanged(boolean isPlaying) {}
        @Override public void onProgressChanged(long position, long duration) {}
        @Override public void onBufferingChanged(boolean isBuffering) {}
        @Override public void onPlaylistChanged(List<Song> songs, int currentIndex) {}
        @Override public void onError(String message) {
            synchronized (errors) { errors.add(Looper.myLooper() == Looper.getMainLooper() ? message : "off the main thread"); }
        }
    }
}
