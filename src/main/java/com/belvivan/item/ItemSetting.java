package com.belvivan.item;

/**
 * One tile of the settings grid. The id ("1".."13") selects the action, not the position.
 */
public class ItemSetting {

    private final String id;
    private final String name;
    private final String subTitle;
    private final int drawableData;

    public ItemSetting(String id, String name, String subTitle, int drawableData) {
        this.id = id;
        this.name = name;
        this.subTitle = subTitle;
        this.drawableData = drawableData;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSubTitle() {
        return subTitle;
    }

    /** A drawable resource id. */
    public int getDrawableData() {
        return drawableData;
    }
}
