/*
 * Runs a live ECG session against one BLE wearable. It binds BluetoothLeService, reacts to GATT
 * broadcasts in mGattUpdateReceiver, collects the data, command, step and battery characteristics,
 * turns on notifications and then queries the device state. Each command is written from the
 * shared mCommands field by writeCommands, and each response returns as a BLE_RESPONSE_RESULT
 * message whose arg1 picks the next step, so connect, discover, notify, query, transfer-on and,
 * for a manual start, user-sign then record-on happen in that order. Packets reach dataNotified,
 * wait in mAlgorithmData and are drained by the thread from startDrawThread, which feeds each
 * sample to drawECGWave for filtering, diagnosis, drawing, heart rate and abnormal-segment
 * handling. Web service results from WSOperateAssist also come back through mHandler, which
 * applies every UI change, while flags such as isSampling and isSegmentProgressing are read by the
 * UI thread, the draw thread and the segment-saving threads.
 */
package com.cynenix.mirhythm.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.algthm.DataProgress;
import com.cynenix.mirhythm.algthm.RTECG;
import com.cynenix.mirhythm.algthm.RTFilter;
import com.cynenix.mirhythm.algthm.SegmentEvent;
import com.cynenix.mirhythm.bean.BleDeviceBean;
import com.cynenix.mirhythm.bean.DataManager;
import com.cynenix.mirhythm.bean.FtpInfosBean;
import com.cynenix.mirhythm.bean.PayJsonResult;
import com.cynenix.mirhythm.bean.WSResponseBean;
import com.cynenix.mirhythm.bean.model.FileCaseModel;
import com.cynenix.mirhythm.connection.net.socket.SocketConnection;
import com.cynenix.mirhythm.device.Commands;
import com.cynenix.mirhythm.device.UuidAndBroadcastFilter;
import com.cynenix.mirhythm.exception.OutOfSDSizeException;
import com.cynenix.mirhythm.greendao.AbNormalRhythm;
import com.cynenix.mirhythm.greendao.DBHelper;
import com.cynenix.mirhythm.greendao.MirhythmRecord;
import com.cynenix.mirhythm.greendao.User;
import com.cynenix.mirhythm.interfaces.IUpLoadUserListener;
import com.cynenix.mirhythm.interfaces.IWatcher;
import com.cynenix.mirhythm.service.BluetoothLeService;
import com.cynenix.mirhythm.util.ClickUtil;
import com.cynenix.mirhythm.util.CommonUtil;
import com.cynenix.mirhythm.util.ConnectionUtil;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.DateAndTimeUtil;
import com.cynenix.mirhythm.util.DateTools;
import com.cynenix.mirhythm.util.FileUtil;
import com.cynenix.mirhythm.util.JsonUtil;
import com.cynenix.mirhythm.util.MathUtil;
import com.cynenix.mirhythm.util.PreferenceUtil;
import com.cynenix.mirhythm.util.StringUtil;
import com.cynenix.mirhythm.util.assist.ECGMeasureAssist;
import com.cynenix.mirhythm.util.assist.WSOperateAssist;
import com.cynenix.mirhythm.util.log.LogUtil;
import com.cynenix.mirhythm.view.dialog.BottomMenuItem;
import com.cynenix.mirhythm.view.dialog.CustomDialog;
import com.cynenix.mirhythm.view.dialog.CustomPopWin;
import com.cynenix.mirhythm.view.draw.DrawRealtimeWave;
import com.cynenix.mirhythm.view.progress.LoadingView;
import com.cynenix.mirhythm.wxapi.WXPayUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;

import rx.Observable;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Implementing IWatcher is what lets the service hand raw packets to dataNotified once addWatcher
 * is called on BLE_TRANS_OPEN_OK; OnMenuItemClickListener serves only the turn-wave toolbar item.
 */
public class ECGMeasureActivity extends BaseActivity implements IWatcher, MenuItem.OnMenuItemClickListener {
    private BluetoothLeService mBluetoothLeService;
    private BleDeviceBean mBleDeviceBean;
    private CustomDialog mCustomDialog;
    /**
     * Set on ACTION_GATT_CONNECTED and cleared by disConnect; on a later disconnect broadcast it
     * decides between reconnecting (true) and leaving the screen (false).
     */
    private boolean isConnected = false;
    private User mUser;

    private String mDeviceAddress;
    private String mMRealDeviceId;
    private WSOperateAssist mWsOperateAssist;
    private Toolbar mToolbar;
    private ImageView mHeart, mBleRSSI, mListMenu, mDeviceBatteryLevel, mBodyState;
    private Animation mHeartAnim;
    private TextView mHR, mLeadOff, mDeviceBattery, mCalorieStepInfo;
    private FrameLayout mWarnLL;
    private LinearLayout mSampleButton;

    /**
     * Turned on by setSampleState; while true, dataNotified queues packets and the draw thread
     * keeps looping.
     */
    private boolean isReadingECG = false;
    /**
     * True while the device is recording, either read from bit 0 of the state reply in
     * progressState or set by a manual start.
     */
    private boolean isSampling = false;
    /**
     * Set by the sample button; progressState uses it to choose the custody-start path instead of
     * the plain state handling, and most web service results use it to pick between manual and
     * automatic handling.
     */
    private boolean isManualStart = false;
    private boolean isRegister;
    private boolean isRunningOnBack = false;
    /**
     * True between an unexpected disconnect and the next setSampleState; it keeps packets queuing
     * and the draw thread alive while the link is rebuilt.
     */
    private boolean isReconnect = false;
    /**
     * True while an alarm slot or the hourly send is waiting for its segment; it blocks a new
     * first alarm and switches drawECGWave from the hourly counter to the segment counters.
     */
    private boolean isSegmentProgressing = false;
    private boolean isPaySuccess;
    private boolean isUploading;
    private boolean isMute = false;
    /**
     * Holds the display at "- -" until the first positive heart rate arrives; after that every
     * value, including 0, is shown.
     */
    private boolean isHRStart = true;
    private boolean mIsUpUser;
    private String mCustodyType = ConstValue.CUSTODY_TYPE_NONE;
    private String mServiceCodeType = ConstValue.CUSTODY_TYPE_LONG;
    private String mExamId;
    private String mPrepayid;
    private int mCurrentDeviceSampleTime;

    private TextSwitcher mWarnTextSwitcher;
    private LoadingView mConnectingBar;
    private TextView mSampleStateTV, mSampleTimeTV;
    private int mCurrentSampleTime;
    private BottomMenuItem mSelectedBottomMenuItem;
    private Timer mSampleTimer, connectTimer;
    private FileCaseModel mFileCaseModel;
    private SurfaceView mECGSurfaceView;

    /**
     * Limit for rewriting a command after BLE_RESPONSE_FAIL; with 2 the same command goes out at
     * most three times in total before sampling is given up.
     */
    private final static int RE_TRY_TIMES = 2;
    /**
     * Static, so the retry count is shared by every instance of the activity; it is reset on the
     * final failure and after any other response.
     */
    private static int reTryTimes = 0;
    private int mSegmentNumCount;
    private int mTotalNumCount; //用于统计传过来的点数用来控制heartRate正常显示。
    private int mSampleRate = ConstValue.SAMPLE_RATES;

    private int mBatteryCount = 0;
    private DBHelper mDbManager;
    private int mAbnormalShowTime = 0;
    private byte[] mStateData;
    private SoundPool mHeartBeat;
    private int mHeartBeatSoundId;
    /**
     * One-element arrays let RTECG.diagnose pass values back: mHeartRate[0] feeds the heart rate
     * label and isSend[0] is read as the "event ready" flag, which this class clears after taking
     * the event.
     */
    private short[] mHeartRate = {0};
    private boolean[] isSend = new boolean[1];
    /**
     * Number of small grid cells across the surface, read in surfaceCreated; it sets mScale and
     * the point at which the decimation counters wrap.
     */
    private int smallGridNum = 0;
    private float mSpeed = ConstValue.SAMPLE_SPEED;// 毫米每秒

    //每个边缘点的间距,用于绘图点的转换
    private float mScale = 0;

    private Timer mTimer;
    //上一次计算的点数
    protected int mLastCalSumPoint = 0;

    //每隔numberpoint移动一次
    protected int mNumCalCount = 1;

    /**
     * Samples per drawn pixel, computed in surfaceCreated as sample rate divided by (mm per second
     * times pixels per mm).
     */
    protected float mNumberPoint = 10;

    /**
     * Event type of the current first alarm; 0xFE is the same value as the 254 given to
     * mFileCaseModel in initData and is also written by stopCustody.
     */
    private short mEventType = 0xFE;

    private FtpInfosBean mFtpInfoBean;
    private WXPayUtil mWXPayUtil;

    /**
     * Filled by displayGattServices with the characteristics whose UUIDs match; setNotifyCharas,
     * writeCommands and setBatteryRead look them up again from here.
     */
    private List<BluetoothGattCharacteristic> mCharacteristicList = new ArrayList<>();
    private BluetoothGattCharacteristic mBatteryBLEGattCharacteristic = null;
    private BluetoothGattCharacteristic mCommandBLEGattCharacteristic = null;
    /**
     * Synchronized because the draw thread appends to it while saveSegment threads copy from it
     * and the handler reads its size for the elapsed time.
     */
    private List<Short> mEcgWholeData = Collections.synchronizedList(new ArrayList<Short>());
    //mPieceData容量为4s
    private List<Short> mEcgPieceData = new ArrayList<>();
    private List<Short> mTempDrawData = new ArrayList<>();
    private List<Short> mRealDrawData = new ArrayList<>();
    /**
     * Hand-off queue between the BLE callback in dataNotified and the draw thread; each element is
     * one raw packet, decoded later by DataProgress.toECGWaveData.
     */
    private LinkedBlockingDeque<byte[]> mAlgorithmData = new LinkedBlockingDeque<>();
    //写入手环的命令数值
    private byte[] mCommands = Commands.mBLE_QueryState;

    private List<String> mCaseSegments = new ArrayList<>();
    private MirhythmRecord mMirhythmRecord;
    /**
     * Window lengths in samples: 4 s for the rolling abnormal piece, SAMPLE_ABNORMAL_SEGMENT_SIZE
     * seconds for an uploaded segment, and one hour for the periodic send when no alarm is open.
     */
    private int mPieceLen = mSampleRate * 4;
    private int mSegmentLen = mSampleRate * ConstValue.SAMPLE_ABNORMAL_SEGMENT_SIZE;
    private int mOneHourLen = mSampleRate * 3600;
    /**
     * Set by the draw thread from MathUtil.getRefreshInterval(mSpeed); decimated points are pushed
     * to the view only when more than this many have collected.
     */
    private int mRefreshDrawSize = 0;
    private double mPreCalories = 0;
    private int mPreBackground = R.color.color_blue;
    private SegmentEvent mSegmentEvent;

    private SparseIntArray mAbRhythmSend = new SparseIntArray();
    /**
     * Last touch position on the wave view, stored by the touch listener so the later click can
     * check it in showGain.
     */
    private Point mLongClickPoint = new Point();

    protected DrawRealtimeWave mRealDrawWave = null;
    //用于控制CPU是否重绘底板
    private boolean isBGDrawn;
    private ECGMeasureAssist mEcgMeasureAssist;
    private boolean isDrawThreadStarted;
    private boolean isFirstTest = true;

    /**
     * Three alarm slots: index 0 is the first alarm, 1 and 2 are later alarms of higher level.
     * typeArray holds the event type (-1 means empty), segmentNumArray the value of
     * mSegmentNumCount when the slot was filled, and alarmLeveArray its event level.
     */
    private int[] typeArray = new int[]{-1, -1, -1};
    private int[] segmentNumArray = new int[3];
    private int[] alarmLeveArray = new int[]{0, 0, 0};
    private boolean hasSecondAlarm = false;
    private boolean haseThirdAlarm = false;

