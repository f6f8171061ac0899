/*
 * Shows a list of languages, each row with a name and a flag, and highlights the row whose code
 * matches the selected language code. A tap on either of a row's two layouts hands that language's
 * code to the listener. setFlag changes which code is treated as selected.
 */
package com.belvivan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.item.Language;

import java.util.List;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder> {

    private final List<Language> languages;
    private final OnLanguageClickListener listener;
    /**
     * The one code compared against each row's code to decide which row gets the selected
     * background.
     */
    private String selectedLanguageCode;

    private final Context context;

    public LanguageAdapter(Context context,List<Language> languages, String selectedLanguageCode, OnLanguageClickListener listener) {
        this.languages = languages;
        this.selectedLanguageCode = selectedLanguageCode;
        this.listener = listener;
        this.context = context;
    }

    /**
     * Only stores the code, so rows already on screen keep their old background until they are
     * bound again.
     */
    public void setFlag(String languageCode) {
        this.selectedLanguageCode = languageCode;

    }

    @NonNull
    @Override
    public LanguageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.language_item, parent, false);
        return new LanguageViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull LanguageViewHolder holder, int position) {
        Language language = languages.get(position);

        holder.languageName.setText(language.getName());
        holder.flagImage.setImageResource(language.getFlagResId());



        if (language.getCode().equals(selectedLanguageCode)) {
            holder.layout_in.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_btn_selected));
        } else {
            // The background is cleared explicitly because a recycled holder may still carry the
            // highlight from its previous row.
            holder.layout_in.setBackground(null);
        }

        // The outer and inner layouts are both clickable and report the same language code.
        holder.layout_g.setOnClickListener(v -> listener.onLanguageClick(language.getCode()));

        // Handle language selection
        holder.layout_in.setOnClickListener(v -> listener.onLanguageClick(language.getCode()));

    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    public static class LanguageViewHolder extends RecyclerView.ViewHolder {
        TextView languageName;
        ImageView flagImage;
        LinearLayout layout_in, layout_g;

        public LanguageViewHolder(@NonNull View itemView) {
            super(itemView);
            languageName = itemView.findViewById(R.id.language_name);
            flagImage = itemView.findViewById(R.id.flag_image);
            layout_in = itemView.findViewById(R.id.layout_in);
            layout_g = itemView.findViewById(R.id.layout_g);
        }
    }

    public interface OnLanguageClickListener {
        void onLanguageClick(String languageCode);
    }
}
