/*
 * Converts between packed 12-bit ECG samples and signed shorts, and reads and builds device
 * command packets. Unpacking stores two samples in every 3 bytes and ends in change12BitToShort,
 * which removes the sample baseline. Packing adds the baseline back first, so a packed 12-bit
 * sample comes back unchanged after an unpack and repack. progressCommands maps a response to a
 * ConstValue status, and socketData frames a message body. All methods are static and hold no
 * state.
 */
package com.cynenix.mirhythm.algthm;

import com.cynenix.mirhythm.device.Commands;
import com.cynenix.mirhythm.util.CommonUtil;
import com.cynenix.mirhythm.util.ConstValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @Describe
 *           <p>
 *           1. toECGWaveData / forReportData：ECG原始数据解析 2. convShortsToBytes：short数据转12位字节数组
 *           3. progressCommands：指令应答解析
 *           4. socketData：根据消息类型和纯消息内容生成标准消息数据包
 */

public class DataProgress {

	/**
	 * 将ecg原始数据由12位转换为16位（short），供显示和算法使用
	 * @param bytes 原始字节数据
	 * @return 去掉中间值后的数据
	 */
	public static List<Short> toECGWaveData(byte[] bytes){
		// Eight samples are decoded only when the input is longer than 12 bytes; a 12-byte array
		// gives four, and fewer than 6 bytes throws ArrayIndexOutOfBoundsException.
		short[] samples = new short[4];
		if (12 < bytes.length) {
			samples = new short[8];
		}
		// The first sample is byte 0 plus the low nibble of byte 1 as bits 8-11, and the second is
		// the high nibble of byte 1 plus byte 2 as bits 4-11. For example, 0x34, 0x12, 0xAB gives
		// 0x234 and 0xAB1.
		samples[0] = (short) ((bytes[0] & 0xFF) | ((bytes[1] & 0xF) << 8));
		samples[0] = (short) (samples[0] & 0xFFF);
		samples[1] = (short) ((bytes[1] & 0xF0) >> 4);
		samples[1] = (short) ((samples[1] | ((bytes[2] & 0xFF) << 4)) & 0xFFF);

		samples[2] = (short) ((bytes[3] & 0xFF) | ((bytes[4] & 0xF) << 8));
		samples[2] = (short) (samples[2] & 0xFFF);
		samples[3] = (short) ((bytes[4] & 0xF0) >> 4);
		samples[3] = (short) ((samples[3] | ((bytes[5] & 0xFF) << 4)) & 0xFFF);
		if (12 < bytes.length) {
			samples[4] = (short) ((bytes[6] & 0xFF) | ((bytes[7] & 0xF) << 8));
			samples[4] = (short) (samples[4] & 0xFFF);
			samples[5] = (short) ((bytes[7] & 0xF0) >> 4);
			samples[5] = (short) ((samples[5] | ((bytes[8] & 0xFF) << 4)) & 0xFFF);

			samples[6] = (short) ((bytes[9] & 0xFF) | ((bytes[10] & 0xF) << 8));
			samples[6] = (short) (samples[6] & 0xFFF);
			samples[7] = (short) ((bytes[10] & 0xF0) >> 4);
			samples[7] = (short) ((samples[7] | ((bytes[11] & 0xFF) << 4)) & 0xFFF);
		}

		change12BitToShort(samples);

		List<Short> sampleList = new ArrayList<>();
		for (short value : samples) {
			sampleList.add(value);
		}
		return sampleList;
	}

