/*
 * Renders a view into a fresh ARGB_8888 bitmap of the view's size; a view that has not been laid
 * out has a width or height of 0, which Bitmap.createBitmap rejects.
 */
package com.lordetro.workstation.kaixin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Draws a view into a new bitmap of its size.
 */
public class ScreenshotUtil {
    public static Bitmap capture(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
