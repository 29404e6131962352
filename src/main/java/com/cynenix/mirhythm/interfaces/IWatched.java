/*
 * Registers periodic-data watchers and passes each raw byte buffer to them.
 */
package com.cynenix.mirhythm.interfaces;

/**
 * 定期事件的传递接口
 * 
 */
public interface IWatched {

	void addWatcher(IWatcher watcher);

	void removeWatcher(IWatcher watcher);

	void notifyWatchers(byte[] buffer);
}
