/*
 * Shows live channels, keeping the full list in arrayList and the visible rows in displayList,
 * which is either the same list or a filtered copy. Selection is held twice:
 * selectedChannelPosition indexes the full list, and selectedRow is that channel's row in
 * displayList. findDisplayPosition recomputes selectedRow whenever the display list or the
 * selection changes. Rows show an icon, a zero-padded number, a favourite mark from favoriteIds,
 * and a playing mark when selected while playbackActive is set. Clicks, long-click popups and
 * D-pad moves toward the start side go to the listener, and focus changes scroll so the next row
 * in the direction of travel stays visible.
 */
package com.belvivan.adapter.player;

import android.content.Context;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.Util.EpgPopUtil;
import com.belvivan.Util.PopupUtil;
import com.belvivan.item.live.ItemLive;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashSet;

public class AdapterLivePlayer extends RecyclerView.Adapter<AdapterLivePlayer.ViewHolder> {

    private final ArrayList<ItemLive> arrayList;
    /**
     * This is the same reference as arrayList when unfiltered; findDisplayPosition relies on that
     * identity check.
     */
    private ArrayList<ItemLive> displayList;
    /**
     * Index into arrayList, or -1 for none. It survives filtering, so the selection can be
     * remapped.
     */
    private int selectedChannelPosition = -1;
    /**
     * Row in displayList, or -1 when nothing is selected or the selected channel is filtered out.
     */
    private int selectedRow = -1;
    private int current_focus = 0;
    private final Context context;
    private final RecyclerItemClickListener listener;
    private RecyclerView recyclerView;
    private final HashSet<String> favoriteIds = new HashSet<>();
    private boolean playbackActive;

    /**
     * The last focused row, compared with the newly focused row to choose the scroll direction.
     * filter resets it to 0, and syncList resets it to the selected row.
     */
    private int LastFocus = 0;

    public interface RecyclerItemClickListener {

        void onClickListener(ItemLive item, int position);

        void onClickListenerPopup(ItemLive item, int position, int choice);

        void page(int scrolledPage, int direction);

        void onFocused(int position);

        void setFocus(int position);
    }

    public AdapterLivePlayer(Context context, ArrayList<ItemLive> arrayList, RecyclerItemClickListener listener) {
        this.arrayList = arrayList;
        this.displayList = arrayList;
        this.context = context;
        this.listener = listener;
    }

    public AdapterLivePlayer(Context context, ArrayList<ItemLive> arrayList, String[] list, RecyclerView recyclerView, RecyclerItemClickListener listener) {
        this.arrayList = arrayList;
        this.displayList = arrayList;
        this.context = context;
        this.listener = listener;
        setListFavorite(list);
        // Replaced by whichever RecyclerView the adapter is later attached to.
        this.recyclerView = recyclerView;
    }

    public void setListFavorite(String[] list) {
        // The set is rebuilt rather than merged. A null array leaves no favourites, and null ids
        // are skipped.
        favoriteIds.clear();
        if (list == null) {
            return;
        }
        for (String streamId : list) {
            if (streamId != null) {
                favoriteIds.add(streamId);
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    public void filter(String query) {
        // A blank query restores the full list while keeping the selected channel.
        if (query == null || query.trim().isEmpty()) {
            syncList();
            return;
        }

        // Names are matched case-insensitively, while stream ids are compared as they are against
        // the lowercased query. For example, "Sport" becomes "sport" and matches "Eurosport HD".
        String normalizedQuery = query.toLowerCase().trim();
        ArrayList<ItemLive> filtered = new ArrayList<>();
        for (ItemLive item : arrayList) {
            if (item.getName() != null && item.getName().toLowerCase().contains(normalizedQuery)) {
                filtered.add(item);
            } else if (item.getStreamID() != null && item.getStreamID().contains(normalizedQuery)) {
                filtered.add(item);
            }
        }
        displayList = filtered;
        // The selection is remapped into the filtered rows. If channel 5 is the second match,
        // selectedRow becomes 1; if it is filtered out, selectedRow becomes -1.
        selectedRow = findDisplayPosition(selectedChannelPosition);
        current_focus = 0;
        LastFocus = 0;
        notifyDataSetChanged();
    }

    public ArrayList<ItemLive> getDisplayList() {
        return displayList;
    }

    @NonNull
    @Override
    public AdapterLivePlayer.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_player_live, parent, false);
        return new AdapterLivePlayer.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final AdapterLivePlayer.ViewHolder holder, final int position) {
        // Rejects positions outside the current display list.
        if (position < 0 || position >= displayList.size()) {
            return;
        }

        ItemLive item = displayList.get(position);
        if (item.getStreamIcon() != null && !item.getStreamIcon().isEmpty()) {
            Uri imageUri = Uri.parse(item.getStreamIcon());
            holder.iv_tv.setImageURI(imageUri);
        } else {
            // The image is cleared so a recycled holder does not keep the previous channel's icon.
            holder.iv_tv.setImageURI((Uri) null);
        }
        holder.tv_name.setText(item.getName());
        // Numbers follow display order, so a filtered list is renumbered from 001.
        holder.tv_index.setText(formatNumber(position + 1));
        // The playing mark needs both conditions: this row is selected and playback is active.
        boolean selected = selectedRow == position;
        if (holder.iv_playing != null) {
            holder.iv_playing.setVisibility(selected && playbackActive ? View.VISIBLE : View.GONE);
        }

        holder.item.setSelected(selected);
        String streamId = item.getStreamID();
        if (streamId != null && favoriteIds.contains(streamId)) {
            holder.favorite.setVisibility(View.VISIBLE);
        } else {
            holder.favorite.setVisibility(View.GONE);
        }

        holder.item.setOnClickListener(v -> {
            // The live position is used, and it is checked against displayList because the list
            // may have been swapped since bind.
            int adapterPosition = holder.getAbsoluteAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION && adapterPosition < displayList.size()) {
                listener.onClickListener(displayList.get(adapterPosition), adapterPosition);
            }
        });
        holder.item.setOnLongClickListener(view -> {
            int adapterPosition = holder.getAbsoluteAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION && adapterPosition < displayList.size()) {
                // Popup choice 0 goes to the listener; any other choice opens the EPG popup for
                // that channel's stream id.
                PopupUtil.showPopupAtButtonLocation(context, holder.item, which -> {
                    if (which == 0)
                        listener.onClickListenerPopup(displayList.get(adapterPosition), adapterPosition, which);
                    else
                        new EpgPopUtil(context, holder.item, displayList.get(adapterPosition).getStreamID(), item1 -> {
                        });
                });
            }
            return true;
        });
        // Focus change - keep neighbouring rows visible and toggle name marquee
        holder.item.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                if (recyclerView != null) {
                    // The scroll direction comes from comparing the previous and new focused rows.
                    // Moving up from 4 to 3 scrolls to row 2. Moving down from 4 to 5 scrolls to
                    // row 6, or to 5 itself if it is the last row. Equal rows do not scroll.
                    if (LastFocus > position) {
                        // Scrolling up
                        recyclerView.scrollToPosition(Math.max(0, position - 1));
                    } else if (LastFocus < position) {
                        // Scrolling down
                        int targetPosition = position + 1;
                        if (targetPosition < displayList.size()) {
                            recyclerView.scrollToPosition(targetPosition);
                        } else {
                            recyclerView.scrollToPosition(position);
                        }
                    }
                }

