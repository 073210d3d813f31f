/*
 * Covers SettingsActivity, the playback settings it saves, and LoginActivity. Values are written
 * through PrefsManager before a screen is built, then the screen's controls are checked against
 * them and changed, and PrefsManager is read again to see that each change was saved at once.
 * Other screens are then built to check that MainActivity, PlayerActivity and the player follow
 * the saved values. The login test covers the empty-UID error, a saved login with trimmed input
 * and defaults, and the prefilled form on the next visit.
 */
package com.su.music.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import com.su.music.PlayerTestCase;
import com.su.music.R;
import com.su.music.Waits;
import com.su.music.model.UserInfo;
import com.su.music.player.PlayerManager;
import com.su.music.util.PrefsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsAndLoginTest extends PlayerTestCase {

    @Test
    public void settingsShowSavedValuesAndSaveChanges() {
        PrefsManager prefs = new PrefsManager(RuntimeEnvironment.getApplication());
        prefs.setCoverRotationDisabled(true);
        prefs.setHideTitleLyric(true);
        String[] qualities = {"low", "standard", "exhigh", "lossless"};
        SettingsActivity settings = null;
        // Each pass saves one quality, opens a fresh settings screen and expects the spinner at
        // that quality's index in the array, so the array must match the spinner order.
        for (int saved = 0; saved < qualities.length; saved++) {
            prefs.setQuality(qualities[saved]);
            settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            Spinner quality = settings.findViewById(R.id.spinnerQuality);
            assertEquals(saved, quality.getSelectedItemPosition());
            // Picks the next quality, wrapping at the end: saved 3 ("lossless") gives chosen (3 +
            // 1) % 4 = 0 ("low").
            int chosen = (saved + 1) % qualities.length;
            quality.setSelection(chosen);
            // The spinner reports the selection through posted work, so the main looper must idle
            // before the saved quality changes.
            idle();
            assertEquals(qualities[chosen], prefs.getQuality());
        }
        // The last pass chose index 0, so the spinner shows that entry's label, "低品".
        assertEquals("低品", ((Spinner) settings.findViewById(R.id.spinnerQuality)).getSelectedItem());

        // The dark-mode switch sits inside a row; that row and the view just before it in the
        // parent are both hidden.
        View darkRow = (View) settings.findViewById(R.id.switchDarkMode).getParent();
        ViewGroup rows = (ViewGroup) darkRow.getParent();
        assertEquals(View.GONE, darkRow.getVisibility());
        assertEquals(View.GONE, rows.getChildAt(rows.indexOfChild(darkRow) - 1).getVisibility());

        SwitchCompat coverRotation = settings.findViewById(R.id.switchCoverRotation);
        SwitchCompat hideTitleLyric = settings.findViewById(R.id.switchHideTitleLyric);
        SwitchCompat autoCheckUpdate = settings.findViewById(R.id.switchAutoCheckUpdate);
        // The auto-update switch is on although the test never set it, so on is its default.
        assertTrue(coverRotation.isChecked());
        assertTrue(hideTitleLyric.isChecked());
        assertTrue(autoCheckUpdate.isChecked());
        // Each click flips the switch and saves the new value at once, with no save button.
        coverRotation.performClick();
        hideTitleLyric.performClick();
        autoCheckUpdate.performClick();
        assertFalse(prefs.isCoverRotationDisabled());
        assertFalse(prefs.isHideTitleLyric());
        assertFalse(prefs.isAutoCheckUpdate());

        // The stand-in offers version 2.0.1, which would show a dialog if the check ran.
        Robolectric.buildActivity(MainActivity.class).setup();
        // With auto-check off, 1.5 s of main-looper time passes and no alert dialog appears.
        Waits.advance(1500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void playbackPartsHonourTheSavedSettings() throws Exception {
        PrefsManager prefs = new PrefsManager(RuntimeEnvironment.getApplication());
        prefs.setQuality("exhigh");
        prefs.setCoverRotationDisabled(true);
        prefs.setHideTitleLyric(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Waits.advance(600);
        PlayerManager player = player();
        player.playSongs(songs("100001"), 0);
        // MainActivity is taken through pause and resume after playback starts, before its header
        // is checked.
        main.pause().resume();
        PlayerActivity screen = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        // Waiting past 1000 ms means a lyric line is due, so the hidden header lyric reflects the
        // setting and not an empty lyric.
        Waits.until("past the second lyric line", () -> player.getCurrentPosition() > 1000);

        // The header lyric stays hidden, the cover keeps rotation 0, and the audio URI carries the
        // song id 100001 and the saved "exhigh" quality.
        assertEquals(View.GONE, main.get().findViewById(R.id.hdrTvLyric).getVisibility());
        assertEquals(0f, screen.findViewById(R.id.ivCover).getRotation(), 0f);
        assertEquals("http://music-api.example/audio/100001-exhigh.wav", playingUri(player).toString());
    }

    @Test
    public void loginNeedsUidSavesItAndPrefillsNextTime() {
        Application app = RuntimeEnvironment.getApplication();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Button button = login.findViewById(R.id.btnLogin);
        // With an empty UID the click only shows "请输入UID"; the screen stays open and no login is
        // stored.
        button.performClick();
        assertEquals("请输入UID", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(new PrefsManager(app).getUserInfo().isLoggedIn);

        ((EditText) login.findViewById(R.id.inputUid)).setText(" 1001 ");
        // The UID is saved trimmed as "1001", the SID defaults to "0", and the nickname is built
        // as "用户" plus the UID.
        button.performClick();
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
        UserInfo user = new PrefsManager(app).getUserInfo();
        assertTrue(user.isLoggedIn);
        assertEquals("1001", user.uid);
        assertEquals("0", user.sid);
        assertEquals("用户1001", user.nickname);

        // A second visit fills both fields from the saved login, and the button then reads "保存".
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("1001", ((EditText) again.findViewById(R.id.inputUid)).getText().toString());
        assertEquals("0", ((EditText) again.findViewById(R.id.inputSid)).getText().toString());
        assertEquals("保存", ((Button) again.findViewById(R.id.btnLogin)).getText().toString());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
