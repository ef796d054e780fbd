/*
 * The start: runs the app on the Robolectric host, then the scanner stand-in sends it one
 * picture, and a picture of the screen is saved to target/screen.png.
 * Run with: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.lordetro.workstation.kaixin.host;

import android.os.Environment;

import com.lordetro.workstation.kaixin.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() throws Exception {
        File bmp = Pictures.bmp(new File("target/scanner-picture.bmp"), 1);
        try (ScannerStandIn scanner = new ScannerStandIn()) {
            MainActivity activity = Launch.start();
            // The scanner sends once the app runs, as when its operator saves a picture.
            scanner.accept(20000);
            scanner.send(bmp, 0, 0.2f, new byte[]{26, 12, 16, 9, 30, 0});
            File folder = new File(Environment.getExternalStorageDirectory(), "KX5600G/image");
            Launch.idleUntil(() -> folder.list().length > 0, 20000);
            Launch.idleUntil(() -> false, 1500);
            File png = new File("target/screen.png");
            Launch.picture(activity.getWindow().getDecorView(), png);
            System.out.println("Received: " + String.join(", ", folder.list()) + "; screen saved to " + png.getAbsolutePath());
        }
    }
}
