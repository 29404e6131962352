/*
 * Shows the currently bound Bluetooth device and lets the user unbind it or choose a new one, then
 * may push a firmware update to the new device. On each resume, onDataLoad rebuilds the device
 * card from the JSON device record in preferences, and the DFU progress listener is registered, to
 * be unregistered again in onPause. Choosing a device in the DFragmentDeviceList dialog calls back
 * isChange, which saves the device as JSON and, when the stored device type is
 * ConstValue.DEVICE_MiRHYTH2, runs checkVersion. If the stored firmware version's last component
 * is below 10, the DFU service starts, and the listener drives the shared progress dialog until
 * the update completes, fails or is aborted.
 */
package com.cynenix.mirhythm.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.bean.BleDeviceBean;
import com.cynenix.mirhythm.bean.DataManager;
import com.cynenix.mirhythm.bean.EventBean;
import com.cynenix.mirhythm.fragment.DFragmentDeviceList;
import com.cynenix.mirhythm.service.DfuService;
import com.cynenix.mirhythm.util.ClickUtil;
import com.cynenix.mirhythm.util.CommonUtil;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.JsonUtil;
import com.cynenix.mirhythm.util.PreferenceUtil;
import com.cynenix.mirhythm.util.StringUtil;
import com.cynenix.mirhythm.view.dialog.CustomDialog;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * Serves as the click listener for the search and unbind views and as the DeviceChangeListener of
 * the device list dialog.
 */
public class MineDeviceActivity extends BaseActivity implements View.OnClickListener, DFragmentDeviceList.DeviceChangeListener {

    private Toolbar mToolbar;
    private TextView mDeviceName;
    private View mShowDevice, mNoDevice;
    private TextView mSearchDevice;
    /**
     * Shows a label prefix followed by the device serial number, built the same way in onDataLoad
     * and isChange.
     */
    private TextView mDeviceFlag;    //设备标志
    /**
     * Device currently shown. It is set from preferences in onDataLoad or from DataManager in
     * isChange, and toStartUpdate reads its address and name.
     */
    private BleDeviceBean mBleDeviceBean;//设备json bean
    /**
     * Copied from the bean in onDataLoad. A value of 1 selects the highlighted drawable
     * background; any other value gives a white background.
     */
    private int mDeviceBeanType;   //bean类型
    private Button mUnbindBtn;           //解除绑定
    /**
     * Null when no update dialog exists. startProgress builds it only when null, and
     * stopUpdateProgress resets it to null so the next update builds a fresh one.
     */
    private ProgressDialog mUpdateFirmwareProgress;

    @Override
    protected int setLayoutResId() {
        return R.layout.fragment_mine_device;
    }

    /**
     * Called from onResume, so the card reflects binding changes made while the screen was paused.
     * An empty stored string means no bound device: only the no-device layout is shown, and the
     * search view keeps whatever visibility it already had.
     */
    protected void onDataLoad() {
        String bound = PreferenceUtil.getInstance().getBoundMac();
        if (!StringUtil.isEmpty(bound)) {
            mBleDeviceBean = JsonUtil.fromJson(bound, BleDeviceBean.class);
            mShowDevice.setVisibility(View.VISIBLE);

            // For example, when isBleMac is true the text is the MAC prefix string followed by the
            // serial number; otherwise it is the serial-number prefix followed by the serial
            // number.
            StringBuilder builder = new StringBuilder();
            if (mBleDeviceBean.isBleMac()) {
                builder.append(getString(R.string.device_ble_mac));
            } else {
                builder.append(getString(R.string.device_serial_no));
            }
            builder.append(mBleDeviceBean.getSerialNum());
            mDeviceFlag.setText(builder.toString());
            mDeviceName.setText(mBleDeviceBean.getName());
            mDeviceBeanType = mBleDeviceBean.getType();
            if (mDeviceBeanType == 1) {
                mShowDevice.setBackground(getResources().getDrawable(R.drawable.record_on_background));
            } else {
                mShowDevice.setBackgroundColor(getResources().getColor(R.color.color_white));
            }
            // In the bound state the unbind button is shown, and both the no-device layout and the
            // search entry are hidden.
            mUnbindBtn.setVisibility(View.VISIBLE);
            mNoDevice.setVisibility(View.GONE);
            mSearchDevice.setVisibility(View.GONE);
        } else {
            mShowDevice.setVisibility(View.GONE);
            mNoDevice.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mine_search_device:  //搜索设备
                // Rapid repeat taps are ignored so the scan dialog is not opened twice.
                if (!ClickUtil.isFastDoubleClick()) {  //点击事件过滤处理
                    showScanDialog(ConstValue.SCAN_KEY_CHANGE_DEVICE);
                }
                break;
            case R.id.unbind_btn:    //点击解绑
                createDialog();
                break;
            default:
                break;
        }
    }

