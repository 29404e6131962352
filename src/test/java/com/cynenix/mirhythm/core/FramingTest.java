/*
 * Checks the bytes exchanged with the recorder. Fixed and built commands must pass
 * CommonUtil.isChecked, replies made by reply() must map to DataProgress states, and socket
 * packets must be framed. ECG samples must survive packing to 12 bits and back, both in memory and
 * through a .dat file that CommonUtil writes and reads. The tests hold no fields and share no
 * state.
 */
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

import java.util.Arrays;
import java.util.GregorianCalendar;

import static org.junit.Assert.*;

/** Device frames, their checksums and the 12-bit sample packing the recorder and files use. */
@RunWith(RobolectricTestRunner.class)
public class FramingTest {

    @Test
    public void fixedCommandsCarryTheirLengthAndChecksum() {
        for (byte[] c : new byte[][]{Commands.mSP_StartUpdateFirmware, Commands.mSP_StartUpdateMiboot,
                Commands.mSP_EndUpdateFirmware, Commands.mSP_StartINFDatasTrans, Commands.mSP_StartECGDatasTrans,
                Commands.mSP_StartStepCounterDatasTrans, Commands.mSP_ReadDatas, Commands.mSP_RereadDatas,
                Commands.mSP_EndDatasTrans, Commands.mSP_SuccessResponse, Commands.mSP_FailResponse, Commands.mSP_QueryTime}) {
            assertTrue(Arrays.toString(c), CommonUtil.isChecked(c));
            // For these commands bytes 2 to 5 hold a length equal to the whole length minus 7,
            // e.g. a 9-byte command carries 2.
            assertEquals(c.length - 7, MathUtil.bytes2Int(Arrays.copyOfRange(c, 2, 6)));
        }
        for (byte[] c : new byte[][]{Commands.mBLE_QueryState, Commands.mBLE_Record_Off, Commands.mBLE_Trans_Off,
                Commands.mBLE_Trans_On, Commands.mBLE_History_Off, Commands.mBle_Alert_On}) {
            assertTrue(Arrays.toString(c), CommonUtil.isChecked(c));
        }
    }

    @Test
    public void builtCommandsCarryGuidAndPackedTime() {
        FileCaseModel model = new FileCaseModel();
        byte[] sign = Commands.userSignCommand(model);
        // The length byte is 10, matching the GUID in bytes 3 to 12; trim drops its padding.
        assertEquals(10, sign[2]);
        assertTrue(CommonUtil.isChecked(sign));
        assertEquals(model.getRecordGuid(), new String(sign, 3, 10).trim());

        // GregorianCalendar months are zero-based.
        model.setExam_dateTime(new GregorianCalendar(2023, 4, 17, 8, 30, 15).getTime());
        byte[] on = Commands.recordOnCommand(model);
        assertTrue(CommonUtil.isChecked(on));
        // Here the length is a single byte, the whole length minus 4.
        assertEquals(on.length - 4, on[2]);
        assertEquals((byte) 0x8F, on[6]); // little-endian
        assertEquals(0x5D62878F, MathUtil.bytes2Int(Arrays.copyOfRange(on, 6, 10)));
    }

    @Test
    public void responsesMapToStates() {
        assertEquals(1, DataProgress.progressCommands(reply(0x40, 1), Commands.mBLE_QueryState));
        // The same 0x41 reply maps to 2 or 3 depending on the command array passed with it.
        assertEquals(2, DataProgress.progressCommands(reply(0x41, 1), new byte[]{(byte) 0xFF, 0x41}));
        assertEquals(3, DataProgress.progressCommands(reply(0x41, 1), Commands.mBLE_Record_Off.clone()));
        assertEquals(4, DataProgress.progressCommands(reply(0x42, 1), Commands.mBLE_Trans_On));
        assertEquals(5, DataProgress.progressCommands(reply(0x42, 1), Commands.mBLE_Trans_Off));
        assertEquals(6, DataProgress.progressCommands(reply(0x43, 0), Commands.mBLE_QueryState));
        assertEquals(7, DataProgress.progressCommands(reply(0x41, 0), Commands.mBLE_Record_Off));
        assertEquals(9, DataProgress.progressCommands(reply(0x45, 1), Commands.mBLE_History_Off));
        byte[] broken = reply(0x40, 1);
        // Changing the status byte after the checksum was set must make the reply map to -1.
        broken[5]++;
        assertEquals(-1, DataProgress.progressCommands(broken, Commands.mBLE_QueryState));
    }

