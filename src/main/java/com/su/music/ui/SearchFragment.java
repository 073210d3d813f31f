/*
 * Runs a song search screen. A keyword that is typed or tapped goes to doSearch, which fetches
 * page 0 on a background AsyncTask and fills searchResults for SongAdapter. Scrolling near the end
 * calls loadMoreResults, which appends later pages. While the user types, a 250 ms debounce on the
 * main-thread handler shows suggestions from ApiClient, or the cached hot words when the input is
 * empty; renderWordList draws both into the same candidate panel. In landscape the fragment also
 * builds an on-screen key grid and loads hot words, and in portrait it relies on the system input
 * method.
 */
package com.su.music.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.su.music.R;
import com.su.music.adapter.SongAdapter;
import com.su.music.api.ApiClient;
import com.su.music.model.Song;
import com.su.music.player.PlayerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class SearchFragment extends Fragment {
    private EditText etSearch;
    private ScrollView hotwordContainer;
    private LinearLayout hotwordContent;
    private TextView midTitle;
    private RecyclerView rvResults;
    private ProgressBar progressBar;
    private SongAdapter songAdapter;
    /**
     * Changed in place and never replaced: doSearch clears and refills it, loadMoreResults appends
     * to it, and each change is followed by an adapter notify call.
     */
    private List<Song> searchResults = new ArrayList<>();
    /**
     * Filled only by loadHotWords, which runs only in landscape, so in portrait it stays empty and
     * clearing the input there hides the candidate panel.
     */
    private List<String> hotWords = new ArrayList<>();
    /**
     * Every async callback checks this flag because results can arrive after onDestroyView, when
     * the views are gone. onCreateView clears it for the new views.
     */
    private AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * Posts the debounced suggestion lookups on the main thread; onDestroyView removes any that
     * are still pending.
     */
    private Handler suggestHandler = new Handler(Looper.getMainLooper());
    private Runnable suggestRunnable;
    /**
     * Zero-based index of the last page requested for currentKeyword; doSearch resets it to 0 and
     * loadMoreResults increments it before each request.
     */
    private int searchPage = 0;
    /**
     * Stops the scroll listener from starting a second page request while one is in flight;
     * doSearch and the load-more callback both reset it.
     */
    private boolean isLoadingMore = false;
    /**
     * Empty until the first search, and no further pages are loaded while it is empty.
     */
    private String currentKeyword = "";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        destroyed.set(false);
        initViews(view);
        setupSearch();
        setupKeyboard(view);
        // Must run after initViews, because the hot-word callback reads etSearch to decide whether
        // to show the list.
        loadHotWords();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        destroyed.set(true);
        // Only the pending debounce task is removed here; AsyncTasks already running are not
        // cancelled and rely on the destroyed flag instead.
        try { suggestHandler.removeCallbacksAndMessages(null); } catch (Exception e) {}
    }

    private void initViews(View view) {
        etSearch = view.findViewById(R.id.etSearch);
        hotwordContainer = view.findViewById(R.id.hotwordContainer);
        hotwordContent = view.findViewById(R.id.hotwordContent);
        midTitle = view.findViewById(R.id.midTitle);
        rvResults = view.findViewById(R.id.rvResults);
        progressBar = view.findViewById(R.id.progressBar);

        songAdapter = new SongAdapter(searchResults);
        songAdapter.setOnItemClickListener((song, position) -> {
            // The listener can run after the fragment detaches, when getContext returns null;
            // otherwise the whole result list and the tapped position go to PlayerManager before
            // the player screen opens.
            if (getContext() == null) return;
            PlayerManager.getInstance(getContext()).playSongs(searchResults, position);
            startActivity(new Intent(getContext(), PlayerActivity.class));
        });
        rvResults.setLayoutManager(new LinearLayoutManager(getContext()));
        rvResults.setAdapter(songAdapter);

        // 滚动到底部自动加载更多
        rvResults.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (isLoadingMore || currentKeyword.isEmpty()) return;
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (lm == null) return;
                int total = lm.getItemCount();
                int lastVisible = lm.findLastVisibleItemPosition();
                // Fires when the last visible row is within the last four items; e.g. with 30
                // items loaded, reaching position 26 requests the next page.
                if (lastVisible >= total - 4) {
                    loadMoreResults();
                }
            }
        });
    }

    private void setupSearch() {
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            // Accepts both the IME search action and a hardware Enter key; a blank entry still
            // returns true, so the action is consumed without searching.
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                String keyword = etSearch.getText().toString().trim();
                if (!keyword.isEmpty()) {
                    doSearch(keyword);
                }
                return true;
            }
            return false;
        });

        // 搜索建议：输入时实时联想
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // 取消上一次延迟
                if (suggestRunnable != null) {
                    suggestHandler.removeCallbacks(suggestRunnable);
                }
                // Reads the field when the delay expires rather than using s, so only the text
                // present after typing pauses is looked up.
                suggestRunnable = () -> {
                    if (getActivity() == null || destroyed.get()) return;
                    String kw = etSearch.getText().toString().trim();
                    if (kw.isEmpty()) {
                        renderWordList(hotWords, "热门搜索");
                    } else {
                        loadSuggestions(kw);
                    }
                };
                // Each keystroke reposts this task, so a lookup runs only after 250 ms with no
                // further edits.
                suggestHandler.postDelayed(suggestRunnable, 250);
            }
        });
    }

    private void setupKeyboard(View view) {
        // 横屏模式下创建自定义键盘
        boolean isLandscape = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
        if (!isLandscape) return;  // 竖屏模式：使用系统输入，不创建自定义键盘

        LinearLayout keyboard = view.findViewById(R.id.tvKeyboard);
        // If the inflated view has no key container, no keys are built.
        if (keyboard == null) return;

        float d = getResources().getDisplayMetrics().density;
        // Key height in pixels from 42 dp; e.g. at density 2.0 each key is 84 px tall, with 2 dp
        // margins on every side.
        int keyH = (int)(42 * d);
        String[][] rows = {
            {"1","2","3","4","5","6","7","8","9","0"},
            {"Q","W","E","R","T","Y","U","I","O","P"},
            {"A","S","D","F","G","H","J","K","L","空格"},
            {"Z","X","C","V","B","N","M","退格","清空","搜索"}
        };

        for (String[] row : rows) {
            LinearLayout rowL = new LinearLayout(getContext());
            rowL.setOrientation(LinearLayout.HORIZONTAL);
            for (String label : row) {
                TextView key = new TextView(getContext());
                key.setText(label);
                key.setGravity(Gravity.CENTER);
                // Labels longer than one character get the smaller 12 sp text so they fit the same
                // equal-width cell.
                key.setTextSize(label.length() > 1 ? 12f : 15f);
                key.setTypeface(Typeface.DEFAULT_BOLD);
                key.setTextColor(0xFFF7F8FB);

                boolean isSearch = "搜索".equals(label);
                // A width of 0 with weight 1 gives every key in a row an equal share of the row
                // width.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, keyH, 1f);
                lp.setMargins((int)(2*d),(int)(2*d),(int)(2*d),(int)(2*d));
                key.setLayoutParams(lp);
                key.setBackgroundResource(isSearch ? R.drawable.bg_key_search : R.drawable.tv_key_bg);
                key.setFocusable(true);
                key.setClickable(true);
                // label is a fresh variable on each iteration, so each key's listener captures its
                // own label.
                key.setOnClickListener(v -> handleKey(label));
                rowL.addView(key);
            }
            keyboard.addView(rowL);
        }
    }

    /**
     * Four labels act as editing commands (remove the last character, clear, search, add a space)
     * and any other label is appended as typed text; each edit also fires the TextWatcher, so
     * suggestions follow on-screen key input as well.
     */
    private void handleKey(String label) {
        if (etSearch == null) return;
        switch (label) {
            case "退格":
                String s = etSearch.getText().toString();
                if (!s.isEmpty()) {
                    // After setText the caret is reset, so setSelection moves it back to the end
                    // of the shortened text.
                    etSearch.setText(s.substring(0, s.length()-1));
                    etSearch.setSelection(etSearch.length());
                }
                break;
            case "清空":
                etSearch.setText("");
                break;
            case "搜索":
                String kw = etSearch.getText().toString().trim();
                if (!kw.isEmpty()) doSearch(kw);
                break;
            case "空格":
                etSearch.append(" ");
                break;
            default:
                etSearch.append(label);
                break;
        }
    }

    /**
     * 统一渲染候选词列表（搜索建议 / 热门搜索），两种模式共用
     */
    private void renderWordList(List<String> words, String title) {
        // Shared by the debounce task and both fetch callbacks; a null or empty list still sets
        // the title but hides the panel.
        if (getActivity() == null || destroyed.get()) return;
        if (midTitle != null) midTitle.setText(title);
        if (hotwordContent == null) return;
        // Old rows are removed first, so suggestions and hot words never pile up across calls.
        hotwordContent.removeAllViews();

        if (words == null || words.isEmpty()) {
            if (hotwordContainer != null) hotwordContainer.setVisibility(View.GONE);
            return;
        }
        if (hotwordContainer != null) hotwordContainer.setVisibility(View.VISIBLE);

        // Density converts dp to pixels; e.g. at 3.0 a landscape row gets 36 px vertical padding
        // and a portrait row gets 24 px.
        float d = getResources().getDisplayMetrics().density;
        boolean isLandscape = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;

        // 横屏：较大间距，无图标，更大字体
        // 竖屏：较小间距，带搜索小图标
        int padV = (int)((isLandscape ? 12 : 8) * d);

        for (String word : words) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            if (isLandscape) {
                row.setBackgroundResource(R.drawable.tv_focus_bg);
            }
            // Focusable rows can be reached with directional keys, not only by touch.
            row.setFocusable(true);
            row.setClickable(true);
            // Fills the field with the word and searches at once; the setText also fires the
            // TextWatcher, whose delayed lookup comes later.
            row.setOnClickListener(v -> {
                etSearch.setText(word);
                etSearch.setSelection(etSearch.length());
                doSearch(word);
            });

            if (!isLandscape) {
                ImageView icon = new ImageView(getContext());
                icon.setImageResource(R.drawable.ic_search);
                icon.setColorFilter(0xFF999999);
                int iSize = (int)(16 * d);
                LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(iSize, iSize);
                ilp.setMargins(0, 0, (int)(6 * d), 0);
                icon.setLayoutParams(ilp);
                row.addView(icon);
            }

            TextView tv = new TextView(getContext());
            tv.setText(word);
            tv.setTextColor(isLandscape ? 0xFFF7F8FB : 0xFF333333);
            tv.setTextSize(isLandscape ? 18f : 14f);
            tv.setPadding((int)(10*d), padV, 0, padV);

            row.addView(tv);
            hotwordContent.addView(row);
        }
    }

    /**
     * 输入时的搜索联想建议
     */
    private void loadSuggestions(String keyword) {
        new AsyncTask<String, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(String... params) {
                try {
                    return new ApiClient().getSuggestions(params[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure becomes an empty list, which renderWordList turns into a hidden
                    // panel.
                    return new ArrayList<>();
                }
            }

            @Override
            protected void onPostExecute(List<String> words) {
                if (getActivity() == null || destroyed.get()) return;
                // 已经在显示搜索结果时不覆盖
                if (rvResults.getVisibility() == View.VISIBLE) return;
                renderWordList(words, "猜你想搜");
            }
        }.execute(keyword);
    }

    /**
     * Paging restarts from page 0 for the new keyword before the first page is requested.
     */
    private void doSearch(String keyword) {
        currentKeyword = keyword;
        searchPage = 0;
        isLoadingMore = false;

        if (hotwordContainer != null) hotwordContainer.setVisibility(View.GONE);
        // Hiding the results also lets later suggestion callbacks draw again, since
        // loadSuggestions skips only while the results are visible.
        rvResults.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        new AsyncTask<String, Void, List<Song>>() {
            @Override
            protected List<Song> doInBackground(String... params) {
                try {
                    return new ApiClient().searchSongs(params[0], 0);
                } catch (Exception e) {
                    e.printStackTrace();
                    // null marks a failure, unlike an empty list, so only failures show the error
                    // toast.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<Song> songs) {
                if (getActivity() == null || destroyed.get()) return;
                progressBar.setVisibility(View.GONE);
                // For an empty page nothing is made visible again; searchResults keeps the
                // previous songs, but they stay hidden.
                if (songs != null && !songs.isEmpty()) {
                    searchResults.clear();
                    searchResults.addAll(songs);
                    songAdapter.notifyDataSetChanged();
                    rvResults.setVisibility(View.VISIBLE);
                    // 加载搜索结果的封面
                    ApiClient.fetchAllCovers(searchResults);
                    // 延迟刷新一次，显示已加载的封面
                    new Handler().postDelayed(() -> {
                        if (getActivity() != null && !destroyed.get()) {
                            songAdapter.notifyDataSetChanged();
                        }
                    }, 2000);
                } else if (songs == null) {
                    Toast.makeText(getContext(), "搜索失败", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(keyword);
    }

    private void loadMoreResults() {
        if (currentKeyword.isEmpty()) return;
        // Set before the request so scroll events are ignored until onPostExecute clears it.
        isLoadingMore = true;
        searchPage++;
        // Copied into a local so the task keeps the page number that was current when it started,
        // even if a later search changes searchPage.
        int page = searchPage;

        new AsyncTask<String, Void, List<Song>>() {
            @Override
            protected List<Song> doInBackground(String... params) {
                try {
                    return new ApiClient().searchSongs(params[0], page);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<Song> songs) {
                if (getActivity() == null || destroyed.get()) return;
                // This is cleared even when the page failed or came back empty. After an empty page
                // the next scroll near the end asks for the following page number; a failed page
                // is asked for again.
                isLoadingMore = false;
                // The page == searchPage check skips the rollback once doSearch has reset the
                // counter; e.g. page 2 fails while searchPage is still 2, giving 1, so the next
                // load asks for 2 again.
                if (songs == null && page == searchPage) searchPage--;
                if (songs != null && !songs.isEmpty()) {
                    int oldSize = searchResults.size();
                    // Appends and notifies only the new range; e.g. 30 existing songs plus 30 new
                    // ones notify positions 30 to 59.
                    searchResults.addAll(songs);
                    songAdapter.notifyItemRangeInserted(oldSize, songs.size());
                }
            }
        }.execute(currentKeyword);
    }

    /**
     * 加载热门搜索
     */
    private void loadHotWords() {
        // 仅横屏模式加载热门搜索
        boolean isLandscape = getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
        if (!isLandscape) return;

        new AsyncTask<Void, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(Void... voids) {
                try {
                    return new ApiClient().getHotWords();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<String> words) {
                if (getActivity() == null || destroyed.get()) return;
                // null means failure and keeps any cached hot words, while an empty list clears
                // the cache.
                if (words != null) {
                    // 缓存热门搜索
                    hotWords.clear();
                    hotWords.addAll(words);
                    // 如果当前输入框为空，显示热门搜索
                    String kw = etSearch.getText().toString().trim();
                    if (kw.isEmpty()) {
                        renderWordList(hotWords, "热门搜索");
                    }
                }
            }
        }.execute();
    }
}
