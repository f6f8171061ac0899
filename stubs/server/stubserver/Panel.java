/*
 * Stand-in for the Xtream-Codes IPTV panel: player_api.php (login, catalogues, info and EPG;
 * POST form or query string; "//player_api.php" tolerated), get.php (an M3U built from the live channels) and the
 * media paths live/U/P/ID.ext, movie/U/P/ID.ext, series/U/P/ID.ext and U/P/ID.ext, each answered with a few bytes
 * of media. Nothing is recorded. Data: "server", "accounts", "live", "vod" and "series" of stubs/data.json.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

final class Panel {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private Panel() {
    }

    static Reply handle(Req q) {
        if (q.path.endsWith("player_api.php")) return api(q);
        if (q.path.equals("get.php")) return playlist(q);
        String[] s = q.path.split("/");
        if (s.length == 4 && s[0].matches("live|movie|series")) return media(s[0], s[1], s[2], s[3]);
        if (s.length == 3 && s[2].contains(".") && account(s[0], s[1]) != null) return media("live", s[0], s[1], s[2]);
        return null;
    }

    private static Reply api(Req q) {
        JsonObject acc = account(q.param("username"), q.param("password"));
        if (acc == null) {
            // What a panel sends for bad credentials: LoadLogin misses the other keys and reports "0".
            JsonObject info = new JsonObject();
            info.addProperty("auth", 0);
            JsonObject o = new JsonObject();
            o.add("user_info", info);
            return Reply.json(200, o);
        }
        String cat = q.param("category_id");
        switch (q.param("action")) {
            case "": return Reply.json(200, login(q, acc));
            case "get_live_categories": return Reply.json(200, categories("live"));
            case "get_vod_categories": return Reply.json(200, categories("vod"));
            case "get_series_categories": return Reply.json(200, categories("series"));
            case "get_live_streams": return Reply.json(200, list("live", "streams", cat));
            case "get_vod_streams": return Reply.json(200, list("vod", "streams", cat));
            case "get_series": return Reply.json(200, list("series", "series", cat));
            case "get_vod_info": return Reply.json(200, vodInfo(q.param("vod_id")));
            case "get_series_info": return Reply.json(200, seriesInfo(q.param("series_id")));
            case "get_simple_data_table": return Reply.json(200, epg(q.param("stream_id")));
            default: return Reply.json(400, StubServer.message("Unknown action " + q.param("action")));
        }
    }

    private static JsonObject login(Req q, JsonObject acc) {
        JsonObject server = section("server");
        long now = Instant.now().getEpochSecond();
        JsonObject user = new JsonObject();
        user.addProperty("username", acc.get("username").getAsString());
        user.addProperty("password", acc.get("password").getAsString());
        user.addProperty("message", server.get("message").getAsString());
        user.addProperty("auth", 1);
        user.addProperty("status", Long.parseLong(acc.get("exp_date").getAsString()) > now ? "Active" : "Expired");
        for (String key : new String[]{"exp_date", "is_trial", "created_at", "max_connections", "allowed_output_formats"}) {
            user.add(key, acc.get(key));
        }
        user.addProperty("active_cons", "0");
        int colon = q.host.lastIndexOf(':');
        JsonObject info = new JsonObject();
        info.addProperty("url", colon < 0 ? q.host : q.host.substring(0, colon));
        info.addProperty("port", colon < 0 ? "80" : q.host.substring(colon + 1));
        info.addProperty("https_port", info.get("port").getAsString());
        info.addProperty("server_protocol", "http");
        info.add("rtmp_port", server.get("rtmp_port"));
        info.add("timezone", server.get("timezone"));
        info.addProperty("timestamp_now", now);
        info.addProperty("time_now", time(now));
        info.add("xui", server.get("xui"));
        info.add("version", server.get("version"));
        info.add("revision", server.get("revision"));
        JsonObject o = new JsonObject();
        o.add("user_info", user);
        o.add("server_info", info);
        return o;
    }

    private static JsonArray categories(String kind) {
        JsonArray out = new JsonArray();
        for (JsonElement c : section(kind).getAsJsonArray("categories")) {
            JsonObject copy = c.getAsJsonObject().deepCopy();
            copy.addProperty("parent_id", 0);
            out.add(copy);
        }
        return out;
    }

    /** The items of a catalogue, in the category when one is given; internal keys left out. */
    private static JsonArray list(String kind, String key, String category) {
        JsonArray items = section(kind).getAsJsonArray(key);
        JsonArray out = new JsonArray();
        for (int i = 0; i < items.size(); i++) {
            JsonObject copy = items.get(i).getAsJsonObject().deepCopy();
            if (!category.isEmpty() && !category.equals(copy.get("category_id").getAsString())) continue;
            copy.remove("programmes");
            copy.remove("seasons");
            copy.addProperty("num", i + 1);
            if (!kind.equals("series")) copy.addProperty("stream_type", kind.equals("live") ? "live" : "movie");
            out.add(copy);
        }
        return out;
    }

    private static JsonObject vodInfo(String id) {
        JsonObject m = find(section("vod").getAsJsonArray("streams"), "stream_id", id);
        JsonObject o = new JsonObject();
        if (m == null) {
            o.add("info", new JsonArray());
            o.add("movie_data", new JsonArray());
            return o;
        }
        JsonObject info = new JsonObject();
        info.add("name", m.get("name"));
        info.add("movie_image", m.get("stream_icon"));
        for (String key : new String[]{"tmdb_id", "plot", "genre", "releasedate", "rating", "duration_secs"}) {
            info.add(key, m.get(key));
        }
        info.addProperty("duration", duration(m.get("duration_secs").getAsLong()));
        info.add("backdrop_path", new JsonArray());
        JsonObject movie = new JsonObject();
        for (String key : new String[]{"stream_id", "name", "added", "category_id", "container_extension"}) {
            movie.add(key, m.get(key));
        }
        o.add("info", info);
        o.add("movie_data", movie);
        return o;
    }

    private static JsonObject seriesInfo(String id) {
        JsonObject s = find(section("series").getAsJsonArray("series"), "series_id", id);
        JsonObject o = new JsonObject();
        if (s == null) {
            o.add("seasons", new JsonArray());
            o.add("info", new JsonArray());
            o.add("episodes", new JsonArray());
            return o;
        }
        JsonArray seasons = new JsonArray();
        JsonObject episodes = new JsonObject();
        for (JsonElement e : s.getAsJsonArray("seasons")) {
            JsonObject season = e.getAsJsonObject();
            int number = season.get("season_number").getAsInt();
            JsonArray eps = season.getAsJsonArray("episodes");
            JsonObject so = new JsonObject();
            so.addProperty("id", number);
            so.addProperty("season_number", number);
            so.addProperty("name", "Season " + number);
            so.addProperty("episode_count", eps.size());
            so.add("air_date", season.get("air_date"));
            so.add("cover", s.get("cover"));
            seasons.add(so);
            JsonArray list = new JsonArray();
            for (int i = 0; i < eps.size(); i++) {
                JsonObject ep = eps.get(i).getAsJsonObject();
                JsonObject eo = new JsonObject();
                eo.addProperty("id", ep.get("id").getAsString());
                eo.addProperty("episode_num", i + 1);
                eo.addProperty("title", String.format("%s - S%02dE%02d - %s", s.get("name").getAsString(), number, i + 1,
                        ep.get("title").getAsString()));
                eo.add("container_extension", ep.get("container_extension"));
                eo.addProperty("season", number);
                eo.add("added", s.get("last_modified"));
                JsonObject info = new JsonObject();
                info.add("duration_secs", ep.get("duration_secs"));
                info.addProperty("duration", duration(ep.get("duration_secs").getAsLong()));
                info.add("movie_image", s.get("cover"));
                eo.add("info", info);
                list.add(eo);
            }
            episodes.add(String.valueOf(number), list);
        }
        JsonObject info = s.deepCopy();
        info.remove("seasons");
        o.add("seasons", seasons);
        o.add("info", info);
        o.add("episodes", episodes);
        return o;
    }

    /** Listings for the slot before the current one, the current one and two after, cycling the channel's programmes. */
    private static JsonObject epg(String streamId) {
        JsonObject ch = find(section("live").getAsJsonArray("streams"), "stream_id", streamId);
        JsonArray out = new JsonArray();
        if (ch != null) {
            long slot = section("server").get("epg_slot_minutes").getAsLong() * 60;
            long now = Instant.now().getEpochSecond();
            JsonArray programmes = ch.getAsJsonArray("programmes");
            for (long start = now - now % slot - slot; start < now + 3 * slot; start += slot) {
                String title = programmes.get((int) (start / slot % programmes.size())).getAsString();
                JsonObject e = new JsonObject();
                e.addProperty("id", streamId + "-" + start / slot);
                e.addProperty("epg_id", streamId);
                e.addProperty("title", base64(title));
                e.addProperty("lang", "en");
                e.addProperty("start", time(start));
                e.addProperty("end", time(start + slot));
                e.addProperty("description", base64(title + " on " + ch.get("name").getAsString()));
                e.addProperty("channel_id", streamId);
                e.addProperty("start_timestamp", String.valueOf(start));
                e.addProperty("stop_timestamp", String.valueOf(start + slot));
                e.addProperty("now_playing", start <= now && now < start + slot ? "1" : "0");
                e.addProperty("has_archive", ch.get("tv_archive").getAsInt() == 1 && start + slot <= now ? 1 : 0);
                out.add(e);
            }
        }
        JsonObject o = new JsonObject();
        o.add("epg_listings", out);
        return o;
    }

    private static Reply playlist(Req q) {
        String user = q.param("username");
        String pass = q.param("password");
        if (account(user, pass) == null) return Reply.text(403, "text/plain", "Forbidden");
        String ext = q.param("output").isEmpty() ? "ts" : q.param("output");
        boolean plus = !q.param("type").equals("m3u");
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        for (JsonElement e : list("live", "streams", q.param("category_id"))) {
            JsonObject ch = e.getAsJsonObject();
            String name = ch.get("name").getAsString();
            JsonObject cat = find(section("live").getAsJsonArray("categories"), "category_id", ch.get("category_id").getAsString());
            m3u.append("#EXTINF:-1");
            if (plus) {
                m3u.append(" tvg-id=\"").append(ch.get("stream_id").getAsString()).append("\" tvg-name=\"").append(name)
                        .append("\" tvg-logo=\"").append(ch.get("stream_icon").getAsString()).append("\" group-title=\"")
                        .append(cat == null ? "" : cat.get("category_name").getAsString()).append('"');
            }
            m3u.append(',').append(name).append('\n').append(q.base).append("live/").append(user).append('/')
                    .append(pass).append('/').append(ch.get("stream_id").getAsString()).append('.').append(ext).append('\n');
        }
        return Reply.text(200, "audio/x-mpegurl", m3u.toString());
    }

    /** A few bytes of the format the extension names, for a known stream of that kind. */
    private static Reply media(String kind, String user, String pass, String file) {
        if (account(user, pass) == null) return Reply.text(403, "text/plain", "Forbidden");
        int dot = file.lastIndexOf('.');
        String id = dot < 0 ? file : file.substring(0, dot);
        String ext = dot < 0 ? "ts" : file.substring(dot + 1);
        boolean known = kind.equals("series") ? episodeExists(id)
                : find(section(kind.equals("live") ? "live" : "vod").getAsJsonArray("streams"), "stream_id", id) != null;
        if (!known) return Reply.text(404, "text/plain", "No such stream");
        switch (ext) {
            case "m3u8":
                return Reply.text(200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n"
                        + "#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:2.0,\n" + id + ".ts\n#EXT-X-ENDLIST\n");
            case "ts": {
                byte[] ts = new byte[3 * 188];   // three MPEG-TS null packets (PID 0x1FFF)
                Arrays.fill(ts, (byte) 0xFF);
                for (int i = 0; i < ts.length; i += 188) {
                    ts[i] = 0x47;
                    ts[i + 1] = 0x1F;
                    ts[i + 3] = 0x10;
                }
                return new Reply(200, "video/mp2t", ts);
            }
            case "mkv":   // EBML header with DocType "matroska"
                return new Reply(200, "video/x-matroska", concat(new byte[]{0x1A, 0x45, (byte) 0xDF, (byte) 0xA3,
                        (byte) 0x93, 0x42, (byte) 0x82, (byte) 0x88}, "matroska".getBytes(StandardCharsets.US_ASCII),
                        new byte[]{0x42, (byte) 0x87, (byte) 0x81, 4, 0x42, (byte) 0x85, (byte) 0x81, 2}));
            default:      // ISO BMFF "ftyp" box
                return new Reply(200, ext.equals("mp4") ? "video/mp4" : "application/octet-stream",
                        concat(new byte[]{0, 0, 0, 20}, "ftypisom".getBytes(StandardCharsets.US_ASCII),
                                new byte[]{0, 0, 2, 0}, "isom".getBytes(StandardCharsets.US_ASCII)));
        }
    }

    private static boolean episodeExists(String id) {
        for (JsonElement s : section("series").getAsJsonArray("series")) {
            for (JsonElement season : s.getAsJsonObject().getAsJsonArray("seasons")) {
                if (find(season.getAsJsonObject().getAsJsonArray("episodes"), "id", id) != null) return true;
            }
        }
        return false;
    }

    static JsonObject account(String user, String pass) {
        for (JsonElement e : StubServer.data.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("username").getAsString().equals(user) && a.get("password").getAsString().equals(pass)) return a;
        }
        return null;
    }

    static JsonObject find(JsonArray items, String key, String value) {
        for (JsonElement e : items) {
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    static JsonObject section(String name) {
        return StubServer.data.getAsJsonObject(name);
    }

    static String time(long epochSeconds) {
        return Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.of(section("server").get("timezone").getAsString())).format(TIME);
    }

    private static String duration(long secs) {
        return String.format("%02d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60);
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] out = new byte[n];
        n = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, n, p.length);
            n += p.length;
        }
        return out;
    }
}
