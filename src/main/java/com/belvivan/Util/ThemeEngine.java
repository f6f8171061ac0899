/*
 * Saves a theme page index and a theme-mode flag in a private SharedPreferences file whose name
 * and keys come from string resources. It also maps the saved page to a style resource.
 * applicationThemes picks one of two style families by its argument, then the variant by page: 1
 * dark, 2 grey, 3 blue, anything else light. Both setters write through the single editor created
 * in the constructor and apply asynchronously.
 */
package com.belvivan.Util;

import android.content.Context;
import android.content.SharedPreferences;

import com.belvivan.R;

public class ThemeEngine {
    private final SharedPreferences envato;
    private final SharedPreferences.Editor editor;
    private final Context ctx;

    public ThemeEngine(Context ctx) {
        this.ctx = ctx;
        this.envato = ctx.getSharedPreferences(ctx.getString(R.string.envato_theme), Context.MODE_PRIVATE);
        this.editor = envato.edit();
    }

    public int getThemePage() {
        // Returns 0 when nothing has been saved, which maps to the light variant.
        return envato.getInt(ctx.getString(R.string.theme_page), 0);
    }

    public void setThemePage(int page) {
        editor.putInt(ctx.getString(R.string.theme_page), page);
        editor.apply();
    }

    public Boolean getIsThemeMode() {
        return envato.getBoolean(ctx.getString(R.string.theme_mode), false);
    }

    public void setThemeMode(boolean isThemeMode) {
        editor.putBoolean(ctx.getString(R.string.theme_mode), isThemeMode);
        editor.apply();
    }

    public int applicationThemes(int mTheme) {
        switch (mTheme) {
            case AppCompat.COMPAT_NUMBER:
                switch (getThemePage()) {
                    case 1:
                        return R.style.ThemeEngineDark;
                    case 2:
                        return R.style.ThemeEngineGrey;
                    case 3:
                        return R.style.ThemeEngineBlue;
                    default:
                        return R.style.ThemeEngineLight;
                }
            case AppCompat.COMPAT_N_NUMBER:
                switch (getThemePage()) {
                    case 1:
                        return R.style.ThemeEngineMaterialDark;
                    case 2:
                        return R.style.ThemeEngineMaterialGrey;
                    case 3:
                        return R.style.ThemeEngineMaterialBlue;
                    default:
                        return R.style.ThemeEngineMaterialLight;
                }
            // An argument that matches neither family ignores the saved page and always gives the
            // dark style.
            default:
                return R.style.ThemeEngineDark;
        }
    }
}
