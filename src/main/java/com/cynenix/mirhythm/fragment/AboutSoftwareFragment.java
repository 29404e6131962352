/*
 * Settings screen that shows device and app info read from stored preferences and offers two
 * actions: an app upgrade check and a firmware update of the bound device over BLE. onAttach loads
 * the bound device from stored JSON, and onCreate inflates the preference XML, fills the summaries
 * and wires the clicks. A firmware update starts only when nothing is recording, a device is bound
 * and the last part of the stored firmware version is below 10; the bundled DFU zip is then sent
 * through the Nordic DFU service. Progress and results reach dfuProgressListener, which is
 * registered only between onResume and onPause; it drives a progress dialog and stores the new
 * version on success.
 */
package com.cynenix.mirhythm.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Gravity;
import android.widget.Toast;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.bean.BleDeviceBean;
import com.cynenix.mirhythm.service.DfuService;
import com.cynenix.mirhythm.util.CommonUtil;
import com.cynenix.mirhythm.util.ConnectionUtil;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.JsonUtil;
import com.cynenix.mirhythm.util.PreferenceUtil;
import com.cynenix.mirhythm.util.StringUtil;
import com.tencent.bugly.beta.Beta;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class AboutSoftwareFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
    private Preference mFirmwareVersion;
    private Preference mCheckUpdate;
    private Preference mUpdateTest;

    private ProgressDialog mUpdateFirmwareProgress;
    private File mFirmWareFile = null;
    private Activity mContext;
    private BleDeviceBean mBleDeviceBean;
    private String mDeviceAddress;
    // The version the packaged firmware brings, stored once its update completes.
    private String mNewVersion = "1.0.0.10";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        String mBoundMac = PreferenceUtil.getInstance().getBoundMac();
        if(!StringUtil.isEmpty(mBoundMac)) {
            mBleDeviceBean = JsonUtil.fromJson(mBoundMac, BleDeviceBean.class);
            mDeviceAddress = mBleDeviceBean.getAddress();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.about_software_preference);
        initPreference();
        setClickListener();
    }

    /**
     * Each preference key doubles as its storage key in PreferenceUtil, and a missing stored value
     * falls back to the preference's summary string resource.
     */
    private void initPreference() {
        String about_hardware_version = getResources().getString(R.string.about_hardware_version_key);
        Preference hardVersion = getPreferenceManager().findPreference(about_hardware_version);
        String hardVers = PreferenceUtil.getInstance().getDefaultString(about_hardware_version, getResources().getString(R.string.about_hardware_version_summary));
        hardVersion.setSummary(hardVers);

        String about_firmware_version = getResources().getString(R.string.about_firmware_version_key);
        mFirmwareVersion = getPreferenceManager().findPreference(about_firmware_version);
        String firmVers = PreferenceUtil.getInstance().getDefaultString(about_firmware_version, getResources().getString(R.string.about_firmware_version_summary));
        mFirmwareVersion.setSummary(firmVers);

        String about_manufacture = getResources().getString(R.string.about_manufacture_key);
        Preference manufacture = getPreferenceManager().findPreference(about_manufacture);
        String factoryInfos = PreferenceUtil.getInstance().getDefaultString(about_manufacture, getResources().getString(R.string.about_software_copyright));
        manufacture.setSummary(factoryInfos);

        String about_serial = getResources().getString(R.string.about_serial_key);
        Preference serial = getPreferenceManager().findPreference(about_serial);
        String serialNum = PreferenceUtil.getInstance().getDefaultString(about_serial, getResources().getString(R.string.about_serial_summary));
        serial.setSummary(serialNum);

        mCheckUpdate = getPreferenceManager().findPreference(getResources().getString(R.string.about_check_update_key));

        // This is found by the literal key "test", which must match the XML; if it is null here,
        // setClickListener throws.
        mUpdateTest  = getPreferenceManager().findPreference("test");
    }

    /**
     * This must run after initPreference, because both fields are dereferenced here.
     */
    private void setClickListener() {
        mCheckUpdate.setOnPreferenceClickListener(this);
        mUpdateTest.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        // Recording is checked before the key is looked at, so both actions are blocked while
        // recording; every path returns true to mark the click handled.
        if (ConstValue.IS_RECORDING) {
            //正在监护中，提示不可更新，必须停止监护后才可以更新
            CommonUtil.customToast(mContext, "正在监护中！", Toast.LENGTH_SHORT, Gravity.CENTER);
            return true;
        }else{
            if(key.equals(getResources().getString(R.string.about_check_update_key))){
                updateApk();
            }else if(key.equals("test")){

                if(StringUtil.isEmpty(mDeviceAddress)){
                    CommonUtil.customToast(mContext, mContext.getString(R.string.bind_device_first), Toast.LENGTH_SHORT, Gravity.CENTER);
                }else {
                    String currentVersion = PreferenceUtil.getInstance().getDefaultString(getResources().getString(R.string.about_firmware_version_key), getResources().getString(R.string.about_firmware_version_summary));
                    // The last dot-separated part decides the update. For example, "1.0.9" (or the
                    // fallback summary "1.0.0.9") gives 9 and starts DFU, while "1.0.10" does
                    // nothing. A non-numeric last part throws NumberFormatException.
                    String[] split = currentVersion.split("\\.");
                    if(Integer.parseInt(split[split.length-1]) <  10){
                        toStartUpdate();
                    }
                }
            }
        }
        return true;
    }

    private void toStartUpdate() {
        startProgress(R.string.updating_firmware);
        SystemClock.sleep(1000);

        // From Android 8.0, notifications need a channel, so the DFU service's channel is created
        // first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(mContext);
        }
        // This targets the bound device by the address and name loaded in onAttach, and asks the
        // service to keep the existing bond.
        final DfuServiceInitiator starter = new DfuServiceInitiator(mBleDeviceBean.getAddress())
                .setDeviceName(mBleDeviceBean.getName())
                .setKeepBond(true);
        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        // The firmware comes from the bundled raw zip. With mFirmWareFile null, startProgress sets
        // the bar's maximum to 100, which matches the percent values this update reports.
        starter.setZip(R.raw.app_dfu_pkg);
        starter.start(mContext, DfuService.class);
    }

    private void updateApk() {
        // The upgrade check runs only when there is a network connection; otherwise a toast at the
        // top says so.
        if (new ConnectionUtil(mContext).isNetworkConnected()) {
            Beta.checkUpgrade(true,false);
        } else {
            CommonUtil.customToast(mContext, getResources().getString(R.string.error_no_net), Toast.LENGTH_SHORT, Gravity.TOP);
        }
    }



    /**
     * Only the progress, completion, abort and error callbacks act; the others are required by the
     * interface and do nothing.
     */
    private final DfuProgressListener dfuProgressListener = new DfuProgressListener() {
        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            if (mUpdateFirmwareProgress != null) {
                // The dialog field is null once stopProgress has run, so late progress events are
                // ignored.
                mUpdateFirmwareProgress.setProgress(percent);
            }
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            stopProgress();
            Toast.makeText(mContext, R.string.dialog_message_firmware_update_success, Toast.LENGTH_SHORT).show();
            mFirmwareVersion.setSummary(mNewVersion);
            PreferenceUtil.getInstance().defaultPersist(getResources().getString(R.string.about_firmware_version_key), mNewVersion);
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            stopProgress();
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            // The stored version is left unchanged on error, so the test click can start the
            // update again.
            stopProgress();
            Toast.makeText(mContext, R.string.dialog_message_firmware_update_fail, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onDeviceConnecting(String deviceAddress) {

        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {

        }

        @Override
        public void onDeviceConnected(String deviceAddress) {

        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {

        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {

        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {

        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {

        }
    };

    private void startProgress(int msg) {
        // A dialog is built only when none exists; a call while one is alive changes nothing,
        // including its message.
        if (mUpdateFirmwareProgress == null) {
            mUpdateFirmwareProgress = new ProgressDialog(mContext,R.style.custom_progress);
            mUpdateFirmwareProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mUpdateFirmwareProgress.setMessage(mContext.getString(msg));
            mUpdateFirmwareProgress.setIndeterminate(false);
            mUpdateFirmwareProgress.setCanceledOnTouchOutside(false);
            mUpdateFirmwareProgress.setCancelable(false);

            int length = 0;
            if (mFirmWareFile != null) {
                try (FileInputStream fis = new FileInputStream(mFirmWareFile)) {
                    length = fis.available();
                } catch (IOException e) {
                    // If reading fails, length stays 0.
                    e.printStackTrace();
                }
            }
            // 无固件文件时按 DFU 包的百分比进度显示
            if (mFirmWareFile == null || mFirmWareFile.getName().equals("app_dfu_pkg.zip")) {
                mUpdateFirmwareProgress.setMax(100);
            } else {
                // Otherwise the maximum is the byte count that available() reported for the file,
                // or 0 if reading failed.
                mUpdateFirmwareProgress.setMax(length);
            }
            mUpdateFirmwareProgress.setProgress(0);
            mUpdateFirmwareProgress.show();
        }
    }

    private void stopProgress() {
        // The guard lets an abort or error after the dialog has closed do nothing. The field is
        // cleared either way, so the next startProgress builds a fresh dialog with its own
        // message.
        if (mUpdateFirmwareProgress != null && mUpdateFirmwareProgress.isShowing()) {
            mUpdateFirmwareProgress.cancel();
            mUpdateFirmwareProgress.dismiss();
        }
        mUpdateFirmwareProgress = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered here and removed in onPause, so DFU events that arrive while
        // the fragment is paused do not reach the dialog.
        DfuServiceListenerHelper.registerProgressListener(mContext, dfuProgressListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        DfuServiceListenerHelper.unregisterProgressListener(mContext, dfuProgressListener);
    }
}
