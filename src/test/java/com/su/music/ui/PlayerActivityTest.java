/*
 * Tests PlayerActivity and MainActivity's mini player and header against the PlayerManager that
 * PlayerTestCase's player() returns. Each test queues songs with playSongs, builds the screen, and
 * uses Waits to move time on until the player or the views reach a state; the assertions then
 * compare the player, the database and the views. The covered areas are the controls, D-pad
 * seeking, lyric highlighting and scrolling, endless animations that must stop when screens are
 * destroyed, and the mini player following the song. The helpers find the highlighted lyric by its
 * single RelativeSizeSpan, read private animator fields by reflection, and read the resource a
 * drawable came from.
 */
package com.su.music.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import com.su.music.PlayerTestCase;
import com.su.music.R;
import com.su.music.Waits;
import com.su.music.api.ApiClient;
import com.su.music.db.DatabaseHelper;
import com.su.music.model.Song;
import com.su.music.player.PlayerManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.util.List;

public class PlayerActivityTest extends PlayerTestCase {

    @Test
    public void controlsActOnThePlayerAndTheDatabase() throws Exception {
        PlayerManager player = player();
        List<Song> hot = new ApiClient().getPlaylistSongs("3680085909");
        // Playback starts at index 4, so the screen must show hot.get(4) and later inserts are
        // measured from that position.
        player.playSongs(hot, 4);
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        Song song = hot.get(4);
        assertEquals(song.name, text(activity, R.id.tvTitle));
        assertEquals("歌手：" + song.artist + "    专辑：" + song.album, text(activity, R.id.tvArtist));
        Waits.until("playing", player::isPlaying);
        // The play button toggles: one click pauses, the next resumes, each taking effect at once
        // with no waiting.
        activity.findViewById(R.id.btnPlay).performClick();
        assertFalse(player.isPlaying());
        activity.findViewById(R.id.btnPlay).performClick();
        assertTrue(player.isPlaying());

        // Each mode click moves to the next loop mode: from the starting mode the first click
        // gives "single" with the repeat-one icon, and the next click gives the shuffle icon.
        activity.findViewById(R.id.btnMode).performClick();
        assertEquals("single", player.getLoopMode());
        assertEquals(R.drawable.ic_repeat_one, drawableId(activity, R.id.btnMode));
        activity.findViewById(R.id.btnMode).performClick();
        assertEquals(R.drawable.ic_shuffle, drawableId(activity, R.id.btnMode));

        DatabaseHelper db = new DatabaseHelper(activity);
        // Favouriting writes straight to the database and fills the heart; the head of the history
        // is this song because playing it recorded it.
        activity.findViewById(R.id.btnFavorite).performClick();
        assertTrue(db.isFavorite(song.id));
        assertEquals(R.drawable.ic_heart_filled, drawableId(activity, R.id.btnFavorite));
        assertEquals(song.id, db.getHistory(null).get(0).id);

        // The menu key opens a popup whose item 1 now reads "取消收藏" because the song is already a
        // favourite; item 0 inserts the song at index 5, just after the current index 4.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("取消收藏", menu.getMenu().getItem(1).getTitle());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        assertEquals(song.id, player.getPlaylist().get(5).id);
        // Mode is set back to "list" because the earlier clicks left shuffle on; with list, next
        // moves in order to index 5, the inserted song.
        player.setLoopMode("list");
        activity.findViewById(R.id.btnNext).performClick();
        assertEquals(5, player.getCurrentIndex());
    }

    @Test
    public void dpadLeftAndRightOnTheFocusedSeekBarSeekTenSeconds() {
        PlayerManager player = player();
        player.playSongs(songs("100037"), 0);
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        // Playback must be past 1500 ms so that each seek shows a clear change in position.
        Waits.until("playing on", () -> player.getCurrentPosition() > 1500);
        View seekBar = activity.findViewById(R.id.seekBar);
        // The view tree routes the keys to the focused seek bar, but Robolectric's
        // getCurrentFocus doesn't follow view focus: the test tells it too.
        seekBar.requestFocus();
        shadowOf(activity).setCurrentFocus(seekBar);
        // Right adds 10 000 ms and left takes it away, within 200 ms for the playback that happens
        // between reads; the second left would go below zero, so the position stops at 0.
        long start = player.getCurrentPosition();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(start + 10_000, player.getCurrentPosition(), 200);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(start, player.getCurrentPosition(), 200);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(0, player.getCurrentPosition(), 200);
    }

