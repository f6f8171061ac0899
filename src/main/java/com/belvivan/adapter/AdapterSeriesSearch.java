/*
 * Binds a list of ItemSeries to search-result poster cards in a RecyclerView. Each card is sized
 * once, when it is created, from the host list's layout manager. Title, rating and cover are
 * filled in at bind time. Click and focus events read the holder's position when the event fires
 * and hand the item at that position to the two listener interfaces. The adapter keeps the
 * caller's list by reference, so getItemCount and every lookup see changes to that list.
 */
package com.belvivan.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.Util.ApplicationUtil;
import com.belvivan.Util.view.RoundedImageView;
import com.belvivan.item.ItemSeries;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AdapterSeriesSearch extends RecyclerView.Adapter<AdapterSeriesSearch.MyViewHolder> {

    /**
     * The caller's list, held by reference; indexes in it are the adapter positions used by every
     * lookup below.
     */
    private final ArrayList<ItemSeries> arrayList;
    private final RecyclerItemClickListener listener;
    /**
     * Left null when the constructor is given a null context.
     */
    private Boolean isTvBox;
    /**
     * Optional; stays null until setFocusListener is called, and the focus handler skips
     * notification while it is null.
     */
    private RecyclerItemFocusListener focusListener;

    public void setFocusListener(RecyclerItemFocusListener focusListener) {
        this.focusListener = focusListener;
    }

    /**
     * The click listener is invoked without a null check, so it must be non-null for cards that
     * can be clicked.
     */
    public AdapterSeriesSearch(Context context, ArrayList<ItemSeries> arrayList, RecyclerItemClickListener recyclerItemClickListener) {
        this.arrayList = arrayList;
        this.listener = recyclerItemClickListener;
        if (context != null) {
            isTvBox = ApplicationUtil.isTvBox(context);
        }
    }

    public interface RecyclerItemClickListener {
        void onClickListener(ItemSeries data, int position, ImageView im_view);
    }

    public interface RecyclerItemFocusListener {
        void onFocusChange(ItemSeries data, int position, boolean hasFocus, View view);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_movie_search, parent, false);

        // Size the card from the parent's layout manager
        Context context = parent.getContext();
        // Fallback column count, used unless the parent is a RecyclerView driven by a
        // GridLayoutManager.
        int spanCount = 6;
        boolean isHorizontal = false;
        int itemWidth;
        
        // A grid supplies the span count, and a horizontal LinearLayoutManager switches to
        // fixed-width cards; a vertical linear manager keeps the default of six columns.
        if (parent instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) parent;
            RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();
            if (layoutManager instanceof GridLayoutManager) {
                spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
            } else if (layoutManager instanceof LinearLayoutManager
                    && ((LinearLayoutManager) layoutManager).getOrientation() == LinearLayoutManager.HORIZONTAL) {
                isHorizontal = true;
            }
        }

        int margin = (int) context.getResources().getDimension(R.dimen._3sdp);

        if (isHorizontal) {
            // Fixed-width poster card for horizontal rows
            itemWidth = (int) context.getResources().getDimension(R.dimen._95sdp);
            // Height is 1.45 times the width; for example, a 95sdp width resolving to 200 px gives
            // a card height of 290 px.
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(itemWidth, (int) (itemWidth * 1.45f));
            params.setMargins(margin, margin, margin, margin);
            view.setLayoutParams(params);
            return new MyViewHolder(view);
        }
        
        // Calculate column width: screen_width / span_count
        itemWidth = ApplicationUtil.getColumnWidth(context, spanCount > 0 ? spanCount : 6, 0);
        
        // Portrait poster height
        int itemHeight = (int) (itemWidth * 1.45f);
        
        // In a grid the card fills its cell's width, and the height is the column width times 1.45
        // (180 px gives 261). A non-positive result falls back to the fixed 140sdp dimension, and
        // a span count of zero or less is treated as six.
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            itemHeight > 0 ? itemHeight : (int) context.getResources().getDimension(R.dimen._140sdp)
        );
        params.setMargins(margin, margin, margin, margin);
        view.setLayoutParams(params);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, @SuppressLint("RecyclerView") int position) {
        ItemSeries series = arrayList.get(position);
        holder.tv_movie_title.setText(series.getName());
        
        // Set rating
        String rating = series.getRating();
        // The badge is hidden for null, blank, "n/a" in any case, "0" and "0.0"; any other text,
        // such as "7.5" or "0.00", is shown unchanged.
        if (rating != null && !rating.trim().isEmpty() && !rating.equalsIgnoreCase("n/a") && !rating.equals("0") && !rating.equals("0.0")) {
            holder.tv_movie_rating.setVisibility(View.VISIBLE);
            holder.tv_movie_rating.setText(rating);
        } else {
            holder.tv_movie_rating.setVisibility(View.GONE);
        }
        
        // Center-crop the cover
        holder.iv_movie.setScaleType(ImageView.ScaleType.CENTER_CROP);

        try {
            // Picasso throws on an empty path, so a null or empty cover is replaced by a non-empty
            // string, and the catch logs any exception the request still raises.
            String imageUrl = (series.getCover() != null && !series.getCover().isEmpty()) ? series.getCover() : "null";
            Picasso.get()
                    .load(imageUrl)
                    .placeholder(R.color.bg_color_load)
                    .into(holder.iv_movie);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Focus animation (scale + elevation)
        holder.cardmovie.setOnFocusChangeListener((v, hasFocus) -> {
            // A focused card grows to 106% and lifts 10 px on the Z axis over 150 ms; losing focus
            // animates it back to 1.0 and 0.
            float scale = hasFocus ? 1.06f : 1.0f;
            float elevation = hasFocus ? 10f : 0f;
            v.animate()
                    .scaleX(scale)
                    .scaleY(scale)
                    .translationZ(elevation)
                    .setDuration(150)
                    .start();
            
            // Notify focus listener
            if (focusListener != null) {
                // The position is read when focus changes rather than captured at bind time, and
                // it is checked against NO_POSITION and the list size so that a removed or pending
                // row is never indexed.
                int adapterPosition = holder.getAbsoluteAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION && adapterPosition < arrayList.size()) {
                    focusListener.onFocusChange(arrayList.get(adapterPosition), adapterPosition, hasFocus, v);
                }
            }
        });

        holder.cardmovie.setOnClickListener(v -> {
            // As with focus, the item is looked up by the holder's current position, so a click on
            // a shifted row reports the right item.
            int adapterPosition = holder.getAbsoluteAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION && adapterPosition < arrayList.size()) {
                listener.onClickListener(arrayList.get(adapterPosition), adapterPosition, holder.iv_movie);
            }
        });
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id.
        return position;
    }

    /**
     * Looks up the card's child views once per inflated view, so binding does no view searches.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        private final View fd_movie_card;
        private final RoundedImageView iv_movie;
        private final TextView tv_movie_title;
        private final TextView tv_movie_rating;
        private final RelativeLayout cardmovie;

        public MyViewHolder(@NonNull View view) {
            super(view);
            fd_movie_card = view.findViewById(R.id.fd_movie_card);
            iv_movie = view.findViewById(R.id.iv_movie);
            tv_movie_rating = view.findViewById(R.id.tv_movie_rating);
            tv_movie_title = view.findViewById(R.id.tv_movie_title);
            cardmovie = view.findViewById(R.id.cardmovie);
        }

    }
}
