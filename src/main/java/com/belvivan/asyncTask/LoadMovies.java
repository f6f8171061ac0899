/*
 * Rebuilds the stored movie category list on one background thread and reports the outcome to a
 * SuccessListener on the main thread. After onStart, the worker builds a country-name-to-code map
 * and takes category names from the provider client or, only when that returns null, from the
 * get_vod_categories call. It then downloads the VOD streams, caches them to a file, parses them
 * back, sorts them newest first and groups them by category id. Each category gets an icon, a
 * stream count and a running order. The list is stored under type 2, and onEnd receives "1", or
 * "0" on any failure.
 */
package com.belvivan.asyncTask;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belvivan.Util.ApplicationUtil;
import com.belvivan.Util.SharedPref;
import com.belvivan.Util.helper.Helper;
import com.belvivan.Util.helper.JSHelper;
import com.belvivan.Util.view.utils.GlobalArray;
import com.belvivan.activation.ProviderCategoryClient;
import com.belvivan.database.AppDatabase;
import com.belvivan.database.Category;
import com.belvivan.database.CategoryDBClient;
import com.belvivan.database.CategoryDao;
import com.belvivan.database.FilteredId;
import com.belvivan.interfaces.SuccessListener;
import com.belvivan.item.Country;
import com.belvivan.item.movie.ItemMovies;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads movie categories and streams on a background executor.
 */
public class LoadMovies {
    private final SuccessListener listener;
    private final SharedPref sharedPref;
    private final Context ctx;
    private final Helper helper;
    private final JSHelper jsHelper;
    private final CategoryDao categoryDao;
    private final ExecutorService executor;
    /**
     * Every listener callback is posted through this main-looper handler, so onStart and onEnd run
     * on the UI thread even though the work runs on the executor.
     */
    private final Handler mainHandler;
    /**
     * Used only for the filtered-id inserts; category rows go through categoryDao, which comes
     * from CategoryDBClient instead.
     */
    private AppDatabase db;

    public LoadMovies(Context mContext, SuccessListener listener) {
        this.listener = listener;
        this.ctx = mContext;
        this.sharedPref = new SharedPref(ctx);
        this.helper = new Helper(ctx);
        this.jsHelper = JSHelper.getInstance(ctx);
        this.categoryDao = CategoryDBClient.getInstance(ctx).getAppDatabase().categoryDao();
        // A single worker thread runs this instance's execute() job; execute() shuts it down once the
        // job is queued.
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
        db = AppDatabase.getDatabase(ctx);
    }

