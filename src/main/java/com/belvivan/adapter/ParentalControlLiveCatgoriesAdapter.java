/*
 * Backs a parental-control list of categories in which each row shows a name and a lock badge that
 * the user toggles by touch or by D-pad OK/Enter. Lock state lives in two places that are kept in
 * step: rows in the database's filtered-id table, and the in-memory filterList, which is read and
 * written under its own monitor. Writes run on AsyncTask's background executor, then post row
 * refreshes and the activity's onLockChanged callback to the main thread. A search narrows the
 * shown rows out of a full copy taken at construction, and lockAll and unlockAll act on many rows
 * at once.
 */
package com.belvivan.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.activity.ParentalControlActivity;
import com.belvivan.database.AppDatabase;
import com.belvivan.database.Category;
import com.belvivan.database.FilteredId;

import java.util.ArrayList;

public class ParentalControlLiveCatgoriesAdapter extends RecyclerView.Adapter<ParentalControlLiveCatgoriesAdapter.ViewHolder> {

    private final Context context;
    private final ParentalControlActivity parentalControlActivity;
    private final AppDatabase db;
    /**
     * Content kind of this adapter's tab, stored in each FilteredId as its decimal string; 1 picks
     * the ic_direct icon and every other value picks ic_movie.
     */
    private final int type;
    /**
     * The caller's own list is kept, not a copy, so entries added or removed here are seen by
     * whoever passed it in; a row counts as locked when any entry has its id, whatever that
     * entry's type.
     */
    private final ArrayList<FilteredId> filterList;
    /**
     * Rows currently shown; filter() clears and rebuilds it from originalList.
     */
    private ArrayList<Category> arrayList;
    /**
     * Full category set from construction; filter() and getTotalCount() read it, and nothing here
     * changes it.
     */
    private final ArrayList<Category> originalList;

