/*
 * Helps the ECG measurement activity by writing segment DAT and ATR files, inserting records and
 * abnormal pieces through DBHelper, showing a stored piece in a popup, binding or unbinding a
 * device, and picking battery and signal icons. The constructor casts its Context to
 * ECGMeasureActivity, and that activity supplies resources, the fragment manager and the manual
 * sampling reset. The user and MAC address given at construction scope piece lookup, the warning
 * list and piece deletion. RxJava chains move string building, parsing and database writes to
 * background schedulers and return to the main thread only for UI work.
 */
package com.cynenix.mirhythm.util.assist;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.activity.ECGMeasureActivity;
import com.cynenix.mirhythm.bean.BleDeviceBean;
import com.cynenix.mirhythm.bean.model.FileCaseModel;
import com.cynenix.mirhythm.exception.OutOfSDSizeException;
import com.cynenix.mirhythm.fragment.DFragmentPayChoose;
import com.cynenix.mirhythm.fragment.WarnListFragment;
import com.cynenix.mirhythm.greendao.AbNormalRhythm;
import com.cynenix.mirhythm.greendao.DBHelper;
import com.cynenix.mirhythm.greendao.MirhythmRecord;
import com.cynenix.mirhythm.greendao.User;
import com.cynenix.mirhythm.util.CommonUtil;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.DateAndTimeUtil;
import com.cynenix.mirhythm.util.DateTools;
import com.cynenix.mirhythm.util.JsonUtil;
import com.cynenix.mirhythm.util.PreferenceUtil;
import com.cynenix.mirhythm.util.StringUtil;
import com.cynenix.mirhythm.view.dialog.BottomMenuItem;
import com.cynenix.mirhythm.view.popup.PopWindowPiece;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * [ECGMeasureActivity帮手]
 */
public class ECGMeasureAssist implements Serializable{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Throws ClassCastException at construction if the Context is not an ECGMeasureActivity.
	 */
	private ECGMeasureActivity mContext;
	
	private DBHelper mDBManager;
	
	/**
	 * Pieces are shown only when their stored MAC equals this value, and deletes and the warning
	 * list are scoped by it.
	 */
	private String MACAddress;
	
	private User mUser;
	
	/**
	 * Keeps showPiece to one load at a time; it is set before subscribing and cleared in onNext or
	 * onError.
	 */
	boolean isLoading = false;	
	
	public ECGMeasureAssist(Context context,User user,String MACAddress) {
		this.mContext = (ECGMeasureActivity)context;
		this.mDBManager = DBHelper.getInstance(mContext);
		this.mUser = user;
		this.MACAddress = MACAddress;
	}
	
	/**
	 * 保存分段文件
	 * @param fileCaseModel
	 * @throws IOException
	 * @throws OutOfSDSizeException
	 */
	public String  saveSegmentFile(FileCaseModel fileCaseModel)
			throws IOException, OutOfSDSizeException {
		// 获取当前系统时间
		Date now = DateTools.getNow();
		// Stamped before the byte arrays are built from the model below.
		fileCaseModel.setExam_dateTime(now);

		// 文件名称: 根路径 + FTP路径 + 时间
		String subfixFileName = DateTools.formatDate(now,
				ConstValue.DAY_TIME_STR_PATTEN);
		// Base path without extension, built as root path + FTP path + formatted time; the DAT and
		// ATR files share it, and it is returned so the caller can find both.
		String fileName = ConstValue.MIRHYTHM_ROOT_PATH
				+ fileCaseModel.getFtpFilePath() + subfixFileName;

		// guid为分段的guid与平时并不一样
		fileCaseModel.setSegmentGUID(fileCaseModel.getWsRecordGuid()
				+ subfixFileName);
		// Segments saved within the same formatted time value get the same segment GUID and file
		// name.
		byte[] datInfos = CommonUtil.datInfoByteArr(fileCaseModel);

		// The DAT file is written before the ATR file, so if the ATR write throws, the DAT file is
		// already on disk.
		CommonUtil.write2File(fileName + ConstValue.FILE_TYPE_DAT, datInfos);

		byte[] atrInfos = CommonUtil.atrInfos2ByteArr(fileCaseModel);

		// 保存ATR文件
		CommonUtil.write2File(fileName + ConstValue.FILE_TYPE_ATR, atrInfos);
		return fileName;
	}
	
