/*
 * Checks the save button's copy of the KX5600G folder onto a USB stick, with UsbStick shadowing
 * the USB connection over a FAT32 image file and mcopy from mtools reading the stick back for the
 * assertions. Both mkfs.fat, run by UsbStick.attach, and mcopy must be on the host's path. Local
 * files are written before Launch.start, and each save is awaited through its progress dialog.
 */
package com.lordetro.workstation.kaixin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;

import com.lordetro.workstation.kaixin.host.Launch;
import com.lordetro.workstation.kaixin.host.UsbStick;
import com.lordetro.workstation56g.kaixin.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbStick.class)
public class UsbExportTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final File root = new File(Environment.getExternalStorageDirectory(), "KX5600G");

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    /**
     * The click must show the progress dialog at once; the helper then runs the main looper until
     * that dialog is gone, for up to 20 seconds.
     */
    private static void export(MainActivity activity) {
        activity.findViewById(R.id.btnSave).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(Launch.idleUntil(() -> !progress.isShowing(), 20000));
    }

    /**
     * The stick's KX5600G folder, copied out of the image with mtools.
     */
    private File stickCopy(File image) throws Exception {
        File out = temp.newFolder();
        // The image's partition starts 2048 blocks of 512 bytes in, which is 1 MiB, hence the @@1M
        // offset; -s copies the folder with everything under it.
        Process mcopy = new ProcessBuilder("mcopy", "-s", "-i", image.getPath() + "@@1M", "::/KX5600G", out.getPath())
                .inheritIO().start();
        assertEquals(0, mcopy.waitFor());
        return new File(out, "KX5600G");
    }

    @Test
    public void saveCopiesTheFolderToTheStickAndSkipsWhatIsThere() throws Exception {
        write(new File(root, "image/DSC001_20261216093005.bmp"), "picture one");
        write(new File(root, "report/checklist_2026-12-16 09:30.png"), "report");
        File image = temp.newFile("stick.img");
        // 40 MB is above the 34 MiB that UsbStick.attach needs for FAT32 with one-sector clusters.
        UsbStick.attach(image, 40);
        MainActivity activity = Launch.start();

        export(activity);
        File stick = stickCopy(image);
        assertEquals("picture one", new String(Files.readAllBytes(new File(stick, "image/DSC001_20261216093005.bmp").toPath())));
        // The colon of the local name 09:30 is expected as a full-width colon on the stick, since
        // FAT names cannot hold ':'.
        assertEquals("report", new String(Files.readAllBytes(new File(stick, "report/checklist_2026-12-16 09：30.png").toPath())));
        // A checklist folder is expected on the stick although nothing was written locally under
        // that name.
        assertTrue(new File(stick, "checklist").isDirectory());

        // A file whose name is already on the stick is skipped even though its content changed,
        // while the new file is added.
        write(new File(root, "image/DSC001_20261216093005.bmp"), "changed");
        write(new File(root, "image/DSC002_20261216093100.bmp"), "picture two");
        export(activity);
        stick = stickCopy(image);
        assertArrayEquals("picture one".getBytes(), Files.readAllBytes(new File(stick, "image/DSC001_20261216093005.bmp").toPath()));
        assertEquals("picture two", new String(Files.readAllBytes(new File(stick, "image/DSC002_20261216093100.bmp").toPath())));
    }

    @Test
    public void withoutAStickSaveAsksForOneAndAnAttachedStickIsFound() throws Exception {
        write(new File(root, "image/DSC001_20261216093005.bmp"), "picture one");
        MainActivity activity = Launch.start();
        activity.findViewById(R.id.btnSave).performClick();
        // With no stick attached, the click only asks for one through a toast and starts no save,
        // so no dialog exists.
        assertEquals(activity.getString(R.string.str_Uinsert), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        File image = temp.newFile("stick.img");
        UsbDevice stick = UsbStick.attach(image, 40);
        // The attach broadcast is how the app learns of the stick; the short idle lets its
        // receiver run before saving.
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, stick));
        Launch.idleUntil(() -> false, 50);
        export(activity);
        assertTrue(new File(stickCopy(image), "image/DSC001_20261216093005.bmp").exists());

        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, stick));
        Launch.idleUntil(() -> false, 50);
        // Detaching gives the str_Uout toast, after which save again asks for a stick.
        assertEquals(activity.getString(R.string.str_Uout), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals(activity.getString(R.string.str_Uinsert), ShadowToast.getTextOfLatestToast());
    }
}
