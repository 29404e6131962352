package com.cynenix.mirhythm.interfaces;

/**
 * 定期事件的传递接口
 * 
 */
public interface IWatched {
}
