/*
 * Wraps the private SharedPreferences file su_music_prefs with a typed getter and setter for each
 * setting. Each getter supplies the default used when its key was never written. Every setter uses
 * apply(), so later reads in the same process see the new value at once while the disk write
 * happens in the background. All instances for the same name share one preferences object, so
 * separate PrefsManager objects see the same values.
 */
package com.su.music.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.su.music.model.UserInfo;

public class PrefsManager {
  private static final String PREFS_NAME = "su_music_prefs";
  private SharedPreferences prefs;

  public PrefsManager(Context context) {
    prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  // 暗色模式
  public boolean isDarkMode() {
    return prefs.getBoolean("dark_mode", false);
  }

  public void setDarkMode(boolean dark) {
    prefs.edit().putBoolean("dark_mode", dark).apply();
  }

  // 音质
  public String getQuality() {
    return prefs.getString("quality", "standard");
  }

  public void setQuality(String quality) {
    prefs.edit().putString("quality", quality).apply();
  }

  // 循环模式
  public String getLoopMode() {
    return prefs.getString("loop_mode", "list");
  }

  public void setLoopMode(String mode) {
    prefs.edit().putString("loop_mode", mode).apply();
  }

  // 显示模式
  public String getDisplayMode() {
    return prefs.getString("display_mode", "auto");
  }

  public void setDisplayMode(String mode) {
    prefs.edit().putString("display_mode", mode).apply();
  }

  // 播放速度
  public float getPlaybackSpeed() {
    // Stored without any range check; reads 1.0f when never set.
    return prefs.getFloat("playback_speed", 1.0f);
  }

  public void setPlaybackSpeed(float speed) {
    prefs.edit().putFloat("playback_speed", speed).apply();
  }

  // 歌词滚动模式
  public boolean isLyricScrollMode() {
    return prefs.getBoolean("lyric_scroll_mode", true);
  }

  public void setLyricScrollMode(boolean scroll) {
    prefs.edit().putBoolean("lyric_scroll_mode", scroll).apply();
  }

  // 字体缩放
  public float getFontScale() {
    return prefs.getFloat("font_scale", 1.0f);
  }

  public void setFontScale(float scale) {
    prefs.edit().putFloat("font_scale", scale).apply();
  }

  // 定时关闭
  public long getSleepTimerEnd() {
    // Reads 0 when no end time has been saved.
    return prefs.getLong("sleep_timer_end", 0);
  }

  public void setSleepTimerEnd(long end) {
    prefs.edit().putLong("sleep_timer_end", end).apply();
  }

  // 用户信息
  public UserInfo getUserInfo() {
    UserInfo info = new UserInfo();
    // Missing keys read back as "", not null, so the isEmpty calls below need no null check.
    info.uid = prefs.getString("uid", "");
    info.sid = prefs.getString("sid", "");
    info.nickname = prefs.getString("nickname", "");
    info.avatar = prefs.getString("avatar", "");
    // Logged in means a uid that is neither empty nor "0". For example, uid "0" gives false and
    // "42" gives true.
    info.isLoggedIn = !info.uid.isEmpty() && !info.uid.equals("0");
    return info;
  }

  public void saveUserInfo(UserInfo info) {
    // All four fields are written in one edit. Putting a null string removes that key, and
    // getUserInfo then reads it back as "".
    prefs.edit()
      .putString("uid", info.uid)
      .putString("sid", info.sid)
      .putString("nickname", info.nickname)
      .putString("avatar", info.avatar)
      .apply();
  }

  public void clearUserInfo() {
    // Removes exactly the keys that saveUserInfo writes, so getUserInfo then reports isLoggedIn
    // false. All other settings are kept.
    prefs.edit()
      .remove("uid")
      .remove("sid")
      .remove("nickname")
      .remove("avatar")
      .apply();
  }

  // 封面旋转
  public boolean isCoverRotationDisabled() {
    return prefs.getBoolean("cover_rotation_disabled", false);
  }

  public void setCoverRotationDisabled(boolean disabled) {
    prefs.edit().putBoolean("cover_rotation_disabled", disabled).apply();
  }

  // 隐藏标题栏歌词
  public boolean isHideTitleLyric() {
    return prefs.getBoolean("hide_title_lyric", false);
  }

  public void setHideTitleLyric(boolean hide) {
    prefs.edit().putBoolean("hide_title_lyric", hide).apply();
  }

  // 显示缩放（默认 0）
  public int getDisplayScale() {
    // Defaults to 0 when unset.
    return prefs.getInt("display_scale", 0);
  }

  public void setDisplayScale(int scale) {
    prefs.edit().putInt("display_scale", scale).apply();
  }

  // 首次启动标记
  public boolean isFirstLaunch() {
    // Stays true until setFirstLaunchDone runs; nothing here sets it back to true.
    return prefs.getBoolean("first_launch", true);
  }

  public void setFirstLaunchDone() {
    prefs.edit().putBoolean("first_launch", false).apply();
  }

  // 模式锁定
  public boolean isModeLocked() {
    // lockMode sets this flag and the mode in one edit. No method here clears the flag, so once
    // true it stays true.
    return prefs.getBoolean("mode_locked", false);
  }

  public String getLockedMode() {
    // The "auto" default is the same string as ModeDetector.MODE_AUTO.
    return prefs.getString("locked_mode", "auto");
  }

  public void lockMode(String mode) {
    prefs.edit().putBoolean("mode_locked", true).putString("locked_mode", mode).apply();
  }

  // 自动检查更新
  public boolean isAutoCheckUpdate() {
    return prefs.getBoolean("auto_check_update", true);
  }

  public void setAutoCheckUpdate(boolean enable) {
    prefs.edit().putBoolean("auto_check_update", enable).apply();
  }
}
