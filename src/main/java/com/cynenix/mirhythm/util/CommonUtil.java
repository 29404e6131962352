/*
 * Static helpers for prompts, phone and checksum checks, storage paths, screen grid size, and ECG
 * segment files. datInfoByteArr and atrInfos2ByteArr turn a FileCaseModel into .dat and .atr
 * bytes, which write2File or the append stream of writeFileToSD put on storage once checkFreeSize
 * passes. readECGData turns a .dat file back into samples. The append stream and the lead-off
 * array are static state shared by all callers; writeFileToSD and closeFile are synchronized on
 * the class, while readECGData is not.
 */
package com.cynenix.mirhythm.util;

import android.content.Context;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.cynenix.mirhythm.MyApplication;
import com.cynenix.mirhythm.algthm.DataProgress;
import com.cynenix.mirhythm.bean.FileNode;
import com.cynenix.mirhythm.bean.model.FileCaseModel;
import com.cynenix.mirhythm.exception.OutOfSDSizeException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

/**
 * 通用工具：提示、校验和、ECG 文件读写
 * <p>
 * ECG 数据文件（.dat）由 13 字节的包组成：前 12 字节是 8 个 12 位采样（与 DataProgress.forReportData
 * 互逆），第 13 字节是导联脱落标志（非 0 为脱落）。
 * 分段的 .atr 文件是一串 FileNode（tag 4 字节、长度 4 字节、内容）。
 */
public class CommonUtil {

    /** 最近一次 readECGData 读出的每个采样的导联脱落标志（1 脱落，0 正常） */
    public static short[] isLeadOffs;
    public static boolean isAnalysing = false;

    /** 每个数据包：8 个采样 12 字节 + 1 字节导联脱落标志 */
    private static final int PACKET_SAMPLES = 8;
    private static final int PACKET_SIZE = 13;

    /** 应用根目录名（外部存储的应用目录不可用时使用） */
    private static final String ROOT_FOLDER_NAME = "ecgrecorder";

    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    /** .atr 文件中各节点的 tag */
    private static final int ATR_TAG_VERSION = 1;
    private static final int ATR_TAG_RECORD_GUID = 2;
    private static final int ATR_TAG_SEGMENT_GUID = 3;
    private static final int ATR_TAG_EXAM_ID = 4;
    private static final int ATR_TAG_DEVICE_ID = 5;
    private static final int ATR_TAG_PATIENT_NAME = 6;
    private static final int ATR_TAG_SEX = 7;
    private static final int ATR_TAG_EXAM_TIME = 8;
    private static final int ATR_TAG_SAMPLE_RATE = 9;
    private static final int ATR_TAG_CHANNELS = 10;
    private static final int ATR_TAG_AD = 11;
    private static final int ATR_TAG_BASELINE = 12;
    private static final int ATR_TAG_PRECISION = 13;
    private static final int ATR_TAG_EVENT_TYPE = 14;
    private static final int ATR_TAG_SAMPLE_COUNT = 15;

    /** writeFileToSD 正在追加写入的文件 */
    private static FileOutputStream mSDOutStream;
    /**
     * Path of the file that mSDOutStream writes to; a different path in writeFileToSD closes the
     * stream and opens the new file.
     */
    private static String mSDFilePath;

    public static void customSnackbar(View view, String text) {
        if (view == null) {
            return;
        }
        Snackbar.make(view, text, Snackbar.LENGTH_SHORT).show();
    }

    public static void customToast(Context context, String text, int duration, int gravity) {
        if (context == null) {
            return;
        }
        Toast toast = Toast.makeText(context, text, duration);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }

    /**
     * 是否为 11 位手机号（1 开头，第二位 3-9）
     */
    public static boolean isMobileFormat(String phone) {
        // The input is trimmed first, so leading and trailing spaces are accepted, but spaces
        // inside the number are not.
        return phone != null && MOBILE.matcher(phone.trim()).matches();
    }

