package com.belvivan.callback;

import com.belvivan.BuildConfig;
import com.belvivan.item.live.ItemLive;
import com.belvivan.item.series.ItemEpisodes;

import java.util.ArrayList;

/**
 * Process-wide state shared between screens: the list and position handed to the players, load
 * flags, and the keys used with SharedPref.
 */
public class Callback {

    // Notification endpoint; empty when the build has no BASE_URL, so nothing is requested.
    public static String API_URL = BuildConfig.BASE_URL.isEmpty() ? "" : BuildConfig.BASE_URL + "notifications";

    // Keys for SharedPref.getCurrent/setCurrentDate/setCurrentDateEmpty.
    public static final String TAG_TV = "tv";
    public static final String TAG_MOVIE = "movie";
    public static final String TAG_SERIES = "series";

    // Login type stored after a profile login from the users list.
    public static final String TAG_LOGIN_ONE_UI = "one_ui";

    // Playlist and position handed to PlayerLiveActivity / PlayerEpisodesActivity.
    public static ArrayList<ItemLive> arrayListLive = new ArrayList<>();
    public static ArrayList<ItemEpisodes> arrayListEpisodes = new ArrayList<>();
    public static int playPosLive = 0;
    public static int playPosEpisodes = 0;
    // Category of the channel being played.
    public static String catId = "";

    public static Boolean isLandscape = false;
    public static boolean isAppOpen = false;

    // "1" when a catalogue load finished and its date is still to be recorded.
    public static String successLive = "0";
    public static String successMovies = "0";
    public static String successSeries = "0";

    public static String app_new_version_name = "";
}
