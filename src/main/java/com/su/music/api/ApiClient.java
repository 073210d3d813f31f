/*
 * Fetches music data over HTTP for the app: song and playlist search, chart and playlist track
 * lists, recommendations, hot words, search suggestions, cover art, lyrics and playable stream
 * URLs. Every request goes through one shared OkHttpClient via httpGet, which sends fixed
 * browser-like headers and returns the body text or throws on a non-success status. The list
 * methods then parse JSON, JSONP, plain text or XML-like text into Song, Playlist, Lyric or String
 * lists. Songs from search and list methods come back with an empty pic, so covers are a separate
 * step backed by a process-wide cache keyed by song id.
 */
package com.su.music.api;

import android.text.TextUtils;
import android.util.Log;

import com.su.music.model.Lyric;
import com.su.music.model.Playlist;
import com.su.music.model.Song;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Can be reached through getInstance or constructed directly; the static helpers always go through
 * the shared instance, while the cover cache is static and so shared by every instance.
 */
public class ApiClient {
    private static final String TAG = "ApiClient";
    private static final String API_BASE = "https://music-api.example/api/kwmusic.php";
    private static final String PLAY_URL_API = "http://music-api.example/api/kw.php";
    private static final String REFERER = "https://music-api.example/";

    /**
     * Pairs of {chart id, display name}; getRecommendPlaylists turns each pair into a Playlist
     * whose id is later passed to getRankSongs as bangId.
     */
    public static final String[][] RANK_LIST = {
        {"1", "新歌榜"},
        {"16", "热歌榜"},
        {"93", "飙升榜"},
        {"158", "抖音榜"},
        {"176", "DJ榜"},
        {"26", "怀旧榜"}
    };

    private final OkHttpClient client;
    private static ApiClient instance;
    /**
     * Maps song id to cover URL, or to "" once a lookup failed or returned no URL; because "" is
     * stored too, such an id is not requested again while the process lives. It is a concurrent
     * map because fetchAllCovers writes to it from many threads at once.
     */
    private static final ConcurrentHashMap<String, String> coverCache = new ConcurrentHashMap<>();

    /**
     * Lazily creates the shared instance with double-checked locking; the outer check skips the
     * lock once the instance is set.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
    }

    public ApiClient() {
        // Connect, read and write may each take up to 20 seconds, and redirects are followed,
        // including those between http and https.
        client = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build();
    }

    private String httpGet(String url) throws Exception {
        return httpGet(url, null, null);
    }

    /**
     * Blocks the calling thread until the whole body is read. Extra headers are added pairwise by
     * index after the fixed ones, and only when both arrays are non-null.
     */
    private String httpGet(String url, String[] headerKeys, String[] headerValues) throws Exception {
        Request.Builder reqBuilder = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 11; Pixel 5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/90.0.4430.91 Mobile Safari/537.36")
                .addHeader("Accept", "*/*")
                .addHeader("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8")
                .addHeader("Cache-Control", "no-cache")
                .addHeader("Referer", REFERER);

        if (headerKeys != null && headerValues != null) {
            for (int i = 0; i < headerKeys.length; i++) {
                reqBuilder.addHeader(headerKeys[i], headerValues[i]);
            }
        }

        Request request = reqBuilder.build();
        Response response = client.newCall(request).execute();

        // Only a successful status with a body yields text; any other response is closed here and
        // turned into an exception carrying the status code and URL, which callers either catch or
        // pass on.
        if (response.isSuccessful() && response.body() != null) {
            return response.body().string();
        }
        response.close();
        throw new Exception("HTTP " + response.code() + " for " + url);
    }

    // ========== 搜索 ==========
    public List<Song> searchSongs(String keyword) throws Exception {
        return searchSongs(keyword, 0);
    }

