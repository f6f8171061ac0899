/*
 * Renders the episode list for the player's drawer and tracks one highlighted row through the
 * selected field. The owner calls select when playback moves to another episode; onBindViewHolder
 * reads that field to set each row's selected state, and a tap only reports the episode to the
 * listener without changing the selection.
 */
package com.belvivan.adapter.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.item.series.ItemEpisodes;

import java.util.ArrayList;

/**
 * The episode drawer of the episode player: number and title of each episode, the playing one
 * selected.
 */
public class AdapterEpisodesPlayer extends RecyclerView.Adapter<AdapterEpisodesPlayer.ViewHolder> {

    private final Context context;
    private final ArrayList<ItemEpisodes> arrayList;
    private final RecyclerItemClickListener listener;
    /**
     * -1 means no row is highlighted; any index outside the list likewise matches no row.
     */
    private int selected = -1;

    public interface RecyclerItemClickListener {
        void onClickListener(ItemEpisodes item, int position);
    }

    public AdapterEpisodesPlayer(Context context, ArrayList<ItemEpisodes> arrayList, RecyclerItemClickListener listener) {
        this.context = context;
        this.arrayList = arrayList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_player_epi, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ItemEpisodes item = arrayList.get(position);
        String num = item.getEpisodeNum();
        // When the episode has no number, the one-based position is shown instead, so the third
        // row reads 3.
        holder.tv_index.setText(num == null || num.isEmpty() ? String.valueOf(position + 1) : num);
        holder.tv_name.setText(item.getTitle());
        holder.item.setSelected(position == selected);
        holder.item.setOnClickListener(v -> {
            // Read when the tap happens, so inserts or moves after binding do not report a stale
            // episode.
            int pos = holder.getAbsoluteAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) listener.onClickListener(arrayList.get(pos), pos);
        });
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    /** Marks the episode at position as playing; only the old and new rows are rebound. */
    public void select(int position) {
        int previous = selected;
        selected = position;
        // Both rows are rebound, the old one to clear its state and the new one to mark it;
        // out-of-range values are skipped, so select(-1) only clears the old row.
        if (previous >= 0 && previous < getItemCount()) notifyItemChanged(previous);
        if (position >= 0 && position < getItemCount()) notifyItemChanged(position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout item;
        final TextView tv_index, tv_name;

        ViewHolder(View v) {
            super(v);
            item = v.findViewById(R.id.item);
            tv_index = v.findViewById(R.id.tv_index);
            tv_name = v.findViewById(R.id.tv_name);
        }
    }
}
