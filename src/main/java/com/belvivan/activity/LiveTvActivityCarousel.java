/*
 * Shows live TV categories in a cover-flow carousel and a grid of channels for one category.
 * onCreate wires the views and posts getDataCat, which fetches categories, puts Favourite and
 * Recent entries in front and builds the carousel. Picking a carousel item opens
 * PlayerLiveActivity for that category. Channel pages come from GetLive through getData. The
 * grid's endless-scroll listener and recreate_data both call getData, and they share page, isOver,
 * isLoading and isScroll to decide whether to append to the grid or rebuild it. On a focused
 * carousel container, D-pad left and right move the carousel and a click opens the centre item.
 */
package com.belvivan.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.Util.AdManagerInter;
import com.belvivan.Util.AppCompat;
import com.belvivan.Util.AppCompatActivity;
import com.belvivan.Util.ApplicationUtil;
import com.belvivan.Util.SharedPref;
import com.belvivan.Util.helper.JSHelper;
import com.belvivan.Util.recycler.EndlessRecyclerViewScrollListener;
import com.belvivan.adapter.AdapterCategoryCarousel;
import com.belvivan.adapter.AdapterLiveTV;
import com.belvivan.asyncTask.GetCategory;
import com.belvivan.asyncTask.GetLive;
import com.belvivan.callback.Callback;
import com.belvivan.database.Category;
import com.belvivan.dialog.FilterDialog;
import com.belvivan.dialog.MicDialog;
import com.belvivan.ifSupported.IsRTL;
import com.belvivan.ifSupported.IsScreenshot;
import com.belvivan.ifSupported.IsStatusBar;
import com.belvivan.interfaces.GetCategoryListener;
import com.belvivan.interfaces.GetLiveListener;
import com.belvivan.item.live.ItemLive;
import com.belvivan.view.NSoftsProgressDialog;
import com.bumptech.glide.Glide;
import com.gtomato.android.ui.transformer.CoverFlowViewTransformer;
import com.gtomato.android.ui.widget.CarouselView;

import java.util.ArrayList;

public class LiveTvActivityCarousel extends AppCompatActivity {