    /**
     * Configures the wave surface; mRealDrawWave stays null until surfaceCreated runs, and only
     * after that can the draw thread call drawToView on it.
     */
    private void surfaceHolderListener() {

        final SurfaceHolder holder = mECGSurfaceView.getHolder();
        // Z-order on top with a transparent format lets the layout behind the surface show through
        // the drawn trace.
        mECGSurfaceView.setZOrderOnTop(true);
        holder.setFormat(PixelFormat.TRANSPARENT);

        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {

                smallGridNum = CommonUtil.getSmallGridNum(ECGMeasureActivity.this);

                //毫米转像素点 比如1mm对应多少像素点
                mScale = (float) mECGSurfaceView.getWidth() / smallGridNum;
                mSpeed = PreferenceUtil.getInstance().getSpeed();
                mNumberPoint = (float) mSampleRate / (mSpeed * mScale);

                mRealDrawWave = new DrawRealtimeWave(ECGMeasureActivity.this, mECGSurfaceView);
                mRealDrawWave.reDraw();
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            }

        });
    }

    /**
     * Lists every action mGattUpdateReceiver handles; an action missing here never reaches the
     * receiver. The pay result action is a plain string rather than a service constant.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_COMMAND_AVAILABLE);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_STEP_AVAILABLE);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_NOTIFICATION_SET);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_BATTERY_LEVEL);
        intentFilter.addAction("com.cynenix.pay.ACTION_PAY_SUCCESS_RESULT");
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_BLE_RSSI);
        intentFilter.addAction(BluetoothLeService.ACTION_SOCKET_DISCONNECTED);
        return intentFilter;
    }

    @Override
    protected void initView() {
        // The layout is inflated into mRootView, which setEnabled and setUnEnabled later dim and
        // restore.
        mRootView = View.inflate(this, R.layout.fragment_ecg_measure, null);

        mECGSurfaceView = (SurfaceView) fvb(R.id.ecg_wave);
        mHR = (TextView) fvb(R.id.ecg_measure_hr_num);
        mConnectingBar = (LoadingView) fvb(R.id.connecting_progress);
        mSampleButton = (LinearLayout) fvb(R.id.sample_button);
        mSampleStateTV = (TextView) fvb(R.id.sample_state);
        mSampleTimeTV = (TextView) fvb(R.id.sampled_time);
        mDeviceBattery = (TextView) fvb(R.id.sample_device_battary_num);
        mDeviceBatteryLevel = (ImageView) fvb(R.id.sample_device_battary_img);
        mBleRSSI = (ImageView) fvb(R.id.ble_rssi);
        mBodyState = (ImageView) fvb(R.id.body_state);
        mCalorieStepInfo = (TextView) fvb(R.id.calorie_step_count);
        mHeart = (ImageView) fvb(R.id.ecg_measure_hr);
        mWarnLL = (FrameLayout) fvb(R.id.ecg_measure_warn_area);
        mLeadOff = (TextView) fvb(R.id.ecg_measure_leadoff);
        mToolbar = (Toolbar) fvb(R.id.ecg_measure_toolbar);
        setSupportActionBar(mToolbar);

        mWarnTextSwitcher = (TextSwitcher) fvb(R.id.ecg_measure_warn);
        mListMenu = (ImageView) fvb(R.id.ecg_measure_warnlist);
    }

    /**
     * Builds the case record from the stored user, prepares the heart-beat sound and animation,
     * and sets up the filter and diagnosis engines before any sample can arrive.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        mFileCaseModel = new FileCaseModel();
        mDbManager = DBHelper.getInstance(ECGMeasureActivity.this);
        // userId stays 0 when DataManager has no instance; queryUser is then asked for id 0.
        long userId = 0;
        if (DataManager.getInstance() != null) {
            userId = DataManager.getInstance().getUserId();
        }
        mUser = mDbManager.queryUser(userId);
        mFileCaseModel.setAccount(mUser.getMAccountName());
        mFileCaseModel.setPhoneNumber(mUser.getMPatientPhone());
        mFileCaseModel.setPatient_name(mUser.getMPatientName());
        mFileCaseModel.setSex(mUser.getMPatientSex());
        // Height and weight are copied only when present, leaving the model's defaults otherwise;
        // updateStep later passes these values to the calorie calculation.
        if (mUser.getMPatientHeight()
                != null) mFileCaseModel.setmHeight(mUser.getMPatientHeight().floatValue());
        if (mUser.getMPatientWeight()
                != null) mFileCaseModel.setmWeight(mUser.getMPatientWeight().floatValue());
        mFileCaseModel.setmBrithday(mUser.getMPatientBirthday());
        mFileCaseModel.setPatient_id(mUser.getMPatientId());
        mFileCaseModel.setRecordGuid(mUser.getRecordGUID());
        // 254 marks the case as having no abnormal event yet; resetAlarm overwrites it with a
        // slot's type before a segment file is saved.
        mFileCaseModel.setEventType((short) 254);
        mHeartBeat = new SoundPool(10, AudioManager.STREAM_MUSIC, 3);
        mHeartBeatSoundId = mHeartBeat.load(ECGMeasureActivity.this, R.raw.heart_beat, 0);
        mHeartAnim = AnimationUtils.loadAnimation(this, R.anim.hr_scal_anim);
        AnimationDrawable animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.run_frame_drawable);
        mBleDeviceBean = DataManager.getInstance().getBleDeviceBean();
        mDeviceAddress = mBleDeviceBean.getAddress();
        mFileCaseModel.setDeviceId(mDeviceAddress);
        isRegister = ConstValue.LOGIN_TYPE_REGISTERS.equals(PreferenceUtil.getInstance().getLoginType());

        // Filter and diagnosis keep internal state across samples, so both are initialised once
        // here, and RTECG again in startCustody for each new custody.
        RTFilter.initFilter(ConstValue.LEAD_NUM, mSampleRate, (short) 1, 0.67F, 50, 25);
        RTECG.initDiagnose(mSampleRate, (float) ConstValue.ACCURACY_DATA, (short) 1);
        mSegmentEvent = new SegmentEvent();
        mEcgMeasureAssist = new ECGMeasureAssist(ECGMeasureActivity.this, mUser, mDeviceAddress);
        mWsOperateAssist = new WSOperateAssist(this, mHandler);

        // A registered login uploads the user at once; the result lands in mIsUpUser, which
        // checkUpLoadStatus consults before starting timed custody.
        if (isRegister) {
            mWsOperateAssist.uploadUser(mUser, new IUpLoadUserListener() {
                @Override
                public void success() {
                    mIsUpUser = true;
                }

                @Override
                public void fail() {
                    mIsUpUser = false;
                }
            });

        }
    }

    /**
     * Wires the views and starts connecting last, so all listeners exist before the first
     * broadcast or handler message arrives.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void initListener() {
        surfaceHolderListener();
        mSampleButton.setOnClickListener(clickListener);
        mECGSurfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Returning false lets the click listener still fire, and showGain then tests this
                // stored point.
                mLongClickPoint.x = (int) event.getX();
                mLongClickPoint.y = (int) event.getY();
                return false;
            }
        });
        mECGSurfaceView.setOnClickListener(clickListener);
        // Each view made by the factory opens the stored abnormal piece list when tapped, with
        // double taps filtered out by ClickUtil.
        mWarnTextSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView view = new TextView(ECGMeasureActivity.this);
                view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ConstValue.ABNORMAL_RHYTHM_WARN_TEXT_SIZE);
                view.setGravity(Gravity.CENTER);
                view.setSingleLine();
                view.setEllipsize(TextUtils.TruncateAt.END);
                view.setTextColor(getResources().getColor(R.color.color_white));
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                view.setLayoutParams(params);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!ClickUtil.isFastDoubleClick())
                            mEcgMeasureAssist.showPiece(0, getWindow().getDecorView(), ConstValue.ACCURACY_DATA,null);
                    }
                });
                return view;
            }
        });
        mListMenu.setOnClickListener(clickListener);
        startConnect();
    }

    /**
     * Clearing isConnected first means the disconnect broadcast that follows takes the exit branch
     * in the receiver instead of reconnecting.
     */
    public void disConnect() {
        isConnected = false;
        isReconnect = false;
        if (null != mBluetoothLeService) {
            mBluetoothLeService.disconnect();
        }
        stopSampling();
    }

    /**
     * The first SAMPLE_SERVICE_BINDED arrives with isBound false, so the handler binds the
     * service; onServiceConnected sends the same message again, which then initialises and
     * connects.
     */
    private void startConnect() {
        setUnEnabled(R.string.connecting_devices_text);

        startConnectTimer();
        mHandler.sendEmptyMessage(ConstValue.SAMPLE_SERVICE_BINDED);
    }

    /**
     * 连接60s超时
     */
    private void startConnectTimer() {
        if (connectTimer == null) {
            connectTimer = new Timer();
        }
        connectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                exit();
            }
        }, 60000);
    }

    private void stopConnectTimer() {
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }
    }

    private boolean isBound = false;

    /**
     * startService plus bindService keeps the service running beyond this binding; the receiver is
     * registered here and removed together with the unbind in exit.
     */
    private void bindServices() {
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        startService(gattServiceIntent);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    // Code to manage Service lifecycle.
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            isBound = true;
            mHandler.sendEmptyMessage(ConstValue.SAMPLE_SERVICE_BINDED);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // A lost binding is re-requested at once; the new onServiceConnected restarts the
            // SAMPLE_SERVICE_BINDED flow.
            bindService(new Intent(ECGMeasureActivity.this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Service discovery is only requested once the link is up; its result comes back as
            // ACTION_GATT_SERVICES_DISCOVERED.
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                isConnected = true;

                if (null != mBluetoothLeService) {
                    mBluetoothLeService.discoverServices();
                } else {
                    exit();
                }
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                LogUtil.print("LogUtil-measure-disconnected", "");
                // An unexpected loss while connected keeps the session: flags are reset, the label
                // shows lead-off dashes, and the service is asked to reconnect, re-initialising it
                // once if the first connect call returns false.
                if (isConnected) {
                    isReconnect = true;
                    isReadingECG = false;
                    isSampling = false;
                    isManualStart = false;
                    mHR.setText(getHR(0, true));
                    if (null != mBluetoothLeService) {
                        if (!mBluetoothLeService.connect(mDeviceAddress)) {
                            if (mBluetoothLeService.initialize()) {
                                mBluetoothLeService.connect(mDeviceAddress);
                            } else {
                                isConnected = false;
                                mHandler.sendEmptyMessage(ConstValue.SAMPLE_BLE_INIT_FAIL);
                            }
                        }
                    }
                } else {
                    exit();
                }

            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // Cleared first so a second discovery does not add duplicates, since
                // displayGattServices returns true only when the list reaches exactly four.
                mCharacteristicList.clear();
                if (displayGattServices(mBluetoothLeService.getSupportedGattServices())) {
                    LogUtil.print("LogUtil-measure-displayGattServices", "success");
                    mHandler.sendEmptyMessage(ConstValue.BLE_CHARACTER_FOUNDED);

                } else {
                    CommonUtil.customToast(ECGMeasureActivity.this, getResources().getString(R.string.error_ble_characteristic_not_find), Toast.LENGTH_SHORT, Gravity.CENTER);
                    LogUtil.print("LogUtil-measure-displayGattServices", "fail");
                    exitEcgMeasure();
                }
            } else if (BluetoothLeService.ACTION_GATT_COMMAND_AVAILABLE.equals(action)) {
                byte[] cmd = intent.getByteArrayExtra(ConstValue.BLE_COMMANDS_RESPONSE);
                // The reply is classified against the last command written, so mCommands must
                // still hold that command when its reply arrives; the resulting code is dispatched
                // by the BLE_RESPONSE_RESULT case.
                int commandType = DataProgress.progressCommands(cmd, mCommands);
                Message msg = mHandler.obtainMessage();
                msg.what = ConstValue.BLE_RESPONSE_RESULT;
                msg.arg1 = commandType;
                msg.obj = cmd;
                mHandler.sendMessage(msg);
            } else if (BluetoothLeService.ACTION_GATT_STEP_AVAILABLE.equals(action)) {
                int step = intent.getIntExtra(ConstValue.BLE_STEP_DATA, 0);
                Message msg = mHandler.obtainMessage();
                msg.what = ConstValue.SAMPLE_STEP_COUNTS_SHOW;
                msg.arg1 = step;
                mHandler.sendMessage(msg);
            } else if (BluetoothLeService.ACTION_GATT_NOTIFICATION_SET.equals(action)) {

                // Notifications are now on, so the state query is sent; its reply is handled in
                // progressState.
                LogUtil.print("LogUtil-measure-notify-set", "success");
                mCommands = Commands.mBLE_QueryState;
                writeCommands();
            } else if (BluetoothLeService.ACTION_GATT_BATTERY_LEVEL.equals(action)) {
                // A missing extra defaults to 0x64 (100), which stays above the low-battery
                // threshold of 20 in updateBattery.
                byte battaryLevel = intent.getByteExtra(ConstValue.BLE_DEVICES_BATTARY_LEVEL, (byte) 0x64);
                Message msg = mHandler.obtainMessage();
                msg.what = ConstValue.SAMPLE_DEVICE_BATTARY_SHOW;
                msg.arg1 = battaryLevel;
                mHandler.sendMessage(msg);
                LogUtil.print("LogUtil-measure-battery", "" + battaryLevel);
            } else if ("com.cynenix.pay.ACTION_PAY_SUCCESS_RESULT".equals(action)) {
                int payErrorCode = intent.getIntExtra("payErrorCode", -1);
                // A zero error code becomes message 1001, which submits the real-time custody; any
                // other code re-enables the screen.
                if (payErrorCode == 0) {// 等于0表示成功
                    mHandler.sendEmptyMessage(1001);
                } else {
                    CommonUtil.customToast(ECGMeasureActivity.this, getResources().getString(R.string.pay_fail), Toast.LENGTH_SHORT, Gravity.CENTER);
                    setEnabled();
                }
            } else if (BluetoothLeService.ACTION_GATT_BLE_RSSI.equals(action)) {
                // RSSI is shown as -999 when disconnected; each broadcast schedules another
                // readRemoteRssi after 300 ms, so the readings repeat for as long as broadcasts
                // keep arriving after setBatteryRead starts them.
                int rssi = intent.getIntExtra("RSSI", 0);
                if (!isConnected) rssi = -999;
                if (!isRunningOnBack) {
                    mBleRSSI.setImageResource(mEcgMeasureAssist.getRSSIResId(rssi));
                }
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(null != mBluetoothLeService){
                            mBluetoothLeService.readRemoteRssi();
                        }
                    }
                },300);
            } else if (BluetoothLeService.ACTION_SOCKET_DISCONNECTED.equals(action)) {
                CommonUtil.customToast(ECGMeasureActivity.this, getResources().getString(R.string.socket_closed), Toast.LENGTH_SHORT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ecg_wave:
                    showGain();
                    break;
                case R.id.sample_button:
                    // During sampling, types 1 and 2 only show a toast; other types offer to stop
                    // after 300 s of elapsed time, which is counted in seconds by
                    // SAMPLE_TIME_SHOW.
                    if (isSampling) {
                        if (ConstValue.SAMPLE_TYPE == 1 || ConstValue.SAMPLE_TYPE == 2) {
                            CommonUtil.customToast(ECGMeasureActivity.this, "正在监护中！", Toast.LENGTH_SHORT, Gravity.CENTER);
                        } else {
                            if (mCurrentSampleTime >= 300) {
                                createDialog(R.string.dialog_message_sampling_cancel);
                            } else {
                                CommonUtil.customToast(ECGMeasureActivity.this, "正在监护中！", Toast.LENGTH_SHORT, Gravity.CENTER);
                            }
                        }
                    } else if (isReadingECG) {
                        mFileCaseModel.setExam_dateTime(DateTools.getNow());
                        isManualStart = true;
                        mHandler.sendEmptyMessage(ConstValue.BLE_GET_DEVICE_STATE);
                    }
                    break;
                case R.id.ecg_measure_warnlist:
                    if (!ClickUtil.isFastDoubleClick())
                        mEcgMeasureAssist.showWarnList();
                    break;
                default:
                    break;

            }
        }
    };

    /**
     * Opens a gain picker only when the last touch lies inside the wave view's bounds; the choice
     * is persisted and applied to the drawing right away.
     */
    private void showGain() {
        Rect rect = new Rect(mECGSurfaceView.getLeft(),
                mECGSurfaceView.getTop(),
                mECGSurfaceView.getRight(),
                mECGSurfaceView.getBottom());
        if (MathUtil.isPointInRect(mLongClickPoint, rect)) {
            // 点击坐标在波形区域内
            final String items[] = getResources().getStringArray(R.array.gain_items);
            AlertDialog dialog = new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The gain is parsed from the item text by stripping the unit string, so every
                    // gain_items entry must be a number plus that unit.
                    float persistValue = Float.valueOf(items[which].trim().replace(getResources().getString(R.string.surface_view_gain_unit), "").trim());
                    PreferenceUtil.getInstance().defaultPersist(ConstValue.GAIN_PERSIST_PREFERENCES, persistValue);
                    mRealDrawWave.setGain(persistValue);
                    mRealDrawWave.reDraw();
                }
            }).create();
            dialog.show();
        }

    }

    /**
     * isTest, pointCount and tempByteArrayList buffer the raw packets of a timed recording (types
     * 1 and 2) until stopTimer writes them to mSpFilePath.
     */
    private boolean isTest = true;
    private int pointCount;
    private String mSpFilePath;
    List<byte[]> tempByteArrayList = new ArrayList<>();

    /**
     * 蓝牙中的数据实时监听回到
     */
    @Override
    public void dataNotified(byte[] bytes) {
        // For timed recordings each packet adds 4 to pointCount and alternately stores its first 6
        // or 7 bytes: after startTimer sets isTest true, the first packet flips it to false and
        // keeps 6, the second keeps 7, and so on.
        if (isSampling) {
            if (ConstValue.SAMPLE_TYPE == 1 || ConstValue.SAMPLE_TYPE == 2) {
                if (mSpFilePath != null) {
                    synchronized (this) {
                        isTest = !isTest;
                        pointCount = 4 + pointCount;
                        byte[] dataBytes = null;
                        if (isTest) {
                            dataBytes = Arrays.copyOfRange(bytes, 0, 7);
                        } else {
                            dataBytes = Arrays.copyOfRange(bytes, 0, 6);
                        }
                        tempByteArrayList.add(dataBytes);
                    }
                }
            }
        }
        // 实时显示的过程中才缓存实时数据
        if (isReadingECG || isReconnect) {
            synchronized (mAlgorithmData) {
                mAlgorithmData.offer(bytes);
            }
        } else {
            mAlgorithmData.clear();
        }
    }

    /**
     * 绘制心电波形
     *
     * @param symData   原始心电数据
     * @param isLeadOff true表示脱落
     */
    private void drawECGWave(short symData, boolean isLeadOff) {
        // Counts samples so the battery is read about every 120 s; the counter resets only when
        // the battery characteristic is known, so without it the check repeats on each sample.
        mBatteryCount++;
        if (mBatteryCount > mSampleRate * 120) {
            if (null != mBatteryBLEGattCharacteristic) {
                mBluetoothLeService.readCharacteristic(mBatteryBLEGattCharacteristic);
                mBatteryCount = 0;
            }
        }

        short[] data = new short[1];
        data[0] = symData;

        // Filtering and diagnosis work on one sample at a time in place; a true result from
        // diagnose is treated as a beat and triggers the sound and animation.
        RTFilter.filter(data);
        short[] status = new short[1];
        if (isLeadOff) status[0] = 1;
        else status[0] = 0;
        if (RTECG.diagnose(data, status, mHeartRate, !isSampling, isSend, mSegmentEvent)) {
            sendMessage(ConstValue.SAMPLE_HEART_SOUND_PLAY, 0, null);
        }
        // Alarm handling while sampling. A first alarm is taken only for event types below 22,
        // fills slot 0 and sets mSegmentNumCount to 30 s of samples, so counting continues as if
        // 30 s had already passed. Later alarms of higher level fill slot 1, then slot 2, but only
        // while the count lies strictly between 30 s and 60 s; outside that window a new event
        // restarts slot 0.
        if (isSend[0] && isSampling) {
            if(!isSegmentProgressing && isFirstTest){
                mEventType = mSegmentEvent.getEventType();
                typeArray[0] = mEventType;
                if(typeArray[0] < 22) {
                    mTotalNumCount = 0;
                    mHandler.sendEmptyMessage(ConstValue.SAMPLE_ABNORMAL_DETECT);
                    isSend[0] = false;
                    alarmLeveArray[0] = mSegmentEvent.getEventLevel();
                    isSegmentProgressing = true;
                    mSegmentNumCount = mSampleRate *30;
                    segmentNumArray[0] = mSegmentNumCount;
                    isFirstTest = false;
                }
            }
            if(!isFirstTest && mEventType<22){
                mTotalNumCount = 0;
                // Example at 250 Hz: the window is counts 7500 to 15000 exclusive, i.e. up to 30 s
                // after the first alarm.
                if(mSegmentNumCount>mSampleRate *30 && mSegmentNumCount<mSampleRate *60){
                    if(hasSecondAlarm && !haseThirdAlarm && alarmLeveArray[1]<mSegmentEvent.getEventLevel()) {
                        haseThirdAlarm = true;
                        typeArray[2] = mSegmentEvent.getEventType();
                        segmentNumArray[2] = mSegmentNumCount;
                        mHandler.sendEmptyMessage(ConstValue.SAMPLE_ABNORMAL_DETECT);
                        isSend[0] = false;
                        isSegmentProgressing = true;
                        alarmLeveArray[2]= mSegmentEvent.getEventLevel();
                    } else if(!hasSecondAlarm && !haseThirdAlarm && alarmLeveArray[0]<mSegmentEvent.getEventLevel()) {
                        hasSecondAlarm = true;
                        typeArray[1] = mSegmentEvent.getEventType();
                        segmentNumArray[1] = mSegmentNumCount;
                        mHandler.sendEmptyMessage(ConstValue.SAMPLE_ABNORMAL_DETECT);
                        isSend[0] = false;
                        isSegmentProgressing = true;
                        alarmLeveArray[1]= mSegmentEvent.getEventLevel();
                    }
                }else {
                    mEventType = mSegmentEvent.getEventType();
                    typeArray[0] = mEventType;
                    mHandler.sendEmptyMessage(ConstValue.SAMPLE_ABNORMAL_DETECT);
                    isSend[0] = false;
                    isSegmentProgressing = true;
                    mSegmentNumCount = mSampleRate *30;
                    segmentNumArray[0] = mSegmentNumCount;
                    alarmLeveArray[0] = mSegmentEvent.getEventLevel();
                }
            }
        }

        // Raw samples are grouped into batches for drawing; the cumulative target mNumCalCount *
        // mNumberPoint * 2 minus the samples already used keeps fractional rates from drifting.
        // With mNumberPoint 2.3 the batches take 5, 5 and 4 samples, 14 in total against a target
        // of 13.8.
        mTempDrawData.add(data[0]);
        float pointsNeeded = mNumCalCount * mNumberPoint * 2 - mLastCalSumPoint;
        int tempDrawSize = mTempDrawData.size();
        if (tempDrawSize > 0 && tempDrawSize >= pointsNeeded) {
            mRealDrawData.addAll(MathUtil.getMaxMinValue(mTempDrawData));
            mLastCalSumPoint = mLastCalSumPoint + tempDrawSize;
            mNumCalCount++;
            // Both counters restart when a full sweep of (smallGridNum - 5) * 8 batches is done,
            // so the cumulative target cannot grow without bound.
            if (mNumCalCount >= (smallGridNum - 5) * 8) {
                mNumCalCount = 1;
                mLastCalSumPoint = 0;
            }
            mTempDrawData.clear();
        }


        // Decimated points are flushed once more than mRefreshDrawSize are waiting, and cleared
        // even in the background so no backlog piles up.
        if (mRealDrawData.size() > mRefreshDrawSize) {
            if (!isRunningOnBack)
                mRealDrawWave.drawToView(mRealDrawData);
            mRealDrawData.clear();
        }
        // While sampling, mTotalNumCount rises once per sample, so the heart rate label updates
        // about once per second; the obj flag carries the lead-off state to getHR.
        int oneSecondYieldPoint = mTotalNumCount % mSampleRate;
        if (oneSecondYieldPoint == 0) {
            Message message = mHandler.obtainMessage();
            message.obj = isLeadOff;
            message.what = ConstValue.SAMPLE_HR_UPDATE;
            mHandler.sendMessage(message);
            // Reset when not sampling or in long custody; in other custody types the count keeps
            // growing and also drives the hourly send further down.
            if (!isSampling || mCustodyType.equals(ConstValue.CUSTODY_TYPE_LONG)) mTotalNumCount = oneSecondYieldPoint;
        }
        mEcgPieceData.add(data[0]);
        int nowSize = mEcgPieceData.size();
        if (isSampling) {
            // The whole record stores the unfiltered sample, while the rolling piece above stores
            // the filtered one.
            mEcgWholeData.add(symData);
            mSegmentNumCount++;
            mAbnormalShowTime++;
            mTotalNumCount++;
            // 180 s after the last alarm banner the handler returns the banner to normal;
            // setAbnormalBack and setNormalBack also reset this counter.
            if (mAbnormalShowTime > mSampleRate * 180) {
                mHandler.sendEmptyMessage(ConstValue.SAMPLE_SEGMENT_EVENT_RESET);
                mAbnormalShowTime = 0;
            }
            if (isSegmentProgressing) {

                // A 4 s piece is saved mPieceLen/3 samples after each alarm. At 250 Hz that is 333
                // samples after the alarm, so the piece holds about 2.7 s before it and 1.3 s
                // after. Slot 0's piece is saved only when isFirstTest is false.
                if (mSegmentNumCount == (mSampleRate *30+mPieceLen / 3) && -1 != typeArray[0]) {
                    short[] abnormalPieces = MathUtil.convList2Arr(mEcgPieceData);
                    AbNormalRhythm piece = new AbNormalRhythm(null, typeArray[0], "", mDeviceAddress, new Date(), mUser.getId());
                    if(!isFirstTest)
                        mEcgMeasureAssist.savePiece(piece, abnormalPieces);
                } else if (hasSecondAlarm && mSegmentNumCount == (segmentNumArray[1]+mPieceLen / 3) && -1 != typeArray[1]) {
                    short[] abnormalPieces = MathUtil.convList2Arr(mEcgPieceData);
                    AbNormalRhythm piece = new AbNormalRhythm(null, typeArray[1], "", mDeviceAddress, new Date(), mUser.getId());
                    mEcgMeasureAssist.savePiece(piece, abnormalPieces);
                }else if (haseThirdAlarm && mSegmentNumCount == (segmentNumArray[2]+mPieceLen / 3) && -1 != typeArray[2]) {
                    short[] abnormalPieces = MathUtil.convList2Arr(mEcgPieceData);
                    AbNormalRhythm piece = new AbNormalRhythm(null, typeArray[2], "", mDeviceAddress, new Date(), mUser.getId());
                    mEcgMeasureAssist.savePiece(piece, abnormalPieces);
                }
                // Segment sends: slot 0 fires when the count reaches mSegmentLen; slot 1 or 2
                // fires mSegmentLen minus 30 s after its own alarm, so each segment ends the same
                // distance after its alarm. arg1 carries the slot index on to saveSegment or
                // resetAlarm.
                if (mSegmentNumCount == mSegmentLen) {
                    Message message = mHandler.obtainMessage();
                    message.arg1 = 0;
                    message.what = ConstValue.SAMPLE_ACTIVE_SEGMENT_SEND;
                    mHandler.sendMessage(message);
                }else if (hasSecondAlarm && (mSegmentNumCount - (segmentNumArray[1] - (mSampleRate *30))) == mSegmentLen) {
                    Message message = mHandler.obtainMessage();
                    message.arg1 = 1;
                    message.what = ConstValue.SAMPLE_ACTIVE_SEGMENT_SEND;
                    mHandler.sendMessage(message);
                }else if (haseThirdAlarm && (mSegmentNumCount - (segmentNumArray[2] - (mSampleRate *30))) == mSegmentLen) {
                    Message message = mHandler.obtainMessage();
                    message.arg1 = 2;
                    message.what = ConstValue.SAMPLE_ACTIVE_SEGMENT_SEND;
                    mHandler.sendMessage(message);
                }
            } else {
                // With no alarm open, a segment of type 0xFE is sent every hour of samples;
                // sendEmptyMessage leaves arg1 at 0, so the handler treats it as slot 0.
                if (mTotalNumCount > 0 && mTotalNumCount % mOneHourLen == 0) {
                    typeArray[0] = 0xFE;
                    isSegmentProgressing = true;
                    mHandler.sendEmptyMessage(ConstValue.SAMPLE_ACTIVE_SEGMENT_SEND);
                    mTotalNumCount = 0;
                    mSegmentNumCount = 0;
                }
            }
        }
        // The size is taken after adding, so a piece saved above always holds mPieceLen samples
        // before the oldest one is dropped.
        if (nowSize == mPieceLen) {
            mEcgPieceData.remove(0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.measure_toolbar_menu, menu);
        // The stored REMINDER_SET flag chooses which of the two reminder items is visible;
        // onOptionsItemSelected flips the flag and invalidateOptionsMenu rebuilds the menu here.
        isMute = PreferenceUtil.getInstance().getBooleanValue(ConstValue.REMINDER_SET);
        if (isMute) {
            menu.findItem(R.id.action_menu_reminder).setVisible(false);
            menu.findItem(R.id.action_menu_reminder_mute).setVisible(true);
        } else {
            menu.findItem(R.id.action_menu_reminder).setVisible(true);
            menu.findItem(R.id.action_menu_reminder_mute).setVisible(false);
        }
        menu.findItem(R.id.action_menu_turn_wave).setOnMenuItemClickListener(this);
        return true;
    }

    @Override
    protected int setLayoutResId() {
        return R.layout.fragment_ecg_measure;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_menu_reminder:
                // Choosing the visible reminder item mutes the beat sound, choosing the mute item
                // unmutes it; the flag is persisted so the next screen keeps it.
                isMute = true;
                PreferenceUtil.getInstance().defaultPersist(ConstValue.REMINDER_SET, isMute);
                invalidateOptionsMenu();
                break;
            case R.id.action_menu_reminder_mute:
                isMute = false;
                PreferenceUtil.getInstance().defaultPersist(ConstValue.REMINDER_SET, isMute);
                invalidateOptionsMenu();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onResume() {
        super.onResume();
        mToolbar.setTitle(mUser.getMPatientName());
        mToolbar.setNavigationIcon(R.drawable.left_button);
        // Forces the draw thread to redraw the grid on the next packet and lets drawing and beat
        // sounds resume after the screen returns.
        isBGDrawn = false;
        isRunningOnBack = false;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        super.onStop();
        // While stopped, samples are still processed and recorded, but drawing, RSSI icons and
        // beat sounds are skipped.
        isRunningOnBack = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mExamId = null;
        System.gc();
    }

    /**
     * Returns true as soon as four characteristics with the ECG data, command, step and
     * presentation UUIDs have been collected, remembering the command and battery ones directly;
     * null, empty or incomplete service lists give false.
     */
    private boolean displayGattServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return false;
        if (gattServices.size() == 0) return false;
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                UUID uuid = gattCharacteristic.getUuid();
                if (UuidAndBroadcastFilter.UUID_CHARACTERISTIC_ECG_DATA.equals(uuid)) {
                    mCharacteristicList.add(gattCharacteristic);
                } else if (UuidAndBroadcastFilter.UUID_CHARACTERISTIC_WRITEABLE_COMMAND.equals(uuid)) {
                    mCommandBLEGattCharacteristic = gattCharacteristic;
                    mCharacteristicList.add(gattCharacteristic);
                } else if (UuidAndBroadcastFilter.UUID_CHARACTERISTIC_STEP_DATA.equals(uuid)) {
                    mCharacteristicList.add(gattCharacteristic);
                } else if (UuidAndBroadcastFilter.UUID_CHARACTERISTIC_PRESENTATION.equals(uuid)) {
                    mBatteryBLEGattCharacteristic = gattCharacteristic;
                    mCharacteristicList.add(gattCharacteristic);
                }
                if (4 == mCharacteristicList.size()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 处理设备状态应答：第4字节bit0表示设备正在记录，bit1为0时需开启数据传输
     */
    private void progressState() {
        // what stays -1 for a manual start, so the message sent at the end falls into the
        // handler's default case and does nothing.
        Message msg = mHandler.obtainMessage();
        msg.what = -1;
        if (mStateData != null) {
            if (isManualStart) {
                // 判断是否到服务器注册唯一账号
                if (isRegister) createMonitorDialog();
                else startCustody();

            } else {
                msg.what = ConstValue.BLE_RESPONSE_RESULT;
                // Recording is reported on but the stored device type disagrees: the new state is
                // persisted and the screen is left, instead of continuing with stale information.
                if ((mStateData[4] & 1) != 0) {
                    if (mBleDeviceBean.getType() != ConstValue.TYPE_STATE_ON) {
                        CommonUtil.customToast(ECGMeasureActivity.this, getResources().getString(R.string.ecg_measure_device_state_changed), Toast.LENGTH_SHORT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);


                        mBleDeviceBean.setType(ConstValue.TYPE_STATE_ON);
                        PreferenceUtil.getInstance().persist(ConstValue.PERSIST_DEVICE, JsonUtil.toJson(mBleDeviceBean));
                        exitEcgMeasure();
                        return;
                    } else {

                        // A recording picked up from the device resumes as real-time long custody
                        // (type 4) when the stored record is marked paid.
                        mMirhythmRecord = mDbManager.queryRecord(ConstValue.RECORD_ID);
                        if (mMirhythmRecord != null) {
                            if (mMirhythmRecord.getIsPayed()) {
                                ConstValue.SAMPLE_TYPE = 4;
                                mCustodyType = ConstValue.CUSTODY_TYPE_REAL_TIME_LONG;

                            }
                        }
                        isSampling = true;
                        ConstValue.IS_RECORDING = true;
                    }
                } else {
                    isSampling = false;
                }
                // A closed transfer leads to mBLE_Trans_On being written; an open one goes
                // straight to BLE_TRANS_OPEN_OK handling.
                if ((mStateData[4] & 2) == 0) {
                    msg.arg1 = ConstValue.BLE_TRANS_NOT_OPEN;
                } else {
                    msg.arg1 = ConstValue.BLE_TRANS_OPEN_OK;
                }
            }
            mHandler.sendMessage(msg);
        }
    }

    private void createMonitorDialog() {
        if (!ClickUtil.isFastDoubleClick()) {
            // The popup starts at the stored sampling-time index; the chosen type and that index
            // go to checkUpLoadStatus.
            final int currentIndex = PreferenceUtil.getInstance().getSamplingTimes();
            CustomPopWin window = new CustomPopWin(this, currentIndex, new CustomPopWin.OnChooseTimeTypeListenter() {
                @Override
                public void ChooseTimeTypeListenter(int chooseTimeType) {
                    checkUpLoadStatus(chooseTimeType, currentIndex);
                }
            });
            window.showAtScreenBottom(mECGSurfaceView);
        }
    }

    private int uploadUserTimes;

    /**
     * Starts the timer once the user is uploaded; otherwise, with a network, it uploads again and
     * re-checks, stopping with a failure toast after uploadUserTimes reaches 2. The counter is not
     * reset here, so a later call uploads once more and then shows the toast without re-checking.
     */
    private void checkUpLoadStatus(final int chooseTimeType,final int currentIndex) {

        if (mIsUpUser) {
            startTimer(chooseTimeType,currentIndex);
        } else {
            if(new ConnectionUtil(this).isNetworkConnected()) {
                try {
                    mWsOperateAssist.uploadUser(mUser, new IUpLoadUserListener() {
                        @Override
                        public void success() {
                            mIsUpUser = true;
                        }

                        @Override
                        public void fail() {
                            mIsUpUser = false;
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    uploadUserTimes++;
                    if (uploadUserTimes < 2) {
                        checkUpLoadStatus(chooseTimeType,currentIndex);
                    } else {
                        CommonUtil.customToast(ECGMeasureActivity.this, getString(R.string.start_custody_fail), Toast.LENGTH_SHORT, Gravity.CENTER);
                    }
                }
            }else {
                CommonUtil.customToast(ECGMeasureActivity.this, getString(R.string.start_custody_fail), Toast.LENGTH_SHORT, Gravity.CENTER);
            }
        }
    }

    private void startTimer(final int chooseTimeType, int currentIndex) {
        // The choice is stored in the static SAMPLE_TYPE, which dataNotified, the click handler
        // and exitEcgMeasure read.
        ConstValue.SAMPLE_TYPE = chooseTimeType;
        long timeProgress = 0;
        switch (chooseTimeType) {
            case 2:
                isTest = true;
                pointCount = 0;
                tempByteArrayList.clear();
                // Duration in ms is the chosen minutes times 60000 plus 1000; an entry of "30"
                // gives 1,801,000 ms. The raw-packet buffers are reset and a new file path created
                // before custody starts.
                timeProgress = (Integer.parseInt(ConstValue.SAMPLING_TIMES_ARRY[currentIndex])*60*1000)+1000;
                mCustodyType = ConstValue.CUSTODY_TYPE_LONG;
                mSpFilePath = FileUtil.createSPFilePath();
                startCustody();
                ConstValue.INF_VALUE[15] = "AUTO";
                break;
            // Types 3 and 4 return without a timer: 3 starts long custody directly, 4 goes through
            // the payment choice.
            case 3:
                mCustodyType = ConstValue.CUSTODY_TYPE_LONG;
                startCustody();
                return;
            case 4:
                setUnEnabled(R.string.sampling_start_ing);
                mCustodyType = ConstValue.CUSTODY_TYPE_REAL_TIME_LONG;
                setEnabled();
                mEcgMeasureAssist.showPayType();
                ConstValue.INF_VALUE[15] = "MANU";
                return;
            default:
                break;
        }
        mTimer = new Timer();
        // When the time is up, the buffered data is written by stopTimer and the handler sends
        // mBLE_Record_Off through HANDLER_WS_CANCEL_OPERATOR_SUCCESS.
        TimerTask mtimerTask = new TimerTask() {
            @Override
            public void run() {
                stopTimer();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_CANCEL_OPERATOR_SUCCESS);
                    }
                });
            }
        };

        mTimer.schedule(mtimerTask, timeProgress);
    }


    /**
     * Fills INF_VALUE fields 4, 13, 14, 16 and 17 from the record and the packet count, so
     * mMirhythmRecord must already be loaded or saved. The duration is pointCount / SAMPLE_RATES
     * seconds, e.g. 30000 points at 250 give 120 s.
     */
    private void stopTimer() {

        ConstValue.INF_VALUE[16] = DateTools.getDate(null);
        ConstValue.INF_VALUE[17] = DateAndTimeUtil.secToTime(pointCount/ ConstValue.SAMPLE_RATES);
        String mac = mMirhythmRecord.getMDeviceId().replace(":","");
        ConstValue.INF_VALUE[4] = mac ;
        ConstValue.INF_VALUE[13] = mMirhythmRecord.getMRecordDate();
        ConstValue.INF_VALUE[14] = mMirhythmRecord.getMRecordTime();

        // Both writes run on io-scheduler workers and stopTimer returns without waiting for
        // either; the buffer is cleared after its packets have been written.
        Observable.just(tempByteArrayList).subscribeOn(Schedulers.io()).subscribe(new Action1<List<byte[]>>() {
            @Override
            public void call(List<byte[]> bytes) {
                try {
                    try {
                        for (int i = 0; i < bytes.size(); i++) {
                            byte[] dataBytes = bytes.get(i);
                            FileUtil.writeByteToFile(dataBytes, mSpFilePath);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } finally {
                    tempByteArrayList.clear();
                }
            }
        });
        Observable.just(mSpFilePath).subscribeOn(Schedulers.io()).subscribe(new Action1<String>() {
            @Override
            public void call(String spPath) {
                FileUtil.writeInfFile(spPath);
            }
        });
        if(mTimer!=null){
            mTimer.cancel();
            mTimer = null;
        }
    }
    /**
     * 取得硬件设备已记录心电的时长
     */
    private void initAutoSamplingState() {
        // Bytes 5 to 8 of the state reply give the number of samples the device has already
        // recorded; divided by the rate they become seconds, which SAMPLE_TIME_SHOW adds to the
        // local count. The local record is cleared so counting starts again from zero.
        byte[] sampleBytes = new byte[]{mStateData[5], mStateData[6], mStateData[7], mStateData[8]};
        mCurrentDeviceSampleTime = MathUtil.bytes2Int(sampleBytes) / mSampleRate;
        mEcgWholeData.clear();

    }

    /**
     * Starts sampling locally and saves the case record with the current type, file path, prepay
     * id and device id; a segment is marked as open with event type -1 unless one already is.
     */
    public void initManualSamplingState() {
        isSampling = true;
        setSampleState(isSampling);

        mMirhythmRecord = mEcgMeasureAssist.saveToDB(mFileCaseModel, ConstValue.SAMPLE_TYPE, mSpFilePath, mPrepayid, mMRealDeviceId);
        if (!isSegmentProgressing) {
            isSegmentProgressing = true;
            mEventType = -1;
        }
    }

    /**
     * The host comes from mFtpInfoBean, so HANDLER_WS_GETWSINFO_OPERATOR_SUCCESS must have run
     * first; the port arrives with HANDLER_WS_GET_PORT_SUCCESS, and a socket that is already
     * connected is left as it is.
     */
    private void initSocket(int port) {
        SocketConnection.getInstance().addService(mBluetoothLeService).setAddress(mFtpInfoBean.getFtpip(), port);
        if (!SocketConnection.getInstance().isConnected()) {
            SocketConnection.getInstance().connect();
        }
    }


    private void stopSocket() {
        SocketConnection.getInstance().stop();
    }

    /**
     * Writes whatever mCommands holds, so callers set mCommands first; when the command
     * characteristic was not remembered during discovery it is looked up in mCharacteristicList.
     */
    private void writeCommands() {
        if (null == mCommandBLEGattCharacteristic) {
            for (BluetoothGattCharacteristic characteristic : mCharacteristicList) {
                if (characteristic.getUuid().equals(UuidAndBroadcastFilter.UUID_CHARACTERISTIC_WRITEABLE_COMMAND)) {
                    mCommandBLEGattCharacteristic = characteristic;
                    break;
                }
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                mCommandBLEGattCharacteristic.setValue(mCommands);
                if (null != mBluetoothLeService) {
                    // Writes are synchronized on the service object so two callers cannot
                    // interleave value setting and writing on it.
                    synchronized (mBluetoothLeService) {
                        mBluetoothLeService.writeCharacteristic(mCommandBLEGattCharacteristic);
                    }
                }
            }
        }).run();

    }

    /**
     * 设置ECG特征通知
     */
    private void setNotifyCharas() {
        // Only the command, ECG data and step characteristics get notifications; the battery
        // characteristic is read on demand instead. Completion is reported as
        // ACTION_GATT_NOTIFICATION_SET.
        Queue<BluetoothGattCharacteristic> characteristicQueue = new LinkedList<>();
        for (BluetoothGattCharacteristic characteristic : mCharacteristicList) {
            if (characteristic.getUuid().equals(UuidAndBroadcastFilter.UUID_CHARACTERISTIC_WRITEABLE_COMMAND))
                characteristicQueue.add(characteristic);
            else if (characteristic.getUuid().equals(UuidAndBroadcastFilter.UUID_CHARACTERISTIC_ECG_DATA))
                characteristicQueue.add(characteristic);
            else if (characteristic.getUuid().equals(UuidAndBroadcastFilter.UUID_CHARACTERISTIC_STEP_DATA))
                characteristicQueue.add(characteristic);
        }
        mBluetoothLeService.setCharacteristicNotifications(characteristicQueue, true);
    }

    /**
     * 取得服务信息后的初始化处理
     */
    private void initPaidWSInfo() {
        // Real-time long custody also needs a socket: the exam id is stored and a port is
        // requested, which leads to initSocket.
        if (mCustodyType.equals(ConstValue.CUSTODY_TYPE_REAL_TIME_LONG)) {
            mFileCaseModel.setExamId(mExamId);
            mWsOperateAssist.getSocketPortRX(mExamId);
        }
        // A manual start continues with the user-sign command, whose BLE_USER_SIGN_OK reply
        // triggers record-on; a resumed recording only refreshes the sampling state.
        if (isManualStart) {
            mCommands = Commands.userSignCommand(mFileCaseModel);
            writeCommands();
            isManualStart = false;
        } else {
            setSampleState(isSampling);
        }

        if (isRegister) {
            if (isManualStart) {
                if (!mCustodyType.equals(mSelectedBottomMenuItem.getCustodyType())) {
                    CommonUtil.customToast(ECGMeasureActivity.this, resetBottomSelectedItem() + getString(R.string.custody_type_reset), Toast.LENGTH_SHORT, Gravity.BOTTOM);
                }
            } else {
                resetBottomSelectedItem();
            }
        }

    }

    /**
     * Selects menu item 1 for real-time segment custody and item 2 for anything else, returning
     * its name for the toast text.
     */
    private String resetBottomSelectedItem() {
        BottomMenuItem newItem;
        if (mCustodyType.equals(ConstValue.CUSTODY_TYPE_REAL_TIME_SEGMENT_LONG)) {
            newItem = mEcgMeasureAssist.initSelectedItem(1);
        } else {
            newItem = mEcgMeasureAssist.initSelectedItem(2);
        }
        return newItem.getCustodyName();
    }

    /**
     * 开启监护
     */
    private void startCustody() {
        // Diagnosis is re-initialised and stored abnormal pieces deleted, so each custody starts
        // with a clean detection state.
        RTECG.initDiagnose(mSampleRate, (float) ConstValue.ACCURACY_DATA, (short) 1);
        mEcgMeasureAssist.deleteAbnormals();
        typeArray[0] = 0xFE;
        mTotalNumCount = 0;
        // isFirstSave makes the first segment message after a start only reset the counters in
        // resetAlarm instead of clearing an alarm slot.
        isFirstSave = true;
        setUnEnabled(R.string.sampling_start_ing);
        if (isRegister) {
            mSelectedBottomMenuItem = mEcgMeasureAssist.getSelectedItem();
            // Long custody goes straight to the user-sign command; other types first ask the web
            // service for custody info, answered by HANDLER_WS_SUCCESS_CUSTODY_INFO. Registered
            // users are looked up by the record's real device id, so mMirhythmRecord must be set
            // on that path.
            if (mCustodyType.equals(ConstValue.CUSTODY_TYPE_LONG)) {
                mCommands = Commands.userSignCommand(mFileCaseModel);
                writeCommands();
                isManualStart = false;
            } else {
                mWsOperateAssist.getCustodyInfoRX(mUser.getMPatientName(), mMirhythmRecord.getMRealDeviceId());
            }
        } else {

            // Unregistered users take the custody type from the exam type stored with the login
            // code.
            mServiceCodeType = String.valueOf(PreferenceUtil.getInstance().getLoginCodeExamType());

            if (mServiceCodeType.equals(ConstValue.CUSTODY_TYPE_LONG)) {
                mCommands = Commands.userSignCommand(mFileCaseModel);
                writeCommands();
                isManualStart = false;
            } else {
                mWsOperateAssist.getCustodyInfoRX(mUser.getMPatientName(), mDeviceAddress);
            }
        }


    }

    /**
     * 关闭监护
     */
    private void stopCustody() {
        // Detection returns to its start state and record-off is sent; BLE_RECORD_CLOSE_OK then
        // turns sampling off.
        mEventType = 0xFE;
        mFileCaseModel.setEventType(mEventType);
        isFirstTest = true;
        setUnEnabled(R.string.sampling_stop_ing);
        mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_CANCEL_OPERATOR_SUCCESS);
    }

    /**
     * 在报警状态
     */
    private void setAbnormalBack() {
        mAbnormalShowTime = 0;
        // setText animates the switch to the alarm text, while setNormalBack uses setCurrentText
        // to change without animation.
        mWarnTextSwitcher.setText(getResources().getString(R.string.ecg_measure_abnormal));
        mListMenu.setImageResource(R.drawable.ic_selector_not_read_view_list);
        mWarnLL.setBackgroundColor(getResources().getColor(R.color.red_normal));
    }

    /**
     * 在正常状态
     */
    public void setNormalBack() {
        mAbnormalShowTime = 0;
        mListMenu.setImageResource(R.drawable.ic_selector_view_list);
        mWarnLL.setBackgroundColor(getResources().getColor(R.color.color_blue));
        mWarnTextSwitcher.setCurrentText(getResources().getString(R.string.ecg_measure_normal));
    }

    /**
     * Clears the alarm slot first, so mFileCaseModel already carries that slot's event type when
     * the file is written. A worker thread then waits for enough data, saves the most recent
     * segment and uploads every collected segment file.
     */
    private void saveSegment(final int i) {
        resetAlarm(i);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // 等待至少积累60秒数据，取最近60秒
                int start = -1;
                int end = 0;
                // Polls every 500 ms until SAMPLE_ABNORMAL_SEGMENT_SIZE seconds are recorded,
                // giving up if sampling stops. With 60 s at 250 Hz, 12000 samples give start
                // -3000, so it keeps waiting until 15000 exist.
                while (start < 0) {
                    if (!isSampling) return;
                    SystemClock.sleep(500);
                    end = mEcgWholeData.size();
                    start = end - mSampleRate * ConstValue.SAMPLE_ABNORMAL_SEGMENT_SIZE;
                }
                List<Short> tempData = new ArrayList<>();
                // Copies under the list's own lock, which is the lock a
                // Collections.synchronizedList uses, so appends from the draw thread wait until
                // the copy is done.
                synchronized (mEcgWholeData) {
                    for (; start < end && start < mEcgWholeData.size(); start++) {
                        tempData.add(mEcgWholeData.get(start));
                    }
                }
                mFileCaseModel.setmData(MathUtil.convList2Arr(tempData));
                String filePath;
                try {
                    filePath = mEcgMeasureAssist.saveSegmentFile(mFileCaseModel);
                    // Paths are kept once; the whole list is passed to uploadFiles each time and
                    // is emptied only by resetAbnormalSendArgs.
                    if (!mCaseSegments.contains(filePath))
                        mCaseSegments.add(filePath);
                } catch (IOException e1) {
                    e1.printStackTrace();
                } catch (OutOfSDSizeException e2) {
                    e2.printStackTrace();
                }
                if (mCaseSegments.size() > 0) {
                    isUploading = true;
                    try {
                        mWsOperateAssist.uploadFiles(mCaseSegments, mFtpInfoBean);
                    } catch (IOException e) {
                        isUploading = false;
                        e.printStackTrace();
                    }
                    // Blocks this worker until the handler clears isUploading on
                    // HANDLER_FTP_UPLOAD_FAIL or HANDLER_FTP_UPLOAD_FINISH.
                    while (isUploading) {
                        SystemClock.sleep(1000);
                    }
                }
            }
        };
        new Thread(runnable).start();

    }

    private void resetAlarm(int i) {
        // Clearing slot 0 ends the open segment only when no later slot is pending; clearing slot
        // 1 re-allows a first alarm unless slot 2 is still open; clearing slot 2 reopens detection
        // fully.
        if(!isFirstSave) {
            switch(i){
                case 0:
                    mFileCaseModel.setEventType((short) typeArray[i]);
                    typeArray[i] = -1;
                    segmentNumArray[i] = 0;
                    alarmLeveArray[i] = 0;
                    isFirstTest = false;
                    if(!haseThirdAlarm && !hasSecondAlarm)isSegmentProgressing = false;
                    break;
                case 1:
                    mFileCaseModel.setEventType((short) typeArray[i]);
                    typeArray[i] = -1;
                    segmentNumArray[i] = 0;
                    alarmLeveArray[i] = 0;
                    if(!haseThirdAlarm) {
                        isFirstTest = true;
                        isSegmentProgressing = false;
                    }
                    hasSecondAlarm = false;
                    break;
                case 2:
                    mFileCaseModel.setEventType((short) typeArray[i]);
                    typeArray[i] = -1;
                    segmentNumArray[i] = 0;
                    alarmLeveArray[i] = 0;
                    haseThirdAlarm = false;
                    isFirstTest = true;
                    isSegmentProgressing     = false;
                    break;
            }
        }else {
            // First call after startCustody: counters reset without touching any alarm slot.
            isFirstSave = false;
            mTotalNumCount = 0;
            isSegmentProgressing = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is ignored while the connecting overlay is visible and always consumed, so leaving
        // the screen only happens through exitEcgMeasure.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (null != mConnectingBar && mConnectingBar.getVisibility() != View.VISIBLE) {
                // 退出当前页面 要关闭蓝牙连接
                exitEcgMeasure();
            }
        }
        return true;
    }

    /**
     * Leaving while sampling is refused for timed recordings (types 1 and 2) and paid real-time
     * custody (type 4); other registered types ask for confirmation, and unregistered users may
     * leave only when no socket is connected.
     */
    private void exitEcgMeasure() {
        if (!ClickUtil.isFastDoubleClick()) {
            if (isSampling) {
                if (isRegister) {
                    if (ConstValue.SAMPLE_TYPE == 1 || ConstValue.SAMPLE_TYPE == 2) {
                        CommonUtil.customToast(ECGMeasureActivity.this, "正在监护中！", Toast.LENGTH_SHORT, Gravity.CENTER);
                    } else if (ConstValue.SAMPLE_TYPE == 4) {
                        CommonUtil.customToast(ECGMeasureActivity.this, getString(R.string.please_stop_custody), Toast.LENGTH_SHORT, Gravity.CENTER);
                    } else {
                        createDialog(R.string.dialog_message_exit_ecgmeasure);
                    }
                } else {
                    if (SocketConnection.getInstance().isConnected()) {
                        CommonUtil.customToast(ECGMeasureActivity.this, getString(R.string.please_stop_custody), Toast.LENGTH_SHORT, Gravity.CENTER);
                    } else {
                        doActivityExit();
                    }
                }
            } else {
                doActivityExit();
            }
        }
    }

    private void doActivityExit() {
        // While reading with no socket, transfer-off is written first and BLE_TRANS_CLOSE_OK
        // finishes the exit; otherwise the link is dropped directly.
        if (isReadingECG) {
            if (!SocketConnection.getInstance().isConnected()) {
                mCommands = Commands.mBLE_Trans_Off;
                writeCommands();
            } else {
                isReadingECG = false;
                disConnected();
            }
        } else {
            isReadingECG = false;
            disConnected();
        }
    }

    /**
     * When connected, disConnect clears isConnected and the following disconnect broadcast calls
     * exit; otherwise exit runs at once.
     */
    private void disConnected() {
        if (isConnected) disConnect();
        else exit();
    }

    /**
     * Releases the drawing bitmap, watcher, binding, receiver, buffered data and timers, then
     * finishes. The unbind and unregister share one try, so an IllegalArgumentException from
     * either is only logged.
     */
    private void exit() {
        isBound = false;
        isRunningOnBack = false;
        if (null != mRealDrawWave) {
            mRealDrawWave.recycleBgBitmap();
        }
        if (mBluetoothLeService != null) {
            mBluetoothLeService.removeWatcher(this);
            mBluetoothLeService = null;
        }
        try {
            unbindService(mServiceConnection);
            unregisterReceiver(mGattUpdateReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        mEcgWholeData.clear();
        // Nulled so onKeyDown's null check ignores back presses during shutdown.
        mConnectingBar = null;
        if (null != mSampleTimer) {
            mSampleTimer.cancel();
            mSampleTimer = null;
        }
        LogUtil.print("LogUtil-measure-ECGMeasureActivity.this.finish()","2");
        ECGMeasureActivity.this.finish();
    }

    private void createDialog(final int msgId) {
        // Only one dialog is shown at a time; both buttons clear mCustomDialog so the next request
        // can create a new one. The message id also selects the positive action.
        if (null == mCustomDialog) {
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            builder.setMessage(msgId);
            builder.setTitle(R.string.dialog_title_alert);
            builder.setPositiveButton(R.string.dialog_ok_btn, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mCustomDialog = null;

                    if (msgId == R.string.dialog_message_sampling_cancel) {
                        stopCustody();

                    } else if (msgId == R.string.dialog_message_exit_ecgmeasure) {
                        if (SocketConnection.getInstance().isConnected()) {
                            // With a socket still connected, the service is asked to show a
                            // notification with the elapsed time before the screen is left.
                            mBluetoothLeService.showNotification(mCurrentSampleTime, mBleDeviceBean, mUser.getId(), mUser.getMPatientName());
                        }
                        doActivityExit();
                        isSampling = false;
                    } else if (msgId == R.string.dialog_message_cover_record) {
                        startCustody();

                    } else if (msgId == R.string.net_realtime_custody_or_not) {
                        mCustodyType = mSelectedBottomMenuItem.getCustodyType();
                        setEnabled();
                        mEcgMeasureAssist.showPayType();
                    }
                }
            });

            // The low-battery dialog has no cancel button, only the OK button.
            if (msgId != R.string.sample_device_battary_low_level)
                builder.setNegativeButton(R.string.dialog_cancel_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mCustomDialog = null;
                        if (msgId == R.string.net_realtime_custody_or_not) {
                            isManualStart = false;
                            setEnabled();
                        }
                    }
                });
            mCustomDialog = builder.create();
            mCustomDialog.show();
        }
    }

    /**
     * The pay type comes as the chosen image resource; only the WXPayUtil path is handled, and the
     * 1000 passed here is the what value that the handler's case 1000 reads as a PayJsonResult.
     */
    public void toPay(int payTypeImgResId) {
        if (R.drawable.wx_pay_logo == payTypeImgResId) {
            if (mWXPayUtil == null) mWXPayUtil = new WXPayUtil(mHandler, this);
            if (mWXPayUtil.isWXInstalled()) {
                mWXPayUtil.toGetPrepayId("2", 1000);
                CommonUtil.customToast(ECGMeasureActivity.this, getResources().getString(R.string.get_prepay_id_ing), Toast.LENGTH_LONG, Gravity.CENTER);
            } else {
                CommonUtil.customToast(ECGMeasureActivity.this, getResources().getString(R.string.wx_not_installed), Toast.LENGTH_LONG, Gravity.CENTER);
                setEnabled();
            }
        } else {
            CommonUtil.customSnackbar(mSampleButton, getResources().getString(R.string.no_pay_type));
            setEnabled();
        }
    }

    /**
     * Central state change after the device state is known: starts or stops the timer and UI,
     * binds user and device, starts packet buffering by setting isReadingECG, ends any reconnect,
     * starts the battery and RSSI reads, re-enables the screen and starts the draw thread once.
     */
    private void setSampleState(boolean isSampling) {
        LogUtil.print("LogUtil-measure-SampleState-success", "" + isSampling);

        if (isSampling) {
            startSamplingTimer();
            startSamplingUI();
            mBleDeviceBean.setType(ConstValue.TYPE_STATE_ON);
        } else {
            // Leaving real-time long custody also closes the socket.
            if (mCustodyType.equals(ConstValue.CUSTODY_TYPE_REAL_TIME_LONG) && SocketConnection.getInstance().isConnected()) {
                stopSocket();
            }
            stopSampling();
            mBleDeviceBean.setType(ConstValue.TYPE_STATE_OFF);
        }

        mEcgMeasureAssist.bindUserAndDevice(mBleDeviceBean, mUser);
        setNormalBack();
        isReadingECG = true;
        isReconnect = false;
        setBatteryRead();
        setEnabled();

        if (!isDrawThreadStarted) {
            startDrawThread();
            isDrawThreadStarted = true;
        }
    }

    /**
     * A level of 20 or less turns the text red; the first low reading shows a dialog without a
     * cancel button, later ones only a toast.
     */
    private void updateBattery(int batteryLevel) {

        String battery = "电量" + ":" + batteryLevel + ConstValue.PER_CENT;
        if (batteryLevel <= 20) {
            mDeviceBattery.setTextColor(getResources().getColor(R.color.red_normal));
            if (!isBatteryNotified) {
                createDialog(R.string.sample_device_battary_low_level);
                isBatteryNotified = true;
            } else {
                CommonUtil.customToast(ECGMeasureActivity.this, getResources().getString(R.string.sample_device_battary_low_level), Toast.LENGTH_SHORT, Gravity.CENTER);
            }
        }
        mDeviceBattery.setText(battery);
        mDeviceBatteryLevel.setImageResource(mEcgMeasureAssist.getBatteryResId(batteryLevel));
    }

    /**
     * Looks the battery characteristic up again if discovery did not keep it; the battery and RSSI
     * results come back through the receiver's broadcasts.
     */
    private void setBatteryRead() {
        if (null == mBatteryBLEGattCharacteristic) {
            for (BluetoothGattCharacteristic characteristic : mCharacteristicList) {
                if (characteristic.getUuid().equals(UuidAndBroadcastFilter.UUID_CHARACTERISTIC_PRESENTATION)) {
                    mBatteryBLEGattCharacteristic = characteristic;
                    break;
                }
            }
        }
        if (null != mBluetoothLeService) {
            mBluetoothLeService.readCharacteristic(mBatteryBLEGattCharacteristic);
            mBluetoothLeService.readRemoteRssi();
        }
    }

    private void updateStep(int step) {
        // Calories use the stored weight and height, the step count and the elapsed seconds; the
        // body state is updated before the values are zeroed for display when not sampling.
        double calorie = RTECG.getCalorieForData(mFileCaseModel.getmWeight(), (int) mFileCaseModel.getmHeight(), step, mCurrentSampleTime);
        updateBodyState(calorie);
        String calorieStepInfo = "";
        if (!isSampling) {
            calorie = 0;
            step = 0;
        }
        calorieStepInfo = step + getString(R.string.calories_step_info_step) + calorie + getString(R.string.calories_step_info_cal);
        mCalorieStepInfo.setText(calorieStepInfo);
    }

    private void updateBodyState(double calorie) {
        int resBgId;
        int resImgId;
        // An increase of more than 0.0001 switches to the red running state; no increase switches
        // back to blue. mPreBackground ensures the transition plays only when the state actually
        // changes.
        if ((calorie - mPreCalories) > 0.0001f) {
            if (mPreBackground != R.color.red_normal) {
                resBgId = R.color.red_normal;
                resImgId = R.drawable.run_frame_drawable;
                mEcgMeasureAssist.startStepBackAnim(mPreBackground, resBgId, mBodyState, resImgId);
                mPreBackground = resBgId;
                ((AnimationDrawable) mBodyState.getDrawable()).start();
            }
        } else {
            if (mPreBackground != R.color.color_blue) {
                resBgId = R.color.color_blue;
                resImgId = R.drawable.ic_body_state_static;
                mEcgMeasureAssist.startStepBackAnim(mPreBackground, resBgId, mBodyState, resImgId);
                mPreBackground = resBgId;
            }
        }
        mPreCalories = calorie;
    }

    /**
     * Consumer for mAlgorithmData: it sleeps 10 ms when the queue is empty and ends when neither
     * reading nor reconnecting. Every sample and all drawECGWave state is processed on this one
     * thread.
     */
    private void startDrawThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mRefreshDrawSize = MathUtil.getRefreshInterval(mSpeed);
                while (isReadingECG || isReconnect) {
                    byte[] data = mAlgorithmData.poll();
                    if (null == data) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    // The grid is drawn once per resume, since onResume clears isBGDrawn.
                    if (!isBGDrawn) {
                        mRealDrawWave.reDrawBackground();
                        isBGDrawn = true;
                    }
                    // A non-zero byte 6 marks the whole packet as lead-off, and each decoded
                    // sample of it is passed on with that flag.
                    boolean isLeadOff = (data[6] != 0);
                    List<Short> realTimeData = DataProgress.toECGWaveData(data);
                    for (int i = 0; i < realTimeData.size(); i++) {
                        drawECGWave(realTimeData.get(i), isLeadOff);
                    }
                }
            }
        }).start();
    }

    @Override
    public void onDFragmentDismiss(Intent intent) {
        // A confirmed pay choice starts payment; a cancelled choice or an unknown dialog
        // re-enables the screen; a bottom menu choice only refreshes mSelectedBottomMenuItem.
        switch (intent.getIntExtra(ConstValue.DIALOG_FRAGMENT_DISMISS, 0)) {
            case ConstValue.PAY_CHOOSE_DISMISS:
                boolean isConfirmed = intent.getBooleanExtra(ConstValue.DIALOG_FRAGMENT_CONFIRMED, false);
                if (isConfirmed) {
                    int payTypeImgResId = intent.getIntExtra(ConstValue.PAY_TYPE, -1);
                    toPay(payTypeImgResId);
                } else {
                    setEnabled();
                }
                break;
            case ConstValue.BOTTOM_MENU_SELECTED_DISMISS:
                mSelectedBottomMenuItem = mEcgMeasureAssist.getSelectedItem();
                LogUtil.print("LogUtil-measure-SelectedBottomMenuItem", "" + mSelectedBottomMenuItem.getCustodyName());
                break;
            default:
                setEnabled();
                break;

        }

    }

    /**
     * Runs on the main thread and carries both UI updates and the device and web service state
     * machine; messages from broadcasts, timers and the draw thread all arrive here.
     */
    @SuppressLint("HandlerLeak")
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ConstValue.SAMPLE_SERVICE_BINDED:
                    // Second phase of connecting: with the service bound, either start reading the
                    // state of an existing link or initialise and connect; before binding it binds
                    // first.
                    if (isBound) {
                        if (isConnected) {
                            startDrawThread();
                            mHandler.sendEmptyMessage(ConstValue.BLE_GET_DEVICE_STATE);
                        } else {
                            if (mBluetoothLeService.initialize()) {
                                mBluetoothLeService.connect(mDeviceAddress);
                            } else {
                                LogUtil.print("LogUtil-measure-mBluetoothLeService.initialize", "fail");
                                mHandler.sendEmptyMessage(ConstValue.SAMPLE_BLE_INIT_FAIL);
                            }
                        }
                    } else {
                        bindServices();
                    }
                    break;
                case ConstValue.BLE_CHARACTER_FOUNDED:
                    setNotifyCharas();
                    break;
                case ConstValue.SAMPLE_TIME_SHOW:
                    if (isSampling) {
                        // Elapsed time in seconds is local samples divided by the rate plus the
                        // device's earlier recording time, e.g. 7500 samples at 250 Hz plus 120 s
                        // gives 150 s. The sample timer sends this every 40 ms.
                        mCurrentSampleTime = mEcgWholeData.size() / mSampleRate;
                        mCurrentSampleTime = mCurrentSampleTime + mCurrentDeviceSampleTime;
                        updateSampleProgress();
                    }
                    break;
                case ConstValue.BLE_GET_DEVICE_STATE:
                    mCommands = Commands.mBLE_QueryState;
                    writeCommands();
                    break;
                case ConstValue.BLE_RESPONSE_RESULT:
                    // arg1 is the reply type from DataProgress.progressCommands; each case writes
                    // the next command or changes state.
                    switch (msg.arg1) {
                        case ConstValue.BLE_QUERY_STATE:
                            mStateData = (byte[]) msg.obj;
                            progressState();
                            break;
                        case ConstValue.BLE_USER_SIGN_OK:
                            mCommands = Commands.recordOnCommand(mFileCaseModel);
                            writeCommands();
                            break;
                        case ConstValue.BLE_RECORD_OPEN_OK:
                            mEcgMeasureAssist.deleteAbnormal();
                            ConstValue.IS_RECORDING = true;
                            if(ConstValue.SAMPLE_TYPE == 4){
                                if (isPaySuccess) {
                                    isPaySuccess = false;
                                }
                            }
                            break;
                        case ConstValue.BLE_RECORD_CLOSE_OK:
                            mBleDeviceBean.setType(ConstValue.TYPE_STATE_OFF);
                            mEcgMeasureAssist.deleteAbnormals();
                            isSampling = false;
                            setSampleState(isSampling);
                            ConstValue.IS_RECORDING = false;
                            break;
                        case ConstValue.BLE_TRANS_CLOSE_OK:
                            isReadingECG = false;
                            stopSocket();
                            disConnected();
                            break;
                        // Rewrites the same mCommands up to RE_TRY_TIMES times; the return skips
                        // the retry reset at the end, which every other reply reaches.
                        case ConstValue.BLE_RESPONSE_FAIL:
                            if (reTryTimes < RE_TRY_TIMES) {
                                writeCommands();
                                reTryTimes++;
                            } else {
                                reTryTimes = 0;
                                CommonUtil.customSnackbar(mSampleButton, getResources().getString(R.string.error_ble_device_start_fail));
                                isSampling = false;
                                setSampleState(isSampling);
                            }
                            return;
                        // Transfer is confirmed: the connect timeout stops and the activity
                        // becomes the packet watcher. A recording already on the device picks up
                        // its elapsed time and custody info; otherwise sampling is shown as off.
                        case ConstValue.BLE_TRANS_OPEN_OK:
                            stopConnectTimer();
                            if (isSampling) {
                                initAutoSamplingState();
                                if (isRegister) {
                                    mWsOperateAssist.getCustodyInfoRX(mUser.getMPatientName(), mMirhythmRecord.getMRealDeviceId());
                                } else {
                                    mWsOperateAssist.getCustodyInfoRX(mUser.getMPatientName(), mDeviceAddress);
                                }
                            } else {
                                setSampleState(isSampling);
                            }
                            mBluetoothLeService.addWatcher(ECGMeasureActivity.this);

                            break;
                        case ConstValue.BLE_TRANS_NOT_OPEN:
                            mCommands = Commands.mBLE_Trans_On;
                            writeCommands();
                            break;
                        default:
                            break;
                    }
                    reTryTimes = 0;
                    break;
                case ConstValue.SAMPLE_DEVICE_BATTARY_SHOW:
                    updateBattery(msg.arg1);
                    break;
                case ConstValue.SAMPLE_STEP_COUNTS_SHOW:
                    updateStep(msg.arg1);
                    break;
                case ConstValue.SAMPLE_ABNORMAL_DETECT:
                    setAbnormalBack();
                    break;
                case ConstValue.SAMPLE_ACTIVE_SEGMENT_SEND:
                    // Real-time custody types save and upload a segment for the slot in arg1;
                    // other types only clear the slot.
                    if (mCustodyType.equals(ConstValue.CUSTODY_TYPE_REAL_TIME_SEGMENT_LONG) || mCustodyType.equals(ConstValue.CUSTODY_TYPE_REAL_TIME_LONG)) {
                        if (mEcgWholeData.size() > 0 && isSampling && isSegmentProgressing) {
                            saveSegment(msg.arg1);
                        }
                    } else {
                        if (mEcgWholeData.size() > 0 && isSampling) {
                            resetAlarm(msg.arg1);
                        }
                    }
                    break;
                // Both upload results clear isUploading, which releases the waiting saveSegment
                // thread.
                case ConstValue.HANDLER_FTP_UPLOAD_FAIL:
                    isUploading = false;
                    CommonUtil.customToast(ECGMeasureActivity.this, getString(R.string.error_upload_segment_fail), Toast.LENGTH_SHORT, Gravity.CENTER);
                    break;
                case ConstValue.HANDLER_FTP_UPLOAD_FINISH:
                    isUploading = false;
                    break;
                case ConstValue.HANDLER_FTP_UPLOAD_SUCCESS:
                    mWsOperateAssist.uploadSegmentRX(mUser, (File) msg.obj, mCaseSegments, mMirhythmRecord.getMExamId());
                    break;
                case ConstValue.HANDLER_WS_GET_PORT_SUCCESS:
                    initSocket(msg.arg1);
                    break;
                case ConstValue.HANDLER_WS_SUBMIT_CUSTODY_SUCCESS:
                    // A non-empty exam id is stored on the record before server info is requested
                    // with it.
                    if (!StringUtil.isEmpty((String) msg.obj)) {
                        mExamId = (String) msg.obj;
                        if (mExamId != null && mMirhythmRecord != null) {
                            mMirhythmRecord.setMExamId(mExamId);
                            mDbManager.update(mMirhythmRecord);
                        }
                    }
                    mWsOperateAssist.getWSInfoRX(mUser.getMPatientName(), isRegister, mFileCaseModel, mExamId);
                    break;
                case ConstValue.HANDLER_WS_GETWSINFO_OPERATOR_SUCCESS:
                    WSResponseBean responseBean = (WSResponseBean) msg.obj;
                    mFtpInfoBean = responseBean.getFTP();
                    String timeLimit = responseBean.getTimeLimit();
                    if (isRegister) {
                        initPaidWSInfo();
                    } else {
                      // For unregistered users resetPaid checks the custody type against the
                      // returned time limit; when it fails, a manual start falls back to long
                      // custody and an automatic one shows sampling without custody.
                      if(mEcgMeasureAssist.resetPaid(mCustodyType,timeLimit)){

                          initPaidWSInfo();

                      }else {

                          if (isManualStart) {
                              if (isRegister) {
                                  setEnabled();
                                  mEcgMeasureAssist.showPayType();
                              } else {
                                  CommonUtil.customToast(ECGMeasureActivity.this, getString(R.string.service_code_overdue), Toast.LENGTH_SHORT, Gravity.CENTER);
                                  isManualStart = false;
                                  setEnabled();
                                  mCustodyType = ConstValue.CUSTODY_TYPE_LONG;
                                  mCommands = Commands.userSignCommand(mFileCaseModel);
                                  writeCommands();
                              }
                          } else {
                              mCustodyType = ConstValue.CUSTODY_TYPE_NONE;
                              setSampleState(isSampling);
                          }
                      }
                    }
                    LogUtil.print("LogUtil-measure-mCustodyType", mCustodyType);
                    break;
                case ConstValue.HANDLER_WS_TIMEOUT:
                    CommonUtil.customToast(ECGMeasureActivity.this, getString(R.string.connect_net_timeout), Toast.LENGTH_SHORT, Gravity.CENTER);
                    isManualStart = false;
                    setEnabled();
                    break;
                case ConstValue.SAMPLE_BLE_INIT_FAIL:
                    CommonUtil.customToast(ECGMeasureActivity.this, ECGMeasureActivity.this.getResources().getString(R.string.error_sample_devices_connect), Toast.LENGTH_SHORT, Gravity.CENTER);
                    LogUtil.print("LogUtil-measure-ble_init", "fail");
                    exitEcgMeasure();
                    break;
                case ConstValue.HANDLER_WS_SUCCESS_CUSTODY_INFO:
                    String result = (String) msg.obj;
                    // The custody type and exam id are cut out of the reply text between the
                    // <type> and <msg> tags; getMiddle must find those tags for the switch to
                    // match.
                    mCustodyType = StringUtil.getMiddle(result, "<type>", "</type>");
                    if (isManualStart) {
                        // Manual start: no custody means long custody for registered users, or the
                        // login code's type for unregistered ones; long goes straight to
                        // user-sign; any other type continues with the given exam id.
                        switch (mCustodyType) {
                            case ConstValue.CUSTODY_TYPE_NONE:
                                if (isRegister) {
                                    mCustodyType = ConstValue.CUSTODY_TYPE_LONG;
                                    mCommands = Commands.userSignCommand(mFileCaseModel);
                                    writeCommands();
                                } else {
                                    mCustodyType = mServiceCodeType;
                                    mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_SUBMIT_CUSTODY);
                                }
                                break;
                            case ConstValue.CUSTODY_TYPE_LONG:
                                if (!isRegister)
                                    CommonUtil.customToast(ECGMeasureActivity.this, getString(R.string.realtime_custody_canceled), Toast.LENGTH_SHORT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                                mCommands = Commands.userSignCommand(mFileCaseModel);
                                writeCommands();
                                isManualStart = false;

                                break;

                            default:
                                mExamId = StringUtil.getMiddle(result, "<msg>", "</msg>");
                                mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_SUBMIT_CUSTODY_SUCCESS);
                                break;
                        }
                    } else {
                        switch (mCustodyType) {
                            case ConstValue.CUSTODY_TYPE_NONE:
                            case ConstValue.CUSTODY_TYPE_LONG:
                                setSampleState(isSampling);
                                break;
                            default:
                                mExamId = StringUtil.getMiddle(result, "<msg>", "</msg>");
                                mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_SUBMIT_CUSTODY_SUCCESS);
                                break;
                        }
                    }
                    break;
                case ConstValue.HANDLER_WS_SUBMIT_CUSTODY:
                    // Only real-time long custody submits here, with a fresh random 15-character
                    // device id.
                    if (mCustodyType.equals(ConstValue.CUSTODY_TYPE_REAL_TIME_LONG)) {
                        mMRealDeviceId = StringUtil.getRandomString(15);
                        mWsOperateAssist.submitCustodyRealTimeRX(mUser.getMPatientName(), isRegister, mCustodyType, mDeviceAddress, mMRealDeviceId);
                    }
                    break;
                case ConstValue.HANDLER_WS_FAIL_CUSTODY_INFO:
                    LogUtil.print("LogUtil-measure-custody", "fail");
                    CommonUtil.customToast(ECGMeasureActivity.this, getString(R.string.get_custody_info_fail), Toast.LENGTH_SHORT, Gravity.CENTER);
                    if (isManualStart) {
                        setEnabled();
                        isManualStart = false;
                    }else if(isReconnect){
                        if (mCustodyType.equals(ConstValue.CUSTODY_TYPE_REAL_TIME_SEGMENT_LONG) || mCustodyType.equals(ConstValue.CUSTODY_TYPE_REAL_TIME_LONG)){
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (isRegister) {
                                        mWsOperateAssist.getCustodyInfoRX(mUser.getMPatientName(), mMirhythmRecord.getMRealDeviceId());
                                    } else {
                                        mWsOperateAssist.getCustodyInfoRX(mUser.getMPatientName(), mDeviceAddress);
                                    }
                                }
                            },1000*15);

                        }
                     } else {
                        if (!isReadingECG) isSampling = false;
                        exitEcgMeasure();

                    }
                    break;
                case ConstValue.HANDLER_WS_SUBMIT_CUSTODY_FAIL:
                    CommonUtil.customToast(ECGMeasureActivity.this, getString(R.string.error_submit_custody_failed), Toast.LENGTH_SHORT, Gravity.CENTER);
                    isManualStart = false;
                    setEnabled();
                    break;
                case ConstValue.HANDLER_WS_GETWSINFO_OPERATOR_FAIL:
                    if (isManualStart) {
                        CommonUtil.customSnackbar(mSampleButton, getResources().getString(R.string.error_submit_custody_failed));
                        isManualStart = false;
                        setEnabled();
                    } else {
                        CommonUtil.customToast(ECGMeasureActivity.this, getString(R.string.error_get_ftp_failed), Toast.LENGTH_SHORT, Gravity.CENTER);
                        isSampling = false;
                        LogUtil.print("LogUtil-measure-getWsInfo", "fail");
                        exitEcgMeasure();

                    }
                    break;
                case ConstValue.HANDLER_WS_SYNCUSER_OPERATOR_FAIL:
                    if (isManualStart) {
                        CommonUtil.customSnackbar(mSampleButton, getResources().getString(R.string.error_submit_custody_failed));
                        isManualStart = false;
                        setEnabled();
                    } else {
                        CommonUtil.customToast(ECGMeasureActivity.this, getResources().getString(R.string.error_sync_user_fail), Toast.LENGTH_SHORT, Gravity.CENTER);
                        isSampling = false;
                        LogUtil.print("LogUtil-measure-syncuser", "fail");
                        exitEcgMeasure();

                    }
                    break;
                // Record-off is sent here both after stopCustody and when the timed recording
                // ends.
                case ConstValue.HANDLER_WS_CANCEL_OPERATOR_SUCCESS:
                    mCommands = Commands.mBLE_Record_Off;
                    writeCommands();
                    break;
                // Sent by the receiver for a zero pay error code: switches to real-time long
                // custody with a new random device id and submits it.
                case 1001:
                    isPaySuccess = true;
                    mCustodyType = ConstValue.CUSTODY_TYPE_REAL_TIME_LONG;
                    mMRealDeviceId = StringUtil.getRandomString(15);
                    mWsOperateAssist.submitCustodyRX(mUser.getMPatientName(), isRegister, mCustodyType, mDeviceAddress, mMRealDeviceId);
                    break;
                case ConstValue.HANDLER_WS_SYNCUSER_OPERATOR_SUCCESS:
                    // After a user sync, the custody is submitted again if payment had already
                    // succeeded.
                    if (isPaySuccess) sendEmptyMessage(ConstValue.HANDLER_WS_SUBMIT_CUSTODY);
                    break;
                case 1000:
                    PayJsonResult payJsonResult = (PayJsonResult) msg.obj;
                    // Code 100 carries the pay parameters, whose prepayid is kept for the record
                    // saved in initManualSamplingState.
                    if (payJsonResult.getCode() == 100) {

                        Map params = (Map) payJsonResult.getResponse().getCont();

                        mPrepayid = (String) params.get("prepayid");
                        mWXPayUtil.toWXPay(params);
                    } else {
                        CommonUtil.customSnackbar(mSampleButton, payJsonResult.getMsg());
                        setEnabled();
                    }
                    break;
                case ConstValue.HANDLER_WS_CANCEL_OPERATOR_FAIL:
                    setEnabled();
                    CommonUtil.customSnackbar(mSampleButton, getResources().getString(R.string.error_cancel_custody_failed));
                    break;
                case ConstValue.HANDLER_WS_NO_PATIENT_ID:
                    mWsOperateAssist.syncUserRX(mUser, false);
                    break;
                case ConstValue.SAMPLE_HEART_SOUND_PLAY:
                    if (!isRunningOnBack) {
                        mHeart.startAnimation(mHeartAnim);
                        if (!isMute) {
                            mHeartBeat.play(mHeartBeatSoundId, 1, 1, 10, 0, 1f);
                        }
                    }
                    break;
                case ConstValue.SAMPLE_HR_UPDATE:
                    // obj holds the Boolean lead-off flag that drawECGWave put in the message.
                    mHR.setText(getHR(mHeartRate[0], (Boolean) msg.obj));
                    break;
                case ConstValue.SAMPLE_SEGMENT_EVENT_RESET:
                    // Only banner color and text return to normal; the warning list icon keeps its
                    // unread state.
                    mWarnLL.setBackgroundColor(getResources().getColor(R.color.color_blue));
                    mWarnTextSwitcher.setCurrentText(getResources().getString(R.string.ecg_measure_normal));
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Lead-off shows "- -" and the lead-off label. Values between HR_LIMIT_FLOOR and
     * HR_LIMIT_UPPER inclusive are blue, others red; before the first positive value the label
     * stays "- -" in blue.
     */
    private String getHR(int heartRate, boolean isLeadOff) {
        String tempStr = "";
        if (isLeadOff) {
            mLeadOff.setVisibility(View.VISIBLE);
            tempStr = "- -";
        } else {
            mLeadOff.setVisibility(View.INVISIBLE);
            if (isHRStart) {
                if (heartRate > 0) {
                    tempStr = String.valueOf(heartRate);
                    isHRStart = false;
                    if (heartRate >= ConstValue.HR_LIMIT_FLOOR && heartRate <= ConstValue.HR_LIMIT_UPPER) {
                        mHR.setTextColor(getResources().getColor(R.color.color_blue));
                    } else {
                        mHR.setTextColor(getResources().getColor(R.color.red_normal));
                    }
                } else {
                    mHR.setTextColor(getResources().getColor(R.color.color_blue));
                    tempStr = "- -";
                }
            } else {
                tempStr = String.valueOf(heartRate);

                if (heartRate >= ConstValue.HR_LIMIT_FLOOR && heartRate <= ConstValue.HR_LIMIT_UPPER) {
                    mHR.setTextColor(getResources().getColor(R.color.color_blue));
                } else {
                    mHR.setTextColor(getResources().getColor(R.color.red_normal));
                }
            }

        }
        return tempStr;
    }

    /**
     * Also clears every abnormal-segment buffer, so a later start begins with no open segment or
     * collected files.
     */
    private void stopSampling() {
        stopSamplingUI();
        resetAbnormalSendArgs();
        if (null != mSampleTimer) {
            mSampleTimer.cancel();
            mSampleTimer = null;
        }
    }

    private void stopSamplingUI() {
        mSampleStateTV.setText(getResources().getString(R.string.sample_start));
        mSampleStateTV.setTextColor(getResources().getColor(R.color.color_white));
        mSampleTimeTV.setVisibility(View.GONE);
        mCurrentDeviceSampleTime = 0;

    }

    private void resetAbnormalSendArgs() {
        isSegmentProgressing = false;
        mSegmentNumCount = 0;
        mEcgPieceData.clear();
        mCaseSegments.clear();
        mAbRhythmSend.clear();
    }

    /**
     * Schedules SAMPLE_TIME_SHOW every 40 ms after a 10 ms delay; sendMessage hands it from the
     * timer thread to the handler.
     */
    private void startSamplingTimer() {
        if (null == mSampleTimer) {
            mSampleTimer = new Timer();
        }
        mSampleTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendMessage(ConstValue.SAMPLE_TIME_SHOW, 0, null);
            }
        }, 10, 40);
    }

    private void startSamplingUI() {
        mSampleStateTV.setText(getResources().getString(R.string.sample_stop));
        mSampleStateTV.setTextColor(getResources().getColor(R.color.color_black));

        mSampleTimeTV.setVisibility(View.VISIBLE);

        String sampleTime = DateAndTimeUtil.secToTime(mCurrentSampleTime);
        mSampleTimeTV.setText(sampleTime);
        // A fresh start clears the record and redraws; after a reconnect the record is kept so the
        // elapsed time carries on.
        if (!isReconnect) {
            mRealDrawWave.reDraw();
            mEcgWholeData.clear();
        }
    }

    private void setEnabled() {
        mRootView.setAlpha(1.0f);
        mConnectingBar.setVisibility(View.GONE);
        mSampleButton.setEnabled(true);
        mSampleButton.setClickable(true);
        mListMenu.setEnabled(true);
        // The toolbar back button is restored here and removed in setUnEnabled, so it cannot exit
        // while an operation is in progress.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitEcgMeasure();
            }
        });
    }

    /**
     * Dims the screen and shows the progress text; the sample button, list button and toolbar back
     * button stay disabled until setEnabled.
     */
    private void setUnEnabled(int strResId) {
        mConnectingBar.setLoadingText(getResources().getString(strResId));
        mRootView.setAlpha(0.5f);
        mConnectingBar.setVisibility(View.VISIBLE);
        mSampleButton.setEnabled(false);
        mSampleButton.setClickable(false);
        mListMenu.setEnabled(false);
        mToolbar.setNavigationOnClickListener(null);
    }

    private boolean isFirstSave = true;

    private void updateSampleProgress() {
        String sampleTime = DateAndTimeUtil.secToTime(mCurrentSampleTime);
        mSampleTimeTV.setText(sampleTime);

    }

    /**
     * Builds a message from any thread, so the timer and draw threads use it to reach the
     * main-thread handler.
     */
    private void sendMessage(int what, int arg, Object obj) {
        Message msg = mHandler.obtainMessage();
        msg.what = what;
        msg.arg1 = arg;
        msg.obj = obj;
        mHandler.sendMessage(msg);
    }

    private boolean isBatteryNotified;

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()){
            case R.id.action_menu_turn_wave:
                // The trace direction is flipped only when not sampling; returning false lets the
                // menu item click continue to normal processing.
                if(!isSampling){
                    ConstValue.TURN_WAVE = -ConstValue.TURN_WAVE;
                }
        }
        return false;
    }


}
