/*
 * Holds fixed command frames for two byte protocols, one whose frames begin with 0xF4 and one
 * whose frames begin with 0xFF, and builds the two 0xFF frames that carry variable data. Both
 * builders append the same checksum: the signed sum of every head and payload byte, keeping the
 * low eight bits. userSignCommand also writes its newly generated GUID into the given model, so
 * the caller's model and the frame that is sent share that value. recordOnCommand reads only the
 * model's exam time and packs it into one int.
 */
package com.cynenix.mirhythm.device;

import com.cynenix.mirhythm.bean.model.FileCaseModel;
import com.cynenix.mirhythm.util.CommonUtil;
import com.cynenix.mirhythm.util.MathUtil;

public class Commands {

    public static final byte mBLE_CommandResponseCRCError = 0x00;

    /**
     * Each of these response codes equals the second byte of the matching 0xFF request frame
     * below, for example 0x40 here and in mBLE_UserSign_Head.
     */
    public static final byte mBLE_CommandResponse_UserSign = 0x40;
    public static final byte mBLE_CommandResponse_Record = 0x41;
    public static final byte mBLE_CommandResponse_Trans = 0x42;
    public static final byte mBLE_CommandResponse_Query = 0x43;
    public static final byte mBLE_CommandResponse_History = 0x45;

    public static byte[] mSP_StartUpdateFirmware = new byte[]{(byte) 0xF4, 0x10, 0x01, 0x00, 0x00, 0x00, 0x01, 0x06};
    public static byte[] mSP_StartUpdateMiboot = new byte[]{(byte) 0xF4, 0x10, 0x01, 0x00, 0x00, 0x00, 0x00, 0x05};
    public static byte[] mSP_FirmwareDatasHead = new byte[]{(byte) 0xF4, 0x11,};
    public static byte[] mSP_EndUpdateFirmware = new byte[]{(byte) 0xF4, 0x12, 0x00, 0x00, 0x00, 0x00, 0x06};
    public static byte[] mSP_StartINFDatasTrans = new byte[]{(byte) 0xF4, 0x13, 0x01, 0x00, 0x00, 0x00, 0x00, 0x08};
    public static byte[] mSP_StartECGDatasTrans = new byte[]{(byte) 0xF4, 0x13, 0x01, 0x00, 0x00, 0x00, 0x01, 0x09};
    public static byte[] mSP_StartStepCounterDatasTrans = new byte[]{(byte) 0xF4, 0x13, 0x01, 0x00, 0x00, 0x00, 0x02, 0x0A};
    public static byte[] mSP_DatasHead = new byte[]{(byte) 0xF4, 0x20,};
    public static byte[] mSP_ReadDatas = new byte[]{(byte) 0xF4, 0x14, 0x00, 0x00, 0x00, 0x00, 0x08};
    public static byte[] mSP_RereadDatas = new byte[]{(byte) 0xF4, 0x15, 0x00, 0x00, 0x00, 0x00, 0x09};
    public static byte[] mSP_EndDatasTrans = new byte[]{(byte) 0xF4, 0x16, 0x00, 0x00, 0x00, 0x00, 0x0A};
    public static byte[] mSP_SuccessResponse = new byte[]{(byte) 0xF4, 0x30, 0x01, 0x00, 0x00, 0x00, 0x01, 0x26};
    public static byte[] mSP_FailResponse = new byte[]{(byte) 0xF4, 0x30, 0x01, 0x00, 0x00, 0x00, 0x00, 0x25};
    public static byte[] mSP_DatasLengthHead = new byte[]{(byte) 0xF4, 0x31, 4, 0x00, 0x00, 0x00,};
    public static byte[] mSP_DeviceTimeHead = new byte[]{(byte) 0xF4, 0x32, 4, 0x00, 0x00, 0x00,};
    public static byte[] mSP_QueryTime = new byte[]{(byte) 0xF4, 0x18, 0x00, 0x00, 0x00, 0x00, 0x0C};


    public static byte[] mBLE_QueryState = new byte[]{(byte) 0xFF, 0x43, 0x00, 0x42};
    /**
     * userSignCommand puts this head before the 10 GUID bytes and the checksum.
     */
    private static byte[] mBLE_UserSign_Head = new byte[]{(byte) 0xFF, 0x40, 0x0A,};

