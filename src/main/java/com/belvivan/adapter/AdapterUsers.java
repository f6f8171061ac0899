/*
 * Lists saved Play profiles, followed by one trailing "add user" row, so the item count is the
 * list size plus one and the last position uses the padding layout. Tapping a profile row reports
 * it through onClickListener. Long-pressing a row toggles its edit panel, whose edit and delete
 * buttons call onClickListenerBtn with type 0 or 1. currentShow remembers the single row whose
 * panel is open, or -1 for none. Tapping the trailing row also calls onClickListener, with a null
 * item because its position equals the list size.
 */
package com.belvivan.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.item.Play;

import java.util.List;

public class AdapterUsers extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Type 2 marks profile rows and type 1 the trailing add row; getItemViewType chooses between
     * them by comparing the position with the list size.
     */
    private static final int VIEW_TYPE_ITEM = 2;
    private static final int VIEW_TYPE_PADDING = 1;
    private final List<Play> arrayList;
    private final RecyclerItemClickListener listener;
    private final Context ctx;
    private int paddingWidth;
    /**
     * Position of the row whose edit panel is open, or -1 when none is; at most one row is open at
     * a time.
     */
    private int currentShow = -1;
    /**
     * Id of the profile whose row requests focus when it is bound; it is compared with
     * Play.getId().
     */
    private String userid;

    public interface RecyclerItemClickListener {
        void onClickListener(Play data, int position);
        void onClickListenerBtn(Play data, int position, int type);
    }

    public AdapterUsers(Context ctx, int paddingWidth, String userid, List<Play> arrayList, RecyclerItemClickListener recyclerItemClickListener) {
        this.arrayList = arrayList;
        this.listener = recyclerItemClickListener;
        this.ctx = ctx;
        this.paddingWidth = paddingWidth;
        this.userid = userid;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Only two view types exist, so any type other than the profile type gets the add-row
        // layout.
        if (viewType == VIEW_TYPE_ITEM) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_users_list, parent, false);
            return new ItemViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_padding_view, parent, false);
            return new PaddingViewHolder(view);
        }
    }

    @SuppressLint("ResourceType")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {


        // Only positions below the list size reach this branch, so arrayList.get(position) stays
        // in range here.
        if (getItemViewType(position) == VIEW_TYPE_ITEM) {
            ItemViewHolder ho = (ItemViewHolder) holder;
            Play profile = arrayList.get(position);
            String profile_name = arrayList.get(position).getProfileName();
            // A null profile or profile name leaves the row's views as an earlier bind set them
            // and attaches no listeners.
            if (profile != null && profile_name != null) {
                String url = ctx.getString(R.string.user_list_url) + " " + arrayList.get(position).getHost();
                String name = ctx.getString(R.string.user_list_user_name) + " " + arrayList.get(position).getUsername();

                ho.tv_any_name.setText(profile_name);
                ho.tv_users_url.setText(url);
                ho.tv_users_name.setText(name);
                ho.sname.setText(profile_name.charAt(0) + "");
                // A recycled or rebound row that is not the open one hides the panel it may carry.
                if (currentShow != position) ho.edit.setVisibility(View.INVISIBLE);
                // getId() is called without a null check, so profile ids must be non-null here.
                if (profile.getId().equals(userid)){
                    ho.ll_users_list.requestFocus();
                }
                ho.btn_popup_edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Type 0 means edit. The item is looked up by the holder's current
                        // position, while the size check and the reported position use the
                        // position captured at bind time.
                        listener.onClickListenerBtn(position < arrayList.size() ? arrayList.get(ho.getAbsoluteAdapterPosition()) : null, position, 0);
                    }
                });

                ho.btn_popup_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Type 1 means delete; the lookup works the same way as for the edit
                        // button.
                        listener.onClickListenerBtn(position < arrayList.size() ? arrayList.get(ho.getAbsoluteAdapterPosition()) : null, position, 1);
                    }
                });

                ho.ll_users_list.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap is reported only when this row's panel is not the open one, so
                        // tapping a row that shows its panel does nothing.
                        if (currentShow == -1 || currentShow != position) {
                            listener.onClickListener(position < arrayList.size() ? arrayList.get(ho.getAbsoluteAdapterPosition()) : null, position);
                        }
                    }
                });
                ho.ll_users_list.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Long-pressing a closed row first rebinds the previously open row, whose
                        // bind then hides that row's panel because currentShow no longer matches
                        // it, and then marks this row open. Long-pressing the open row closes it.
                        // For example, with row 2 open, a long press on row 4 rebinds row 2, sets
                        // currentShow to 4 and shows row 4's panel.
                        if (position < arrayList.size()) {
                            if (currentShow != position) {
                                notifyItemChanged(currentShow);
                                currentShow = position;
                                ho.edit.setVisibility(View.VISIBLE);
                            } else {
                                currentShow = -1;
                                ho.edit.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            currentShow = -1;
                            ho.edit.setVisibility(View.INVISIBLE);
                        }
                        // Returning false leaves the press unconsumed, so a click can follow; just
                        // after opening, currentShow equals this position and the click handler
                        // ignores it.
                        return false;
                    }
                });

            }

        } else {
            PaddingViewHolder ho = (PaddingViewHolder) holder;
            // The trailing row always shows the "add user" label with a "+" initial.
            ho.tv_any_name.setText(ctx.getString(R.string.add_user));
            ho.ll_users_list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentShow == -1 || currentShow != position) {
                        // position equals the list size for this row, so the listener receives
                        // null as the item.
                        listener.onClickListener(position < arrayList.size() ? arrayList.get(holder.getAbsoluteAdapterPosition()) : null, position);
                    }

                }
            });
            ho.sname.setText("+");
        }

    }

    @Override
    public int getItemCount() {
        // One extra slot for the trailing add row; an empty list still shows that single row.
        return arrayList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == arrayList.size()) {
            return VIEW_TYPE_PADDING;
        } else {
            return VIEW_TYPE_ITEM;
        }
    }

    /**
     * Holds the add row's views; binding fills only the name and the initial.
     */
    public static class PaddingViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout ll_users_list;
        private final TextView tv_any_name;
        private final TextView tv_users_url;
        private final TextView tv_users_name;
        private final TextView sname;

        public PaddingViewHolder(@NonNull View view) {
            super(view);
            ll_users_list = view.findViewById(R.id.ll_users_list);
            tv_any_name = view.findViewById(R.id.tv_users_any_name);
            tv_users_url = view.findViewById(R.id.tv_users_url);
            tv_users_name = view.findViewById(R.id.tv_users_name);
            sname = view.findViewById(R.id.sname);
        }
    }

    /**
     * Also holds the edit panel and its two buttons, which exist only in the profile row layout.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout ll_users_list;
        private final TextView tv_any_name;
        private final TextView tv_users_url;
        private final TextView tv_users_name;
        private final TextView sname;
        private final LinearLayout edit;
        private final AppCompatTextView btn_popup_edit;
        private final AppCompatTextView btn_popup_delete;

        public ItemViewHolder(@NonNull View view) {
            super(view);
            ll_users_list = view.findViewById(R.id.ll_users_list);
            tv_any_name = view.findViewById(R.id.tv_users_any_name);
            tv_users_url = view.findViewById(R.id.tv_users_url);
            tv_users_name = view.findViewById(R.id.tv_users_name);
            sname = view.findViewById(R.id.sname);
            edit = view.findViewById(R.id.edit);
            btn_popup_edit = view.findViewById(R.id.btn_popup_edit);
            btn_popup_delete = view.findViewById(R.id.btn_popup_delete);

        }
    }

}
