/*
 * Fetches a text notice on an AsyncTask and reads key【value】 fields from it on the main thread. It
 * shows an update dialog only when the switch field is "开" and the version field is newer than
 * CURRENT_VERSION. Any network or read failure yields null and ends without a message. The update
 * button opens the 解析 field as an ACTION_VIEW intent when that field is non-empty.
 */
package com.su.music.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 自动检测更新器
 * 拉取公告信息，与本地版本比对，弹窗提示更新
 */
public class UpdateChecker {
  private static final String URL_TV = "https://updates.example/notice/tv.txt";
  private static final String URL_PHONE = "https://updates.example/notice/phone.txt";
  private static final String CURRENT_VERSION = "1.0";

  public static void check(Context context) {
    PrefsManager prefs = new PrefsManager(context);
    // Returns before any network work when the user has turned checking off; the default is on.
    if (!prefs.isAutoCheckUpdate()) return;

    String url = URL_TV;

    new AsyncTask<Void, Void, String>() {
      @Override
      protected String doInBackground(Void... voids) {
        HttpURLConnection conn = null;
        try {
          URL u = new URL(url);
          conn = (HttpURLConnection) u.openConnection();
          conn.setConnectTimeout(5000);
          conn.setReadTimeout(5000);
          BufferedReader reader = new BufferedReader(
              new InputStreamReader(conn.getInputStream(), "UTF-8"));
          StringBuilder sb = new StringBuilder();
          String line;
          while ((line = reader.readLine()) != null) {
            // Lines are rejoined with "\n", so a bracketed value may span several lines and trim
            // removes the outer whitespace.
            sb.append(line).append("\n");
          }
          reader.close();
          return sb.toString();
        } catch (Exception e) {
          return null;
        } finally {
          // Also releases the stream and connection when the read fails.
          if (conn != null) conn.disconnect();
        }
      }

      @Override
      protected void onPostExecute(String result) {
        if (result == null) return;

        String sw = extract(result, "开关");
        String ver = extract(result, "版本");
        String notice = extract(result, "更新公告");
        String parseUrl = extract(result, "解析");

        boolean isOn = "开".equals(sw);
        // A missing switch or version field comes back from extract as "", which ends the check
        // here.
        if (!isOn || ver.isEmpty()) return;

        // 有新版本才弹窗
        if (compareVersion(ver, CURRENT_VERSION) <= 0) return;

        String title = "发现新版本 " + ver;
        String msg = notice.isEmpty() ? "有新版本可用" : notice;

        new AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton("更新", (d, w) -> {
              if (!parseUrl.isEmpty()) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(parseUrl));
                context.startActivity(intent);
              }
            })
            .setNegativeButton("取消", null)
            .show();
      }
    }.execute();
  }

  /**
   * Returns the trimmed text between the first key【 and the next 】, or "" when either marker is
   * missing. For example, "版本【 1.2 】" with key "版本" gives "1.2".
   */
  private static String extract(String text, String key) {
    String startTag = key + "【";
    int start = text.indexOf(startTag);
    if (start < 0) return "";
    start += startTag.length();
    int end = text.indexOf("】", start);
    if (end < 0) return "";
    return text.substring(start, end).trim();
  }

  /** 比较版本号，返回正数表示 v1 > v2 */
  private static int compareVersion(String v1, String v2) {
    try {
      String[] p1 = v1.split("\\.");
      String[] p2 = v2.split("\\.");
      int len = Math.max(p1.length, p2.length);
      for (int i = 0; i < len; i++) {
        // Missing trailing parts count as 0, so "1.0" and "1.0.0" compare equal.
        int n1 = i < p1.length ? Integer.parseInt(p1[i]) : 0;
        int n2 = i < p2.length ? Integer.parseInt(p2[i]) : 0;
        if (n1 != n2) return n1 - n2;
      }
    } catch (Exception e) {
      // A non-numeric part such as "1.0b" makes parseInt throw, and the comparison falls back to
      // plain string order.
      return v1.compareTo(v2);
    }
    return 0;
  }
}
