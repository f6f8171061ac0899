/*
 * Checks ParentalControlActivity and the way into it from settings. seed() logs in and stores two
 * categories under type 1 before each test. Tests tap rows in the per-type
 * ParentalControlCategoriesFragment, read locks back through filteredIdDao, and check that
 * GetCategory then leaves locked categories out. The PIN tests drive
 * ParentalControlSettingFragment and the settings popup, reading the stored Parental row back off
 * the main thread.
 */
package com.belvivan.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.StubTest;
import com.belvivan.activity.ParentalControlActivity;
import com.belvivan.activity.SettingActivity;
import com.belvivan.asyncTask.GetCategory;
import com.belvivan.database.AppDatabase;
import com.belvivan.database.CatDatabase;
import com.belvivan.database.Category;
import com.belvivan.database.FilteredId;
import com.belvivan.fragment.ParentalControlCategoriesFragment;
import com.belvivan.fragment.ParentalControlSettingFragment;
import com.belvivan.interfaces.GetCategoryListener;
import com.belvivan.item.Parental;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** ParentalControlActivity: locking a category hides it from the app's category lists; the PIN changes only with the old PIN. */
public class ParentalControlTest extends StubTest {

    /**
     * Set in seed() and used for filtered ids and the parental PIN.
     */
    private AppDatabase db;

    @Before
    public void seed() throws Exception {
        loggedIn().setHomeBackground(SERVER + "media/home-background.jpg");
        db = AppDatabase.getDatabase(context());
        offMainThread(() -> {
            // Room refuses main-thread queries by default, so the categories are stored through
            // offMainThread; News and Sports go in under the first argument, 1.
            CatDatabase.getInstance(context()).categoryDao().replaceCategories(1, Arrays.asList(
                    new Category(1, "News", 1, 0, ""), new Category(2, "Sports", 1, 1, "")));
            return null;
        });
    }

    private ParentalControlActivity start() {
        return Robolectric.buildActivity(ParentalControlActivity.class).setup().get();
    }

