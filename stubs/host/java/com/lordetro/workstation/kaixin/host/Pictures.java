/*
 * Pictures for the scanner stand-in: 8-bit grey 640x480 BMP files, as the scanner makes them.
 */
package com.lordetro.workstation.kaixin.host;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

public class Pictures {
    /**
     * A grey BMP whose pixel at (x, y from the top) is (x / 4 + y * shade) & 0xFF, with a white
     * disc in the middle, so each picture and each row differ.
     */
    public static File bmp(File file, int shade) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(1078 + 640 * 480).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 'B').put((byte) 'M').putInt(b.capacity()).putInt(0).putInt(1078);
        b.putInt(40).putInt(640).putInt(480).putShort((short) 1).putShort((short) 8).putInt(0)
                .putInt(640 * 480).putInt(2835).putInt(2835).putInt(256).putInt(0);
        for (int i = 0; i < 256; i++) {
            b.put((byte) i).put((byte) i).put((byte) i).put((byte) 0);
        }
        for (int row = 479; row >= 0; row--) {
            for (int x = 0; x < 640; x++) {
                boolean disc = (x - 320) * (x - 320) + (row - 240) * (row - 240) < 80 * 80;
                b.put(disc ? (byte) 255 : (byte) (x / 4 + row * shade));
            }
        }
        Files.write(file.toPath(), b.array());
        return file;
    }
}