    public static byte[] concatAll(byte[] first, byte[]... rest) {
        // first and every element of rest must be non-null; with no rest arrays, the result is a
        // copy of first.
        int totalLength = first.length;
        for (byte[] array : rest) {
            totalLength += array.length;
        }
        byte[] result = new byte[totalLength];
        System.arraycopy(first, 0, result, 0, first.length);
        int offset = first.length;
        for (byte[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    /**
     * 校验和：所有字节之和的低 8 位，如 FF 43 00 → 42
     */
    public static byte getCheckSum(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        return (byte) (sum & 0xFF);
    }

    /**
     * 最后一个字节是否等于前面所有字节的校验和
     */
    public static boolean isChecked(byte[] data) {
        // At least one payload byte plus the checksum byte are needed, so null, empty and one-byte
        // arrays fail.
        if (data == null || data.length < 2) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < data.length - 1; i++) {
            sum += data[i] & 0xFF;
        }
        // The sum is cut to a byte before comparing because data holds signed bytes: a checksum of
        // 0xC8 is stored as -56.
        return (byte) (sum & 0xFF) == data[data.length - 1];
    }

    /**
     * 应用数据根目录（末尾不带分隔符）：应用的外部文件目录；应用尚未创建或该目录不可用时，
     * 用外部存储下的应用目录
     */
    public static String getCachedRootPath() {
        MyApplication app = MyApplication.getInstance();
        // getExternalFilesDir can return null when shared storage is unavailable; that case and a
        // missing application both fall through to the fixed folder.
        if (app != null) {
            File dir = app.getExternalFilesDir(null);
            if (dir != null) {
                return dir.getAbsolutePath();
            }
        }
        return new File(Environment.getExternalStorageDirectory(), ROOT_FOLDER_NAME).getAbsolutePath();
    }

    /**
     * 屏幕宽度上 1mm 小格的个数（取 5 的倍数，至少 5）
     */
    public static int getSmallGridNum(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // xdpi is the physical horizontal density; when it is not reported, densityDpi and then
        // the 160 dpi default stand in.
        float xdpi = dm.xdpi > 0 ? dm.xdpi : dm.densityDpi;
        if (xdpi <= 0) {
            xdpi = DisplayMetrics.DENSITY_DEFAULT;
        }
        // Width in inches times 25.4 gives millimetres, rounded down to a multiple of 5: 720 px at
        // 320 dpi is 2.25 in, then 57.15 mm, then 57, then 55.
        int num = (int) (dm.widthPixels / xdpi * 25.4f);
        num = num / 5 * 5;
        return Math.max(num, 5);
    }

    /**
     * 分段 .dat 内容：数据按 8 个一包写成 13 字节包，不足 8 个的最后一包补基线（0），脱落标志为 0
     */
    public static byte[] datInfoByteArr(FileCaseModel model) {
        short[] data = model.getmData();
        if (data == null) {
            return new byte[0];
        }
        // Rounds up: 10 samples give (10 + 7) / 8 = 2 packets of 26 bytes in all, with the second
        // packet holding 2 samples and 6 zeros.
        int packets = (data.length + PACKET_SAMPLES - 1) / PACKET_SAMPLES;
        byte[] result = new byte[packets * PACKET_SIZE];
        for (int p = 0; p < packets; p++) {
            // A fresh array per packet, so the padding of a short last packet is always zero and
            // never left over from the previous packet.
            short[] group = new short[PACKET_SAMPLES];
            int count = Math.min(PACKET_SAMPLES, data.length - p * PACKET_SAMPLES);
            System.arraycopy(data, p * PACKET_SAMPLES, group, 0, count);
            byte[] packed = datas2ByteArr(group);
            System.arraycopy(packed, 0, result, p * PACKET_SIZE, packed.length);
            result[p * PACKET_SIZE + PACKET_SIZE - 1] = 0;
        }
        return result;
    }

    /**
     * 分段 .atr 内容：文件头信息，每项一个 FileNode（内容为文本）
     */
    public static byte[] atrInfos2ByteArr(FileCaseModel model) {
        short[] data = model.getmData();
        // Nodes are written in this order, one per tag. Null strings become empty text so every
        // node has content, number fields are written as decimal text, and the sample count is 0
        // when the model has no data.
        FileNode[] nodes = new FileNode[]{
                new FileNode(ATR_TAG_VERSION, text(model.getVersion())),
                new FileNode(ATR_TAG_RECORD_GUID, text(model.getWsRecordGuid())),
                new FileNode(ATR_TAG_SEGMENT_GUID, text(model.getSegmentGUID())),
                new FileNode(ATR_TAG_EXAM_ID, text(model.getExamId())),
                new FileNode(ATR_TAG_DEVICE_ID, text(model.getDeviceId())),
                new FileNode(ATR_TAG_PATIENT_NAME, text(model.getPatient_name())),
                new FileNode(ATR_TAG_SEX, String.valueOf(model.getSex())),
                new FileNode(ATR_TAG_EXAM_TIME, DateTools.formatDate(model.getExam_dateTime(),
                        DateTools.mDateTimeFormat1)),
                new FileNode(ATR_TAG_SAMPLE_RATE, String.valueOf(model.getmSampleRate())),
                new FileNode(ATR_TAG_CHANNELS, String.valueOf(model.getmChannels())),
                new FileNode(ATR_TAG_AD, String.valueOf(model.getmAD())),
                new FileNode(ATR_TAG_BASELINE, String.valueOf(model.getmBaseLine())),
                new FileNode(ATR_TAG_PRECISION, String.valueOf(ConstValue.ACCURACY_DATA)),
                new FileNode(ATR_TAG_EVENT_TYPE, String.valueOf(model.getEventType())),
                new FileNode(ATR_TAG_SAMPLE_COUNT, String.valueOf(data == null ? 0 : data.length))
        };
        byte[] result = new byte[0];
        for (FileNode node : nodes) {
            // Each step copies the bytes built so far into a new array; with fifteen nodes this
            // stays small.
            result = concatAll(result, node.toByteArr());
        }
        return result;
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * 采样转 12 位字节：4 个采样 6 字节（8 个 → 12 字节），与 DataProgress.forReportData 互逆
     */
    public static byte[] datas2ByteArr(short[] data) {
        return DataProgress.datas2ByteArr(data);
    }

    /**
     * 写文件（覆盖），需要时创建上级目录
     */
    public static void write2File(String path, byte[] data) throws IOException, OutOfSDSizeException {
        File file = new File(path);
        // createFile makes the parent folders and the file before the free-space check runs, so an
        // OutOfSDSizeException leaves an existing file untouched or a new one empty.
        createFile(path);
        checkFreeSize(file, data.length);
        // false truncates, so old content is replaced, not appended to.
        FileOutputStream out = new FileOutputStream(file, false);
        try {
            out.write(data);
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * 追加写入 dir/name；文件一直打开，直到 closeFile 或换了文件
     */
    public static synchronized void writeFileToSD(byte[] data, String dir, String name)
            throws OutOfSDSizeException, IOException {
        String path = new File(dir, name).getAbsolutePath();
        // The stream stays open between calls for the same path; a new path, or a closed stream,
        // closes the old one and opens the new file in append mode.
        if (mSDOutStream == null || !path.equals(mSDFilePath)) {
            closeFile();
            createFile(path);
            mSDOutStream = new FileOutputStream(path, true);
            mSDFilePath = path;
        }
        // Space is checked for every chunk; if the check throws, the stream stays open and nothing
        // of this chunk is written.
        checkFreeSize(new File(path), data.length);
        mSDOutStream.write(data);
        mSDOutStream.flush();
    }

    /**
     * 创建文件（含上级目录），已存在则不动
     */
    public static void createFile(String path) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        // The results of mkdirs and createNewFile are not checked; if creation fails, opening the
        // FileOutputStream afterwards raises the error.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        if (!file.exists()) {
            file.createNewFile();
        }
    }

    /**
     * 关闭 writeFileToSD 打开的文件
     */
    public static synchronized void closeFile() {
        if (mSDOutStream != null) {
            try {
                // The fields are reset even when close throws, so the next writeFileToSD always
                // opens a fresh stream.
                mSDOutStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mSDOutStream = null;
            mSDFilePath = null;
        }
    }

    /**
     * 读 ECG 数据文件（13 字节包），返回全部采样；各采样的导联脱落标志放在 isLeadOffs
     */
    public static short[] readECGData(String path) {
        byte[] bytes;
        try {
            bytes = readAll(path);
        } catch (IOException e) {
            e.printStackTrace();
            // On a read error, null is returned and isLeadOffs keeps the flags of the previous
            // read.
            return null;
        }
        // A trailing partial packet is dropped: 30 bytes give 2 packets and 16 samples, leaving 4
        // bytes unread.
        int packets = bytes.length / PACKET_SIZE;
        short[] data = new short[packets * PACKET_SAMPLES];
        short[] leadOffs = new short[data.length];
        byte[] packet = new byte[PACKET_SIZE];
        for (int p = 0; p < packets; p++) {
            System.arraycopy(bytes, p * PACKET_SIZE, packet, 0, PACKET_SIZE);
            // The whole 13-byte packet is passed, and its first 8 results are taken as the
            // packet's samples.
            short[] samples = DataProgress.forReportData(packet);
            System.arraycopy(samples, 0, data, p * PACKET_SAMPLES, PACKET_SAMPLES);
            // The single flag of each packet is copied to all 8 of its samples, so isLeadOffs
            // lines up index by index with the returned array.
            short leadOff = (short) (packet[PACKET_SIZE - 1] != 0 ? 1 : 0);
            for (int i = 0; i < PACKET_SAMPLES; i++) {
                leadOffs[p * PACKET_SAMPLES + i] = leadOff;
            }
        }
        // Assigned only after the whole file is parsed; because it is static, the next call from
        // any thread overwrites it.
        isLeadOffs = leadOffs;
        return data;
    }

    /**
     * Reads the whole file into memory; the stream is closed even when reading throws.
     */
    private static byte[] readAll(String path) throws IOException {
        InputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * 剩余空间不足（写入后少于 ConstValue.SD_MINFREESIZE MB）时抛 OutOfSDSizeException
     */
    private static void checkFreeSize(File file, long size) throws OutOfSDSizeException {
        File dir = file.getParentFile();
        // Walks up to the nearest existing folder, since the file and its parents may not exist
        // yet and getUsableSpace needs an existing path.
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        if (dir == null) {
            return;
        }
        long free = dir.getUsableSpace();
        // The size to write is subtracted first, so a write is refused when it would leave less
        // than the limit, not only when free space is already below it; the megabyte limit is
        // converted in long arithmetic.
        if (free - size < ConstValue.SD_MINFREESIZE * 1024L * 1024L) {
            throw new OutOfSDSizeException();
        }
    }
}
