/*
 * Holds a serializable integer code with a display name for one selectable item; only the name is
 * readable.
 */
package com.lordetro.workstation.kaixin;

import java.io.Serializable;

public class MeasureItem implements Serializable{
    private int code;

    private String name;

    public MeasureItem(){

    }
    public MeasureItem(int code,String name){
        this.code = code;
        this.name = name;
    }
    public String getName() {
        return name;
    }
}
