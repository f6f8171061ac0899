package com.belvivan.Util.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.belvivan.item.ItemSeries;
import com.belvivan.item.live.ItemLive;
import com.belvivan.item.movie.ItemMovies;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The catalogue cache and the player/list preferences. Each catalogue (live, movie, serie) is a
 * JSON array in the app's files dir ("live.json", "movie.json", "serie.json") plus a copy in memory
 * shared by every instance; after a restart the first read loads the file again.
 */
public class JSHelper {

    private static final String TAG = "JSHelper";
    private static final String LIVE = "live", MOVIE = "movie", SERIE = "serie";

    /**
     * Lowercase words whose presence in a category name marks it as adult (see
     * LoadLive.containsProfanity: whole words, and words longer than 4 letters also inside the
     * name with its spaces removed).
     */
    private static final Set<String> ADULT_WORDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "xxx", "adult", "adults", "porn", "porno", "sex", "sexy", "erotic", "nsfw", "nude",
            "hentai", "playboy", "hustler", "brazzers")));

    private static final Object LOCK = new Object();
    private static JSHelper instance;
    // Guarded by LOCK; null means "not loaded from the file yet".
    private static ArrayList<ItemLive> live;
    private static ArrayList<ItemMovies> movies;
    private static ArrayList<ItemSeries> series;

    private final File dir;
    private final SharedPreferences prefs;

    public JSHelper(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        dir = app.getFilesDir();
        prefs = app.getSharedPreferences("js_helper", Context.MODE_PRIVATE);
    }

    public static synchronized JSHelper getInstance(Context context) {
        if (instance == null) instance = new JSHelper(context);
        return instance;
    }

    // ---------------------------------------------------------------- live

    /**
     * json is the array the list was parsed from (the panel's get_live_streams reply, or the M3U
     * channels written by Gson); it is kept as the file copy, the first count items of list as
     * the memory copy.
     */
    public void addToLiveData(String json, int count, ArrayList<ItemLive> list) {
        synchronized (LOCK) {
            live = new ArrayList<>(list.subList(0, Math.min(count, list.size())));
            try {
                write(LIVE, new StringReader(json));
            } catch (IOException e) {
                Log.e(TAG, "Could not save live.json", e);
            }
        }
    }

    /**
     * @param catId    a category id; "" (or null) means every channel.
     * @param byName   true sorts the result by name (A-Z); false keeps the server's order.
     * @param archived 1 keeps only channels with catch-up (tv_archive 1); 0 keeps all.
     */
    public ArrayList<ItemLive> getLive(String catId, boolean byName, int archived) {
        boolean all = catId == null || catId.isEmpty();
        ArrayList<ItemLive> out = new ArrayList<>();
        for (ItemLive item : live()) {
            if ((all || catId.equals(item.getCategory_id())) && (archived != 1 || item.getTv_archive() == 1)) {
                out.add(item);
            }
        }
        if (byName) out.sort(Comparator.comparing(i -> String.valueOf(i.getName()), String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    /** Favourite channels, in the order of ids; ids of movies, series or gone channels are skipped. */
    public ArrayList<ItemLive> getLiveFav(String[] ids) {
        return byIds(live(), ids);
    }

    /** Recently watched channels, in the order of ids. */
    public ArrayList<ItemLive> getLiveRecent(String[] ids) {
        return byIds(live(), ids);
    }

    /** True when live lists are shown newest (last) first; GetLive then reverses them. */
    public Boolean getIsLiveOrder() {
        return prefs.getBoolean("live_order", false);
    }

    public void setIsLiveOrder(boolean newestFirst) {
        prefs.edit().putBoolean("live_order", newestFirst).apply();
    }

    /** Cached channels whose stream id is in ids, in catalogue order. */
    public List<ItemLive> streamLiveByIds(Set<String> ids) {
        return filterIds(live(), ids);
    }

    /** Same, from a get_live_streams reply instead of the cache; a null or blank reply gives none. */
    public List<ItemLive> streamLiveByIds(String json, Set<String> ids) {
        if (json == null || json.trim().isEmpty()) return new ArrayList<>();
        try {
            return filterIds(CatalogReader.read(new StringReader(json), ItemLive.class, null, null), ids);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void removeAllLive() {
        synchronized (LOCK) {
            live = new ArrayList<>();
            file(LIVE).delete();
        }
    }

    // ---------------------------------------------------------------- movies and series

    /**
     * The first count movies are kept in their (sorted) order in memory, and movie.json is
     * rewritten in that order so the cache reads back the same after a restart.
     */
    public void addToMovieDataReader(int count, ArrayList<ItemMovies> list) {
        synchronized (LOCK) {
            movies = new ArrayList<>(list.subList(0, Math.min(count, list.size())));
            writeList(MOVIE, movies);
        }
    }

    public void addToSeriesDataReader(int count, ArrayList<ItemSeries> list) {
        synchronized (LOCK) {
            series = new ArrayList<>(list.subList(0, Math.min(count, list.size())));
            writeList(SERIE, series);
        }
    }

    /** True when movie lists are shown oldest first (the download keeps them newest first). */
    public boolean getIsMovieOrder() {
        return prefs.getBoolean("movie_order", false);
    }

    public void setIsMovieOrder(boolean oldestFirst) {
        prefs.edit().putBoolean("movie_order", oldestFirst).apply();
    }

    /** Movies of one category; "" (or null) means all. */
    public ArrayList<ItemMovies> getMovies(String catId) {
        ArrayList<ItemMovies> out = new ArrayList<>();
        for (ItemMovies item : movies()) {
            if (catId == null || catId.isEmpty() || catId.equals(item.getCategory_id())) out.add(item);
        }
        return out;
    }

    /** Series of one category; "" (or null) means all. */
    public ArrayList<ItemSeries> getSeries(String catId) {
        ArrayList<ItemSeries> out = new ArrayList<>();
        for (ItemSeries item : series()) {
            if (catId == null || catId.isEmpty() || catId.equals(item.getCategory_id())) out.add(item);
        }
        return out;
    }

    // ---------------------------------------------------------------- files

    /**
     * Copies reader (then closes it) into type + ".json" in the files dir of ctx. Not under LOCK:
     * the reader is usually a download, and the memory copy is replaced by addTo*Data* after it.
     */
    public void saveJsonReader(Context ctx, Reader reader, String type) throws IOException {
        write(ctx.getFilesDir(), type, reader);
    }

    /** A reader on type + ".json", or null when it has not been saved. The caller closes it. */
    public Reader readJsonReader(Context ctx, String type) throws IOException {
        File f = new File(ctx.getFilesDir(), type + ".json");
        if (!f.exists()) return null;
        return new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
    }

    /** Forgets every catalogue, in memory and on disk (used when the playlist profile changes). */
    public void removeAllData() {
        synchronized (LOCK) {
            live = new ArrayList<>();
            movies = new ArrayList<>();
            series = new ArrayList<>();
            for (String type : new String[]{LIVE, MOVIE, SERIE}) file(type).delete();
        }
    }

    /** The adult word set used by the loaders to auto-hide adult categories. */
    public Set<String> getBadword() {
        return ADULT_WORDS;
    }

    // ---------------------------------------------------------------- preferences

    /** 0 the app's player, 1 an external player (see PLayerDialog). */
    public int getPlayer() {
        return prefs.getInt("player", 0);
    }

    public void setTypePlayer(int type) {
        prefs.edit().putInt("player", type).apply();
    }

    /** List layout: 0 and 2 open the carousel screens, 1 the grid screens (the default). */
    public int getTypeList() {
        return prefs.getInt("type_list", 1);
    }

    public void setTypeList(int type) {
        prefs.edit().putInt("type_list", type).apply();
    }

    public float getSpeed() {
        return prefs.getFloat("speed", 1.0f);
    }

    public int getSubtitleSize(int def) {
        return prefs.getInt("subtitle_size", def);
    }

    public boolean getSubtitleOn() {
        return prefs.getBoolean("subtitle_on", true);
    }

    public void savePlaybackSettings(float speed, boolean subOn, int subSize) {
        prefs.edit().putFloat("speed", speed).putBoolean("subtitle_on", subOn).putInt("subtitle_size", subSize).apply();
    }

    // ---------------------------------------------------------------- internals

    private ArrayList<ItemLive> live() {
        synchronized (LOCK) {
            if (live == null) live = load(LIVE, ItemLive.class);
            return live;
        }
    }

    private ArrayList<ItemMovies> movies() {
        synchronized (LOCK) {
            if (movies == null) movies = load(MOVIE, ItemMovies.class);
            return movies;
        }
    }

    private ArrayList<ItemSeries> series() {
        synchronized (LOCK) {
            if (series == null) series = load(SERIE, ItemSeries.class);
            return series;
        }
    }

    /**
     * Reads a saved catalogue. A missing or unreadable file gives an empty list; an interrupted
     * read (a cancelled task) throws and caches nothing, so the next call reads the file again.
     */
    private <T> ArrayList<T> load(String type, Class<T> cls) {
        File f = file(type);
        if (!f.exists()) return new ArrayList<>();
        try (Reader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            return CatalogReader.read(r, cls, null, null);
        } catch (InterruptedIOException e) {
            throw new UncheckedIOException(e);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Unreadable " + f.getName(), e);
            return new ArrayList<>();
        }
    }

    private static ArrayList<ItemLive> byIds(List<ItemLive> all, String[] ids) {
        Map<String, ItemLive> byId = new HashMap<>();
        for (ItemLive item : all) byId.putIfAbsent(item.getStreamID(), item);
        ArrayList<ItemLive> out = new ArrayList<>();
        for (String id : ids) {
            ItemLive item = byId.get(id);
            if (item != null) out.add(item);
        }
        return out;
    }

    private static ArrayList<ItemLive> filterIds(List<ItemLive> all, Set<String> ids) {
        ArrayList<ItemLive> out = new ArrayList<>();
        for (ItemLive item : all) if (ids.contains(item.getStreamID())) out.add(item);
        return out;
    }

    private File file(String type) {
        return new File(dir, type + ".json");
    }

    private void write(String type, Reader reader) throws IOException {
        write(dir, type, reader);
    }

    private static void write(File dir, String type, Reader reader) throws IOException {
        try (Reader in = reader;
             Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(dir, type + ".json")), StandardCharsets.UTF_8))) {
            char[] buf = new char[8192];
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        }
    }

    private void writeList(String type, List<?> list) {
        try (Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file(type)), StandardCharsets.UTF_8))) {
            new Gson().toJson(list, out);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Could not save " + type + ".json", e);
        }
    }
}
