/*
 * Runs MainActivity under Robolectric against ScannerStandIn on loopback and checks the receiving
 * path: the app's hello on connecting, an 8-byte acknowledgement per picture, the BMP written
 * under KX5600G/image with a name built from picture id and time bytes, and the image fragment's
 * list. The scanner port is bound before Launch.start so the app's connection finds it listening,
 * and try-with-resources closes it even when an assertion fails.
 */
package com.lordetro.workstation.kaixin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.lordetro.workstation.kaixin.host.Launch;
import com.lordetro.workstation.kaixin.host.Pictures;
import com.lordetro.workstation.kaixin.host.ScannerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final File images = new File(Environment.getExternalStorageDirectory(), "KX5600G/image");

    @Test
    public void twoPicturesAreAcknowledgedWrittenAndListed() throws Exception {
        File first = Pictures.bmp(temp.newFile("a.bmp"), 1);
        File second = Pictures.bmp(temp.newFile("b.bmp"), 3);
        try (ScannerStandIn scanner = new ScannerStandIn()) {
            MainActivity activity = Launch.start();
            // The accept timeout also becomes the socket's read timeout, which bounds the wait for
            // each acknowledgement below.
            assertArrayEquals(new byte[]{(byte) 0xFE, 1, 0, 0, (byte) 0xF0, 1}, scanner.accept(10000));

            byte[] ack = scanner.send(first, 0, 0.25f, new byte[]{26, 12, 16, 9, 30, 5});
            // Byte 5 carries the picture id, 0 here; the second picture, sent with id 1, is
            // checked for 1 in the same place.
            assertArrayEquals(new byte[]{(byte) 0xFE, 3, 0, 0x21, (byte) 0xF0, 0, 0, 1}, ack);
            // The name follows from the send above: picture id 0 gives DSC001, and the time bytes
            // 26, 12, 16, 9, 30, 5 give 20261216093005.
            File written = new File(images, "DSC001_20261216093005.bmp");
            assertTrue(Launch.idleUntil(() -> activity.imageFragment.imageList.size() == 1, 10000));
            assertEquals(written.getPath(), activity.imageFragment.imageList.get(0).getPath());

            assertEquals(1, scanner.send(second, 1, 0.5f, new byte[]{26, 12, 16, 9, 31, 0})[5]);
            assertTrue(Launch.idleUntil(() -> activity.imageFragment.imageList.size() == 2, 10000));

            // The pixels come out as they went in (rows sent top first, stored bottom up), then the
            // depth byte, the coefficient as a big-endian float and the year, month and day.
            byte[] in = Files.readAllBytes(first.toPath());
            byte[] out = Files.readAllBytes(written.toPath());
            // 308286 is the 1078-byte header plus 640 × 480 = 307200 pixel bytes plus the 8
            // appended bytes checked below.
            assertEquals(308286, out.length);
            assertArrayEquals(in, Arrays.copyOf(out, in.length));
            byte[] coefficient = java.nio.ByteBuffer.allocate(4).putFloat(0.25f).array();
            // The first appended byte is expected to equal coefficient[3], the first byte the
            // float had on the wire, since ScannerStandIn sends it little-endian.
            assertArrayEquals(new byte[]{coefficient[3], coefficient[0], coefficient[1], coefficient[2],
                    coefficient[3], 26, 12, 16}, Arrays.copyOfRange(out, in.length, out.length));
            assertTrue(new File(images, "DSC002_20261216093100.bmp").length() == 308286);
            activity.finish();
        }
    }

    @Test
    public void packetsSplitAcrossReadsStillMakeThePictureAndAClosedConnectionEndsTheLoop() throws Exception {
        File picture = Pictures.bmp(temp.newFile("a.bmp"), 1);
        try (ScannerStandIn scanner = new ScannerStandIn()) {
            MainActivity activity = Launch.start();
            scanner.accept(10000);
            // From here each 1312-byte packet reaches the app as two 656-byte writes 2 ms apart,
            // so one packet spans more than one read.
            scanner.splitPackets = true;
            assertEquals(1, scanner.send(picture, 0, 0.25f, new byte[]{26, 12, 16, 9, 30, 5})[7]);
            assertTrue(Launch.idleUntil(() -> activity.imageFragment.imageList.size() == 1, 10000));
            byte[] in = Files.readAllBytes(picture.toPath());
            byte[] out = Files.readAllBytes(new File(images, "DSC001_20261216093005.bmp").toPath());
            assertArrayEquals(in, Arrays.copyOf(out, in.length));

            scanner.close();
            // The end of the app's receive loop shows only through the line it logs under the tag
            // Netrans once the socket is closed.
            assertTrue(Launch.idleUntil(() -> ShadowLog.getLogsForTag("Netrans").stream()
                    .anyMatch(log -> log.msg.equals("quit revNetImage!")), 5000));
            activity.finish();
        }
    }

    @Test
    public void aPictureWithALostBankIsNotWritten() throws Exception {
        File picture = Pictures.bmp(temp.newFile("a.bmp"), 1);
        try (ScannerStandIn scanner = new ScannerStandIn()) {
            MainActivity activity = Launch.start();
            scanner.accept(3000);
            // Bank 117 is left out, so 239 of 240 bank packets arrive; with the 3000 ms read
            // timeout set by accept, send returns null when no acknowledgement follows.
            assertNull(scanner.send(picture, 4, 0.25f, new byte[]{26, 12, 16, 9, 30, 5}, 117));
            // The condition never holds, so this only runs the main looper for half a second,
            // giving a late write or list update time to show.
            Launch.idleUntil(() -> false, 500);
            assertEquals(0, images.list().length);
            assertEquals(0, activity.imageFragment.imageList.size());
            activity.finish();
        }
    }
}
