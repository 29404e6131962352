package com.cynenix.mirhythm.bean;

import com.cynenix.mirhythm.util.CommonUtil;
import com.cynenix.mirhythm.util.MathUtil;

/**
 * @Describe 压缩数据
 */


public class FileNode {
	private byte[] tag;
	private byte[] valueLen;
	private byte[] value;

	/**
	 * 接受一个short数组进行精简数据存储
	 * @param tag
	 * @param arrayValue
	 */
	public FileNode(int tag, short[] arrayValue) {
		// The layout is tag, length, value. The length is the byte count of the packed value, so 8
		// samples give 12.
		this.tag = MathUtil.int2bytes(tag);
		this.value = CommonUtil.datas2ByteArr(arrayValue);
		this.valueLen = MathUtil.int2bytes(value.length);
	}

	/**
	 * 重载——接受一个字符串进行普通保存数据
	 * @param tag
	 * @param str
	 */
	public FileNode(int tag, String str) {
		this.tag = MathUtil.int2bytes(tag);
		// getBytes uses the platform default charset, so the length depends on that charset.
		this.value = str.getBytes();
		this.valueLen = MathUtil.int2bytes(value.length);
	}

	/**
	 * 将 FileNode 对象节点转换为tag、 length、 value的有序字节数组
	 * @return 拼接后的字节数组
	 */
	public byte[] toByteArr() {
		return CommonUtil.concatAll(tag, valueLen, value);
	}
}
