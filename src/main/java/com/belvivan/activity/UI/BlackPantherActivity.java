/*
 * Runs the home dashboard. At creation it reads the home-card settings from SharedPref to show,
 * order and decorate the dashboard cards with Glide artwork. It also starts the login,
 * server-check and channel loads in the background, and builds a circular-reveal settings menu
 * backed by a RecyclerView. Live, movies and series share one update flow. A click begins an
 * update only when the network is up and that repository's progress bar is hidden. That bar's
 * visibility is the only "updating" flag, and finishRepositoryUpdate stores the date in SharedPref
 * and refreshes the status row. Menu clicks are matched by list position, so addData's order and
 * onMenuItemClick's switch must stay in step.
 */
package com.belvivan.activity.UI;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.Util.AdManagerInter;
import com.belvivan.Util.AppCompat;
import com.belvivan.Util.AppCompatActivity;
import com.belvivan.Util.ApplicationUtil;
import com.belvivan.Util.ImageLoader;
import com.belvivan.Util.NetworkUtils;
import com.belvivan.Util.SharedPref;
import com.belvivan.Util.helper.DBHelper;
import com.belvivan.Util.helper.Helper;
import com.belvivan.Util.helper.JSHelper;
import com.belvivan.activation.AppNewsClient;
import com.belvivan.activation.model.HomeCardItem;
import com.belvivan.activity.FavoriteActivity;
import com.belvivan.activity.LiveTvActivity;
import com.belvivan.activity.LiveTvActivityCarousel;
import com.belvivan.activity.MatchCategoriesActivity;
import com.belvivan.activity.MovieActivity;
import com.belvivan.activity.MovieActivityCarousel;
import com.belvivan.activity.NetworkSpeedActivity;
import com.belvivan.activity.NotificationsActivity;
import com.belvivan.activity.ParentalControlActivity;
import com.belvivan.activity.ProfileActivity;
import com.belvivan.activity.RegistrationActivity;
import com.belvivan.activity.SearchActivity;
import com.belvivan.activity.SeriesActivity;
import com.belvivan.activity.SeriesActivityCarousel;
import com.belvivan.activity.SettingActivity;
import com.belvivan.activity.SplashActivity;
import com.belvivan.activity.UsersListActivity;
import com.belvivan.adapter.AdapterSetting;
import com.belvivan.asyncTask.GetLive;
import com.belvivan.asyncTask.LoadLive;
import com.belvivan.asyncTask.LoadLogin;
import com.belvivan.asyncTask.LoadMovies;
import com.belvivan.asyncTask.LoadSeries;
import com.belvivan.asyncTask.LoadServerCheck;
import com.belvivan.callback.Callback;
import com.belvivan.database.AppDatabase;
import com.belvivan.dialog.ExitDialog;
import com.belvivan.dialog.LanguageDialog;
import com.belvivan.dialog.ListTypeDialog;
import com.belvivan.dialog.MicDialog;
import com.belvivan.dialog.PLayerDialog;
import com.belvivan.dialog.PopupAdsDialog;
import com.belvivan.ifSupported.IsRTL;
import com.belvivan.ifSupported.IsScreenshot;
import com.belvivan.ifSupported.IsStatusBar;
import com.belvivan.interfaces.GetLiveListener;
import com.belvivan.interfaces.LiveListener;
import com.belvivan.interfaces.LoginListener;
import com.belvivan.interfaces.SuccessListener;
import com.belvivan.item.ItemSetting;
import com.belvivan.item.Parental;
import com.belvivan.item.ServerResult;
import com.belvivan.item.live.ItemLive;
import com.belvivan.view.LayoutDirectionChecker;
import com.belvivan.view.NSoftsProgressDialog;
import com.belvivan.view.NewsMarqueeView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.signature.ObjectKey;
import com.google.gson.Gson;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.RequestBody;

import org.apache.commons.io.FileUtils;

/**
 * One onClick serves every dashboard card and repository button registered in setListenerHome, and
 * branches on the view id.
 */
