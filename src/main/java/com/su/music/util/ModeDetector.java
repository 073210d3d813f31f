/*
 * Reports TV mode in every case. Each isTvMode overload returns true and getEffectiveMode returns
 * MODE_TV, without reading the context or the PrefsManager argument.
 */
package com.su.music.util;

import android.content.Context;

/**
 * 模式检测器 —— TV 专用版
 */
public class ModeDetector {

  public static final String MODE_TV    = "tv";
  public static final String MODE_PHONE = "phone";
  public static final String MODE_AUTO  = "auto";

  public static boolean isTvMode(Context context, PrefsManager prefs) {
    return true;
  }

  public static boolean isTvMode() { return true; }
  public static boolean isTvMode(Context context) { return true; }
  public static String getEffectiveMode(Context context, PrefsManager prefs) { return MODE_TV; }
}