    @Test
    public void lyricsHighlightTheLineForThePosition() {
        PlayerManager player = player();
        player.playSongs(songs("100001", "100002"), 0);
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        // The third lyric line is highlighted once playback reaches at least 1600 ms.
        Waits.until("third line", () -> "信纸写满期待".equals(highlighted(activity)));
        assertTrue(player.getCurrentPosition() >= 1600);

        // When the first song ends, playback moves to 100002, and the lyric view shows the "暂无歌词"
        // placeholder text.
        Waits.until("no lyrics", () -> "暂无歌词".equals(text(activity, R.id.tvLyric)));
        assertEquals("100002", player.getCurrentSong().id);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theHighlightedLineStaysInViewWhenEarlierLinesWrap() {
        PlayerManager player = player();
        player.playSongs(songs("100037"), 0);
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        Waits.until("tenth line", () -> String.valueOf(highlighted(activity)).startsWith("第十段"));
        // The extra 100 ms lets the scroll to the new line settle before positions are measured.
        Waits.advance(100);
        TextView lyric = activity.findViewById(R.id.tvLyric);
        ScrollView scroll = activity.findViewById(R.id.lyricScroll);
        Spanned text = (Spanned) lyric.getText();
        Layout layout = lyric.getLayout();
        int line = layout.getLineForOffset(text.getSpanStart(text.getSpans(0, text.length(), RelativeSizeSpan.class)[0]));
        assertTrue("lines wrap", line > 9);
        // The highlighted line's top and bottom both fall within the scroll view's visible window,
        // from scrollY to scrollY plus its height.
        assertTrue(layout.getLineTop(line) >= scroll.getScrollY());
        assertTrue(layout.getLineBottom(line) <= scroll.getScrollY() + scroll.getHeight());
    }

    @Test
    public void leavingTheScreensStopsTheirEndlessAnimations() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // 600 ms moves past the 500 ms after which MainActivity starts the service, as the
        // MainActivity test shows.
        Waits.advance(600);
        PlayerManager player = player();
        player.playSongs(songs("100037"), 0);
        ActivityController<PlayerActivity> screen = Robolectric.buildActivity(PlayerActivity.class).setup();
        Waits.until("playing", player::isPlaying);
        // With animations on, both screens hear again that the song plays; the clock stays put.
        ValueAnimator.setDurationScale(1f);
        main.get().onPlayStateChanged(true);
        screen.get().onPlayStateChanged(true);
        // These fields are private, so they are read by reflection; a rename breaks the test with
        // NoSuchFieldException.
        List<Animator> endless = List.of(animator(main.get(), "hdrEqAnimator"),
                animator(screen.get(), "cdAnimator"), animator(screen.get(), "levelAnimator"));
        // Both screens are taken through pause, stop and destroy, after which none of the three
        // animators may still run.
        screen.pause().stop().destroy();
        main.pause().stop().destroy();
        for (Animator animator : endless) assertFalse(animator.isRunning());
    }

    @Test
    public void miniPlayerAndHeaderFollowTheSong() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        Waits.advance(600);
        PlayerManager player = player();
        player.playSongs(new ApiClient().getPlaylistSongs("3680085909"), 0);
        // Waiting for the header's lyric text also makes sure the first song has started, so the
        // mini player and header titles can be checked.
        Waits.until("lyric line", () -> "晚风吹过窗台".equals(text(activity, R.id.hdrTvLyric)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.miniPlayer).getVisibility());
        assertEquals("晚风信笺", text(activity, R.id.miniTvTitle));
        assertEquals("林小雨", text(activity, R.id.miniTvArtist));
        assertEquals("晚风信笺", text(activity, R.id.hdrTvTitle));

        // The mini player's next button moves to the second song, and clicking the mini player
        // opens PlayerActivity.
        activity.findViewById(R.id.miniBtnNext).performClick();
        Waits.until("next song", () -> "雨后晴空".equals(text(activity, R.id.miniTvTitle)));
        activity.findViewById(R.id.miniPlayer).performClick();
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns null when the text has no spans or does not have exactly one RelativeSizeSpan, so
     * callers waiting on a line see no match during changes; the span text is trimmed of
     * surrounding whitespace.
     */
    private static String highlighted(PlayerActivity activity) {
        CharSequence lyric = ((TextView) activity.findViewById(R.id.tvLyric)).getText();
        if (!(lyric instanceof Spanned)) return null;
        Spanned spanned = (Spanned) lyric;
        RelativeSizeSpan[] spans = spanned.getSpans(0, spanned.length(), RelativeSizeSpan.class);
        if (spans.length != 1) return null;
        return lyric.subSequence(spanned.getSpanStart(spans[0]), spanned.getSpanEnd(spans[0])).toString().trim();
    }

    /**
     * getDeclaredField looks only at fields declared on the runtime class itself, not inherited
     * ones.
     */
    private static Animator animator(Activity activity, String name) throws Exception {
        Field field = activity.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (Animator) field.get(activity);
    }

    /**
     * Reads the resource id recorded on the drawable's shadow, so icons are compared by resource
     * rather than by bitmap.
     */
    private static int drawableId(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
