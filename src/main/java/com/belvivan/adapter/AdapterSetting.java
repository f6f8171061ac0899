/*
 * Shows ItemSetting rows with a title, an optional subtitle and an icon, and reports focus and
 * clicks to two listeners. Each view lookup is null-checked before use, so the row layout may
 * leave out any of these children. Focus runs a scale-and-lift animation and, only when a row
 * gains focus, notifies the focus listener. Both listeners receive the item captured at bind time
 * together with the holder's current adapter position.
 */
package com.belvivan.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.item.ItemSetting;

import java.util.ArrayList;

public class AdapterSetting extends RecyclerView.Adapter<AdapterSetting.ViewHolder> {

    private final ArrayList<ItemSetting> arrayList;
    private final RecyclerItemClickListener listener;
    /**
     * Set by the four-argument constructor or by setOnItemFocusListener, whichever runs last;
     * while it is null, focus only animates.
     */
    private OnItemFocusListener focusListener;

    // Notified when an item gains focus
    public interface OnItemFocusListener {
        void onItemFocused(ItemSetting item, int position);
    }

    public void setOnItemFocusListener(OnItemFocusListener listener) {
        this.focusListener = listener;
    }

    /**
     * Leaves the focus listener null until setOnItemFocusListener is called; the context is not
     * kept.
     */
    public AdapterSetting(Context context, ArrayList<ItemSetting> arrayList, RecyclerItemClickListener recyclerItemClickListener) {
        this.arrayList = arrayList;
        this.listener = recyclerItemClickListener;
    }

    // Constructor with focus listener
    public AdapterSetting(Context context, ArrayList<ItemSetting> arrayList, RecyclerItemClickListener recyclerItemClickListener, OnItemFocusListener focusListener) {
        this.arrayList = arrayList;
        this.listener = recyclerItemClickListener;
        this.focusListener = focusListener;
    }

    public interface RecyclerItemClickListener {
        void onClickListener(ItemSetting data, int position);
    }

    /**
     * Child views are looked up once per inflated row; any of them may be null if the layout lacks
     * that id, which is why binding checks each one.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rl_setting;
        TextView tv_setting;
        TextView tv_setting_sub;
        ImageView iv_setting;
        ImageView iv_select_setting;
        ImageView iv_setting_chevron;

        public ViewHolder(@NonNull View view) {
            super(view);
            rl_setting = view.findViewById(R.id.rl_setting);
            tv_setting = view.findViewById(R.id.tv_setting);
            tv_setting_sub = view.findViewById(R.id.tv_setting_sub);
            iv_setting = view.findViewById(R.id.iv_setting);
            iv_select_setting = view.findViewById(R.id.iv_select_setting);
            iv_setting_chevron = view.findViewById(R.id.iv_setting_chevron);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_setting, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        ItemSetting setting = arrayList.get(position);

        // Set main title (name)
        if (holder.tv_setting != null) {
            holder.tv_setting.setText(setting.getName());
        }

        // Set subtitle if available
        if (holder.tv_setting_sub != null) {
            String subTitle = setting.getSubTitle();
            // A null or whitespace-only subtitle is hidden with GONE so it takes no space; this
            // also hides a subtitle left on a recycled row.
            if (subTitle != null && !subTitle.trim().isEmpty()) {
                holder.tv_setting_sub.setText(subTitle);
                holder.tv_setting_sub.setVisibility(View.VISIBLE);
            } else {
                holder.tv_setting_sub.setVisibility(View.GONE);
            }
        }

        // Set icon
        try {
            if (holder.iv_setting != null) {
                // getDrawableData is passed as a drawable resource id; if setImageResource throws,
                // the exception is logged and the rest of the row still binds.
                holder.iv_setting.setImageResource(setting.getDrawableData());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Scale up and elevate on focus
        if (holder.rl_setting != null) {
            holder.rl_setting.setOnFocusChangeListener((v, hasFocus) -> {
                // A focused row grows to 104% and lifts 8 px over 160 ms with an ease-in-out
                // curve; losing focus animates it back.
                float scale = hasFocus ? 1.04f : 1.0f;
                float elevation = hasFocus ? 8f : 0f;
                v.animate()
                        .scaleX(scale)
                        .scaleY(scale)
                        .translationZ(elevation)
                        .setDuration(160)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .start();
                // Only gaining focus is reported; losing focus just runs the shrink animation.
                if (hasFocus) {
                    if (focusListener != null) {
                        focusListener.onItemFocused(setting, holder.getAdapterPosition());
                    }
                }
            });

            holder.rl_setting.setOnClickListener(v -> {
                // A null click listener turns clicks into no-ops.
                if (listener != null) {
                    listener.onClickListener(setting, holder.getAdapterPosition());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }
}
