/*
 * Builds a "mine" menu screen whose entries open other screens. onCreateView inflates the layout,
 * looks up the four menu rows in initViews, then attaches click handlers in setupListeners. Three
 * rows open SongListActivity with different extras, and the settings row opens SettingsActivity.
 */
package com.su.music.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.su.music.R;
import com.su.music.util.PrefsManager;

public class MineFragment extends Fragment {

    private PrefsManager prefs;
    private LinearLayout menuFavorite;
    private LinearLayout menuHistory;
    private LinearLayout menuSettings;
    private LinearLayout menuDownload;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        prefs = new PrefsManager(getContext());
        
        // initViews must run first because setupListeners dereferences the fields it fills.
        initViews(view);
        setupListeners();
        
        return view;
    }

    private void initViews(View view) {
        menuFavorite = view.findViewById(R.id.menuFavorite);
        menuHistory = view.findViewById(R.id.menuHistory);
        menuDownload = view.findViewById(R.id.menuDownload);
        menuSettings = view.findViewById(R.id.menuSettings);
    }

    private void setupListeners() {
        // Favorite and history rows have no null check, so the layout must contain these ids or
        // this call throws a NullPointerException.
        menuFavorite.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), SongListActivity.class);
            // Each list row opens the same SongListActivity and differs only in the type and title
            // extras it sends.
            intent.putExtra("type", "favorites");
            intent.putExtra("title", "我喜欢的音乐");
            startActivity(intent);
        });

        menuHistory.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), SongListActivity.class);
            intent.putExtra("type", "history");
            intent.putExtra("title", "播放历史");
            startActivity(intent);
        });

        // Download and settings rows are optional in the layout; when a lookup returns null, that
        // row's listener is simply skipped.
        if (menuDownload != null) {
            menuDownload.setOnClickListener(v -> {
                Intent intent = new Intent(getContext(), SongListActivity.class);
                intent.putExtra("type", "downloads");
                intent.putExtra("title", "下载管理");
                startActivity(intent);
            });
        }

        if (menuSettings != null) {
            menuSettings.setOnClickListener(v -> {
                startActivity(new Intent(getContext(), SettingsActivity.class));
            });
        }
    }
}
