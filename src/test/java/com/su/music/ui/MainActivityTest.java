/*
 * Robolectric tests for MainActivity. The first test starts it from the package's launch intent
 * and checks the tab labels, one rank entry per ApiClient.RANK_LIST row, and that bottom-nav
 * clicks show one fragment and hide the other. The second test checks the landscape request, that
 * MusicService starts only after the main looper advances, a back press that only warns, and the
 * menu key opening settings. The three private helpers read the shown fragment, a view's text and
 * a view's text colour.
 */
package com.su.music.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.su.music.R;
import com.su.music.api.ApiClient;
import com.su.music.player.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsTabsAndRanksAndSwitchesTabs() {
        Application app = RuntimeEnvironment.getApplication();
        // This is the intent a launcher sends, with its action and category, so the activity is
        // created the way a user would open it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs the activity through create, start, resume and visible, so views and the
        // first fragment exist before any assertion.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals("推荐", text(activity, R.id.navTvRecommend));
        assertEquals("搜索", text(activity, R.id.navTvSearch));
        assertEquals("我的", text(activity, R.id.navTvMine));
        LinearLayout rankRow = activity.findViewById(R.id.rankRow);
        // The row holds exactly one child per RANK_LIST entry, in order, and column 1 of each
        // entry is the name its tvRankName must show.
        assertEquals(ApiClient.RANK_LIST.length, rankRow.getChildCount());
        for (int i = 0; i < ApiClient.RANK_LIST.length; i++) {
            TextView name = rankRow.getChildAt(i).findViewById(R.id.tvRankName);
            assertEquals(ApiClient.RANK_LIST[i][1], name.getText().toString());
        }
        // Kept so the later switch back can prove the same instance is reused rather than a new
        // one created.
        Fragment recommend = visibleFragment(activity);
        assertTrue(recommend instanceof RecommendFragment);

        activity.findViewById(R.id.navSearch).performClick();
        // The tab switch only completes once queued main-looper work has run; without idling, the
        // old fragment would still be the visible one.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visibleFragment(activity) instanceof SearchFragment);
        // Tabs change by hiding and showing fragments: the recommend fragment stays in the
        // manager, only hidden.
        assertTrue(recommend.isHidden());
        // The selected label turns opaque white (0xFFFFFFFF) while the other labels take
        // R.color.text_secondary.
        assertEquals(0xFFFFFFFF, color(activity, R.id.navTvSearch));
        assertEquals(ContextCompat.getColor(activity, R.color.text_secondary),
                color(activity, R.id.navTvRecommend));

        activity.findViewById(R.id.navRecommend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(recommend, visibleFragment(activity));
        assertFalse(recommend.isHidden());
    }

    @Test
    public void startsLandscapeAsksForTheServiceAndHandlesBackAndMenuKeys() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The landscape orientation is set by the activity itself, with no request from the test.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // No service has started right after setup; MusicService starts only once 500 ms of
        // main-looper time have passed, so the start is delayed rather than run in onCreate.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A single back press shows the "press again" toast and leaves the activity running, so
        // leaving needs a second press.
        activity.onBackPressed();
        assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The menu key starts SettingsActivity; the next started activity is read from the
        // activity's shadow.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns the first non-hidden fragment in manager order, or null if all are hidden; this
     * relies on the activity showing only one tab fragment at a time.
     */
    private static Fragment visibleFragment(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) return f;
        }
        return null;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int color(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }
}
