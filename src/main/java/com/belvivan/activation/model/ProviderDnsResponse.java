/*
 * Holds a parsed provider DNS reply (base URL, optional home background and the home card list)
 * and can be read from and written back to org.json. getCardByKey and getCardBackground look cards
 * up through HomeCardItem.matchesKey and its effective background, falling back to a value the
 * caller supplies.
 */
package com.belvivan.activation.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProviderDnsResponse implements Serializable {

    @SerializedName("base_url")
    private String baseUrl;

    @SerializedName("home_background")
    private String homeBackground;

    @SerializedName("home_cards")
    private List<HomeCardItem> homeCards = new ArrayList<>();

    public String getBaseUrl() {
        return baseUrl != null ? baseUrl : "";
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getHomeBackground() {
        return homeBackground;
    }

    public void setHomeBackground(String homeBackground) {
        this.homeBackground = homeBackground;
    }

    /**
     * Replaces a null list with an empty one and returns the live list itself, so changes the
     * caller makes to it change this object.
     */
    public List<HomeCardItem> getHomeCards() {
        if (homeCards == null) {
            homeCards = new ArrayList<>();
        }
        return homeCards;
    }

    public void setHomeCards(List<HomeCardItem> homeCards) {
        this.homeCards = homeCards;
    }

    /**
     * Retrieves the card matching the requested key from homeCards.
     */
    public HomeCardItem getCardByKey(String key) {
        // Returns the first matching card in list order, so when two cards share a key or alias
        // group the earlier one wins. Null entries are skipped.
        if (key == null || key.trim().isEmpty()) {
            return null;
        }
        if (homeCards != null) {
            for (HomeCardItem card : homeCards) {
                if (card != null && card.matchesKey(key)) {
                    return card;
                }
            }
        }
        return null;
    }

    /**
     * Convenience accessor for card background by key, with specified fallback.
     * Returns fallback if homeCards is empty, card is missing, or effective background is invalid.
     */
    public String getCardBackground(String key, String fallbackDrawable) {
        HomeCardItem card = getCardByKey(key);
        if (card != null) {
            String eff = card.getEffectiveBackground();
            if (eff != null && !eff.trim().isEmpty()) {
                return eff.trim();
            }
        }
        return fallbackDrawable;
    }

    /**
     * Parses ProviderDnsResponse from JSONObject.
     */
    public static ProviderDnsResponse fromJson(JSONObject obj) {
        if (obj == null) return null;
        ProviderDnsResponse response = new ProviderDnsResponse();
        response.setBaseUrl(obj.optString("base_url", ""));
        // isNull is true for a missing key and for JSON null, so both yield null. An empty string
        // or the text "null" is also normalized to null.
        if (obj.isNull("home_background")) {
            response.setHomeBackground(null);
        } else {
            String hbg = obj.optString("home_background", "");
            response.setHomeBackground(hbg.isEmpty() || "null".equalsIgnoreCase(hbg) ? null : hbg);
        }
        // A missing or non-array home_cards keeps the initial empty list rather than null.
        JSONArray cardsArray = obj.optJSONArray("home_cards");
        if (cardsArray != null) {
            response.setHomeCards(HomeCardItem.fromJsonArray(cardsArray));
        }
        return response;
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("base_url", baseUrl != null ? baseUrl : "");
            // home_background is always written, as JSON null when unset, so fromJson reads it
            // back as null. home_cards is left out only after setHomeCards(null).
            if (homeBackground != null) {
                obj.put("home_background", homeBackground);
            } else {
                obj.put("home_background", JSONObject.NULL);
            }
            if (homeCards != null) {
                JSONArray arr = new JSONArray();
                for (HomeCardItem card : homeCards) {
                    if (card != null) {
                        arr.put(card.toJson());
                    }
                }
                obj.put("home_cards", arr);
            }
        } catch (Exception e) {
            // ignore
        }
        return obj;
    }
}
