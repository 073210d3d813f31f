/*
 * Checks ApiClient against fixed server answers. It covers playlist search, turning a playlist
 * link into song ids, lyric text, cover URLs, the rank list and the quality fallback of the play
 * URL. It then checks that a missing lyric gives an empty result while unknown ids throw.
 */
package com.su.music.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.su.music.model.Playlist;
import com.su.music.model.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @Test
    public void playlistSearchLinkLyricCoverRanksAndPlayUrlFallback() throws Exception {
        ApiClient api = ApiClient.getInstance();
        List<String> found = new ArrayList<>();
        // Each playlist is flattened to "id name author", so one list comparison checks the order
        // and all three fields.
        for (Playlist p : api.searchPlaylists("小苏")) found.add(p.id + " " + p.name + " " + p.author);
        assertEquals(List.of("3680085909 首页热歌精选 小苏", "3672304972 作者推荐 小苏"), found);

        // The link's playlist resolves to exactly these four song ids, in this order.
        assertEquals(List.of("100004", "100010", "100011", "100016"),
                ids(api.resolvePlaylistLink("https://music-api.example/playlist/2891238463")));

        String lrc = api.getLyric("100001");
        assertTrue(lrc, lrc.startsWith("[00:00.000]晚风信笺 - 林小雨\n[00:00.800]晚风吹过窗台\n[00:01.600]信纸写满期待\n"));

        assertEquals("https://artistpicserver.kuwo.cn/cover/100001.png", ApiClient.getCoverUrlSync("100001"));

        List<Playlist> ranks = api.getRecommendPlaylists();
        // One playlist comes back per RANK_LIST entry, and the entry at index 1 carries both its
        // id and its name.
        assertEquals(ApiClient.RANK_LIST.length, ranks.size());
        assertEquals("16 热歌榜", ranks.get(1).id + " " + ranks.get(1).name);

        // Asking for "standard" quality for this song returns its -low file.
        assertEquals("http://music-api.example/audio/100002-low.wav", ApiClient.getPlayUrl("100002", "standard"));
    }

    @Test
    public void missingLyricsUnknownPlaylistLinkAndUnknownSong() throws Exception {
        // A song without lyrics yields an empty result rather than an exception, while an unknown
        // playlist id or song id throws.
        assertTrue(ApiClient.getLyrics("100002").isEmpty());
        assertThrows(Exception.class,
                () -> ApiClient.getInstance().resolvePlaylistLink("https://music-api.example/playlist/999"));
        assertThrows(Exception.class, () -> ApiClient.getPlayUrl("999999", "standard"));
    }

    private static List<String> ids(List<Song> songs) {
        List<String> ids = new ArrayList<>();
        for (Song s : songs) ids.add(s.id);
        return ids;
    }
}
