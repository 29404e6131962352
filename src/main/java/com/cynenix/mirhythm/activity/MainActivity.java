/*
 * Hosts the app's three-page main screen and drives data transfer from a bound BLE device into
 * local .dat and event files. bindServices starts and binds BluetoothLeService and registers for
 * GATT broadcasts. Connect, service discovery, enabling notifications on three characteristics and
 * a state query then run in that order, each triggered by the previous broadcast. Each reply is
 * parsed and posted to mHandler, which decides whether to request history, import a finished
 * record or report completion. History packets are buffered in mTempDataList, flushed on an io
 * thread, and progress is shared through ConstValue statics and EventBean posts.
 */
package com.cynenix.mirhythm.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.algthm.DataProgress;
import com.cynenix.mirhythm.bean.BleDeviceBean;
import com.cynenix.mirhythm.bean.EventBean;
import com.cynenix.mirhythm.connection.BluetoothConnection;
import com.cynenix.mirhythm.device.Commands;
import com.cynenix.mirhythm.device.UuidAndBroadcastFilter;
import com.cynenix.mirhythm.fragment.FragmentHistoryPage;
import com.cynenix.mirhythm.fragment.FragmentHomePage;
import com.cynenix.mirhythm.fragment.FragmentMine;
import com.cynenix.mirhythm.greendao.DBHelper;
import com.cynenix.mirhythm.greendao.MirhythmRecord;
import com.cynenix.mirhythm.interfaces.IHistoryWatcher;
import com.cynenix.mirhythm.service.BluetoothLeService;
import com.cynenix.mirhythm.util.ByteUtil;
import com.cynenix.mirhythm.util.ClickUtil;
import com.cynenix.mirhythm.util.CommonUtil;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.DateTools;
import com.cynenix.mirhythm.util.FileUtil;
import com.cynenix.mirhythm.util.JsonUtil;
import com.cynenix.mirhythm.util.MathUtil;
import com.cynenix.mirhythm.util.PreferenceUtil;
import com.cynenix.mirhythm.util.StringUtil;
import com.cynenix.mirhythm.util.log.LogUtil;
import com.cynenix.mirhythm.view.adapter.ViewFragmentAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import me.majiajie.pagerbottomtabstrip.NavigationController;
import me.majiajie.pagerbottomtabstrip.PageBottomTabLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

@SuppressLint("NewApi")
public class MainActivity extends BaseActivity implements IHistoryWatcher {

    /**
     * Fragments for the ViewPager in page order (home, history, mine); the pay receiver relies on
     * the history page being at index 1.
     */
    private List<Fragment> list = new ArrayList<>();

    private NavigationController mNavigationController;
    private PageBottomTabLayout mPageBottomTabLayout;
    private ViewPager mViewPager;

    private BluetoothConnection mBluetoothConnection;

    /**
     * Set on a GATT connected broadcast; a disconnect only triggers reconnection while this is
     * true.
     */
    private boolean isConnected;

    private ViewFragmentAdapter mFragmentAdapter;

    /**
     * isTransHistory marks a history transfer in progress so closeHitoryTrans knows to send the
     * off command; isImport routes the next state reply to processImport instead of the normal
     * sync path.
     */
    private boolean isTransHistory, isImport;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeService mBluetoothLeService;

    /**
     * Last command written to the device; DataProgress.progressCommands reads it to classify the
     * reply, so it must be set before writeCommands.
     */
    private byte[] mCommands = Commands.mBLE_QueryState;


    //输入流
    private LinkedList<byte[]> mTempDataList = new LinkedList<>();
    /**
     * Held from importData and told success or fail by processImport.
     */
    private ImportListener mImportListener;
    /**
     * Running total for the progress dialog, advanced by 144 per received history packet and reset
     * before each new request.
     */
    private int mDataCount;
    /**
     * Parsed from each state reply: total count on the device, alarm count, and how many remain
     * past ConstValue.CURRENT_COUNTS (the progress denominator).
     */
    private int mHistroyCounts, mAlarmsCounts, mBelowCounts;


    /**
     * Set only after a GATT connected broadcast, not at bind time, and cleared by unbindServices
     * so the next operation binds again.
     */
    private boolean isBinded = false;

    /**
     * 磁盘数据保存进度对话框
     */
    private ProgressDialog mProgressDialog;
    /**
     * Non-null only while the periodic sync runs; startTimer checks it so only one timer is
     * created.
     */
    private Timer mTimer;

