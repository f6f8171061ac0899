/*
 * Stand-in for the device portal (POST portal/login, POST portal/users/, PUT and DELETE portal/users/{id}; the data
 * file's devices and playlists, changed in memory for the run), the notifications API (POST notifications with
 * action=get_notifications, answer keyed by api_name) and the app-update server (GET update?version_code=N gives the
 * release when newer, GET update/{file} its bytes). Data: "portal", "notifications" and "release" of stubs/data.json.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

final class Portal {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[] FIELDS = {"profile_name", "host", "username", "password", "pin", "is_xs"};
    private static final List<JsonObject> devices = new ArrayList<>();
    private static int trialDays;

    private Portal() {
    }

    static synchronized void load(JsonObject portal) {
        devices.clear();
        for (JsonElement e : portal.getAsJsonArray("devices")) devices.add(e.getAsJsonObject().deepCopy());
        trialDays = portal.get("trial_days").getAsInt();
    }

    static Reply handle(Req q) {
        String p = q.path;
        if (p.equals("portal/login")) return q.method.equals("POST") ? login(q) : notAllowed();
        if (p.matches("portal/users/?")) return q.method.equals("POST") ? add(q) : notAllowed();
        if (p.startsWith("portal/users/")) {
            String id = p.substring("portal/users/".length());
            if (q.method.equals("PUT")) return put(q, id);
            return q.method.equals("DELETE") ? delete(id) : notAllowed();
        }
        if (p.equals("notifications")) return notifications(q);
        JsonObject release = Panel.section("release");
        if (p.equals("update")) return q.method.equals("GET") ? update(q, release) : notAllowed();
        if (p.equals("update/" + release.get("file").getAsString())) {
            return new Reply(200, "application/vnd.android.package-archive", apk(release));
        }
        return null;
    }

    /** A known MAC gets its device; an unknown one is registered with a trial of trial_days. */
    private static synchronized Reply login(Req q) {
        String mac = q.param("mac");
        if (mac.isEmpty()) return Reply.json(400, StubServer.message("mac is required"));
        JsonObject device = device(mac);
        if (device == null) {
            device = new JsonObject();
            device.addProperty("id", String.valueOf(nextId(devices)));
            device.addProperty("mac", mac);
            device.addProperty("key", q.param("key"));
            device.addProperty("trial", true);
            device.addProperty("expired_at", Panel.time(Instant.now().getEpochSecond() + trialDays * 86400L));
            device.add("playlist", new JsonArray());
            devices.add(device);
        }
        ZoneId zone = ZoneId.of(Panel.section("server").get("timezone").getAsString());
        boolean active = LocalDateTime.parse(device.get("expired_at").getAsString(), TIME).atZone(zone).toInstant()
                .isAfter(Instant.now());
        JsonObject o = new JsonObject();
        o.addProperty("status", active ? 1 : device.get("trial").getAsBoolean() ? -1 : 0);
        o.add("expired_at", device.get("expired_at"));
        o.add("id", device.get("id"));
        o.add("mac", device.get("mac"));
        JsonArray playlist = new JsonArray();
        for (JsonElement e : device.getAsJsonArray("playlist")) {
            JsonObject copy = e.getAsJsonObject().deepCopy();
            copy.addProperty("host", StubServer.absolute(q, copy.get("host").getAsString()));
            playlist.add(copy);
        }
        o.add("playlist", playlist);
        return Reply.json(200, o);
    }

    private static synchronized Reply add(Req q) {
        JsonObject device = device(q.param("mac"));
        if (device == null || !device.get("key").getAsString().equals(q.param("key"))) return result(0, "Unknown device", null);
        if (q.param("profile_name").isEmpty() || q.param("host").isEmpty()) {
            return result(0, "profile_name and host are required", null);
        }
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject d : devices) for (JsonElement e : d.getAsJsonArray("playlist")) all.add(e.getAsJsonObject());
        JsonObject play = new JsonObject();
        String id = String.valueOf(nextId(all));
        play.addProperty("id", id);
        for (String f : FIELDS) play.addProperty(f, q.param(f));
        if (q.param("is_xs").isEmpty()) play.addProperty("is_xs", "1");
        play.addProperty("has_adult", q.param("has_adult").matches("true|1"));
        device.getAsJsonArray("playlist").add(play);
        return result(1, "Playlist added", id);
    }

    private static synchronized Reply put(Req q, String id) {
        for (JsonObject d : devices) {
            for (JsonElement e : d.getAsJsonArray("playlist")) {
                JsonObject play = e.getAsJsonObject();
                if (!play.get("id").getAsString().equals(id)) continue;
                if (!q.param("mac").isEmpty() && (!d.get("mac").getAsString().equalsIgnoreCase(q.param("mac"))
                        || !d.get("key").getAsString().equals(q.param("key")))) {
                    return result(0, "Unknown device", null);
                }
                for (String f : FIELDS) if (q.params.containsKey(f)) play.addProperty(f, q.param(f));
                if (q.params.containsKey("has_adult")) play.addProperty("has_adult", q.param("has_adult").matches("true|1"));
                return result(1, "Playlist updated", null);
            }
        }
        return result(0, "Playlist not found", null);
    }

    private static synchronized Reply delete(String id) {
        for (JsonObject d : devices) {
            JsonArray playlist = d.getAsJsonArray("playlist");
            for (int i = 0; i < playlist.size(); i++) {
                if (playlist.get(i).getAsJsonObject().get("id").getAsString().equals(id)) {
                    playlist.remove(i);
                    return result(1, "Playlist deleted", null);
                }
            }
        }
        return result(0, "Playlist not found", null);
    }

    private static Reply notifications(Req q) {
        String apiName = q.param("api_name");
        if (!q.param("action").equals("get_notifications") || apiName.isEmpty()) {
            return Reply.json(400, StubServer.message("action=get_notifications and api_name are required"));
        }
        JsonObject all = Panel.section("notifications");
        JsonObject o = new JsonObject();
        o.add(apiName, all.has(apiName) ? all.get(apiName) : new JsonArray());
        return Reply.json(200, o);
    }

    /** The release when its version_code is above the caller's, else {}. */
    private static Reply update(Req q, JsonObject release) {
        if (!q.param("version_code").matches("\\d+")) return Reply.json(400, StubServer.message("version_code is required"));
        JsonObject o = new JsonObject();
        if (release.get("version_code").getAsLong() > Long.parseLong(q.param("version_code"))) {
            o.add("version_code", release.get("version_code"));
            o.add("version_name", release.get("version_name"));
            o.addProperty("bytes", apk(release).length);
            o.add("notes", release.get("notes"));
            o.addProperty("download_url", q.base + "update/" + release.get("file").getAsString());
        }
        return Reply.json(200, o);
    }

    /** The release's file: a zip (as an apk is) holding the release's data, the same bytes on every call. */
    private static byte[] apk(JsonObject release) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry entry = new ZipEntry("assets/release.json");
            entry.setTime(315532800000L);
            zip.putNextEntry(entry);
            zip.write(StubServer.GSON.toJson(release).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private static JsonObject device(String mac) {
        for (JsonObject d : devices) if (d.get("mac").getAsString().equalsIgnoreCase(mac)) return d;
        return null;
    }

    private static int nextId(List<JsonObject> items) {
        int max = 0;
        for (JsonObject o : items) max = Math.max(max, o.get("id").getAsInt());
        return max + 1;
    }

    private static Reply result(int status, String message, String id) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        if (id != null) o.addProperty("id", id);
        return Reply.json(200, o);
    }

    private static Reply notAllowed() {
        return Reply.json(405, StubServer.message("Method not allowed"));
    }
}