	/**
	 * 插入记录
	 * @param fileCaseModel
	 * @param samplingState
	 * @param importECHAbsolutePath
	 * @param prepayId
	 * @param device_name
	 */
	public MirhythmRecord saveToDB(FileCaseModel fileCaseModel,int samplingState,String importECHAbsolutePath,String prepayId,String device_name){
		// 设置 MirhythmRecord 实体的属性
		MirhythmRecord newRecord = new MirhythmRecord();
		// A null id lets the insert assign a key, which is read back after the insert below.
		newRecord.setId(null);
		newRecord.setMPatientPhone(fileCaseModel.getPhoneNumber());
		newRecord.setMPatientName(fileCaseModel.getPatient_name());
		newRecord.setMPatientSex(fileCaseModel.getSex());
		newRecord.setMPatientId(fileCaseModel.getPatient_id());
		newRecord.setMRecordGuid(fileCaseModel.getRecordGuid());
		newRecord.setMWsRecordGuid(fileCaseModel.getWsRecordGuid());
		newRecord.setMExamId(fileCaseModel.getExamId());
		newRecord.setMDeviceId(fileCaseModel.getDeviceId());
		
		Date now = DateTools.getNow();
		// This is a second getNow call; the date-only field below comes from the first one.
		newRecord.setMExamDateTime(DateTools.getNow());
		// The deprecated Date constructor takes the year-1900 and 0-based month that getYear and
		// getMonth return, so this truncates now to local midnight.
		newRecord.setMExamDate(new Date(now.getYear(),now.getMonth(),now.getDate()));

		newRecord.setMAccountName(fileCaseModel.getAccount());
		
		newRecord.setIsDiagnosed(false);
		// 未上传
		newRecord.setIsUploaded(false);
		newRecord.setIsDownloaded(false);
		
		newRecord.setIsFromWeb(false);
		newRecord.setIsRecording(false);

		newRecord.setMTurnWave(ConstValue.TURN_WAVE);
		newRecord.setMDeviceType(ConstValue.DEVICE_MiRHYTH);// 1

		newRecord.setMPrecision(ConstValue.ACCURACY_DATA);

		newRecord.setMRecordDate(DateTools.getDateStrNow());// 记录产生日期
		newRecord.setMRecordTime(DateTools.getTimeStrNow());// 记录产生时间

		// 如果导入为TRUE,保存文件路径和名称
		if (samplingState == 1
				|| (samplingState == 2
				&& importECHAbsolutePath != null)) {
			newRecord.setMFileName("RKeXECG.dat");
			newRecord.setMFileAbsolutePath(importECHAbsolutePath
					+ "/RKeXECG.dat");
			newRecord.setMDatPath(importECHAbsolutePath + "/RKeXECG.dat");
			
			// 为导入
			newRecord.setIsImported(true);
		} else {
			newRecord.setIsImported(false);
		}
		
		
		// State 1 records 30 seconds. State 2 reads the selected index from preferences, takes
		// that minutes string and multiplies it by 60, so "5" gives 300 seconds. State 4 leaves
		// the time unset.
		if (samplingState == 1) {
			newRecord.setMTimePassed(DateAndTimeUtil.secToTime(30));
		} else if (samplingState == 2) {
			int selectedIndex = PreferenceUtil.getInstance().getSamplingTimes();
			String selectedTimes = ConstValue.SAMPLING_TIMES_ARRY[selectedIndex];
			newRecord.setMTimePassed(DateAndTimeUtil.secToTime(Integer
					.parseInt(selectedTimes) * 60));
		}else if (samplingState == 4) {
			newRecord.setIsPayed(true);
			newRecord.setIsApplyMaunalReport(true);
		}
		newRecord.setMSampleType(samplingState);
		newRecord.setMRealDeviceId(device_name);
		
		// 插入payId
		if (prepayId != null) {
			newRecord.setMPrepayId(prepayId);
		}
		
		// The user is updated with the new record GUID before the record itself is inserted.
		mUser.setRecordGUID(fileCaseModel.getRecordGuid());
		
		mDBManager.update(mUser);
		mDBManager.insert(newRecord);
		// The generated id goes into a static and into preferences under ON_RECORD_ID, so it can
		// be read back later.
		ConstValue.RECORD_ID = newRecord.getId();
		PreferenceUtil.getInstance().persist(ConstValue.ON_RECORD_ID,
				ConstValue.RECORD_ID);
		return newRecord;
	}
	
