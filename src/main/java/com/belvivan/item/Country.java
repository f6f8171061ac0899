package com.belvivan.item;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the asset coutry.json: ISO code, English name and Arabic name, used to give
 * country-named categories a flag.
 */
public class Country {

    @SerializedName("code")
    private String code;

    @SerializedName("name")
    private String name;

    @SerializedName(value = "name_ar", alternate = "nameAr")
    private String nameAr;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getNameAr() {
        return nameAr;
    }
}
