/*
 * Loads the live channel list and its categories on a background thread, then reports "1" or "0"
 * to a listener on the main thread. With a saved username and password, it takes categories from
 * the provider client when that call returns a list, and from the panel's category request
 * otherwise. It also fetches streams, groups them by category id, picks icons, flags adult
 * categories and replaces the stored type 1 categories. Without credentials, it clears those
 * categories and builds channels from playlist entries held in GlobalArray, downloading and
 * parsing the playlist URL first when none are held.
 */
package com.belvivan.asyncTask;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belvivan.Util.ApplicationUtil;
import com.belvivan.Util.Entry;
import com.belvivan.Util.Parser;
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
import com.belvivan.interfaces.LiveListener;
import com.belvivan.item.Country;
import com.belvivan.item.live.ItemLive;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadLive {
    private final LiveListener listener;
    private final SharedPref sharedPref;
    private final Helper helper;
    private final Context ctx; // Needed to read coutry.json
    private final CategoryDao categoryDao;
    private final JSHelper jsHelper;
    /**
     * Single thread, so the loading task finishes before the result-forwarding task starts. It is
     * shut down at the end of execute, so a second execute call on the same instance is rejected.
     */
    private final ExecutorService executorService;
    /**
     * Listener callbacks are posted through this handler so they run on the main thread while the
     * work runs on the executor.
     */
    private final Handler mainHandler;

    private AppDatabase db;

    public LoadLive(Context ctx, LiveListener listener) {
        this.listener = listener;
        this.sharedPref = new SharedPref(ctx);
        this.helper = new Helper(ctx);
        this.ctx = ctx;
        this.categoryDao = CategoryDBClient.getInstance(ctx).getAppDatabase().categoryDao();
        this.jsHelper = JSHelper.getInstance(ctx);
        this.executorService = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());

        db = AppDatabase.getDatabase(ctx); // Initialize the database instance
    }

    public void execute() {
        // onStart is posted rather than called, so it runs on the main thread wherever execute is
        // invoked, and it is queued ahead of the later onEnd post.
        mainHandler.post(listener::onStart);

        Future<String> future = executorService.submit(() -> {
            // Clears the cached live data and the in-memory live array before either path refills
            // them.
            jsHelper.removeAllLive();
            GlobalArray globalArray = GlobalArray.getInstance();
            globalArray.setLiveArray(new ArrayList<>());

            // The credentials choose the source: the panel API when both username and password are
            // non-empty, otherwise the held or downloaded playlist.
            if (!sharedPref.getUserName().isEmpty() && !sharedPref.getPassword().isEmpty()) {
                return fetchLiveStreams();
            } else {
                // Type 1 holds live categories; the playlist path only inserts the groups it
                // finds, so the old ones are removed first.
                categoryDao.deleteAllCategories(1);
                return loadLocalData(globalArray);
            }
        });

        // Queued behind the load task on the same single thread, so get() returns as soon as that
        // task ends. Any exception thrown by the task surfaces here and is reported as "0".
        executorService.execute(() -> {
            try {
                String result = future.get();
                mainHandler.post(() -> listener.onEnd(result));
            } catch (Exception e) {
                Log.e("LoadLive", "Error executing task", e);
                mainHandler.post(() -> listener.onEnd("0"));
            }
        });
        // shutdown lets both queued tasks run to completion but accepts no new ones.
        executorService.shutdown();
    }

    /**
     * Returns "1" once the category table is replaced. Returns "0" if the category request fails,
     * if its reply is not a JSON array, or if any step throws.
     */
    private String fetchLiveStreams() {
        try {
            Gson gson = new Gson();

            // Try Provider API categories first
            List<ProviderCategoryClient.ProviderCategoryItem> providerCategories =
                    ProviderCategoryClient.fetchCategoriesSync("live");
            JSONArray categoryArray;

            // A null list means the provider call did not succeed. An empty list still takes the
            // provider branch and yields no categories.
            if (providerCategories == null) {
                String responseStr = ApplicationUtil.responsePost(sharedPref.getAPI(),
                        helper.getAPIRequest("get_live_categories", sharedPref.getUserName(), sharedPref.getPassword()));

                // A reply not starting with '[' (an error object, HTML or empty text) is treated
                // as failure before any parsing.
                if (responseStr == null || !responseStr.trim().startsWith("[")) {
                    return "0";
                }
                categoryArray = new JSONArray(responseStr);
            } else {
                categoryArray = new JSONArray(); // empty - will use provider categories
            }

            Set<String> adultWordList = jsHelper.getBadword();

            String responseStr = ApplicationUtil.responsePost(
                    sharedPref.getAPI(),
                    helper.getAPIRequest("get_live_streams", sharedPref.getUserName(), sharedPref.getPassword()));

            Type itemType = new TypeToken<List<ItemLive>>() {
            }.getType();
            JsonReader reader = new JsonReader(new StringReader(responseStr));
            // Lenient mode accepts slightly malformed JSON from the panel instead of failing the
            // whole load.
            reader.setLenient(true);
            ArrayList<ItemLive> arrayList = gson.fromJson(reader, itemType);

            if (!arrayList.isEmpty()) jsHelper.addToLiveData(responseStr, arrayList.size(), arrayList);

            Type countryType = new TypeToken<List<Country>>() {
            }.getType();
            // Countries with their names and Arabic names are read from coutry.json so category
            // names can be matched to flag icons.
            List<Country> retrievedData = gson.fromJson(ApplicationUtil.ReadFromfile("coutry.json", ctx), countryType);

            // Streams without a category id are left out of the grouping, so they count toward no
            // category's size.
            Map<String, List<ItemLive>> categoryGroupedLive = new HashMap<>();
            for (ItemLive item : arrayList) {
                if (item.getCategory_id() != null) {
                    categoryGroupedLive
                            .computeIfAbsent(item.getCategory_id(), k -> new ArrayList<>())
                            .add(item);
                }
            }

            // An id already seen is skipped, so a duplicated id keeps only its first occurrence,
            // and order stays without gaps.
            Set<String> processedIds = new HashSet<>();
            int order = 0;
            List<Category> categories = new ArrayList<>();

            // (a) Use provider categories only if provider API succeeded
            if (providerCategories != null) {
                Log.i("LoadLive", "Loaded " + providerCategories.size() + " live categories from Provider API");
                for (ProviderCategoryClient.ProviderCategoryItem pItem : providerCategories) {
                    // Inactive or unavailable provider categories are skipped without using an
                    // order slot.
                    if (!pItem.isActive() || !pItem.isAvailable()) continue;

                    int catId = pItem.getExternalIdInt();
                    String catIdStr = String.valueOf(catId);

                    if (processedIds.add(catIdStr)) {
                        String catName = pItem.getEffectiveName();
                        String icon = pItem.getEffectiveIcon();

                        // A missing or SVG provider icon is replaced by a flag PNG when the name
                        // contains a country name; for example, "france sports" matched to a
                        // country coded FR gets a URL ending in fr.png.
                        if (icon.isEmpty() || icon.endsWith(".svg")) {
                            int index = findIndexByName(retrievedData, catName.toLowerCase());
                            if (index >= 0) {
                                icon = "https://assets.example/country-squared/" + retrievedData.get(index).getCode().toLowerCase() + ".png";
                            }
                        }

                        int size = 0;
                        boolean archCheck = false;
                        List<ItemLive> items = categoryGroupedLive.get(catIdStr);
                        if (items != null) {
                            size = items.size();
                            for (ItemLive itemLive : items) {
                                // If there is still no icon, the first stream in the category with
                                // a non-empty logo supplies it.
                                if (icon.isEmpty() && itemLive.getStreamIcon() != null && !itemLive.getStreamIcon().isEmpty()) {
                                    icon = itemLive.getStreamIcon();
                                }
                                // A single stream with tv_archive 1 marks the whole category as
                                // archive-enabled.
                                if (itemLive.getTv_archive() == 1) archCheck = true;
                            }
                        }

                        if (sharedPref.isAutoHide()) {
                            // A category counts as adult if its name trips the word list, its
                            // external id is "16", or its name is "adults" in any letter case.
                            boolean isAdult = containsProfanity(catName.toLowerCase(), adultWordList)
                                    || "16".equals(pItem.getExternal_id())
                                    || "adults".equalsIgnoreCase(catName);
                            if (isAdult) {
                                // The hidden-id insert runs on AsyncTask's shared executor and is
                                // not awaited, so it may complete after "1" is returned.
                                AsyncTask.execute(() -> db.filteredIdDao().insert(new FilteredId(catIdStr, "1")));
                            }
                        }

                        // order++ passes the current slot and then advances it, and setOrder(order
                        // - 1) writes that same slot; the first kept category gets 0 and order
                        // becomes 1.
                        Category category = new Category(catId, catName, 1, order++, icon);
                        category.setType(1);
                        category.setSize(size);
                        category.setArchiveBool(archCheck);
                        category.setOrder(order - 1);
                        categories.add(category);
                    }
                }
            } else {
                // (b) Standard: Process provided categoryArray (fallback)
                for (int i = 0; i < categoryArray.length(); i++) {
                    // getString throws for a missing category_id or category_name, which aborts
                    // the whole load with "0".
                    JSONObject jsonObject = categoryArray.getJSONObject(i);
                    String catId = jsonObject.getString("category_id");

                    if (processedIds.add(catId)) {
                        String catName = jsonObject.getString("category_name");

                        // This branch only checks the word list; the external-id and exact-name
                        // rules apply only to provider categories.
                        if (sharedPref.isAutoHide() && containsProfanity(catName.toLowerCase(), adultWordList)) {
                            AsyncTask.execute(() -> db.filteredIdDao().insert(new FilteredId(catId, "1")));
                        }

                        // The icon always starts empty here, so a country match takes precedence
                        // over stream logos.
                        String icon = "";
                        int index = findIndexByName(retrievedData, catName.toLowerCase());
                        if (index >= 0) {
                            icon = "https://assets.example/country-squared/" + retrievedData.get(index).getCode().toLowerCase() + ".png";
                        }

                        int size = 0;
                        boolean archCheck = false;
                        List<ItemLive> items = categoryGroupedLive.get(catId);
                        if (items != null) {
                            size = items.size();
                            for (ItemLive itemLive : items) {
                                // Only null logos are skipped, so the first stream's logo is taken
                                // even when it is an empty string.
                                if (icon.isEmpty() && itemLive.getStreamIcon() != null) {
                                    icon = itemLive.getStreamIcon();
                                }
                                if (itemLive.getTv_archive() == 1) archCheck = true;
                            }
                        }

                        // Integer.parseInt throws for a non-numeric id, failing the load with "0".
                        Category category = new Category(Integer.parseInt(catId), catName, 1, order++, icon);
                        category.setType(1);
                        category.setSize(size);
                        category.setArchiveBool(archCheck);
                        category.setOrder(order - 1);
                        categories.add(category);
                    }
                }
            }

            // All type 1 categories are replaced in one call, after the branch has built the full
            // list.
            categoryDao.replaceCategories(1, categories);
            return "1";
        } catch (Exception e) {
            Log.e("LoadLive", "Error fetching live streams", e);
            return "0";
        }
    }

    /**
     * Two passes run in turn. First, exact word matches after punctuation becomes spaces. Then,
     * substring matches of list words longer than four characters against the message with
     * whitespace removed. For example, with a listed word "abcdef", the message "ab cdef tv" fails
     * the first pass, but its joined form "abcdeftv" contains the word.
     */
    public boolean containsProfanity(String message, Set<String> adultWordList) {
        if (message == null) return false;

        // Non-ASCII characters also become spaces, and the text is lowercased, so only lowercase
        // ASCII list words can match in this pass.
        String[] words = message.toLowerCase().replaceAll("[^a-zA-Z0-9\\s]", " ").split("\\s+");
        for (String word : words) {
            if (adultWordList.contains(word)) {
                return true;
            }
        }

        String noSpaceMessage = message.toLowerCase().replaceAll("\\s+", "");
        for (String profaneWord : adultWordList) {
            // The length limit keeps short list words from matching inside longer, unrelated
            // words.
            if (profaneWord.length() > 4 && noSpaceMessage.contains(profaneWord)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Channel ids are position plus 1000, so the first entry gets "1000" and the third "1002".
     * With no held entries it downloads the playlist instead, which calls back here once entries
     * exist.
     */
    private String loadLocalData(GlobalArray globalArray) {
        List<Entry> liveList = globalArray.getEntryArray();
        ArrayList<ItemLive> liveArrayList = new ArrayList<>();
        ArrayList<Category> categories = new ArrayList<>();

        if (!liveList.isEmpty()) {
            for (Entry entry : liveList) {
                int catId = findOrCreateCategory(categories, entry);
                liveArrayList.add(new ItemLive(entry.getChannelName(), String.valueOf(liveArrayList.size() + 1000), entry.getChannelUri(), entry.getTvgLogo(), String.valueOf(catId), "live", 0));
            }
            jsHelper.addToLiveData(new Gson().toJson(liveArrayList), liveArrayList.size(), liveArrayList);
            return "1";
        } else {
            return fetchM3UData(globalArray, categories);
        }
    }

    /**
     * Parsed entries replace GlobalArray's entry list. A non-200 status or any exception returns
     * "0" and leaves that list unchanged.
     */
    private String fetchM3UData(GlobalArray globalArray, List<Category> categoryList) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(sharedPref.getServerURLData()).openConnection();
            connection.connect();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("LoadLive", "Server error: " + connection.getResponseCode());
                connection.disconnect();
                return "0";
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            Parser parser = new Parser();
            try {
                globalArray.setEntryArray(parser.parse(reader));
            } finally {
                reader.close();
                connection.disconnect();
            }

            // An empty playlist loads no channels; loadLocalData would only download it again.
            return globalArray.getEntryArray().isEmpty() ? "1" : loadLocalData(globalArray);
        } catch (Exception e) {
            Log.e("LoadLive", "Error fetching M3U data", e);
            return "0";
        }
    }

    /**
     * Groups are matched by exact, case-sensitive title. A new group gets id list size plus 1000
     * (first 1000, second 1001), order 0 and the entry's logo as icon, and it is inserted into the
     * database at once.
     */
    private int findOrCreateCategory(List<Category> categoryList, Entry entry) {
        for (Category cat : categoryList) {
            if (cat.getName().equals(entry.getGroupTitle())) {
                return cat.getCategory_id();
            }
        }
        int newId = categoryList.size() + 1000;
        Category newCategory = new Category(newId, entry.getGroupTitle(), 1, 0, entry.getTvgLogo());
        categoryList.add(newCategory);
        categoryDao.insertCategory(newCategory);
        return newId;
    }

    /**
     * Returns the first country whose lowercased name, or whose Arabic name as stored, appears
     * anywhere in the already lowercased category name; otherwise returns -1.
     */
    private int findIndexByName(List<Country> list, String name) {
        for (int i = 0; i < list.size(); i++) {
            if (name.contains(list.get(i).getName().toLowerCase()) || name.contains(list.get(i).getNameAr())) {
                return i;
            }
        }
        return -1;
    }
}
