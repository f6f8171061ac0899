/*
 * Builds a fixed list of seven languages: three names come from string resources and four are
 * written in their own language. The dialog marks the current code read from PreferenceManager and
 * routes the adapter's pick callback to store the choice and notify.
 */
package com.belvivan.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.Util.PreferenceManager;
import com.belvivan.adapter.LanguageAdapter;
import com.belvivan.item.Language;

import java.util.Arrays;
import java.util.List;

/**
 * Lists the app languages, the current one highlighted; shown as soon as it is constructed.
 * Picking another language stores its code where PreferenceManager.getLanguage reads it and
 * calls the listener (the callers restart the app); picking the current one only closes.
 */
public class LanguageDialog {

    public interface LanguageListener {
        void onChanged();
    }

    public LanguageDialog(Activity activity, LanguageListener listener) {
        Dialog dialog = new Dialog(activity, R.style.ThemeDialog);
        dialog.setContentView(R.layout.dialog_language);
        // Read once here. Every later comparison uses this snapshot.
        String current = PreferenceManager.getLanguage(activity);
        // The order here is the order the languages are shown in. Arrays.asList gives a fixed-size
        // list.
        List<Language> languages = Arrays.asList(
                new Language("en", activity.getString(R.string.english), R.drawable.ic_usa),
                new Language("fr", activity.getString(R.string.french), R.drawable.ic_french),
                new Language("ar", activity.getString(R.string.arabic), R.drawable.ic_arabic),
                new Language("de", "Deutsch", R.drawable.flag_german),
                new Language("es", "Español", R.drawable.flag_spanish),
                new Language("pt", "Português", R.drawable.flag_portuguese),
                new Language("tr", "Türkçe", R.drawable.flag_turkish));
        RecyclerView rv = dialog.findViewById(R.id.recycler_view_languages);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        rv.setAdapter(new LanguageAdapter(activity, languages, current, code -> {
            dialog.dismiss();
            // Example: with current "fr", picking "fr" only closes the dialog; picking "de" stores
            // "de" and calls onChanged.
            if (!code.equals(current)) {
                // commit writes synchronously, so the new code is already saved when onChanged
                // runs and anything it starts reads the new value.
                activity.getSharedPreferences("language", Context.MODE_PRIVATE).edit()
                        .putString("language_code", code).commit();
                // listener must not be null whenever a different language is chosen.
                listener.onChanged();
            }
        }));
        // Cancel closes without saving and without calling the listener.
        dialog.findViewById(R.id.tv_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
}