public class BlackPantherActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request codes let onRequestPermissionsResult tell a microphone request apart from a storage
     * request and pick which repository to load after a storage grant.
     */
    private static final int REQUEST_RECORD_PERMISSION = 100;
    private static final int REQUEST_WRITE_STORAGE = 112;
    private static final int REQUEST_WRITE_STORAGE_MOVIE = 113;
    private static final int REQUEST_WRITE_STORAGE_SERIE = 114;
    TextView ivMic, ivSearch;
    private SharedPref sharedPref;
    private Helper helper;
    private JSHelper jsHelper;
    private DBHelper dbHelper;
    private NSoftsProgressDialog progressDialog;
    /**
     * True while the settings menu is shown. It is flipped only by toggleMenu and read by the back
     * handler and the outside-click overlay to decide whether to close the menu.
     */
    private boolean isOpen = false;
    private RelativeLayout layoutButtons, layoutMain, layoutContent;
    /**
     * Re-read from JSHelper before each list screen is launched, so a change made through
     * ListTypeDialog applies on the next tap. The values 0 and 2 select the carousel screens.
     */
    private int listType = 0;
    RecyclerView carouselView;
    private ArrayList<ItemSetting> arrayList;
    private AdapterSetting adapter;
    /**
     * Human-readable total of both cache directories. It is null until initializeCache runs, is
     * set to "0 MB" after clearing, and is shown as the subtitle of the clear-cache menu entry.
     */
    private String cache_size;
    private AppDatabase db;
    /**
     * Holds whichever parental password popup was shown last. The close and save handlers dismiss
     * through this field rather than a local.
     */
    PopupWindow passwordPopUp;

    // Opens the search screen with the first speech recognition result
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Only a successful result that carries data opens search. A cancelled
                    // recognizer returns a result code other than RESULT_OK, and nothing happens.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        ArrayList<String> results = result.getData()
                                .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        Intent intent = new Intent(BlackPantherActivity.this, SearchActivity.class);
                        // The top recognition result goes in the same "text" extra that the search
                        // icon fills with an empty string.
                        intent.putExtra("text", results.get(0));
                        startActivity(intent);
                    }
                }
            });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Boolean.TRUE.equals treats a null isLandscape as false instead of unboxing it.
        if (Boolean.TRUE.equals(Callback.isLandscape))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        IsStatusBar.ifSupported(this);
        IsScreenshot.ifSupported(this);
        IsRTL.ifSupported(this);
        jsHelper = new JSHelper(this);
        db = AppDatabase.getDatabase(this);
        sharedPref = new SharedPref(this);
        // The listener's callbacks are empty, so this activity ignores whatever this live load
        // returns.
        new GetLive(this, 0, "-2", 1, new GetLiveListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(String success, ArrayList<ItemLive> arrayListLive) {

            }
        }).execute();
        listType = jsHelper.getTypeList();


        // The dialog blocks back and outside taps so the clear-cache progress cannot be dismissed
        // early.
        progressDialog = new NSoftsProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        // Sets a process-wide flag in Callback that other code can read to know the dashboard has
        // been opened.
        Callback.isAppOpen = true;

        // layoutMain and layoutContent are the same theme_bg view, so toggleMenu takes its reveal
        // corner and radius from one layout.
        layoutMain = findViewById(R.id.theme_bg);
        layoutButtons = findViewById(R.id.layoutButtons);
        layoutContent = findViewById(R.id.theme_bg);

        final boolean isRTL = LayoutDirectionChecker.isRTL(this);
        final View setting = findViewById(R.id.iv_settings);
        // Posting defers the measurement until after layout. Run directly in onCreate,
        // getLocationInWindow and getWidth would still report zeros.
        setting.post(new Runnable() {
            @Override
            public void run() {
                int[] location = new int[2];
                setting.getLocationInWindow(location);
                int y = location[1];
                int x = location[0];
                int iconRight = x + setting.getWidth();
                // Worked example: a window 1920 wide with the icon at x 1800 and width 60 gives
                // iconRight 1860 and a right margin of 60. The menu's right edge then lines up
                // with the icon's right edge.
                int availableSpaceOnRight = layoutMain.getWidth() - iconRight;
                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutButtons.getLayoutParams();
                // The menu's top margin is set to the icon's y in window coordinates, so the panel
                // opens level with the settings icon.
                layoutParams.topMargin = y;
                // In right-to-left layouts the icon's left edge becomes the menu's left margin,
                // mirroring the right-margin case.
                if (isRTL) {
                    layoutParams.leftMargin = x;
                } else {
                    layoutParams.rightMargin = availableSpaceOnRight;
                }
                layoutButtons.setLayoutParams(layoutParams);
            }
        });


        // The overlay is shown only while the menu is open, and tapping it closes the menu.
        findViewById(R.id.outsideclick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOpen) {
                    toggleMenu();
                }
            }
        });


        helper = new Helper(this);
        dbHelper = new DBHelper(this);
        progressDialog = new NSoftsProgressDialog(this);
        progressDialog.setCancelable(false);

        ivMic = findViewById(R.id.ivSpeak);
        ivSearch = findViewById(R.id.ivSearch);
        findViewById(R.id.lin_param).setOnClickListener(v -> toggleMenu());

        ivMic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mic never opens directly. MicDialog is shown from
                // onRequestPermissionsResult, which also runs when the permission was already
                // granted.
                ActivityCompat.requestPermissions(BlackPantherActivity.this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        REQUEST_RECORD_PERMISSION);

            }
        });

        ivSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BlackPantherActivity.this, SearchActivity.class);
                // An empty "text" extra opens search with no starting query.
                intent.putExtra("text", "");
                startActivity(intent);
            }
        });

        setListenerHome();

        // Back closes an open menu first. Only when the menu is closed does it bring up the exit
        // dialog.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (isOpen) {
                    toggleMenu();
                } else {
                    new ExitDialog(BlackPantherActivity.this);
                }
            }
        });


        // Global success flags left at "1" by loads elsewhere are turned into stored update dates
        // before the cards and statuses are drawn.
        applyCompletedUpdates();

        final List<HomeCardItem> homeCards = sharedPref.getHomeCards();

        configureHomeCards(homeCards);

        loadHomeArtwork(homeCards);

        // requestFocus returns false when no card in the row can take focus, for example when
        // every card is hidden. Focus then falls back to the search icon.
        if (!findViewById(R.id.dashboard_card_row).requestFocus(View.FOCUS_FORWARD)) {
            ivSearch.requestFocus();
        }

        // Refreshes stored account details in the background. Nothing happens when the network is
        // down.
        loadLogin();

        get_data();

        new PopupAdsDialog(this);

        new AdManagerInter(this);


        // Worked example: 30 MB plus 25 MB is 57,671,680 bytes. Integer division by 1,048,576
        // gives 55, which is above 50, so the cache is cleared. A total of 50.9 MB truncates to 50
        // and is kept.
        long totalSize = getDirSize(getCacheDir()) + getDirSize(getExternalCacheDir());
        if (totalSize / (1024 * 1024) > 50) {
            // clear_cache skips while cache_size is unset, so it is measured first.
            initializeCache();
            clear_cache();
        } else {
            System.out.println("Total size is less than or equal to 25 MB.");
        }


        // clear_cache works asynchronously, so this second measurement can still see the old size.
        // The label stays stale until onPostExecute sets "0 MB" and rebuilds the list.
        arrayList = new ArrayList<ItemSetting>();
        initializeCache();

        carouselView = findViewById(R.id.carousel);

        carouselView.setHasFixedSize(true);
        carouselView.setLayoutManager(new LinearLayoutManager(this));
        // The item list must be filled before the adapter is created from it.
        addData();
        setAdapterToListview();

    }

    /**
     * Reorders and hides the dashboard cards from the stored home-card list. When the raw setting
     * is empty it returns at once, and the layout's own order and visibility stay as they are.
     */
    private void configureHomeCards(final List<HomeCardItem> homeCards) {

        if (sharedPref.getHomeCardsRaw().isEmpty()) {
            return;
        }

        final LinearLayout cardsLayout = findViewById(R.id.dashboard_card_row);
        // Both collections are sized to the child count. cardOrder maps a view id to its sort key.
        final List<View> cardViews = new ArrayList<>(cardsLayout.getChildCount());
        final SparseIntArray cardOrder = new SparseIntArray(cardsLayout.getChildCount());

        for (int index = 0; index < cardsLayout.getChildCount(); index++) {
            final View card = cardsLayout.getChildAt(index);
            cardViews.add(card);
            // A card starts with its layout index as its sort key. A matching item replaces that
            // key with its sortOrder.
            cardOrder.put(card.getId(), index);
            // Each card's tag is its key and must be a String or null, otherwise this cast throws.
            final String key = (String) card.getTag();
            // A card with no matching item stays hidden. Only cards named in the settings and
            // enabled there are shown.
            boolean enabled = false;
            for (final HomeCardItem item : homeCards) {
                if (item.matchesKey(key)) {
                    enabled = item.isEnabled();
                    cardOrder.put(card.getId(), item.getSortOrder());
                    break;
                }
            }
            card.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }

        // The order is keyed by view id, so cards need distinct ids. The sort is stable, so cards
        // with equal keys keep their layout order. Example: live at index 0 with sortOrder 2 and
        // movies at index 1 with sortOrder 1 end up as movies, then live.
        cardViews.sort(Comparator.comparingInt(card -> cardOrder.get(card.getId())));
        for (int index = 0; index < cardViews.size(); index++) {
            final View card = cardViews.get(index);
            // A child is detached and reinserted only when it sits at the wrong index, so views
            // already in place are not touched.
            if (cardsLayout.getChildAt(index) != card) {
                cardsLayout.removeView(card);
                cardsLayout.addView(card, index);
            }
        }
    }

    /**
     * One RequestManager bound to this activity serves every card. The events card goes through
     * bindEventsCard because it also sets a title and a tint and has a built-in default. Favorites
     * and recents pass 0 instead of a bundled drawable.
     */
    private void loadHomeArtwork(final List<HomeCardItem> homeCards) {

        final RequestManager imageRequests = Glide.with(this);
        loadCardArtwork(imageRequests, homeCards, "live", R.id.dashboard_live_image,
                R.drawable.dashboard_live);
        loadCardArtwork(imageRequests, homeCards, "movies", R.id.dashboard_movies_image,
                R.drawable.dashboard_movies);
        loadCardArtwork(imageRequests, homeCards, "series", R.id.dashboard_series_image,
                R.drawable.dashboard_series);
        bindEventsCard(imageRequests, homeCards);
        loadCardArtwork(imageRequests, homeCards, "favorites",
                R.id.dashboard_favorites_image, 0);
        loadCardArtwork(imageRequests, homeCards, "recents",
                R.id.dashboard_recents_image, 0);
    }

    private void bindEventsCard(final RequestManager imageRequests, final List<HomeCardItem> homeCards) {

        final View eventsCard = findViewById(R.id.select_events);
        // Visibility was set by configureHomeCards, so a hidden events card gets no title, tint or
        // image.
        if (eventsCard.getVisibility() != View.VISIBLE) {
            return;
        }

        // Only the first item keyed "events" is used, and its enabled flag is not checked here.
        // The card's visibility already reflects it.
        for (final HomeCardItem item : homeCards) {
            if (!item.matchesKey("events")) {
                continue;
            }

            // getTitle must return non-null because it is trimmed right away. A blank title keeps
            // the layout's text and description.
            final String title = item.getTitle().trim();
            if (!title.isEmpty()) {
                ((TextView) findViewById(R.id.dashboard_events_title)).setText(title);
                eventsCard.setContentDescription(title);
            }

            final String color = item.getColor();
            if (color != null) {
                // Color.parseColor throws IllegalArgumentException on an unknown format. The
                // exception is swallowed and the icon keeps its current tint. A value such as
                // "#FF0000" parses.
                try {
                    ((ImageView) findViewById(R.id.dashboard_events_icon)).setImageTintList(
                            ColorStateList.valueOf(Color.parseColor(color.trim())));
                } catch (final IllegalArgumentException ignored) {

                }
            }

            // Returning here stops the default artwork below from replacing the configured one.
            loadCardArtwork(imageRequests, item, R.id.dashboard_events_image, 0);
            return;
        }

        // When no item is keyed "events", fixed default image and background addresses are loaded
        // with version 2 and revision 2 as the cache signature.
        final HomeCardItem defaultEvents = new HomeCardItem();
        defaultEvents.setImage("https://media.example/api/app/v1/home-cards/events/image");
        defaultEvents.setBackground("https://media.example/storage/media/8dd3c297-aebc-41d8-8589-6e026b4d6b10.webp");
        defaultEvents.setImageVersion(2);
        defaultEvents.setImageRevision(2);
        loadCardArtwork(imageRequests, defaultEvents, R.id.dashboard_events_image, 0);
    }

    /**
     * Loads artwork for the first enabled item matching the key. A disabled or missing entry
     * leaves the layout's own image untouched.
     */
    private void loadCardArtwork(final RequestManager imageRequests, final List<HomeCardItem> homeCards,
                                 final String key, final int imageId, final int defaultImage) {

        for (final HomeCardItem item : homeCards) {
            if (!item.isEnabled() || !item.matchesKey(key)) {
                continue;
            }
            loadCardArtwork(imageRequests, item, imageId, defaultImage);
            return;
        }
    }

    /**
     * Prefers the item's image and falls back to its background. When neither is an http or https
     * address, the ImageView is left untouched and not even the placeholder is applied.
     */
    private void loadCardArtwork(final RequestManager imageRequests, final HomeCardItem item, final int imageId,
                                 final int defaultImage) {

        final String imageUrl = remoteArtworkUrl(item.getImage());
        final String backgroundUrl = remoteArtworkUrl(item.getBackground());
        if (imageUrl == null && backgroundUrl == null) {
            return;
        }

        // Glide's cache key combines the URL with this signature. Example: version 2 and revision
        // 3 give "2:3", and bumping either number forces a fresh download even when the URL is
        // unchanged.
        final ObjectKey signature = new ObjectKey(item.getImageVersion() + ":" + item.getImageRevision());
        final RequestBuilder<Drawable> artworkRequest = imageRequests
                .load(imageUrl != null ? imageUrl : backgroundUrl)
                .signature(signature)
                .centerCrop()
                .placeholder(defaultImage)
                .error(defaultImage);

        // When both addresses exist and differ, the background is chained as the error request, so
        // a failed image load tries the background and then the default image.
        if (imageUrl != null && backgroundUrl != null && !backgroundUrl.equals(imageUrl)) {
            artworkRequest.error(imageRequests.load(backgroundUrl)
                    .signature(signature)
                    .centerCrop()
                    .error(defaultImage));
        }

        // The load is asynchronous. The placeholder shows until the image, the fallback or the
        // error drawable arrives.
        artworkRequest.into((ImageView) findViewById(imageId));
    }

    private static String remoteArtworkUrl(final String url) {

        if (url == null) {
            return null;
        }

        final String imageUrl = url.trim();
        return URLUtil.isHttpUrl(imageUrl) || URLUtil.isHttpsUrl(imageUrl) ? imageUrl : null;
    }

    /**
     * Recursively sums the file sizes under dir. A null dir or an unreadable listing throws inside
     * the try and counts as 0, while sizes already summed in sibling folders are kept.
     * getExternalCacheDir may return null, which this handles as 0.
     */
    private long getDirSize(File dir) {
        long size = 0;
        try {
            for (final File file : Objects.requireNonNull(dir.listFiles())) {
                if (file != null && file.isDirectory()) {
                    size += getDirSize(file);
                } else if (file != null && file.isFile()) {
                    size += file.length();
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Each target routes to this activity's onClick, so any new id added here needs a branch
     * there.
     */
    private void setListenerHome() {

        findViewById(R.id.iv_settings).setOnClickListener(this);


        findViewById(R.id.select_live).setOnClickListener(this);
        findViewById(R.id.select_events).setOnClickListener(this);
        findViewById(R.id.select_movie).setOnClickListener(this);
        findViewById(R.id.select_serials).setOnClickListener(this);

        findViewById(R.id.ll_tv_auto_renew).setOnClickListener(this);
        findViewById(R.id.ll_movie_auto_renew).setOnClickListener(this);
        findViewById(R.id.ll_series_auto_renew).setOnClickListener(this);
        findViewById(R.id.select_fav).setOnClickListener(this);
        findViewById(R.id.select_rec).setOnClickListener(this);


    }

    /**
     * A flag of "1" marks a load that finished elsewhere. It is reset to "0" before the date is
     * stored, so each completion is recorded once.
     */
    private void applyCompletedUpdates() {
        if ("1".equals(Callback.successLive)) {
            Callback.successLive = "0";
            sharedPref.setCurrentDate(Callback.TAG_TV);
        }

        if ("1".equals(Callback.successMovies)) {
            Callback.successMovies = "0";
            sharedPref.setCurrentDate(Callback.TAG_MOVIE);
        }

        if ("1".equals(Callback.successSeries)) {
            Callback.successSeries = "0";
            sharedPref.setCurrentDate(Callback.TAG_SERIES);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        final View newsBanner = findViewById(R.id.dashboard_news_banner);
        final NewsMarqueeView newsTicker = findViewById(R.id.dashboard_news_ticker);
        // The call is kept so onStop can cancel it. The banner is hidden when no headlines arrive
        // and shown otherwise.
        newsCall = AppNewsClient.fetchBannerHeadlines(headlines -> {
            newsTicker.setHeadlines(headlines);
            newsBanner.setVisibility(headlines.isEmpty() ? View.GONE : View.VISIBLE);
        });
    }

    @Override
    protected void onStop() {
        // Cancelling and clearing the call lets a later onStart start a fresh request, and a
        // repeated stop does nothing.
        if (newsCall != null) {
            newsCall.cancel();
            newsCall = null;
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The background, network icon, date and repository statuses are refreshed on every
        // resume. This keeps relative times such as "last update" current after returning from
        // another screen.
        ImageLoader.loadHomeBackground(
                findViewById(R.id.dashboard_home_background),
                sharedPref.getHomeBackground());
        showNetworkAndDate();
        for (final MediaRepository repository : MediaRepository.values()) {
            updateRepositoryStatus(repository);
        }

        final TextView userName = findViewById(R.id.tv_user_name);
        // The expiry date uses the "MMM d, yyyy" pattern. When the stored name is blank, the
        // shorter expiry-only string is used.
        if (sharedPref.isLogged()) {
            final String name = sharedPref.getAnyName().trim();
            final String expirationDate = ApplicationUtil.convertIntToDate(
                    sharedPref.getExpDate(), "MMM d, yyyy").trim();
            userName.setText(name.isEmpty()
                    ? getString(R.string.dashboard_expiry, expirationDate)
                    : getString(R.string.dashboard_account_expiry, name, expirationDate));
            userName.setVisibility(View.VISIBLE);
        } else {
            userName.setVisibility(View.GONE);
        }
    }

    /**
     * Fills one repository's status row from the date stored under its tag. The stored date must
     * be non-null because isEmpty is called on it.
     */
    private void updateRepositoryStatus(final MediaRepository repository) {
        final TextView status = findViewById(repository.statusId);
        final ImageView icon = findViewById(repository.iconId);
        final View action = findViewById(repository.actionId);
        final String lastUpdate = sharedPref.getCurrent(repository.tag);
        final String repositoryName = getString(repository.titleId);

        // While an update runs, the status reads "updating" and the icon is left alone. The early
        // return keeps the download and refresh text from overwriting it.
        if (isRepositoryUpdating(repository)) {
            status.setText(R.string.dashboard_updating_status);
            action.setContentDescription(getString(R.string.dashboard_updating, repositoryName));
            return;
        }

        final String action_name;
        // An empty date means the repository has never been downloaded, so the row offers a
        // download. Otherwise it offers a refresh and shows the time since the last update.
        if (lastUpdate.isEmpty()) {
            action_name = getString(R.string.dashboard_download, repositoryName);
            status.setText(R.string.dashboard_download_status);
        } else {
            action_name = getString(R.string.dashboard_refresh, repositoryName);
            status.setText(getString(R.string.last_update) + " "
                    + ApplicationUtil.calculateTimeSpan(lastUpdate, this));
        }
        icon.setImageResource(lastUpdate.isEmpty()
                ? R.drawable.ic_file_download
                : R.drawable.ic_autorenew);
        // The content description joins the action and the status text, so accessibility services
        // read both.
        action.setContentDescription(
                getString(R.string.dashboard_action_status, action_name, status.getText()));
    }


    /**
     * The auto-renew buttons always start a load. A content card opens its list only when its
     * repository has a stored date, and otherwise starts the first download.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_settings) {
            startActivity(new Intent(this, SettingActivity.class));

        } else if (id == R.id.ll_tv_auto_renew) {
            if (checkPermission()) {
                getLive();
            } else {
                requestPermission(REQUEST_WRITE_STORAGE);
            }
        } else if (id == R.id.ll_movie_auto_renew) {
            if (checkPermission()) {
                getMovies();
            } else {
                requestPermission(REQUEST_WRITE_STORAGE_MOVIE);
            }
        } else if (id == R.id.ll_series_auto_renew) {
            if (checkPermission()) {
                getSeries();
            } else {
                requestPermission(REQUEST_WRITE_STORAGE_SERIE);
            }
        } else if (id == R.id.select_events) {
            startActivity(new Intent(this, MatchCategoriesActivity.class));

        } else if (id == R.id.select_fav) {
            Intent intent = new Intent(this, FavoriteActivity.class);
            intent.putExtra("type", "favorite");
            startActivity(intent);

        } else if (id == R.id.select_live) {
            // A tap is ignored while this repository is updating, so a list cannot open over
            // half-loaded data.
            if (isRepositoryUpdating(MediaRepository.LIVE)) {
                return;
            }
            if (sharedPref.getCurrent(Callback.TAG_TV).isEmpty()) {
                if (checkPermission()) {
                    getLive();
                } else {
                    requestPermission(REQUEST_WRITE_STORAGE);
                }
            } else {
                listType = jsHelper.getTypeList();
                Class<?> activityClass = LiveTvActivity.class;
                // The live card also requires getPlayer() to be at most 0 before it picks the
                // carousel. Movies and series check only listType. Example: listType 2 with player
                // 1 opens LiveTvActivity but MovieActivityCarousel.
                if (jsHelper.getPlayer() <= 0) {
                    if (listType == 0 || listType == 2) {
                        activityClass = LiveTvActivityCarousel.class;
                    }
                }
                Intent intent = new Intent(this, activityClass);
                startActivity(intent);
            }

        } else if (id == R.id.select_movie) {
            if (isRepositoryUpdating(MediaRepository.MOVIES)) {
                return;
            }
            if (sharedPref.getCurrent(Callback.TAG_MOVIE).isEmpty()) {
                if (checkPermission()) {
                    getMovies();
                } else {
                    requestPermission(REQUEST_WRITE_STORAGE_MOVIE);
                }
            } else {
                listType = jsHelper.getTypeList();
                Class<?> activityClass = MovieActivity.class;
                if (listType == 0 || listType == 2) {
                    activityClass = MovieActivityCarousel.class;
                }
                Intent intent = new Intent(this, activityClass);
                startActivity(intent);
            }

        } else if (id == R.id.select_serials) {
            if (isRepositoryUpdating(MediaRepository.SERIES)) {
                return;
            }
            if (sharedPref.getCurrent(Callback.TAG_SERIES).isEmpty()) {
                if (checkPermission()) {
                    getSeries();
                } else {
                    requestPermission(REQUEST_WRITE_STORAGE_SERIE);
                }
            } else {
                listType = jsHelper.getTypeList();
                Class<?> activityClass = SeriesActivity.class;
                if (listType == 0 || listType == 2) {
                    activityClass = SeriesActivityCarousel.class;
                }
                Intent intent = new Intent(this, activityClass);
                startActivity(intent);
            }

        } else if (id == R.id.select_rec) {
            Intent intent = new Intent(this, FavoriteActivity.class);
            intent.putExtra("type", "recent");
            startActivity(intent);

        }
    }

    /**
     * Checks only WRITE_EXTERNAL_STORAGE. The three loads share this check.
     */
    private boolean checkPermission() {
        return ActivityCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission(int code) {
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                code);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial still starts the load on Android 10 (Q) and later. Only older versions stop
        // with a toast.
        if (requestCode == REQUEST_WRITE_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getLive();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    getLive();
                } else {
                    Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
                }
            }
        }


        if (requestCode == REQUEST_WRITE_STORAGE_MOVIE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getMovies();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    getMovies();
                } else {
                    Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
                }
            }
        }

        // MicDialog opens only on a grant, whether the user granted just now or earlier.
        if(requestCode == REQUEST_RECORD_PERMISSION){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new MicDialog(this).show();
            } else {
                Toast.makeText(this, "Permission Denied!", Toast.LENGTH_SHORT).show();
            }
        }
        if (requestCode == REQUEST_WRITE_STORAGE_SERIE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getSeries();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    getSeries();
                } else {
                    Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show();
                }
            }
        }


    }

    /**
     * A logged-in user gets a cleared task and an empty "from" extra. Otherwise "from" is "app".
     * This screen finishes in both cases.
     */
    private void sign_out() {
        Intent intent = new Intent(this, UsersListActivity.class);
        if (sharedPref.isLogged()) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("from", "");
            Toast.makeText(this, getString(R.string.logout_success), Toast.LENGTH_SHORT).show();
        } else {
            intent.putExtra("from", "app");
        }
        startActivity(intent);
        finish();
    }

    /**
     * Runs only with a network connection. On success "1", every returned account field is stored
     * and the user is marked logged in.
     */
    private void loadLogin() {
        if (helper.isNetworkAvailable()) {
            LoadLogin loadLogin = new LoadLogin(new LoginListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onEnd(String success, String username, String password, String message, int auth, String status, String exp_date, String is_trial, String active_cons, String created_at, String max_connections, boolean xui, String version, int revision, String url, String port, String https_port, String server_protocol, String rtmp_port, int timestamp_now, String time_now, String timezone, String id, String output_format) {
                    // success must be non-null because equals is called on it. Any value other
                    // than "1" leaves stored details unchanged.
                    if (success.equals("1")) {
                        sharedPref.setLoginDetails(username, password, message, auth, status, exp_date, is_trial,
                                active_cons, created_at, max_connections, xui, version, revision,
                                url, port, https_port, server_protocol, rtmp_port, timestamp_now, time_now,
                                timezone, id, output_format);
                        sharedPref.setIsLogged(true);
                    }
                }
            }, sharedPref.getServerURL(), sharedPref.getUserId(), helper.getAPIRequestLogin(sharedPref.getUserName(), sharedPref.getPassword()));
            loadLogin.execute();
        }
    }

    private void showNetworkAndDate() {
        final ImageView iv_wifi = findViewById(R.id.iv_wifi);
        final boolean isConnected = NetworkUtils.isConnected(this);
        // Ethernet is checked only once a connection exists, so a disconnected device always shows
        // the wifi-off icon.
        final boolean isConnectedEthernet = isConnected && NetworkUtils.isConnectedEthernet(this);
        if (isConnectedEthernet) {
            iv_wifi.setImageResource(R.drawable.ic_ethernet);
        } else {
            iv_wifi.setImageResource(isConnected ? R.drawable.ic_wifi : R.drawable.ic_wifi_off);
        }
        iv_wifi.setContentDescription(getString(isConnected
                ? R.string.dashboard_connected
                : R.string.err_internet_not_connected));

        try {
            TextView iv_app_date = findViewById(R.id.iv_app_date);
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy");
            Calendar cal = Calendar.getInstance();
            Date date = cal.getTime();
            iv_app_date.setText(formatter.format(date));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Opens or closes the settings panel with a 500 ms circular reveal anchored at the top corner
     * on the layout's end side. While the panel is open, the dashboard views are disabled and the
     * panel's views are enabled.
     */
    private void toggleMenu() {


        if (!isOpen) {
            int x = LayoutDirectionChecker.isRTL(this) ? layoutContent.getLeft() : layoutContent.getRight();
            int y = layoutContent.getTop();
            int startRadius = 0;
            // The reveal grows from 0 to the larger side of the main layout. Example: on 1920 by
            // 1080 it ends at radius 1920, which covers the panel.
            int endRadius = Math.max(layoutMain.getWidth(), layoutMain.getHeight());

            Animator anim = ViewAnimationUtils.createCircularReveal(layoutButtons, x, y, startRadius, endRadius);
            anim.setDuration(500);
            // The panel must be visible before the animation starts, or the reveal has nothing to
            // draw.
            layoutButtons.setVisibility(View.VISIBLE);
            anim.start();

            layoutButtons.requestFocus();
            // This request comes second, so the menu list ends up holding focus.
            carouselView.requestFocus();
            isOpen = true;

            // The main tree is disabled before the panel is re-enabled. If the panel sits inside
            // layoutMain, it therefore ends up enabled.
            setEnabledAllViews(layoutMain, false);
            setEnabledAllViews(layoutButtons, true);
            findViewById(R.id.outsideclick).setVisibility(View.VISIBLE);
            findViewById(R.id.outsideclick).setEnabled(true);

        } else {


            // Closing shrinks from the panel's own top corner, starting at the larger side of the
            // content layout.
            int x = LayoutDirectionChecker.isRTL(this) ? layoutButtons.getLeft() : layoutButtons.getRight();

            int y = layoutButtons.getTop();
            int startRadius = Math.max(layoutContent.getWidth(), layoutContent.getHeight());
            int endRadius = 0;
            Animator anim = ViewAnimationUtils.createCircularReveal(layoutButtons, x, y, startRadius, endRadius);


            anim.setDuration(500);

            // On close, the menu is hidden only when the shrink finishes, otherwise the animation
            // would not be visible. isOpen flips immediately, so a tap during the animation opens
            // the menu again, and the menu then stays shown.
            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (!isOpen) {
                        layoutButtons.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });


            anim.start();

            // Input is restored at once, but the panel stays visible until the shrink animation
            // ends.
            setEnabledAllViews(layoutMain, true);
            setEnabledAllViews(layoutButtons, false);
            findViewById(R.id.outsideclick).setVisibility(View.GONE);

            isOpen = false;
            // Focus returns to the settings icon that opened the menu.
            findViewById(R.id.iv_settings).requestFocus();

        }

    }

    /**
     * Sets the enabled state on every descendant, depth first. The group passed in keeps its own
     * state.
     */
    public void setEnabledAllViews(ViewGroup viewGroup, boolean isEnable) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            child.setEnabled(isEnable);
            if (child instanceof ViewGroup) {
                setEnabledAllViews((ViewGroup) child, isEnable);
            }
        }
    }

    /**
     * Nothing starts when beginRepositoryUpdate refuses, either because an update is already
     * running or the device is offline.
     */
    private void getSeries() {
        if (beginRepositoryUpdate(MediaRepository.SERIES)) {
            new LoadSeries(this, repositoryUpdateListener(MediaRepository.SERIES)).execute();
        }
    }

    private void getMovies() {
        if (beginRepositoryUpdate(MediaRepository.MOVIES)) {
            new LoadMovies(this, repositoryUpdateListener(MediaRepository.MOVIES)).execute();
        }
    }

    private void getLive() {
        if (beginRepositoryUpdate(MediaRepository.LIVE)) {
            // The live loader has its own listener type. onCancel passes its message as the toast
            // text instead of the default failure string.
            new LoadLive(this, new LiveListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onEnd(String success) {
                    finishRepositoryUpdate(MediaRepository.LIVE,
                            "1".equals(success), null);
                }

                @Override
                public void onCancel(String message) {
                    finishRepositoryUpdate(MediaRepository.LIVE, false, message);
                }
            }).execute();
        }
    }

    /**
     * Shows the progress bar before updating the status row. That order makes
     * updateRepositoryStatus see the update as running and display "updating".
     */
    private boolean beginRepositoryUpdate(final MediaRepository repository) {
        if (isRepositoryUpdating(repository)) {
            return false;
        }
        if (!NetworkUtils.isConnected(this)) {
            Toast.makeText(this, R.string.err_internet_not_connected,
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        findViewById(repository.progressId).setVisibility(View.VISIBLE);
        updateRepositoryStatus(repository);
        return true;
    }

    /**
     * The progress bar's visibility is the only record of a running update. Anything that hides it
     * also ends the "updating" state.
     */
    private boolean isRepositoryUpdating(final MediaRepository repository) {
        return findViewById(repository.progressId).getVisibility() == View.VISIBLE;
    }

    /**
     * Maps the loader's "1" to success. Any other value counts as failure with no message.
     */
    private SuccessListener repositoryUpdateListener(final MediaRepository repository) {
        return new SuccessListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onEnd(final String success) {
                finishRepositoryUpdate(repository,
                        "1".equals(success), null);
            }
        };
    }

    /**
     * The stored date is written, or cleared on failure, before the lifecycle check. The result
     * therefore persists even when this screen is finishing or destroyed.
     */
    private void finishRepositoryUpdate(final MediaRepository repository, final boolean succeeded,
                                        final String message) {

        if (succeeded) {
            sharedPref.setCurrentDate(repository.tag);
        } else {
            sharedPref.setCurrentDateEmpty(repository.tag);
        }

        if (isFinishing() || isDestroyed()) {
            return;
        }

        findViewById(repository.progressId).setVisibility(View.GONE);
        updateRepositoryStatus(repository);
        final View actionView = findViewById(repository.actionId);
        // After a success, focus moves up from the action button to the view above it, but only
        // when the button had focus.
        if (succeeded && actionView.isFocused()) {
            final View statusView = actionView.focusSearch(View.FOCUS_UP);
            if (statusView != null) {
                statusView.requestFocus();
            }
        }

        // An explicit message wins over the default strings. Example: onCancel("") clears the date
        // and shows no toast, because the feedback is empty.
        final String feedback = message != null
                ? message
                : getString(succeeded ? R.string.added_success : R.string.err_server_not_connected);
        if (!feedback.isEmpty()) {
            Toast.makeText(this, feedback, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }

    @Override
    public void onDestroy() {
        // Closing DBHelper is wrapped in a try, so a failure there still reaches super.onDestroy.
        try {
            dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * The request in flight for news headlines. It is set in onStart and cancelled in onStop.
     */
    private Call newsCall;

    private void get_data() {
        String macAddr = ApplicationUtil.getMacAddr(this);
        // Colons are removed and the first six hex digits, the first three octets, are passed to
        // hexToDecimal. The address needs at least six characters left, or substring throws.
        String s = macAddr.replaceAll(":", "");
        String substring = s.substring(0, 6);
        String decimal = "" + ApplicationUtil.hexToDecimal(substring);

        final RequestBody body = sharedPref.getAPIRequestLogin(macAddr, decimal, "1", "19");
        LoadServerCheck loadServerCheck = new LoadServerCheck(this, body, new SuccessListener() {
            @Override
            public void onStart() {
                Log.d("UsersListActivity", "start");

            }

            @Override
            public void onEnd(String success) {
                // An empty response is ignored. Any other string is logged and parsed as JSON into
                // ServerResult.
                if (!success.equals("")) {
                    //Log result
                    Log.d("serverResult", success);
                    ServerResult serverResult = new Gson().fromJson(success.toString(), ServerResult.class);
                    // A status of -1 skips the expiry check.
                    if (serverResult.getStatus() != -1) {
                        @SuppressLint("SimpleDateFormat")
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        try {
                            Date expirationDate = format.parse(serverResult.getExipiredAt());
                            Date todayDate = Calendar.getInstance().getTime();
                            long diff = expirationDate.getTime() - todayDate.getTime();
                            // Integer division truncates toward zero. Example: 29.9 days left
                            // gives 29, and an expiry 2.5 days ago gives -2. Both are below 30, so
                            // the warning shows with that count.
                            long diffInDays = diff / (1000 * 60 * 60 * 24);
                            if (diffInDays < 30) {
                                TextView tv_exp_app = findViewById(R.id.tv_exp_app);
                                tv_exp_app.setText(getResources().getString(R.string.app_expired) + " " + diffInDays + " " + getResources().getString(R.string.days));
                                tv_exp_app.setVisibility(View.VISIBLE);
                            }


                        } catch (Exception e) {

                        }

                    }

                }
            }
        });
        loadServerCheck.execute();
    }


    private void setAdapterToListview() {
        // The adapter reports the clicked position, and onMenuItemClick maps it to an action.
        adapter = new AdapterSetting(this, arrayList, (obj, position) -> onMenuItemClick(position));
        carouselView.setAdapter(adapter);
        carouselView.setClipChildren(false);
        carouselView.scrollToPosition(0);
    }


    private static final int REQUEST_CODE_SETTINGS = 0;

    /**
     * Counts a device as a TV when it declares either the television or the leanback feature.
     */
    public boolean isAndroidTV(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
                || packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    public void openSettings(Context context) {
        Intent intent;
        if (isAndroidTV(context)) {
            // إذا كان الجهاز Android TV
            intent = new Intent(Settings.ACTION_SETTINGS);
        } else {
            // إذا كان الجهاز ليس Android TV
            intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        }

        // When no installed activity handles the settings action, nothing is launched and no
        // exception is raised.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    private void onMenuItemClick(int position) {

        // The menu closes before any action runs, so a screen or dialog opens over the dashboard,
        // not over the panel.
        toggleMenu();
        switch (position) {
            case 0:
                try {
                    openSettings(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 1:
                try {
                    startActivity(new Intent(this, NotificationsActivity.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 2:
                try {
                    clear_cache();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 3:
                try {
                    startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), REQUEST_CODE_SETTINGS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 4:
                try {
                    startActivity(new Intent(this, ProfileActivity.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 5:
                try {
                    // Position 5 is the sixth entry added in addData, the list_users label, and it
                    // runs sign_out.
                    sign_out();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 6:
                try {
                    startActivity(new Intent(this, NetworkSpeedActivity.class));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 7:
                try {
                    startActivityForResult(new Intent(Settings.ACTION_SETTINGS), REQUEST_CODE_SETTINGS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 8:
                try {
                    parentalFn();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 9:
                try {

                    new ListTypeDialog(this, () -> new Handler().postDelayed(() -> {

                    }, 0));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 10:
                try {
                    // After the language dialog reports back, this waits 200 ms, starts the splash
                    // screen in a cleared task and ends the process.
                    new LanguageDialog(this, () -> new Handler().postDelayed(() -> {
                        Intent intent = new Intent(this, SplashActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        Runtime.getRuntime().exit(0);
                    }, 200));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 11:
                try {

                    startActivity(new Intent(this, RegistrationActivity.class));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 12:
                try {
                    new PLayerDialog(this, () -> new Handler().postDelayed(() -> {

                    }, 0));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }


    /**
     * Runs the parental lookup on AsyncTask's background executor and returns to the UI thread to
     * show a popup. A stored non-empty password asks for it, and anything else offers to create
     * one. An empty user id does nothing.
     */
    private void parentalFn() {
        String userid = sharedPref.getUserId();
        if (!userid.equals("")) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    Parental parental = db.parentalDao().getParentalByUserId(userid);
                    if (parental != null && !parental.getPassword().equals("")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                passwordConfirmationPopUp(BlackPantherActivity.this, parental.getPassword());
                            }
                        });

                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showCreatePasswordPopup(BlackPantherActivity.this, 0, "");
                            }
                        });

                    }


                }
            });
        }
    }


    /**
     * Entry order is the contract with onMenuItemClick, which switches on position 0 to 12. The ids run
     * 1..5, 12, 6..11, 13, so they do not match positions. The list is cleared first because
     * clear_cache calls this again to refresh the cache-size label.
     */
    private void addData() {
        if (!arrayList.isEmpty()) {
            arrayList.clear();
        }
        arrayList.add(new ItemSetting("1", getString(R.string.wifi_setting), "", R.drawable.ic_wifi));
        arrayList.add(new ItemSetting("2", getString(R.string.notifications), "", R.drawable.ic_round_notifications));
        // cache_size is set by initializeCache before the first addData call. clear_cache passes
        // "0 MB" when it rebuilds the list.
        arrayList.add(new ItemSetting("3", getString(R.string.clear_cache), cache_size, R.drawable.ic_clean_code));
        arrayList.add(new ItemSetting("4", getString(R.string.date_time), "", R.drawable.ic_timer));
        arrayList.add(new ItemSetting("5", getString(R.string.profile), "", R.drawable.ic_outline_person));
        arrayList.add(new ItemSetting("12", getString(R.string.list_users), "", R.drawable.ic_people));
        arrayList.add(new ItemSetting("6", getString(R.string.speed_test), "", R.drawable.ic_speed));
        arrayList.add(new ItemSetting("7", getString(R.string.device_settings), "", R.drawable.ic_player_setting));
        arrayList.add(new ItemSetting("8", getString(R.string.control_parental), "", R.drawable.lock));
        arrayList.add(new ItemSetting("9", getString(R.string.list_type), "", R.drawable.ic_grid_view));
        arrayList.add(new ItemSetting("10", getString(R.string.language), "", R.drawable.language));
        arrayList.add(new ItemSetting("11", getString(R.string.infoapp), "", R.drawable.info));
        arrayList.add(new ItemSetting("13", getString(R.string.switch_player), "", R.drawable.ic_play));
    }


    /**
     * Measures both cache directories with getDirSize and stores the readable total used by the
     * menu label and by clear_cache's skip check.
     */
    private void initializeCache() {
        long cacheSize = getDirSize(getCacheDir());
        cacheSize = cacheSize + getDirSize(getExternalCacheDir());
        cache_size = ApplicationUtil.readableFileSize(cacheSize);
    }


    /**
     * Shows a full-screen focusable popup that checks the entered password against the stored one.
     * Parental controls open only on an exact, case-sensitive match.
     */
    private void passwordConfirmationPopUp(final BlackPantherActivity context, final String passwordDB) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.view_password_verification, null);
        // passwordPopUp is shared with showCreatePasswordPopup and always holds the most recently shown
        // popup.
        passwordPopUp = new PopupWindow(context);
        passwordPopUp.setContentView(layout);
        passwordPopUp.setWidth(RelativeLayout.LayoutParams.MATCH_PARENT);
        passwordPopUp.setHeight(RelativeLayout.LayoutParams.MATCH_PARENT);
        passwordPopUp.setFocusable(true);
        passwordPopUp.setBackgroundDrawable(new BitmapDrawable());
        passwordPopUp.showAtLocation(layout, Gravity.CENTER, 0, 0);
        //InitUI
        Button bt_save_password = layout.findViewById(R.id.bt_save_password);
        Button bt_close = layout.findViewById(R.id.bt_close);
        EditText passwordET = layout.findViewById(R.id.et_password);

        final String[] password = new String[1];

        bt_save_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // An empty field shows a toast and stops here. A mismatch clears the field for
                // another try.
                if (fieldsCheck())
                    passwordValidation(comparePassword(passwordDB));
            }

            private void passwordValidation(boolean passwordsMatch) {
                if (passwordsMatch) {
                    passwordPopUp.dismiss();
                    openParentalControl();
                } else {
                    if (context != null)
                        Toast.makeText(context, "Invalid Password, Please try again", Toast.LENGTH_LONG).show();
                    passwordET.getText().clear();
                }
            }

            private boolean fieldsCheck() {
                password[0] = String.valueOf(passwordET.getText());

                if (password != null && password[0].equals("")) {
                    Toast.makeText(context, "Please fill your Password", Toast.LENGTH_LONG).show();
                    return false;
                } else {
                    return password != null && !password[0].equals("");
                }
            }

            private boolean comparePassword(String passwordDB) {
                password[0] = String.valueOf(passwordET.getText());
                // Both values must be non-empty and equal. An empty stored password never matches.
                if (password[0] != null && !password[0].equals("") && !password[0].isEmpty() && passwordDB != null && !passwordDB.isEmpty() && !passwordDB.equals("") && password[0].equals(passwordDB)) {
                    return true;
                } else {
                    return false;
                }
            }

            private void openParentalControl() {
                Intent intent = new Intent(context, ParentalControlActivity.class);
                startActivity(intent);
            }
        });


        /*close*/
        bt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordPopUp.dismiss();
            }
        });
    }


    /**
     * Shows a full-screen popup that asks for a new parental password twice. Matching entries are
     * inserted for the current user id off the UI thread, and then ParentalControlActivity opens.
     */
    private void showCreatePasswordPopup(final Activity context, int status, final String iduser) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.view_password_prompt, null);
        passwordPopUp = new PopupWindow(context);
        passwordPopUp.setContentView(layout);
        passwordPopUp.setWidth(RelativeLayout.LayoutParams.MATCH_PARENT);
        passwordPopUp.setHeight(RelativeLayout.LayoutParams.MATCH_PARENT);
        passwordPopUp.setFocusable(true);
        passwordPopUp.setBackgroundDrawable(new BitmapDrawable());
        passwordPopUp.showAtLocation(layout, Gravity.CENTER, 0, 0);
        //InitUI
        Button bt_save_password = layout.findViewById(R.id.bt_save_password);
        Button bt_close = layout.findViewById(R.id.bt_close);
        EditText passwordET = layout.findViewById(R.id.tv_password);
        EditText confirmPasswordET = layout.findViewById(R.id.tv_confirm_password);

        final String[] password = new String[1];
        final String[] confirmPassword = new String[1];
        bt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordPopUp.dismiss();
            }
        });
        bt_save_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                if (fieldsCheck())
                    setPassword(comparePassword());
            }

            private boolean fieldsCheck() {
                password[0] = String.valueOf(passwordET.getText());
                confirmPassword[0] = String.valueOf(confirmPasswordET.getText());

                // Checks run in order: an empty password is reported first, and an empty
                // confirmation only when the password was filled.
                if (password != null && password[0].equals("")) {
                    Toast.makeText(context, context.getResources().getString(R.string.fill_password), Toast.LENGTH_LONG).show();
                    return false;
                } else if (password != null && !password[0].equals("") && confirmPassword != null && confirmPassword[0].equals("")) {
                    Toast.makeText(context, context.getResources().getString(R.string.fill_confirm_password), Toast.LENGTH_LONG).show();
                    return false;
                } else {
                    return password != null && confirmPassword != null && !password[0].equals("") && !confirmPassword[0].equals("");
                }
            }

            private void setPassword(boolean passwordsMatch) {
                if (passwordsMatch) {
                    passwordPopUp.dismiss();
                    // The user id is read on the UI thread before the background insert starts.
                    @SuppressLint("RestrictedApi") String userId = sharedPref.getUserId();
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            Parental parental = new Parental(userId, password[0]);
                            db.parentalDao().insert(parental);
                            // The toast and the screen switch wait until the insert has returned,
                            // so ParentalControlActivity opens after the password is written.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(BlackPantherActivity.this, "updated", Toast.LENGTH_SHORT).show();
                                    openParentalControl();
                                }
                            });
                        }
                    });
                } else {
                    if (context != null)
                        Toast.makeText(context, context.getResources().getString(R.string.password_not_matched), Toast.LENGTH_LONG).show();
                    passwordET.getText().clear();
                    confirmPasswordET.getText().clear();
                }
            }

            private boolean comparePassword() {
                password[0] = String.valueOf(passwordET.getText());
                confirmPassword[0] = String.valueOf(confirmPasswordET.getText());
                if (password != null && !password[0].equals("") && confirmPassword != null && !confirmPassword[0].equals("") && password[0].equals(confirmPassword[0])) {
                    return true;
                } else {
                    return false;
                }
            }

            private void openParentalControl() {
                Intent intent = new Intent(context, ParentalControlActivity.class);
                startActivity(intent);
            }
        });


    }


    /**
     * Skips when the size was never measured or already reads "0 MB". Otherwise it deletes both
     * cache directories in the background behind the blocking progress dialog.
     */
    private void clear_cache() {
        if (cache_size != null && !cache_size.equals("0 MB")) {

            new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {
                    progressDialog.show();
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        File cacheDir = getCacheDir();
                        File externalCacheDir = getExternalCacheDir();

                        if (cacheDir != null) {
                            // FileUtils.deleteQuietly removes the directory and everything in it
                            // and returns false instead of throwing when something cannot be
                            // deleted.
                            FileUtils.deleteQuietly(cacheDir);
                        }
                        if (externalCacheDir != null) {
                            FileUtils.deleteQuietly(externalCacheDir);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    progressDialog.dismiss();
                    // The label is set to "0 MB" without measuring again, and the menu is rebuilt
                    // and redrawn from addData.
                    cache_size = "0 MB";
                    addData();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    super.onPostExecute(result);
                }
            }.execute();

        }
    }


    /**
     * Returns the dashboard layout that supplies every view id this activity looks up.
     */
    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_ui_black_panther;
    }

    /**
     * Binds each repository to its SharedPref tag, its title string and the ids of its progress
     * bar, action button, icon and status text. Update code can then handle all three through one
     * path.
     */
    private enum MediaRepository {
        LIVE(Callback.TAG_TV, R.string.live_tv_home, R.id.pb_live_tv,
                R.id.ll_tv_auto_renew, R.id.iv_tv_auto_renew, R.id.tv_tv_auto_renew),
        MOVIES(Callback.TAG_MOVIE, R.string.movies_home, R.id.pb_movie,
                R.id.ll_movie_auto_renew, R.id.iv_movie_auto_renew, R.id.tv_movie_auto_renew),
        SERIES(Callback.TAG_SERIES, R.string.series_home, R.id.pb_serials,
                R.id.ll_series_auto_renew, R.id.iv_series_auto_renew, R.id.tv_series_auto_renew);

        final String tag;
        final int titleId;
        /**
         * This bar's visibility doubles as the repository's "updating" flag, as read by
         * isRepositoryUpdating.
         */
        final int progressId;
        final int actionId;
        final int iconId;
        final int statusId;

        MediaRepository(final String tag, final int titleId, final int progressId,
                        final int actionId, final int iconId, final int statusId) {
            this.tag = tag;
            this.titleId = titleId;
            this.progressId = progressId;
            this.actionId = actionId;
            this.iconId = iconId;
            this.statusId = statusId;
        }
    }

}
