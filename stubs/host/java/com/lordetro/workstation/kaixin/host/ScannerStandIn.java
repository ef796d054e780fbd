/*
 * Stand-in for the ultrasound scanner, a device that no machine here has. It listens on loopback
 * port 15001, waits for the app's 6-byte hello and sends the 8-bit 640x480 BMP files it is given
 * in the scanner's 1312-byte packets, one header packet and 240 bank packets a picture.
 */
package com.lordetro.workstation.kaixin.host;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

public class ScannerStandIn implements Closeable {
    public static final int PORT = 15001;
    private static final int PACKET = 1312;
    private static final int HEADER = 1078;
    private static final int ROW = 640;

    private final ServerSocket server;
    private Socket socket;
    private DataInputStream in;
    private OutputStream out;
    /**
     * When set, each packet goes out in two halves with a pause between, as a slow network may
     * hand it on.
     */
    public boolean splitPackets;

    public ScannerStandIn() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
    }

    /**
     * Waits for the app to connect and returns its hello.
     */
    public byte[] accept(int timeoutMs) throws IOException {
        server.setSoTimeout(timeoutMs);
        socket = server.accept();
        socket.setTcpNoDelay(true);
        socket.setSoTimeout(timeoutMs);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        byte[] hello = new byte[6];
        in.readFully(hello);
        return hello;
    }

    /**
     * Sends one picture: the BMP's 1078-byte header with the six time bytes and the coefficient
     * (mm per pixel, little-endian float), then its rows two by two, top row first. Banks listed
     * in lostBanks are not sent. Returns the app's 8-byte acknowledgement, or null when none came
     * within the timeout.
     */
    public byte[] send(File bmp, int picId, float coefficient, byte[] time, int... lostBanks) throws IOException {
        byte[] file = Files.readAllBytes(bmp.toPath());
        ByteBuffer header = packet(HEADER, picId, 0xFF00);
        header.put(file, 0, HEADER).put(time, 0, 6).putFloat(coefficient);
        write(header.array());
        next:
        for (int bank = 0; bank < 240; bank++) {
            for (int lost : lostBanks) {
                if (lost == bank) continue next;
            }
            ByteBuffer data = packet(2 * ROW, picId, bank);
            for (int row = 2 * bank; row < 2 * bank + 2; row++) {
                // BMP rows are stored bottom up, so the top row is the last one in the file.
                data.put(file, HEADER + (479 - row) * ROW, ROW);
            }
            write(data.array());
        }
        out.flush();
        byte[] ack = new byte[8];
        try {
            in.readFully(ack);
            return ack;
        } catch (SocketTimeoutException e) {
            return null;
        }
    }

    private void write(byte[] packet) throws IOException {
        if (!splitPackets) {
            out.write(packet);
            return;
        }
        out.write(packet, 0, PACKET / 2);
        out.flush();
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        out.write(packet, PACKET / 2, PACKET - PACKET / 2);
    }

    private static ByteBuffer packet(int size, int picId, int bank) {
        ByteBuffer packet = ByteBuffer.allocate(PACKET).order(ByteOrder.LITTLE_ENDIAN);
        packet.put((byte) 'B').put((byte) 'M').putShort((short) size).putShort((short) picId).putShort((short) bank);
        return packet;
    }

    @Override
    public void close() throws IOException {
        if (socket != null) socket.close();
        server.close();
    }
}