    private String mDeviceAddress;

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Restores file location and count for a record still marked recording, so later requests
        // resume from the existing file's end.
        EventBus.getDefault().register(this);
        //如果数据正在录制，回显记录和录制Id
        MirhythmRecord record = DBHelper.getInstance(this).queryRecord(ConstValue.RECORD_ID);
        if (record != null && record.getIsRecording()) {
            String path = record.getMDatPath();
            // Strips the file name to get its folder, e.g. "/a/b/RKeXECG.dat" gives "/a/b".
            ConstValue.DATA_FILEPATH = path.split("/RKeXECG.dat")[0];
            File file = new File(ConstValue.DATA_FILEPATH, "RKeXECG.dat");
            if (file.exists()) {
                // Integer division happens before the multiply, so a 130-byte file gives 10 * 8 =
                // 80 and a trailing partial block is ignored.
                ConstValue.CURRENT_COUNTS = (int) (file.length() / 13 * 8);
            }
        }
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager.getAdapter();
        // The connection reports enable-bluetooth and not-supported outcomes back through
        // mHandler.
        mBluetoothConnection = new BluetoothConnection(this, mHandler, mBluetoothAdapter);

        // Uses the tab layout and pager found in initView, and must run before initAdapter.
        setBottomNavigation();
        initAdapter();
    }

    @Override
    protected void initView() {
        mPageBottomTabLayout = (PageBottomTabLayout) fvb(R.id.main_bottom_navigation);
        mViewPager = (ViewPager) fvb(R.id.viewpager);

    }

    @Override
    protected void initListener() {
    }

    /*ViewPager适配器*/
    private void initAdapter() {
        list.clear();
        list.add(new FragmentHomePage());
        list.add(new FragmentHistoryPage());
        list.add(new FragmentMine());
        mFragmentAdapter = new ViewFragmentAdapter(getSupportFragmentManager(), list);
        mViewPager.setAdapter(mFragmentAdapter);
    }

    /*设置自定义底部导航栏*/
    private void setBottomNavigation() {
        // Three items with the same selected colour, matched by position to the three fragments in
        // list.
        PageBottomTabLayout.MaterialBuilder builder = mPageBottomTabLayout.material();
        builder.addItem(R.drawable.ic_home_grey_36dp, R.drawable.ic_home_black_36dp, getResources().getString(R.string.main_home_page), getResources().getColor(R.color.red_pressed));
        builder.addItem(R.drawable.ic_history_grey_36dp, R.drawable.ic_history_black_36dp, getResources().getString(R.string.main_records_page), getResources().getColor(R.color.red_pressed));
        builder.addItem(R.drawable.ic_account_circle_grey_36dp, R.drawable.ic_account_circle_black_36dp, getResources().getString(R.string.main_mine_page), getResources().getColor(R.color.red_pressed));
        mNavigationController = builder.build();
        mNavigationController.setupWithViewPager(mViewPager);
    }


    @Override
    protected int setLayoutResId() {
        return R.layout.activity_main;

    }

    @Override
    protected void onResume() {
        super.onResume();
        mBluetoothConnection.openBLE();
        // A device type above DEVICE_MiRHYTH counts as a bound device; only then are the stored
        // MAC JSON and reconnect logic used.
        boolean isBindDevice = PreferenceUtil.getInstance().getDeviceType() > ConstValue.DEVICE_MiRHYTH ? true : false;
        String json = PreferenceUtil.getInstance().getBoundMac();
        if (isBindDevice && !StringUtil.isEmpty(json)) {
            BleDeviceBean device = JsonUtil.fromJson(json, BleDeviceBean.class);
            mDeviceAddress = device.getAddress();
            // The stored device type chooses between periodic recording sync (start the timer) and
            // one-off offline sync.
            if (device.getType() == ConstValue.TYPE_STATE_ON) {//循环录制
                ConstValue.IS_RECORDING = true;
                startTimer();
            } else {//离线数据同步
                ConstValue.IS_RECORDING = false;
            }
        }

        //重连
        if (isBindDevice) {
            // Export requested: show progress, switch to the history tab, then either bind (the
            // state query follows after notifications are set) or, if already connected, query
            // state straight away.
            if (ConstValue.IS_TO_SAVE_DATA) {//导出数据
                createProgressBox();
                mNavigationController.setSelect(1);
                if (!isBinded)
                    bindServices();
                else {
                    mCommands = Commands.mBLE_QueryState;
                    writeCommands();
                }
            } else if (ConstValue.IS_RECORDING) {
                startTimer();
            }
        }
    }

    /*开始定时器的同步*/
    private void startTimer() {
        // Runs at once and then every 600000 ms (10 minutes); each tick binds if needed, otherwise
        // registers as watcher and queries state, whose reply may start a history request.
        if (mTimer == null) {
            mTimer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    if (!isBinded)
                        bindServices();
                    else {
                        mBluetoothLeService.addHistoryWatcher(MainActivity.this);
                        mCommands = Commands.mBLE_QueryState;
                        writeCommands();
                    }
                }
            };
            mTimer.schedule(timerTask, 0, 10 * 60000);
        }
    }

    public void stopTimer() {
        // Nulling the timer lets startTimer create a new one later; an active history transfer is
        // also told to stop.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            if (isTransHistory)
                closeHitoryTrans();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The pay receiver is registered in onStart; a not-registered receiver makes
        // unregisterReceiver throw IllegalArgumentException, which is caught here.
        try {
            unregisterReceiver(mGattUpdateReceiverPay);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed; the activity finishes only when ClickUtil.isFinishAPP returns
        // true.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (ClickUtil.isFinishAPP(this)) {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /*数据接收*/

    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ConstValue.DEVICE_SCAN_REQUEST_ENABLE_BT:
                    mBluetoothAdapter.enable();
                    break;
                case ConstValue.DEVICE_SCAN_BLE_NOT_SUPPORTED:
                    CommonUtil.customToast(MainActivity.this, getString(R.string.ble_not_supported), Toast.LENGTH_SHORT, Gravity.CENTER);
                    finish();
                    break;
                // Message code 3 carries a device reply: arg1 is the code from
                // DataProgress.progressCommands and obj the raw bytes.
                case 3:
                    switch (msg.arg1) {
                        case ConstValue.BLE_QUERY_STATE:
                            byte[] array = (byte[]) msg.obj;
                            byte[] counts = new byte[4];
                            // Bytes 5 to 8 of the reply form the device's total count, decoded by
                            // MathUtil.bytes2Int.
                            counts[0] = array[5];
                            counts[1] = array[6];
                            counts[2] = array[7];
                            counts[3] = array[8];
                            //获取数据的总数
                            mHistroyCounts = MathUtil.bytes2Int(counts);
                            mBelowCounts = mHistroyCounts - ConstValue.CURRENT_COUNTS;
                            byte[] counts_alarm = new byte[4];
                            // Bytes 13 to 16 form the alarm count; a non-zero value makes the
                            // final flush request alarm data.
                            counts_alarm[0] = array[13];
                            counts_alarm[1] = array[14];
                            counts_alarm[2] = array[15];
                            counts_alarm[3] = array[16];
                            mAlarmsCounts = MathUtil.bytes2Int(counts_alarm);
                            //查询
                            Log.e("aaa", "handleMessage " + (array[4] & 0x04));
                            // An import asked for by importData takes this reply once, then the
                            // flag is cleared so later replies use the sync path.
                            if (isImport) {
                                processImport(array);
                                isImport = false;
                            } else {
                                // Bit 0x01 of byte 4 set: history is requested only while
                                // exporting or recording; otherwise nothing is done. This break
                                // leaves only the inner switch.
                                if ((array[4] & 0x01) != 0) {
                                    msg.arg1 = 4;
                                    if (ConstValue.IS_TO_SAVE_DATA || ConstValue.IS_RECORDING) {
                                        mBluetoothLeService.addHistoryWatcher(MainActivity.this);
                                        writeHistoryCommand();
                                    }
                                    break;
                                }
                                if (mHistroyCounts > 0) {
                                    if (ConstValue.IS_TO_SAVE_DATA) {
                                        // Exporting ends recording mode and stores the device as
                                        // off, so the next onResume does not restart the timer.
                                        if (ConstValue.IS_RECORDING) {
                                            ConstValue.IS_RECORDING = false;
                                            changeStatus();
                                        }
                                        mBluetoothLeService.addHistoryWatcher(MainActivity.this);//注册数据监听
                                        // A request is sent only when more than 96 counts are
                                        // pending, e.g. total 1000 with CURRENT_COUNTS 900 (1000 >
                                        // 996); otherwise completion is posted at once.
                                        if (mHistroyCounts > (ConstValue.CURRENT_COUNTS + 96)) {
                                            createProgressBox();
                                            writeHistoryCommand();
                                        } else {
                                            //没有数据
                                            EventBus.getDefault().post(new EventBean(ConstValue.IMPORT, ConstValue.CURRENT_COUNTS, true));
                                        }
                                    }
                                } else {
                                    //没有不足一分钟的数据了
                                    ConstValue.IS_RECORDING = false;
                                    // An empty device also ends recording and posts the final
                                    // IMPORT event with the current count.
                                    EventBus.getDefault().post(new EventBean(ConstValue.IMPORT, ConstValue.CURRENT_COUNTS, true));
                                }
                            }

                            break;
                        // The device confirmed the history-off command, so closeHitoryTrans will
                        // no longer send it.
                        case ConstValue.BLE_TRANS_HISTORY_COLOSE_OK:
                            //关闭传输
                            isTransHistory = false;
                            break;
                    }
                    break;
            }
        }
    };

    /*服务连接监听*/

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The device is connected and watched only when initialize succeeds and an address was
            // read from preferences in onResume.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                CommonUtil.customToast(MainActivity.this, getString(R.string.error_ble_opened_fail), Toast.LENGTH_SHORT, Gravity.CENTER);
            } else {
                if (mDeviceAddress != null) {
                    mBluetoothLeService.connect(mDeviceAddress);
                    mBluetoothLeService.addHistoryWatcher(MainActivity.this);//注册数据监听
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Binds again after an unexpected disconnect so the activity keeps a service
            // reference.
            Intent bindIntent = new Intent(MainActivity.this, BluetoothLeService.class);
            bindService(bindIntent, mServiceConnection, BIND_AUTO_CREATE);
        }
    };
    /**
     * The command characteristic, set by displayGattServices; writeCommands sends nothing while it
     * is null.
     */
    private BluetoothGattCharacteristic mCommandBLEGattCharacteristic = null; //命令特性
    /**
     * Cleared on every service discovery so characteristics from an earlier connection cannot fill
     * the count of three.
     */
    private List<BluetoothGattCharacteristic> mCharacteristicList = new ArrayList<>();

    /**
     * Tracks mGattUpdateReceiver registration so unbindServices unregisters only once.
     */
    private boolean isRigsterReceive = false;


    /*广播接收*/

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Starts service discovery; the DISCOVERED broadcast then leads to enabling
            // notifications and a state query.
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.discoverServices();
                }
                isBinded = true;
                isConnected = true;
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                // While connected: a running sync dialog is closed and export cancelled with a
                // failure snackbar; then reconnect, re-initializing the service once if the first
                // connect fails, and marking disconnected if that also fails.
                if (isConnected) {
                    //当蓝牙断开时，更新数据同步状态视图
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                        ConstValue.IS_TO_SAVE_DATA = false;
                        CommonUtil.customSnackbar(mPageBottomTabLayout, getResources().getString(R.string.sync_data_fail));
                    }
                    if (!mBluetoothLeService.connect(mDeviceAddress)) {
                        if (mBluetoothLeService.initialize())
                            mBluetoothLeService.connect(mDeviceAddress);
                        else isConnected = false;
                    }
                }
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                mCharacteristicList.clear();
                // Notifications are enabled only when all three needed characteristics were found.
                if (displayGattServices(mBluetoothLeService.getSupportedGattServices())) {
                    setNotifyCharas();
                }
            } else if (BluetoothLeService.ACTION_GATT_COMMAND_AVAILABLE.equals(action)) {
                byte[] array = intent.getByteArrayExtra(ConstValue.BLE_COMMANDS_RESPONSE);
                // Classifies the reply against the command last sent and hands it to the
                // main-thread handler as message 3.
                int wParam = DataProgress.progressCommands(array, mCommands);
                Message msg = mHandler.obtainMessage();
                msg.what = 3;
                msg.arg1 = wParam;
                msg.obj = array;
                mHandler.sendMessage(msg);
            } else if (BluetoothLeService.ACTION_GATT_NOTIFICATION_SET.equals(action)) {
                // Once notifications are on, the first command is always a state query.
                LogUtil.print("LogUtil-measure-notify-set", "success");
                mCommands = Commands.mBLE_QueryState;
                writeCommands();
            }
        }
    };

    /**
     * Registered in onStart and unregistered in onStop; passes the pay result code (-1 if absent)
     * to the history page at adapter index 1.
     */
    private final BroadcastReceiver mGattUpdateReceiverPay = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cynenix.pay.ACTION_PAY_SUCCESS_RESULT".equals(action)) {
                int payErroCode = intent.getIntExtra("payErrorCode", -1);
                FragmentHistoryPage historyPage = (FragmentHistoryPage) mFragmentAdapter.getItem(1);
                historyPage.payResult(payErroCode);
            }
        }
    };

    /**
     * 解析特性
     *
     * @param gattServices 服务
     */

    private boolean displayGattServices(List<BluetoothGattService> gattServices) {
        // Returns true as soon as three matching characteristics are collected; false for a null
        // or empty list or if fewer are found.
        if (gattServices == null || gattServices.size() == 0) return false;
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : characteristics) {
                UUID uuid = gattCharacteristic.getUuid();
                // Only the writable command characteristic is also kept for sending; the two
                // history characteristics are kept for notifications only.
                if (UuidAndBroadcastFilter.UUID_CHARACTERISTIC_WRITEABLE_COMMAND.equals(uuid)) {
                    mCommandBLEGattCharacteristic = gattCharacteristic;
                    mCharacteristicList.add(gattCharacteristic);
                } else if (UuidAndBroadcastFilter.UUID_CHARACTERISTIC_HISTORY_DATA.equals(uuid)) {
                    mCharacteristicList.add(gattCharacteristic);
                } else if (UuidAndBroadcastFilter.UUID_CHARACTERISTIC_HISTORY_ALARM_DATA.equals(uuid)) {
                    mCharacteristicList.add(gattCharacteristic);
                }
                if (mCharacteristicList.size() == 3)
                    return true;
            }
        }
        return false;
    }

    /**
     * 设置特性使能
     */
    private void setNotifyCharas() {
        // Queues the matching characteristics in list order and hands the whole queue to the
        // service in one call.
        Queue<BluetoothGattCharacteristic> characteristics = new LinkedList<>();
        for (BluetoothGattCharacteristic characteristic : mCharacteristicList) {
            if (characteristic.getUuid().equals(UuidAndBroadcastFilter.UUID_CHARACTERISTIC_WRITEABLE_COMMAND)) {
                characteristics.add(characteristic);
            } else if (characteristic.getUuid().equals(UuidAndBroadcastFilter.UUID_CHARACTERISTIC_HISTORY_DATA)) {
                characteristics.add(characteristic);
            } else if (characteristic.getUuid().equals(UuidAndBroadcastFilter.UUID_CHARACTERISTIC_HISTORY_ALARM_DATA)) {
                characteristics.add(characteristic);
            }
        }
        mBluetoothLeService.setCharacteristicNotifications(characteristics, true);
    }

    private void writeCommands() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Puts the current mCommands bytes into the characteristic and writes it under
                    // a lock on ECGMeasureActivity2.class, serializing with other code that locks
                    // that class; errors are only printed.
                    if (mCommandBLEGattCharacteristic != null) {
                        mCommandBLEGattCharacteristic.setValue(mCommands);
                        if (mBluetoothLeService != null) {
                            synchronized (ECGMeasureActivity2.class) {
                                mBluetoothLeService.writeCharacteristic(mCommandBLEGattCharacteristic);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).run();
    }

    /**
     * 从当前位置开始请求历史数据
     */
    private void writeHistoryCommand() {
        // Requests only when at least 96 counts are pending; the buffer and progress are reset so
        // the dialog measures this transfer alone.
        if (mHistroyCounts > 0 && mHistroyCounts - ConstValue.CURRENT_COUNTS >= 96) {
            mTempDataList.clear();
            mDataCount = 0;
            // Command layout: fixed head, then CURRENT_COUNTS in ByteUtil.intToByte4L's four-byte
            // form as the start position, then one CommonUtil.getCheckSum byte over the head and
            // count.
            byte[] toBytes = ByteUtil.intToByte4L(ConstValue.CURRENT_COUNTS);
            byte[] buffer = CommonUtil.concatAll(Commands.mBLE_History_On_Head_plus_50, toBytes);
            byte check = CommonUtil.getCheckSum(buffer);//计算校验和
            mCommands = CommonUtil.concatAll(buffer, new byte[]{check});
            writeCommands();
            isTransHistory = true;
        }
    }


    /**
     * 绑定服务和注册广播接收
     */
    private void bindServices() {
        Intent bindIntent = new Intent(this, BluetoothLeService.class);
        // Started as well as bound, so the service can outlive this binding; the GATT receiver is
        // registered in the same step and tracked by isRigsterReceive.
        startService(bindIntent);
        isRigsterReceive = true;
        bindService(bindIntent, mServiceConnection, BIND_AUTO_CREATE);
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    /**
     * 解绑服务和解注册广播接收
     */
    public void unbindServices() {
        // The watcher is removed only when connected, so no further history or alarm packets reach
        // this activity.
        if (isBinded) {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.removeHistoryWatcher(MainActivity.this);//数据监听取消注册
            }
        }
        // Exceptions from unregistering or unbinding are printed and ignored; the finally block
        // always resets both flags so the next request binds again.
        try {
            if (isRigsterReceive) {
                unregisterReceiver(mGattUpdateReceiver);
                isRigsterReceive = false;
            }
            unbindService(mServiceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            isBinded = false;
            isConnected = false;
        }
    }

    /**
     * 蓝牙广播设置
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        // Exactly the five actions handled by mGattUpdateReceiver.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_COMMAND_AVAILABLE);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_NOTIFICATION_SET);
        return intentFilter;
    }

    /**
     * Pay广播设置
     */
    private static IntentFilter makeGattUpdateIntentFilterPay() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.cynenix.pay.ACTION_PAY_SUCCESS_RESULT");
        return intentFilter;
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerReceiver(mGattUpdateReceiverPay, makeGattUpdateIntentFilterPay());
    }

    @Override
    public void historyDataNotified(final byte[] bytes) {
        // History packets go through writeByteToFile, which buffers them and flushes in batches.
        writeByteToFile(bytes);
    }

    @Override
    public void alertDataNotified(final byte[] bytes) {
        synchronized (MainActivity.class) {
            // The io thread writes all but the last two bytes to the event file and reports
            // whether the second-to-last byte is -1 (0xff), e.g. a 20-byte packet writes 18 bytes
            // and tests byte 18.
            Observable.just(bytes).subscribeOn(Schedulers.io()).map(new Func1<byte[], Boolean>() {
                @Override
                public Boolean call(byte[] alarmBytes) {
                    byte[] evtBytes = new byte[alarmBytes.length - 2];
                    System.arraycopy(alarmBytes, 0, evtBytes, 0, evtBytes.length);
                    try {
                        FileUtil.writeEvtFile(evtBytes, ConstValue.DATA_FILEPATH);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return alarmBytes[alarmBytes.length - 2] == -1 ? true : false;
                }
            }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean isLast) {
                    // After the last alarm packet: close the dialog, drop the service, disconnect
                    // and post the final IMPORT event with the current count.
                    if (isLast) {
                        dismissProgressDialog();
                        unbindServices();
                        mBluetoothLeService.disconnect();
                        EventBus.getDefault().post(new EventBean(ConstValue.IMPORT, ConstValue.CURRENT_COUNTS, true));
                    }
                }
            });
        }
    }

    /**
     * 写数据到文件
     *
     * @param history 输入
     */
    private void writeByteToFile(byte[] history) {
        // Export mode: each packet keeps its first 234 bytes and adds 144 to mDataCount; byte 234
        // equal to 0xff marks the last packet.
        if (ConstValue.IS_TO_SAVE_DATA) {
            byte[] data = Arrays.copyOfRange(history, 0, 234);
            mDataCount = mDataCount + 144;
            synchronized (MainActivity.class) {
                mTempDataList.add(data);
            }
            if (history[234] == (byte) 0xff) {
                // Before the final flush, record date, time and the MAC without colons (e.g.
                // "AA:BB" becomes "AABB") are written into ConstValue.INF_VALUE slots 13, 14 and
                // 4.
                MirhythmRecord record = DBHelper.getInstance(this).queryRecord(ConstValue.RECORD_ID);
                ConstValue.INF_VALUE[13] = record.getMRecordDate();
                ConstValue.INF_VALUE[14] = record.getMRecordTime();
                String address = record.getMDeviceAddress().replace(":", "");
                ConstValue.INF_VALUE[4] = address;
                writeByteListToFile(true);
                // Cleared after the final flush so later packets are not treated as export data.
                ConstValue.IS_TO_SAVE_DATA = false;
            }
            // Flushes every 3000 buffered packets to limit memory; the final packet has usually
            // already emptied the list.
            if (mTempDataList.size() == 3000) {
                writeByteListToFile(false);
            }
            if (mProgressDialog != null) {
                // The MathUtil.deciMal result for mDataCount and mBelowCounts is scaled by 100 and
                // truncated for the dialog, whose maximum is 100.
                double s = MathUtil.deciMal(mDataCount, mBelowCounts) * 100;
                int progress = (int) s;
                mProgressDialog.setProgress(progress);
            }
        }

        if (ConstValue.IS_RECORDING) {
            // Recording sync keeps only 236-byte packets; the last one flushes without finishing,
            // so no info or alarm step follows and the connection stays open for the next timer
            // tick.
            if (history.length == 236) {
                byte[] data = Arrays.copyOfRange(history, 0, 234);
                mDataCount = mDataCount + 144;
                mTempDataList.add(data);
                if (history[234] == (byte) 0xff) {
                    writeByteListToFile(false);
                    isTransHistory = false;
                }
                if (mTempDataList.size() == 3000) {
                    writeByteListToFile(false);
                }
            }
        }
    }

    public void importData(ImportListener mImportListener) {
        this.mImportListener = mImportListener;
        // Does nothing without a known device address; otherwise the next state reply goes to
        // processImport.
        if (!StringUtil.isEmpty(mDeviceAddress)) {
            isImport = true;
            if (!isBinded)
                bindServices();
            else {
                mCommands = Commands.mBLE_QueryState;
                writeCommands();
            }
        }
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }


    /**
     * Sends the history-off command only while a transfer is marked active; the flag clears when
     * the device confirms.
     */
    public void closeHitoryTrans() {
        if (isTransHistory) {
            mCommands = Commands.mBLE_History_Off;
            writeCommands();
        }
    }

    public void writeByteListToFile(boolean isFinish) {
        synchronized (MainActivity.class) {
            // The buffer is copied and cleared under the lock, so packets arriving during the
            // write go into a fresh list.
            if (mTempDataList.size() > 0) {
                synchronized (MainActivity.class) {
                    final boolean fIsFinish = isFinish;
                    LinkedList<byte[]> tempList = new LinkedList<>(mTempDataList);
                    mTempDataList.clear();
                    Observable.from(tempList).subscribeOn(Schedulers.io()).subscribe(new Observer<byte[]>() {
                        @Override
                        public void onCompleted() {
                            // On the final batch: with alarms, request alarm data and let
                            // alertDataNotified finish; without alarms, unbind and disconnect
                            // here.
                            if (fIsFinish) {
                                boolean haveAlarm = mAlarmsCounts > 0 ? true : false;
                                writeInf(haveAlarm);
                                if (haveAlarm) {
                                    mCommands = Commands.mBle_Alert_On;
                                    writeCommands();
                                } else {
                                    unbindServices();
                                    //关闭同步
                                    mBluetoothLeService.disconnect();
                                }
                            } else {
                                //不是最后一条数据
                                EventBus.getDefault().post(new EventBean(ConstValue.IMPORT, ConstValue.CURRENT_COUNTS, false));
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                        }

                        @Override
                        public void onNext(byte[] bytes) {
                            synchronized (MainActivity.class) {
                                if (bytes != null) {
                                    // Each 234-byte chunk is appended to the .dat file and
                                    // advances CURRENT_COUNTS by 144, e.g. 3000 chunks add 432000;
                                    // this is the position the next request starts from.
                                    writeBytesToFile(bytes);
                                    ConstValue.CURRENT_COUNTS = ConstValue.CURRENT_COUNTS + 144;
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    private void writeInf(final boolean haveAlarm) {
        // Emits one item and completes; onCompleted runs on the main thread and, only when there
        // are no alarms, closes the dialog and posts the final IMPORT event.
        Observable.just(this).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<MainActivity>() {
            @Override
            public void onCompleted() {
                if (!haveAlarm) {
                    dismissProgressDialog();
                    EventBus.getDefault().post(new EventBean(ConstValue.IMPORT, ConstValue.CURRENT_COUNTS, true));
                }
            }

            @Override
            public void onError(Throwable throwable) {

            }

            @Override
            public void onNext(MainActivity mainActivity) {

            }
        });
    }


    private void writeBytesToFile(byte[] bytes) {
        try {
            // IOExceptions are printed and dropped, so CURRENT_COUNTS still advances for a failed
            // write.
            FileUtil.writeByteToFile(bytes, ConstValue.DATA_FILEPATH);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void changeStatus() {
        // Stores the bound device with TYPE_STATE_OFF so the next onResume does not restart
        // recording sync.
        String json = PreferenceUtil.getInstance().getBoundMac();
        if (!StringUtil.isEmpty(json)) {
            BleDeviceBean device = JsonUtil.fromJson(json, BleDeviceBean.class);
            device.setType(ConstValue.TYPE_STATE_OFF);
            PreferenceUtil.getInstance().persist(ConstValue.PERSIST_DEVICE, JsonUtil.toJson(device));
        }
    }

    public interface ImportListener {
        void success();

        void fail();
    }

    @Override
    protected void onDestroy() {
        // Stops the periodic sync before releasing the service so a late tick cannot bind again.
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        stopTimer();
        unbindServices();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EventBean event) {
        // An UNBINDER event disconnects, releases the service, stops the timer and marks the
        // device off.
        if (event.getKey().equals(ConstValue.UNBINDER)) {
            if (mBluetoothLeService != null)
                mBluetoothLeService.disconnect();
            unbindServices();
            stopTimer();
            changeStatus();
        }
    }

    private void processImport(byte[] array) {
        // Byte 4 bit 0x01 clear is required; if set, import is refused with a "device is
        // recording, import not allowed" message.
        if ((array[4] & 0x01) == 0) {
            changeStatus();
            ConstValue.IS_RECORDING = false;
            Log.e("aaa", "processImport " + (array[4] & 0x04));
            // Bit 0x04 set means un-exported data exists; bytes 17 to 26 hold a 10-byte id used to
            // find the matching record.
            if ((array[4] & 0x04) != 0) {
                byte[] array1 = new byte[10];
                System.arraycopy(array, 17, array1, 0, 10);
                String guid = new String(array1);
                MirhythmRecord record = DBHelper.getInstance(this).queryRecordByRecordGuid(guid);
                if (record != null) {
                    ConstValue.RECORD_ID = record.getId();
                    mImportListener.success();
                    File fileDat = new File(record.getMDatPath());
                    ConstValue.DATA_FILEPATH = record.getMDatPath().split("/RKeXECG.dat")[0];

                    long time = DateTools.parse(record.getMRecordDate() + " " + record.getMRecordTime()).getTime();
                    // End time is the record's start plus mHistroyCounts divided by
                    // ConstValue.SAMPLE_RATE_125 in whole seconds, since integer division drops
                    // the remainder; it goes into INF_VALUE slot 16.
                    time = time + ((mHistroyCounts / ConstValue.SAMPLE_RATE_125) * 1000);//在文件头部加上评估结束时间
                    String date = DateTools.formatDate(new Date(time), DateTools.mDateTimeFormat1);
                    ConstValue.INF_VALUE[16] = date;
                    createProgressBox();
                    // saveDat starts only once the old file is deleted or absent, so the new
                    // transfer begins with an empty file.
                    if (fileDat.exists()) {
                        if (fileDat.delete()) {
                            saveDat();
                        }
                    } else {
                        saveDat();
                    }
                } else {
                    mImportListener.fail();
                    CommonUtil.customSnackbar(mPageBottomTabLayout, "当前无匹配的记录！");
                }
            } else {
                mImportListener.fail();
                CommonUtil.customSnackbar(mPageBottomTabLayout, "当前设备无未导出数据！");
            }
        } else {
            mImportListener.fail();
            CommonUtil.customSnackbar(mPageBottomTabLayout, "当前设备正在记录，不允许导入数据！");
        }
    }

    private void saveDat() {
        // A full re-download: export mode on, buffer and counters reset, and the request starts at
        // count 0 with the same head and checksum layout as writeHistoryCommand.
        ConstValue.IS_TO_SAVE_DATA = true;
        mBluetoothLeService.addHistoryWatcher(MainActivity.this);//注册数据监听
        mTempDataList.clear();
        mDataCount = 0;
        ConstValue.CURRENT_COUNTS = 0;
        byte[] toBytes = ByteUtil.intToByte4L(ConstValue.CURRENT_COUNTS);
        byte[] buffer = CommonUtil.concatAll(Commands.mBLE_History_On_Head_plus_50, toBytes);
        byte check = CommonUtil.getCheckSum(buffer);//计算校验和
        mCommands = CommonUtil.concatAll(buffer, new byte[]{check});
        writeCommands();
        isTransHistory = true;
    }

    /**
     * 数据同步进度对话框
     */
    private void createProgressBox() {
        // Builds and shows the dialog only when none exists, so repeated calls keep one dialog;
        // dismissProgressDialog nulls it so the next sync builds a new one.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(MainActivity.this, R.style.custom_progress);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setMessage("正在同步数据！");
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgressNumberFormat(" ");
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgress(0);
            if (!mProgressDialog.isShowing())
                mProgressDialog.show();
        }
    }

}
