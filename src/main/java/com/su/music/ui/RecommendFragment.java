/*
 * Builds a recommendation screen: three shortcut cards and a row or grid of ranking entries each
 * open SongListActivity with a type, a title and sometimes an id extra, and a hot-song list is
 * loaded in the background from a fixed playlist id. onCreateView finds the views first, because
 * setupRanks, setupRecyclerView, loadHotSongs and the back handler all use them. In TV mode the
 * cards draw a focus border, the scroll view follows the focused card, and back scrolls to the top
 * before leaving. The destroyed flag is shared by the async load and a delayed refresh so that
 * neither touches views after onDestroyView.
 */
package com.su.music.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.su.music.R;
import com.su.music.adapter.SongAdapter;
import com.su.music.api.ApiClient;
import com.su.music.model.Playlist;
import com.su.music.model.Song;
import com.su.music.player.PlayerManager;
import com.su.music.util.ModeDetector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class RecommendFragment extends Fragment {
    private GridView gvRanks;
    private LinearLayout rankRow;
    private RecyclerView rvHotSongs;
    private ProgressBar progressBar;
    private TextView tvRankTitle, tvHotTitle;

    private ScrollView contentScroll;
    /**
     * Backs RankAdapter and its click listener; it is filled only on the GridView path.
     */
    private List<Playlist> ranks = new ArrayList<>();
    /**
     * The hot-song adapter's backing list, also the list handed to PlayerManager on a tap, so it
     * is refilled in place.
     */
    private List<Song> hotSongs = new ArrayList<>();
    private SongAdapter hotSongsAdapter;
    /**
     * Set in onDestroyView and cleared in onCreateView. The async task and the delayed refresh can
     * finish after the view is gone, so both check this flag before touching views.
     */
    private AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * Kept so the back-key handler can look up the first card later.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recommend, container, false);
        // The fragment instance can outlive its view and get a new one, so the flag is reset here;
        // otherwise the new view's async results would be dropped.
        destroyed.set(false);
        rootView = view;
        initViews(view);
        setupRanks();
        setupRecyclerView();
        loadHotSongs();
        setupTvBackHandler();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed.set(true);
    }

    private void initViews(View view) {
        gvRanks = view.findViewById(R.id.gvRanks);
        rankRow = view.findViewById(R.id.rankRow);
        rvHotSongs = view.findViewById(R.id.rvHotSongs);
        progressBar = view.findViewById(R.id.progressBar);
        tvRankTitle = view.findViewById(R.id.tvRankTitle);
        tvHotTitle = view.findViewById(R.id.tvHotTitle);
        contentScroll = view.findViewById(R.id.contentScroll);


        // btnRankCard -> 大数据推荐
        View btnRankCard = view.findViewById(R.id.btnRankCard);
        // Each card is looked up by id and may be absent, so wiring is skipped when findViewById
        // returns null.
        if (btnRankCard != null) {
            setupCardFocus(btnRankCard);
            btnRankCard.setOnClickListener(v -> {
                // getContext() is null once the fragment is detached, and the click is then
                // ignored.
                if (getContext() == null) return;
                Intent intent = new Intent(getContext(), SongListActivity.class);
                intent.putExtra("type", "bigdata");
                intent.putExtra("title", "大数据推荐");
                startActivity(intent);
            });
        }

        // btnMineCard -> 我的收藏
        View btnMineCard = view.findViewById(R.id.btnMineCard);
        if (btnMineCard != null) {
            setupCardFocus(btnMineCard);
            btnMineCard.setOnClickListener(v -> {
                if (getContext() == null) return;
                Intent intent = new Intent(getContext(), SongListActivity.class);
                intent.putExtra("type", "favorites");
                intent.putExtra("title", "我的收藏");
                startActivity(intent);
            });
        }

        // btnHotCard -> 作者推荐
        View btnHotCard = view.findViewById(R.id.btnHotCard);
        if (btnHotCard != null) {
            setupCardFocus(btnHotCard);
            btnHotCard.setOnClickListener(v -> {
                if (getContext() == null) return;
                Intent i = new Intent(getContext(), SongListActivity.class);
                i.putExtra("type", "playlist");
                // Unlike the other two cards, this one sends type "playlist" together with a fixed
                // id.
                i.putExtra("id", "3672304972");
                i.putExtra("title", "作者推荐");
                startActivity(i);
            });
        }
    }

    private void setupRanks() {
        if (rankRow != null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Converts dp to pixels and rounds by adding 0.5 before truncating: 18 dp at density
            // 1.75 gives 31.5 + 0.5 = 32 px, where plain truncation would give 31.
            int w = (int)(170 * getResources().getDisplayMetrics().density + 0.5f);
            int margin = (int)(18 * getResources().getDisplayMetrics().density + 0.5f);
            // Each RANK_LIST entry is read as a pair: index 0 is the id sent to SongListActivity,
            // index 1 the display name.
            for (int i = 0; i < ApiClient.RANK_LIST.length; i++) {
                final String[] r = ApiClient.RANK_LIST[i];
                View item = inflater.inflate(R.layout.item_ranking, rankRow, false);
                ImageView ivIcon = item.findViewById(R.id.ivRankIcon);
                TextView tvName = item.findViewById(R.id.tvRankName);
                tvName.setText(r[1]);
                int imgRes = getRankImageRes(r[1]);
                // A return of 0 means no bundled image for that name, so the layout's own icon
                // stays.
                if (imgRes != 0) ivIcon.setImageResource(imgRes);
                item.setFocusable(true);
                // Fixed width with a right margin on every item, including the last one.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.setMargins(0, 0, margin, 0);
                item.setLayoutParams(lp);
                // Copied into a final local so the lambda can capture it; the click reads
                // RANK_LIST again at that index.
                final int pos = i;
                item.setOnClickListener(v -> {
                    if (getContext() == null) return;
                    String[] rank = ApiClient.RANK_LIST[pos];
                    Intent intent = new Intent(getContext(), SongListActivity.class);
                    intent.putExtra("type", "rank");
                    intent.putExtra("id", rank[0]);
                    intent.putExtra("title", rank[1]);
                    startActivity(intent);
                });
                rankRow.addView(item);
            }
            tvRankTitle.setVisibility(View.VISIBLE);
        } else if (gvRanks != null) {
            // 布局中没有 rankRow 时用 GridView
            ranks.clear();
            // The grid path turns each entry into a Playlist so the adapter and click listener can
            // read id and name.
            for (String[] r : ApiClient.RANK_LIST) {
                Playlist p = new Playlist();
                p.id = r[0];
                p.name = r[1];
                ranks.add(p);
            }
            RankAdapter adapter = new RankAdapter(ranks);
            gvRanks.setAdapter(adapter);
            gvRanks.setOnItemClickListener((parent, v, position, id) -> {
                if (getContext() == null) return;
                Playlist p = ranks.get(position);
                Intent intent = new Intent(getContext(), SongListActivity.class);
                intent.putExtra("type", "rank");
                intent.putExtra("id", p.id);
                intent.putExtra("title", p.name);
                startActivity(intent);
            });
            tvRankTitle.setVisibility(View.VISIBLE);
            gvRanks.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Matches on the display name, so any name not listed, such as a renamed entry, gets 0.
     */
    private int getRankImageRes(String name) {
        switch (name) {
            case "新歌榜": return R.drawable.img_rank_new;
            case "热歌榜": return R.drawable.img_rank_hot;
            case "飙升榜": return R.drawable.img_rank_rising;
            case "抖音榜": return R.drawable.img_rank_douyin;
            case "DJ榜": return R.drawable.img_rank_dj;
            case "怀旧榜": return R.drawable.img_rank_classic;
            default: return 0;
        }
    }
    private void setupCardFocus(final View card) {
        // Outside TV mode cards keep their default look and get no focus listener.
        if (!ModeDetector.isTvMode()) return;
        final GradientDrawable border = new GradientDrawable();
        border.setShape(GradientDrawable.RECTANGLE);
        border.setCornerRadius(12 * card.getResources().getDisplayMetrics().density);
        border.setColor(Color.TRANSPARENT);
        // View.setForeground needs API 23; below that the border is never attached, though the
        // listener still scrolls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            card.setForeground(border);
        }
        card.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // 4 dp converted by truncation, so 4 × 2.625 = 10.5 gives a 10 px stroke.
                int px = (int)(4 * card.getResources().getDisplayMetrics().density);
                border.setStroke(px, Color.WHITE);
                if (contentScroll != null) {
                    // Deferred with post so the card's position is read on a later pass of the UI
                    // thread, not inside the focus callback.
                    contentScroll.post(() -> {
                        int[] loc = new int[2];
                        card.getLocationOnScreen(loc);
                        // Places the card's top a third of the way down the scroll view: with
                        // scrollY 200, card top at screen y 900 and height 1080, the target is 200
                        // + 900 − 360 = 740. Because loc is in screen coordinates, the scroll
                        // view's own offset on screen is included; a target of zero or below
                        // scrolls to the top.
                        int scrollTarget = contentScroll.getScrollY() + loc[1] - contentScroll.getHeight() / 3;
                        if (scrollTarget > 0) {
                            contentScroll.smoothScrollTo(0, scrollTarget);
                        } else {
                            contentScroll.smoothScrollTo(0, 0);
                        }
                    });
                }
            } else {
                border.setStroke(0, Color.TRANSPARENT);
            }
        });
    }

    private void setupTvBackHandler() {
        // Only TV mode gets this handler, and only when the layout has the scroll view.
        if (contentScroll == null || !ModeDetector.isTvMode()) return;
        // The focused card or row gets the key first and leaves back unhandled, so it comes here
        // while the focus is anywhere inside the scroll view.
        ViewCompat.addOnUnhandledKeyEventListener(contentScroll, (v, event) -> {
            int keyCode = event.getKeyCode();
            // Only ACTION_DOWN is acted on, so one press triggers one scroll; the matching
            // ACTION_UP reaches the final return false.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
                    && contentScroll.hasFocus()) {
                // The first back while scrolled down goes to the top, puts focus on the first card
                // and consumes the key; a back at the top returns false and is passed on.
                if (contentScroll.getScrollY() > 0) {
                    contentScroll.smoothScrollTo(0, 0);
                    View c = rootView == null ? null : rootView.findViewById(R.id.btnRankCard);
                    if (c != null) c.requestFocus();
                    return true;
                }
                // If already at top, let back propagate (return false)
            }
            return false;
        });
    }

    private void setupRecyclerView() {
        hotSongsAdapter = new SongAdapter(hotSongs);
        hotSongsAdapter.setOnItemClickListener((song, position) -> {
            if (getContext() == null) return;
            // A tap plays the whole hot list from the tapped position and opens the player screen.
            PlayerManager.getInstance(getContext()).playSongs(hotSongs, position);
            startActivity(new Intent(getContext(), PlayerActivity.class));
        });
        rvHotSongs.setLayoutManager(new LinearLayoutManager(getContext()));
        rvHotSongs.setAdapter(hotSongsAdapter);
    }

    private void loadHotSongs() {
        // The spinner is hidden only in onPostExecute, and only while the view is still alive.
        progressBar.setVisibility(View.VISIBLE);
        new AsyncTask<Void, Void, List<Song>>() {
            @Override
            protected List<Song> doInBackground(Void... voids) {
                try {
                    return ApiClient.getInstance().getPlaylistSongs("3680085909");
                } catch (Exception e) {
                    e.printStackTrace();
                    return new ArrayList<>();
                }
            }
            @Override
            protected void onPostExecute(List<Song> songs) {
                // The task can finish after the view is gone; this check keeps it from touching
                // views or the adapter then.
                if (getActivity() == null || destroyed.get()) return;
                progressBar.setVisibility(View.GONE);
                // The hot title becomes visible only when at least one song arrives.
                if (songs != null && !songs.isEmpty()) {
                    hotSongs.clear();
                    hotSongs.addAll(songs);
                    hotSongsAdapter.notifyDataSetChanged();
                    tvHotTitle.setVisibility(View.VISIBLE);
                    // 后台静默预取封面
                    loadCoversAsync(songs);
                }
            }
        }.execute();
    }

    /**
     * 后台静默预取封面图到缓存。
     * 在 onDestroyView 后通过 destroyed 标志跳过刷新。
     */
    private void loadCoversAsync(List<Song> songList) {
        // 预取封面图到 URL 缓存
        ApiClient.fetchAllCovers(songList);

        // 延迟 2 秒等待缓存填充后刷新列表
        new Handler().postDelayed(() -> {
            // Just one refresh is scheduled, and it is skipped once the fragment is detached or
            // its view destroyed.
            if (getActivity() != null && !destroyed.get()) {
                // Rebinds every row so that rows drawn before the prefetch can pick up cached
                // covers.
                hotSongsAdapter.notifyDataSetChanged();
            }
        }, 2000);
    }

    // ==================== 排行榜适配器 ====================

    private class RankAdapter extends BaseAdapter {
        /**
         * Holds the fragment's ranks list by reference, not a copy.
         */
        private List<Playlist> data;

        RankAdapter(List<Playlist> data) {
            this.data = data;
        }

        @Override
        public int getCount() { return data.size(); }

        @Override
        public Object getItem(int pos) { return data.get(pos); }

        @Override
        public long getItemId(int pos) { return pos; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Focus and background for TV mode are set only when a row is first inflated; recycled
            // rows already carry them.
            if (v == null) {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_ranking, parent, false);
                if (ModeDetector.isTvMode()) {
                    v.setFocusable(true);
                    v.setBackgroundResource(R.drawable.bg_song_row);
                }
            }
            Playlist p = data.get(position);
            // Only the name is bound on this path; the icon is not set here, unlike the rankRow
            // path.
            TextView tvName = v.findViewById(R.id.tvRankName);
            tvName.setText(p.name);
            return v;
        }
    }
}
