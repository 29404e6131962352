/*
 * Byte packing for integers: intToByte4L shifts right by 0, 8, 16 and 24 bits and keeps each low
 * byte.
 */
package com.cynenix.mirhythm.util;

/**
 * 字节转换
 */
public class ByteUtil {

    /**
     * int 转 4 字节数组，低位在前（小端）：0x01020304 → 04 03 02 01
     */
    public static byte[] intToByte4L(int value) {
        byte[] result = new byte[4];
        for (int i = 0; i < 4; i++) {
            result[i] = (byte) (value >> (8 * i));
        }
        return result;
    }
}
