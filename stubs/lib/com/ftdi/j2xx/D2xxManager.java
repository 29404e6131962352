package com.ftdi.j2xx;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for FTDI's D2xx manager: lists at most one stand-in device, present when the system
 * property "ftdi.device.dir" names an existing folder of recording files (see FT_Device).
 */
public class D2xxManager {

    /** System property naming the folder the stand-in device answers from. */
    private static final String DEVICE_DIR_PROPERTY = "ftdi.device.dir";

    public static final byte FT_BITMODE_RESET = 0x00;
    public static final byte FT_DATA_BITS_8 = 8;
    public static final byte FT_STOP_BITS_1 = 0;
    public static final byte FT_PARITY_NONE = 0;
    public static final short FT_FLOW_NONE = 0x0000;

    private static D2xxManager sInstance;

    public static class D2xxException extends IOException {
    }

    private D2xxManager() {
    }

    public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
        if (sInstance == null) {
            sInstance = new D2xxManager();
        }
        return sInstance;
    }

    /** 1 when the device folder exists, else 0. */
    public int createDeviceInfoList(Context context) {
        return deviceDir() != null ? 1 : 0;
    }

    /** Opens the device at index 0; null when there is none. */
    public FT_Device openByIndex(Context context, int index) {
        File dir = deviceDir();
        if (index != 0 || dir == null) {
            return null;
        }
        return new FT_Device(dir);
    }

    private static File deviceDir() {
        String path = System.getProperty(DEVICE_DIR_PROPERTY);
        if (path == null) {
            return null;
        }
        File dir = new File(path);
        return dir.isDirectory() ? dir : null;
    }
}
