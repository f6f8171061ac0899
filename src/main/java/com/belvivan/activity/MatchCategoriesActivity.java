/*
 * Loads match categories through ProviderCategoryClient and shows them in a cover-flow carousel,
 * with a status panel for the loading, empty and error states and a retry button. categoriesCall
 * holds the request in flight. loadCategories starts nothing while it is set, both callbacks clear
 * it, and onDestroy cancels it. On success the carousel replaces the status panel and its stage
 * takes focus. An item click or a stage click opens EventsActivity for that competition, and D-pad
 * left and right move between items.
 */
package com.belvivan.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.Util.AppCompat;
import com.belvivan.Util.AppCompatActivity;
import com.belvivan.Util.SharedPref;
import com.belvivan.activation.ProviderCategoryClient;
import com.belvivan.adapter.MatchCategoriesAdapter;
import com.bumptech.glide.Glide;
import com.gtomato.android.ui.transformer.CoverFlowViewTransformer;
import com.gtomato.android.ui.widget.CarouselView;

import java.util.List;

import okhttp3.Call;

public class MatchCategoriesActivity extends AppCompatActivity {

    private CarouselView carousel;
    private View carouselStage;
    private View state;
    private View progress;
    private TextView message;
    private View retry;
    private SharedPref sharedPref;
    /**
     * Null means no request is in flight; loadCategories and onDestroy both depend on that.
     */
    private Call categoriesCall;
    private ImageView background;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPref = new SharedPref(this);
        background = findViewById(R.id.background);
        Glide.with(this)
                .load(sharedPref.getHomeCardBackground("events",
                        sharedPref.getHomeBackground("https://upload.media.example/background.jpg")))
                .centerCrop()
                .into(background);
        findViewById(R.id.match_categories_back).setOnClickListener(v -> finish());
        carousel = findViewById(R.id.match_categories_carousel);
        carouselStage = findViewById(R.id.match_categories_stage);
        carousel.setTransformer(new CoverFlowViewTransformer());
        carousel.setGravity(Gravity.CENTER);
        carousel.setScrollingAlignToViews(true);
        carousel.setExtraVisibleChilds(4);
        carousel.setClickToScroll(false);
        state = findViewById(R.id.match_categories_state);
        progress = findViewById(R.id.match_categories_progress);
        message = findViewById(R.id.match_categories_message);
        retry = findViewById(R.id.match_categories_retry);
        retry.setOnClickListener(v -> loadCategories());
        loadCategories();
    }

    private void loadCategories() {
        // A retry tap while a request is still running is ignored instead of starting a second
        // request.
        if (categoriesCall != null) {
            return;
        }
        progress.setVisibility(View.VISIBLE);
        message.setText(R.string.match_categories_loading);
        retry.setVisibility(View.GONE);
        categoriesCall = ProviderCategoryClient.fetchCategories(
                "matches",
                new ProviderCategoryClient.CategoriesCallback() {
                    @Override
                    public void onSuccess(List<ProviderCategoryClient.ProviderCategoryItem> categories) {
                        // Cleared first so that a later retry can start a new request.
                        categoriesCall = null;
                        progress.setVisibility(View.GONE);
                        // With no categories the status panel stays up with the empty message, and
                        // retry stays hidden.
                        if (categories.isEmpty()) {
                            message.setText(R.string.match_categories_empty);
                            return;
                        }
                        // Wrapping is turned off for a single category so it does not repeat
                        // around the centre.
                        carousel.setInfinite(categories.size() > 1);
                        carousel.setAdapter(new MatchCategoriesAdapter(categories));
                        // The adapter position, not the layout position, indexes the categories
                        // list.
                        carousel.setOnItemClickListener((genericAdapter, view, position, adapterPosition) ->
                                openCompetition(categories, adapterPosition));
                        carouselStage.setOnClickListener(v ->
                                openCompetition(categories, carousel.getCurrentAdapterPosition()));
                        carousel.setVisibility(View.VISIBLE);
                        state.setVisibility(View.GONE);
                        // The stage is made focusable so the isFocused check in onKeyDown can
                        // pass.
                        carouselStage.setFocusable(true);
                        carouselStage.requestFocus();
                    }

                    @Override
                    public void onError(String error) {
                        categoriesCall = null;
                        progress.setVisibility(View.GONE);
                        message.setText(R.string.match_categories_error);
                        retry.setVisibility(View.VISIBLE);
                    }
                });
    }

    private void openCompetition(List<ProviderCategoryClient.ProviderCategoryItem> categories, int position) {
        // Out-of-range positions are ignored, and a category with id 0 or below opens nothing.
        if (position < 0 || position >= categories.size()) {
            return;
        }
        ProviderCategoryClient.ProviderCategoryItem category = categories.get(position);
        if (category.getId() > 0) {
            startActivity(EventsActivity.createCompetitionIntent(
                    this,
                    category.getId(),
                    category.getEffectiveName()));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // D-pad left/right cycles through the carousel, wrapping around at both ends
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (carouselStage.isFocused() && carousel.isShown()) {
                RecyclerView.Adapter adapter = carousel.getAdapter();
                // A missing adapter counts as zero items, which keeps floorMod from dividing by
                // zero.
                int count = adapter == null ? 0 : adapter.getItemCount();
                if (count > 0) {
                    int direction = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1;
                    // With 3 items at position 2, RIGHT goes to floorMod(3, 3) = 0, and LEFT at 0
                    // goes to floorMod(-1, 3) = 2.
                    int target = Math.floorMod(carousel.getCurrentAdapterPosition() + direction, count);
                    carousel.smoothScrollToPosition(target);
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_match_categories;
    }

    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }

    @Override
    protected void onDestroy() {
        if (categoriesCall != null) {
            // An unfinished request is cancelled when the screen is destroyed.
            categoriesCall.cancel();
        }
        super.onDestroy();
    }
}
