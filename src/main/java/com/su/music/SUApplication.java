/*
 * Sets up app-wide state when the process starts. It reads the saved dark-mode preference to
 * choose the night mode, then registers the notification channel named by CHANNEL_ID. The
 * PrefsManager it builds is kept and shared through getPrefs, which returns null until onCreate
 * has run.
 */
package com.su.music;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.su.music.util.PrefsManager;

/**
 * Application 初始化 — 只做最基础的配置，不创建任何 View 或 ImageView。
 */
public class SUApplication extends MultiDexApplication {

    /**
     * Notifications must use this same id to land in the channel created below.
     */
    public static final String CHANNEL_ID = "su_music_player";

    private PrefsManager prefs;

    @Override
    public void onCreate() {
        super.onCreate();

        // 启用 VectorDrawableCompat，支持从资源加载矢量图。
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        prefs = new PrefsManager(this);
        // Dark mode on forces night; otherwise the system setting decides, so light mode is never
        // forced.
        if (prefs.isDarkMode()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }

        createNotificationChannel();
    }

    public PrefsManager getPrefs() {
        return prefs;
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26; older versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.notification_channel),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(getString(R.string.notification_channel_desc));
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }
    }
}
