package com.cynenix.mirhythm.core;

import com.cynenix.mirhythm.algthm.DataProgress;
import com.cynenix.mirhythm.bean.model.FileCaseModel;
import com.cynenix.mirhythm.device.Commands;
import com.cynenix.mirhythm.util.CommonUtil;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.MathUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Device frames, their checksums and the 12-bit sample packing the recorder and files use. */
@RunWith(RobolectricTestRunner.class)
public class FramingTest {

    @Test
    public void fixedCommandsCarryTheirLengthAndChecksum() {
        byte[][] f4 = {Commands.mSP_StartUpdateFirmware, Commands.mSP_StartUpdateMiboot, Commands.mSP_EndUpdateFirmware,
                Commands.mSP_StartINFDatasTrans, Commands.mSP_StartECGDatasTrans, Commands.mSP_StartStepCounterDatasTrans,
                Commands.mSP_ReadDatas, Commands.mSP_RereadDatas, Commands.mSP_EndDatasTrans,
                Commands.mSP_SuccessResponse, Commands.mSP_FailResponse, Commands.mSP_QueryTime};
        for (byte[] c : f4) {
            assertTrue(Arrays.toString(c), CommonUtil.isChecked(c));
            assertEquals(Arrays.toString(c), c.length - 7, MathUtil.bytes2Int(Arrays.copyOfRange(c, 2, 6)));
        }
        byte[][] ff = {Commands.mBLE_QueryState, Commands.mBLE_Record_Off, Commands.mBLE_Trans_Off,
                Commands.mBLE_Trans_On, Commands.mBLE_History_Off};
        for (byte[] c : ff) {
            assertTrue(Arrays.toString(c), CommonUtil.isChecked(c));
            assertEquals(Arrays.toString(c), c.length - 4, c[2]);
        }
        assertEquals(0x42, CommonUtil.getCheckSum(new byte[]{(byte) 0xFF, 0x43, 0x00}));
        assertTrue(CommonUtil.isChecked(Commands.mBle_Alert_On));
    }

    @Test
    public void builtCommandsCarryGuidAndPackedTime() {
        FileCaseModel model = new FileCaseModel();
        byte[] sign = Commands.userSignCommand(model);
        assertEquals(14, sign.length);
        assertEquals(10, sign[2]);
        assertTrue(CommonUtil.isChecked(sign));
        assertEquals(model.getRecordGuid(), new String(sign, 3, 10).trim());

        model.setExam_dateTime(new GregorianCalendar(2023, 4, 17, 8, 30, 15).getTime());
        byte[] on = Commands.recordOnCommand(model);
        assertTrue(CommonUtil.isChecked(on));
        assertEquals(on.length - 4, on[2]);
        assertEquals(0x5D62878F, MathUtil.bytes2Int(Arrays.copyOfRange(on, 6, 10)));
    }

    @Test
    public void responsesMapToStates() {
        assertEquals(1, DataProgress.progressCommands(reply(0x40, 1), Commands.mBLE_QueryState));
        assertEquals(2, DataProgress.progressCommands(reply(0x41, 1), Commands.recordOnCommand(timed())));
        assertEquals(3, DataProgress.progressCommands(reply(0x41, 1), Commands.mBLE_Record_Off.clone()));
        assertEquals(4, DataProgress.progressCommands(reply(0x42, 1), Commands.mBLE_Trans_On));
        assertEquals(5, DataProgress.progressCommands(reply(0x42, 1), Commands.mBLE_Trans_Off));
        assertEquals(6, DataProgress.progressCommands(reply(0x43, 0), Commands.mBLE_QueryState));
        assertEquals(7, DataProgress.progressCommands(reply(0x41, 0), Commands.mBLE_Record_Off));
        assertEquals(9, DataProgress.progressCommands(reply(0x45, 1), Commands.mBLE_History_Off));
        byte[] broken = reply(0x40, 1);
        broken[broken.length - 1]++;
        assertEquals(-1, DataProgress.progressCommands(broken, Commands.mBLE_QueryState));
        assertEquals(-1, DataProgress.progressCommands(null, Commands.mBLE_QueryState));
    }

    @Test
    public void socketPacketIsFramedAndChecked() {
        byte[] content = {1, 2, 3, (byte) 0xFE};
        byte[] pack = DataProgress.socketData((byte) 7, content, new byte[]{19});
        assertArrayEquals(new byte[]{(byte) 0xFF, 7, 19, 4, 1, 2, 3, (byte) 0xFE, (byte) 0xFE},
                Arrays.copyOf(pack, pack.length - 1));
        assertTrue(CommonUtil.isChecked(pack));
    }

    @Test
    public void samplesSurvive12BitPacking() {
        short[] samples = {-2048, -1484, -1, 0, 1, 100, 2047, -700};
        short[] kept = samples.clone();
        byte[] packed = DataProgress.datas2ByteArr(samples);
        assertArrayEquals(kept, samples);
        assertEquals(12, packed.length);
        assertEquals(0x34, packed[3] & 0xFF);
        assertEquals(0x2, packed[4] & 0x0F);
        assertArrayEquals(kept, DataProgress.forReportData(packed));
        assertEquals(Arrays.asList((short) -2048, (short) -1484, (short) -1, (short) 0),
                DataProgress.toECGWaveData(Arrays.copyOf(packed, 6)));
        List<Short> eight = DataProgress.toECGWaveData(Arrays.copyOf(packed, 15));
        assertArrayEquals(kept, MathUtil.convList2Arr(eight));
    }

    @Test
    public void recordedFrameIsWrittenAndReadBack() throws Exception {
        // a recorder frame: 12 bytes of 8 samples, then the frame tail
        byte[] frame = Arrays.copyOf(DataProgress.datas2ByteArr(new short[]{5, -5, 300, -300, 2000, -2000, 7, 8}), 15);
        short[] wave = MathUtil.convList2Arr(DataProgress.toECGWaveData(frame));
        short[] data = Arrays.copyOf(wave, 11); // a segment that ends mid-packet
        data[8] = 42;
        FileCaseModel model = new FileCaseModel();
        model.setmData(data);
        String path = ConstValue.MIRHYTHM_ROOT_PATH + "/core/120000" + ConstValue.FILE_TYPE_DAT;
        CommonUtil.write2File(path, CommonUtil.datInfoByteArr(model));
        assertEquals(26, new File(path).length());
        short[] back = CommonUtil.readECGData(path);
        assertArrayEquals(Arrays.copyOf(data, 16), back);
        assertEquals(16, CommonUtil.isLeadOffs.length);
        assertEquals(0, CommonUtil.isLeadOffs[15]);
    }

    @Test
    public void intsPackLittleEndian() {
        assertArrayEquals(new byte[]{4, 3, 2, 1}, MathUtil.int2bytes(0x01020304));
        assertEquals(-2, MathUtil.bytes2Int(MathUtil.int2bytes(-2)));
    }

    private static FileCaseModel timed() {
        FileCaseModel m = new FileCaseModel();
        m.setExam_dateTime(new GregorianCalendar(2024, 0, 2, 3, 4, 5).getTime());
        return m;
    }

    /** A device reply FF 50 02 cmd status checksum. */
    private static byte[] reply(int cmd, int status) {
        byte[] r = {(byte) 0xFF, 0x50, 0x02, (byte) cmd, (byte) status, 0};
        r[5] = CommonUtil.getCheckSum(Arrays.copyOf(r, 5));
        return r;
    }
}
