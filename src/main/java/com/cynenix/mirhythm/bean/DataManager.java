/*
 * Process-wide singleton that keeps the current user id and the connected device bean in one map
 * keyed by ConstValue constants. Callers store values with the setters and read them back through
 * typed getters.
 */
package com.cynenix.mirhythm.bean;

import com.cynenix.mirhythm.util.ConstValue;

import java.util.HashMap;

public class DataManager {
    private volatile static DataManager INSTANCE;
    private HashMap<Object, Object> infoMap;

    private DataManager() {
        infoMap = new HashMap<>();
    }

    /**
     * 获取单例
     *
     * @return 单例对象
     */
    public static DataManager getInstance() {
        // Double-checked locking: the volatile field lets the unlocked first read see a fully
        // built instance, and the second check stops two threads that both saw null from each
        // creating one.
        if (INSTANCE == null) {
            synchronized (DataManager.class) {
                if (INSTANCE == null)
                    INSTANCE = new DataManager();
            }
        }
        return INSTANCE;
    }


    /**
     * GreenDao数据库user表的id
     *
     * @param userID
     */
    public void setUserId(long userID) {
        if (infoMap != null) {
            infoMap.put(ConstValue.USER_INFO_ID, userID);
        }
    }

    /**
     * GreenDao数据库user表的id
     *
     * @return user表的id
     */
    public long getUserId() {
        // If setUserId was never called, the 0 fallback is returned.
        if (infoMap != null && infoMap.get(ConstValue.USER_INFO_ID) != null) {
            // The stored value is the Long boxed by setUserId, so the cast unboxes it.
            return (long) infoMap.get(ConstValue.USER_INFO_ID);
        }

        return 0;
    }

    /**
     * 设置当前连接mirhythm设备HashMap
     *
     * @param bleDeviceBean
     */
    public void setBleDeviceBean(BleDeviceBean bleDeviceBean) {
        if (infoMap != null) {
            infoMap.put(ConstValue.EXTRAS_DEVICE_BEAN, bleDeviceBean);
        }
    }

    /**
     * 获取当前连接的mirhythm设备
     *
     * @return 当前设备
     */
    public BleDeviceBean getBleDeviceBean() {
        if (infoMap != null) {
            // Returns null when no device has been set.
            return (BleDeviceBean) infoMap.get(ConstValue.EXTRAS_DEVICE_BEAN);
        }

        return null;
    }

}
