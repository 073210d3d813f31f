/*
 * Binds each switch and the quality spinner to a PrefsManager value and writes every change back
 * as soon as it happens. ModeDetector.isTvMode() decides what is offered: dark mode only outside
 * TV mode, cover rotation and the title/lyric switch only in TV mode. Hiding a row also hides the
 * view just before it in the same parent. Turning dark mode on or off sets the app-wide night mode
 * and recreates the activity, and TvScaler is applied to the base context before any layout is
 * inflated.
 */
package com.su.music.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import com.su.music.R;
import com.su.music.util.ModeDetector;
import com.su.music.util.PrefsManager;
import com.su.music.util.TvScaler;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Created in onCreate before any setup method runs; all of them read and write through it.
     */
    private PrefsManager prefs;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Any failure while scaling is swallowed so the activity still starts.
        try { TvScaler.apply(newBase); } catch (Exception e) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        prefs = new PrefsManager(this);

        ImageView btnBack = findViewById(R.id.btnBack);
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> finish());
        }

        // All setup steps share one try block, so an exception in one skips every step after it;
        // e.g. a failure in setupQuality leaves the title/lyric and auto-update switches unbound.
        try {
            setupDarkMode();
            setupCoverRotation();
            setupQuality();
            setupTitleLyric();
            setupAutoCheckUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 深色模式：仅非电视模式显示，电视模式隐藏
     */
    private void setupDarkMode() {
        SwitchCompat switchDark = findViewById(R.id.switchDarkMode);
        if (switchDark == null) return;

        if (ModeDetector.isTvMode()) {
            // 隐藏深色模式行
            try {
                // The switch's parent is treated as its whole row, and the sibling directly before
                // that row is hidden too.
                View parent = (View) switchDark.getParent();
                if (parent != null) parent.setVisibility(View.GONE);
                // 同时隐藏上方的分隔线
                if (parent != null && parent.getParent() instanceof ViewGroup) {
                    ViewGroup root = (ViewGroup) parent.getParent();
                    int idx = root.indexOfChild(parent);
                    // A row that is the first child has no sibling before it, so only the row
                    // itself is hidden.
                    if (idx > 0) {
                        View divider = root.getChildAt(idx - 1);
                        divider.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {}
            return;
        }

        // The saved state is restored before the listener is attached, so restoring it neither
        // writes it back nor recreates the activity.
        switchDark.setChecked(prefs.isDarkMode());
        switchDark.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.setDarkMode(isChecked);
            if (isChecked) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
            // 重建 Activity 使样式生效
            recreate();
        });
    }

    /**
     * 封面旋转：仅电视模式显示，其他模式隐藏
     */
    private void setupCoverRotation() {
        SwitchCompat switchCoverRotation = findViewById(R.id.switchCoverRotation);
        if (switchCoverRotation == null) return;

        if (!ModeDetector.isTvMode()) {
            try {
                View parent = (View) switchCoverRotation.getParent();
                if (parent != null) parent.setVisibility(View.GONE);
                if (parent != null && parent.getParent() instanceof ViewGroup) {
                    ViewGroup root = (ViewGroup) parent.getParent();
                    int idx = root.indexOfChild(parent);
                    if (idx > 0) {
                        View divider = root.getChildAt(idx - 1);
                        divider.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {}
            return;
        }

        // Checked means rotation is disabled: the switch maps straight onto
        // isCoverRotationDisabled, not its inverse.
        switchCoverRotation.setChecked(prefs.isCoverRotationDisabled());
        switchCoverRotation.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.setCoverRotationDisabled(isChecked);
        });
    }

    /**
     * 隐藏歌名歌词：仅电视模式设置该项
     */
    private void setupTitleLyric() {
        // Outside TV mode this returns before binding, leaving the switch in its layout default
        // state with no listener.
        if (!ModeDetector.isTvMode()) return;

        SwitchCompat switchHide = findViewById(R.id.switchHideTitleLyric);
        if (switchHide == null) return;

        switchHide.setChecked(prefs.isHideTitleLyric());
        switchHide.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.setHideTitleLyric(isChecked);
        });
    }

    /**
     * 自动检查更新开关
     */
    private void setupAutoCheckUpdate() {
        SwitchCompat switchAuto = findViewById(R.id.switchAutoCheckUpdate);
        if (switchAuto == null) return;
        switchAuto.setChecked(prefs.isAutoCheckUpdate());
        switchAuto.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.setAutoCheckUpdate(isChecked);
        });
    }

    private void setupQuality() {
        Spinner spinnerQuality = findViewById(R.id.spinnerQuality);
        if (spinnerQuality == null) return;

        String[] qualities = {"低品", "标准", "高品", "无损"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, qualities);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerQuality.setAdapter(adapter);

        String quality = prefs.getQuality();
        // Turns the stored string into a spinner index, with 1 as the fallback for any unknown or
        // missing value; e.g. "lossless" gives 3.
        int position = 1;
        if ("exhigh".equals(quality)) position = 2;
        else if ("lossless".equals(quality)) position = 3;
        else if ("low".equals(quality)) position = 0;
        spinnerQuality.setSelection(position);

        // Attached after setSelection, but a Spinner can still report the initial selection once
        // it lays out, which writes the mapped value back; an unknown stored value would become
        // "standard".
        spinnerQuality.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String q;
                // Reverse of the mapping above, except that an unexpected position falls back to
                // "low" rather than "standard".
                switch (pos) {
                    case 1: q = "standard"; break;
                    case 2: q = "exhigh"; break;
                    case 3: q = "lossless"; break;
                    default: q = "low"; break;
                }
                prefs.setQuality(q);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }
}