	/**
	 * 为获取报告传递给底层进行报告生成的转换方法
	 *
	 * @param bytes
	 *            一组ECG数据转换成8组 16进制  数据
	 * @return 去掉中间值后的8个数据
	 */
	public static short[] forReportData(byte[] bytes){
		// Always decodes eight samples, so at least 12 bytes are needed; bytes after index 11 are
		// ignored.
		short[] samples = new short[8];
		samples[0] = (short) ((bytes[0] & 0xFF) | ((bytes[1] & 0xF) << 8));
		samples[0] = (short) (samples[0] & 0xFFF);
		samples[1] = (short) ((bytes[1] & 0xF0) >> 4);
		samples[1] = (short) ((samples[1] | ((bytes[2] & 0xFF) << 4)) & 0xFFF);

		samples[2] = (short) ((bytes[3] & 0xFF) | ((bytes[4] & 0xF) << 8));
		samples[2] = (short) (samples[2] & 0xFFF);
		samples[3] = (short) ((bytes[4] & 0xF0) >> 4);
		samples[3] = (short) ((samples[3] | ((bytes[5] & 0xFF) << 4)) & 0xFFF);

		samples[4] = (short) ((bytes[6] & 0xFF) | ((bytes[7] & 0xF) << 8));
		samples[4] = (short) (samples[4] & 0xFFF);
		samples[5] = (short) ((bytes[7] & 0xF0) >> 4);
		samples[5] = (short) ((samples[5] | ((bytes[8] & 0xFF) << 4)) & 0xFFF);

		samples[6] = (short) ((bytes[9] & 0xFF) | ((bytes[10] & 0xF) << 8));
		samples[6] = (short) (samples[6] & 0xFFF);
		samples[7] = (short) ((bytes[10] & 0xF0) >> 4);
		samples[7] = (short) ((samples[7] | ((bytes[11] & 0xFF) << 4)) & 0xFFF);

		change12BitToShort(samples);
		return samples;
	}

	/**
	 * 每个数据减去中间值2048，转为有符号数据
	 *
	 * @param data
	 */
	private static void change12BitToShort(short[] data) {
		for (int i = 0; i < data.length; i++) {
			// 去掉中间值
			data[i] -= ConstValue.SAMPLE_DATA_BASELINE;
		}
	}

	/**
	 * 将4个short数据加上中间值后打包为6字节的12位数据
	 */
	public static byte[] convShortsToBytes(short[] datas) {
		// The baseline is added in place, so the caller's array is changed by this call.
		for (int i = 0; i < datas.length; i++) {
			datas[i] += ConstValue.SAMPLE_DATA_BASELINE;
		}

		// Each sample's low 8 bits fill one byte, and its bits 8-11 share the middle byte with the
		// next sample's low nibble; any higher bits are dropped.
		byte[] result = new byte[6];
		result[0] = (byte) (datas[0] & 0xFF);
		result[1] = (byte) ((datas[0] >> 8) & 0x0F);
		result[1] = (byte) ((result[1] | ((datas[1] & 0xF) << 4)) & 0xFF);
		result[2] = (byte) ((datas[1] >> 4) & 0xFF);

		result[3] = (byte) (datas[2] & 0xFF);
		result[4] = (byte) ((datas[2] >> 8) & 0x0F);
		result[4] = (byte) ((result[4] | ((datas[3] & 0xF) << 4)) & 0xFF);
		result[5] = (byte) ((datas[3] >> 4) & 0xFF);

		return result;
	}

	/**
	 * 解析命令应答，返回对应的状态码
	 *
	 * @param responseByte
	 *            命令响应字节数组
	 * @param commandByte
	 *            向BLE发送的指令字节数组
	 * @return 状态码，无法识别时为-1
	 */
	public static int progressCommands(byte[] responseByte, byte[] commandByte) {
		// Gives -1 for null, for a response failing CommonUtil.isChecked, for success on an
		// unlisted response type, and for a history response to any command other than
		// mBLE_History_Off.
		if (responseByte == null)
			return -1;
		if (CommonUtil.isChecked(responseByte)) {
			if (Commands.mBLE_CommandResponseCRCError == responseByte[3]) {
				return ConstValue.BLE_RESPONSE_FAIL;
			} else if (Commands.mBLE_CommandResponse_Query == responseByte[3]) {
				return ConstValue.BLE_QUERY_STATE;
			} else {
				// Byte 3 is the response type; for types other than CRC error and query, byte 4
				// equal to 0x01 means success and any other value gives BLE_RESPONSE_FAIL.
				if (0x01 == responseByte[4]) {
					if (Commands.mBLE_CommandResponse_UserSign == responseByte[3]) {
						return ConstValue.BLE_USER_SIGN_OK;
					} else if (Commands.mBLE_CommandResponse_Record == responseByte[3]) {

						// The reply does not tell open from close, so the sent command is compared
						// whole with the off command; any other command, null included, counts as
						// open.
						if (Arrays.equals(commandByte, Commands.mBLE_Record_Off)) {
							return ConstValue.BLE_RECORD_CLOSE_OK;
						}
						return ConstValue.BLE_RECORD_OPEN_OK;

					} else if (Commands.mBLE_CommandResponse_Trans == responseByte[3]) {

						if (Arrays.equals(commandByte, Commands.mBLE_Trans_Off)) {
							return ConstValue.BLE_TRANS_CLOSE_OK;
						}
						return ConstValue.BLE_TRANS_OPEN_OK;

					} else if (Commands.mBLE_CommandResponse_History == responseByte[3]) {
						if (Arrays.equals(commandByte, Commands.mBLE_History_Off)) {
							return ConstValue.BLE_TRANS_HISTORY_COLOSE_OK;
						}
					}
				} else {
					return ConstValue.BLE_RESPONSE_FAIL;
				}

			}
		}

		return -1;
	}

