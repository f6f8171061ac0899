package com.belvivan.Util.view.utils;

import com.belvivan.Util.Entry;
import com.belvivan.item.live.ItemLive;
import com.belvivan.item.movie.ItemMovies;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide holder of the parsed M3U entries and the loaded live and movie lists. The entry
 * list is never null.
 */
public class GlobalArray {

    private static GlobalArray instance;

    private List<Entry> entryArray = new ArrayList<>();
    private ArrayList<ItemLive> liveArray = new ArrayList<>();
    private ArrayList<ItemMovies> movieArray = new ArrayList<>();

    private GlobalArray() {
    }

    public static synchronized GlobalArray getInstance() {
        if (instance == null) instance = new GlobalArray();
        return instance;
    }

    public synchronized List<Entry> getEntryArray() {
        return entryArray;
    }

    public synchronized void setEntryArray(List<Entry> entryArray) {
        this.entryArray = entryArray != null ? entryArray : new ArrayList<>();
    }

    public synchronized void setLiveArray(ArrayList<ItemLive> liveArray) {
        this.liveArray = liveArray;
    }

    public synchronized void setMovieArray(ArrayList<ItemMovies> movieArray) {
        this.movieArray = movieArray;
    }

    /** Empties all three lists, e.g. when another playlist logs in. */
    public synchronized void clear() {
        entryArray = new ArrayList<>();
        liveArray = new ArrayList<>();
        movieArray = new ArrayList<>();
    }
}
