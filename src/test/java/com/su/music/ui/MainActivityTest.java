package com.su.music.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.su.music.R;
import com.su.music.api.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsTabsAndRanksAndSwitchesTabs() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals("推荐", text(activity, R.id.navTvRecommend));
        assertEquals("搜索", text(activity, R.id.navTvSearch));
        assertEquals("我的", text(activity, R.id.navTvMine));
        LinearLayout rankRow = activity.findViewById(R.id.rankRow);
        assertEquals(ApiClient.RANK_LIST.length, rankRow.getChildCount());
        for (int i = 0; i < ApiClient.RANK_LIST.length; i++) {
            TextView name = rankRow.getChildAt(i).findViewById(R.id.tvRankName);
            assertEquals(ApiClient.RANK_LIST[i][1], name.getText().toString());
        }
        Fragment recommend = visibleFragment(activity);
        assertTrue(recommend instanceof RecommendFragment);

        activity.findViewById(R.id.navSearch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visibleFragment(activity) instanceof SearchFragment);
        assertTrue(recommend.isHidden());
        assertEquals(0xFFFFFFFF, color(activity, R.id.navTvSearch));
        assertEquals(ContextCompat.getColor(activity, R.color.text_secondary),
                color(activity, R.id.navTvRecommend));

        activity.findViewById(R.id.navRecommend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(recommend, visibleFragment(activity));
        assertFalse(recommend.isHidden());
    }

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
