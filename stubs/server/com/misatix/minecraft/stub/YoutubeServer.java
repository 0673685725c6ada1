/*
 * Serves a fake YouTube on a random loopback port, built from catalog.json. The constructor loads
 * the catalog into in-memory maps that every handler reads, and turns each series entry into
 * numbered videos appended to its playlist. The Data API paths answer JSON shaped like v3
 * responses. /watch and /get_video_info list stream URLs signed with a SHA-1 of the video id and
 * itag, and /videoplayback checks that signature before streaming. Call start, use url as the base
 * address, then call stop to release the port and threads.
 */
package com.misatix.minecraft.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for YouTube on loopback: the Data API v3 (search, videos, playlists, playlistItems), the
 * watch page, get_video_info and the media streams (silent WAV), over stubs/server/catalog.json.
 */
public class YoutubeServer {

    private static final String[][] MUXED = {
            {"22", "video/mp4; codecs=\"avc1.64001F, mp4a.40.2\"", "hd720"},
            {"18", "video/mp4; codecs=\"avc1.42001E, mp4a.40.2\"", "medium"},
            {"43", "video/webm; codecs=\"vp8.0, vorbis\"", "medium"},
            {"36", "video/3gpp; codecs=\"mp4v.20.3, mp4a.40.2\"", "small"},
            {"17", "video/3gpp; codecs=\"mp4v.20.3, mp4a.40.2\"", "small"}};
    private static final String[][] ADAPTIVE = {
            {"136", "video/mp4; codecs=\"avc1.4d401f\"", "hd720"},
            {"135", "video/mp4; codecs=\"avc1.4d401e\"", "large"},
            {"140", "audio/mp4; codecs=\"mp4a.40.2\"", "medium"},
            {"139", "audio/mp4; codecs=\"mp4a.40.5\"", "low"},
            {"141", "audio/mp4; codecs=\"mp4a.40.2\"", "high"},
            {"251", "audio/webm; codecs=\"opus\"", "medium"}};
    private static final String SECRET = "loopback-secret";
    private static final String PAD = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final int RATE = 8000;

    private final Map<String, JSONObject> channels = new LinkedHashMap<>();
    private final Map<String, JSONObject> videos = new LinkedHashMap<>();
    private final Map<String, JSONObject> playlists = new LinkedHashMap<>();
    private final Random random = new Random();
    private final String cipher;
    private final HttpServer server;
    private final ExecutorService pool;

