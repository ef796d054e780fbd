/*
 * The host's part of a run: Robolectric stands in for the tablet. It points the scanner setting
 * at this machine, starts MainActivity through its real lifecycle and runs its main thread.
 */
package com.lordetro.workstation.kaixin.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.lordetro.workstation.kaixin.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

public class Launch {
    /**
     * The tablet's storage is mounted and the scanner setting points at this machine.
     */
    public static MainActivity start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RuntimeEnvironment.getApplication().getSharedPreferences("net", Context.MODE_PRIVATE).edit()
                .putString("scannerHost", "127.0.0.1").commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Runs the main looper until the condition holds or the time is up; returns the condition.
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * Draws the view as the screen shows it into a PNG file.
     */
    public static void picture(View view, File png) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
