/*
 * UI tests of MainActivity's home and search tabs and of SongListActivity, run through Robolectric
 * with Waits for network-backed loading. Row contents are read from tvName in the attached
 * children of each RecyclerView. Started activities are followed by building the target activity
 * from the recorded intent. Focus and key events go through the view root, where the host would
 * deliver them. Helpers launch from the package's launch intent, switch to the search tab, press
 * on-screen keyboard keys by label and collect suggestion words.
 */
package com.su.music.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewRootImpl;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.su.music.R;
import com.su.music.Waits;
import com.su.music.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeAndSearchTest {

    @Test
    public void homeTabShowsHotSongsAndFetchesTheirCovers() throws Exception {
        MainActivity activity = launchMain();
        RecyclerView hotSongs = activity.findViewById(R.id.rvHotSongs);
        // The list stands at full height in the page, so every row is laid out.
        Waits.until("every hot row", () -> hotSongs.getAdapter().getItemCount() == 10 && hotSongs.getChildCount() == 10);
        // The hot title is visible once the hot rows have loaded.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvHotTitle).getVisibility());
        assertEquals(List.of("晚风信笺", "雨后晴空", "旧城灯火", "纸飞机"), rowNames(hotSongs).subList(0, 4));

        Fragment home = activity.getSupportFragmentManager().getFragments().get(0);
        // hotSongs is private in RecommendFragment, so reflection reads it. The cover URL arrives
        // later on that same Song object, so the test polls the object instead of the view.
        java.lang.reflect.Field field = RecommendFragment.class.getDeclaredField("hotSongs");
        field.setAccessible(true);
        Song first = ((List<Song>) field.get(home)).get(0);
        Waits.until("cover of the first hot song",
                () -> "https://artistpicserver.kuwo.cn/cover/100001.png".equals(first.pic));
    }

    @Test
    public void backOnAFocusedRowScrollsTheHomePageToTheTop() {
        MainActivity activity = launchMain();
        RecyclerView hotSongs = activity.findViewById(R.id.rvHotSongs);
        Waits.until("every hot row", () -> hotSongs.getChildCount() == 10);
        // Another 300 ms after all rows exist lets layout settle before the last row takes focus.
        Waits.advance(300);
        ScrollView page = activity.findViewById(R.id.contentScroll);
        // Focusing the last row and scrolling the page down 400 px gives Back something to undo.
        hotSongs.getChildAt(9).requestFocus();
        page.scrollTo(0, 400);
        // The host's part: the window has focus, and keys come in through its view root.
        ViewRootImpl window = page.getViewRootImpl();
        // The view root drops keys for an unfocused window, so window focus comes first. A full
        // down and up pair follows, as a real key press would send.
        window.windowFocusChanged(true);
        window.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Waits.advance(1000);
        // Back from a row returns the page to scrollY 0 and moves focus to btnRankCard, with no
        // toast shown.
        assertEquals(0, page.getScrollY());
        assertTrue(activity.findViewById(R.id.btnRankCard).isFocused());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeAndSearchLoadAgainWhenTheirViewsAreMadeAnew() {
        MainActivity activity = launchMainOnSearchTab();
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Detaching and reattaching each tab destroys and recreates its view while the fragment
        // object lives on. The test checks that the new views load their data again.
        for (Fragment tab : fragments.getFragments()) {
            fragments.beginTransaction().detach(tab).commitNow();
            fragments.beginTransaction().attach(tab).commitNow();
        }
        // The spinner belongs to the recreated home view and hides once hot songs have reloaded,
        // after which the adapter holds 10 items.
        View homeSpinner = fragments.getFragments().get(0).requireView().findViewById(R.id.progressBar);
        Waits.until("hot songs again", () -> homeSpinner.getVisibility() == View.GONE);
        assertEquals(10, ((RecyclerView) activity.findViewById(R.id.rvHotSongs)).getAdapter().getItemCount());

        EditText search = activity.findViewById(R.id.etSearch);
        search.setText("陈北风");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = activity.findViewById(R.id.rvResults);
        // The search field and results list are looked up after the reattach, so they are the
        // recreated views.
        Waits.until("results", () -> results.getVisibility() == View.VISIBLE);
    }

    @Test
    public void rankCardOpensThatRanksSongs() {
        MainActivity activity = launchMain();
        LinearLayout rankRow = activity.findViewById(R.id.rankRow);
        // The first card in rankRow opens the rank whose id is 1.
        rankRow.getChildAt(0).performClick();

        SongListActivity list = openStarted(activity, "rank");
        assertEquals("1", list.getIntent().getStringExtra("id"));
        assertEquals(List.of("晚风信笺", "雨后晴空", "北方以北", "落日飞行", "风吹麦浪", "木吉他", "第一场雪"),
                songsShown(list, 7));
        assertEquals("新歌榜", ((TextView) list.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void bigDataAndAuthorCardsOpenTheirSongLists() {
        MainActivity activity = launchMain();
        // btnRankCard opens the "bigdata" list, while btnHotCard opens a playlist with a fixed id.
        activity.findViewById(R.id.btnRankCard).performClick();
        SongListActivity bigData = openStarted(activity, "bigdata");
        assertEquals(List.of("晚风信笺", "旧城灯火", "山海长歌", "北方以北", "小城故事多", "落日飞行",
                "深海来信", "蓝色信号"), songsShown(bigData, 8));
        assertEquals("大数据推荐", ((TextView) bigData.findViewById(R.id.tvTitle)).getText().toString());

        activity.findViewById(R.id.btnHotCard).performClick();
        SongListActivity author = openStarted(activity, "playlist");
        assertEquals("3672304972", author.getIntent().getStringExtra("id"));
        assertEquals(List.of("晚风信笺", "月光码头", "青石巷", "失眠的鱼"), songsShown(author, 4));
        assertEquals("作者推荐", ((TextView) author.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void imeSearchShowsAPageAndScrollingLoadsTheNextOneButNoMatchStaysHidden() {
        MainActivity activity = launchMainOnSearchTab();
        EditText search = activity.findViewById(R.id.etSearch);
        RecyclerView results = activity.findViewById(R.id.rvResults);
        search.setText("星河");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Waits.until("first page", () -> results.getVisibility() == View.VISIBLE);
        // The first page holds 30 results. Scrolling to the last row loads the next page, which
        // brings the total to 33.
        assertEquals(30, results.getAdapter().getItemCount());
        assertEquals("晚风信笺", rowNames(results).get(0));

        results.scrollToPosition(29);
        Waits.until("second page", () -> results.getAdapter().getItemCount() == 33);
        results.scrollToPosition(32);
        Waits.advance(300);
        List<String> names = rowNames(results);
        // After scrolling to position 32, the last attached row is the final result of the second
        // page.
        assertEquals("鼓点狂欢", names.get(names.size() - 1));

        search.setText("zzz");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A query with no match never shows the results list, so the test waits on the progress
        // bar instead and then checks that the list stays GONE.
        View progress = activity.findViewById(R.id.progressBar);
        Waits.until("empty search done", () -> progress.getVisibility() == View.GONE);
        assertEquals(View.GONE, results.getVisibility());
    }

    @Test
    public void typingShowsSuggestionsAndTappingOneSearchesIt() {
        MainActivity activity = launchMainOnSearchTab();
        EditText search = activity.findViewById(R.id.etSearch);
        TextView midTitle = activity.findViewById(R.id.midTitle);
        LinearLayout words = activity.findViewById(R.id.hotwordContent);
        search.setText("风");
        // Typing alone, without a search action, swaps the heading to the suggestion title and
        // fills hotwordContent.
        Waits.until("suggestions", () -> "猜你想搜".equals(midTitle.getText().toString()));
        assertEquals(List.of("晚风信笺", "陈北风", "风吹麦浪", "南风过境"), texts(words));

        // Child 1 is the second suggestion. Tapping it puts its word in the field, searches, and
        // hides the word panel.
        words.getChildAt(1).performClick();
        RecyclerView results = activity.findViewById(R.id.rvResults);
        Waits.until("results", () -> results.getVisibility() == View.VISIBLE);
        Waits.advance(500);
        assertEquals("陈北风", search.getText().toString());
        assertEquals(4, results.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.hotwordContainer).getVisibility());
    }

    @Test
    public void searchTabShowsHotWords() {
        MainActivity activity = launchMainOnSearchTab();
        LinearLayout words = activity.findViewById(R.id.hotwordContent);
        // The hot words load asynchronously, so the test waits for the first row before checking
        // the heading and the first three words.
        Waits.until("hot words", () -> words.getChildCount() > 0);
        assertEquals("热门搜索", ((TextView) activity.findViewById(R.id.midTitle)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hotwordContainer).getVisibility());
        assertEquals(List.of("晚风信笺", "Hello Rain", "雨后晴空"), texts(words).subList(0, 3));
    }

    @Test
    public void onScreenKeyboardTypesEditsAndSearches() {
        MainActivity activity = launchMainOnSearchTab();
        EditText search = activity.findViewById(R.id.etSearch);
        ViewGroup keyboard = activity.findViewById(R.id.tvKeyboard);
        // The assertions pin down each key: the one labeled 空格 types a space, 退格 removes the last
        // character and 清空 empties the field.
        press(keyboard, "1", "H", "E", "L", "L", "O", "空格", "X");
        assertEquals("1HELLO X", search.getText().toString());
        press(keyboard, "退格");
        assertEquals("1HELLO ", search.getText().toString());
        press(keyboard, "清空");
        assertEquals("", search.getText().toString());

        // The letter keys type uppercase, yet "HELLO RAIN" finds the single title Hello Rain; the
        // key labeled 搜索 runs the search.
        press(keyboard, "H", "E", "L", "L", "O", "空格", "R", "A", "I", "N", "搜索");
        RecyclerView results = activity.findViewById(R.id.rvResults);
        Waits.until("results", () -> results.getVisibility() == View.VISIBLE);
        assertEquals(List.of("Hello Rain"), rowNames(results));
    }

    @Test
    public void resumeShowsUpdateDialogWhoseButtonOpensTheLink() {
        MainActivity activity = launchMain();
        // The update check is asynchronous, so the dialog appears only after polling.
        Waits.until("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 2.0.1", shadowOf(dialog).getTitle().toString());
        assertEquals("新增歌词同步显示，修复若干播放问题。", shadowOf(dialog).getMessage().toString());

        // The positive button opens the download link with an ACTION_VIEW intent, which appears as
        // the next started activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.advance(100);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://updates.example/download"), view.getData());
    }

    private static MainActivity launchMain() {
        Application app = RuntimeEnvironment.getApplication();
        // The activity receives the same intent a launcher would send.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    private static MainActivity launchMainOnSearchTab() {
        MainActivity activity = launchMain();
        // 100 ms of clock after the click lets the tab switch take effect before the search views
        // are used.
        activity.findViewById(R.id.navSearch).performClick();
        Waits.advance(100);
        return activity;
    }

    private static SongListActivity openStarted(MainActivity activity, String type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SongListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(type, intent.getStringExtra("type"));
        // The intent must name SongListActivity and carry the expected type. The activity is then
        // built from that very intent.
        return Robolectric.buildActivity(SongListActivity.class, intent).setup().get();
    }

    private static List<String> songsShown(SongListActivity list, int count) {
        RecyclerView songs = list.findViewById(R.id.rvSongs);
        // Waits until exactly count rows are attached, so the list must show that many at once.
        Waits.until(count + " songs", () -> songs.getChildCount() == count);
        return rowNames(songs);
    }

    /**
     * Only attached children are read, so rows scrolled off screen are left out.
     */
    private static List<String> rowNames(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvName)).getText().toString());
        }
        return names;
    }

    /**
     * Each word row's text is its last child, and any earlier children are ignored.
     */
    private static List<String> texts(LinearLayout wordRows) {
        List<String> words = new ArrayList<>();
        for (int i = 0; i < wordRows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) wordRows.getChildAt(i);
            words.add(((TextView) row.getChildAt(row.getChildCount() - 1)).getText().toString());
        }
        return words;
    }

    /**
     * For each label, scans the keyboard rows for a child whose text equals it. Every key must be
     * a TextView. When a label occurs twice, the last match in the first row holding it is
     * clicked.
     */
    private static void press(ViewGroup keyboard, String... labels) {
        for (String label : labels) {
            View key = null;
            for (int r = 0; r < keyboard.getChildCount() && key == null; r++) {
                ViewGroup row = (ViewGroup) keyboard.getChildAt(r);
                for (int k = 0; k < row.getChildCount(); k++) {
                    if (label.equals(((TextView) row.getChildAt(k)).getText().toString())) key = row.getChildAt(k);
                }
            }
            assertNotNull("key " + label, key);
            key.performClick();
        }
    }
}