    private YoutubeServer(JSONObject c) throws IOException, JSONException {
        cipher = c.getString("cipher");
        index(c.getJSONArray("channels"), channels);
        index(c.getJSONArray("videos"), videos);
        index(c.getJSONArray("playlists"), playlists);
        JSONArray series = c.getJSONArray("series");
        for (int i = 0; i < series.length(); i++) {
            JSONObject s = series.getJSONObject(i);
            JSONArray range = s.getJSONArray("duration");
            int min = range.getInt(0), spread = range.getInt(1) - min + 1;
            Instant t0 = Instant.parse(s.getString("publishedAt"));
            for (int n = 1; n <= s.getInt("count"); n++) {
                String id = String.format("%s%03d", s.getString("idPrefix"), n);
                videos.put(id, new JSONObject().put("id", id).put("channelId", s.getString("channelId"))
                        .put("title", String.format(s.getString("title"), n))
                        .put("description", String.format(s.getString("description"), n))
                        .put("publishedAt", t0.plus(n - 1, ChronoUnit.DAYS).toString())
                        .put("duration", min + n * 7 % spread));
                playlists.get(s.getString("playlist")).getJSONArray("videos").put(id);
            }
        }
        for (JSONObject v : videos.values()) {
            JSONObject ch = channels.get(v.getString("channelId"));
            ch.put("channelId", ch.getString("id")).put("thumb", ch.optString("thumb", v.getString("id")));
            v.put("thumb", v.getString("id"));
        }
        for (JSONObject p : playlists.values()) {
            p.put("thumb", p.getJSONArray("videos").getString(0));
        }
        pool = Executors.newCachedThreadPool();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setExecutor(pool);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    serve(ex);
                } catch (IllegalArgumentException | JSONException e) {
                    int code = e instanceof JSONException ? 500 : 400;
                    String body = "{\"error\":{\"code\":" + code + ",\"message\":" + JSONObject.quote(e.toString()) + "}}";
                    send(ex, code, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
                } finally {
                    ex.close();
                }
            }
        });
        server.start();
    }

    public static YoutubeServer start() throws IOException {
        byte[] catalog = Files.readAllBytes(Paths.get("stubs/server/catalog.json"));
        try {
            return new YoutubeServer(new JSONObject(new String(catalog, StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("stubs/server/catalog.json: " + e.getMessage(), e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void serve(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            int i = p.indexOf('=');
            q.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), "UTF-8"));
        }
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/youtube/v3/")) {
            String part = arg(q, "part");
            // Any non-empty key is accepted here, while the real Data API checks the key and
            // rejects unknown ones.
            if (arg(q, "key").isEmpty()) {
                json(ex, error(400, "keyInvalid", "The request is missing a valid API key."));
            } else if (part.isEmpty()) {
                json(ex, error(400, "required", "Required parameter: part"));
            } else if (path.equals("/youtube/v3/search")) {
                json(ex, search(q));
            } else if (path.equals("/youtube/v3/videos") || path.equals("/youtube/v3/playlists")) {
                boolean isVideo = path.endsWith("videos");
                List<JSONObject> items = new ArrayList<>();
                // Only lookup by id is supported; the real endpoints also take filters such as
                // chart (videos) or mine (playlists), which this stub ignores.
                for (String id : arg(q, "id").split(",")) {
                    JSONObject o = (isVideo ? videos : playlists).get(id.trim());
                    if (o != null) {
                        JSONObject item = new JSONObject().put("kind", isVideo ? "youtube#video" : "youtube#playlist").put("id", o.getString("id"));
                        // Part names are matched as substrings and unknown ones are ignored,
                        // whereas the real API rejects a part value it does not recognise.
                        if (part.contains("snippet")) {
                            item.put("snippet", snippet(o));
                        }
                        if (part.contains("contentDetails")) {
                            item.put("contentDetails", isVideo ? new JSONObject().put("duration", iso(o.getInt("duration")))
                                    : new JSONObject().put("itemCount", o.getJSONArray("videos").length()));
                        }
                        items.add(item);
                    }
                }
                json(ex, page(items, q, isVideo ? "youtube#videoListResponse" : "youtube#playlistListResponse", 50));
            } else if (path.equals("/youtube/v3/playlistItems")) {
                JSONObject p = playlists.get(arg(q, "playlistId"));
                if (p == null) {
                    json(ex, error(404, "playlistNotFound", "The playlist identified with the request's playlistId parameter cannot be found."));
                    return;
                }
                List<JSONObject> items = new ArrayList<>();
                JSONArray ids = p.getJSONArray("videos");
                for (int i = 0; i < ids.length(); i++) {
                    JSONObject item = new JSONObject().put("kind", "youtube#playlistItem").put("id", p.getString("id") + "." + i);
                    if (part.contains("snippet")) {
                        item.put("snippet", snippet(videos.get(ids.getString(i))).put("playlistId", p.getString("id")).put("position", i)
                                .put("resourceId", new JSONObject().put("kind", "youtube#video").put("videoId", ids.getString(i))));
                    }
                    if (part.contains("contentDetails")) {
                        item.put("contentDetails", new JSONObject().put("videoId", ids.getString(i)));
                    }
                    items.add(item);
                }
                json(ex, page(items, q, "youtube#playlistItemListResponse", 5));
            } else {
                json(ex, error(404, "notFound", "Not Found"));
            }
        } else if (path.equals("/watch")) {
            JSONObject v = videos.get(arg(q, "v"));
            // Real watch pages are HTML; this stub always answers a JSON array, adding the title
            // and player config only when the video exists.
            JSONArray page = new JSONArray().put(new JSONObject().put("name", "watch"));
            if (v != null) {
                JSONObject swfcfg = new JSONObject().put("sts", 17500);
                if (!v.optBoolean("noWatchArgs")) {
                    swfcfg.put("args", new JSONObject(args(v)));
                }
                page.put(new JSONObject().put("title", v.getString("title") + " - YouTube").put("data", new JSONObject().put("swfcfg", swfcfg)));
            }
            send(ex, 200, "application/json; charset=UTF-8", page.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/get_video_info")) {
            JSONObject v = videos.get(arg(q, "video_id"));
            Map<String, String> args = new LinkedHashMap<>();
            if (v == null) {
                args.put("status", "fail");
                args.put("errorcode", "2");
                args.put("reason", "Invalid parameters.");
            } else {
                args = args(v);
            }
            send(ex, 200, "application/x-www-form-urlencoded", query(args).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/videoplayback")) {
            JSONObject v = videos.get(arg(q, "id"));
            String sig = q.containsKey("signature") ? q.get("signature") : q.get("sig");
            if (v == null) {
                send(ex, 404, "text/plain", "no such video".getBytes(StandardCharsets.UTF_8));
            } else if (sig == null || !sig.equals(signature(v.getString("id"), q.get("itag")))) {
                send(ex, 403, "text/plain", "bad signature".getBytes(StandardCharsets.UTF_8));
            } else {
                // Every itag gets the same silent 16-bit mono 8 kHz WAV of the video's length,
                // where real playback URLs serve encoded audio or video in the format the itag
                // names; e.g. a 10-second video gives 160000 data bytes plus the 44-byte header.
                int data = RATE * 2 * v.getInt("duration");
                ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
                h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                        .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2)
                        .putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data);
                ex.getResponseHeaders().set("Content-Type", "audio/wav");
                ex.sendResponseHeaders(200, 44 + data);
                OutputStream out = ex.getResponseBody();
                out.write(h.array());
                byte[] silence = new byte[8192];
                for (int left = data; left > 0; left -= silence.length) {
                    out.write(silence, 0, Math.min(left, silence.length));
                }
            }
        } else {
            send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject search(Map<String, String> q) throws JSONException {
        String type = arg(q, "type");
        String related = q.get("relatedToVideoId");
        JSONObject of = related == null ? null : videos.get(related);
        List<JSONObject> items = new ArrayList<>();
        for (String kind : new String[]{"video", "playlist", "channel"}) {
            if (!type.isEmpty() && !Arrays.asList(type.split(",")).contains(kind) || related != null && !kind.equals("video")) {
                continue;
            }
            for (JSONObject o : (kind.equals("video") ? videos : kind.equals("playlist") ? playlists : channels).values()) {
                // Search here is a case-insensitive substring test that needs every query word in
                // the title plus description. Results keep catalog order, with no relevance
                // ranking as on the real API.
                String text = (o.getString("title") + " " + o.getString("description")).toLowerCase();
                boolean hit = arg(q, "channelId").isEmpty() || o.getString("channelId").equals(arg(q, "channelId"));
                for (String word : arg(q, "q").toLowerCase().split("\\s+")) {
                    hit &= text.contains(word);
                }
                if (related != null) {
                    hit &= of != null && o != of && o.getString("channelId").equals(of.getString("channelId"));
                }
                if (hit) {
                    items.add(new JSONObject().put("kind", "youtube#searchResult")
                            .put("id", new JSONObject().put("kind", "youtube#" + kind).put(kind + "Id", o.getString("id")))
                            .put("snippet", snippet(o)));
                }
            }
        }
        return page(items, q, "youtube#searchListResponse", 5);
    }

    private JSONObject page(List<JSONObject> items, Map<String, String> q, String kind, int max) throws JSONException {
        if (q.containsKey("maxResults")) {
            max = Math.max(0, Math.min(50, Integer.parseInt(q.get("maxResults"))));
        }
        String token = q.get("pageToken");
        // Page tokens are "P" plus the item offset, unlike the opaque tokens the real API issues;
        // a token whose tail is not a number throws NumberFormatException, which the handler
        // reports as 400.
        int from = token == null || token.isEmpty() ? 0 : Integer.parseInt(token.substring(1));
        if (from < 0 || from > items.size()) {
            return error(400, "invalidPageToken", "The request specifies an invalid page token.");
        }
        int to = Math.min(items.size(), from + max);
        JSONObject out = new JSONObject().put("kind", kind);
        if (to < items.size() && max > 0) {
            out.put("nextPageToken", "P" + to);
        }
        if (from > 0) {
            out.put("prevPageToken", "P" + Math.max(0, from - max));
        }
        return out.put("pageInfo", new JSONObject().put("totalResults", items.size()).put("resultsPerPage", max))
                .put("items", new JSONArray(items.subList(from, to)));
    }

    private JSONObject snippet(JSONObject o) throws JSONException {
        JSONObject thumbs = new JSONObject();
        String[][] sizes = {{"default", "default", "120", "90"}, {"medium", "mqdefault", "320", "180"}, {"high", "hqdefault", "480", "360"}};
        for (String[] s : sizes) {
            thumbs.put(s[0], new JSONObject().put("url", "https://i.ytimg.com/vi/" + o.getString("thumb") + "/" + s[1] + ".jpg")
                    .put("width", Integer.parseInt(s[2])).put("height", Integer.parseInt(s[3])));
        }
        String channelId = o.getString("channelId");
        return new JSONObject().put("publishedAt", o.getString("publishedAt")).put("channelId", channelId)
                .put("title", o.getString("title")).put("description", o.getString("description"))
                .put("thumbnails", thumbs).put("channelTitle", channels.get(channelId).getString("title"));
    }

    private Map<String, String> args(JSONObject v) throws JSONException {
        Map<String, String> args = new LinkedHashMap<>();
        args.put("status", "ok");
        args.put("video_id", v.getString("id"));
        args.put("title", v.getString("title"));
        args.put("author", channels.get(v.getString("channelId")).getString("title"));
        args.put("length_seconds", String.valueOf(v.getInt("duration")));
        args.put("url_encoded_fmt_stream_map", formats(v, MUXED));
        args.put("adaptive_fmts", formats(v, ADAPTIVE));
        return args;
    }

    private String formats(JSONObject v, String[][] list) throws JSONException {
        StringBuilder out = new StringBuilder();
        for (String[] f : list) {
            String id = v.getString("id");
            String url = url() + "/videoplayback?id=" + id + "&itag=" + f[0];
            Map<String, String> m = new LinkedHashMap<>();
            m.put("itag", f[0]);
            m.put("type", v.optBoolean("noCodecs") ? f[1].split(";")[0] : f[1]);
            m.put("quality", f[2]);
            if (v.optBoolean("scrambled")) {
                m.put("s", scramble(signature(id, f[0])));
                m.put("url", url);
            } else {
                m.put("url", url + "&signature=" + signature(id, f[0]));
            }
            out.append(out.length() > 0 ? "," : "").append(query(m));
        }
        return out.toString();
    }

    private static String signature(String id, String itag) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest((SECRET + "/" + id + "/" + itag).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The inverse of the cipher's steps (r reverse, sN drop N, wN swap 0 and N), applied last to first. */
    private String scramble(String sig) {
        StringBuilder s = new StringBuilder(sig);
        String[] steps = cipher.trim().split("\\s+");
        for (int i = steps.length - 1; i >= 0; i--) {
            if (steps[i].equals("r")) {
                s.reverse();
                continue;
            }
            int n = Integer.parseInt(steps[i].substring(1));
            if (steps[i].charAt(0) == 's') {
                for (int k = 0; k < n; k++) {
                    s.insert(0, PAD.charAt(random.nextInt(PAD.length())));
                }
            } else {
                char c = s.charAt(0);
                s.setCharAt(0, s.charAt(n % s.length()));
                s.setCharAt(n % s.length(), c);
            }
        }
        return s.toString();
    }

    private static String iso(int s) {
        return "PT" + (s >= 3600 ? s / 3600 + "H" : "") + (s % 3600 >= 60 ? s % 3600 / 60 + "M" : "") + (s % 60 > 0 || s == 0 ? s % 60 + "S" : "");
    }

    private static String query(Map<String, String> m) {
        StringBuilder out = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : m.entrySet()) {
                out.append(out.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }

    private static String arg(Map<String, String> q, String name) {
        return q.containsKey(name) ? q.get(name) : "";
    }

    private static JSONObject error(int code, String reason, String message) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)
                .put("errors", new JSONArray().put(new JSONObject().put("message", message).put("domain", "global").put("reason", reason))));
    }

    private static void index(JSONArray list, Map<String, JSONObject> into) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            into.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        }
    }

    private static void json(HttpExchange ex, JSONObject body) throws IOException {
        JSONObject err = body.optJSONObject("error");
        send(ex, err == null ? 200 : err.optInt("code", 500), "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