    /**
     * page goes into pn as given, with 30 results per page, so page 0 is what the one-argument
     * overload asks for. Network and parse errors are logged and rethrown, unlike several list
     * methods below that return an empty list instead.
     */
    public List<Song> searchSongs(String keyword, int page) throws Exception {
        List<Song> songs = new ArrayList<>();
        try {
            String url = "https://search.kuwo.cn/r.s?client=kt&pn=" + page + "&rn=30&all=" + URLEncoder.encode(keyword, "UTF-8") + "&vipver=1&ft=music&encoding=utf8&rformat=json&mobi=1";
            String resp = httpGet(url);
            Log.d(TAG, "search response length: " + (resp != null ? resp.length() : 0));

            JSONObject json;
            try {
                json = new JSONObject(resp);
            } catch (Exception e) {
                // Try JSONP
                String fixed = resp;
                // A JSONP body such as cb({...}) is cut down to the text between the first "(" and
                // the last ")", here {...}, and parsed again; any other body rethrows the first
                // parse error.
                if (fixed.contains("(") && fixed.contains(")")) {
                    int start = fixed.indexOf("(");
                    int end = fixed.lastIndexOf(")");
                    if (start < 0 || end <= start) throw e;
                    fixed = fixed.substring(start + 1, end);
                    json = new JSONObject(fixed);
                } else throw e;
            }

            // A reply without abslist gives an empty list rather than an error.
            JSONArray abslist = json.optJSONArray("abslist");
            if (abslist != null) {
                for (int i = 0; i < abslist.length(); i++) {
                    JSONObject item = abslist.getJSONObject(i);
                    String rid = item.optString("MUSICRID", "");
                    // Ids arrive as e.g. MUSIC_123456; dropping the prefix leaves the bare 123456
                    // that the cover, lyric and play URL methods put into their requests. Items
                    // left with an empty id are skipped.
                    if (rid.startsWith("MUSIC_")) rid = rid.substring(6);
                    if (rid.isEmpty()) continue;
                    Song song = new Song();
                    song.id = rid;
                    song.name = item.optString("NAME", "未知歌曲");
                    song.artist = item.optString("ARTIST", "未知歌手");
                    song.album = item.optString("ALBUM", "");
                    // Search gives no cover; getCoverUrlSync or fetchAllCovers fill pic
                    // afterwards.
                    song.pic = "";
                    songs.add(song);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "searchSongs error", e);
            throw e;
        }
        return songs;
    }

    /**
     * Static shortcut to the first results page through the shared instance.
     */
    public static List<Song> searchSongsStatic(String keyword) throws Exception {
        return getInstance().searchSongs(keyword);
    }

    // ========== 封面 ==========
    public static String getCoverUrlSync(String songId) {
        if (coverCache.containsKey(songId)) {
            return coverCache.get(songId);
        }
        try {
            String url = "https://artistpicserver.kuwo.cn/pic.web?corp=kuwo&type=rid_pic&pictype=500&size=500&rid=" + songId;
            String resp = getInstance().httpGet(url);
            if (resp != null && resp.trim().startsWith("http")) {
                String coverUrl = resp.trim();
                coverCache.put(songId, coverUrl);
                return coverUrl;
            }
        } catch (Exception e) {
            Log.w(TAG, "getCoverUrlSync failed for " + songId, e);
        }
        coverCache.put(songId, "");
        return "";
    }

    /**
     * Returns at once: cached covers are copied onto the songs synchronously, while each uncached
     * song gets its own thread whose result is written into coverCache and song.pic later, so a
     * caller sees those covers only after the threads finish.
     */
    public static void fetchAllCovers(List<Song> songs) {
        if (songs == null || songs.isEmpty()) return;
        for (Song song : songs) {
            if (song == null || song.id == null) continue;
            if (coverCache.containsKey(song.id)) {
                song.pic = coverCache.get(song.id);
            }
        }
        for (Song song : songs) {
            // Songs already cached were handled by the first loop, so only uncached ids start a
            // thread; a failure caches "" the same way getCoverUrlSync does.
            if (song == null || song.id == null || coverCache.containsKey(song.id)) continue;
            new Thread(() -> {
                try {
                    String url = "https://artistpicserver.kuwo.cn/pic.web?corp=kuwo&type=rid_pic&pictype=500&size=500&rid=" + song.id;
                    String resp = getInstance().httpGet(url);
                    if (resp != null && resp.trim().startsWith("http")) {
                        String coverUrl = resp.trim();
                        coverCache.put(song.id, coverUrl);
                        song.pic = coverUrl;
                    } else {
                        coverCache.put(song.id, "");
                    }
                } catch (Exception e) {
                    Log.w(TAG, "fetchCover failed for " + song.id, e);
                    coverCache.put(song.id, "");
                }
            }, "CoverFetch-" + song.id).start();
        }
    }

    // ========== 歌词 ==========
    public String getLyric(String songId) throws Exception {
        StringBuilder lrc = new StringBuilder();
        try {
            List<Lyric> lyrics = getLyrics(songId);
            for (Lyric ly : lyrics) {
                // Lyric.time is in milliseconds; dividing by 1000.0 gives seconds for
                // formatLrcTime, so 83500 becomes 83.5 and the line starts with [01:23.500].
                lrc.append(formatLrcTime(ly.time / 1000.0)).append(ly.text).append("\n");
            }
        } catch (Exception e) {
            Log.e(TAG, "getLyric error", e);
        }
        return lrc.toString();
    }

    /**
     * A reply counts only when code is 200 and data.lrclist is non-empty; any other reply, and any
     * error, yields the empty list instead of an exception.
     */
    public static List<Lyric> getLyrics(String songId) throws Exception {
        List<Lyric> lyrics = new ArrayList<>();
        try {
            String url = "https://wapi.kuwo.cn/openapi/v1/www/lyric/getlyric?musicId=" + songId + "&httpsStatus=1";
            String resp = getInstance().httpGet(url);
            Log.d(TAG, "lyrics resp length: " + (resp != null ? resp.length() : 0));
            JSONObject json = new JSONObject(resp);
            if (json.optInt("code") == 200) {
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    JSONArray lrclist = data.optJSONArray("lrclist");
                    if (lrclist != null && lrclist.length() > 0) {
                        for (int i = 0; i < lrclist.length(); i++) {
                            JSONObject item = lrclist.getJSONObject(i);
                            // time holds seconds as text; lineLyric is read first and text is the
                            // fallback key.
                            String timeStr = item.optString("time", "0");
                            String text = item.optString("lineLyric", "");
                            if (TextUtils.isEmpty(text)) text = item.optString("text", "");
                            // Filter garbage
                            if (text.contains("Lyrics by") || text.contains("Composed by") || text.contains("以下歌词翻译由") || text.contains("文曲大模型") || text.trim().isEmpty()) {
                                continue;
                            }
                            // Seconds become whole milliseconds by truncation, e.g. "1.5" gives
                            // 1500; an entry whose time does not parse is dropped without logging.
                            try {
                                double time = Double.parseDouble(timeStr);
                                lyrics.add(new Lyric((long)(time * 1000), text.trim()));
                            } catch (NumberFormatException e) {}
                        }
                        return lyrics;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "getLyrics error", e);
        }
        return lyrics;
    }

    /**
     * Minutes are the whole part of seconds/60 and the remainder keeps its fraction; %06.3f pads
     * it to two integer digits, so 5.25 seconds gives [00:05.250]. Locale.ROOT keeps the decimal
     * separator a dot whatever the device locale.
     */
    private String formatLrcTime(double seconds) {
        int min = (int)(seconds / 60);
        double sec = seconds % 60;
        return String.format(Locale.ROOT, "[%02d:%06.3f]", min, sec);
    }

    // ========== 播放URL ==========
    public String getPlayUrlInstance(String songId) throws Exception {
        // Shortcut for standard quality, which still runs the full fallback order.
        return getPlayUrl(songId, "standard");
    }

    /**
     * Tries quality levels in an order that starts at the requested one and returns the first http
     * URL found. Null or empty quality means standard, and any unrecognised value uses the
     * low-first order.
     */
    public static String getPlayUrl(String songId, String quality) throws Exception {
        if (quality == null || quality.isEmpty()) quality = "standard";
        String[] qualityLevels;
        // For example lossless tries lossless, exhigh, standard, low, while exhigh tries exhigh,
        // standard, low and lossless last.
        if ("lossless".equals(quality)) qualityLevels = new String[]{"lossless", "exhigh", "standard", "low"};
        else if ("exhigh".equals(quality)) qualityLevels = new String[]{"exhigh", "standard", "low", "lossless"};
        else if ("standard".equals(quality)) qualityLevels = new String[]{"standard", "low", "exhigh", "lossless"};
        else qualityLevels = new String[]{"low", "standard", "exhigh", "lossless"};

        // Holds only the most recent request failure; its message becomes the message of the final
        // exception.
        Exception lastError = null;

        for (String q : qualityLevels) {
            try {
                String azzUrl = PLAY_URL_API + "?id=" + songId + "&level=" + q;
                String resp = getInstance().httpGet(azzUrl);
                Log.d(TAG, "playUrl kw.php [" + q + "] resp: " + (resp != null ? resp.substring(0, Math.min(200, resp.length())) : "null"));
                if (resp != null) {
                    resp = resp.trim();
                    // The service may answer with the URL as plain text, or with JSON whose code
                    // is 200 and whose data.url holds the URL; a JSON parse failure is ignored and
                    // the next level is tried.
                    if (resp.startsWith("http")) {
                        Log.d(TAG, "playUrl from kw.php: " + resp.substring(0, Math.min(80, resp.length())));
                        return resp;
                    }
                    try {
                        JSONObject json = new JSONObject(resp);
                        if (json.optInt("code") == 200) {
                            JSONObject data = json.optJSONObject("data");
                            if (data != null) {
                                String playUrl = data.optString("url", "");
                                // A url that is empty, the text None, or not http-prefixed counts
                                // as no result for this level.
                                if (!TextUtils.isEmpty(playUrl) && !"None".equalsIgnoreCase(playUrl) && playUrl.startsWith("http")) {
                                    Log.d(TAG, "playUrl from kw.php: " + playUrl.substring(0, Math.min(80, playUrl.length())));
                                    return playUrl;
                                }
                            }
                        }
                    } catch (Exception e) {}
                }
            } catch (Exception e) {
                lastError = e;
                Log.w(TAG, "getPlayUrl kw.php failed at quality " + q + " for " + songId, e);
            }
        }

        // Reached after every level failed. If every request succeeded but none held a URL,
        // lastError is null and the fixed message is used.
        throw new Exception(lastError != null ? lastError.getMessage() : "无法获取播放地址");
    }

    // ========== 歌单搜索 ==========
    public List<Playlist> searchPlaylists(String keyword) throws Exception {
        // Only the first page of 20 results is requested. Items without id are skipped, songCount
        // is filled from the listencnt field, and errors are logged and rethrown.
        List<Playlist> playlists = new ArrayList<>();
        try {
            String url = "https://m.kuwo.cn/api/www/playlist/searchPlaylist?key=" + URLEncoder.encode(keyword, "UTF-8") + "&pn=1&rn=20&httpsStatus=1";
            String resp = httpGet(url);
            Log.d(TAG, "searchPlaylists resp length: " + (resp != null ? resp.length() : 0));
            JSONObject json = new JSONObject(resp);
            if (json.optInt("code") == 200) {
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    JSONArray list = data.optJSONArray("list");
                    if (list != null) {
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject item = list.getJSONObject(i);
                            Playlist p = new Playlist();
                            p.id = item.optString("id", "");
                            if (p.id.isEmpty()) continue;
                            p.name = item.optString("name", "未知歌单");
                            p.img = item.optString("img", "");
                            p.author = item.optString("uname", "");
                            p.songCount = item.optInt("listencnt", 0);
                            playlists.add(p);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "searchPlaylists error", e);
            throw e;
        }
        return playlists;
    }

    // ========== 解析歌单链接 ==========
    public List<Song> resolvePlaylistLink(String link) throws Exception {
        // Turns a pasted link or a bare id into the track list of a playlist.
        String pid = null;
        // The pattern captures the first run of 5 or more digits, or of any digits where there is
        // no such run, so a short number before the id (a version, a path part) is passed over.
        boolean hasLongRun = link.matches(".*\\d{5,}.*");
        Pattern p = Pattern.compile(hasLongRun ? "(\\d{5,})" : "(\\d+)");
        Matcher m = p.matcher(link);
        // A link that names one of these hosts, or holds a run of 5 or more digits, takes that
        // digit run as the playlist id. For example, ".../v2/playlist/123456" gives "123456".
        if (link.contains("music-api.example") || link.contains("api.example") || hasLongRun) {
            if (m.find()) pid = m.group(1);
        }
        // Input made only of digits, such as 1234, has no run of five and names no host, so it is
        // used whole as the id.
        if (pid == null && link.matches("\\d+")) pid = link;
        if (pid != null) {
            // getPlaylistSongs returns an empty list on any error, so a network failure and a
            // playlist without tracks both end in the same parse-failure exception below.
            List<Song> songs = getPlaylistSongs(pid);
            if (songs != null && !songs.isEmpty()) return songs;
        }
        throw new Exception("无法解析歌单链接");
    }

    // ========== 热搜词 ==========
    public List<String> getHotWords() {
        // Each entry of tagvalue contributes its non-empty key; errors are logged and whatever was
        // collected before them is returned.
        List<String> words = new ArrayList<>();
        try {
            String url = "https://hotword.kuwo.cn/hotword.s?prod=kwplayer_ar_9.3.0.1&corp=kuwo&newver=2&vipver=9.3.0.1&source=kwplayer_ar_9.3.0.1_40.apk&p2p=1&notrace=0&uid=0&plat=kwplayer_ar&rformat=json&encoding=utf8&tabid=1";
            String resp = httpGet(url);
            JSONObject json = new JSONObject(resp);
            JSONArray tagvalue = json.optJSONArray("tagvalue");
            if (tagvalue != null) {
                for (int i = 0; i < tagvalue.length(); i++) {
                    String key = tagvalue.getJSONObject(i).optString("key", "");
                    if (!key.isEmpty()) words.add(key);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "getHotWords error", e);
        }
        return words;
    }

    // ========== 搜索联想 ==========
    public List<String> getSuggestions(String keyword) {
        List<String> words = new ArrayList<>();
        // Null or blank input returns an empty list without a request; the keyword is trimmed
        // before it is encoded.
        if (keyword == null || keyword.trim().isEmpty()) return words;
        try {
            String url = "http://msearchcdn.kugou.com/new/app/i/search.php?cmd=302&keyword=" + URLEncoder.encode(keyword.trim(), "UTF-8");
            String resp = httpGet(url);
            JSONObject json = new JSONObject(resp);
            // This service signals success with status 1, not code 200 as the other endpoints do.
            if (json.optInt("status") == 1) {
                JSONArray data = json.optJSONArray("data");
                if (data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        String kw = data.getJSONObject(i).optString("keyword", "");
                        if (!kw.isEmpty()) words.add(kw);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "getSuggestions error", e);
        }
        return words;
    }

    // ========== 排行榜 ==========
    public List<Playlist> getRecommendPlaylists() {
        // Built only from RANK_LIST with no request; songCount is fixed at 100, matching the
        // rn=100 page size getRankSongs asks for.
        List<Playlist> playlists = new ArrayList<>();
        for (String[] rank : RANK_LIST) {
            Playlist p = new Playlist();
            p.id = rank[0];
            p.name = rank[1];
            p.img = "";
            p.songCount = 100;
            playlists.add(p);
        }
        return playlists;
    }

    public List<Song> getRankSongs(String bangId) throws Exception {
        return getRankSongs(bangId, 0);
    }

    /**
     * pn is the page index and each page holds up to 100 songs. Despite the throws clause, errors
     * are logged and an empty or partial list is returned.
     */
    public List<Song> getRankSongs(String bangId, int pn) throws Exception {
        List<Song> songs = new ArrayList<>();
        try {
            String url = "https://kbangserver.kuwo.cn/ksong.s?from=pc&type=bang&id=" + bangId + "&pn=" + pn + "&rn=100";
            String resp = httpGet(url);
            Log.d(TAG, "rankSongs resp length: " + (resp != null ? resp.length() : 0));
            JSONArray musiclist = new JSONObject(resp).optJSONArray("musiclist");
            if (musiclist != null) {
                for (int i = 0; i < musiclist.length(); i++) {
                    JSONObject item = musiclist.getJSONObject(i);
                    Song song = parseSongFromMusiclist(item);
                    if (song != null) songs.add(song);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getRankSongs error for " + bangId, e);
        }
        return songs;
    }

    /**
     * Reads id, falling back to rid, and returns null for an item with neither, which the caller
     * skips.
     */
    private Song parseSongFromMusiclist(JSONObject item) {
        try {
            String id = item.optString("id", "");
            if (id.isEmpty()) id = item.optString("rid", "");
            if (id.isEmpty()) return null;
            Song song = new Song();
            song.id = id;
            song.name = item.optString("name", "未知歌曲");
            song.artist = item.optString("artist", "未知歌手");
            song.album = item.optString("album", "");
            song.pic = "";
            return song;
        } catch (Exception e) {
            return null;
        }
    }

    // ========== 歌单歌曲 ==========
    public List<Song> getPlaylistSongs(String pid) throws Exception {
        // Requests up to 500 tracks in one page. Success means code reads as "0"; items without
        // rid are skipped, and errors leave an empty or partial list instead of throwing.
        List<Song> songs = new ArrayList<>();
        try {
            String url = "https://mobilist.kuwo.cn/list.s?type=songlist&id=" + pid + "&pn=0&rn=500";
            String resp = httpGet(url);
            Log.d(TAG, "playlistSongs resp length: " + (resp != null ? resp.length() : 0));
            JSONObject json = new JSONObject(resp);
            if ("0".equals(json.optString("code"))) {
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    JSONArray musiclist = data.optJSONArray("musiclist");
                    if (musiclist != null) {
                        for (int i = 0; i < musiclist.length(); i++) {
                            JSONObject item = musiclist.getJSONObject(i);
                            String rid = item.optString("rid", "");
                            if (rid.isEmpty()) continue;
                            Song song = new Song();
                            song.id = rid;
                            song.name = item.optString("name", "未知");
                            song.artist = item.optString("artist", "未知歌手");
                            song.album = item.optString("album", "");
                            song.pic = "";
                            songs.add(song);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getPlaylistSongs error for " + pid, e);
        }
        return songs;
    }

    // ========== 大数据推荐 ==========
    public List<Song> getBigDataRecommend() throws Exception {
        // This response is scanned as text rather than parsed as JSON; songs keep the img
        // attribute as pic, so they need no separate cover fetch. Errors are logged and the songs
        // found so far are returned.
        List<Song> songs = new ArrayList<>();
        try {
            String url = "https://homepages.kuwo.cn/mgxh.s?type=tuijian11&loginUid=0&uid=0&appuid=0&user=X0cSV25WVgVoX1YfXENGCw%3D%3D&android_id=X0cSV25WVgVoX1YfXENGCw%3D%3D&prod=kwplayer_ar_12.0.6.0&corp=kuwo&newver=3&vipver=12.0.6.0&source=kwplayercar_ar_6.0.0.9_B_jiakong_vh.apk&p2p=1&notrace=0&platform=ar&dailyrec=1&page=1&lite_version=1&isbookvip=0&isVip=0&isContinue=0&continuebookvip=0&carvip=0&continuecarvip=0&gray3=1&apiv=20&active_refresh=0&showFans=0&mobileType=ar&locationid=1&net_type=WIFI&width=1080&height=2400";
            String resp = httpGet(url);
            // Parse XML-like response: each <music ...>...</music> element carries attributes id, name, artist, album, img
            int idx = 0;
            // Each pass takes the text from an opening <music to the next </music>; moving idx
            // past that closing tag's start keeps the next search from finding the same element,
            // and an element with no closing tag ends the scan.
            while ((idx = resp.indexOf("<music ", idx)) >= 0) {
                int end = resp.indexOf("</music>", idx);
                if (end < 0) break;
                String musicXml = resp.substring(idx, end);
                idx = end + 1;
                Song song = new Song();
                song.id = extractAttr(musicXml, "id");
                song.name = extractAttr(musicXml, "name");
                song.artist = extractAttr(musicXml, "artist");
                song.album = extractAttr(musicXml, "album");
                song.pic = extractAttr(musicXml, "img");
                // Elements whose id attribute is missing or empty are dropped.
                if (song.id != null && !song.id.isEmpty()) songs.add(song);
            }
        } catch (Exception e) {
            Log.e(TAG, "getBigDataRecommend error", e);
        }
        return songs;
    }

    /**
     * Returns the text between the first attr=" and the next double quote, or "" when either is
     * missing; for <music id="42" name="Song"> and attr name it gives Song. No entity decoding is
     * done.
     */
    private String extractAttr(String xml, String attr) {
        String key = attr + "=\"";
        int start = xml.indexOf(key);
        if (start < 0) return "";
        start += key.length();
        int end = xml.indexOf("\"", start);
        if (end < 0) return "";
        return xml.substring(start, end);
    }
}