    @Test
    public void socketPacketIsFramedAndChecked() {
        byte[] pack = DataProgress.socketData((byte) 7, new byte[]{1, 2, 3}, new byte[]{19});
        // Only the first eight bytes are compared: 0xFF, the type 7, the extra byte 19, the
        // payload length 3, the payload and 0xFE.
        assertArrayEquals(new byte[]{(byte) 0xFF, 7, 19, 3, 1, 2, 3, (byte) 0xFE}, Arrays.copyOf(pack, 8));
        assertTrue(CommonUtil.isChecked(pack));
    }

    @Test
    public void samplesSurvive12BitPacking() {
        short[] samples = {-1, 0, -1484, -2048, 1, 100, 2047, -700};
        short[] kept = samples.clone();
        byte[] packed = DataProgress.datas2ByteArr(samples);
        // Packing must leave the input array unchanged.
        assertArrayEquals(kept, samples);
        // Exact byte values are pinned, so a change in bit layout fails even if the round trip
        // still matches.
        assertEquals(0x34, packed[3] & 0xFF);
        assertEquals(0x2, packed[4] & 0x0F);
        assertArrayEquals(kept, DataProgress.forReportData(packed));
        // Six packed bytes decode to the first four samples, and fifteen bytes still decode to
        // exactly the eight.
        assertEquals(Arrays.asList((short) -1, (short) 0, (short) -1484, (short) -2048),
                DataProgress.toECGWaveData(Arrays.copyOf(packed, 6)));
        assertArrayEquals(kept, MathUtil.convList2Arr(DataProgress.toECGWaveData(Arrays.copyOf(packed, 15))));
        // six samples: the last two take the first 3 bytes of their group
        assertArrayEquals(Arrays.copyOf(packed, 9), DataProgress.datas2ByteArr(Arrays.copyOf(kept, 6)));
    }

    @Test
    public void recordedFrameIsWrittenAndReadBack() throws Exception {
        // Eight samples are packed, padded with zero bytes to 15 and decoded again.
        byte[] frame = Arrays.copyOf(DataProgress.datas2ByteArr(new short[]{5, -5, 300, -300, 2000, -2000, 7, 8}), 15);
        short[] data = Arrays.copyOf(MathUtil.convList2Arr(DataProgress.toECGWaveData(frame)), 11); // ends mid-packet
        // Index 8 lies in the zero padding that copyOf added, so a non-zero value there shows the
        // tail is written too.
        data[8] = 42;
        FileCaseModel model = new FileCaseModel();
        model.setmData(data);
        String path = ConstValue.MIRHYTHM_ROOT_PATH + "/core/120000" + ConstValue.FILE_TYPE_DAT;
        CommonUtil.write2File(path, CommonUtil.datInfoByteArr(model));
        // The eleven samples come back padded with zeros to sixteen.
        assertArrayEquals(Arrays.copyOf(data, 16), CommonUtil.readECGData(path));
    }

    /** A device reply FF 50 02 cmd status checksum. */
    private static byte[] reply(int cmd, int status) {
        byte[] r = {(byte) 0xFF, 0x50, 0x02, (byte) cmd, (byte) status, 0};
        // The checksum covers the first five bytes and fills the last, so any byte changed
        // afterwards breaks the check.
        r[5] = CommonUtil.getCheckSum(Arrays.copyOf(r, 5));
        return r;
    }
}
