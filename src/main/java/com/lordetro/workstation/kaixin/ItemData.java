/*
 * Serializable record for one list entry: text, a tag text, an int status, an image path and an
 * integer x/y position, all read and set through plain accessors with no checks.
 */
package com.lordetro.workstation.kaixin;

import java.io.Serializable;

public class ItemData implements Serializable {
    private String text;
    /**
     * Protected, unlike the other fields, so subclasses can read and write it directly without the
     * accessors.
     */
    protected String tagText;
    private int status;
    private String imagePath;
    private int posX;
    private int posY;

    public String getImagePath() {
        return imagePath;
    }

    public int getPosY() {
        return posY;
    }

    public String getTagText() {
        return tagText;
    }

    public int getPosX() {
        return posX;
    }

    public String getText() {
        return text;
    }

    public int getStatus() {
        return status;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setPosY(int posY) {
        this.posY = posY;
    }

    public void setTagText(String tagText) {
        this.tagText = tagText;
    }

    public void setPosX(int posX) {
        this.posX = posX;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
