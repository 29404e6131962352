package com.cynenix.mirhythm.interfaces;

/**
 * 历史数据接受监听接口
 * 
 * 
 */
public interface IHistoryWatcher {
	// 心电周期事件
	void historyDataNotified(byte[] buff);
	
	//报警事件
	void alertDataNotified(byte[] buff);
}
