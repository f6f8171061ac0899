/*
 * Immutable holder for one notification message. The constructor sets all four strings once and
 * the getters only read them back, so an instance never changes after it is built.
 */
package com.belvivan.item;

/**
 * One message of the notifications API (keys title, description, image, date).
 */
public class Notification {

    private final String title;
    private final String description;
    private final String image;
    /**
     * The date stays the text it was given; nothing here parses it or checks its format.
     */
    private final String date;

    public Notification(String title, String description, String image, String date) {
        this.title = title;
        this.description = description;
        this.image = image;
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getDate() {
        return date;
    }
}
