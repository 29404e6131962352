package com.cynenix.mirhythm.interfaces;

/**
 * 串口数据接受监听接口
 * 
 * 
 */
public interface ISerialWatcher {
	// 实时事件数据
	void update(byte[] buff);
}
