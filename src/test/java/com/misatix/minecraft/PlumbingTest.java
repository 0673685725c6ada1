/*
 * Checks, under Robolectric, the small rules that the app's network, formatting and storage
 * helpers must keep: signature deciphering, query-string splitting and decoding, duration
 * formatting, and the favorite, history, playlist and download tables. Each test builds its
 * helpers on the Robolectric application and asserts only on return values or on a raw query. The
 * database tests expect the first add of each id to succeed, so they count on starting from empty
 * tables.
 */
package com.misatix.minecraft;

import android.app.Application;

import com.misatix.minecraft.network.RobotIjoNetwork;
import com.misatix.minecraft.network.UtilsNetwork;
import com.misatix.minecraft.sql.DownloadSQL;
import com.misatix.minecraft.sql.FavoriteSQL;
import com.misatix.minecraft.sql.HistorySQL;
import com.misatix.minecraft.sql.MainPlayListSQL;
import com.misatix.minecraft.sql.PlaylistSQL;
import com.misatix.minecraft.utils.DownloadUtils;
import com.misatix.minecraft.utils.SmartUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on: signatures, query strings, durations and the databases. */
@RunWith(RobolectricTestRunner.class)
public class PlumbingTest {
    /**
     * JUnit creates a new test instance for each method, so every test reads the application
     * afresh.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void decipherAppliesEachStepInOrder() {
        RobotIjoNetwork robot = new RobotIjoNetwork(app);
        // The expected values trace as follows: "r" reverses, "s2" drops the first two characters,
        // and "w3" swaps the first character with the one at index 3, turning "abcdef" into
        // "dbcaef".
        assertEquals("fedcba", robot.decipher("r", "abcdef"));
        assertEquals("cdef", robot.decipher("s2", "abcdef"));
        assertEquals("dbcaef", robot.decipher("w3", "abcdef"));
        // With six characters, "w8" gives the same result as "w2" (8 mod 6 = 2): 'a' and 'c' swap
        // places.
        assertEquals("cbadef", robot.decipher("w8", "abcdef"));
        // Steps run left to right: "fedcba", then "dcba" after dropping two, then "abcd" after
        // reversing again.
        assertEquals("abcd", robot.decipher("r s2 r", "abcdef"));
        // An unknown operation, a non-numeric argument or an empty recipe must each yield null,
        // never a partial result.
        assertNull(robot.decipher("x3", "abcdef"));
        assertNull(robot.decipher("sx", "abcdef"));
        assertNull(robot.decipher("", "abcdef"));
    }

    @Test
    public void queryStringsStayEncodedUntilDecoded() {
        UtilsNetwork net = new UtilsNetwork(app);
        // "x" has no '=', so it must be dropped. Values are split on '&' and '=' only, so the
        // escaped ':', '/', '?' and '=' inside url and s stay encoded.
        Map<String, String> map = net.map("itag=140&url=http%3A%2F%2Fh%2Fa%3Fb%3D1&s=AB%3D&x");
        assertEquals("140", map.get("itag"));
        assertEquals("http%3A%2F%2Fh%2Fa%3Fb%3D1", map.get("url"));
        assertEquals("AB%3D", map.get("s"));
        assertFalse(map.containsKey("x"));
        // Decoding is a separate step. "%zz" is not a valid escape, and both it and null must give
        // null rather than throw.
        assertEquals("http://h/a?b=1", net.urldecode(map.get("url")));
        assertNull(net.decode("%zz"));
        assertNull(net.decode(null));
        // getBody must return the body of a successful response and null for an error status such
        // as 400.
        assertEquals("ok", net.getBody(Response.success("ok")));
        assertNull(net.getBody(Response.<String>error(400, ResponseBody.create(null, "{}"))));
    }

    @Test
    public void durationsReadAsClockTimes() {
        SmartUtils smart = new SmartUtils(app);
        // ISO 8601 durations become clock times. Seconds always have two digits, and minutes are
        // padded only when hours lead. Text that does not parse becomes "".
        assertEquals("4:13", smart.duration("PT4M13S"));
        assertEquals("1:02:05", smart.duration("PT1H2M5S"));
        assertEquals("0:07", smart.duration("PT7S"));
        assertEquals("", smart.duration("soon"));
    }

    @Test
    public void favoritesAndHistoryKeepOneRowAVideo() {
        FavoriteSQL favorites = new FavoriteSQL(app);
        assertTrue(favorites.add("a", "A", "ta", "PT1M", "c", "C"));
        assertTrue(favorites.add("b", "B", "tb", "PT2M", "c", "C"));
        // A second favorite with the same video id is refused.
        assertFalse(favorites.add("a", "A", "ta", "PT1M", "c", "C"));
        assertTrue(favorites.exists("a"));
        assertFalse(favorites.exists("z"));
        // The list is expected newest first. Each row is shaped like a video resource, with the
        // title under snippet and the duration under contentDetails.
        ArrayList<JSONObject> list = favorites.list();
        assertEquals("b", list.get(0).optString("id"));
        assertEquals("A", list.get(1).optJSONObject("snippet").optString("title"));
        assertEquals("PT1M", list.get(1).optJSONObject("contentDetails").optString("duration"));

        HistorySQL history = new HistorySQL(app);
        assertTrue(history.add("a", "A", "ta", "PT1M"));
        assertTrue(history.add("b", "B", "tb", "PT2M"));
        // Re-adding a watched video still reports success but must not leave a second row. It ends
        // with the highest _id, so the newest row is "a".
        assertTrue(history.add("a", "A", "ta", "PT1M"));
        android.database.Cursor rows = history.getReadableDatabase().rawQuery("SELECT videoId FROM history ORDER BY _id DESC", null);
        assertEquals(2, rows.getCount());
        rows.moveToFirst();
        assertEquals("a", rows.getString(0));
        rows.close();
    }

    @Test
    public void storedPlaylistsKeepTheirOrderAndShuffle() {
        MainPlayListSQL playlists = new MainPlayListSQL(app);
        // The ids returned by create are the keys that PlaylistSQL uses below.
        int id = playlists.create("road");
        int other = playlists.create("home");
        // The first playlist created is expected first in list().
        assertEquals("road", playlists.list().get(0).optString("name"));
        // A new playlist has no thumbnail until updateThumb sets one.
        assertNull(playlists.getThumb(id));
        assertTrue(playlists.updateThumb(id, "t"));
        assertEquals("t", playlists.getThumb(id));

        PlaylistSQL videos = new PlaylistSQL(app);
        for (String v : new String[]{"v1", "v2", "v3", "v4"}) {
            assertTrue(videos.add(id, v, v, "", "", "", ""));
        }
        // A video may appear only once in a playlist, but it may also appear in other playlists.
        assertFalse(videos.add(id, "v1", "v1", "", "", "", ""));
        assertTrue(videos.add(other, "v1", "v1", "", "", "", ""));
        assertTrue(videos.exists("v2", id));
        assertFalse(videos.exists("v2", other));
        // Unshuffled order is insertion order. Shuffling may return the same four ids in any
        // order, so only the sets are compared.
        assertEquals(Arrays.asList("v1", "v2", "v3", "v4"), videos.playlist(id, false));
        assertEquals(new HashSet<>(videos.playlist(id, false)), new HashSet<>(videos.playlist(id, true)));
        assertEquals("v3", videos.list(id).get(2).optString("id"));
    }

    @Test
    public void aDownloadIsPlayedFromDiskOnlyWhileItsFileExists() throws Exception {
        DownloadSQL downloads = new DownloadSQL(app);
        // A video with no download row has no download id.
        assertNull(downloads.dlid("v"));
        File file = File.createTempFile("download", ".mp3");
        assertTrue(downloads.add("v_140", "v", file.getAbsolutePath()));
        assertEquals("v_140", downloads.dlid("v"));
        DownloadUtils utils = new DownloadUtils(app);
        assertEquals("file://" + file.getAbsolutePath(), utils.path("v_140"));
        assertTrue(file.delete());
        assertNull(utils.path("v_140"));
    }
}
