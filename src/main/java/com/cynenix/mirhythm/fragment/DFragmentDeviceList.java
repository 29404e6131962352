/*
 * Runs a BLE scan for up to ten seconds while the dialog is shown and adds each found device once
 * to the list adapter. The scan stops on timeout, on a pick or when the view is destroyed.
 * onLazyLoad checks the adapter state before it starts a scan, and scan results are reposted
 * through mHandler before they touch the list. A pick is saved to DataManager and to preferences
 * as JSON, together with a device type, and then it is reported and the dialog is dismissed.
 */
package com.cynenix.mirhythm.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.bean.BleDeviceBean;
import com.cynenix.mirhythm.bean.DataManager;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.JsonUtil;
import com.cynenix.mirhythm.util.PreferenceUtil;
import com.cynenix.mirhythm.view.adapter.LeDeviceListAdapter;

/**
 * Dialog that scans for recorders over BLE and binds the one picked. The pick is stored and
 * reported to the target fragment (RESULT_OK) or, with no target, to the DeviceChangeListener.
 */
public class DFragmentDeviceList extends BaseDFragment {

    /**
     * Delay in milliseconds before mStopScanRunnable ends a scan that nothing stopped earlier.
     */
    private static final long SCAN_PERIOD = 10000; // 10 s

    private Toolbar mToolbar;
    private ListView mDeviceListView;
    private ProgressBar mProgressBar;
    private TextView mMessage;

    private BluetoothAdapter mBluetoothAdapter;
    private LeDeviceListAdapter mLeDeviceListAdapter;
    /**
     * Bound to the looper of the thread that creates the fragment; the stop timer and every scan
     * result run there.
     */
    private Handler mHandler = new Handler();
    private boolean isScanning;
    private DeviceChangeListener mDeviceChangeListener;

    public interface DeviceChangeListener {
        void isChange();
    }

    /**
     * Also stores the instance in the inherited static mBaseDFragment, so each call replaces the
     * instance held there.
     */
    public static BaseDFragment newInstance() {
        mBaseDFragment = new DFragmentDeviceList();
        return mBaseDFragment;
    }

    public void setDeviceChangeListener(DeviceChangeListener listener) {
        this.mDeviceChangeListener = listener;
    }

    @Override
    protected void initData(Bundle bundle) {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // With no manager, mBluetoothAdapter stays null, and onLazyLoad reports that as BLE not
        // supported instead of scanning.
        if (manager != null) {
            mBluetoothAdapter = manager.getAdapter();
        }
        mLeDeviceListAdapter = new LeDeviceListAdapter(mContext);
    }

    @Override
    protected int setLayoutResId() {
        return R.layout.dfragment_device_list;
    }

    @Override
    protected void initView() {
        mToolbar = (Toolbar) fvb(R.id.device_list_toolbar);
        mDeviceListView = (ListView) fvb(R.id.device_list_view);
        mProgressBar = (ProgressBar) fvb(R.id.device_list_progress);
        mMessage = (TextView) fvb(R.id.device_list_message);
    }

    @Override
    protected void onLazyLoad() {
        mToolbar.setTitle(R.string.device_list_title);
        mDeviceListView.setAdapter(mLeDeviceListAdapter);
        // The checks go from unsupported to switched off, so only an existing, enabled adapter
        // reaches scanLeDevice(true), which dereferences it.
        if (mBluetoothAdapter == null
                || !mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showMessage(R.string.ble_not_supported);
        } else if (!mBluetoothAdapter.isEnabled()) {
            showMessage(R.string.device_list_ble_off);
        } else {
            scanLeDevice(true);
        }
    }

    @Override
    protected void initListener() {
        mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Stopping first cancels the pending timeout and keeps late results from changing
                // the list while the pick is handled.
                scanLeDevice(false);
                BleDeviceBean bean = mLeDeviceListAdapter.getDeviceBean(position);
                DataManager.getInstance().setBleDeviceBean(bean);
                PreferenceUtil.getInstance().persist(ConstValue.PERSIST_DEVICE, JsonUtil.toJson(bean));
                // the generation follows the advertised name
                int deviceType = bean.getName().contains(ConstValue.DEVICE_NAME2)
                        ? ConstValue.DEVICE_MiRHYTH2 : ConstValue.DEVICE_MiRHYTH;
                PreferenceUtil.getInstance().persist(ConstValue.DEVICE_TYPE, deviceType);
                isConFirm = true;
                // The result carries no Intent, so the pick reaches the caller only through
                // DataManager and the preferences set above. The listener is told only when there
                // is no target fragment.
                if (getTargetFragment() != null) {
                    getTargetFragment().onActivityResult(mResultRequest, Activity.RESULT_OK, null);
                } else if (mDeviceChangeListener != null) {
                    mDeviceChangeListener.isChange();
                }
                dismiss();
            }
        });
    }

    /**
     * Enabling arms the timeout before the scan starts. Disabling acts only while isScanning is
     * true, so a second stop, such as a pick followed by onDestroyView, does nothing.
     */
    private void scanLeDevice(boolean enable) {
        if (enable) {
            mHandler.postDelayed(mStopScanRunnable, SCAN_PERIOD);
            isScanning = true;
            mMessage.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else if (isScanning) {
            mHandler.removeCallbacks(mStopScanRunnable);
            isScanning = false;
            mProgressBar.setVisibility(View.GONE);
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * On timeout the scan stops, and the empty message shows only when no device was added;
     * otherwise the list stays as found.
     */
    private Runnable mStopScanRunnable = new Runnable() {
        @Override
        public void run() {
            scanLeDevice(false);
            if (mLeDeviceListAdapter.getCount() == 0) {
                showMessage(R.string.device_list_no_device);
            }
        }
    };

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Reposted so the adapter is read and changed only on mHandler's thread, never
            // directly inside the scan callback.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BleDeviceBean bean = new BleDeviceBean(device);
                    // only recorders, each once
                    if (!mLeDeviceListAdapter.isExisted(bean)) {
                        mLeDeviceListAdapter.addDevice(bean);
                        mLeDeviceListAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    private void showMessage(int resId) {
        // Hides the spinner so the message takes its place; scanLeDevice(true) hides the message
        // again.
        mProgressBar.setVisibility(View.GONE);
        mMessage.setText(resId);
        mMessage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        // Stops the scan and removes the timer before the views go away, so neither one touches a
        // torn-down layout.
        scanLeDevice(false);
        super.onDestroyView();
    }
}
