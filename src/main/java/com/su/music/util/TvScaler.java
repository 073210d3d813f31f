/*
 * Enlarges the density values of a context's Resources in landscape so layouts built for 1280x720
 * dp fill larger screens, and remembers the factors last applied. SongListActivity calls apply
 * from attachBaseContext, before any views exist. getScale and getFontScale return 1 until some
 * apply call changes them.
 */
package com.su.music.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * TvScaler：统一缩放器。
 *
 * 以逻辑分辨率 1280x720 为基准，横屏时按屏幕 dp 尺寸等比缩放 density / scaledDensity，
 * 缩放倍数限制在 [0.9 或 1.0, 1.2]，超高清屏上限为 1.4。
 */
public class TvScaler {
  private static final float BASE_WIDTH  = 1280f;
  private static final float BASE_HEIGHT = 720f;

  // 4K(UHD)：长边 >= 3000 像素视为超高清
  private static final int UHD_EDGE = 3000;

  private static float sScale = 1f;
  private static float sFontScale = 1f;

  public static void apply(Context base) {
    try {
      Resources r = base.getResources();
      Configuration conf = r.getConfiguration();
      if (conf.orientation != Configuration.ORIENTATION_LANDSCAPE) return;

      DisplayMetrics dm = r.getDisplayMetrics();
      if (dm.density <= 0) return;

      // 当前屏幕逻辑尺寸（dp）
      float wDp = dm.widthPixels / dm.density;
      float hDp = dm.heightPixels / dm.density;

      // 相对基准分辨率的缩放
      float scale = Math.min(wDp / BASE_WIDTH, hDp / BASE_HEIGHT);

      boolean isUhd = Math.max(dm.widthPixels, dm.heightPixels) >= UHD_EDGE;

      // 小屏下限 0.9，其余下限 1.0；上限 1.2，超高清 1.4
      float min = Math.min(wDp, hDp) < 650 ? 0.9f : 1.0f;
      float max = isUhd ? 1.4f : 1.2f;
      scale = Math.max(min, Math.min(scale, max));

      // 字号缩放略保守，避免文字不协调
      float fontMax = isUhd ? 1.32f : 1.16f;
      float fontScale = Math.max(min, Math.min(scale, fontMax));

      // Factors within 0.01 of 1 leave the resources and the stored factors unchanged. For
      // example, 1920x1080 px at density 1.5 is exactly 1280x720 dp.
      if (Math.abs(scale - 1f) < 0.01f && Math.abs(fontScale - 1f) < 0.01f) return;

      sScale = scale;
      sFontScale = fontScale;

      // 直接缩放 density / scaledDensity
      dm.density       *= scale;
      dm.scaledDensity *= fontScale;
      // The cast truncates, so densityDpi may end slightly below densityDpi times scale.
      dm.densityDpi    = (int) (dm.densityDpi * scale);
      conf.densityDpi  = dm.densityDpi;

      r.updateConfiguration(conf, dm);
    } catch (Throwable ignored) {
      // 任何异常都不影响启动
    }
  }

  public static float getScale() { return sScale; }
  public static float getFontScale() { return sFontScale; }
}
