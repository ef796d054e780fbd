/*
 * Holds the state of one drawable item as plain fields with getters and setters and no logic of
 * its own: bitmaps, a path and paint, position, pivot, center, angle, scale, zoom, layer,
 * selection and lock flags, and up to 32 indexed x/y points. Each setter stores the reference it
 * is given, so a Path, Paint or Bitmap passed in stays shared with the caller.
 */
package com.lordetro.workstation.kaixin;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;

public class DrawItem {
    private Bitmap bitmap;
    /**
     * Fixed capacity of 32 points per axis; pointsX[i] and pointsY[i] together form point i, and
     * slots never set read as 0.0f.
     */
    private float[] pointsX = new float[32];
    private float[] pointsY = new float[32];
    private float left;
    private float top;
    private boolean selected;
    private int layer;
    private float pivotX;
    private float pivotY;
    private Path path;
    private Paint paint;
    private ScaleView.ShapeType mode;
    private double angle;
    private boolean locked;
    private Bitmap iconBitmap;
    private float centerX;
    private float centerY;
    /**
     * Like zoom, scale is 0.0 rather than 1.0 until its setter is called, so code that multiplies
     * by it needs it set first.
     */
    private double scale;
    private double dx;
    private Bitmap thumbnail;
    private double zoom;

    public void setDx(double dx) {
        this.dx = dx;
    }

    public void setIconBitmap(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
    }

    public void setPivotX(float pivotX) {
        this.pivotX = pivotX;
    }

    public void setPivotY(float pivotY) {
        this.pivotY = pivotY;
    }

    public void setMode(ScaleView.ShapeType mode) {
        this.mode = mode;
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }

    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    /**
     * The item keeps the caller's Path object, so later edits to that Path change what this item
     * holds.
     */
    public void setPath(Path path) {
        this.path = path;
    }

    /**
     * pos must be in 0..31; any other index throws ArrayIndexOutOfBoundsException, and the array
     * never grows.
     */
    public void setPointX(int pos, float data) {
        pointsX[pos] = data;
    }

    public void setPointY(int pos, float data) {
        pointsY[pos] = data;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public double getZoom() {
        return zoom;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public double getScale() {
        return scale;
    }

    public double getDx() {
        return dx;
    }

    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    public float getPivotX() {
        return pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }

    /**
     * Null until setMode is called.
     */
    public ScaleView.ShapeType getMode() {
        return mode;
    }

    public double getAngle() {
        return angle;
    }

    public Paint getPaint() {
        return paint;
    }

    public Path getPath() {
        return path;
    }

    public float getPointX(int pos) {
        return pointsX[pos];
    }

    public float getPointY(int pos) {
        return pointsY[pos];
    }

    /**
     * Starts at 0; the setter does not check order or uniqueness of layers.
     */
    public int getLayer() {
        return layer;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    /**
     * Both flags start false for a new item.
     */
    public boolean isSelected() {
        return selected;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setZoom(double zoom) {
        this.zoom = zoom;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }
}
