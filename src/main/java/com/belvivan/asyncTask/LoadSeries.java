/*
 * Loads the series categories and the full series list off the main thread, stores them locally
 * and reports "1" or "0" to the listener. execute calls onStart, then runs doInBackground on a
 * single-thread executor and posts the result back to the main looper for onEnd. doInBackground
 * takes categories from the provider client, or from the panel API when that returns null. It
 * downloads the series list to a file, reads it back, sorts it newest first and groups it by
 * category id. It then builds one Category per unique id and replaces all type-3 rows at once,
 * queuing auto-hide entries for titles that match the bad-word set.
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
import com.belvivan.activation.ProviderCategoryClient;
import com.belvivan.database.AppDatabase;
import com.belvivan.database.Category;
import com.belvivan.database.CategoryDBClient;
import com.belvivan.database.CategoryDao;
import com.belvivan.database.FilteredId;
import com.belvivan.interfaces.SuccessListener;
import com.belvivan.item.Country;
import com.belvivan.item.ItemSeries;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadSeries {

    private final SuccessListener listener;
    private final SharedPref sharedPref;
    private final Helper helper;
    private final JSHelper jsHelper;

    private final CategoryDao categoryDao;
    private final Context ctx;

    private AppDatabase db;
    private final ExecutorService executorService;


    public LoadSeries(Context ctx, SuccessListener listener) {
        this.listener = listener;
        this.sharedPref = new SharedPref(ctx);
        this.helper = new Helper(ctx);
        this.jsHelper = JSHelper.getInstance(ctx);
        this.categoryDao = CategoryDBClient.getInstance(ctx).getAppDatabase().categoryDao();
        this.ctx = ctx;
        db = AppDatabase.getDatabase(ctx);
        this.executorService = Executors.newSingleThreadExecutor();
    }


    /**
     * Runs two passes over the text. The first lowercases it, turns every non-alphanumeric
     * character into a space and looks up each whole token, so "Hot-Stuff!" is checked as "hot"
     * and "stuff". The second removes only whitespace and looks for any listed word longer than
     * four characters as a substring, so a five-letter word typed with spaces between its letters
     * still matches. Set entries are compared as stored, so only lowercase entries can ever match.
     */
    public boolean containsProfanity(String text, Set<String> adultWords) {
        if (text == null) return false;

        // Split by any sequence of spaces, punctuation, or non-alphanumeric characters
        String[] words = text.toLowerCase()
                .replaceAll("[^a-zA-Z0-9\\s]", " ") // remove punctuation
                .split("\\s+");                    // split by spaces

        for (String w : words) {
            if (adultWords.contains(w)) {
                return true;
            }
        }

// Check contiguous substrings for longer words
        String contiguous = text.toLowerCase().replaceAll("\\s+", "");
        for (String word : adultWords) {
            if (word.length() > 4 && contiguous.contains(word)) {
                return true;
            }
        }


        return false;
    }


    /**
     * onStart runs synchronously on the calling thread before any background work. The executor is
     * shut down right after the single submit, so the queued load still runs but this instance
     * cannot start another.
     */
    public void execute() {
        listener.onStart();

        executorService.submit(() -> {
            String result = doInBackground();

            // Posting to the main looper makes listener.onEnd run on the UI thread.
            new Handler(Looper.getMainLooper()).post(() -> onPostExecute(result));
        });
        executorService.shutdown();
    }


    /**
     * Returns "1" only when every step, including the final database replace, succeeds. Any
     * exception is caught at the bottom and turned into "0".
     */
    private String doInBackground() {
        try {
            // Try provider API categories first
            List<ProviderCategoryClient.ProviderCategoryItem> providerCategories =
                    ProviderCategoryClient.fetchCategoriesSync("series");
            
            JSONArray array = new JSONArray();
            
            // Fall back to the panel API if provider categories are unavailable
            if (providerCategories == null) {
                String apiRequest = helper.getAPIRequest("get_series_categories", sharedPref.getUserName(), sharedPref.getPassword());
                String response = ApplicationUtil.responsePost(sharedPref.getAPI(), apiRequest);

                // A missing response or one that is not a JSON array ends the load with "0" before
                // the series list is downloaded.
                if (response == null || !response.trim().startsWith("[")) {
                    return "0";
                }

                array = new JSONArray(response);
            }

            String jsonCountryString = ApplicationUtil.ReadFromfile("coutry.json", ctx);

            Gson gson = new Gson();
            Type countryListType = new TypeToken<List<Country>>() {
            }.getType();
            List<Country> countries = gson.fromJson(jsonCountryString, countryListType);

            // Make HTTP request for series, save to file, then read it
            String seriesApiRequest = helper.getAPIRequest("get_series", sharedPref.getUserName(), sharedPref.getPassword());
            // The series list is streamed to the "serie" file and then read back, not parsed
            // straight from the network. A null reader here throws, and the outer catch returns
            // "0".
            Reader inputReader = ApplicationUtil.responsePostInput(sharedPref.getAPI(), seriesApiRequest);
            
            // Save the streaming input to file
            if (inputReader != null) {
                jsHelper.saveJsonReader(ctx, inputReader, "serie");
            } else {
                throw new IOException("Failed to fetch series from server");
            }
            
            // Read back from file and parse
            inputReader = jsHelper.readJsonReader(ctx, "serie");
            if (inputReader == null) {
                throw new IOException("Failed to read serie.json after save");
            }
            Set<String> adultWords = jsHelper.getBadword();
            Type listType = new TypeToken<List<ItemSeries>>() {}.getType();
            ArrayList<ItemSeries> streams;
            try (JsonReader jsonReader = new JsonReader(inputReader)) {
                // Lenient mode lets Gson accept slightly malformed JSON in the saved file.
                jsonReader.setLenient(true);
                streams = gson.fromJson(jsonReader, listType);
            }

            // A null result from Gson, such as from a JSON null, becomes an empty list so the
            // grouping below still runs.
            if (streams == null) {
                streams = new ArrayList<>();
            }

            // Sort streams by last_modified in descending order (newest first)
            if (!streams.isEmpty()) {
                try {
                    Collections.sort(streams, new Comparator<ItemSeries>() {
                        @Override
                        public int compare(ItemSeries s1, ItemSeries s2) {
                            long time1 = parseLastModified(s1.getLast_modified());
                            long time2 = parseLastModified(s2.getLast_modified());
                            // Arguments are swapped to sort in descending order. A missing or
                            // non-numeric last_modified counts as 0, so "1700" sorts before "abc".
                            return Long.compare(time2, time1);
                        }
                    });
                } catch (Exception e) {
                    // If sorting fails, just proceed without sorting
                    e.printStackTrace();
                }
                Log.e("jsHelper",streams.size()+"");

                // The sorted list is handed to the helper only when it has items.
                jsHelper.addToSeriesDataReader(streams.size(),streams);
            }



            // Group streams by category_id
            Map<String, List<ItemSeries>> streamsByCategory = new HashMap<>();
            // Items without a category_id are left out of the grouping, and so out of every count
            // and cover choice, but stay in the list passed above.
            for (ItemSeries item : streams) {
                String categoryId = item.getCategory_id();
                if(categoryId == null)
                    continue;
                streamsByCategory.computeIfAbsent(categoryId, k -> new ArrayList<>()).add(item);
            }

            // One order counter shared by both category sources
            int order = 0;
            Set<Integer> seenCategoryIds = new HashSet<>();
            List<Category> categoryList = new ArrayList<>();

            if (providerCategories != null) {
                Log.i("LoadSeries", "Loaded " + providerCategories.size() + " series categories from Provider API");
                for (ProviderCategoryClient.ProviderCategoryItem providerCat : providerCategories) {
                    // Skip inactive or unavailable providers
                    if (!providerCat.isActive() || !providerCat.isAvailable()) continue;
                    int categoryId = providerCat.getExternalIdInt();
                    // Set.add returns false for an id seen before, so only the first provider
                    // entry with that id is kept.
                    if (!seenCategoryIds.add(categoryId)) continue;
                    String categoryIdStr = String.valueOf(categoryId);
                    String title = providerCat.getEffectiveName();
                    String effectiveIcon = providerCat.getEffectiveIcon();
                    // A non-empty icon not ending in ".svg" is used as is. Otherwise the image
                    // falls back to a series cover or a country flag.
                    String image = !effectiveIcon.isEmpty() && !effectiveIcon.endsWith(".svg")
                            ? effectiveIcon
                            : getCategoryIcon(countries, title.toLowerCase(), streamsByCategory, categoryIdStr);
                    int size = streamsByCategory.containsKey(categoryIdStr) ? streamsByCategory.get(categoryIdStr).size() : 0;

                    // On this path a title equal to "adults", in any case, is also auto-hidden
                    // besides bad-word matches.
                    if (sharedPref.isAutoHide() && (containsProfanity(title.toLowerCase(), adultWords) || "adults".equalsIgnoreCase(title))) {
                        // The insert runs on the AsyncTask pool and is not awaited, so it may
                        // complete before or after replaceCategories.
                        AsyncTask.execute(() -> db.filteredIdDao().insert(new FilteredId(categoryIdStr, "3")));
                    }

                    Category category;
                    category = new Category(categoryId, title, 3, order, image);
                    category.setSize(size);
                    category.setType(3); // Series
                    category.setOrder(order);
                    categoryList.add(category);
                    order++;
                }
            }

            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);

                // A non-numeric category_id throws here. The whole load then returns "0" and the
                // stored categories stay unchanged.
                int categoryId = Integer.parseInt(item.getString("category_id"));
                if (!seenCategoryIds.add(categoryId)) continue;
                String categoryIdStr = String.valueOf(categoryId);

                String title = item.getString("category_name");
                String image = getCategoryIcon(countries, title.toLowerCase(), streamsByCategory, categoryIdStr);

                if (sharedPref.isAutoHide() && (containsProfanity(title.toLowerCase(), adultWords) )) {
                    AsyncTask.execute(() -> db.filteredIdDao().insert(new FilteredId(categoryIdStr, "3")));
                }

                int size = streamsByCategory.containsKey(categoryIdStr) ? streamsByCategory.get(categoryIdStr).size() : 0;

                Category category;
                category = new Category(categoryId, title, 3, order, image);
                category.setSize(size);
                category.setType(3); // Series

                category.setOrder(order);
                categoryList.add(category);
                order++;
            }



            // Replace all series categories
            categoryDao.replaceCategories(3, categoryList);

            return "1";
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }

    }




    private void onPostExecute(String result) {
        listener.onEnd(result);

    }


    /**
     * Starts with "" and sets a flag image URL built from the code of the first country whose name
     * occurs in the title. Any non-empty cover from the category's first series that has one
     * overrides the flag.
     */
    private String getCategoryIcon(List<Country> countries,String categoryName,Map<String, List<ItemSeries>> streamsByCategory,String categoryIdStr) {
        int index = findIndexByName(countries,categoryName);


        // Default to country flag
        String image = "";
        if(index>-1)
            image = "https://cdn.example/country-squared/" + countries.get(index).getCode().toLowerCase() + ".png";

        // Prefer a series cover from this category
        List<ItemSeries> seriesList = streamsByCategory.getOrDefault(categoryIdStr, new ArrayList<>());
        for (ItemSeries series : seriesList) {
            String cover = series.getCover();
            if (cover != null && !cover.isEmpty()) {
                image = cover;
                break; // use the first valid cover
            }
        }
        return image;
    }


    /**
     * Returns the first country whose lowercased name or getNameAr value occurs inside name,
     * or -1 if none does. Callers pass an already lowercased title.
     */
    public int findIndexByName( List<Country> list, String name) {
        for (int i = 0; i < list.size(); i++) {
            // The lowercased English name and the unchanged getNameAr value are each tested as
            // substrings, so "france series" matches a country named "France". The earliest match
            // in list order wins.
            if (name.contains(list.get(i).getName().toLowerCase()) || name.contains(list.get(i).getNameAr())) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Parses a plain digit string such as "1700000000" into a long. Null, empty or non-numeric
     * input gives 0, which places that series last in the descending sort.
     */
    private long parseLastModified(String lastModified) {
        if (lastModified == null || lastModified.isEmpty()) {
            return 0L;
        }
        try {
            return Long.parseLong(lastModified);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }


}