    /**
     * Helper to check if a text contains any bad words.
     * Uses both word boundary detection (for general words) and concatenated check (for slang/spaces).
     */
    public boolean containsProfanity(String text, Set<String> badWords) {
        // Null text is never reported as profane.
        if (text == null) return false;
        
        // 1. Normalize and check by splitting into individual words (strict word match)
        // Replace anything that isn't a letter or number with a space to ensure correct splitting
        String normalized = text.toLowerCase().replaceAll("[^a-zA-Z0-9\\s]", " ");
        String[] words = normalized.split("\\s+");

        for (String word : words) {
            if (badWords.contains(word)) {
                return true;
            }
        }

        // 2. Cross-word detection: Check if the entire string (with spaces removed) 
        // contains any bad word longer than 4 characters.
        String condensed = text.toLowerCase().replaceAll("\\s+", "");
        for (String badWord : badWords) {
            if (badWord.length() > 4 && condensed.contains(badWord)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Call once per instance: the executor is shut down right after the job is queued, so a second
     * call would have its job rejected with RejectedExecutionException.
     */
    public void execute() {
        // Post onStart
        mainHandler.post(listener::onStart);

        executor.execute(() -> {
            try {
                // The shared movie list is emptied before any network call, so a run that fails at
                // the download steps leaves it empty.
                GlobalArray.getInstance().setMovieArray(new ArrayList<>());
                // load countries
                String countryJson = ApplicationUtil.ReadFromfile("coutry.json", ctx);
                Gson gson = new Gson();
                List<Country> countries = gson.fromJson(countryJson, new TypeToken<List<Country>>() {}.getType());

                Map<String, String> countryToCode;
                if (countries != null) {
                    // Keys are lower-cased names, so later lookups on lower-cased category names
                    // ignore case. On a duplicate name the first code wins, and a null name or
                    // code throws, ending the run with onEnd("0").
                    countryToCode = countries.stream()
                            .collect(Collectors.toMap(c -> c.getName().toLowerCase(), Country::getCode, (v1, v2) -> v1));
                } else {
                    countryToCode = new HashMap<>();
                }

                // fetch provider movie categories (name mapping)
                List<ProviderCategoryClient.ProviderCategoryItem> providerCategories = ProviderCategoryClient.fetchCategoriesSync("movies");

                // fall back to xtream movie categories when the provider returns none
                JSONArray xtreamCategories = new JSONArray();
                // An empty provider list does not count as missing: it skips this call and leaves
                // xtreamCategories empty.
                if (providerCategories == null) {
                    String catsStr = ApplicationUtil.responsePost(sharedPref.getAPI(),
                            helper.getAPIRequest("get_vod_categories", sharedPref.getUserName(), sharedPref.getPassword()));
                    // Anything that is not a JSON array, such as null or an error object, ends the
                    // run with onEnd("0") before streams are fetched. The return leaves only the
                    // lambda, and execute() still shuts the executor down.
                    if (catsStr == null || !catsStr.trim().startsWith("[")) {
                        mainHandler.post(() -> listener.onEnd("0"));
                        return;
                    }
                    xtreamCategories = new JSONArray(catsStr);
                }

                // Xtream API Server Movie

                Reader movieReader = ApplicationUtil.responsePostInput(sharedPref.getAPI(),
                        helper.getAPIRequest("get_vod_streams", sharedPref.getUserName(), sharedPref.getPassword()));
                
                // A null reader becomes an IOException, so the outer catch reports onEnd("0")
                // instead of failing later on a null stream.
                if (movieReader == null) {
                    throw new IOException("Failed to fetch vod streams from server");
                }

                // Save to JSON
                jsHelper.saveJsonReader(ctx, movieReader, "movie");

                // Read from JSON
                Reader reader = jsHelper.readJsonReader(ctx, "movie");
                // The file written just above is read back; a null reader fails the run the same
                // way a failed download does.
                if (reader == null) {
                    throw new IOException("Failed to read movie.json after save");
                }

                Type listType = new TypeToken<List<ItemMovies>>(){}.getType();
                ArrayList<ItemMovies> arrMovies;
                
                // try-with-resources closes the JsonReader, and with it the file reader, once the
                // list is parsed.
                try (JsonReader jsonReader = new JsonReader(reader)) {
                    jsonReader.setLenient(true); // Tell Gson not to be strict about malformed JSON
                    arrMovies = gson.fromJson(jsonReader, listType);
                }
                
                // A null parse result is replaced by an empty list, so the stream and size code
                // below never sees null.
                if (arrMovies == null) arrMovies = new ArrayList<>();


                if (!arrMovies.isEmpty()) {
                    // newest first by "added" timestamp
                    Collections.sort(arrMovies, new Comparator<ItemMovies>() {
                        @Override
                        public int compare(ItemMovies o1, ItemMovies o2) {
                            // Missing, empty or non-numeric "added" values count as 0, so such
                            // movies sort after every movie with a positive timestamp. Example:
                            // with added "1700" for o1 and "1800" for o2, Long.compare(1800, 1700)
                            // = 1, so the 1800 movie comes first.
                            long id1 = 0, id2 = 0;
                            try {
                                if (o1.getAdded() != null && !o1.getAdded().isEmpty()) {
                                    id1 = Long.parseLong(o1.getAdded());
                                }
                            } catch (Exception e) {
                                // ignore
                            }
                            try {
                                if (o2.getAdded() != null && !o2.getAdded().isEmpty()) {
                                    id2 = Long.parseLong(o2.getAdded());
                                }
                            } catch (Exception e) {
                                // ignore
                            }
                            return Long.compare(id2, id1);
                        }
                    });
                    // Only a non-empty list, already sorted, is handed to JSHelper together with
                    // its size.
                    jsHelper.addToMovieDataReader(arrMovies.size(), arrMovies);
                }

                // load bad word list
                Set<String> bad_words = jsHelper.getBadword();
                
                // Group movies by category for lookup
                Map<String, List<ItemMovies>> moviesByCategory = arrMovies.stream()
                        .filter(m -> m.getCategory_id() != null)
                        .collect(Collectors.groupingBy(ItemMovies::getCategory_id));

                List<Category> finalSortList = new ArrayList<>();
                // Category ids already emitted. Both loops share this set, so any repeated id is
                // kept only at its first occurrence.
                Set<String> seenCategoryIds = new HashSet<>();
                // Running position across both loops, starting at 0. Each added category takes the
                // current value as its order and then increments it.
                int counter = 0;

                // Process Provider DB Categories
                if (providerCategories != null) {
                    Log.i("LoadMovies", "Loaded " + providerCategories.size() + " movie categories from Provider API");
                    for (ProviderCategoryClient.ProviderCategoryItem pc : providerCategories) {
                        // Inactive or unavailable provider categories are skipped entirely and use
                        // no order number.
                        if (pc.isActive() && pc.isAvailable()) {
                            int externalIntId = pc.getExternalIdInt();
                            // The string form of the integer id is the key used for dedup, for the
                            // movie lookup and for the filtered-id entry.
                            String externalStrId = String.valueOf(externalIntId);
                            
                            if (seenCategoryIds.add(externalStrId)) {
                                String catName = pc.getEffectiveName();
                                
                                // Resolve thumbnail
                                String providerIcon = pc.getEffectiveIcon();
                                String finalIcon = "";
                                // Empty and .svg provider icons are treated as unusable. A
                                // category whose lower-cased name is a known country gets a square
                                // flag image URL built from its lower-cased code; otherwise
                                // finalIcon stays empty.
                                if (providerIcon.isEmpty() || providerIcon.endsWith(".svg")) {
                                    // Use a country flag when the category name is a country
                                    if (!countryToCode.getOrDefault(catName.toLowerCase(), "").isEmpty()) {
                                        String code = countryToCode.get(catName.toLowerCase());
                                        if (code != null) {
                                            finalIcon = "https://upload.zplayer.app/country-squared/" + code.toLowerCase() + ".png";
                                        }
                                    }
                                } else {
                                    finalIcon = providerIcon;
                                }

                                // Fallback to movie icon if still empty
                                List<ItemMovies> matching = moviesByCategory.getOrDefault(externalStrId, new ArrayList<>());
                                for (ItemMovies m : matching) {
                                    if (finalIcon.isEmpty() || finalIcon.endsWith(".svg")) {
                                        if (m.getStreamIcon() != null && !m.getStreamIcon().isEmpty()) {
                                            finalIcon = m.getStreamIcon();
                                            break;
                                        }
                                    }
                                }

                                // Hide categories with bad words or named "adults"
                                if (sharedPref.isAutoHide()) {
                                    String catLower = catName.toLowerCase();
                                    // Besides the bad-word check, the exact name "adults" in any
                                    // letter case is hidden too; only this provider path checks
                                    // that name.
                                    if (containsProfanity(catLower, bad_words) || "adults".equalsIgnoreCase(catName)) {
                                        AsyncTask.execute(() -> db.filteredIdDao().insert(new FilteredId(externalStrId, "2")));
                                    }
                                }

                                // The constructor already receives counter as the order, and
                                // setOrder(counter++) stores the same value and then advances it.
                                // Example: the third added category gets order 2 and leaves
                                // counter at 3.
                                Category c = new Category(externalIntId, catName, 2, counter, finalIcon);
                                c.setType(2);
                                c.setSize(matching.size());
                                c.setOrder(counter++);
                                finalSortList.add(c);
                            }
                        }
                    }
                }

                // Process Xtream API Categories (FALLBACK ONLY)
                for (int i = 0; i < xtreamCategories.length(); i++) {
                    JSONObject objCat = xtreamCategories.getJSONObject(i);
                    String xCatId = objCat.getString("category_id");
                    
                    if (seenCategoryIds.add(xCatId)) {
                        String xCatName = objCat.getString("category_name");
                        
                        // Hide categories with bad words
                        if (sharedPref.isAutoHide()) {
                            String catLower = xCatName.toLowerCase();
                            if (containsProfanity(catLower, bad_words)) {
                                AsyncTask.execute(() -> db.filteredIdDao().insert(new FilteredId(xCatId, "2")));
                            }
                        }

                        // Unlike the provider path, image briefly holds the raw country code
                        // before it becomes the flag URL. Any movie icon found below then replaces
                        // it even when a flag was set, so a country category with an iconed movie
                        // ends with the movie icon.
                        String lowerName = xCatName.toLowerCase();
                        String image = countryToCode.getOrDefault(lowerName, "");
                        if (!image.isEmpty()) {
                            String code = countryToCode.get(lowerName);
                            if (code != null) {
                                image = "https://upload.zplayer.app/country-squared/" + code.toLowerCase() + ".png";
                            }
                        }

                        List<ItemMovies> matching = moviesByCategory.getOrDefault(xCatId, new ArrayList<>());
                        for (ItemMovies m : matching) {
                            if (m.getStreamIcon() != null && !m.getStreamIcon().isEmpty()) {
                                image = m.getStreamIcon();
                                break;
                            }
                        }

                        // Integer.parseInt throws on a non-numeric category_id, which ends the run
                        // with onEnd("0") before anything is stored.
                        Category c = new Category(Integer.parseInt(xCatId), xCatName, 2, counter, image);
                        c.setType(2);
                        c.setSize(matching.size());
                        c.setOrder(counter++);
                        finalSortList.add(c);
                    }
                }

                // DB Insert on background thread
                categoryDao.replaceCategories(2, finalSortList);  
                
                mainHandler.post(() -> listener.onEnd("1"));

            } catch (Exception e) {
                e.printStackTrace();
                mainHandler.post(() -> listener.onEnd("0"));
            }
        });
        // shutdown() lets the queued job run to completion but refuses further tasks, so the
        // worker thread ends once the job returns.
        executor.shutdown();
    }
}
