/*
 * Turns a list of Notification items into rows, copying title, description and date into text
 * views and loading the optional image with Glide. The adapter keeps the list it was given and
 * reads it on each bind, so the owner's later changes appear after the usual notify calls.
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
import com.belvivan.item.Notification;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Rows of the notifications screen: title, description, date, and the message image when it has
 * one.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<Notification> arrayList;

    public NotificationAdapter(Context context, ArrayList<Notification> arrayList) {
        this.context = context;
        this.arrayList = arrayList;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvTitle, tvDescription, tvDate;
        final ImageView ivImage;

        ViewHolder(@NonNull View view) {
            super(view);
            tvTitle = view.findViewById(R.id.tvTitle);
            tvDescription = view.findViewById(R.id.tvDescription);
            tvDate = view.findViewById(R.id.tvDate);
            ivImage = view.findViewById(R.id.ivImage);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed so the row's layout params apply, but the view is not attached;
        // RecyclerView adds it itself.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_notification, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Notification notification = arrayList.get(position);
        holder.tvTitle.setText(notification.getTitle());
        holder.tvDescription.setText(notification.getDescription());
        holder.tvDate.setText(notification.getDate());
        // Recycled rows keep the previous image, so a message without one clears and hides it.
        String image = notification.getImage();
        // A null, empty or blank string such as "  " all count as no image.
        if (image == null || image.trim().isEmpty()) {
            // Clearing cancels any load still pending for this view, so a late result meant for
            // its previous row cannot appear after the view is hidden.
            Glide.with(context).clear(holder.ivImage);
            holder.ivImage.setVisibility(View.GONE);
        } else {
            holder.ivImage.setVisibility(View.VISIBLE);
            Glide.with(context).load(image).into(holder.ivImage);
        }
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }
}
