/*
 * Reports on the caller's Handler whether Bluetooth LE can be used. openBLE first checks platform
 * support, then the adapter state, and posts exactly one of three message codes. The
 * ServiceConnection posts SAMPLE_SERVICE_BINDED once the system reports the service bound. No
 * method in this class enables the adapter itself.
 */
package com.cynenix.mirhythm.connection;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;

import com.cynenix.mirhythm.util.ConstValue;

/**
 * 主要功能：完成蓝牙的连接
 */
public class BluetoothConnection {
    private Context mContext = null;
    private Handler mHandler = null;
    private BluetoothAdapter mBluetoothAdapter = null;

    private ServiceConnection mBLR_ServiceCon = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Only the message code is sent; the IBinder is not kept, so the handler gets no
            // reference to the service.
            mHandler.sendEmptyMessage(ConstValue.SAMPLE_SERVICE_BINDED);
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    public BluetoothConnection(Context mContext, Handler mHandler, BluetoothAdapter mBluetoothAdapter){
        this.mContext = mContext;
        this.mHandler = mHandler;
        this.mBluetoothAdapter = mBluetoothAdapter;
    }

    public void openBLE(){
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            mHandler.sendEmptyMessage(ConstValue.DEVICE_SCAN_BLE_NOT_SUPPORTED);
        }else if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()){
            mHandler.sendEmptyMessage(ConstValue.DEVICE_SCAN_REQUEST_ENABLE_BT);
        }else{
            mHandler.sendEmptyMessage(ConstValue.DEVICE_SCAN_BLE_ALREADY_OPENED);
        }
    }

}