	/**
	 * 保存异常片段
	 */
	public void savePiece(final AbNormalRhythm abNormalRhythm,short[] data) {
		// Samples are joined with DATA_SEPARATOR and no trailing separator, so {1,-2,3} becomes
		// "1", sep, "-2", sep, "3"; showPiece splits this format back. With no subscribeOn, the
		// joining runs on the caller's thread, and the insert runs on the io scheduler.
		Observable.just(data)
				.map(new Func1<short[], String>() {

					@Override
					public String call(short[] data) {
						StringBuffer abNormalSrc = new StringBuffer();
		        		for(int i = 0;i<data.length;i++) {
		        			abNormalSrc.append(data[i]);
		        			if(i<data.length-1) {
		        				abNormalSrc.append(ConstValue.DATA_SEPARATOR);
		        			}
		        		}
		        		return abNormalSrc.toString();
					}
					
				})
				.observeOn(Schedulers.computation())
				.map(new Func1<String, AbNormalRhythm>() {

					@Override
					public AbNormalRhythm call(String src) {
						abNormalRhythm.setMAbNormalSrc(src);
						return abNormalRhythm;
					}
					
				})
				.observeOn(Schedulers.io())
				.subscribe(new Action1<AbNormalRhythm>() {

					@Override
					public void call(AbNormalRhythm abNormal) {
						mDBManager.insert(abNormal);
					}
					
				});
	}
	
	/**
	 * 显示异常片段
	 * @param parent
	 */
	public void showPiece(final int position,final View parent,final double accuracyData,final ProgressBar progressBar) {
		// The bar is shown before the isLoading check, so a call made during a load still shows
		// it.
		if(progressBar!=null){
			progressBar.setVisibility(View.VISIBLE);
		}
    	
		if(!isLoading){
			isLoading = true;
			Observable.create(new Observable.OnSubscribe<AbNormalRhythm>() {

				@Override
				public void call(Subscriber<? super AbNormalRhythm> subscriber) {
					// An out-of-range position throws inside the try and is sent to onError.
					List<AbNormalRhythm> abNormals = mUser.getUserToAbNormals();
					try {
						AbNormalRhythm abNormalRhythm = abNormals.get(position);
						// A piece is emitted only if it belongs to the current device MAC. A bad
						// position or another device's piece goes to onError.
						if(abNormalRhythm.getMAbNormalMAC().equals(MACAddress)) {
							subscriber.onNext(abNormalRhythm);
						} else {
							subscriber.onError(new IllegalArgumentException(abNormalRhythm.getMAbNormalMAC()));
						}
					}catch(Exception e) {
						subscriber.onError(e);
					}
				}
			
			})
			.subscribeOn(Schedulers.io())//IO线程取数据并分发
			.observeOn(Schedulers.computation())//后续操作在后台线程
			.filter(new Func1<AbNormalRhythm, Boolean>() {

				@Override
				public Boolean call(AbNormalRhythm abNormalRhythm) {
					return abNormalRhythm!=null;
				}
				
			})
			.map(new Func1<AbNormalRhythm, String>() {

				@Override
				public String call(AbNormalRhythm abNormalRhythm) {
					return abNormalRhythm.getMAbNormalSrc();
				}
				
			})
			.map(new Func1<String, short[]>() {

				@Override
				public short[] call(String src) {
					// Reverses the savePiece format. Each token is trimmed and parsed, and a token
					// that is not a number throws NumberFormatException, which reaches onError. An
					// empty source splits to one empty token and also throws.
					String[] texts = src.split(ConstValue.DATA_SEPARATOR);
					int data_length = texts.length;
					short[] data = new short[data_length];
					for(int i = 0;i<data_length;i++) {
						data[i] = Short.valueOf(texts[i].trim());
					}
					return data;
				}
			
			})
			.map(new Func1<short[], PopWindowPiece>() {

				@Override
				public PopWindowPiece call(short[] data) {
					// The accuracy value given to showPiece is passed to the popup along with the
					// samples.
					PopWindowPiece popWindowPiece = new PopWindowPiece(mContext,accuracyData);
					popWindowPiece.createPop(data);
					return popWindowPiece;
				}
				
			})
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(new Subscriber<PopWindowPiece>() {

				@Override
				public void onCompleted() {

				}

				@Override
				public void onError(Throwable e) {
					// On failure the bar is hidden, the flag is cleared and the stack trace is
					// printed; nothing else is shown.
					if(progressBar!=null){
						progressBar.setVisibility(View.GONE);
					}
					isLoading = false;
					e.printStackTrace();					
				}

				@Override
				public void onNext(
						PopWindowPiece popWindowPiece) {
					if(progressBar!=null){
						progressBar.setVisibility(View.GONE);	
					}
					isLoading = false;
					// The dimension resource is returned in pixels. With NO_GRAVITY the popup sits
					// at x 0 and that y offset in the parent's window.
					float y = mContext.getResources()
							.getDimension(R.dimen.dp_dimen_180);
					popWindowPiece.showAtLocation(parent, Gravity.NO_GRAVITY, 0,
							(int) y);
				}
				
			});
		}
	}
	
