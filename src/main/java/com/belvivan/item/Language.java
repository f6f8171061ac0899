package com.belvivan.item;

/**
 * A selectable app language: its locale code, shown name and flag drawable.
 */
public class Language {

    private final String code;
    private final String name;
    private final int flagResId;

    public Language(String code, String name, int flagResId) {
        this.code = code;
        this.name = name;
        this.flagResId = flagResId;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getFlagResId() {
        return flagResId;
    }
}
