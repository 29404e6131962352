/*
 * Describes one BLE device: address, name and bond state copied from a BluetoothDevice, plus a
 * battery level and a type set later. Identity rests on the address alone, through equals and
 * hashCode, so beans for the same address match in sets and maps.
 */
package com.cynenix.mirhythm.bean;

import android.bluetooth.BluetoothDevice;

import java.util.Objects;

/**
 * 1、BLE设备的统一信息
 * 2、mirhythm的SN信息
 */

public class BleDeviceBean {
    public BleDeviceBean() {

    }

    public BleDeviceBean(BluetoothDevice device) {
        mAddress = device.getAddress();
        mName = device.getName();
        mBondState = device.getBondState();
        // The serial number is taken from the address, and setSerialNum clears isBleMac, so
        // isBleMac stays false for every bean.
        setSerialNum(device.getAddress());

    }

    /**
     * Battery starts at 100 and type at -1 until set; battery has no getter and appears only in
     * toString.
     */
    private int mBattary = 100, type = -1;

    public void setmBattary(int mBattary) {
        this.mBattary = mBattary;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    private String mSerialNum; // 序列号

    public String getSerialNum() {
        return mSerialNum;
    }

    private void setSerialNum(String serialNum) {
        this.mSerialNum = serialNum;
        this.isBleMac = false;
    }

    private boolean isBleMac;

    public boolean isBleMac() {
        return isBleMac;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getName() {
        return mName;
    }

    private String mAddress; // 设备物理地址

    private String mName; // 设备名字

    private int mBondState;

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so a subclass instance never equals a BleDeviceBean; two
        // beans with null addresses are equal.
        if (BleDeviceBean.class == obj.getClass()) {
            BleDeviceBean another = (BleDeviceBean) obj;
            if (Objects.equals(mAddress, another.mAddress)) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mAddress);
    }

    @Override
    public String toString() {
        return "BleDeviceBean{" +
                "mBattary=" + mBattary +
                ", type=" + type +
                ", mSerialNum='" + mSerialNum + '\'' +
                ", isBleMac=" + isBleMac +
                ", mAddress='" + mAddress + '\'' +
                ", mName='" + mName + '\'' +
                ", mBondState=" + mBondState +
                '}';
    }

}
