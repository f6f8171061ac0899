/*
 * Binds a list of Category objects into carousel cards that show a name, an icon and an optional
 * count, and forwards taps to the listener given at construction. A tap on a card and an outside
 * call to clickCategoryAt both pass the same bounds check before reaching the listener, so a stale
 * or out-of-range position is dropped rather than throwing.
 */
package com.belvivan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.database.Category;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Category cards of a carousel screen. Favourite (id 0) and Recent (id -1) get fixed icons, other
 * categories their icon URL. With showCount the card also shows the category's item count.
 */
public class AdapterCategoryCarousel extends RecyclerView.Adapter<AdapterCategoryCarousel.ViewHolder> {

    private final Context context;
    /**
     * Held by reference, so changes the owner makes to this list show up after a notify call.
     */
    private final ArrayList<Category> arrayList;
    private final boolean showCount;
    private final RecyclerItemClickListener listener;

    public interface RecyclerItemClickListener {
        void onClickListener(Category category, int position);
    }

    public AdapterCategoryCarousel(Context context, ArrayList<Category> arrayList, boolean showCount, RecyclerItemClickListener listener) {
        this.context = context;
        this.arrayList = arrayList;
        this.showCount = showCount;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category_carousel, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Category category = arrayList.get(position);
        holder.tv_cat.setText(category.getName());
        // Only ids 0 and -1 get local drawables; every other id, including other negatives, loads
        // its icon URL, with the playlist drawable shown while loading and on failure.
        if (category.getCategory_id() == 0) {
            holder.iv_cat.setImageResource(R.drawable.ic_category_favourite);
        } else if (category.getCategory_id() == -1) {
            holder.iv_cat.setImageResource(R.drawable.ic_category_recent);
        } else {
            Glide.with(context).load(category.getIcon()).placeholder(R.drawable.ic_playlist).error(R.drawable.ic_playlist).into(holder.iv_cat);
        }
        // The count shows only when showCount is set and the size is positive, so a category of 0
        // items hides it; visibility and text are set on every bind because holders are reused.
        holder.tv_cat_count.setVisibility(showCount && category.getSize() > 0 ? View.VISIBLE : View.GONE);
        holder.tv_cat_count.setText(String.valueOf(category.getSize()));
        holder.itemView.setOnClickListener(v -> {
            // The position is read when the tap happens rather than captured at bind, since items
            // moved after binding would otherwise report the wrong category; NO_POSITION means the
            // holder is being removed.
            int pos = holder.getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) clickCategoryAt(pos);
        });
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    /** Reports the category at position as chosen; positions outside the list are ignored. */
    public void clickCategoryAt(int position) {
        if (position >= 0 && position < arrayList.size()) listener.onClickListener(arrayList.get(position), position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tv_cat, tv_cat_count;
        final ImageView iv_cat;

        ViewHolder(View itemView) {
            super(itemView);
            tv_cat = itemView.findViewById(R.id.tv_cat);
            tv_cat_count = itemView.findViewById(R.id.tv_cat_count);
            iv_cat = itemView.findViewById(R.id.iv_cat);
        }
    }
}