    //创建dialog
    private void createDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setMessage(R.string.confirm_unbound_device);
        builder.setTitle(R.string.dialog_title_alert);
        builder.setPositiveButton(R.string.dialog_ok_btn,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Storing an empty string makes the next onDataLoad take the no-device
                        // branch. Other components learn of the unbind from the UNBINDER event
                        // posted on the default EventBus.
                        PreferenceUtil.getInstance().persist(ConstValue.PERSIST_DEVICE, ""); //置空绑定的设备
                        mShowDevice.setVisibility(View.GONE);
                        mNoDevice.setVisibility(View.VISIBLE); //显示无绑定的设备布局
                        mSearchDevice.setVisibility(View.VISIBLE);  //显示搜索按钮
                        EventBus.getDefault().post(new EventBean(ConstValue.UNBINDER, true));
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.dialog_cancel_btn,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }


    //显示扫描dialog
    private void showScanDialog(String tag) {
        // The activity registers itself as the dialog's listener before showing it, so a chosen
        // device comes back through isChange.
        DFragmentDeviceList dialog = (DFragmentDeviceList) DFragmentDeviceList.newInstance();
        dialog.setDeviceChangeListener(this);
        dialog.show(getSupportFragmentManager(), tag);
    }

    @Override
    protected void initView() {
        mToolbar = findViewById(R.id.mine_device_toolbar);
        mDeviceName = findViewById(R.id.mine_device_name);
        mSearchDevice = findViewById(R.id.mine_search_device);
        mNoDevice = findViewById(R.id.mine_no_device);
        mShowDevice = findViewById(R.id.mine_show_device_rl);
        findViewById(R.id.mine_device_state);
        mDeviceFlag = findViewById(R.id.mine_device_flag);  //显示 mac address
        mUnbindBtn = findViewById(R.id.unbind_btn);
    }

    @Override
    protected void initListener() {
        mSearchDevice.setOnClickListener(this);
        // The toolbar back arrow simply closes this screen.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mUnbindBtn.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The card is reloaded before the listener is registered. The listener stays registered
        // only between onResume and onPause.
        onDataLoad();
        //注册升级自定义类的回调
        DfuServiceListenerHelper.registerProgressListener(MineDeviceActivity.this, mDfuProgressListener);
    }

