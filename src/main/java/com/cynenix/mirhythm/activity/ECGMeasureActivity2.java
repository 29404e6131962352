/*
 * Drives a live ECG session with a Bluetooth LE recorder. It binds BluetoothLeService, reacts to
 * its GATT broadcasts, and walks the device through a command sequence (state query, user sign,
 * record on, transmission on); each reply comes back to mHandler as a BLE_RESPONSE_RESULT message.
 * Once transmission is open, dataNotified queues raw packets and a draw thread decodes them,
 * filtering, diagnosing and drawing every sample in drawECGWave, which posts alarm, piece and
 * segment events back to mHandler. Web-service replies decide the custody type, exam id and socket
 * port, and saved segments are uploaded for the real-time custody types. Plain fields are shared
 * between the main thread, the draw thread, Timer threads and the segment-saving thread, and
 * mRealDrawWave exists only after the surface has been created.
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
import com.cynenix.mirhythm.algthm.FFT40Algorithm;
import com.cynenix.mirhythm.algthm.QDIIRFilter;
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
import com.cynenix.mirhythm.util.assist.ECGMeasureAssist2;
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

/**
 * Implements IWatcher so the service can push packets into dataNotified once addWatcher is called
 * on BLE_TRANS_OPEN_OK, and OnMenuItemClickListener for the wave-flip menu item.
 */
