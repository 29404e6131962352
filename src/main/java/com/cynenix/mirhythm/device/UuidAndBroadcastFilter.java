package com.cynenix.mirhythm.device;

import java.util.UUID;

/**
 * GATT characteristic UUIDs of the recorder.
 * <p>
 * The recorder has one custom service, 6d690001-7279-4a8e-9c1f-3a5b2e0c7d41, which holds all six
 * characteristics below (the service UUID itself is not read by the app: it walks every service).
 * ECG data, history data and history alarm data are notify only; the command characteristic is
 * written with 0xFF command frames and notifies the answers; step data notifies the step count;
 * the battery level (the SIG Battery Level UUID 0x2A19) is read, one byte in percent.
 */
public class UuidAndBroadcastFilter {

    /** 实时心电数据（notify）：4 个 12 位采样 6 字节 + 导联脱落 1 字节 */
    public static final UUID UUID_CHARACTERISTIC_ECG_DATA = UUID.fromString("6d690002-7279-4a8e-9c1f-3a5b2e0c7d41");
    /** 命令（write，应答 notify） */
    public static final UUID UUID_CHARACTERISTIC_WRITEABLE_COMMAND = UUID.fromString("6d690003-7279-4a8e-9c1f-3a5b2e0c7d41");
    /** 计步数据（notify） */
    public static final UUID UUID_CHARACTERISTIC_STEP_DATA = UUID.fromString("6d690004-7279-4a8e-9c1f-3a5b2e0c7d41");
    /** 电量（read） */
    public static final UUID UUID_CHARACTERISTIC_PRESENTATION = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /** 历史心电数据（notify） */
    public static final UUID UUID_CHARACTERISTIC_HISTORY_DATA = UUID.fromString("6d690005-7279-4a8e-9c1f-3a5b2e0c7d41");
    /** 历史报警数据（notify） */
    public static final UUID UUID_CHARACTERISTIC_HISTORY_ALARM_DATA = UUID.fromString("6d690006-7279-4a8e-9c1f-3a5b2e0c7d41");
}