	/**
	 * 显示异常列表
	 */
	public void showWarnList() {
		// The user id and MAC scope the list to this user's pieces for the current device.
		WarnListFragment fragment = WarnListFragment.newInstance(mUser.getId(),MACAddress);
		fragment.show(mContext.getSupportFragmentManager(),ConstValue.WARN_LIST_FRAGMENT);
	}
	
	/**
	 * 申请人工解读
	 */
	public void showPayType() {
		DFragmentPayChoose payChooseDialog = DFragmentPayChoose.getInstance();
		payChooseDialog.show(mContext.getSupportFragmentManager(),"2");
	}
	
	/**
	 * 绑定用户和设备
	 * @param bleDeviceBean
	 * @param user
	 */
	public void bindUserAndDevice(BleDeviceBean bleDeviceBean,User user) {
		// ON binds by storing the address and serial, and OFF stores empty strings. Any other type
		// leaves boundAddress null and the serial unchanged, but the user is still updated and the
		// null value is still persisted.
		String address = bleDeviceBean.getAddress();
		String boundAddress = null;
		int flag = bleDeviceBean.getType();
		if (flag == ConstValue.TYPE_STATE_ON) {
			
			// 绑定设备
			boundAddress = address;
			user.setMSerialNum(bleDeviceBean.getSerialNum());
		}
		else if (flag == ConstValue.TYPE_STATE_OFF) {
			
			//解绑设备
			boundAddress = "";
			user.setMSerialNum("");
		}
		
		
		// 更新数据库user和设备值
		mDBManager.update(user);
		
		// The key always uses the bean's address, so unbinding overwrites the same entry that
		// binding wrote.
		String deviceKey = user
				.getMAccountName()
				+ user.getMPatientName()
				+ address;
		PreferenceUtil.getInstance().persist(deviceKey, boundAddress);
		// The whole bean is saved as JSON whatever its type.
		PreferenceUtil.getInstance().persist(ConstValue.PERSIST_DEVICE, JsonUtil.toJson(bleDeviceBean));
	}
	 
	
	/**
	 * 删除异常
	 */
	public void deleteAbnormal() {
		// The delete runs on the io scheduler, and then the activity's manual sampling state is
		// reset on the main thread.
		Observable.just(mUser)
				.subscribeOn(Schedulers.io())
				.doOnNext(new Action1<User>() {

					@Override
					public void call(User user) {
						mDBManager.deleteAbNormals(user,MACAddress);
					}
					
				})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<User>() {

					@Override
					public void call(User user) {
						mContext.initManualSamplingState();
					}
					
				});
	}
	
	/**
	 * 删除异常
	 */
	public void deleteAbnormals() {
		Observable.just(mUser)
				.subscribeOn(Schedulers.io())
				.doOnNext(new Action1<User>() {

					@Override
					public void call(User user) {
						// The user's cached abnormal list is reset before rows are deleted. No UI
						// step follows.
						user.resetUserToAbNormals();
						mDBManager.deleteAbNormals(user,MACAddress);
					}
					
				})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<User>() {

					@Override
					public void call(User user) {
					}
					
				});
	}
	
	/**
	 * 重置支付状态
	 * @param payStatus
	 * @param expireTime
	 * @return
	 */
	public boolean resetPaid(String payStatus, String expireTime) {
		// Returns true when payStatus is "1", or when expireTime parses to a time after now. It
		// returns false when parsing gives null or the time has passed, so "0" with a past expiry
		// gives false.
		boolean isExpire = true;
		if(payStatus.equals("1")) {
			isExpire = true;
			return isExpire;
		}
		Date expireDate = DateTools.parse(expireTime, DateTools.mDateTimeFormat2);
		if(expireDate!=null&&expireDate.after(new Date())){
			isExpire = true;
		}else {
			isExpire = false;
		}
		return isExpire;
	}
	
	/**
	 * 获取默认选中的包状态
	 * @return
	 */
	public BottomMenuItem getSelectedItem() {
		BottomMenuItem selectedBottomItem;
		// Uses the stored JSON when it is non-empty. Otherwise initSelectedItem(0) builds the
		// first entry and persists it, so the next call reads the stored value.
		String selectedStr = PreferenceUtil.getInstance().getDefaultString(ConstValue.PERSIST_SELECTED_BOTTOM_MENU, null);
		if(!StringUtil.isEmpty(selectedStr)) {
			selectedBottomItem = JsonUtil.fromJson(selectedStr, BottomMenuItem.class);
		}else {
			selectedBottomItem = initSelectedItem(0);
		}
		return selectedBottomItem;
	}
	
	/**
	 * 初始化选中的包状态
	 * @param position
	 * @return
	 */
	public BottomMenuItem initSelectedItem(int position) {
		
		BottomMenuItem selectedBottomItem;
		String[] menuStrs = mContext.getResources().getStringArray(
				R.array.bottom_menu_array);
		// Each array entry must hold at least two comma-separated parts, and position must be
		// within the array; otherwise an ArrayIndexOutOfBoundsException is thrown.
		String[] menuInfo = menuStrs[position].split(",");
		selectedBottomItem = new BottomMenuItem(
				menuInfo[0], menuInfo[1]);
		// 设置包样式
		selectedBottomItem.setBottomMenuItemStyle(BottomMenuItem.BottomMenuItemStyle.SELECTED);
		PreferenceUtil.getInstance().defaultPersist(
				ConstValue.PERSIST_SELECTED_BOTTOM_MENU,
				JsonUtil.toJson(selectedBottomItem));
		return selectedBottomItem;
	}
	
	/**
	 * 步骤图标闪烁动画
	 */
	public void startStepBackAnim(int fromResId,int toResId,ImageView imgStatus,int nextImgStatusRes) {
		// ArgbEvaluator interpolates each colour channel separately; a plain int interpolation of
		// packed colours would pass through unrelated colours. The animation runs for 500 ms.
		ValueAnimator stepAnim = ObjectAnimator.ofInt(imgStatus,
				"backgroundColor",mContext.getResources().getColor(fromResId),
				mContext.getResources().getColor(toResId));
		stepAnim.setDuration(500);
		stepAnim.setEvaluator(new ArgbEvaluator());
		stepAnim.start();

		// The image changes at once and does not wait for the animation to end.
		imgStatus.setImageResource(nextImgStatusRes);
	}
	
	/* 依据电量显示不同图片
	 * @param batterytLevel
	 * @return
	 */
	public int getBatteryResId(int batterytLevel) {
		int resId;
		// The bounds are strict: 91 and up is full, 66–90 is 75, 41–65 is 50, 11–40 is 25, and 10
		// or below is alert, so 65 gives the 50 icon.
		if (90 < batterytLevel) {
			resId = R.drawable.ic_battary_full;
		} else if (65 < batterytLevel) {
			resId = R.drawable.ic_battary_75;
		}else if(40 < batterytLevel){
			resId = R.drawable.ic_battary_50;
		}else if(10 < batterytLevel){
			resId = R.drawable.ic_battary_25;
		}else{
			resId = R.drawable.ic_battary_alert;
		}
		
		return resId;
	}

	/**
	 * 依据信号显示不同图片
	 * @param rssi
	 * @return
	 */
	public int getRSSIResId(int rssi) {
		int resId;
		
		// Above -60 is full and -79 to -60 is middle. Exactly -999 gets the empty icon, and any
		// other value of -80 or below is weak, so -80 gives weak.
		if (-60 < rssi) {
			resId = R.drawable.ic_ble_full;
		} else if (-80 < rssi) {
			resId = R.drawable.ic_ble_middle;
		} else if (-999 == rssi){
			resId = R.drawable.ic_ble_empty;
		} else{
			resId = R.drawable.ic_ble_weak;
		}
		
		return resId;
	}

}