                current_focus = position;
                LastFocus = position;

                // Only focus text for scrolling
                holder.tv_name.setSelected(true);

            } else {
                // Only unfocus scrolling text
                holder.tv_name.setSelected(false);
            }
        });

        holder.item.setOnKeyListener((view, keyCode, keyEvent) -> {
            // Only key presses are handled here; releases fall through.
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // Down on the last row is consumed so focus stays in the list; position is the
                    // one captured at bind time.
                    if (position == displayList.size() - 1) {
                        return true;
                    }
                }
                // The start-side key is left in LTR layouts and right in RTL layouts. It hands
                // focus back through listener.setFocus and is consumed.
                int cross = view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
                if (keyEvent.getKeyCode() == cross) {
                    listener.setFocus(position);
                    return true;
                }
            }
            // Other keys use the default focus navigation.
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return displayList != null ? displayList.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_name, tv_index;
        SimpleDraweeView iv_tv;
        LinearLayout item_channel,item;
        ImageView favorite;
        TextView iv_playing;

        public ViewHolder(View v) {
            super(v);
            iv_tv = v.findViewById(R.id.iv_tv);
            tv_name = v.findViewById(R.id.tv_name);
            item_channel = v.findViewById(R.id.item_channel);
            item = v.findViewById(R.id.item);
            tv_index = v.findViewById(R.id.tv_index);
            favorite = v.findViewById(R.id.favorite);
            iv_playing = v.findViewById(R.id.iv_playing);
        }
    }

    public void select(int position) {
        // When the mapped row changes, only the old and new rows are rebound; notifyRowChanged
        // skips -1.
        selectedChannelPosition = position;
        int previous = selectedRow;
        selectedRow = findDisplayPosition(position);
        if (previous != selectedRow) {
            notifyRowChanged(previous);
            notifyRowChanged(selectedRow);
        }
    }

    public void setPlaybackActive(boolean active) {
        if (playbackActive == active) {
            return;
        }
        playbackActive = active;
        // Only the selected row can show the playing mark, so only it is rebound.
        notifyRowChanged(selectedRow);
    }

    public int getSelectedRow() {
        return selectedRow;
    }

    private int findDisplayPosition(int channelPosition) {
        // Out-of-range channel positions map to no row.
        if (channelPosition < 0 || channelPosition >= arrayList.size()) {
            return -1;
        }
        // Different references mean a filtered list, where indexOf finds the item by equals and
        // gives -1 if it is absent; otherwise the row equals the channel index.
        return displayList != arrayList
                ? displayList.indexOf(arrayList.get(channelPosition))
                : channelPosition;
    }

    private void notifyRowChanged(int row) {
        // Ignores -1 and rows beyond the current item count.
        if (row >= 0 && row < getItemCount()) {
            notifyItemChanged(row);
        }
    }

    public void syncList() {
        syncList(selectedChannelPosition);
    }

    public void syncList(int selectedPosition) {
        // Restores the full list and sets both focus trackers to the selected row, or to 0 when
        // there is none.
        displayList = arrayList;
        selectedChannelPosition = selectedPosition;
        selectedRow = findDisplayPosition(selectedPosition);
        current_focus = Math.max(0, selectedRow);
        LastFocus = Math.max(0, selectedRow);
        notifyDataSetChanged();
    }

    public void syncListChunked(int selectedPosition) {
        // Delegates directly to syncList with the same position.
        syncList(selectedPosition);
    }

    public void clear() {
        // Only the display list is emptied; arrayList is kept, so syncList can restore it.
        displayList = new ArrayList<>();
        notifyDataSetChanged();
    }

    public void setCurrentFocus(int pos) {
        current_focus = pos;
        notifyDataSetChanged();
    }

    public static String formatNumber(int number) {
        // Pads to three digits: 7 gives "007", 42 gives "042", 123 gives "123", and 1000 gives
        // "1000".
        if (number > 999) {
            return String.valueOf(number);
        } else if (number < 10) {
            return "00" + number;
        } else if (number < 100) {
            return "0" + number;
        } else {
            return String.valueOf(number);
        }
    }
}
