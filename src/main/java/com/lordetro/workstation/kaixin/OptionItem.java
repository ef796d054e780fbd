/*
 * Pairs an id with display text; only the text has a getter, which ListInputPopup reads for its
 * wheel.
 */
package com.lordetro.workstation.kaixin;

public class OptionItem {
    private int id;
    private String text;

    public OptionItem() {}

    public OptionItem(int id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getText() { return text; }
}
