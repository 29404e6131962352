/*
 * Registers serial watchers and forwards each received byte buffer to them.
 */
package com.cynenix.mirhythm.interfaces;

/**
 * 串口事件的传递接口
 * 
 */
public interface ISerialWatched {

	void addWatcher(ISerialWatcher watcher);

	void removeWatcher(ISerialWatcher watcher);

	void notifyWatchers(byte[] buffer);
}
