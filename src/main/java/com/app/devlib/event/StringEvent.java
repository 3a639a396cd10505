/*
 * An event with one title string; setTitle returns this, so creating and setting chain in one
 * expression.
 */
package com.app.devlib.event;

public class StringEvent {
    public static final String RECONNECT = "reconnect";
    private String title;

    public StringEvent setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }
}