	/**
	 * 根据消息类型和纯消息内容生成标准消息数据包
	 * 字节0是指令起始标志，字节1是设备类型，其后是消息类型、消息内容长度、消息内容、结束标志和校验码
	 *
	 * @param cmdIdentity
	 *            设备类型
	 * @param contByteArray
	 *            消息内容
	 * @param log
	 *            消息类型
	 * @return 完整的指令字节数组
	 */
	public static byte[] socketData(byte cmdIdentity, byte[] contByteArray,
			byte[] log) {
		byte[] cmd = { (byte) 0xFF }; // 数据包标识
		byte device = cmdIdentity; // 设备
		// Only the low 8 bits of the length are kept, so a 300-byte body is labelled 44.
		byte[] contentLength = { (byte) (contByteArray.length & 0xFF) }; // 消息内容长度
		byte[] endFlag = { (byte) 0xFE }; // 结束标志
		byte check = (byte) 0x00; // 校验位
		byte[] pack = CommonUtil.concatAll(cmd, new byte[] { device }, log, contentLength,
				contByteArray, endFlag, new byte[] { check }); // 消息体

		// The checksum is computed while the last byte is still 0, then written into that byte.
		pack[pack.length - 1] = CommonUtil.getCheckSum(pack); // 获取校验位
		return pack;
	}

	/**
	 * 将short数组转换为byte数组-12位
	 *
	 * @param srcData
	 *            需要转换的数组
	 * @return 转换后的字节数组
	 */
	public static byte[] datas2ByteArr(short[] srcData) {
		// Output is 1.5 bytes per sample, truncated: 10 samples give 15 bytes and 5 give 7.
		byte[] result = new byte[(int) (srcData.length * 1.5)];
		short[] forConv = new short[4];
		int crossRange = 0;
		for (int i = 0; i < srcData.length; i++) {
			forConv[crossRange++] = srcData[i];
			if (4 == crossRange) {
				crossRange = 0;
				byte[] convResult = convShortsToBytes2(forConv);
				// i is the index of a group's fourth sample, so i = 7 puts the second group at
				// bytes 6 to 11.
				System.arraycopy(convResult, 0, result, (i / 4) * 6, 6);
				forConv = new short[4];
			}
		}
		// A partial last group is padded with zeros, and only its first 1, 3 or 4 packed bytes go
		// to the end of the output; 10 samples leave 2, written as 3 bytes at offsets 12 to 14.
		if (0 != crossRange) {
			int resultLen = (int) (crossRange * 1.5);
			byte[] convResult = convShortsToBytes2(forConv);
			System.arraycopy(convResult, 0, result, result.length - resultLen,
					resultLen);
		}

		return result;
	}

	/**
	 * Same packing as convShortsToBytes, and it also shifts the caller's array in place;
	 * datas2ByteArr passes a fresh array per group, so no group is shifted twice.
	 */
	public static byte[] convShortsToBytes2(short[] srcData) {
		for (int i = 0; i < srcData.length; i++) {
			srcData[i] += ConstValue.SAMPLE_DATA_BASELINE;
		}
		byte[] result = new byte[6];
		result[0] = (byte) (srcData[0] & 0xFF);
		result[1] = (byte) ((srcData[0] >> 8) & 0x0F);
		result[1] = (byte) ((result[1] | ((srcData[1] & 0xF) << 4)) & 0xFF);
		result[2] = (byte) ((srcData[1] >> 4) & 0xFF);

		result[3] = (byte) (srcData[2] & 0xFF);
		result[4] = (byte) ((srcData[2] >> 8) & 0x0F);
		result[4] = (byte) ((result[4] | ((srcData[3] & 0xF) << 4)) & 0xFF);
		result[5] = (byte) ((srcData[3] >> 4) & 0xFF);

		return result;
	}
}
