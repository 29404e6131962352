package com.cynenix.mirhythm.interfaces;

/**
 * 历史事件的传递接口
 * 
 */
public interface IHistoryWatched {
}
