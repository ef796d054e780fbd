/*
 * Stand-in for a USB stick, a device that no machine here has. On Robolectric's USB shadows it is
 * a mass-storage device (class 8, subclass 6, protocol 0x50, a bulk IN and a bulk OUT endpoint)
 * with permission granted, whose disk is an image file: an MBR with one FAT32 partition, made by
 * Debian's mkfs.fat. Its connection answers the SCSI commands that libaums sends from that image.
 * Robolectric's own connection shadow writes IN transfers to its outgoing stream too, so this
 * shadow answers the bulk transfers itself: OUT carries command blocks and written data, IN
 * returns the data read and the status.
 */
package com.lordetro.workstation.kaixin.host;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;

@Implements(UsbDeviceConnection.class)
public class UsbStick extends ShadowUsbDeviceConnection {
    private static final int BLOCK = 512;
    private static final int PARTITION_START = 2048;
    private static RandomAccessFile disk;

    /**
     * The data phase and the status wrapper wait here as separate chunks: one IN transfer never
     * runs from one into the next.
     */
    private final ArrayDeque<ByteBuffer> inChunks = new ArrayDeque<>();
    private int writeRemaining;
    private int writeTag;

    /**
     * Makes a disk image of the given size (at least 34 MiB, for FAT32 with 512-byte clusters),
     * plugs the stick in with permission and returns its device. Test classes that use it name
     * this class in @Config(shadows).
     */
    public static UsbDevice attach(File image, int megabytes) throws IOException, InterruptedException {
        try (RandomAccessFile file = new RandomAccessFile(image, "rw")) {
            file.setLength(megabytes * 1024L * 1024L);
        }
        Process mkfs = new ProcessBuilder("mkfs.fat", "-F", "32", "-s", "1", "-h", "" + PARTITION_START,
                "--offset=" + PARTITION_START, image.getPath()).inheritIO().start();
        if (mkfs.waitFor() != 0) throw new IOException("mkfs.fat failed");
        disk = new RandomAccessFile(image, "rw");
        ByteBuffer mbr = ByteBuffer.allocate(BLOCK).order(ByteOrder.LITTLE_ENDIAN);
        mbr.position(446 + 4);
        mbr.put((byte) 0x0C).position(446 + 8);
        mbr.putInt(PARTITION_START).putInt((int) (disk.length() / BLOCK - PARTITION_START));
        mbr.put(510, (byte) 0x55).put(511, (byte) 0xAA);
        disk.seek(0);
        disk.write(mbr.array());

        UsbInterface storage = new UsbInterface(0, 0, "storage", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50);
        storage.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, BLOCK, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, BLOCK, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "stick", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{storage});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0781, 0x5567, 0, 0, 0, "stand-in",
                "stick", "2.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(manager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        try {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                ByteBuffer chunk = inChunks.peek();
                // With nothing queued, an IN transfer returns -1 at once and the timeout is never
                // used, whereas Android's bulkTransfer waits up to the timeout for data.
                if (chunk == null) return -1;
                int count = Math.min(length, chunk.remaining());
                chunk.get(buffer, offset, count);
                if (!chunk.hasRemaining()) inChunks.poll();
                return count;
            }
            if (writeRemaining > 0) {
                disk.write(buffer, offset, length);
                writeRemaining -= length;
                if (writeRemaining <= 0) reply(writeTag, new byte[0], 0, 0);
                return length;
            }
            command(ByteBuffer.wrap(buffer, offset, length).order(ByteOrder.LITTLE_ENDIAN));
            return length;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * One command block wrapper: the tag at 4, the transfer length at 8, the SCSI command at 15.
     */
    private void command(ByteBuffer cbw) throws IOException {
        int start = cbw.position();
        int tag = cbw.getInt(start + 4);
        int transferLength = cbw.getInt(start + 8);
        ByteBuffer cdb = ByteBuffer.wrap(cbw.array(), start + 15, 16).slice().order(ByteOrder.BIG_ENDIAN);
        long lba = cdb.getInt(2) & 0xFFFFFFFFL;
        int blocks = cdb.getShort(7) & 0xFFFF;
        byte[] data = new byte[0];
        int status = 0;
        switch (cdb.get(0)) {
            case 0x00: // TEST UNIT READY
                break;
            case 0x12: // INQUIRY: a direct-access, removable device
                data = new byte[36];
                data[1] = (byte) 0x80;
                data[2] = 4;
                data[3] = 2;
                data[4] = 31;
                break;
            case 0x03: // REQUEST SENSE: no sense
                data = new byte[18];
                data[0] = 0x70;
                data[7] = 10;
                break;
            case 0x25: // READ CAPACITY (10)
                data = ByteBuffer.allocate(8).putInt((int) (disk.length() / BLOCK - 1)).putInt(BLOCK).array();
                break;
            case 0x28: // READ (10)
                data = new byte[blocks * BLOCK];
                disk.seek(lba * BLOCK);
                disk.readFully(data);
                break;
            case 0x2A: // WRITE (10): the data follows in OUT transfers, the status after it
                disk.seek(lba * BLOCK);
                writeRemaining = blocks * BLOCK;
                writeTag = tag;
                if (writeRemaining > 0) return;
                break;
            default:
                // Unlisted commands fail with status 1, yet REQUEST SENSE still answers no sense,
                // unlike a SCSI device, which reports why the last command failed.
                status = 1;
        }
        reply(tag, data, transferLength, status);
    }

    /**
     * Queues the data, cut to what the host asked for, then the command status wrapper.
     */
    private void reply(int tag, byte[] data, int transferLength, int status) {
        int count = Math.min(data.length, transferLength);
        if (count > 0) inChunks.add(ByteBuffer.wrap(data, 0, count));
        ByteBuffer csw = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN);
        csw.putInt(0x53425355).putInt(tag).putInt(transferLength - count).put((byte) status).flip();
        inChunks.add(csw);
    }
}