    public ParentalControlLiveCatgoriesAdapter(ArrayList<Category> categoryList,
                                               ArrayList<FilteredId> filterList,
                                               Context context,
                                               ParentalControlActivity parentalControlActivity,
                                               AppDatabase db,
                                               int type) {
        // The shown list is its own copy, so clearing it during a search leaves the caller's list
        // intact; a null input gives an empty list.
        this.arrayList = categoryList != null ? new ArrayList<>(categoryList) : new ArrayList<>();
        // A second, separate copy, so a search that empties the shown list can still restore every
        // category.
        this.originalList = categoryList != null ? new ArrayList<>(categoryList) : new ArrayList<>();
        this.context = context;
        this.parentalControlActivity = parentalControlActivity;
        this.filterList = filterList != null ? filterList : new ArrayList<>();
        // Without a database passed in, the app-wide instance from AppDatabase.getDatabase is
        // used.
        this.db = db != null ? db : AppDatabase.getDatabase(context);
        this.type = type;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_live_category_list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Skips a position beyond the current shown list.
        if (arrayList == null || position >= arrayList.size()) return;

        final Category model = arrayList.get(position);
        // Ids are compared as strings, which is how FilteredId stores them.
        final String catId = String.valueOf(model.getCategory_id());

        // A null name shows as blank text.
        String catName = model.getName() != null ? model.getName() : "";
        holder.categoryNameTV.setText(catName);

        // Sous-titre : indiquer si locked ou non
        if (holder.categorySubTV != null) {
            boolean locked = isCategoryLocked(catId);
            holder.categorySubTV.setText(locked ? "Access restricted with PIN" : "Tap or press OK to lock");
        }

        // Icône selon le type
        if (holder.categoryIconIV != null) {
            if (type == 1) {
                holder.categoryIconIV.setImageResource(R.drawable.ic_direct);
            } else if (type == 2) {
                holder.categoryIconIV.setImageResource(R.drawable.ic_movie);
            } else {
                holder.categoryIconIV.setImageResource(R.drawable.ic_movie);
            }
        }

        // État initial
        boolean isLocked = isCategoryLocked(catId);
        // updateLockUi sets badge, icon, status and subtitle together, so a recycled holder shows
        // the stored state rather than the one from its last row.
        updateLockUi(holder, isLocked);

        // ── Clic (tactile télécommande) ──
        View.OnClickListener clickToggle = v -> toggleLock(holder, catId);
        // The card, the row layout and the badge share one click handler, so a tap on any of them
        // toggles the same category.
        holder.categoryCard.setOnClickListener(clickToggle);
        if (holder.categoryRL != null) {
            holder.categoryRL.setOnClickListener(clickToggle);
        }
        if (holder.lockBadgeLL != null) {
            holder.lockBadgeLL.setOnClickListener(clickToggle);
        }

        // ── D-pad OK / Enter ──
        View.OnKeyListener dpadToggle = (v, keyCode, event) -> {
            // Only key-down acts, so one press of OK toggles once rather than on both down and up;
            // every other key returns false, leaving D-pad focus movement working.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    toggleLock(holder, catId);
                    return true;
                }
            }
            return false;
        };
        holder.categoryCard.setOnKeyListener(dpadToggle);
        if (holder.categoryRL != null) {
            holder.categoryRL.setOnKeyListener(dpadToggle);
        }

        // Focus anim
        setupScaleFocus(holder.categoryCard, 1.03f);
    }

    /**
     * Linear scan under filterList's monitor, the same lock the background writers take; null
     * entries are skipped. A match on id alone counts, so an entry stored with another type but
     * the same id also marks this row locked.
     */
    private boolean isCategoryLocked(String categoryId) {
        synchronized (filterList) {
            for (FilteredId f : filterList) {
                if (f == null) continue;
                if (categoryId.equals(f.getIdFiltered())) return true;
            }
        }
        return false;
    }

    /**
     * Locked rows get the locked badge background, the lock icon tinted with a fixed color and
     * "LOCKED" in white; unlocked rows get the unlocked background with the secondary_text color
     * on icon, status and subtitle.
     */
    private void updateLockUi(ViewHolder holder, boolean locked) {
        if (holder == null) return;

        if (locked) {
            if (holder.lockBadgeLL != null) {
                holder.lockBadgeLL.setBackgroundResource(R.drawable.bg_parental_lock_badge_locked);
            }
            if (holder.lockIV != null) {
                holder.lockIV.setVisibility(View.VISIBLE);
                holder.lockIV.setImageResource(R.drawable.ic_player_lock);
                holder.lockIV.setImageTintList(ColorStateList.valueOf(Color.parseColor("#FF3860")));
            }
            if (holder.lockStatusTV != null) {
                holder.lockStatusTV.setText("LOCKED");
                holder.lockStatusTV.setTextColor(Color.WHITE);
            }
            if (holder.categorySubTV != null) {
                holder.categorySubTV.setText("Access restricted with PIN");
                holder.categorySubTV.setTextColor(Color.parseColor("#FF6B8B"));
            }
        } else {
            if (holder.lockBadgeLL != null) {
                holder.lockBadgeLL.setBackgroundResource(R.drawable.bg_parental_lock_badge_unlocked);
            }
            if (holder.lockIV != null) {
                holder.lockIV.setVisibility(View.VISIBLE);
                holder.lockIV.setImageResource(R.drawable.ic_player_unlock);
                holder.lockIV.setImageTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(context, R.color.secondary_text)));
            }
            if (holder.lockStatusTV != null) {
                holder.lockStatusTV.setText("UNLOCKED");
                holder.lockStatusTV.setTextColor(ContextCompat.getColor(context, R.color.secondary_text));
            }
            if (holder.categorySubTV != null) {
                holder.categorySubTV.setText("Tap or press OK to lock");
                holder.categorySubTV.setTextColor(ContextCompat.getColor(context, R.color.secondary_text));
            }
        }
    }

    /**
     * Reads the current state once on the calling thread and takes the opposite branch; the
     * database write and list change run off the main thread, and only the posted runnable touches
     * views. Example: a row whose id is in filterList takes the delete branch and ends showing
     * UNLOCKED.
     */
    private void toggleLock(ViewHolder holder, String categoryId) {
        boolean isLocked = isCategoryLocked(categoryId);

        if (!isLocked) {
            // Verrouiller
            AsyncTask.execute(() -> {
                FilteredId newFiltered = new FilteredId(categoryId, String.valueOf(type));
                // The insert runs before the in-memory add, so the list reflects a lock only after
                // the write call has returned.
                db.filteredIdDao().insert(newFiltered);
                synchronized (filterList) {
                    // A quick second press adds no second entry for one unlock to leave behind.
                    if (!isCategoryLocked(categoryId)) filterList.add(newFiltered);
                }
                // View changes and the activity callback must run on the main thread, hence the
                // post to its looper.
                new Handler(Looper.getMainLooper()).post(() -> {
                    updateLockUi(holder, true);
                    if (parentalControlActivity != null) {
                        parentalControlActivity.onLockChanged();
                    }
                });
            });
        } else {
            // Déverrouiller
            AsyncTask.execute(() -> {
                // Only this type's stored row is deleted (a row of another type may share the id),
                // and the in-memory entry is removed either way. Only the first matching entry is
                // removed.
                db.filteredIdDao().delete(new FilteredId(categoryId, String.valueOf(type)));
                synchronized (filterList) {
                    for (int i = 0; i < filterList.size(); i++) {
                        if (categoryId.equals(filterList.get(i).getIdFiltered())) {
                            filterList.remove(i);
                            break;
                        }
                    }
                }
                new Handler(Looper.getMainLooper()).post(() -> {
                    updateLockUi(holder, false);
                    if (parentalControlActivity != null) {
                        parentalControlActivity.onLockChanged();
                    }
                });
            });
        }
    }

    /**
     * Locks every not-yet-locked category in the shown, possibly filtered, list, then rebinds all
     * rows. It returns at once on an empty list. The list is copied first, so a search typed while
     * the task runs does not change which categories it locks.
     */
    public void lockAll() {
        if (arrayList == null || arrayList.isEmpty()) return;
        final ArrayList<Category> shown = new ArrayList<>(arrayList);
        // Categories are checked and inserted one at a time on a background thread; one already
        // locked under any type is skipped.
        AsyncTask.execute(() -> {
            for (Category cat : shown) {
                String catId = String.valueOf(cat.getCategory_id());
                if (!isCategoryLocked(catId)) {
                    FilteredId f = new FilteredId(catId, String.valueOf(type));
                    db.filteredIdDao().insert(f);
                    synchronized (filterList) {
                        filterList.add(f);
                    }
                }
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                // Rebinding every row picks up the new states rather than refreshing holders one
                // by one.
                notifyDataSetChanged();
                if (parentalControlActivity != null) {
                    parentalControlActivity.onLockChanged();
                }
            });
        });
    }

    /**
     * Deletes every stored row of this adapter's type, then drops the in-memory entries whose type
     * string matches. Entries of other types stay, so a row sharing an id with one of them still
     * shows as locked. All rows are rebound afterwards.
     */
    public void unlockAll() {
        AsyncTask.execute(() -> {
            db.filteredIdDao().deleteFilteredIdsByType(String.valueOf(type));
            synchronized (filterList) {
                filterList.removeIf(f -> String.valueOf(type).equals(f.getType()));
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                notifyDataSetChanged();
                if (parentalControlActivity != null) {
                    parentalControlActivity.onLockChanged();
                }
            });
        });
    }

    /**
     * Case-insensitive substring match of the trimmed query against each name. Example: " Sport "
     * becomes "sport" and keeps "Sports HD" but not "News". A null or blank query restores the
     * full list, and items with a null name appear only then. Both empty-state views show only
     * when nothing matches.
     */
    public void filter(String text, View noResultsFound, View noResultsFoundSub) {
        arrayList.clear();
        if (text == null || text.trim().isEmpty()) {
            arrayList.addAll(originalList);
        } else {
            text = text.toLowerCase().trim();
            for (Category item : originalList) {
                if (item.getName() != null && item.getName().toLowerCase().contains(text)) {
                    arrayList.add(item);
                }
            }
        }
        if (noResultsFound != null) {
            noResultsFound.setVisibility(arrayList.isEmpty() ? View.VISIBLE : View.GONE);
        }
        if (noResultsFoundSub != null) {
            noResultsFoundSub.setVisibility(arrayList.isEmpty() ? View.VISIBLE : View.GONE);
        }
        notifyDataSetChanged();
    }

    /**
     * Counts only entries of this adapter's type, so it can differ from the number of rows shown
     * as locked, since those match by id alone.
     */
    public int getLockedCount() {
        int count = 0;
        synchronized (filterList) {
            for (FilteredId f : filterList) {
                if (f != null && String.valueOf(type).equals(f.getType())) count++;
            }
        }
        return count;
    }

    /**
     * Size of the full set, unaffected by the current search.
     */
    public int getTotalCount() {
        return originalList != null ? originalList.size() : 0;
    }

    /**
     * Focus scales the view to the given factor over 150 ms, and losing focus returns it to 1;
     * setting the listener replaces any earlier one on that view.
     */
    private void setupScaleFocus(View view, float scale) {
        if (view == null) return;
        view.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                v.animate().scaleX(scale).scaleY(scale).setDuration(150)
                        .setInterpolator(new AccelerateDecelerateInterpolator()).start();
            } else {
                v.animate().scaleX(1f).scaleY(1f).setDuration(150)
                        .setInterpolator(new AccelerateDecelerateInterpolator()).start();
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the shown, filtered list.
        return (arrayList != null) ? arrayList.size() : 0;
    }

    /**
     * findViewById yields null for an id the layout lacks; the bind code null-checks every field
     * except categoryNameTV and categoryCard, so those two must exist in the layout.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView categoryNameTV;
        public TextView categorySubTV;
        public TextView lockStatusTV;
        public LinearLayout categoryRL;
        public RelativeLayout categoryCard;
        public ImageView lockIV;
        public ImageView categoryIconIV;
        public LinearLayout lockBadgeLL;

        public ViewHolder(View itemView) {
            super(itemView);
            categoryNameTV = itemView.findViewById(R.id.tv_category_name);
            categorySubTV = itemView.findViewById(R.id.tv_category_sub);
            lockStatusTV = itemView.findViewById(R.id.tv_lock_status);
            categoryRL = itemView.findViewById(R.id.rl_category);
            categoryCard = itemView.findViewById(R.id.rl_category1);
            lockIV = itemView.findViewById(R.id.iv_lock_staus);
            categoryIconIV = itemView.findViewById(R.id.iv_category_icon);
            lockBadgeLL = itemView.findViewById(R.id.ll_lock_badge);
        }
    }
}
