/*
 * Holds a picture file's path and derives the shown name from it; renaming only rewrites the
 * stored path and does nothing to the file on disk.
 */
package com.lordetro.workstation.kaixin;

import java.io.File;

/**
 * One picture of the image folder. The path follows the name: setName keeps the folder and
 * replaces the file name.
 */
public class ImageItem {
    private String path;

    public ImageItem(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return new File(path).getName();
    }

    public void setName(String name) {
        path = new File(new File(path).getParentFile(), name).getPath();
    }
}
