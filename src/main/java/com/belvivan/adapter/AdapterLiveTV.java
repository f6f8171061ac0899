/*
 * Shows live channels as tiles with a name and a logo, and reports focus changes and clicks to
 * listeners. The tile size is chosen when a holder is created, from the orientation of the layout
 * manager. A horizontal linear list gets a fixed square tile, and any other list gets a full-width
 * row. Binding sets the text and image and scales the card while it has focus. Focus changes go to
 * an optional listener set through setFocusListener, and clicks go to the click listener, each
 * with the item at the holder's current position.
 */
package com.belvivan.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.Util.ApplicationUtil;
import com.belvivan.item.live.ItemLive;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class AdapterLiveTV extends RecyclerView.Adapter<AdapterLiveTV.MyViewHolder> {

    private final ArrayList<ItemLive> arrayList;
    private final RecyclerItemClickListener listener;
    private RecyclerItemFocusListener focusListener;
    private int columnWidth;
    private Boolean isTvBox;
    RecyclerView.LayoutManager manager;

    public AdapterLiveTV(Context context, ArrayList<ItemLive> arrayList, RecyclerView.LayoutManager manager, RecyclerItemClickListener listener) {
        this.arrayList = arrayList;
        this.listener = listener;
        // With a null context, columnWidth stays 0, isTvBox stays null and manager stays null. In
        // that case onCreateViewHolder falls back to the full-width layout whenever the parent is
        // not a RecyclerView.
        if (context != null) {
            columnWidth = ApplicationUtil.getColumnWidth(context, 6, 0);
            isTvBox = ApplicationUtil.isTvBox(context);
            this.manager = manager;
        }
    }

    public interface RecyclerItemFocusListener {
        void onFocusChange(ItemLive itemLive, int position, boolean hasFocus, View view);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_live_tv, parent, false);

        Context context = parent.getContext();

        boolean isHorizontal = false;
        // When the parent is a RecyclerView, its own layout manager decides the shape. The manager
        // given to the constructor is used only for other parents.
        if (parent instanceof RecyclerView) {
            RecyclerView.LayoutManager lm = ((RecyclerView) parent).getLayoutManager();
            // GridLayoutManager extends LinearLayoutManager, so it is excluded explicitly. A grid
            // therefore always gets the full-width cell, even if it scrolls horizontally.
            if (lm instanceof LinearLayoutManager && !(lm instanceof GridLayoutManager)) {
                isHorizontal = ((LinearLayoutManager) lm).getOrientation() == LinearLayoutManager.HORIZONTAL;
            }
        } else if (this.manager instanceof LinearLayoutManager && !(this.manager instanceof GridLayoutManager)) {
            isHorizontal = ((LinearLayoutManager) this.manager).getOrientation() == LinearLayoutManager.HORIZONTAL;
        }
        
        // The same _3sdp margin goes on all four sides in both layouts.
        int margin = (int) context.getResources().getDimension(R.dimen._3sdp);

        if (isHorizontal) {
            // Horizontal tiles are square, _95sdp on each side, so every tile in the row has the
            // same size whatever its logo.
            int size = (int) context.getResources().getDimension(R.dimen._95sdp);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            view.setLayoutParams(params);
        } else {
            // In vertical lists and grids, the tile fills the cell width and its height comes from
            // the inflated layout.
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(margin, margin, margin, margin);
            view.setLayoutParams(params);
        }

        return new MyViewHolder(view);
    }

    /**
     * The field is read when a focus event fires, so a listener set after rows are bound still
     * receives their events.
     */
    public void setFocusListener(RecyclerItemFocusListener focusListener) {
        this.focusListener = focusListener;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        holder.title.setText(arrayList.get(position).getName());

        holder.iv_live_tv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // A non-empty icon URL replaces the image. Otherwise the image is cleared, so a recycled
        // tile does not keep the previous channel's logo.
        if (arrayList.get(position).getStreamIcon() != null && !arrayList.get(position).getStreamIcon().isEmpty()) {
            Uri uri = Uri.parse(arrayList.get(position).getStreamIcon());
            holder.iv_live_tv.setImageURI(uri);
        } else {
            holder.iv_live_tv.setImageURI((Uri) null);
        }

        holder.fd_live_card.setOnFocusChangeListener((v, hasFocus) -> {
            // On focus, the whole card is scaled to 1.06 and lifted to translationZ 10 over 150
            // ms. It returns to 1.0 and 0 when focus leaves.
            holder.parent_view.animate()
                    .scaleX(hasFocus ? 1.06f : 1.0f)
                    .scaleY(hasFocus ? 1.06f : 1.0f)
                    .translationZ(hasFocus ? 10f : 0f)
                    .setDuration(150)
                    .start();

            if (focusListener != null) {
                // The absolute position is also checked against the list size. A focus event on a
                // holder whose row has just been removed from arrayList then does not read past
                // its end.
                int pos = holder.getAbsoluteAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && pos < arrayList.size()) {
                    focusListener.onFocusChange(arrayList.get(pos), pos, hasFocus, v);
                }
            }
        });

        // The position is read at click time, not captured at bind time, and checked like the
        // focus listener's, because a click can come while rows are being removed.
        holder.fd_live_card.setOnClickListener(v -> {
            int pos = holder.getAbsoluteAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && pos < arrayList.size()) {
                listener.onClickListener(arrayList.get(pos), pos);
            }
        });
    }

    public interface RecyclerItemClickListener {
        void onClickListener(ItemLive item, int position);
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        private final TextView title;
        private final SimpleDraweeView iv_live_tv;
        private final RelativeLayout fd_live_card;
        private final CardView parent_view;

        public MyViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.tv_title);
            iv_live_tv = itemView.findViewById(R.id.iv_live_tv);
            fd_live_card = itemView.findViewById(R.id.fd_live_card);
            parent_view = itemView.findViewById(R.id.parent_card);
        }
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an item's id changes when rows are inserted or removed
        // before it.
        return position;
    }
}