    public static byte[] mBLE_Record_Off = new byte[]{(byte) 0xFF, 0x41, 0x07, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x47};
    /**
     * This is the head for recordOnCommand; the length byte 7 counts the three bytes after it plus
     * the four packed time bytes.
     */
    private static byte[] mBLE_Record_On_Head = new byte[]{(byte) 0xFF, 0x41, 0x07, 0x01, 0x03, 0x03,};

    public static byte[] mBLE_Trans_Off = new byte[]{(byte) 0xFF, 0x42, 0x01, 0x00, 0x42};
    public static byte[] mBLE_Trans_On = new byte[]{(byte) 0xFF, 0x42, 0x01, 0x01, 0x43};

    public static byte[] mBLE_History_Off = new byte[]{(byte) 0xFF, 0x45, 0x06, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x4A};
    public static byte[] mBLE_History_On_Head = new byte[]{(byte) 0xFF, 0x45, 0x05, 0x01,};
    public static byte[] mBLE_History_On_Head_plus_50 = new byte[]{(byte) 0xFF, 0x45, 0x06, 0x01, 0x01,};
    public static byte[] mBLE_History_On_Head_plus_40 = new byte[]{(byte) 0xFF, 0x45, 0x06, 0x01, 0x00,};


    public static byte[] mBLE_Update_Head = new byte[]{(byte) 0xFF, 0x46};

    public static byte[] mBle_Alert_On = new byte[]{(byte) 0xFF, 0x47, 0x07, 0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x4F};

    public static final byte[] mBLE_CommandResponseHead = new byte[]{(byte) 0xFF, 0x50,};


    //0xFF指令标志，0x40USER SIGN报文，0x0A数据长度，后面10字节是recordGUID
    public static byte[] userSignCommand(FileCaseModel mFileCaseModel) {
        // As a side effect, the model's record GUID is replaced before the frame is built.
        String recordGuid = MathUtil.generateShortUuid();
        mFileCaseModel.setRecordGuid(recordGuid);

        byte[] guid = new byte[10];
        // This copies the string's default-charset bytes into a fixed 10-byte field: a shorter
        // GUID leaves trailing zero bytes, and a longer one makes arraycopy throw
        // IndexOutOfBoundsException.
        System.arraycopy(recordGuid.getBytes(), 0, guid, 0, recordGuid.getBytes().length);

        // The sum works on signed bytes, so 0xFF adds -1; the head alone sums to -1 + 64 + 10 = 73
        // before the GUID bytes are added.
        int sum = 0;
        for (byte element : mBLE_UserSign_Head) {
            sum += element;
        }
        for (byte element : guid) {
            sum += element;
        }
        byte[] checksum = new byte[1];
        // The mask keeps only the low eight bits, so a negative total still maps to one byte; for
        // example, a sum of -1 gives 0xFF.
        checksum[0] = (byte) (sum & 0x0ff);

        return CommonUtil.concatAll(mBLE_UserSign_Head, guid, checksum);
    }

    //0xFF指令标志，0x41 记录开启报文，0x07 数据长度，后面4字节为检查时间，最后是checksum
    public static byte[] recordOnCommand(FileCaseModel model){
        int year = model.getExam_dateTime().getYear();
        int month = model.getExam_dateTime().getMonth();
        int day = model.getExam_dateTime().getDate();
        int hour = model.getExam_dateTime().getHours();
        int minute = model.getExam_dateTime().getMinutes();
        int second = model.getExam_dateTime().getSeconds();

        // 时间按位打包：年(-100)<<26 | 月<<22 | 日<<17 | 时<<12 | 分<<6 | 秒
        int y = (byte) (year - 100) << 26;
        int mo = (byte) ((month + 1) & 0xff) << 22;
        int d = (byte) (day & 0xff) << 17;
        int h = (byte) (hour & 0xff) << 12;
        int m = (byte) (minute & 0xff) << 6;
        // The byte order of the time bytes is whatever MathUtil.int2bytes produces; the checksum
        // below covers them in that order.
        byte[] time = MathUtil.int2bytes(second | (y | mo | d | h | m));

        // This uses the same checksum scheme as userSignCommand, over the head and the time bytes.
        int sum = 0;
        for (byte element : mBLE_Record_On_Head) {
            sum += element;
        }
        for (byte element : time) {
            sum += element;
        }
        byte[] checksum = new byte[1];
        checksum[0] = (byte) (sum & 0x0ff);

        return CommonUtil.concatAll(mBLE_Record_On_Head, time, checksum);

    }

}
