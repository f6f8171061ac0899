/*
 * Lists categories by name with one selected row, starting at the index given to the constructor.
 * A selected row shows its indicator, its selected state and the select colour. A focused row
 * always shows white text, and the colour is recomputed from row_index when focus leaves. A click
 * moves the selection, rebinds only the old and new rows, and then reports the category. A key
 * listener stops D-pad up on the first row and D-pad down on the last row, so focus cannot leave
 * the list at either end.
 */
package com.belvivan.adapter.player;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.database.Category;

import java.util.ArrayList;

public class AdapterCapegoryPlayer extends RecyclerView.Adapter<AdapterCapegoryPlayer.MyViewHolder> {

    private final ArrayList<Category> arrayList;
    private int row_index;
    private final RecyclerItemClickListener listener;
    private final Context context;

    public AdapterCapegoryPlayer(Context context, int cat_index, ArrayList<Category> categories, RecyclerItemClickListener listener) {
        this.arrayList = categories;
        this.context = context;
        this.listener = listener;
        // Not range-checked; an index outside the list simply leaves no row highlighted.
        this.row_index = cat_index;
    }

    public interface RecyclerItemClickListener {

        void onClickListener(Category category, int position);

        void onKeyUp();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_cat_list, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        holder.tv_season_name.setText(arrayList.get(position).getName());

        // Selection drives three visuals together: the indicator, the row's selected state and the
        // text colour.
        boolean isSelected = (row_index == position);

        // Show/hide indicator
        if (holder.view_category_indicator != null) {
            holder.view_category_indicator.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        }

        holder.rl_season.setSelected(isSelected);

        // Set text color
        if (isSelected) {
            holder.tv_season_name.setTextColor(ContextCompat.getColor(context, R.color.color_select));
        } else {
            holder.tv_season_name.setTextColor(ContextCompat.getColor(context, R.color.white));
        }

        // Click listener
        holder.rl_season.setOnClickListener(v -> {
            // The position is read when the click happens, since the holder may have been rebound
            // since this listener was set; NO_POSITION clicks are ignored.
            int adapterPosition = holder.getAbsoluteAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                // The old index is kept so only the two affected rows are rebound instead of the
                // whole list.
                int previousRow = row_index;
                row_index = adapterPosition;

                // Refresh only affected items
                notifyItemChanged(previousRow);
                notifyItemChanged(row_index);

                // The listener is called without a null check, so the constructor must receive a
                // non-null listener.
                listener.onClickListener(arrayList.get(adapterPosition), adapterPosition);
            }
        });

        // Key listener
        holder.rl_season.setOnKeyListener((view, keyCode, event) -> {
            // Down arrow
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN && position == arrayList.size() - 1) {
                // Consuming down on the last row, and up on the first in the return below, keeps
                // focus inside the list. Position is the one captured at bind time.
                return true;
            }

            // Up arrow
            return event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP && position == 0;
        });
        // Focus overrides the selection colour with white; on focus loss the colour is chosen
        // again from the current row_index.
        holder.rl_season.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                // Focused - always show white text
                holder.tv_season_name.setTextColor(
                        ContextCompat.getColor(context, R.color.white)
                );
            } else {
                // Not focused
                int adapterPosition = holder.getAbsoluteAdapterPosition();
                // The live adapter position is compared, so a selection made while this row was
                // focused is still honoured when focus leaves.
                if (row_index == adapterPosition) {
                    // Selected but not focused - use select color
                    holder.tv_season_name.setTextColor(
                            ContextCompat.getColor(context, R.color.color_select)
                    );
                } else {
                    // Not selected and not focused - white
                    holder.tv_season_name.setTextColor(
                            ContextCompat.getColor(context, R.color.white)
                    );
                }
            }
        });
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        private final TextView tv_season_name;
        private final RelativeLayout rl_season;
        private final View view_category_indicator;

        private MyViewHolder(View view) {
            super(view);
            tv_season_name = view.findViewById(R.id.tv_season_name);
            rl_season = view.findViewById(R.id.rl_season);
            view_category_indicator = view.findViewById(R.id.view_category_indicator);
        }
    }

    @Override
    public int getItemCount() {
        // A null list is reported as zero items.
        return arrayList != null ? arrayList.size() : 0;
    }

    public void setSelectedPosition(int position) {
        row_index = position;
        // A full rebind is used because the previously selected row is not tracked here.
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return row_index;
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so an id follows the slot rather than the category in it.
        return position;
    }
}