    private ArrayList<ItemLive> arrayList;
    private AdapterLiveTV adapter;
    private NSoftsProgressDialog progressDialog;
    private RecyclerView rv;
    private ProgressBar pb;
    private FrameLayout frameLayout;
    private int flag = 0;
    /**
     * isOver stops further page loads once a page comes back empty or a reload is pending.
     * isLoading blocks overlapping scroll loads. isScroll tells setAdapterToListview to notify the
     * existing adapter instead of building a new one.
     */
    private Boolean isOver = false, isScroll = false, isLoading = false;
    /**
     * Next page number sent to GetLive; it starts at 1 and goes up only after a non-empty page
     * arrives.
     */
    private int page = 1;
    private GetLive loadLive;
    private Boolean isTvBox;
    private JSHelper jsHelper;
    private RecyclerView rv_cat;
    private AdapterCategoryCarousel adapter_category;
    private ArrayList<Category> arrayListCat;
    /**
     * Category id sent with each channel request; it stays "0" until categories load, then becomes
     * the first fetched category's id.
     */
    private String cat_id = "0";
    private static final int REQUEST_RECORD_PERMISSION = 100;
    private Boolean is_fav = false;
    /**
     * Index into arrayListCat that the filter dialog reloads with; it is 1 until the carousel is
     * built, then 2, the first fetched category after the Favourite and Recent entries.
     */
    private int pos = 1;
    CarouselView carouselView;
    ImageView background;
    RelativeLayout carouselContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Callback.isLandscape is a Boolean that may be null, so Boolean.TRUE.equals treats null
        // as false instead of unboxing it.
        if (Boolean.TRUE.equals(Callback.isLandscape)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        IsStatusBar.ifSupported(this);
        IsScreenshot.ifSupported(this);
        IsRTL.ifSupported(this);
        setContentView(R.layout.activity_live_tv_carousel);
        isTvBox = ApplicationUtil.isTvBox(this);
        background = this.findViewById(R.id.background);
        carouselView = findViewById(R.id.carousel);
        carouselContainer = findViewById(R.id.carousel_container);
        jsHelper = new JSHelper(this);
        flag = jsHelper.getTypeList();
        SharedPref sharedPref = new SharedPref(this);
        // The background falls back from the live card setting to the home background, then to a
        // built-in default image.
        Glide.with(this).load(sharedPref.getHomeCardBackground("live", sharedPref.getHomeBackground("https://upload.media.example/lives.jpg"))).centerCrop().into(background);
        findViewById(R.id.theme_bg).setBackgroundResource(ApplicationUtil.openThemeBg(this));
        findViewById(R.id.iv_back_page).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.iv_mic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the microphone permission is asked for here; the voice dialog opens from
                // onRequestPermissionsResult once the permission is granted.
                ActivityCompat.requestPermissions(LiveTvActivityCarousel.this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_PERMISSION);
            }
        });

        findViewById(R.id.iv_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent search = new Intent(LiveTvActivityCarousel.this, SearchActivity.class);
                search.putExtra("text", "");
                // The voice-result path below sends the same type "1", but with the recognised
                // text instead of an empty one.
                search.putExtra("type", "1");
                startActivity(search);
            }
        });

        new AdManagerInter(this);

        // Clicking the container opens the category at the carousel's current position. The guard
        // covers the time before categories arrive and the case where none loaded.
        carouselContainer.setOnClickListener(v -> {
            if (hasCarouselCategories()) {
                adapter_category.clickCategoryAt(carouselView.getCurrentAdapterPosition());
            }
        });
        // The container takes focus so the D-pad handling in onKeyDown applies right away.
        carouselContainer.requestFocus();
        progressDialog = new NSoftsProgressDialog(this);
        progressDialog.setCancelable(false);
        arrayList = new ArrayList<>();
        arrayListCat = new ArrayList<>();

        TextView tvPageTitle = findViewById(R.id.tv_page_title);
        if (tvPageTitle != null) {
            tvPageTitle.setVisibility(View.GONE);
        }
        pb = findViewById(R.id.pb);
        frameLayout = findViewById(R.id.fl_empty);

        rv = findViewById(R.id.rv);
        final GridLayoutManager layoutManager = new GridLayoutManager(LiveTvActivityCarousel.this, 1);
        layoutManager.setSpanCount(5);
        rv.setLayoutManager(layoutManager);
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.setHasFixedSize(true);
        // Loads the next channel page as the grid nears its end.
        rv.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The listener's own page argument is ignored and the field page is used.
                // isLoading is set before posting, so repeated scroll callbacks cannot start a
                // second request before getData runs.
                if (Boolean.FALSE.equals(isOver) && Boolean.FALSE.equals(isLoading)) {
                    isLoading = true;
                    new Handler().postDelayed(() -> {
                        // isScroll makes setAdapterToListview notify the current adapter rather
                        // than replace it and reset the grid.
                        isScroll = true;
                        getData();
                    }, 0);
                }
            }
        });

        rv_cat = findViewById(R.id.rv_cat);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rv_cat.setLayoutManager(mLayoutManager);
        rv_cat.setItemAnimator(new DefaultItemAnimator());
        rv_cat.setHasFixedSize(true);

        // After the filter dialog confirms, channels reload from page 1 for the category at pos.
        findViewById(R.id.iv_filter).setOnClickListener(v -> new FilterDialog(LiveTvActivityCarousel.this, 1, () -> new Handler().postDelayed(() -> recreate_data(pos), 0)));

        // Posting runs the category fetch after onCreate has returned.
        new Handler().postDelayed(this::getDataCat, 0);

    }

    private void getDataCat() {
        GetCategory loadLiveCat = new GetCategory(this, 1, new GetCategoryListener() {
            @Override
            public void onStart() {
                progressDialog.show();
            }

            @Override
            public void onEnd(String success, ArrayList<Category> arrayListNew) {
                progressDialog.dismiss();
                if (success.equals("1")) {
                    if (arrayListNew.isEmpty()) {
                        setEmpty();
                    } else {
                        // Two synthetic entries come first, id 0 for Favourite and -1 for Recent.
                        // Fetched categories therefore start at index 2, which the carousel
                        // scrolls to and pos records.
                        arrayListCat.add(new Category(0, getString(R.string.favourite), 1, 0, ""));
                        arrayListCat.add(new Category(-1, getString(R.string.recent), 1, 0, ""));
                        arrayListCat.addAll(arrayListNew);
                        cat_id = "" + arrayListNew.get(0).getCategory_id();
                        setAdapterToCatListview();
                    }
                } else {
                    setEmpty();
                }
            }
        });
        loadLiveCat.execute();
    }

    private void getData() {
        loadLive = new GetLive(this, page, cat_id, new GetLiveListener() {
            @Override
            public void onStart() {
                // The spinner shows only while the grid is empty, so loading later pages does not
                // hide the shown channels.
                if (arrayList.isEmpty()) {
                    pb.setVisibility(View.VISIBLE);
                    frameLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onEnd(String success, ArrayList<ItemLive> arrayListNew) {
                // While isOver is true the response is dropped. This includes responses that
                // arrive after recreate_data raised it and before its posted reset runs;
                // recreate_data resets isLoading itself.
                if (Boolean.FALSE.equals(isOver)) {
                    pb.setVisibility(View.GONE);
                    if (success.equals("1")) {
                        // An empty page marks the end of the list, so later scrolls no longer
                        // load.
                        if (arrayListNew.isEmpty()) {
                            isOver = true;
                            setEmpty();
                        } else {
                            arrayList.addAll(arrayListNew);
                            // A failed request leaves page unchanged, so the next scroll retries
                            // the same page.
                            page++;
                            setAdapterToListview();
                        }
                    } else {
                        setEmpty();
                    }
                    isLoading = false;
                }
            }
        });
        loadLive.execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_RECORD_PERMISSION) {
            // An empty grantResults array, which happens when the request is interrupted, is
            // treated as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new MicDialog(LiveTvActivityCarousel.this).show();
            } else {
                Toast.makeText(this, "Permission Denied!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        if (result.getData() != null) {
                            // The first entry of EXTRA_RESULTS is the recognizer's top match, and
                            // it becomes the search text.
                            ArrayList<String> matches = result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                            Intent search = new Intent(LiveTvActivityCarousel.this, SearchActivity.class);
                            search.putExtra("text", matches.get(0));
                            search.putExtra("type", "1");
                            startActivity(search);
                        }
                    }
                }
            });

    public void setAdapterToCatListview() {
        // Choosing a category starts the player with only cat_id. Callback.arrayListLive is
        // emptied first, unlike the channel click, which fills it.
        adapter_category = new AdapterCategoryCarousel(LiveTvActivityCarousel.this, arrayListCat, true, (category, position) -> new Handler().postDelayed(() -> {
            Intent intent = new Intent(LiveTvActivityCarousel.this, PlayerLiveActivity.class);
            intent.putExtra("cat_id", "" + category.getCategory_id());
            Callback.arrayListLive.clear();
            startActivity(intent);
        }, 0));
        pos = 2;
        carouselView.setTransformer(new CoverFlowViewTransformer());
        carouselView.setAdapter(adapter_category);
        // Infinite mode lets the carousel wrap around; onKeyDown wraps keyboard moves the same way
        // with floorMod.
        carouselView.setInfinite(true);
        carouselView.setGravity(Gravity.CENTER);
        carouselView.setScrollingAlignToViews(true);
        carouselView.setClipChildren(false);
        carouselView.setExtraVisibleChilds(4);
        // Position 2 centres the first fetched category rather than the Favourite or Recent entry.
        carouselView.scrollToPosition(2);
    }

    private void recreate_data(int position) {
        pos = position;
        // position must be a valid index into arrayListCat; with pos at 2 it picks the first
        // fetched category.
        if (!arrayListCat.isEmpty()) cat_id = "" + arrayListCat.get(position).getCategory_id();
        if (loadLive != null) {
            loadLive.cancel();
        }
        if (!arrayList.isEmpty()) arrayList.clear();
        if (adapter != null) adapter.notifyDataSetChanged();
        // isOver is raised at once so onEnd drops a response from the older request. The posted
        // runnable then resets the paging state and loads page 1.
        isOver = true;
        new Handler().postDelayed(() -> {
            if (!arrayList.isEmpty()) arrayList.clear();
            is_fav = position == 0;
            isOver = false;
            isScroll = false;
            isLoading = false;
            page = 1;
            getData();
        }, 0);
    }

    public void setAdapterToListview() {
        // The first page, with isScroll false, builds a fresh adapter and updates the empty view.
        // Later pages only call notifyDataSetChanged.
        if (Boolean.FALSE.equals(isScroll)) {
            adapter = new AdapterLiveTV(LiveTvActivityCarousel.this, arrayList, rv.getLayoutManager(), (channel, position) -> {
                Intent intent = new Intent(LiveTvActivityCarousel.this, PlayerLiveActivity.class);
                // The tapped position and a copy of every loaded channel are put in the shared
                // Callback fields before the player starts.
                Callback.playPosLive = position;
                if (!Callback.arrayListLive.isEmpty()) Callback.arrayListLive.clear();
                Callback.arrayListLive.addAll(arrayList);
                startActivity(intent);
            });
            rv.setAdapter(adapter);
            setEmpty();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void setEmpty() {
        if (!arrayList.isEmpty()) {
            rv.setVisibility(View.VISIBLE);
            frameLayout.setVisibility(View.GONE);
        } else {
            rv.setVisibility(View.GONE);
            frameLayout.setVisibility(View.VISIBLE);
            // Old views are removed first, so repeated calls do not stack empty messages.
            frameLayout.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View emptyView = inflater.inflate(R.layout.layout_empty, null);
            TextView tvEmptyMsg = emptyView.findViewById(R.id.tv_empty_msg);
            tvEmptyMsg.setText(getString(R.string.err_no_data_found));
            frameLayout.addView(emptyView);
        }
    }

    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_live_tv_carousel;
    }

    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the key-down action of Back is consumed; other keys fall through to the carousel
        // check and then to the base class.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        // D-pad left/right cycles through the category carousel, wrapping around at both ends
        if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                && carouselContainer.isFocused() && hasCarouselCategories()) {
            int direction = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1;
            // With 6 categories at position 0, LEFT gives floorMod(-1, 6) = 5, and RIGHT at 5
            // gives floorMod(6, 6) = 0.
            int target = Math.floorMod(
                    carouselView.getCurrentAdapterPosition() + direction,
                    adapter_category.getItemCount());
            carouselView.smoothScrollToPosition(target);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean hasCarouselCategories() {
        // isShown is false while the carousel or an ancestor is hidden, and adapter_category stays
        // null until categories arrive.
        return carouselView.isShown() && adapter_category != null && adapter_category.getItemCount() > 0;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // A dialog still showing is cancelled so that it does not outlive the activity window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
        super.onDestroy();
    }

}
