package com.cynenix.mirhythm.interfaces;

/**
 * 定期数据接受监听接口
 * 
 * 
 */
public interface IWatcher {
	// 定期事件数据
	void dataNotified(byte[] buff);
}