    /**
     * Returns the first fragment of cls whose "type" argument equals type; type 0 skips the
     * argument check, for the settings page matched by class alone. When none matches it throws
     * AssertionError, so a missing page fails the test at once.
     */
    private static <T extends Fragment> T fragment(ParentalControlActivity activity, Class<T> cls, int type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f) && (type == 0 || f.requireArguments().getInt("type") == type)) return cls.cast(f);
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    @Test
    public void lockedCategoryLeavesTheCategoryList() throws Exception {
        ParentalControlActivity activity = start();
        RecyclerView rv = fragment(activity, ParentalControlCategoriesFragment.class, 1).requireView().findViewById(R.id.my_recycler_view);
        // Three rows for the two categories: the list holds one row more than its categories, as
        // the type-2 test below also shows with 2 rows for one category.
        waitFor(() -> rv.getChildCount() == 3);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            // Rows are matched by their name text, not their position, and only Sports is tapped.
            if ("Sports".contentEquals(((TextView) row.findViewById(R.id.tv_category_name)).getText())) {
                row.findViewById(R.id.rl_category1).performClick();
            }
        }
        // The counter's text plus " Locked" must equal "1 Locked", so tv_count_live must read
        // exactly 1 after one lock.
        waitFor(() -> "1 Locked".contentEquals(((TextView) activity.findViewById(R.id.tv_count_live)).getText() + " Locked"));

        List<String> names = new ArrayList<>();
        // GetCategory for type 1 runs after the lock; onEnd collects the names, which must be News
        // alone.
        new GetCategory(activity, 1, new GetCategoryListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onEnd(String success, ArrayList<Category> itemCat) {
                for (Category c : itemCat) names.add(c.getName());
            }
        }).execute();
        waitFor(() -> !names.isEmpty());
        assertEquals(Arrays.asList("News"), names);
    }

    @Test
    public void unlockingAMovieCategoryKeepsTheLiveLockOfTheSameId() throws Exception {
        offMainThread(() -> {
            CatDatabase.getInstance(context()).categoryDao().replaceCategories(2, Arrays.asList(new Category(2, "Action", 2, 0, "")));
            // Two filtered rows share the id 2 and differ in their other field; the reads below
            // split them by type "1" and "2", and Action is also id 2.
            db.filteredIdDao().insert(new FilteredId("2", "1"));
            db.filteredIdDao().insert(new FilteredId("2", "2"));
            return null;
        });
        RecyclerView rv = fragment(start(), ParentalControlCategoriesFragment.class, 2).requireView().findViewById(R.id.my_recycler_view);
        waitFor(() -> rv.getChildCount() == 2);
        // The tapped row is Action, the only type-2 category; the wait ends once either type's
        // list is empty, and exactly one type-1 row must remain, so only the type-2 lock went.
        rv.getChildAt(1).findViewById(R.id.rl_category1).performClick();
        waitForRoom(() -> db.filteredIdDao().getFilteredIdsByType("2").isEmpty() || db.filteredIdDao().getFilteredIdsByType("1").isEmpty());
        assertEquals(1, (int) offMainThread(() -> db.filteredIdDao().getFilteredIdsByType("1").size()));
    }

    @Test
    public void leavingWhileTheFallbackLoadRunsDoesNotCrash() throws Exception {
        ActivityController<ParentalControlActivity> screen = Robolectric.buildActivity(ParentalControlActivity.class).setup();
        ParentalControlCategoriesFragment movies = fragment(screen.get(), ParentalControlCategoriesFragment.class, 2);
        TextView stats = movies.requireView().findViewById(R.id.tv_category_stats);
        // The movie fragment (type 2) starts with no categories, as seed() stored only type 1, so
        // its stats read 0 Categories.
        waitFor(() -> "0 Categories".contentEquals(stats.getText()));
        // The reload finds the table empty (it logs its count) and goes to the fallback, which finds
        // the categories stored meanwhile.
        int logs = ShadowLog.getLogsForTag("ParentalControlCat").size();
        movies.loadCategories();
        while (ShadowLog.getLogsForTag("ParentalControlCat").size() == logs) Thread.sleep(5);
        offMainThread(() -> {
            CatDatabase.getInstance(context()).categoryDao().replaceCategories(2, Arrays.asList(new Category(2, "Action", 2, 0, "")));
            return null;
        });
        // The screen is torn down while the fallback still runs; the stats view taken earlier must
        // still come to read 2 Categories, and nothing may crash.
        screen.pause().stop().destroy();
        waitFor(() -> stats.getText().toString().startsWith("2 Categories"));
    }

    @Test
    public void pinChangeNeedsTheOldPin() throws Exception {
        ParentalControlActivity activity = start();
        // The settings page is found by class alone, with type 0.
        View page = fragment(activity, ParentalControlSettingFragment.class, 0).requireView();
        ((EditText) page.findViewById(R.id.tv_old_password)).setText("1234");
        ((EditText) page.findViewById(R.id.tv_new_password)).setText("2468");
        ((EditText) page.findViewById(R.id.tv_confirm_password)).setText("2468");
        // With the old PIN 1234 the save is refused, and no Parental row exists for user 1.
        page.findViewById(R.id.bt_save_password).performClick();
        waitFor(() -> "Invalid current PIN. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(offMainThread(() -> db.parentalDao().getParentalByUserId("1")));

        ((EditText) page.findViewById(R.id.tv_old_password)).setText("0000");
        // With no stored row, 0000 is taken as the current PIN, and saving stores 2468 for user 1.
        page.findViewById(R.id.bt_save_password).performClick();
        waitFor(() -> "Parental PIN Updated Successfully!".equals(ShadowToast.getTextOfLatestToast()));
        Parental parental = offMainThread(() -> db.parentalDao().getParentalByUserId("1"));
        assertEquals("2468", parental.getPassword());
    }

    @Test
    public void wrongPasswordIsRefusedFromSettings() throws Exception {
        offMainThread(() -> {
            // The settings prompt checks against this stored PIN, 1234, for user 1.
            db.parentalDao().insert(new Parental("1", "1234"));
            return null;
        });
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        RecyclerView tiles = settings.findViewById(R.id.carousel);
        // The carousel is measured and laid out at exactly 800 by 3000 px so that position 7 has a
        // bound view holder to click.
        tiles.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        tiles.layout(0, 0, 800, 3000);
        tiles.findViewHolderForAdapterPosition(7).itemView.performClick();
        waitFor(() -> shadowOf(settings.getApplication()).getLatestPopupWindow() != null);
        // The password prompt is a PopupWindow, reached through the application's shadow.
        View prompt = shadowOf(settings.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) prompt.findViewById(R.id.et_password)).setText("9999");
        prompt.findViewById(R.id.bt_save_password).performClick();
        // 9999 is refused with a toast and nothing starts; 1234 in the same popup then opens
        // ParentalControlActivity.
        assertEquals("Invalid Password, Please try again", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(settings).getNextStartedActivity());
        ((EditText) prompt.findViewById(R.id.et_password)).setText("1234");
        prompt.findViewById(R.id.bt_save_password).performClick();
        assertEquals(ParentalControlActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
