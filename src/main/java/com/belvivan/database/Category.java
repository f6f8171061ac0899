package com.belvivan.database;

import androidx.room.ColumnInfo;
import androidx.room.Entity;

/**
 * A stored category of one type: 1 live, 2 vod, 3 series. The same id may exist once per type.
 * Ids 0 (favourites) and -1 (recents) are only used for list entries that are never stored.
 */
@Entity(tableName = "category", primaryKeys = {"category_id", "type"})
public class Category {

    private final int category_id;
    private final String name;
    private int type;
    @ColumnInfo(name = "sort_order")
    private int order;
    private final String icon;
    private int size;
    @ColumnInfo(name = "archive")
    private boolean archiveBool;

    public Category(int category_id, String name, int type, int order, String icon) {
        this.category_id = category_id;
        this.name = name;
        this.type = type;
        this.order = order;
        this.icon = icon;
    }

    public int getCategory_id() {
        return category_id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getIcon() {
        return icon;
    }

    /** Number of streams in the category. */
    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /** True when a stream of the category has a catch-up archive. */
    public boolean isArchiveBool() {
        return archiveBool;
    }

    public void setArchiveBool(boolean archiveBool) {
        this.archiveBool = archiveBool;
    }
}
