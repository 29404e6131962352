/*
 * Observer registry for history ECG cycle data and alert data, each delivered to watchers as raw
 * bytes.
 */
package com.cynenix.mirhythm.interfaces;

/**
 * 历史事件的传递接口
 * 
 */
public interface IHistoryWatched {

	void addHistoryWatcher(IHistoryWatcher watcher);

	void removeHistoryWatcher(IHistoryWatcher watcher);

	// 心电周期数据
	void notifyHistoryWatchers(byte[] buffer);

	// 报警数据
	void notifyAlertWatchers(byte[] buffer);
}