    @Override
    protected void initData(Bundle saveInstanceState) {
        super.initData(saveInstanceState);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.left_button);
    }


    //更换设备处理
    @Override
    public void isChange() {
        // The chosen device is taken from the DataManager singleton rather than passed in the
        // callback.
        mBleDeviceBean = DataManager.getInstance().getBleDeviceBean();
        mNoDevice.setVisibility(View.GONE); //隐藏无设备绑定布局
        mShowDevice.setVisibility(View.VISIBLE);  //设备显示布局
        mSearchDevice.setVisibility(View.GONE);
        // A newly chosen device always gets the white background, whatever its type. onDataLoad
        // picks the drawable for type 1 on the next resume.
        mShowDevice.setBackgroundColor(getResources().getColor(R.color.color_white));  //背景色
        mDeviceName.setText(mBleDeviceBean.getName());
        // Persisting the bean as JSON is what lets onDataLoad rebuild the card from preferences
        // later.
        PreferenceUtil.getInstance().persist(ConstValue.PERSIST_DEVICE, JsonUtil.toJson(mBleDeviceBean)); //保存绑定的设备
        mDeviceName.setText(mBleDeviceBean.getName());

        StringBuilder builder = new StringBuilder();
        if (mBleDeviceBean.isBleMac()) {
            builder.append(getString(R.string.device_ble_mac));
        } else {
            builder.append(getString(R.string.device_serial_no));
        }
        builder.append(mBleDeviceBean.getSerialNum());
        mDeviceFlag.setText(builder.toString());

        //显示绑定成功
        CommonUtil.customSnackbar(mSearchDevice, getResources().getString(R.string.ble_bind_device_success));
        // The check uses the device type stored in preferences, not the bean's type, and only
        // DEVICE_MiRHYTH2 triggers it.
        if (PreferenceUtil.getInstance().getDeviceType() == ConstValue.DEVICE_MiRHYTH2){    //校验固件版本
            checkVersion();
        }
    }

    private void checkVersion() {
        String currVersion = PreferenceUtil.getInstance().getDefaultString(getResources().getString(R.string.about_firmware_version_key),
                getResources().getString(R.string.about_firmware_version_summary));
        String[] currVers = currVersion.split("\\.");
        if (Integer.parseInt(currVers[currVers.length-1]) < 10){
            toStartUpdate();
        }
    }

    private void toStartUpdate() {
        //显示对话框默认悬浮一点
        startProgress();
        SystemClock.sleep(1000);

        // Android O 通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O the DFU service's notifications need a channel, so the channel is
            // created before the service starts.
            DfuServiceInitiator.createDfuNotificationChannel(MineDeviceActivity.this);
        }

        // The update targets the bean's address and name, sends the bundled R.raw.app_dfu_pkg
        // package and runs in DfuService. setKeepBond(true) keeps the Bluetooth bond to that
        // address.
        final DfuServiceInitiator starter = new DfuServiceInitiator(mBleDeviceBean.getAddress())
                .setDeviceName(mBleDeviceBean.getName())
                .setKeepBond(true); //是否绑定蓝牙到设备地址

        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        //加入固件包
        starter.setZip(R.raw.app_dfu_pkg);
        //开始升级
        starter.start(MineDeviceActivity.this, DfuService.class);
    }

    /**
     * Builds and shows a non-cancelable horizontal dialog with a 0–100 range, but only when none
     * exists. A second call while an update is running leaves the current dialog untouched.
     */
    private void startProgress() {
        //显示对话框
        if (mUpdateFirmwareProgress == null) {
            mUpdateFirmwareProgress = new ProgressDialog(MineDeviceActivity.this, R.style.custom_progress);
            mUpdateFirmwareProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mUpdateFirmwareProgress.setMessage(getString(R.string.updating_firmware));
            mUpdateFirmwareProgress.setIndeterminate(false);
            mUpdateFirmwareProgress.setCanceledOnTouchOutside(false);
            mUpdateFirmwareProgress.setCancelable(false);
            mUpdateFirmwareProgress.setMax(100);
            mUpdateFirmwareProgress.setProgress(0);
            mUpdateFirmwareProgress.show();
        }
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume.
        super.onPause();
        //解注册升级自定义类回调
        DfuServiceListenerHelper.unregisterProgressListener(MineDeviceActivity.this, mDfuProgressListener);
    }

    //固件升级回调
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListener() {
        @Override
        public void onProgressChanged(String deviceAddress, int progress, float speed, float avgSpeed, int currentPart, int partsTotal) {
            // Progress values arriving after stopUpdateProgress has cleared the dialog are
            // dropped.
            if (mUpdateFirmwareProgress != null) {
                mUpdateFirmwareProgress.setProgress(progress);
            }
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            stopUpdateProgress();
            Toast.makeText(MineDeviceActivity.this, R.string.dialog_message_firmware_update_success, Toast.LENGTH_SHORT).show();
            PreferenceUtil.getInstance().defaultPersist(MineDeviceActivity.this.getResources().getString(R.string.about_firmware_version_key),
                    "1.0.0.10");
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            // The stored version is left unchanged, so the next device change runs the update
            // again.
            stopUpdateProgress();
            Toast.makeText(MineDeviceActivity.this, R.string.dialog_message_firmware_update_fail, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onDeviceConnecting(String deviceAddress) {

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
        public void onDeviceDisconnecting(String deviceAddress) {

        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {

        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {

        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            // An abort only closes the dialog, with no message and no change to the stored
            // version.
            stopUpdateProgress();
        }
    };

    /**
     * Can be called repeatedly. It dismisses only a dialog that is showing, and it always resets
     * the field to null.
     */
    private void stopUpdateProgress() {
        if (mUpdateFirmwareProgress != null) {
            if (mUpdateFirmwareProgress.isShowing()) {
                mUpdateFirmwareProgress.cancel();
                mUpdateFirmwareProgress.dismiss();
            }
        }
        mUpdateFirmwareProgress = null;
    }
}
