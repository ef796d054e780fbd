/*
 * Supplies a wheel widget with the number of items and each item's text from a list of strings.
 */
package com.lordetro.workstation.kaixin;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

/**
 * Text items for a wheel.
 */
public class ListWheelAdapter implements WheelViewAdapter {
    /**
     * Starts empty so count and text queries work before setItems; setItems keeps the caller's
     * list by reference, so later changes show on the next query.
     */
    private List<String> items = new ArrayList<>();

    public ListWheelAdapter(Context context) {
    }

    public void setItems(List<String> items) {
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items.size();
    }

    /**
     * Null outside the list.
     */
    @Override
    public CharSequence getItemText(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }
}
