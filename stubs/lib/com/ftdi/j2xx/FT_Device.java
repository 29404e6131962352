package com.ftdi.j2xx;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for an FTDI cable with the recorder behind it. It answers the F4 frames the app writes
 * (marker, command, 4-byte little-endian length, payload, checksum = low byte of the sum of all
 * earlier bytes) from recording files in its folder:
 * 13 start (payload 0 = RKeXECG.inf, 1 = RKeXECG.dat, 2 = RKeXPM.dat) -> 31 with the file size,
 * 14 read -> 20 with the next chunk, 15 reread -> the last reply again, 16 end -> 30 success.
 * A missing file has size 0; a bad checksum or an unknown command gets 30 fail. With the system
 * property "ftdi.device.noise" set to true, every reply arrives with a wrong checksum (a noisy line).
 */
public class FT_Device {

    private static final byte MARK = (byte) 0xF4;
    private static final int CHUNK = 4096;
    private static final String[] FILE_NAMES = {"RKeXECG.inf", "RKeXECG.dat", "RKeXPM.dat"};

    private final File mDir;
    private boolean mOpen = true;
    private byte[] mQueue = new byte[0];
    private byte[] mFile = new byte[0];
    private int mOffset;
    private byte[] mLastReply;

    FT_Device(File dir) {
        mDir = dir;
    }

    public synchronized boolean isOpen() {
        return mOpen;
    }

    public synchronized void close() {
        mOpen = false;
        mQueue = new byte[0];
    }

    public synchronized boolean resetDevice() {
        mQueue = new byte[0];
        return true;
    }

    // The line settings below have no effect on the stand-in.
    public boolean setBitMode(byte mask, byte bitMode) {
        return true;
    }

    public boolean setBaudRate(int baudRate) {
        return true;
    }

    public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
        return true;
    }

    public boolean setFlowControl(short flowControl, byte xon, byte xoff) {
        return true;
    }

    public boolean setLatencyTimer(byte latency) {
        return true;
    }

    /** Takes one command frame and queues the device's reply. */
    public synchronized int write(byte[] data, int length) {
        if (!mOpen) {
            return -1;
        }
        byte[] reply = answer(data, length);
        if (Boolean.getBoolean("ftdi.device.noise")) {
            reply[reply.length - 1]++;
        }
        mLastReply = reply;
        byte[] queue = new byte[mQueue.length + reply.length];
        System.arraycopy(mQueue, 0, queue, 0, mQueue.length);
        System.arraycopy(reply, 0, queue, mQueue.length, reply.length);
        mQueue = queue;
        return length;
    }

    /** Bytes waiting to be read. */
    public synchronized int getQueueStatus() {
        return mQueue.length;
    }

    public synchronized int read(byte[] data, int length) {
        int n = Math.min(length, mQueue.length);
        System.arraycopy(mQueue, 0, data, 0, n);
        byte[] rest = new byte[mQueue.length - n];
        System.arraycopy(mQueue, n, rest, 0, rest.length);
        mQueue = rest;
        return n;
    }

    private byte[] answer(byte[] data, int length) {
        if (length < 7 || data[0] != MARK || checksum(data, length - 1) != data[length - 1]) {
            return status(false);
        }
        switch (data[1]) {
            case 0x13: {
                int kind = length > 7 ? data[6] : -1;
                if (kind < 0 || kind >= FILE_NAMES.length) {
                    return status(false);
                }
                mFile = load(new File(mDir, FILE_NAMES[kind]));
                mOffset = 0;
                int size = mFile.length;
                return frame((byte) 0x31, new byte[]{(byte) size, (byte) (size >> 8),
                        (byte) (size >> 16), (byte) (size >> 24)});
            }
            case 0x14: {
                int n = Math.min(CHUNK, mFile.length - mOffset);
                byte[] chunk = new byte[n];
                System.arraycopy(mFile, mOffset, chunk, 0, n);
                mOffset += n;
                return frame((byte) 0x20, chunk);
            }
            case 0x15:
                return mLastReply != null ? mLastReply : status(false);
            case 0x16:
                return status(true);
            default:
                return status(false);
        }
    }

    private static byte[] status(boolean success) {
        return frame((byte) 0x30, new byte[]{(byte) (success ? 1 : 0)});
    }

    private static byte[] frame(byte command, byte[] payload) {
        byte[] f = new byte[payload.length + 7];
        f[0] = MARK;
        f[1] = command;
        int len = payload.length;
        f[2] = (byte) len;
        f[3] = (byte) (len >> 8);
        f[4] = (byte) (len >> 16);
        f[5] = (byte) (len >> 24);
        System.arraycopy(payload, 0, f, 6, len);
        f[f.length - 1] = checksum(f, f.length - 1);
        return f;
    }

    private static byte checksum(byte[] data, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            sum += data[i];
        }
        return (byte) sum;
    }

    private static byte[] load(File file) {
        if (!file.isFile()) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return new byte[0];
        }
        return out.toByteArray();
    }
}