public class ECGMeasureActivity2 extends BaseActivity implements IWatcher,
		MenuItem.OnMenuItemClickListener {
	/**
	 * Static, so the count survives across instances. It counts resends of mCommands after
	 * BLE_RESPONSE_FAIL and is set back to 0 after the third failure or after any other response
	 * code.
	 */
	private static int reTryTimes;
	private DBHelper mDbManager;
	private User mUser;
	private MirhythmRecord mMirhythmRecord;
	private boolean isBound = false;
	private boolean isConnected = false;
	/**
	 * Together with isReconnect this gates both the queueing in dataNotified and the draw-thread
	 * loop. It is set true in setSampleState and false on disconnect, exit or transmission close.
	 */
	private boolean isReadingECG = false;
	private boolean isSampling = false;
	private boolean isManualStart = false;
	private boolean isRunningOnBack = false;
	/**
	 * Set when an established link drops, so packets keep being queued and the draw loop keeps
	 * running until setSampleState clears it once the device is back.
	 */
	private boolean isReconnect = false;
	private boolean isSegmentProgressing = false;
	private boolean isMute = false;
	private boolean isHRStart = true;

	private String mMRealDeviceId;
	private String mDeviceAddress;
	private String mExamId;// 监护ID
	/**
	 * Replaced at runtime by the <type> value from the custody-info reply and by the startTimer
	 * and payment flows. It is compared only against the ConstValue.CUSTODY_TYPE_* constants.
	 */
	private String mCustodyType = ConstValue.CUSTODY_TYPE_NONE;// 监护类型 3-实时；2-动态；1-手动；0-自动
	private String mPrepayid;// 订单ID
	private String mServiceCodeType = ConstValue.CUSTODY_TYPE_LONG;

	private boolean isRegister;

	private int mSampleRate = ConstValue.SAMPLE_RATES;// 采样率

	private int mSmoothnessStrength;
	private int mBatteryCount = 0;
	private int mAbnormalShowTime = 0;
	/**
	 * Counts recorded samples to time heart-rate refreshes and the hourly segment; it is reset
	 * whenever an alarm opens or a segment is handled.
	 */
	private int mTotalNumCount;// 数据总计数
	/**
	 * Counts recorded samples starting from a preset of 30 s before the slot-0 alarm; piece and
	 * segment deadlines of all three slots are measured on it.
	 */
	private int mSegmentNumCount;// 不同异常数据计数
	/**
	 * Seconds the device had already recorded before this screen attached, taken from the state
	 * reply and added to the local elapsed time.
	 */
	private int mCurrentDeviceSampleTime;
	/**
	 * Elapsed seconds as displayed; also used for the five-minute stop rule, the calorie estimate
	 * and the notification on exit.
	 */
	private int mCurrentSampleTime;

	/**
	 * One-element arrays act as out parameters. RTECG.diagnose writes the heart rate and the send
	 * flag into them on the draw thread, and mHandler reads mHeartRate[0] on SAMPLE_HR_UPDATE.
	 */
	private short[] mHeartRate = { 0 };
	private boolean[] isSend = new boolean[1];

	private int smallGridNum = 0;
	private float mSpeed = ConstValue.SAMPLE_SPEED;
	private float mScale = 0f;
	/* 以下成员对应画图模块 */
	protected int mLastCalSumPoint = 0;// 缓冲区已经绘制数据行的位置
	protected int mNumCalCount = 1;// 求点数量的次数
	protected float mNumberPoint = 5f;// 每次求出点的数量大小

	/* 以下成员对应异常数据部分 */
	private boolean isBatteryNotified;// 设备低电量是否通知过
	/**
	 * 254 (0xfe) is also the value stopCustody restores. drawECGWave only acts on event types
	 * below 22, so this value never opens an alarm.
	 */
	private short mEventType = 254;

	private BluetoothLeService mBluetoothLeService;
	private FileCaseModel mFileCaseModel;
	private List<BluetoothGattCharacteristic> mCharacteristicList = new ArrayList<BluetoothGattCharacteristic>();
	private BluetoothGattCharacteristic mBatteryBLEGattCharacteristic = null;
	private BluetoothGattCharacteristic mCommandBLEGattCharacteristic = null;
	/**
	 * Raw, unfiltered samples of the current session. The draw thread appends to it, the
	 * segment-saving thread reads it under the list's own lock, and mHandler uses its size to show
	 * elapsed time.
	 */
	private List<Short> mEcgWholeData = Collections.synchronizedList(new ArrayList<Short>());// 最终数据保存
	/**
	 * Rolling window of filtered samples that drawECGWave trims to at most mPieceLen entries; it
	 * is converted into the piece saved with each abnormal rhythm.
	 */
	private List<Short> mEcgPieceData = new ArrayList<Short>();
	private List<Short> mTempDrawData = new ArrayList<Short>();
	private List<Short> mRealDrawData = new ArrayList<Short>();
	/**
	 * Filled by dataNotified from the service side and drained by the draw thread with poll; each
	 * entry is one raw notification packet.
	 */
	private LinkedBlockingDeque<byte[]> mAlgorithmData = new LinkedBlockingDeque<byte[]>();
	/**
	 * Last command written. writeCommands sends it, BLE_RESPONSE_FAIL resends it, and
	 * DataProgress.progressCommands uses it to interpret the device reply, so it must be assigned
	 * before each writeCommands call.
	 */
	private byte[] mCommands = Commands.mBLE_QueryState;
	/**
	 * Raw state-query reply: byte 4 holds the recording flag (bit 0) and the transmission flag
	 * (bit 1), and bytes 5 to 8 hold the device's sample count.
	 */
	private byte[] mStateData;
	private List<String> mCaseSegments = new ArrayList<String>();
	private Timer mSampleTimer;// 采样时间计时器
	private Timer connectTimer;
	private ECGMeasureAssist2 mEcgMeasureAssist;
	private WSOperateAssist mWsOperateAssist;
	private CustomDialog mCustomDialog;

	protected DrawRealtimeWave mRealDrawWave;

	/**
	 * Set by the saveSegment worker before uploading and cleared by mHandler on FTP finish or
	 * failure; the worker sleeps until it is false.
	 */
	private boolean isUploading;
	/**
	 * Sample counts derived once from mSampleRate at construction: 4 s per piece,
	 * SAMPLE_ABNORMAL_SEGMENT_SIZE seconds per segment, and one hour. At a rate of 250 the piece
	 * is 1000 samples and the hour 900000.
	 */
	private int mPieceLen = mSampleRate * 4;
	private int mSegmentLen = mSampleRate * ConstValue.SAMPLE_ABNORMAL_SEGMENT_SIZE;
	private int mOneHourLen = mSampleRate * 3600;
	/**
	 * Batch threshold for flushing mRealDrawData to the view; it is set from the speed preference
	 * when the draw thread starts.
	 */
	private int mRefreshDrawSize = 0;

	/* 以下成员对应微信支付 */
	private BottomMenuItem mSelectedBottomMenuItem;
	private WXPayUtil mWXPayUtil;
	private boolean isPaySuccess;

	/* 以下成员对应Layout布局中的资源 */
	private Toolbar mToolbar;
	private TextSwitcher mWarnTextSwitcher;
	private ImageView mListMenu;
	private LoadingView mConnectingBar;
	private SurfaceView mECGSurfaceView;
	private TextView mHR;
	private TextView mSampleStateTV;
	private TextView mSampleTimeTV;
	private TextView mLeadOff;
	private ImageView mBodyState;
	private TextView mCalorieStepInfo;

	private double mPreCalories = 0;
	private int mPreBackground = R.color.color_blue;
	private SoundPool mHeartBeat;
	private int mHeartBeatSoundId;
	private Animation mHeartAnim;
	private ImageView mHeart;
	private FrameLayout mWarnLL;
	private LinearLayout mSampleButton;
	private TextView mDeviceBattery;
	private ImageView mDeviceBatteryLevel;
	private ImageView mBleRSSI;
	private Timer mTimer;
	private SparseIntArray mAbRhythmSend = new SparseIntArray();
	/**
	 * Last touch position on the wave, written by the touch listener before the click fires, so
	 * showGain can test whether the click fell inside the surface.
	 */
	private Point mLongClickPoint = new Point();

	private FtpInfosBean mFtpInfoBean;
	private BleDeviceBean mBleDeviceBean;
	private SegmentEvent mSegmentEvent;

	/**
	 * True while no first alarm is open. drawECGWave opens slot 0 only while it is true, and
	 * resetAlarm sets it back.
	 */
	private boolean isFirstTest = true;
	private boolean hasSecondAlarm = false;
	private boolean haseThirdAlarm = false;

	/**
	 * Three alarm slots: index 0 for the first event, 1 and 2 for later events of higher level.
	 * typeArray holds the event type or -1 for an empty slot, segmentNumArray the mSegmentNumCount
	 * value when the slot opened, and alarmLeveArray its level, which a later event must exceed to
	 * fill the next slot.
	 */
	private int[] typeArray = new int[] { -1, -1, -1 };
	private int[] segmentNumArray = new int[3];
	private int[] alarmLeveArray = new int[] { 0, 0, 0 };

	/**
	 * 创建连接服务时的回调对象
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		// Binding completes asynchronously. Posting SAMPLE_SERVICE_BINDED again, now with isBound
		// true, lets mHandler move on to initialize and connect.
		@Override
		public void onServiceConnected(ComponentName componentName,
									   IBinder service) {
			// 连接到服务后的类初始化
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			isBound = true;
			mHandler.sendEmptyMessage(ConstValue.SAMPLE_SERVICE_BINDED);
		}

		// Rebinds with BIND_AUTO_CREATE when the service goes away, so onServiceConnected runs
		// again.
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// 如果请求连接在失去时被再次触发
			bindService(new Intent(ECGMeasureActivity2.this,
					BluetoothLeService.class), mServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
	};

	/**
	 * 创建广播接收者时的回调对象
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		// Runs on the main thread. GATT events either act directly or are forwarded to mHandler,
		// so command sequencing stays in one place.
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// 实现需要的动作
			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
				isConnected = true;
				// Without the service no discovery can follow, so the activity closes.
				if (mBluetoothLeService != null)
					mBluetoothLeService.discoverServices();
				else
					exit();
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED
					.equals(action)) {
				LogUtil.print("LogUtil-measure-disconnected", "");
				// isConnected tells an unexpected drop from a deliberate disconnect. disConnect
				// clears it before calling disconnect, so that broadcast reaches the exit branch
				// instead of reconnecting.
				if (isConnected) {
					isReconnect = true;
					isReadingECG = false;
					isSampling = false;
					isManualStart = false;
					mHR.setText(getHR(0, true));
					// A plain reconnect is tried first. Only if connect returns false is the
					// service re-initialized and connect called again; a failed initialize ends in
					// SAMPLE_BLE_INIT_FAIL, which exits.
					if (mBluetoothLeService != null)
						if (!mBluetoothLeService.connect(mDeviceAddress))
							if (mBluetoothLeService.initialize())
								mBluetoothLeService.connect(mDeviceAddress);
							else {
								isConnected = false;
								mHandler.sendEmptyMessage(ConstValue.SAMPLE_BLE_INIT_FAIL);
							}

				} else {
					ConstValue.IS_RECORDING = false;
					exit();
				}
			} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED
					.equals(action)) {
				// displayGattServices returns as soon as this list holds exactly three entries, so
				// it has to start empty on every discovery, including after a reconnect.
				mCharacteristicList.clear();
				if (displayGattServices(mBluetoothLeService
						.getSupportedGattServices())) {
					LogUtil.print("LogUtil-measure-displayGattServices",
							"success");
					mHandler.sendEmptyMessage(ConstValue.BLE_CHARACTER_FOUNDED);
				} else {
					CommonUtil
							.customToast(
									ECGMeasureActivity2.this,
									getResources()
											.getString(
													R.string.error_ble_characteristic_not_find),
									Toast.LENGTH_SHORT, Gravity.CENTER);
					LogUtil.print("LogUtil-measure-displayGattServices", "fail");
					exitEcgMeasure();
				}
			} else if (BluetoothLeService.ACTION_GATT_COMMAND_AVAILABLE
					.equals(action)) {
				byte[] ble_commands = intent
						.getByteArrayExtra(ConstValue.BLE_COMMANDS_RESPONSE);

				// The reply is decoded against the command that was sent. The result code travels
				// in arg1 and the raw bytes in obj, which become mStateData for a state-query
				// reply.
				int comandscodes = DataProgress.progressCommands(ble_commands,
						mCommands);
				Message msg = mHandler.obtainMessage();
				msg.what = ConstValue.BLE_RESPONSE_RESULT;
				msg.arg1 = comandscodes;
				msg.obj = ble_commands;
				mHandler.sendMessage(msg);
			} else if (BluetoothLeService.ACTION_GATT_STEP_AVAILABLE
					.equals(action)) {

				int step_current = intent.getIntExtra(
						ConstValue.BLE_STEP_DATA, 0);
				Message message = mHandler.obtainMessage();
				message.what = ConstValue.SAMPLE_STEP_COUNTS_SHOW;
				message.arg1 = step_current;
				mHandler.sendMessage(message);
			} else if (BluetoothLeService.ACTION_GATT_NOTIFICATION_SET
					.equals(action)) {
				LogUtil.print("LogUtil-measure-notify-set", "success");
				// Notifications are ready, so the command sequence starts with a state query whose
				// reply drives progressState.
				mCommands = Commands.mBLE_QueryState;
				writeCommands();
			} else if (BluetoothLeService.ACTION_GATT_BATTERY_LEVEL
					.equals(action)) {
				// A missing extra is read as 100 percent.
				byte lenvel = intent.getByteExtra(
						ConstValue.BLE_DEVICES_BATTARY_LEVEL, (byte) 100);
				Message message = mHandler.obtainMessage();
				message.what = ConstValue.SAMPLE_DEVICE_BATTARY_SHOW;
				message.arg1 = lenvel;
				mHandler.sendMessage(message);
				LogUtil.print("LogUtil-measure-battery", lenvel + "");
			} else if (BluetoothLeService.ACTION_GATT_BLE_RSSI.equals(action)) {
				int rssi = intent.getIntExtra("RSSI", 0);
				// While disconnected, -999 is passed for the icon. Each RSSI broadcast schedules
				// the next read 300 ms later, so polling continues as long as the service exists
				// and keeps answering.
				if (!isConnected)
					rssi = -999;
				if (!isRunningOnBack)
					mBleRSSI.setImageResource(mEcgMeasureAssist
							.getRSSIResId(rssi));
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mBluetoothLeService != null)
							mBluetoothLeService.readRemoteRssi();
					}
				}, 300);
			} else if (BluetoothLeService.ACTION_SOCKET_DISCONNECTED
					.equals(action)) {
				CommonUtil.customToast(
						ECGMeasureActivity2.this,
						getResources().getString(R.string.socket_closed),
						Toast.LENGTH_SHORT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			} else if ("com.cynenix.pay.ACTION_PAY_SUCCESS_RESULT"
					.equals(action)) {
				// Error code 0 goes on through message 1001, which submits the real-time custody.
				// Any other value, including the -1 default, shows the failure and re-enables the
				// UI.
				int errorCode = intent.getIntExtra("payErrorCode", -1);
				if (errorCode == 0)
					mHandler.sendEmptyMessage(1001);
				else {
					CommonUtil
							.customToast(
									ECGMeasureActivity2.this,
									getResources().getString(R.string.pay_fail),
									Toast.LENGTH_SHORT, Gravity.CENTER);
					setEnabled();
				}
			}
		}
	};

	/**
	 * 连接计时器是否首次触发
	 */
	private boolean isFirstConnect = true;

	/**
	 * 各按钮的回调对象
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.ecg_measure_warnlist:
					if (!ClickUtil.isFastDoubleClick())
						mEcgMeasureAssist.showWarnList();

					break;
				case R.id.sample_button:
					// A running session can be stopped from this button only when SAMPLE_TYPE is
					// neither 1 nor 2 and at least 300 s have been sampled; otherwise a toast is
					// shown.
					if (isSampling) {
						if (ConstValue.SAMPLE_TYPE != 1
								&& ConstValue.SAMPLE_TYPE != 2)
							if (mCurrentSampleTime >= 5 * 60)// 如果采样时间大于或等于5分钟
								createDialog(R.string.dialog_message_sampling_cancel);
							else
								CommonUtil.customToast(
										ECGMeasureActivity2.this, "正在监护中！",
										Toast.LENGTH_SHORT, Gravity.CENTER);
						else
							CommonUtil.customToast(ECGMeasureActivity2.this,
									"正在监护中！", Toast.LENGTH_SHORT,
									Gravity.CENTER);

					} else if (isReadingECG) {
						// A manual start only stamps the exam time and sets the flag here. The
						// state-query reply then reaches progressState, which sees isManualStart
						// and goes to the custody-type choice or straight to startCustody.
						mFileCaseModel.setExam_dateTime(DateTools.getNow());
						isManualStart = true; // 手动监护
						mHandler.sendEmptyMessage(ConstValue.BLE_GET_DEVICE_STATE);
					}
					break;
				case R.id.ecg_wave:
					// Acts only when the point saved by the touch listener lies inside the surface
					// bounds.
					showGain();
					break;
				default:
					break;
			}
		}
	};
	/**
	 * Reset in onResume so the draw thread repaints the grid background before the next packet.
	 */
	private boolean isBGDrawn;
	private boolean isDrawThreadStarted;
	private Thread mDrawThread;

	/**
	 * Counts user uploads started by checkUpLoadStatus; once it reaches 2 the retries stop with a
	 * failure toast.
	 */
	private int uploadUserTimes = 0;// 超过两次放弃

	/**
	 * The surface is placed above the window and made transparent, so the separately drawn
	 * background shows through.
	 */
	private void surfaceHolderListener() {
		SurfaceHolder holder = mECGSurfaceView.getHolder();
		mECGSurfaceView.setZOrderOnTop(true);
		holder.setFormat(PixelFormat.TRANSPARENT);
		holder.addCallback(new SurfaceHolder.Callback() {
			public void surfaceCreated(SurfaceHolder holder) {
				smallGridNum = CommonUtil
						.getSmallGridNum(ECGMeasureActivity2.this);
				// mScale is pixels per small grid square, and mNumberPoint = rate / (speed *
				// scale). For example, rate 250, speed 25 and 10 px per square give 1.0, and
				// drawECGWave doubles that to 2 samples per chunk.
				mScale = (float) mECGSurfaceView.getWidth() / smallGridNum;

				mSpeed = PreferenceUtil.getInstance().getSpeed();
				mNumberPoint = (float) mSampleRate / (mSpeed * mScale);
				// mRealDrawWave is created only here, so drawECGWave and startSamplingUI depend on
				// the surface already existing.
				mRealDrawWave = new DrawRealtimeWave(
						ECGMeasureActivity2.this, mECGSurfaceView);
				mRealDrawWave.reDraw();
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
									   int width, int height) {
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
			}
		});
	}

	/**
	 * The pay-result action is registered with the GATT actions so the payment callback reaches
	 * the same receiver.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter
				.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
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

	@Override
	protected void initData(Bundle savedInstanceState) {
		// Filters and the diagnosis engine are set up before any sample can arrive.
		initAlgthm();

		ConstValue.IS_TO_SAVE_DATA = false;
		mFileCaseModel = new FileCaseModel();
		mDbManager = DBHelper.getInstance(this);
		long currentUserId = 0;

		// Falls back to user id 0 when no DataManager instance exists.
		if (DataManager.getInstance() != null)
			currentUserId = DataManager.getInstance().getUserId();

		mUser = mDbManager.queryUser(currentUserId);
		// The patient profile copied into mFileCaseModel feeds the user-sign and record-on
		// commands and the saved segment files.
		mFileCaseModel.setAccount(mUser.getMAccountName());
		mFileCaseModel.setPhoneNumber(mUser.getMPatientPhone());
		mFileCaseModel.setPatient_name(mUser.getMPatientName());
		mFileCaseModel.setSex(mUser.getMPatientSex());
		if (mUser.getMPatientHeight() != null)
			mFileCaseModel.setmHeight(mUser.getMPatientHeight().floatValue());
		if (mUser.getMPatientWeight() != null)
			mFileCaseModel.setmWeight(mUser.getMPatientWeight().floatValue());
		mFileCaseModel.setmBrithday(mUser.getMPatientBirthday());
		mFileCaseModel.setPatient_id(mUser.getMPatientId());
		mFileCaseModel.setRecordGuid(mUser.getRecordGUID());
		// 0xfe equals the 254 held in mEventType.
		mFileCaseModel.setEventType((short) 0xfe);
		// 初始化心跳音效
		mHeartBeat = new SoundPool(10, AudioManager.STREAM_MUSIC, 3);
		// The pool allows up to 10 streams. The heart-beat sound is loaded once and replayed on
		// every SAMPLE_HEART_SOUND_PLAY.
		mHeartBeatSoundId = mHeartBeat.load(this, R.raw.heart_beat, 0);
		mHeartAnim = AnimationUtils.loadAnimation(this,
				R.anim.hr_scal_anim);

		mBleDeviceBean = DataManager.getInstance().getBleDeviceBean();
		mDeviceAddress = mBleDeviceBean.getAddress();

		mFileCaseModel.setDeviceId(mDeviceAddress);

		final String loginType = PreferenceUtil.getInstance().getLoginType();
		// Registered-login users get the custody-type popup and the user upload below, and skip
		// the deadline check later. Other users take the exam type stored with their login code.
		isRegister = ConstValue.LOGIN_TYPE_REGISTERS.equals(loginType) ? true : false;

		mSegmentEvent = new SegmentEvent();

		mEcgMeasureAssist = new ECGMeasureAssist2(ECGMeasureActivity2.this, mUser,
				mDeviceAddress);
		mWsOperateAssist = new WSOperateAssist(ECGMeasureActivity2.this, mHandler);
		// The upload result only sets mIsUpUser, which checkUpLoadStatus consults before a manual
		// start.
		if (isRegister)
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

	private void initAlgthm() {
		mSmoothnessStrength = PreferenceUtil.getInstance()
				.getSmoothnessStrength();
		// Overrides the stored preference, so case 2 is the branch taken. drawECGWave therefore
		// uses the RTFilter plus FFT40Algorithm path rather than QDIIRFilter.
		mSmoothnessStrength = 2;
		switch (mSmoothnessStrength) {
			case 0:
				QDIIRFilter.init((short) 125, (short) 15);
				RTECG.initDiagnose(mSampleRate,
						(float) ConstValue.ACCURACY_DATA, (short) 1);
				break;
			case 1:
				FFT40Algorithm.init();
				RTFilter.initFilter(ConstValue.LEAD_NUM, mSampleRate, (short) 1, 0.67f,
						50, 25);
				RTECG.initDiagnose(mSampleRate,
						(float) ConstValue.ACCURACY_DATA, (short) 1);
				break;
			case 2:
				FFT40Algorithm.init();
				RTFilter.initFilter(ConstValue.LEAD_NUM, mSampleRate, (short) 1, 0.67f,
						50, 45);
				RTECG.initDiagnose(mSampleRate,
						(float) ConstValue.ACCURACY_DATA, (short) 1);
				break;
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void initListener() {
		// Surface callbacks are registered before startConnect, so the wave object is created by
		// the time packets flow.
		surfaceHolderListener();
		mSampleButton.setOnClickListener(clickListener);
		mECGSurfaceView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mLongClickPoint.x = (int) event.getX();
				mLongClickPoint.y = (int) event.getY();
				// Returning false lets the same gesture still reach the click listener that calls
				// showGain.
				return false;
			}
		});
		mECGSurfaceView.setOnClickListener(clickListener);

		// Each view the switcher creates is centred, single-line and tappable; taps within
		// ClickUtil's double-click window are ignored.
		mWarnTextSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			public View makeView() {
				TextView t = new TextView(ECGMeasureActivity2.this);
				t.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
				t.setGravity(Gravity.CENTER);
				t.setSingleLine();
				t.setEllipsize(TextUtils.TruncateAt.END);
				t.setTextColor(getResources().getColor(
						R.color.color_white));
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				// 设置居中
				params.gravity = Gravity.CENTER;
				t.setLayoutParams(params);
				t.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (!ClickUtil.isFastDoubleClick())
							mEcgMeasureAssist.showPiece(0, getWindow()
											.getDecorView(),
									ConstValue.ACCURACY_DATA, null);
					}
				});
				return t;
			}
		});

		mListMenu.setOnClickListener(clickListener);
		// Connection starts only after all listeners are in place.
		startConnect();
	}

	/**
	 * 正常连接断开
	 */
	public void disConnect() {
		// Clearing isConnected first matters: the disconnect broadcast then takes the exit branch
		// in mGattUpdateReceiver.
		isConnected = false;
		isReconnect = false;
		if (mBluetoothLeService != null) {
			mBluetoothLeService.disconnect();
		}
		stopSampling();
	}

	private void startConnect() {
		startConnectTimer();
		setUnEnabled(R.string.connecting_devices_text);
		// isBound is still false at this point, so this message leads mHandler to bindServices.
		mHandler.sendEmptyMessage(ConstValue.SAMPLE_SERVICE_BINDED);
	}

	/**
	 * Connection watchdog. The first tick, 60 s in, scans for the device; the second, 60 s later,
	 * cancels the timer and closes the activity, unless BLE_TRANS_OPEN_OK has already cancelled
	 * it. Both ticks run on the Timer thread.
	 */
	private void startConnectTimer() {
		if (connectTimer == null)
			connectTimer = new Timer();
		connectTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (isFirstConnect) {
					if (mBluetoothLeService != null)
						mBluetoothLeService.scan(mDeviceAddress);
					isFirstConnect = false;
				} else {
					stopConnectTimer();
					exit();
				}
			}
		}, 60000, 60000);
	}

	private void stopConnectTimer() {
		if (connectTimer != null) {
			connectTimer.cancel();
			connectTimer = null;
		}
	}

	/**
	 * startService before bindService keeps the service running apart from this binding, which
	 * onDestroy releases. The receiver is registered only on this path, and exit tolerates it
	 * never having been registered.
	 */
	private void bindServices() {
		// 然后就在当前界面打开服务
		Intent startServiceIntent = new Intent(this, BluetoothLeService.class);
		startService(startServiceIntent);
		// 参数一：包含目标服务的信息 参数二：连接后的回调 参数三：绑定时选项->自动创建
		try {
			bindService(startServiceIntent, mServiceConnection,
					Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			e.printStackTrace();
		}
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
	}

	@Override
	public void onResume() {
		super.onResume();
		mToolbar.setTitle(mUser.getMPatientName());
		mToolbar.setNavigationIcon(R.drawable.left_button);
		isBGDrawn = false;
		// Clearing isRunningOnBack lets the draw thread paint again and the RSSI and heart icons
		// update.
		isRunningOnBack = false;
		// The screen stays on while the activity is in the foreground; onPause removes the flag.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void showGain() {
		Rect rect = new Rect(mECGSurfaceView.getLeft(),
				mECGSurfaceView.getTop(), mECGSurfaceView.getRight(),
				mECGSurfaceView.getBottom());
		if (MathUtil.isPointInRect(mLongClickPoint, rect)) {
			final String[] items = getResources().getStringArray(
					R.array.gain_items);
			new AlertDialog.Builder(ECGMeasureActivity2.this).setItems(items,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The chosen item is parsed by stripping the unit string and
							// whitespace, so an item of "10" plus the unit becomes 10.0. The value
							// is persisted for later sessions and applied with a redraw.
							float result = Float.valueOf(
									items[which].trim()
											.replace(
													getResources()
															.getString(
																	R.string.surface_view_gain_unit),
													"").trim());
							PreferenceUtil.getInstance().defaultPersist(
									ConstValue.GAIN_PERSIST_PREFERENCES, result);
							mRealDrawWave.setGain(result);
							mRealDrawWave.reDraw();
						}
					}).create().show();
		}
	}

	/**
	 * 画ECG波形及算法调用和异常数据绘制
	 *
	 * @param temp
	 *            采样的ECG数据
	 * @param isLeadOff
	 *            当前的导联脱落情况
	 */
	private void drawECGWave(short temp, boolean isLeadOff) {
		// Runs on the draw thread once per sample, so everything here runs at the sample rate.
		// Besides drawing, it polls the battery, filters, diagnoses, opens alarm slots, counts
		// samples toward heart-rate, piece, segment and hourly deadlines, and posts every UI
		// change to mHandler.
		mBatteryCount++;// 每次都次加1
		// The battery is read every rate * 120 samples, i.e. every two minutes of data. The
		// counter resets only once the battery characteristic is known.
		if (mBatteryCount > (mSampleRate * 60 * 2)) {
			if (mBatteryBLEGattCharacteristic != null) {
				mBluetoothLeService
						.readCharacteristic(mBatteryBLEGattCharacteristic);
				mBatteryCount = 0;
			}
		}
		short[] ecg_data = null;
		// initAlgthm fixes mSmoothnessStrength at 2, so the else branch is the one that runs.
		if (mSmoothnessStrength == 0) {
			ecg_data = new short[]{QDIIRFilter.filter(temp)};
		} else {
			ecg_data = new short[]{temp};
			RTFilter.filter(ecg_data);
			ecg_data[0] = FFT40Algorithm.f40Alogorithm(ecg_data[0], 125);
		}
		short[] readState = {0};
		// Lead-off is passed to the diagnosis as 1.
		if (isLeadOff)
			readState[0] = 1;
		// 数据诊断
		final boolean isDiagnose = RTECG.diagnose(ecg_data, readState,
				mHeartRate, !isSampling, isSend, mSegmentEvent);

		// diagnose fills mHeartRate, isSend and mSegmentEvent; a true result triggers the heart
		// animation and sound.
		if (isDiagnose)
			sendMessage(ConstValue.SAMPLE_HEART_SOUND_PLAY, 0, null);

		// Alarm bookkeeping runs only while recording and only when the diagnosis flagged an event
		// to send.
		if (isSend[0] && isSampling) {// 调用算法
			if (!isSegmentProgressing)
				if (isFirstTest) {
					mEventType = mSegmentEvent.getEventType();
					typeArray[0] = mEventType;

					if (mEventType < 22) {
						mTotalNumCount = 0;
						mHandler.sendEmptyMessage(ConstValue.SAMPLE_ABNORMAL_DETECT);
						isSend[0] = false;
						alarmLeveArray[0] = mSegmentEvent.getEventLevel();
						isSegmentProgressing = true;
						mSegmentNumCount = mSampleRate * 30;// 30秒前一张图
						segmentNumArray[0] = mSegmentNumCount;
						isFirstTest = false;
					}
				}
			// On the call that opened slot 0, isFirstTest is already false and the counter equals
			// exactly rate * 30. The last else below therefore also runs and sets slot 0 again
			// with the same values.
			if (!isFirstTest)
				if (mEventType < 22) {
					mTotalNumCount = 0;
					// A counter between 30 and 60 s worth of samples means the new event came less
					// than 30 s after slot 0 opened. It fills slot 1, then slot 2, only if its
					// level exceeds the previous slot's; later events restart slot 0 with a fresh
					// 30 s preset.
					if (mSegmentNumCount > mSampleRate * 30) {
						if (mSegmentNumCount < mSampleRate * 60) {
							if (hasSecondAlarm && !haseThirdAlarm
									&& alarmLeveArray[1] < mSegmentEvent
									.getEventLevel()) {
								haseThirdAlarm = true;
								typeArray[2] = mSegmentEvent.getEventType();
								segmentNumArray[2] = mSegmentNumCount;
								mHandler.sendEmptyMessage(ConstValue.SAMPLE_ABNORMAL_DETECT);
								isSend[0] = false;
								isSegmentProgressing = true;
								alarmLeveArray[2] = mSegmentEvent
										.getEventLevel();
							} else if (!hasSecondAlarm
									&& !haseThirdAlarm
									&& alarmLeveArray[0] < mSegmentEvent
									.getEventLevel()) {
								hasSecondAlarm = true;
								typeArray[1] = mSegmentEvent.getEventType();
								segmentNumArray[1] = mSegmentNumCount;
								mHandler.sendEmptyMessage(ConstValue.SAMPLE_ABNORMAL_DETECT);
								isSend[0] = false;
								isSegmentProgressing = true;
								alarmLeveArray[1] = mSegmentEvent
										.getEventLevel();
							}
						} else {
							mEventType = mSegmentEvent.getEventType();
							typeArray[0] = mEventType;
							mHandler.sendEmptyMessage(ConstValue.SAMPLE_ABNORMAL_DETECT);
							isSend[0] = false;
							isSegmentProgressing = true;
							mSegmentNumCount = mSampleRate * 30;// 30秒前一张图
							segmentNumArray[0] = mSegmentNumCount;
							alarmLeveArray[0] = mSegmentEvent.getEventLevel();
						}
					} else {
						mEventType = mSegmentEvent.getEventType();
						typeArray[0] = mEventType;
						mHandler.sendEmptyMessage(ConstValue.SAMPLE_ABNORMAL_DETECT);
						isSend[0] = false;
						isSegmentProgressing = true;
						mSegmentNumCount = mSampleRate * 30;// 30秒前一张图
						segmentNumArray[0] = mSegmentNumCount;
						alarmLeveArray[0] = mSegmentEvent.getEventLevel();
					}
				}
		}
		// 画ECG数据
		mTempDrawData.add(ecg_data[0]);
		// Display downsampling: once enough samples are buffered, MathUtil.getMaxMinValue reduces
		// the chunk and the totals move on. With mNumberPoint 2.5, the first chunk closes at 5
		// samples, the second when 10 have been reduced in total, the third at 15.
		float numCounts = (mNumCalCount * mNumberPoint * 2)
				- mLastCalSumPoint;
		final int dataLength = mTempDrawData.size();
		if (dataLength > 0 && dataLength >= numCounts) {
			mRealDrawData.addAll(MathUtil.getMaxMinValue(mTempDrawData));
			mLastCalSumPoint += dataLength;
			mNumCalCount++;
			// After (smallGridNum - 5) * 8 chunks the totals restart at 1 and 0; with 50 small
			// squares that is every 360 chunks.
			if (mNumCalCount >= (smallGridNum - 5) * 8) {
				mNumCalCount = 1;
				mLastCalSumPoint = 0;
			}
			mTempDrawData.clear();
		}
		// Reduced points go to the surface in batches larger than mRefreshDrawSize; in the
		// background they are dropped without drawing.
		if (mRealDrawData.size() > mRefreshDrawSize) {
			if (!isRunningOnBack)
				mRealDrawWave.drawToView(mRealDrawData);
			mRealDrawData.clear();
		}
		// 获取HR并显示
		int tCout = mTotalNumCount % mSampleRate;
		// A heart-rate refresh is posted whenever the counter is a multiple of the rate, i.e. once
		// per second of recorded data. When not sampling the counter never advances and stays 0,
		// so a refresh is posted for every sample.
		if (tCout == 0) {
			Message message = mHandler.obtainMessage();
			message.obj = isLeadOff;
			message.what = ConstValue.SAMPLE_HR_UPDATE;
			mHandler.sendMessage(message);
			// Reset to 0 each second when idle or in long custody. In those cases the counter
			// never reaches mOneHourLen, and the hourly segment below does not fire.
			if (!isSampling || mCustodyType.equals(ConstValue.CUSTODY_TYPE_LONG))
				mTotalNumCount = tCout;
		}
		mEcgPieceData.add(ecg_data[0]);
		int pieces = mEcgPieceData.size();

		// Only recorded samples count toward session time, the banner timeout, slot counters and
		// the hourly segment. The raw temp value is stored, not the filtered one.
		if (isSampling) {
			mEcgWholeData.add(temp);
			mAbnormalShowTime++;
			mSegmentNumCount++;
			mTotalNumCount++;
			// After 3 minutes of samples without a new alarm the banner returns to normal;
			// setAbnormalBack restarts this count.
			if (mAbnormalShowTime > (mSampleRate * 60 * 3)) {// 3分钟
				mHandler.sendEmptyMessage(ConstValue.SAMPLE_SEGMENT_EVENT_RESET);
				mAbnormalShowTime = 0;
			}
			if (isSegmentProgressing) {
				// A piece is saved mPieceLen / 3 samples after a slot's trigger point, so the 4 s
				// window holds about 1.3 s after the event and the rest before it. At 250 Hz slot
				// 0 saves when the counter reaches 7500 + 333 = 7833.
				if (((mSegmentNumCount == (mSampleRate * 30 + mPieceLen / 3)) && (-1 != typeArray[0]))) {
					short[] eData = MathUtil.convList2Arr(mEcgPieceData);
					AbNormalRhythm abnormalRhythm = new AbNormalRhythm(null, typeArray[0], "", mDeviceAddress,
							new Date(), mUser.getId());
					if (!isFirstTest)
						mEcgMeasureAssist.savePiece(abnormalRhythm, eData);
				} else if (hasSecondAlarm && mSegmentNumCount == (segmentNumArray[1] + (mPieceLen / 3))
						&& (-1 != typeArray[1])) {
					short[] eData = MathUtil.convList2Arr(mEcgPieceData);
					AbNormalRhythm abnormalRhythm = new AbNormalRhythm(null, typeArray[1], "", mDeviceAddress,
							new Date(), mUser.getId());
					mEcgMeasureAssist.savePiece(abnormalRhythm, eData);
				} else if (haseThirdAlarm && mSegmentNumCount == (segmentNumArray[2] + (mPieceLen / 3))
						&& (-1 != typeArray[2])) {
					short[] eData = MathUtil.convList2Arr(mEcgPieceData);
					AbNormalRhythm abnormalRhythm = new AbNormalRhythm(null, typeArray[2], "", mDeviceAddress,
							new Date(), mUser.getId());
					mEcgMeasureAssist.savePiece(abnormalRhythm, eData);
				}

				// A segment is due once mSegmentLen samples have passed, counted from 30 s before
				// the slot's trigger. For slot 1 opened at counter 12000 with rate 250, that start
				// is 4500, so it is sent at 4500 + mSegmentLen. arg1 carries the slot index.
				if (mSegmentNumCount == mSegmentLen) {
					Message msg = mHandler.obtainMessage();
					msg.arg1 = 0;
					msg.what = ConstValue.SAMPLE_ACTIVE_SEGMENT_SEND;
					mHandler.sendMessage(msg);
				} else if (hasSecondAlarm
						&& (mSegmentNumCount - (segmentNumArray[1] - mSampleRate * 30)) == mSegmentLen) {
					Message msg = mHandler.obtainMessage();
					msg.arg1 = 1;
					msg.what = ConstValue.SAMPLE_ACTIVE_SEGMENT_SEND;
					mHandler.sendMessage(msg);
				} else if (haseThirdAlarm
						&& (mSegmentNumCount - (segmentNumArray[2] - mSampleRate * 30)) == mSegmentLen) {
					Message msg = mHandler.obtainMessage();
					msg.arg1 = 2;
					msg.what = ConstValue.SAMPLE_ACTIVE_SEGMENT_SEND;
					mHandler.sendMessage(msg);
				}
			} else {
				// With no alarm open, a segment of type 0xfe is sent every mOneHourLen recorded
				// samples. sendEmptyMessage leaves arg1 at 0, so the slot-0 handling applies.
				if (mTotalNumCount > 0 && ((mTotalNumCount % mOneHourLen) == 0)) {
					typeArray[0] = 0xfe;
					isSegmentProgressing = true;
					mHandler.sendEmptyMessage(ConstValue.SAMPLE_ACTIVE_SEGMENT_SEND);
					mTotalNumCount = 0;
					mSegmentNumCount = 0;
				}
			}
		}
		// Keeps the piece window at no more than mPieceLen samples by dropping the oldest once it
		// is full.
		if (pieces == mPieceLen) {
			mEcgPieceData.remove(0);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.measure_toolbar_menu, menu);
		// The persisted flag decides which of the two reminder items is visible. Selecting one
		// persists the opposite state and rebuilds the menu.
		isMute = PreferenceUtil.getInstance().getBooleanValue(ConstValue.REMINDER_SET);
		if (isMute) {
			menu.findItem(R.id.action_menu_reminder).setVisible(false);
			menu.findItem(R.id.action_menu_reminder_mute).setVisible(true);
		} else {
			menu.findItem(R.id.action_menu_reminder).setVisible(true);
			menu.findItem(R.id.action_menu_reminder_mute).setVisible(false);
		}
		menu.findItem(R.id.action_menu_turn_wave)
				.setOnMenuItemClickListener(this);
		return true;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_menu_turn_wave:
				// Flipping the wave is refused during recording. Returning false lets the normal
				// options handling run as well.
				if (!isSampling)
					ConstValue.TURN_WAVE = -ConstValue.TURN_WAVE;
				return false;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_menu_reminder:
				isMute = true;
				PreferenceUtil.getInstance().defaultPersist(ConstValue.REMINDER_SET,
						isMute);
				invalidateOptionsMenu();
				break;

			case R.id.action_menu_reminder_mute:
				isMute = false;
				PreferenceUtil.getInstance().defaultPersist(ConstValue.REMINDER_SET,
						isMute);
				invalidateOptionsMenu();
				break;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStop() {
		super.onStop();
		// While true, the draw thread stops painting and the heart animation and RSSI icon are
		// skipped, but data keeps being processed.
		isRunningOnBack = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinding and stopping the socket are wrapped so a failure in either does not interrupt
		// destruction.
		try {
			unbindService(mServiceConnection);
			SocketConnection.getInstance().stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mExamId = null;
		// Dropping the reference does not stop the draw thread; its loop ends only when
		// isReadingECG and isReconnect are both false.
		if (mDrawThread != null)
			mDrawThread = null;
		System.gc();
	}

	/**
	 * Collects the ECG data, writable command and presentation characteristics, keeping direct
	 * references to the last two for writes and battery reads. Returns true as soon as three are
	 * gathered, and false for no services or fewer matches.
	 */
	private boolean displayGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null || gattServices.size() == 0)
			return false;
		for (BluetoothGattService gattService : gattServices) {
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				UUID uuid = gattCharacteristic.getUuid();
				if (UuidAndBroadcastFilter.UUID_CHARACTERISTIC_ECG_DATA.equals(uuid))
					mCharacteristicList.add(gattCharacteristic);
				else if (UuidAndBroadcastFilter.UUID_CHARACTERISTIC_WRITEABLE_COMMAND.equals(uuid)) {
					mCommandBLEGattCharacteristic = gattCharacteristic;
					mCharacteristicList.add(gattCharacteristic);
				} else if (UuidAndBroadcastFilter.UUID_CHARACTERISTIC_PRESENTATION.equals(uuid)) {
					mBatteryBLEGattCharacteristic = gattCharacteristic;
					mCharacteristicList.add(gattCharacteristic);
				}
				if (3 == mCharacteristicList.size())
					return true;
			}
		}
		return false;
	}

	@Override
	public void dataNotified(byte[] ecg_data) {
		// Packets are queued only while reading or reconnecting. Otherwise any backlog is
		// discarded so a restart does not draw stale data.
		if (isReadingECG || isReconnect) {
			synchronized (mAlgorithmData) {
				mAlgorithmData.offer(ecg_data);
			}
		} else
			mAlgorithmData.clear();
	}

	/**
	 * Shows "- -" on lead-off, and also "- -" in blue until the first positive rate. After that,
	 * isHRStart stays false and every value, including 0, is shown: blue within the configured
	 * limits, red outside them.
	 */
	private String getHR(int hr, boolean isLeadOff) {
		if (isLeadOff) {
			mLeadOff.setVisibility(View.VISIBLE);
			return "- -";
		} else {
			mLeadOff.setVisibility(View.INVISIBLE);
			if (!isHRStart) {
				if (hr >= ConstValue.HR_LIMIT_FLOOR && hr <= ConstValue.HR_LIMIT_UPPER)
					mHR.setTextColor(getResources().getColor(
							R.color.color_blue));
				else
					mHR.setTextColor(getResources().getColor(
							R.color.red_normal));
				return String.valueOf(hr);
			} else if (hr > 0) {
				isHRStart = false;
				if (hr >= ConstValue.HR_LIMIT_FLOOR && hr <= ConstValue.HR_LIMIT_UPPER)
					mHR.setTextColor(getResources().getColor(
							R.color.color_blue));
				else
					mHR.setTextColor(getResources().getColor(
							R.color.red_normal));
				return String.valueOf(hr);
			}
			mHR.setTextColor(getResources().getColor(R.color.color_blue));
			return "- -";
		}
	}

	/**
	 * 停止采样和在ui上停止采样
	 */
	private void stopSampling() {
		// Stops the UI, clears alarm bookkeeping and cancels the elapsed-time timer; the recording
		// buffer mEcgWholeData is kept.
		stopSamplingUI();
		resetAbnormalSendArgs();
		if (mSampleTimer != null) {
			mSampleTimer.cancel();
			mSampleTimer = null;
		}
	}

	private void stopSamplingUI() {
		mSampleStateTV.setText(getResources().getString(R.string.sample_start));
		mSampleStateTV.setTextColor(getResources().getColor(
				R.color.color_white));
		mSampleTimeTV.setVisibility(View.GONE);
		// Drops the device's earlier recording time, so the next session's clock starts from local
		// data only.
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
	 * 启动采样监护时间控制计时器
	 */
	private void startSamplingTimer() {
		// Every 40 ms, mHandler recomputes the elapsed time from the recorded sample count on the
		// main thread.
		if (mSampleTimer == null)
			mSampleTimer = new Timer();
		mSampleTimer.schedule(new TimerTask() { // 间隔40ms
			@Override
			public void run() {
				sendMessage(ConstValue.SAMPLE_TIME_SHOW, 0, null);
			}
		}, 10, 40);
	}

	/**
	 * 设置电池读取
	 */
	private void setBatteryRead() {
		// Falls back to searching the discovered list for the presentation characteristic. The
		// RSSI read starts the 300 ms polling loop in the receiver.
		if (mBatteryBLEGattCharacteristic == null) {
			for (BluetoothGattCharacteristic ecg_cha : mCharacteristicList) {
				if (ecg_cha.getUuid().equals(
						UuidAndBroadcastFilter.UUID_CHARACTERISTIC_PRESENTATION)) {
					mBatteryBLEGattCharacteristic = ecg_cha;
					break;
				}
			}
		}
		if (mBluetoothLeService != null) {
			mBluetoothLeService
					.readCharacteristic(mBatteryBLEGattCharacteristic);
			mBluetoothLeService.readRemoteRssi();
		}

	}

	/**
	 * 采样按钮样式改变方法
	 */
	private void startSamplingUI() {
		mSampleStateTV.setText(getResources().getString(R.string.sample_stop));
		mSampleStateTV.setTextColor(getResources().getColor(
				R.color.color_black));
		mSampleTimeTV.setVisibility(View.VISIBLE);
		mSampleTimeTV.setText(DateAndTimeUtil.secToTime(mCurrentSampleTime));
		// On a fresh session the wave and recording buffer are cleared, so elapsed time starts at
		// zero. After a reconnect they are kept and time continues.
		if (!isReconnect) {
			mRealDrawWave.reDraw();
			mEcgWholeData.clear();
		}
	}

	/**
	 * 设置按键可用
	 */
	private void setEnabled() {
		// mConnectingBar is null-checked because exit clears it.
		mRootView.setAlpha(1);
		if (mConnectingBar != null)
			mConnectingBar.setVisibility(View.GONE);
		mSampleButton.setEnabled(true);
		mSampleButton.setClickable(true);
		mListMenu.setEnabled(true);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitEcgMeasure();
			}
		});
	}

	/**
	 * 设置按键不可用
	 */
	private void setUnEnabled(int textId) {
		// Also removes the toolbar navigation listener. Together with onKeyDown's check on the
		// loading bar, this stops the user leaving mid-operation.
		mConnectingBar.setLoadingText(getResources().getString(textId));
		mRootView.setAlpha(0.5f);
		mConnectingBar.setVisibility(View.VISIBLE);
		mSampleButton.setEnabled(false);
		mSampleButton.setClickable(false);
		mListMenu.setEnabled(false);
		mToolbar.setNavigationOnClickListener(null);
	}

	/**
	 * 更新采样时间
	 */
	private void updateSampleProgress() {
		mSampleTimeTV.setText(DateAndTimeUtil.secToTime(mCurrentSampleTime));
	}

	/**
	 *
	 * @param what
	 *            消息带类型的指令
	 * @param arg
	 *            消息带参数的指令
	 * @param obj
	 *            消息带类型和参数的消息的对象
	 */
	private void sendMessage(int what, int arg, Object obj) {
		// Callable from the draw and timer threads, because mHandler delivers every message on the
		// main thread where it was created.
		Message msg = mHandler.obtainMessage();
		msg.what = what;
		msg.arg1 = arg;
		msg.obj = obj;
		mHandler.sendMessage(msg);
	}

	/**
	 * 获取手环状态
	 */
	private void progressState() {
		// Interprets mStateData after a state query. A manual start goes to the custody-type
		// choice (registered users) or to startCustody. Otherwise the flags decide whether
		// recording is already running and whether transmission must be switched on, and the
		// result is resent to mHandler as BLE_RESPONSE_RESULT. A null reply sends nothing; on the
		// manual path the message keeps what = -1, which mHandler ignores.
		Message message = mHandler.obtainMessage();
		message.what = -1;
		if (mStateData != null) { // 当前状态
			if (isManualStart) {
				if (isRegister)
					createMonitorDialog();
				else
					startCustody();
			} else {
				message.what = ConstValue.BLE_RESPONSE_RESULT;
				// A flag byte of 0x03, for example, means recording and transmission are both on,
				// giving BLE_TRANS_OPEN_OK with isSampling true.
				if ((mStateData[4] & 0x01) != 0) {// 设备是否在记录
					// The device is recording while the stored bean says otherwise. The bean is
					// corrected, persisted as JSON and the screen closed.
					if (mBleDeviceBean.getType() != ConstValue.TYPE_STATE_ON) {
						CommonUtil.customToast(
								this,
								getResources().getString(
										R.string.ecg_measure_device_state_changed),
								Toast.LENGTH_SHORT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
						mBleDeviceBean.setType(ConstValue.TYPE_STATE_ON);
						PreferenceUtil.getInstance().persist(ConstValue.PERSIST_DEVICE,
								JsonUtil.toJson(mBleDeviceBean));
						exitEcgMeasure();
						return;
					}
					mMirhythmRecord = mDbManager.queryRecord(ConstValue.RECORD_ID);
					// A paid record switches the session to SAMPLE_TYPE 4 and real-time long
					// custody.
					if (mMirhythmRecord != null && mMirhythmRecord.getIsPayed()) {
						ConstValue.SAMPLE_TYPE = 4;
						mCustodyType = ConstValue.CUSTODY_TYPE_REAL_TIME_LONG;
					}
					ConstValue.IS_RECORDING = true;
					isSampling = true;
				} else {
					isSampling = false;
					ConstValue.IS_RECORDING = false;
				}
				if ((mStateData[4] & 0xff & 0x02) == 0) // 是否已开启数据传输
					message.arg1 = ConstValue.BLE_TRANS_NOT_OPEN;
				else
					message.arg1 = ConstValue.BLE_TRANS_OPEN_OK;
			}
			mHandler.sendMessage(message);
		}
	}

	/**
	 * 初始化自动采样状态
	 */
	private void initAutoSamplingState() {
		// MathUtil.bytes2Int joins bytes 5 to 8 of the state reply into the device's sample count.
		// Dividing by the rate gives the seconds already recorded, which SAMPLE_TIME_SHOW adds to
		// local time; 15000 samples at 250 Hz give 60 s.
		byte[] timeByte = new byte[4];
		timeByte[0] = mStateData[5];
		timeByte[1] = mStateData[6];
		timeByte[2] = mStateData[7];
		timeByte[3] = mStateData[8];

		mCurrentDeviceSampleTime = MathUtil.bytes2Int(timeByte) / mSampleRate;
		mEcgWholeData.clear();
	}

	/**
	 * 初始化手动采样状态
	 */
	public void initManualSamplingState() {
		// Marks a new local recording. It sets the data file path in the case model and the global
		// state, stores a database record, and, if no alarm is open, marks segment handling as
		// started with event type -1.
		isSampling = true;
		setSampleState(isSampling);
		String dataFilePath = FileUtil.createSPFilePath();
		mFileCaseModel.setPath(dataFilePath);
		ConstValue.CURRENT_COUNTS = 0;
		ConstValue.DATA_FILEPATH = dataFilePath;
		mMirhythmRecord = mEcgMeasureAssist.saveToDB(mFileCaseModel, mPrepayid, mDeviceAddress, mMRealDeviceId);
		if (!isSegmentProgressing) {
			isSegmentProgressing = true;
			mEventType = -1;
		}
	}

	/**
	 * The host comes from the FTP info in the WS reply and the port from
	 * HANDLER_WS_GET_PORT_SUCCESS. The singleton socket is connected only if it is not already.
	 */
	private void initSocket(int socketPort) {
		SocketConnection.getInstance().addService(mBluetoothLeService)
				.setAddress(mFtpInfoBean.getFtpip(), socketPort);
		if (!SocketConnection.getInstance().isConnected())
			SocketConnection.getInstance().connect();
	}

	private void stopSocket() {
		SocketConnection.getInstance().stop();
	}

	/**
	 * 写指令序列到蓝牙设备
	 */
	private void writeCommands() {
		// run() rather than start() executes the body on the calling thread, so the write is
		// issued before writeCommands returns. The class-level lock serializes writes from
		// different callers.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (mCommandBLEGattCharacteristic != null) {
					mCommandBLEGattCharacteristic.setValue(mCommands);
					if (mBluetoothLeService != null)
						synchronized (ECGMeasureActivity2.class) {
							mBluetoothLeService
									.writeCharacteristic(mCommandBLEGattCharacteristic);
						}
				}
			}
		}).run();
	}

	/**
	 * 设置蓝牙通知的特征值
	 */
	private void setNotifyCharas() {
		// Enables notifications on the command and ECG data characteristics only. Once
		// ACTION_GATT_NOTIFICATION_SET arrives, the receiver sends the first state query.
		Queue<BluetoothGattCharacteristic> characteristics = new LinkedList<BluetoothGattCharacteristic>();
		for (BluetoothGattCharacteristic ecg_cha : mCharacteristicList) {
			if (ecg_cha.getUuid().equals(
					UuidAndBroadcastFilter.UUID_CHARACTERISTIC_WRITEABLE_COMMAND)) {
				characteristics.add(ecg_cha);
			} else if (ecg_cha.getUuid().equals(
					UuidAndBroadcastFilter.UUID_CHARACTERISTIC_ECG_DATA)) {
				characteristics.add(ecg_cha);
			}
		}
		mBluetoothLeService.setCharacteristicNotifications(characteristics,
				true);
	}

	private void newRecord() {
		// A BLE_USER_SIGN_OK reply to this command is followed by the record-on command in
		// mHandler.
		mCommands = Commands.userSignCommand(mFileCaseModel);
		writeCommands();
	}

	/**
	 * Reached once the WS info is accepted. For real-time long custody it also requests a socket
	 * port, answered by HANDLER_WS_GET_PORT_SUCCESS.
	 */
	private void initPaidWSInfo() {

		setEnabled();
		if (mCustodyType.equals(ConstValue.CUSTODY_TYPE_REAL_TIME_LONG)) {
			mFileCaseModel.setExamId(mExamId);
			mWsOperateAssist.getSocketPortRX(mExamId);
		}

		// A manual start begins a device record; otherwise the already known sampling state is
		// applied.
		if (isManualStart) {
			newRecord();
			isManualStart = false;
		} else
			setSampleState(isSampling);

		// The branch above always leaves isManualStart false, so registered users reach
		// resetBottomSelectedItem here.
		if (isRegister)
			if (isManualStart) {
				if (mSelectedBottomMenuItem != null
						&& !mCustodyType
						.equals(mSelectedBottomMenuItem.getCustodyType()))
					CommonUtil.customToast(this, resetBottomSelectedItem()
							+ getString(R.string.custody_type_reset),
							Toast.LENGTH_SHORT, Gravity.BOTTOM);
			} else
				resetBottomSelectedItem();
	}

	/**
	 * Segment-long custody maps to menu item 1 and anything else to item 2; the item's name is
	 * returned for the toast.
	 */
	private String resetBottomSelectedItem() {
		return mCustodyType.equals(ConstValue.CUSTODY_TYPE_REAL_TIME_SEGMENT_LONG) ? mEcgMeasureAssist.initSelectedItem(
				1).getCustodyName() : mEcgMeasureAssist.initSelectedItem(2)
				.getCustodyName();
	}

	/**
	 * 开始动态监护
	 */
	private void startCustody() {
		// Resets the diagnosis and stored abnormal events, marks slot 0 with 0xfe, and arms
		// isFirstSave so the first resetAlarm only clears counters.
		RTECG.initDiagnose(mSampleRate,
				(float) ConstValue.ACCURACY_DATA, (short) 1);
		mEcgMeasureAssist.deleteAbnormals();
		typeArray[0] = 0xfe;
		mTotalNumCount = 0;
		isFirstSave = true;
		setUnEnabled(R.string.sampling_start_ing);
		if (isRegister) {
			mSelectedBottomMenuItem = mEcgMeasureAssist.getSelectedItem();
			// Long custody writes a device record at once. Other types first ask the server for
			// custody info, using mMirhythmRecord, which progressState or initManualSamplingState
			// must have set; the answer arrives as HANDLER_WS_SUCCESS_CUSTODY_INFO.
			if (mCustodyType.equals(ConstValue.CUSTODY_TYPE_LONG)) {
				newRecord();
				isManualStart = false;
			} else
				mWsOperateAssist.getCustodyInfoRX(mUser.getMPatientName(),
						mMirhythmRecord.getMRealDeviceId());
		} else {
			mServiceCodeType = String.valueOf(PreferenceUtil.getInstance()
					.getLoginCodeExamType());
			if (mServiceCodeType.equals(ConstValue.CUSTODY_TYPE_LONG)) {
				newRecord();
				isManualStart = false;
			} else
				mWsOperateAssist.getCustodyInfoRX(mUser.getMPatientName(),
						mDeviceAddress);
		}
	}

	/**
	 * 停止动态监护
	 */
	private void stopCustody() {

		// Restores the idle event type and posts HANDLER_WS_CANCEL_OPERATOR_SUCCESS, which writes
		// the record-off command. Its BLE_RECORD_CLOSE_OK reply stores the state and exits.
		mEventType = 254;
		mFileCaseModel.setEventType((short) 254);
		isFirstTest = true;
		setUnEnabled(R.string.sampling_stop_ing);
		mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_CANCEL_OPERATOR_SUCCESS);

	}

	// 设置为异常显示背景
	private void setAbnormalBack() {
		// Restarting the 3-minute count keeps the red banner up for 3 minutes after the latest
		// alarm.
		mAbnormalShowTime = 0;
		mWarnTextSwitcher.setText(getResources().getString(
				R.string.ecg_measure_abnormal));
		mListMenu
				.setImageResource(R.drawable.ic_selector_not_read_view_list);
		mWarnLL.setBackgroundColor(getResources().getColor(
				R.color.red_normal));

	}

	public void setNormalBack() {
		mAbnormalShowTime = 0;
		mListMenu.setImageResource(R.drawable.ic_selector_view_list);
		mWarnLL.setBackgroundColor(getResources().getColor(
				R.color.color_blue));
		mWarnTextSwitcher.setCurrentText(getResources().getString(
				R.string.ecg_measure_normal));
	}

	/**
	 * 保存数据片段的方法
	 *
	 * @param pos
	 *            报警索引
	 */
	private void saveSegment(int pos) {
		// resetAlarm runs first on the main thread and sets the case model's event type. The
		// worker then polls every 500 ms until a full segment is recorded, giving up if sampling
		// stops, copies the last segment, writes it and uploads the collected paths. It waits
		// until mHandler clears isUploading. With a 60 s segment at 250 Hz and 20000 samples
		// recorded, it copies indices 5000 to 19999.
		resetAlarm(pos);
		new Thread(new Runnable() {
			@Override
			public void run() {
				int start = -1;
				int end = 0;
				while (start < 0) {
					if (!isSampling)
						return;
					SystemClock.sleep(500);
					end = mEcgWholeData.size();
					start = (end - mSampleRate * ConstValue.SAMPLE_ABNORMAL_SEGMENT_SIZE);
				}

				List<Short> ecgSegmentData = new ArrayList<Short>();
				synchronized (mEcgWholeData) {
					// The size is rechecked inside the loop because the draw thread keeps changing
					// the list; holding its lock keeps the copy consistent.
					for (int i = start; i < end && i < mEcgWholeData.size(); i++)
						ecgSegmentData.add(mEcgWholeData.get(i));
				}

				mFileCaseModel.setmData(MathUtil.convList2Arr(ecgSegmentData));
				try {
					String segmnetPath = mEcgMeasureAssist
							.saveSegmentFile(mFileCaseModel);
					// A path is not added twice, but earlier paths stay in the list and are passed
					// to uploadFiles again with each new segment.
					if (!mCaseSegments.contains(segmnetPath))
						mCaseSegments.add(segmnetPath);
				} catch (IOException | OutOfSDSizeException e) {
					e.printStackTrace();
				}
				if (mCaseSegments.size() > 0) {
					isUploading = true;
					try {
						mWsOperateAssist.uploadFiles(mCaseSegments,
								mFtpInfoBean);
					} catch (IOException e) {
						isUploading = false;
						e.printStackTrace();
					}
					while (isUploading) {
						SystemClock.sleep(1000);
					}
				}
			}
		}).start();
	}

	private boolean isFirstSave = true;

	/**
	 * Frees an alarm slot once its segment is handled and records its type on the case model.
	 * Freeing slot 0 keeps isFirstTest false, so later events use the escalation path. Freeing
	 * slot 1 or 2 with no higher slot open returns to the first-alarm state. The first call after
	 * startCustody only clears counters.
	 */
	private void resetAlarm(int pos) {
		if (!isFirstSave)
			switch (pos) {
				case 0:
					mFileCaseModel.setEventType((short) typeArray[0]);
					typeArray[0] = -1;
					segmentNumArray[0] = 0;
					alarmLeveArray[0] = 0;
					isFirstTest = false;
					if (!haseThirdAlarm && !hasSecondAlarm)
						isSegmentProgressing = false;
					break;
				case 1:
					mFileCaseModel.setEventType((short) typeArray[1]);
					typeArray[1] = -1;
					segmentNumArray[1] = 0;
					alarmLeveArray[1] = 0;
					if (!haseThirdAlarm) {
						isFirstTest = true;
						isSegmentProgressing = false;
					}
					hasSecondAlarm = false;
					break;
				case 2:
					mFileCaseModel.setEventType((short) typeArray[2]);
					typeArray[2] = -1;
					segmentNumArray[2] = 0;
					alarmLeveArray[2] = 0;
					haseThirdAlarm = false;
					isFirstTest = true;
					isSegmentProgressing = false;
					break;
			}
		else {
			isFirstSave = false;
			mTotalNumCount = 0;
			isSegmentProgressing = false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// The key is always consumed. Back leaves only through exitEcgMeasure, and only
				// while the loading bar is hidden; after exit has nulled mConnectingBar nothing
				// happens.
				if (mConnectingBar != null
						&& mConnectingBar.getVisibility() != View.VISIBLE)
					exitEcgMeasure();
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Blocks leaving mid-recording. Registered users get a toast for types 1, 2 and 4 and a
	 * confirmation dialog otherwise; unregistered users are blocked while the socket is connected.
	 */
	private void exitEcgMeasure() {
		if (!ClickUtil.isFastDoubleClick()) {
			if (isSampling) {
				if (isRegister)
					switch (ConstValue.SAMPLE_TYPE) {
						case 1:
						case 2:
							CommonUtil.customToast(this, "正在监护中！",
									Toast.LENGTH_SHORT, Gravity.CENTER);
							break;
						case 4: // 监护模式下
							CommonUtil.customToast(
									this,
									getString(R.string.please_stop_custody),
									Toast.LENGTH_SHORT, Gravity.CENTER);
							break;
						default:
							createDialog(R.string.dialog_message_exit_ecgmeasure);
							break;
					}
				else {
					if (SocketConnection.getInstance().isConnected())
						CommonUtil.customToast(this,
								getString(R.string.please_stop_custody),
								Toast.LENGTH_SHORT, Gravity.CENTER);
					else
						doActivityExit();
				}
			} else
				doActivityExit();
		}
	}

	private void doActivityExit() {
		// Transmission is first switched off on the device, and the BLE_TRANS_CLOSE_OK reply
		// disconnects. With a live socket or no reading, the link is dropped directly.
		if (isReadingECG && !SocketConnection.getInstance().isConnected()) {
			mCommands = Commands.mBLE_Trans_Off;
			writeCommands();
		} else {
			isReadingECG = false;
			disConnected();
		}
	}

	private void disConnected() {
		// When connected, the disconnect broadcast finishes through exit; otherwise exit runs now.
		if (isConnected)
			disConnect();
		else
			exit();
	}

	/**
	 * Removing the watcher stops dataNotified calls, and unregistering tolerates a receiver that
	 * was never registered. Clearing isReadingECG lets the draw loop end unless a reconnect is in
	 * progress.
	 */
	private void exit() {
		isBound = false;
		isRunningOnBack = false;
		if (mRealDrawWave != null)
			mRealDrawWave.recycleBgBitmap();
		if (mBluetoothLeService != null) {
			mBluetoothLeService.removeWatcher(this);
			mBluetoothLeService = null;
		}
		try {
			unregisterReceiver(mGattUpdateReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		mEcgWholeData.clear();
		mConnectingBar = null;
		isReadingECG = false;
		if (mSampleTimer != null) {
			mSampleTimer.cancel();
			mSampleTimer = null;
		}
		finish();
	}

	/**
	 * Only one dialog exists at a time: a call while one is shown is ignored, and both buttons
	 * clear the field. The positive action depends on the message id, and the low-battery notice
	 * has no cancel button.
	 */
	private void createDialog(final int msgId) {
		if (mCustomDialog == null) {
			CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
			customBuilder.setMessage(msgId);
			customBuilder.setTitle(R.string.dialog_title_alert);
			customBuilder.setPositiveButton(R.string.dialog_ok_btn,
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							mCustomDialog = null;
							if (msgId == R.string.dialog_message_sampling_cancel)
								stopCustody();
							else if (msgId == R.string.dialog_message_exit_ecgmeasure) {
								// With a live socket, showNotification receives the elapsed time,
								// device bean and user before the screen closes.
								if (SocketConnection.getInstance()
										.isConnected())
									mBluetoothLeService.showNotification(
											mCurrentSampleTime, mBleDeviceBean,
											mUser.getId(),
											mUser.getMPatientName());
								exit();
								isSampling = false;
							} else if (msgId == R.string.dialog_message_cover_record) {
								startCustody();
							} else if (msgId == R.string.net_realtime_custody_or_not) {
								setEnabled();
								mEcgMeasureAssist.showPayType();
							}
						}
					});
			if (msgId != R.string.sample_device_battary_low_level)
				customBuilder.setNegativeButton(R.string.dialog_cancel_btn,
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {
								dialog.dismiss();
								mCustomDialog = null;
								if (msgId == R.string.net_realtime_custody_or_not) {
									isManualStart = false;
									setEnabled();
								}
							}
						});
			mCustomDialog = customBuilder.create();
			mCustomDialog.show();
		}
	}

	public void toPay(int payType) {
		// payType is compared with the WeChat logo drawable id. mHandler, passed to WXPayUtil,
		// handles message 1000 carrying a PayJsonResult.
		if (R.drawable.wx_pay_logo == payType) {
			if (mWXPayUtil == null)
				mWXPayUtil = new WXPayUtil(mHandler, this);
			if (mWXPayUtil.isWXInstalled()) {
				mWXPayUtil
						.toGetPrepayId("2", 1000); // 2(RequestTpye)代表app支付
				CommonUtil.customToast(this,
						getResources().getString(R.string.get_prepay_id_ing),
						Toast.LENGTH_LONG, Gravity.CENTER);
			} else {
				CommonUtil.customToast(this,
						getResources().getString(R.string.wx_not_installed),
						Toast.LENGTH_LONG, Gravity.CENTER);
				setEnabled();
			}
		} else {
			CommonUtil.customSnackbar(mSampleButton,
					getResources().getString(R.string.no_pay_type));
			setEnabled();
		}
	}

	/**
	 * Applies the known recording state and opens the data path. Starting runs the timer and UI
	 * and marks the bean on; stopping closes the socket for real-time long custody, stops sampling
	 * and marks the bean off. Either way isReadingECG is then set so packets are queued, and the
	 * draw thread is started once; isReadingECG must be true before that thread starts, or its
	 * loop ends at once.
	 */
	private void setSampleState(boolean isRecording) {
		LogUtil.print("LogUtil-measure-SampleState-success",
				isRecording + "");
		if (isRecording) {
			startSamplingTimer();
			startSamplingUI();
			mBleDeviceBean.setType(ConstValue.TYPE_STATE_ON);
		} else {
			// 中止监护操作
			if (mCustodyType.equals(ConstValue.CUSTODY_TYPE_REAL_TIME_LONG)
					&& SocketConnection.getInstance().isConnected())
				stopSocket();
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
	 * At 20 percent or less the text turns red. The first such report opens a dialog, and later
	 * ones each show a toast.
	 */
	private void updateBattery(int value) {
		String newValue = value + ConstValue.PER_CENT;
		if (value <= 20) {
			mDeviceBattery.setTextColor(getResources().getColor(
					R.color.red_normal));
			if (!isBatteryNotified) {
				createDialog(R.string.sample_device_battary_low_level);
				isBatteryNotified = true;
			} else
				CommonUtil.customToast(
						ECGMeasureActivity2.this,
						getResources().getString(
								R.string.sample_device_battary_low_level),
						Toast.LENGTH_SHORT, Gravity.CENTER);
		}
		mDeviceBattery.setText(newValue);
		mDeviceBatteryLevel.setImageResource(mEcgMeasureAssist
				.getBatteryResId(value));
	}

	private void updateStep(int stepCount) {
		// Calories come from weight, height, steps and elapsed time. The body icon is updated from
		// that value before the display is zeroed when not sampling.
		double calories = RTECG.getCalorieForData(mFileCaseModel.getmWeight(),
				(int) mFileCaseModel.getmHeight(), stepCount,
				mCurrentSampleTime);
		updateBodyState(calories);
		if (!isSampling) { // 如果没有开始测量，各项指标都默认为0
			stepCount = 0;
			calories = 0;
		}
		String calorieStep = stepCount
				+ getString(R.string.calories_step_info_step) + calories
				+ getString(R.string.calories_step_info_cal);
		mCalorieStepInfo.setText(calorieStep);
	}

	private void updateBodyState(double calories) {
		// A rise above 0.0001 counts as activity. The animation changes only when the state flips,
		// tracked through mPreBackground.
		if (calories - mPreCalories > 0.0001f) {
			if (mPreBackground != R.color.red_normal) {
				mEcgMeasureAssist.startStepBackAnim(mPreBackground,
						R.color.red_normal, mBodyState,
						R.drawable.run_frame_drawable);
				mPreBackground = R.color.red_normal;
				((AnimationDrawable) mBodyState.getDrawable()).start();
			}
		} else {
			if (mPreBackground != R.color.color_blue) {
				mEcgMeasureAssist.startStepBackAnim(mPreBackground,
						R.color.color_blue, mBodyState,
						R.drawable.ic_body_state_static);
				mPreBackground = R.color.color_blue;
			}
		}
		mPreCalories = calories;
	}

	/**
	 * Drains mAlgorithmData until isReadingECG and isReconnect are both false, sleeping 10 ms
	 * whenever it is empty. After each resume the grid background is repainted before the first
	 * packet.
	 */
	private void startDrawThread() {
		mDrawThread = new Thread(new Runnable() {
			public void run() {
				mRefreshDrawSize = MathUtil.getRefreshInterval(mSpeed);
				while (isReadingECG || isReconnect) {
					byte[] ecg_data = mAlgorithmData.poll();
					if (ecg_data != null) {
						if (!isBGDrawn) {
							mRealDrawWave.reDrawBackground();
							isBGDrawn = true;
						}

						// Byte 6 of each packet is the lead-off flag. DataProgress.toECGWaveData
						// turns the packet into samples, each handled by drawECGWave.
						boolean isLeadOff = ecg_data[6] == 0 ? false : true;
						List<Short> ECGWaveData = DataProgress
								.toECGWaveData(ecg_data);
						for (int i = 0; i < ECGWaveData.size(); i++)
							drawECGWave(ECGWaveData.get(i), isLeadOff);
					} else
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
				}
			}
		});

		mDrawThread.start();
	}

	/**
	 * Dismissing the custody-type menu records the selection. The pay chooser either starts
	 * payment or re-enables the UI; a missing type defaults to -1, which takes the no-pay-type
	 * path in toPay.
	 */
	@Override
	public void onDFragmentDismiss(Intent intent) {
		int type = intent.getIntExtra(
				ConstValue.DIALOG_FRAGMENT_DISMISS, 0);
		switch (type) {
			case ConstValue.BOTTOM_MENU_SELECTED_DISMISS:
				mSelectedBottomMenuItem = mEcgMeasureAssist.getSelectedItem();
				LogUtil.print("LogUtil-measure-SelectedBottomMenuItem",
						mSelectedBottomMenuItem.getCustodyName() + "");
				break;
			case ConstValue.PAY_CHOOSE_DISMISS:
				final boolean confirmed = intent.getBooleanExtra(
						ConstValue.DIALOG_FRAGMENT_CONFIRMED, false);
				if (confirmed)
					toPay(intent.getIntExtra(ConstValue.PAY_TYPE, -1));
				else
					setEnabled();
				break;
			default:
				setEnabled();
				break;
		}
	}

	/**
	 * Set only by the user-upload listener callbacks.
	 */
	private boolean mIsUpUser;

	/*
	 * 在手动采样下判断在监护模式还是日常模式
	 */
	private void createMonitorDialog() {
		// The popup passes the stored sampling-time index through to startTimer.
		if (!ClickUtil.isFastDoubleClick()) {
			final int samplingIdx = PreferenceUtil.getInstance()
					.getSamplingTimes();
			new CustomPopWin(ECGMeasureActivity2.this, samplingIdx,
					new CustomPopWin.OnChooseTimeTypeListenter() {
						@Override
						public void ChooseTimeTypeListenter(int type) {
							checkUpLoadStatus(type, samplingIdx);
						}
					}).showAtScreenBottom(mECGSurfaceView);
		}
	}

	/**
	 * Starts custody once the user is uploaded. Otherwise, with a network, another upload is begun
	 * and the check repeats until uploadUserTimes reaches 2. The first call counts 1 and repeats;
	 * the second counts 2 and shows the failure toast unless mIsUpUser became true meanwhile.
	 */
	private void checkUpLoadStatus(final int type, final int samplingIdx) {
		if (mIsUpUser)
			startTimer(type, samplingIdx);
		else {
			if (new ConnectionUtil(ECGMeasureActivity2.this).isNetworkConnected())
				try {
					mWsOperateAssist.uploadUser(mUser,
							new IUpLoadUserListener() {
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
					if (uploadUserTimes < 2)
						checkUpLoadStatus(type, samplingIdx);
					else
						CommonUtil.customToast(
								ECGMeasureActivity2.this,
								getString(R.string.start_custody_fail),
								Toast.LENGTH_SHORT, Gravity.CENTER);
				}
			else
				CommonUtil.customToast(ECGMeasureActivity2.this,
						getString(R.string.start_custody_fail),
						Toast.LENGTH_SHORT, Gravity.CENTER);

		}
	}

	/**
	 * Sets SAMPLE_TYPE and the label in INF_VALUE[15]. Type 2 starts custody and stops it after
	 * the chosen minutes plus 1 s, so "30" gives 1,801,000 ms. Type 3 starts without a timer, and
	 * type 4 goes to payment. Any other type leaves the delay at 0, so the timer fires at once and
	 * posts the stop.
	 */
	private void startTimer(int type, int samplingIdx) {
		long delayTime = 0;
		ConstValue.SAMPLE_TYPE = type;
		switch (type) {
			case 2:
				delayTime = Integer
						.parseInt(ConstValue.SAMPLING_TIMES_ARRY[samplingIdx])
						* 60 * 1000 + 1000;
				mCustodyType = ConstValue.CUSTODY_TYPE_LONG;
				startCustody();
				ConstValue.INF_VALUE[15] = "AUTO";
				break;
			case 3:
				mCustodyType = ConstValue.CUSTODY_TYPE_LONG;
				startCustody();
				ConstValue.INF_VALUE[15] = "MANU";
				return;
			case 4:
				setUnEnabled(R.string.sampling_start_ing);
				mCustodyType = ConstValue.CUSTODY_TYPE_REAL_TIME_LONG;
				setEnabled();
				mEcgMeasureAssist.showPayType();
				ConstValue.INF_VALUE[15] = "MANU";
				return;
		}
		mTimer = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				// The timer is cancelled from inside its own task; the posted stop message then
				// writes the record-off command.
				stopTimer();
				ECGMeasureActivity2.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_CANCEL_OPERATOR_SUCCESS);
					}
				});
			}
		};
		mTimer.schedule(timerTask, delayTime);
	}

	private void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	@Override
	protected int setLayoutResId() {
		return R.layout.fragment_ecg_measure;
	}

	/**
	 * Created on the main thread, so every message, including those posted from the draw, timer
	 * and worker threads, is handled there. It is the hub for command sequencing, UI updates and
	 * web-service results.
	 */
	@SuppressLint("HandlerLeak")
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case ConstValue.BLE_CHARACTER_FOUNDED:// ACTION_GATT_SERVICES_DISCOVERED
					setNotifyCharas();
					break;

				case ConstValue.SAMPLE_TIME_SHOW:// 更新采样时间
					if (isSampling) {
						// Elapsed seconds = locally recorded samples / rate + device offset; 7500
						// samples at 250 Hz plus a 60 s offset give 90.
						mCurrentSampleTime = mEcgWholeData.size() / mSampleRate;
						mCurrentSampleTime = mCurrentSampleTime + mCurrentDeviceSampleTime;
						updateSampleProgress();
					}
					break;

				case ConstValue.BLE_RESPONSE_RESULT:// ACTION_GATT_COMMAND_AVAILABLE
					// Command state machine. User sign leads to record on, and
					// transmission-not-open leads to transmission on. Transmission open stops the
					// watchdog, then either fetches custody info when recording or applies the
					// idle state, and finally registers this activity as watcher so packets
					// arrive.
					switch (msg.arg1) {
						case ConstValue.BLE_USER_SIGN_OK:// Recording
							mCommands = Commands.recordOnCommand(mFileCaseModel);
							writeCommands();
							break;
						case ConstValue.BLE_RECORD_OPEN_OK:
							mEcgMeasureAssist.deleteAbnormal();
							ConstValue.IS_RECORDING = true;
							// Once a paid session's record is open, isPaySuccess is cleared.
							if (ConstValue.SAMPLE_TYPE == 4)
								if (isPaySuccess)
									isPaySuccess = false;
							break;
						// Recording closed on the device: the bean is stored as off, the global
						// flags mark the data for saving, INF_VALUE[16] gets the end date and the
						// screen closes.
						case ConstValue.BLE_RECORD_CLOSE_OK:
							mBleDeviceBean.setType(ConstValue.TYPE_STATE_OFF);
							mEcgMeasureAssist.bindUserAndDevice(mBleDeviceBean, mUser);
							isSampling = false;
							ConstValue.IS_TO_SAVE_DATA = true;
							ConstValue.IS_RECORDING = false;
							ConstValue.INF_VALUE[16] = DateTools.getDate(null);
							mEcgMeasureAssist.deleteAbnormals();
							if (mCustodyType.equals(ConstValue.CUSTODY_TYPE_REAL_TIME_LONG) && SocketConnection.getInstance().isConnected())
								stopSocket();
							exit();
							break;
						case ConstValue.BLE_TRANS_OPEN_OK:
							stopConnectTimer();
							if (isSampling) {
								initAutoSamplingState();
								if (isRegister)
									mWsOperateAssist.getCustodyInfoRX(mUser.getMPatientName(), mMirhythmRecord == null ? null : mMirhythmRecord.getMRealDeviceId());
								else
									mWsOperateAssist.getCustodyInfoRX(mUser.getMPatientName(), mDeviceAddress);
							} else
								setSampleState(isSampling);
							mBluetoothLeService.addWatcher(ECGMeasureActivity2.this);
							break;
						case ConstValue.BLE_TRANS_CLOSE_OK:
							isReadingECG = false;
							stopSocket();
							disConnected();
							break;
						case ConstValue.BLE_QUERY_STATE:
							mStateData = (byte[]) msg.obj;
							progressState();
							break;
						// Resends the same mCommands up to two times; the return skips the reset
						// below so the count accumulates. After the third failure the session is
						// set to idle.
						case ConstValue.BLE_RESPONSE_FAIL:
							if (reTryTimes < 2) {
								writeCommands();
								reTryTimes++;
							} else {
								reTryTimes = 0;
								CommonUtil.customSnackbar(mSampleButton,
										getResources()
												.getString(
														R.string.error_ble_device_start_fail));
								isSampling = false;
								setSampleState(isSampling);
							}
							return;
						case ConstValue.BLE_TRANS_NOT_OPEN:
							mCommands = Commands.mBLE_Trans_On;
							writeCommands();
							break;
					}
					reTryTimes = 0;
					break;
				case ConstValue.BLE_GET_DEVICE_STATE:// BluetoothLeService查询状态
					mCommands = Commands.mBLE_QueryState;
					writeCommands();
					break;
				case ConstValue.SAMPLE_HEART_SOUND_PLAY:// 心跳动画和音效
					if (!isRunningOnBack) {
						mHeart.startAnimation(mHeartAnim);
						if (!isMute)
							mHeartBeat.play(mHeartBeatSoundId, 1f, 1f,
									10, 0, 1f);
					}
					break;

				case ConstValue.SAMPLE_SERVICE_BINDED:
					// Three paths: not bound yet binds, bound but not connected initializes and
					// connects, and already connected starts a draw thread and queries the state.
					if (isBound) {
						if (isConnected) {
							startDrawThread();
							mHandler.sendEmptyMessage(ConstValue.BLE_GET_DEVICE_STATE);
						} else if (mBluetoothLeService.initialize())
							mBluetoothLeService.connect(mDeviceAddress);
						else {
							LogUtil.print("LogUtil-measure-mBluetoothLeService.initialize", "fail");
							mHandler.sendEmptyMessage(ConstValue.SAMPLE_BLE_INIT_FAIL);
						}
					} else
						bindServices();
					break;
				case ConstValue.SAMPLE_DEVICE_BATTARY_SHOW:
					updateBattery(msg.arg1);
					break;
				case ConstValue.SAMPLE_BLE_INIT_FAIL:
					CommonUtil
							.customToast(
									ECGMeasureActivity2.this,
									getResources()
											.getString(
													R.string.error_sample_devices_connect),
									Toast.LENGTH_SHORT, Gravity.CENTER);
					LogUtil.print("LogUtil-measure-ble_init", "fail");
					exitEcgMeasure();
					break;
				case ConstValue.SAMPLE_STEP_COUNTS_SHOW:
					updateStep(msg.arg1);
					break;
				case ConstValue.SAMPLE_ABNORMAL_DETECT:
					setAbnormalBack();
					break;
				case ConstValue.SAMPLE_ACTIVE_SEGMENT_SEND:
					// Real-time custody types save and upload the segment; other types only free
					// the alarm slot.
					if (mCustodyType.equals(ConstValue.CUSTODY_TYPE_REAL_TIME_SEGMENT_LONG) || mCustodyType.equals(ConstValue.CUSTODY_TYPE_REAL_TIME_LONG)) {
						if (mEcgWholeData.size() > 0 && isSampling
								&& isSegmentProgressing)
							saveSegment(msg.arg1);
					} else {
						if (mEcgWholeData.size() > 0 && isSampling)
							resetAlarm(msg.arg1);
					}
					break;
				case ConstValue.SAMPLE_HR_UPDATE:// 显示心率
					// mHeartRate[0] is written by the draw thread, and msg.obj holds the lead-off
					// flag of the sample that posted this message.
					mHR.setText(getHR(mHeartRate[0], (Boolean) msg.obj));
					break;
				case ConstValue.SAMPLE_SEGMENT_EVENT_RESET:
					mWarnLL.setBackgroundColor(getResources().getColor(
							R.color.color_blue));
					mWarnTextSwitcher.setCurrentText(getResources().getString(
							R.string.ecg_measure_normal));
					break;
				// A failure during a manual start only re-enables the UI; otherwise the session
				// cannot continue and the screen closes.
				case ConstValue.HANDLER_WS_GETWSINFO_OPERATOR_FAIL:
					if (isManualStart) {
						CommonUtil.customSnackbar(mSampleButton, getResources()
								.getString(R.string.error_submit_custody_failed));
						isManualStart = false;
						setEnabled();
					} else {
						CommonUtil.customToast(
								ECGMeasureActivity2.this,
								getString(R.string.error_get_ftp_failed),
								Toast.LENGTH_SHORT, Gravity.CENTER);
						isSampling = false;
						LogUtil.print("LogUtil-measure-getWsInfo", "fail");
						exitEcgMeasure();
					}
					break;

				case ConstValue.HANDLER_WS_CANCEL_OPERATOR_SUCCESS:
					mCommands = Commands.mBLE_Record_Off;
					writeCommands();
					break;
				case ConstValue.HANDLER_FTP_UPLOAD_SUCCESS:
					mWsOperateAssist.uploadSegmentRX(mUser, (File) msg.obj,
							mCaseSegments, mMirhythmRecord.getMExamId());
					break;
				case ConstValue.HANDLER_WS_SYNCUSER_OPERATOR_SUCCESS:
					if (isPaySuccess)
						mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_SUBMIT_CUSTODY);
					break;
				case ConstValue.HANDLER_WS_SYNCUSER_OPERATOR_FAIL:
					if (isManualStart) {
						CommonUtil.customSnackbar(mSampleButton,
								getResources().getString(
										R.string.error_submit_custody_failed));
						isManualStart = false;
						setEnabled();
					} else {
						CommonUtil.customToast(
								ECGMeasureActivity2.this,
								getResources().getString(
										R.string.error_sync_user_fail),
								Toast.LENGTH_SHORT, Gravity.CENTER);
						isSampling = false;
						LogUtil.print("LogUtil-measure-syncuser", "fail");
						exitEcgMeasure();
					}
					break;
				case ConstValue.HANDLER_FTP_UPLOAD_FAIL:
					isUploading = false;
					CommonUtil.customToast(ECGMeasureActivity2.this,
							getString(R.string.error_upload_segment_fail),
							Toast.LENGTH_SHORT, Gravity.CENTER);
					break;
				case ConstValue.HANDLER_WS_CANCEL_OPERATOR_FAIL:
					setEnabled();
					CommonUtil.customSnackbar(mSampleButton,
							getResources().getString(
									R.string.error_cancel_custody_failed));
					break;

				case ConstValue.HANDLER_WS_SUCCESS_CUSTODY_INFO:
					// Fields are cut out between the <type> and <msg> tags. On a manual start, no
					// custody type records locally for registered users or submits the login-code
					// type otherwise, and long custody records locally. Any other type passes the
					// exam id to the submit-success path. Without a manual start, no or long
					// custody just applies the sampling state.
					String returnString = (String) msg.obj;
					mCustodyType = StringUtil.getMiddle(returnString, "<type>",
							"</type>");
					if (isManualStart) {
						switch (mCustodyType) {
							case ConstValue.CUSTODY_TYPE_NONE:
								if (isRegister) {
									mCustodyType = ConstValue.CUSTODY_TYPE_LONG;
									newRecord();
								} else {
									mCustodyType = mServiceCodeType;
									mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_SUBMIT_CUSTODY);
								}
								break;
							case ConstValue.CUSTODY_TYPE_LONG:
								if (!isRegister)
									CommonUtil.customToast(ECGMeasureActivity2.this,
											getString(R.string.realtime_custody_canceled),
											Toast.LENGTH_SHORT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
								newRecord();
								isManualStart = false;
								break;
							default:
								mExamId = StringUtil.getMiddle(returnString,
										"<msg>", "</msg>");
								mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_SUBMIT_CUSTODY_SUCCESS);
								break;
						}
					} else
						switch (mCustodyType) {
							case ConstValue.CUSTODY_TYPE_NONE:
							case ConstValue.CUSTODY_TYPE_LONG:
								setSampleState(isSampling);
								break;
							default:
								mExamId = StringUtil.getMiddle(returnString,
										"<msg>", "</msg>");
								mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_SUBMIT_CUSTODY_SUCCESS);
								break;
						}
					break;
				case ConstValue.HANDLER_WS_TIMEOUT:
					CommonUtil.customToast(ECGMeasureActivity2.this,
							getString(R.string.connect_net_timeout),
							Toast.LENGTH_SHORT, Gravity.CENTER);
					isManualStart = false;
					setEnabled();
					break;
				case ConstValue.HANDLER_WS_FAIL_CUSTODY_INFO:
					LogUtil.print("LogUtil-measure-custody", "fail");
					CommonUtil.customToast(ECGMeasureActivity2.this,
							getString(R.string.get_custody_info_fail),
							Toast.LENGTH_SHORT, Gravity.CENTER);
					if (isManualStart) {
						setEnabled();
						isManualStart = false;
					} else if (isReconnect) {
						// During a reconnect with real-time custody, the query is retried after 15
						// s.
						if (mCustodyType.equals(ConstValue.CUSTODY_TYPE_REAL_TIME_SEGMENT_LONG) || mCustodyType.equals(ConstValue.CUSTODY_TYPE_REAL_TIME_LONG))
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (isRegister)
										mWsOperateAssist
												.getCustodyInfoRX(
														mUser.getMPatientName(),
														mMirhythmRecord
																.getMRealDeviceId());
									else
										mWsOperateAssist.getCustodyInfoRX(
												mUser.getMPatientName(),
												mDeviceAddress);
								}
							}, 15000L);
					} else {
						if (!isReadingECG)
							isSampling = false;
						exitEcgMeasure();
					}
					break;
				case ConstValue.HANDLER_WS_SUBMIT_CUSTODY_SUCCESS:
					// A non-empty exam id is stored on the database record. The WS info request
					// then fetches FTP details and the service deadline.
					if (!StringUtil.isEmpty((String) msg.obj)) {
						mExamId = (String) msg.obj;
						if (mExamId != null && mMirhythmRecord != null) {
							mMirhythmRecord.setMExamId(mExamId);
							mDbManager.update(mMirhythmRecord);
						}
					}
					mWsOperateAssist.getWSInfoRX(mUser.getMPatientName(),
							isRegister, mFileCaseModel, mExamId);
					break;
				case ConstValue.HANDLER_WS_GETWSINFO_OPERATOR_SUCCESS:
					WSResponseBean responseBean = (WSResponseBean) msg.obj;
					mFtpInfoBean = responseBean.getFTP();
					String deadline = responseBean.getTimeLimit();
					// Registered users skip the deadline check. Since they are handled in this
					// first branch, the isRegister test in the manual branch below is false. An
					// expired code during a manual start therefore falls back to a local long
					// record; without a manual start, custody is cleared and the sampling state
					// applied.
					if (isRegister) // 注册用户不进行有效期检测
						initPaidWSInfo();
					else if (mEcgMeasureAssist.resetPaid(mCustodyType, deadline))// 普通用户，进行有效期检测
						initPaidWSInfo();
					else if (isManualStart)
						if (isRegister) {
							setEnabled();
							mEcgMeasureAssist.showPayType();
						} else {
							CommonUtil.customToast(ECGMeasureActivity2.this,
									getString(R.string.service_code_overdue),
									Toast.LENGTH_SHORT, Gravity.CENTER);
							isManualStart = false;
							setEnabled();
							mCustodyType = ConstValue.CUSTODY_TYPE_LONG;
							newRecord();
						}
					else {
						mCustodyType = ConstValue.CUSTODY_TYPE_NONE;
						setSampleState(isSampling);
					}
					LogUtil.print("LogUtil-measure-mCustodyType", mCustodyType);
					break;
				case ConstValue.HANDLER_WS_SUBMIT_CUSTODY:
					// Only real-time long custody is submitted, with a fresh random 15-character
					// device id.
					if (mCustodyType.equals(ConstValue.CUSTODY_TYPE_REAL_TIME_LONG)) {
						mMRealDeviceId = StringUtil.getRandomString(15);
						mWsOperateAssist.submitCustodyRealTimeRX(
								mUser.getMPatientName(), isRegister,
								mCustodyType, mDeviceAddress, mMRealDeviceId);
					}
					break;
				case ConstValue.HANDLER_WS_SUBMIT_CUSTODY_FAIL:
					CommonUtil.customToast(ECGMeasureActivity2.this,
							getString(R.string.error_submit_custody_failed),
							Toast.LENGTH_SHORT, Gravity.CENTER);
					isManualStart = false;
					setEnabled();
					break;
				case ConstValue.HANDLER_WS_GET_PORT_SUCCESS:
					initSocket(msg.arg1);
					break;
				case ConstValue.HANDLER_WS_NO_PATIENT_ID:
					// A successful sync comes back as HANDLER_WS_SYNCUSER_OPERATOR_SUCCESS, which
					// resubmits the custody only after a successful payment.
					mWsOperateAssist.syncUserRX(mUser, false);
					break;
				// 微信支付
				case 1000:
					PayJsonResult result = (PayJsonResult) msg.obj;
					// Code 100 means the prepay order was accepted. Its prepayid is kept for the
					// database record, and the map is handed to WXPayUtil.toWXPay.
					if (result.getCode() == 100) { // 提交成功
						Map<String, String> value = (Map<String, String>) result
								.getResponse().getCont();
						mPrepayid = value.get("prepayid");
						mWXPayUtil.toWXPay(value);
					} else {
						CommonUtil.customSnackbar(mSampleButton,
								result.getMsg());
						setEnabled();
					}
					break;

				case 1001:
					// Payment done: custody becomes real-time long and is submitted with a new
					// random device id.
					isPaySuccess = true;
					mCustodyType = ConstValue.CUSTODY_TYPE_REAL_TIME_LONG;
					mMRealDeviceId = StringUtil.getRandomString(15);
					mWsOperateAssist.submitCustodyRX(mUser.getMPatientName(),
							isRegister, mCustodyType, mDeviceAddress,
							mMRealDeviceId);
					break;
				case ConstValue.HANDLER_FTP_UPLOAD_FINISH:
					// Ends the wait loop at the end of the saveSegment worker.
					isUploading = false;
					break;

				default:
					break;
			}
		}
	};
}
