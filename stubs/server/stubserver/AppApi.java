/*
 * Stand-in for the provider "app API": POST api/app/v1/provider-dns (base_url = this server as the
 * Host header names it, home_background, home_cards), GET api/app/v1/categories/{live|movies|series|matches}
 * (external_id = the panel's category id; for matches the competition id), GET api/app/v1/events and
 * api/app/v1/competitions/{id}/events (paged; upcoming=true keeps the events not yet over) and GET api/app/v1/news
 * (paged). Data: "app" of stubs/data.json, and the panel's "live", "vod" and "series" for the categories.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

final class AppApi {
    private static final String PREFIX = "api/app/v1/";

    private AppApi() {
    }

    static Reply handle(Req q) {
        if (!q.path.startsWith(PREFIX)) return null;
        String p = q.path.substring(PREFIX.length());
        if (!q.method.equals(p.equals("provider-dns") ? "POST" : "GET")) {
            return Reply.json(405, StubServer.message("Method not allowed"));
        }
        if (p.equals("provider-dns")) return providerDns(q);
        if (p.startsWith("categories/")) return categories(p.substring("categories/".length()));
        if (p.equals("events")) return events(q, null);
        if (p.matches("competitions/\\d+/events")) return events(q, p.split("/")[1]);
        if (p.equals("news")) {
            return Reply.json(200, StubServer.page(app().getAsJsonArray("news"), q.param("page"), "news_per_page"));
        }
        return null;
    }

    private static Reply providerDns(Req q) {
        JsonElement deviceId;
        try {
            deviceId = JsonParser.parseString(q.body).getAsJsonObject().get("device_id");
        } catch (RuntimeException e) {
            return Reply.json(400, StubServer.message("Body must be a JSON object"));
        }
        if (deviceId == null || deviceId.isJsonNull() || deviceId.getAsString().trim().isEmpty()) {
            return Reply.json(422, StubServer.message("device_id is required"));
        }
        JsonObject o = new JsonObject();
        o.addProperty("base_url", q.base.substring(0, q.base.length() - 1));
        o.addProperty("home_background", StubServer.absolute(q, app().get("home_background").getAsString()));
        JsonArray cards = new JsonArray();
        for (JsonElement e : app().getAsJsonArray("home_cards")) {
            JsonObject card = e.getAsJsonObject().deepCopy();
            card.addProperty("image", StubServer.absolute(q, card.get("image").getAsString()));
            cards.add(card);
        }
        o.add("home_cards", cards);
        return Reply.json(200, o);
    }

    private static Reply categories(String type) {
        JsonArray out = new JsonArray();
        if (type.equals("matches")) {
            JsonArray comps = app().getAsJsonArray("competitions");
            for (int i = 0; i < comps.size(); i++) {
                JsonObject c = comps.get(i).getAsJsonObject();
                String id = c.get("id").getAsString();
                out.add(category(c.get("id").getAsInt(), id, type, c.get("title").getAsString(),
                        c.get("image").getAsString(), i + 1, upcoming(id).size()));
            }
            return Reply.json(200, wrap(out));
        }
        List<String> types = List.of("live", "movies", "series");
        int t = types.indexOf(type);
        if (t < 0) return Reply.json(404, StubServer.message("Unknown category type " + type));
        JsonObject kind = Panel.section(t == 0 ? "live" : t == 1 ? "vod" : "series");
        JsonArray cats = kind.getAsJsonArray("categories");
        JsonArray items = kind.getAsJsonArray(t == 2 ? "series" : "streams");
        for (int i = 0; i < cats.size(); i++) {
            JsonObject c = cats.get(i).getAsJsonObject();
            String external = c.get("category_id").getAsString();
            int count = 0;
            for (JsonElement e : items) if (e.getAsJsonObject().get("category_id").getAsString().equals(external)) count++;
            out.add(category((t + 1) * 100 + i + 1, external, type, c.get("category_name").getAsString(), "", i + 1, count));
        }
        return Reply.json(200, wrap(out));
    }

    private static JsonObject category(int id, String externalId, String type, String name, String image, int sort, int count) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.add("provider_id", app().get("provider_id"));
        o.addProperty("external_id", externalId);
        o.addProperty("parent_id", "");
        o.addProperty("type", type);
        o.addProperty("name", name);
        o.addProperty("display_name", name);
        o.addProperty("slug", name.toLowerCase().replaceAll("[^a-z0-9]+", "-"));
        o.addProperty("category_icon", image);
        o.addProperty("image", image);
        o.addProperty("background", "");
        o.addProperty("sort_order", sort);
        o.addProperty("active", true);
        o.addProperty("available", true);
        o.addProperty("category_icon_overridden", false);
        o.addProperty("items_count", count);
        o.addProperty("title", name);
        return o;
    }

    private static Reply events(Req q, String competitionId) {
        JsonObject comp = null;
        if (competitionId != null) {
            comp = Panel.find(app().getAsJsonArray("competitions"), "id", competitionId);
            if (comp == null) return Reply.json(404, StubServer.message("Competition not found"));
        }
        List<JsonObject> picked = q.param("upcoming").equals("true") ? upcoming(competitionId) : all(competitionId);
        long minute = Instant.now().getEpochSecond() / 60;
        JsonArray out = new JsonArray();
        for (JsonObject ev : picked) {
            JsonObject c = comp != null ? comp
                    : Panel.find(app().getAsJsonArray("competitions"), "id", ev.get("competition_id").getAsString());
            long start = (minute + ev.get("starts_in_minutes").getAsLong()) * 60;
            JsonObject o = new JsonObject();
            o.add("id", ev.get("id"));
            o.add("title", ev.get("title"));
            o.add("image", ev.get("image"));
            o.addProperty("starts_at", Instant.ofEpochSecond(start).toString());
            o.addProperty("ends_at", Instant.ofEpochSecond(start + ev.get("duration_minutes").getAsLong() * 60).toString());
            String stream = ev.get("stream_id").getAsString();
            if (Panel.find(Panel.section("live").getAsJsonArray("streams"), "stream_id", stream) != null) {
                o.addProperty("channel_id", Long.parseLong(stream));
                o.addProperty("stream_id", Long.parseLong(stream));
            }
            JsonObject match = new JsonObject();
            match.add("home_logo", ev.get("home_logo"));
            match.add("away_logo", ev.get("away_logo"));
            match.add("league_name", c.get("title"));
            o.add("match", match);
            JsonObject competition = new JsonObject();
            competition.add("id", c.get("id"));
            competition.add("title", c.get("title"));
            o.add("competition", competition);
            out.add(o);
        }
        return Reply.json(200, StubServer.page(out, q.param("page"), "events_per_page"));
    }

    /** The events (of one competition when given) that are not over yet, soonest first. */
    private static List<JsonObject> upcoming(String competitionId) {
        List<JsonObject> out = all(competitionId);
        out.removeIf(ev -> ev.get("starts_in_minutes").getAsLong() + ev.get("duration_minutes").getAsLong() <= 0);
        return out;
    }

    private static List<JsonObject> all(String competitionId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : app().getAsJsonArray("events")) {
            JsonObject ev = e.getAsJsonObject();
            if (competitionId == null || ev.get("competition_id").getAsString().equals(competitionId)) out.add(ev);
        }
        out.sort(Comparator.comparingLong(ev -> ev.get("starts_in_minutes").getAsLong()));
        return out;
    }

    private static JsonObject wrap(JsonArray items) {
        JsonObject o = new JsonObject();
        o.add("data", items);
        return o;
    }

    private static JsonObject app() {
        return Panel.section("app");
    }
}
