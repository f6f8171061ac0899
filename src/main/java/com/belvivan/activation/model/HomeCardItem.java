/*
 * Describes one card that Gson can build through the SerializedName keys, or fromJson can build
 * from org.json, and toJson writes back. getEffectiveBackground picks the image to use, and
 * matchesKey lets callers find a card by its key or by any alias in the same group. fromJsonArray
 * turns a home_cards array into a list in array order.
 */
package com.belvivan.activation.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeCardItem implements Serializable {

    @SerializedName("id")
    private int id;

    @SerializedName("key")
    private String key;

    @SerializedName("title")
    private String title;

    @SerializedName("subtitle")
    private String subtitle;

    @SerializedName("image")
    private String image;

    @SerializedName("target")
    private String target;

    @SerializedName("sort_order")
    private int sortOrder;

    /**
     * Defaults to true, so a card without an enabled key counts as enabled; fromJson keeps that
     * default through optBoolean.
     */
    @SerializedName("enabled")
    private boolean enabled = true;

    @SerializedName("color")
    private String color;

    @SerializedName("background")
    private String background;

    @SerializedName("image_revision")
    private int imageRevision;

    @SerializedName("image_version")
    private int imageVersion;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The key, title and target getters return an empty string instead of null, so callers can
     * trim or compare without null checks. Subtitle, image, color and background may still be
     * null.
     */
    public String getKey() {
        return key != null ? key : "";
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title != null ? title : "";
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getTarget() {
        return target != null ? target : "";
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public int getImageRevision() {
        return imageRevision;
    }

    public void setImageRevision(int imageRevision) {
        this.imageRevision = imageRevision;
    }

    public int getImageVersion() {
        return imageVersion;
    }

    public void setImageVersion(int imageVersion) {
        this.imageVersion = imageVersion;
    }

    /**
     * Returns a safe effective background URL.
     * Prefers "background", falls back to "image", returns null if neither is valid.
     * Never returns empty string or literal "null".
     */
    public String getEffectiveBackground() {
        String bg = background;
        if (bg != null && !bg.trim().isEmpty() && !"null".equalsIgnoreCase(bg.trim())) {
            return bg.trim();
        }

        // Example: with background " NULL " and image " a.png ", the first check rejects the
        // literal null after trimming, and "a.png" is returned trimmed.
        String img = image;
        if (img != null && !img.trim().isEmpty() && !"null".equalsIgnoreCase(img.trim())) {
            return img.trim();
        }

        return null;
    }

    /**
     * Checks if the card matches the requested key, considering fallback aliases.
     */
    public boolean matchesKey(String requestedKey) {
        if (requestedKey == null || requestedKey.trim().isEmpty()) {
            return false;
        }
        // Both sides are trimmed and lower-cased, so " Live " equals "live". A card whose key is
        // null compares as an empty string, which never equals a non-blank request and belongs to
        // no alias group, so it never matches.
        String normalizedThis = getKey().trim().toLowerCase();
        String normalizedRequested = requestedKey.trim().toLowerCase();

        // An exact match wins first. Otherwise both keys must fall in the same alias group:
        // requesting "TV" finds a card keyed "live", "vod" finds "movies", and "match" finds
        // "events", but "movies" never matches "series".
        if (normalizedThis.equals(normalizedRequested)) {
            return true;
        }

        // Alias checks
        if (("live".equals(normalizedRequested) || "tv".equals(normalizedRequested))
                && ("live".equals(normalizedThis) || "tv".equals(normalizedThis))) {
            return true;
        }
        if (("movies".equals(normalizedRequested) || "movie".equals(normalizedRequested) || "vod".equals(normalizedRequested))
                && ("movies".equals(normalizedThis) || "movie".equals(normalizedThis) || "vod".equals(normalizedThis))) {
            return true;
        }
        if (("series".equals(normalizedRequested) || "serie".equals(normalizedRequested) || "serials".equals(normalizedRequested))
                && ("series".equals(normalizedThis) || "serie".equals(normalizedThis) || "serials".equals(normalizedThis))) {
            return true;
        }
        if (("favorites".equals(normalizedRequested) || "favorite".equals(normalizedRequested) || "fav".equals(normalizedRequested))
                && ("favorites".equals(normalizedThis) || "favorite".equals(normalizedThis) || "fav".equals(normalizedThis))) {
            return true;
        }
        if (("recents".equals(normalizedRequested) || "recent".equals(normalizedRequested) || "rec".equals(normalizedRequested))
                && ("recents".equals(normalizedThis) || "recent".equals(normalizedThis) || "rec".equals(normalizedThis))) {
            return true;
        }
        if (("events".equals(normalizedRequested) || "event".equals(normalizedRequested) || "match".equals(normalizedRequested))
                && ("events".equals(normalizedThis) || "event".equals(normalizedThis) || "match".equals(normalizedThis))) {
            return true;
        }

        return false;
    }

    /**
     * The nullable text fields check isNull first because org.json's optString turns a JSON null
     * into the text "null". A missing key or a JSON null therefore becomes null. Numbers default
     * to 0 and enabled to true.
     */
    public static HomeCardItem fromJson(JSONObject obj) {
        if (obj == null) return null;
        HomeCardItem item = new HomeCardItem();
        item.setId(obj.optInt("id", 0));
        item.setKey(obj.optString("key", ""));
        item.setTitle(obj.optString("title", ""));
        item.setSubtitle(obj.isNull("subtitle") ? null : obj.optString("subtitle", null));
        item.setImage(obj.isNull("image") ? null : obj.optString("image", null));
        item.setTarget(obj.optString("target", ""));
        item.setSortOrder(obj.optInt("sort_order", 0));
        item.setEnabled(obj.optBoolean("enabled", true));
        item.setColor(obj.isNull("color") ? null : obj.optString("color", null));
        item.setBackground(obj.isNull("background") ? null : obj.optString("background", null));
        item.setImageRevision(obj.optInt("image_revision", 0));
        item.setImageVersion(obj.optInt("image_version", 0));
        return item;
    }

    /**
     * Nullable fields are left out rather than written as null, and fromJson reads a missing key
     * back as null, so the two round-trip. A failing put is swallowed and the partly filled object
     * is returned.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", id);
            obj.put("key", key != null ? key : "");
            obj.put("title", title != null ? title : "");
            if (subtitle != null) obj.put("subtitle", subtitle);
            if (image != null) obj.put("image", image);
            obj.put("target", target != null ? target : "");
            obj.put("sort_order", sortOrder);
            obj.put("enabled", enabled);
            if (color != null) obj.put("color", color);
            if (background != null) obj.put("background", background);
            obj.put("image_revision", imageRevision);
            obj.put("image_version", imageVersion);
        } catch (Exception e) {
            // ignore
        }
        return obj;
    }

    /**
     * Never returns null: a null array gives an empty list. Entries that are not JSON objects are
     * skipped, and the rest keep their array order.
     */
    public static List<HomeCardItem> fromJsonArray(JSONArray array) {
        List<HomeCardItem> list = new ArrayList<>();
        if (array == null) return list;
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) {
                HomeCardItem item = fromJson(obj);
                if (item != null) {
                    list.add(item);
                }
            }
        }
        return list;
    }
}
