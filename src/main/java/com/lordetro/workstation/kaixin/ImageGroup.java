/*
 * Serializable value holding a group's id, name and list of MeasureItem entries; the list is kept
 * as passed, and only name and items have getters.
 */
package com.lordetro.workstation.kaixin;

import java.io.Serializable;
import java.util.List;

public class ImageGroup implements Serializable {
    private int id;
    private String name;
    private List<MeasureItem> items;

    public ImageGroup() {}

    public ImageGroup(int id, String name, List<MeasureItem> list) {
        this.id = id;
        this.name = name;
        this.items = list;
    }

    public String getName() { return name; }
    public List<MeasureItem> getItems() { return items; }
}
