/*
 * Stateless numeric helpers for the waveform and record screens: list-to-array conversion,
 * little-endian byte packing, min/max decimation for drawing, short random IDs, rounded ratios,
 * sign flipping and clipping of wave samples, and IPv4 checks. Both public convertData overloads
 * feed one private routine and differ only in the sign factor they pass.
 */
package com.cynenix.mirhythm.util;

import android.graphics.Point;
import android.graphics.Rect;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * 数值计算与转换
 */
public class MathUtil {

    /**
     * There are 62 entries, matching the modulo 0x3E used when indexing.
     */
    private static final String[] SHORT_UUID_CHARS = new String[]{"a", "b", "c", "d", "e", "f",
            "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x",
            "y", "z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F",
            "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X",
            "Y", "Z"};

    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    /** 波形显示的幅度上限（微伏），超出部分削顶 */
    private static final double WAVE_LIMIT_UV = 5000;

    public static short[] convList2Arr(List<Short> list) {
        short[] result = new short[list.size()];
        for (int i = 0; i < result.length; i++) {
            // A null element fails on unboxing with a NullPointerException.
            result[i] = list.get(i);
        }
        return result;
    }

    /**
     * 4 字节转 int，低位在前（小端）：04 03 02 01 → 0x01020304；只取前 4 个字节
     */
    public static int bytes2Int(byte[] bytes) {
        int value = 0;
        for (int i = Math.min(bytes.length, 4) - 1; i >= 0; i--) {
            // Bytes are read from the highest index down and masked with 0xFF so negative bytes
            // don't sign-extend; {0x34, 0x12} gives 0x1234, and an empty array gives 0.
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    /**
     * int 转 4 字节，低位在前（小端），与 bytes2Int 互逆
     */
    public static byte[] int2bytes(int value) {
        return ByteUtil.intToByte4L(value);
    }

    public static boolean isPointInRect(Point point, Rect rect) {
        return point != null && rect != null && rect.contains(point.x, point.y);
    }

    /**
     * 实时波形每次刷新前累积的点数：走纸速度越快，每次画的点越多（25mm/s → 5 点）
     */
    public static int getRefreshInterval(float speed) {
        // The quotient is truncated and then floored at 1, so 12.5 gives 2 and any speed under 10
        // gives 1.
        return Math.max(1, (int) (speed / 5));
    }

    /**
     * 抽取一段数据中的最小值和最大值（按出现的先后顺序），用于按像素压缩绘图数据
     */
    public static List<Short> getMaxMinValue(List<Short> data) {
        List<Short> result = new ArrayList<>();
        if (data.size() <= 2) {
            result.addAll(data);
            return result;
        }
        int maxIndex = 0, minIndex = 0;
        // Strict comparisons keep the first occurrence on ties; for [3, 9, 1, 5] the max is at
        // index 1 and the min at index 2, so the result is [9, 1], and equal values leave both
        // indices at 0, giving that value twice.
        for (int i = 1; i < data.size(); i++) {
            if (data.get(i) > data.get(maxIndex)) {
                maxIndex = i;
            }
            if (data.get(i) < data.get(minIndex)) {
                minIndex = i;
            }
        }
        if (minIndex < maxIndex) {
            result.add(data.get(minIndex));
            result.add(data.get(maxIndex));
        } else {
            result.add(data.get(maxIndex));
            result.add(data.get(minIndex));
        }
        return result;
    }

    /**
     * 10 位短 ID（字母与数字）: the recorder keeps and reports the record GUID as 10 bytes
     */
    public static String generateShortUuid() {
        StringBuilder shortBuffer = new StringBuilder();
        String uuid = UUID.randomUUID().toString().replace("-", "");
        for (int i = 0; i < 10; i++) {
            // Takes the first 30 of the 32 hex digits as ten 3-digit groups (0 to 4095), each
            // reduced modulo 62; for example "a3f" is 2623, and 2623 % 62 = 19, which picks "t".
            String str = uuid.substring(i * 3, i * 3 + 3);
            int x = Integer.parseInt(str, 16);
            shortBuffer.append(SHORT_UUID_CHARS[x % 0x3E]);
        }
        return shortBuffer.toString();
    }

    /**
     * a / b，保留两位小数（四舍五入）；b 为 0 时返回 0
     */
    public static double deciMal(int a, int b) {
        if (b == 0) {
            return 0;
        }
        // The quotient is computed in double before rounding, so 2/3 gives 0.67 and 1/3 gives
        // 0.33.
        return new BigDecimal((double) a / b).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 实时波形显示用数据：按 ConstValue.TURN_WAVE 翻转，幅度限制在 ±5mV 以内（accuracy：每个采样单位的微伏数）
     */
    public static short[] convertData(List<Short> data, double accuracy) {
        return convertData(convList2Arr(data), accuracy, ConstValue.TURN_WAVE);
    }

    /**
     * 报告显示用数据：只限幅，不翻转（报告已按记录自己的 mTurnWave 翻转，见 EcgWaveView.setTurnWave）
     */
    public static short[] convertData(short[] data, double accuracy) {
        return convertData(data, accuracy, 1);
    }

    private static short[] convertData(short[] data, double accuracy, int turn) {
        // The limit is 5000 µV in sample units, so accuracy 2.5 gives 2000; a non-positive
        // accuracy keeps the full short range and nothing is clipped.
        int limit = accuracy > 0 ? (int) Math.min(Short.MAX_VALUE, WAVE_LIMIT_UV / accuracy) : Short.MAX_VALUE;
        short[] result = new short[data.length];
        for (int i = 0; i < data.length; i++) {
            // Multiplying in int lets a flipped -32768 become 32768 before clipping brings it back
            // within ±limit, so the cast below cannot wrap.
            int value = data[i] * turn;
            if (value > limit) {
                value = limit;
            } else if (value < -limit) {
                value = -limit;
            }
            result[i] = (short) value;
        }
        return result;
    }

    /**
     * 是否为 IPv4 地址，如 127.0.0.1
     */
    public static boolean isBoolIp(String address) {
        return address != null && IPV4.matcher(address).matches();
    }
}
