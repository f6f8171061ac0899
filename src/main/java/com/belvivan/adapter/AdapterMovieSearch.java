/*
 * Renders movie search results as poster cards, each with a title, a rating shown only when it is
 * meaningful, and a poster loaded with Picasso. onCreateViewHolder sizes each card from the parent
 * RecyclerView's layout manager. A horizontal list gets a fixed poster size, and other layouts get
 * full-width cells whose height follows the column width for the grid's span count. Clicks and
 * focus changes look up the movie at the holder's current position. They send it to the required
 * click listener and to the focus listener if one has been set through setFocusListener.
 */
package com.belvivan.adapter;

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
import com.belvivan.item.movie.ItemMovies;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class AdapterMovieSearch extends RecyclerView.Adapter<AdapterMovieSearch.MyViewHolder> {
    private final ArrayList<ItemMovies> arrayList;
    private final RecyclerItemClickListener listener;
    private RecyclerItemFocusListener focusListener;
    /**
     * Stays null when the constructor receives a null context.
     */
    private Boolean isTvBox;

    public interface RecyclerItemClickListener {
        void onClickListener(ItemMovies movies, int position, ImageView imageView);
    }

    public interface RecyclerItemFocusListener {
        void onFocusChange(ItemMovies movies, int position, boolean hasFocus, View view);
    }

    public void setFocusListener(RecyclerItemFocusListener focusListener) {
        this.focusListener = focusListener;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        private final View fd_movie_card;
        private final RoundedImageView iv_movie;
        private final TextView tv_movie_rating, tv_movie_title;
        private final RelativeLayout cardmovie;

        public MyViewHolder(View view) {
            super(view);
            fd_movie_card = view.findViewById(R.id.fd_movie_card);
            iv_movie = view.findViewById(R.id.iv_movie);
            tv_movie_rating = view.findViewById(R.id.tv_movie_rating);
            tv_movie_title = view.findViewById(R.id.tv_movie_title);
            cardmovie = view.findViewById(R.id.cardmovie);
        }
    }

    public AdapterMovieSearch(Context context, ArrayList<ItemMovies> arrayList, RecyclerItemClickListener listener) {
        this.arrayList = arrayList;
        this.listener = listener;
        if (context != null) {
            isTvBox = ApplicationUtil.isTvBox(context);
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_movie_search, parent, false);
        Context context = parent.getContext();

        // The default of 6 is used when the parent is not a RecyclerView or its layout manager is
        // not a grid.
        int spanCount = 6;
        boolean isHorizontalRecycler = false;

        if (parent instanceof RecyclerView) {
            RecyclerView.LayoutManager layoutManager = ((RecyclerView) parent).getLayoutManager();
            // The grid check must come first because GridLayoutManager is a subclass of
            // LinearLayoutManager. A grid would otherwise match the linear branch.
            if (layoutManager instanceof GridLayoutManager) {
                spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
            } else if (layoutManager instanceof LinearLayoutManager) {
                if (((LinearLayoutManager) layoutManager).getOrientation() == LinearLayoutManager.HORIZONTAL) {
                    isHorizontalRecycler = true;
                }
            }
        }

        // The same margin goes on all four sides in both layouts.
        int margin = (int) context.getResources().getDimension(R.dimen._3sdp);

        if (isHorizontalRecycler) {
            int tvPosterWidth = (int) context.getResources().getDimension(R.dimen._95sdp);
            // The height is width times 1.45, truncated. For example, a width of 200 px gives a
            // height of 290 px.
            int tvPosterHeight = (int) (tvPosterWidth * 1.45f);

            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(tvPosterWidth, tvPosterHeight);
            params.setMargins(margin, margin, margin, margin);
            itemView.setLayoutParams(params);
        } else {
            // A span count of 0 or less falls back to 6 before the column width is computed.
            int itemWidth = ApplicationUtil.getColumnWidth(context, spanCount > 0 ? spanCount : 6, 0);
            int itemHeight = (int) (itemWidth * 1.45f);

            // A column width of 0 gives a height of 0, so a fixed dimension takes its place to
            // keep the card visible.
            if (itemHeight <= 0) {
                itemHeight = (int) context.getResources().getDimension(R.dimen._140sdp);
            }

            // The width is MATCH_PARENT so the grid cell sets it, and only the height is fixed
            // here.
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    itemHeight
            );
            params.setMargins(margin, margin, margin, margin);
            itemView.setLayoutParams(params);
        }

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        ItemMovies movies = arrayList.get(position);

        holder.tv_movie_title.setText(movies.getName());

        String rating = movies.getRating();
        // The rating is hidden when it is null, blank, "n/a" in any case, "0" or "0.0". Any other
        // text, "0.00" included, is shown as given.
        if (rating == null || rating.trim().isEmpty() || rating.equalsIgnoreCase("n/a") || rating.equals("0") || rating.equals("0.0")) {
            holder.tv_movie_rating.setVisibility(View.GONE);
        } else {
            holder.tv_movie_rating.setVisibility(View.VISIBLE);
            holder.tv_movie_rating.setText(rating);
        }

        // The scale type is reset on every bind so a recycled holder does not keep a different
        // one.
        holder.iv_movie.setScaleType(ImageView.ScaleType.CENTER_CROP);

        try {
            // A null or empty icon is replaced with a non-empty string, because Picasso throws on
            // an empty path. The catch only logs, so a failed call leaves the poster view as it
            // was.
            Picasso.get()
                    .load(movies.getStreamIcon() == null || movies.getStreamIcon().isEmpty() ? "null" : movies.getStreamIcon())
                    .placeholder(R.color.bg_color_load)
                    .into(holder.iv_movie);
        } catch (Exception e) {
            e.printStackTrace();
        }

        holder.cardmovie.setOnFocusChangeListener((v, hasFocus) -> {
            // The card is enlarged 6% and raised in z so it draws above its neighbors while
            // focused. Both return to normal on focus loss.
            v.animate().scaleX(hasFocus ? 1.06f : 1f).scaleY(hasFocus ? 1.06f : 1f).translationZ(hasFocus ? 10f : 0f).setDuration(150).start();
            if (focusListener != null) {
                // The position is taken when the event fires. The size check skips the callback if
                // the list has shrunk below that index.
                int adapterPosition = holder.getAbsoluteAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION && adapterPosition < arrayList.size()) {
                    focusListener.onFocusChange(arrayList.get(adapterPosition), adapterPosition, hasFocus, v);
                }
            }
        });

        holder.cardmovie.setOnClickListener(view -> {
            // The movie is looked up at the current position rather than captured at bind time, so
            // the click reports the row now shown in this holder.
            int adapterPosition = holder.getAbsoluteAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION && adapterPosition < arrayList.size()) {
                listener.onClickListener(arrayList.get(adapterPosition), adapterPosition, holder.iv_movie);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.arrayList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
