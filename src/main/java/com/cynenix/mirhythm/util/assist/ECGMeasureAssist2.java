/*
 * Helper for the ECG measuring screen that does the screen's storage, popup and dialog work. It
 * writes segment files, saves record and abnormal-rhythm rows, binds or unbinds a device, and maps
 * battery and signal values to icons. The current user, the listened MAC address and the database
 * helper are shared by all methods. Database and parsing work runs on RxJava io or computation
 * threads, and results that touch views are observed on the main thread. savePiece stores a
 * waveform as a separator-joined string, and showPiece reads that string back into samples for a
 * popup.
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
import com.cynenix.mirhythm.activity.ECGMeasureActivity2;
import com.cynenix.mirhythm.bean.BleDeviceBean;
import com.cynenix.mirhythm.bean.model.FileCaseModel;
import com.cynenix.mirhythm.exception.OutOfSDSizeException;
import com.cynenix.mirhythm.fragment.DFragmentPayChoose;
import com.cynenix.mirhythm.fragment.WarnListFragment2;
import com.cynenix.mirhythm.greendao.AbNormalRhythm;
import com.cynenix.mirhythm.greendao.DBHelper;
import com.cynenix.mirhythm.greendao.MirhythmRecord;
import com.cynenix.mirhythm.greendao.User;
import com.cynenix.mirhythm.util.CommonUtil;
import com.cynenix.mirhythm.util.ConstValue;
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
 * Its context must be an ECGMeasureActivity2, because the constructor casts it and several methods
 * call that activity's resources, fragment manager or initManualSamplingState.
 */
public class ECGMeasureAssist2 implements Serializable{
    private static final long serialVersionUID = 1L;
    private String MACAddress;
    private User mUser;
    private DBHelper mDBManager;
    private ECGMeasureActivity2 mContext;
    /**
     * Set when showPiece starts a load and cleared in both onNext and onError, so a second tap
     * during a load starts no second load.
     */
    boolean isLoading = false;

    /**
     * Any other Context type fails here with a ClassCastException.
     */
    public ECGMeasureAssist2(Context context, User user, String macAddress) {
        mContext = (ECGMeasureActivity2) context;
        mDBManager = DBHelper.getInstance(mContext);
        this.mUser = user;
        this.MACAddress = macAddress;
    }

    /**
     * Stamps the model with the current time, then builds one base path from the root path, the
     * model's FTP path and that time. It writes the .dat bytes and then the .atr bytes under the
     * same base, and returns the base without an extension. A write failure throws before the next
     * file is written.
     */
    public String saveSegmentFile(FileCaseModel modelInfo) throws IOException, OutOfSDSizeException {
        String strPath;
        Date now = DateTools.getNow();
        modelInfo.setExam_dateTime(now);
        String prefixTime = DateTools.formatDate(now, ConstValue.DAY_TIME_STR_PATTEN);
        String title = ConstValue.MIRHYTHM_ROOT_PATH + modelInfo.getFtpFilePath();

        strPath = title + prefixTime;

        // The segment GUID ends in the same time string as the file names, so a slice's GUID and
        // its files can be matched.
        modelInfo.setSegmentGUID(modelInfo.getWsRecordGuid() + prefixTime);// 生成切片GUID
        byte[] bytes = CommonUtil.datInfoByteArr(modelInfo);
        CommonUtil.write2File(strPath + ConstValue.FILE_TYPE_DAT, bytes);

        byte[] bytes2 = CommonUtil.atrInfos2ByteArr(modelInfo);
        CommonUtil.write2File(strPath + ConstValue.FILE_TYPE_ATR, bytes2);
        return strPath;
    }

    /**
     * Builds a new record row from the model, saves the record GUID onto the user, inserts the row
     * and remembers its id as the active record. The id is kept both in the static field and in
     * preferences.
     */
    public MirhythmRecord saveToDB(final FileCaseModel modelInfo, String prepayId
            ,String persistedDeviceMacAddr, final String realDeviceId) {

        MirhythmRecord info = new MirhythmRecord();
        info.setId(null);
        info.setMPatientPhone(modelInfo.getPhoneNumber());
        info.setMPatientName(modelInfo.getPatient_name());
        info.setMPatientSex(modelInfo.getSex());
        info.setMPatientId(modelInfo.getPatient_id());
        info.setMRecordGuid(modelInfo.getRecordGuid());
        info.setMWsRecordGuid(modelInfo.getWsRecordGuid());
        info.setMExamId(modelInfo.getExamId());

        info.setMDeviceId(modelInfo.getDeviceId());
        Date nowDate = DateTools.getNow();
        info.setMExamDateTime(DateTools.getNow());
        // Date's year, month and day getters and this constructor use the same offsets, so this
        // yields midnight of the current day in local time.
        info.setMExamDate(new Date(nowDate.getYear(), nowDate.getMonth(), nowDate.getDate()));
        info.setMAccountName(modelInfo.getAccount());
        info.setIsDiagnosed(false);
        info.setIsImported(true);
        info.setIsUploaded(false);
        info.setIsDownloaded(false);
        info.setIsRecording(true);
        info.setIsFromWeb(false);
        info.setMFileName("RKeXECG.dat");
        // The stored file name is fixed, so the absolute path and the dat path are always the
        // model's folder plus that one name.
        String segmentPath = modelInfo.getPath()+"/"+"RKeXECG.dat";
        info.setMFileAbsolutePath(segmentPath);
        info.setMDatPath(segmentPath);
        info.setMTimePassed(modelInfo.getTimePassed());
        info.setMTurnWave(ConstValue.TURN_WAVE);
        info.setMDeviceType(ConstValue.DEVICE_MiRHYTH2);
        info.setMPrecision(ConstValue.ACCURACY_DATA);
        info.setMDeviceAddress(persistedDeviceMacAddr);
        info.setMRecordDate(DateTools.getDateStrNow());
        info.setMRecordTime(DateTools.getTimeStrNow());

        // Only sample type 4 marks the record as paid, stores the real device id and asks for a
        // manual report. Other types leave those fields at their defaults.
        if (ConstValue.SAMPLE_TYPE == 4) {
            info.setIsPayed(true);
            info.setMRealDeviceId(realDeviceId);
            info.setIsApplyMaunalReport(true);
        }
        // A null prepay id leaves the field unset instead of writing null.
        if (prepayId != null) {
            info.setMPrepayId(prepayId);
        }
        info.setMSampleType(ConstValue.SAMPLE_TYPE);

        // set record guid
        mUser.setRecordGUID(modelInfo.getRecordGuid());
        // The user row is updated before the record is inserted.
        mDBManager.update(mUser);

        mDBManager.insert(info);
        // The id was set to null above, so this reads the key that the insert filled in.
        ConstValue.RECORD_ID = info.getId();
        PreferenceUtil.getInstance().persist(ConstValue.ON_RECORD_ID, ConstValue.RECORD_ID);
        return info;
    }

    /**
     * Stores one waveform piece for an abnormal rhythm without blocking the caller's thread on the
     * database. Joining runs on the calling thread, the setter on a computation thread and the
     * insert on an io thread.
     */
    public void savePiece(final AbNormalRhythm abNormalRhythm, short[] data) {
        Observable.just(data)
                .map(new Func1<short[], String>() {

                    @Override
                    public String call(short[] data) {
                        StringBuffer buffer = new StringBuffer();
                        for (int i = 0; i < data.length; i++) {
                            buffer.append(data[i]);
                            // The separator goes only between values, so samples {12, -3, 7}
                            // become "12", separator, "-3", separator, "7". An empty array gives
                            // an empty string.
                            if (i < data.length - 1)
                                buffer.append(ConstValue.DATA_SEPARATOR);
                        }
                        return buffer.toString();
                    }
                }).observeOn(Schedulers.computation())
                .map(new Func1<String, AbNormalRhythm>() {
                    @Override
                    public AbNormalRhythm call(String dataStr) {
                        // wave src data
                        abNormalRhythm.setMAbNormalSrc(dataStr);
                        return abNormalRhythm;
                    }
                }).observeOn(Schedulers.io())
                .subscribe(new Action1<AbNormalRhythm>() {
                    @Override
                    public void call(AbNormalRhythm abNormalRhythm) {
                        mDBManager.insert(abNormalRhythm);
                    }
                });
    }

    //点击遍历开始查看幅图
    public void showPiece(int position, final View parent, final double accuracyData, final ProgressBar progressBar) {
        //开始加载显示进度条
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
        // When a load is already running, the call only shows the progress bar, which the running
        // load hides when it ends.
        if (!isLoading) {
            isLoading = true;
            Observable.create(new Observable.OnSubscribe<AbNormalRhythm>() {
                @Override
                public void call(Subscriber<? super AbNormalRhythm> subscriber) {
                    // The position indexes the user's abnormal list. An out-of-range position
                    // throws inside the try, and the catch passes it to onError.
                    List<AbNormalRhythm> abNormals = mUser.getUserToAbNormals();
                    try {
                        //该用户在数据库中反向存储的list<异常起搏>中获取当前的异常记录
                        AbNormalRhythm abNormalRhythm = abNormals.get(position);
                        //判断如果该条数据的mac与当前用户监听的mac相同
                        if (abNormalRhythm.getMAbNormalMAC().equals(MACAddress)) {
                            //把当前数据库中对应的异常起搏记录异常波形数据传递进去
                            subscriber.onNext(abNormalRhythm);
                        } else {
                            subscriber.onError(new IllegalArgumentException(abNormalRhythm.getMAbNormalMAC()));
                        }
                    } catch (Exception e) {
                        subscriber.onError(e);
                    }
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.computation())
                    .filter(new Func1<AbNormalRhythm, Boolean>() {
                        @Override
                        public Boolean call(AbNormalRhythm modelInfo) {
                            // Nulls are dropped here, so a missing record ends the stream without
                            // a popup.
                            return modelInfo != null;
                        }
                    })
                    // 解析出异常记录的波形数据---实体转换
                    .map(new Func1<AbNormalRhythm, String>() {
                        @Override
                        public String call(AbNormalRhythm abNormalRhythm) {
                            return abNormalRhythm.getMAbNormalSrc();
                        }
                    }).map(new Func1<String, short[]>() {
                @Override
                public short[] call(String dataStr) {
                    // Reverses savePiece: "12", separator, "-3", separator, "7" gives {12, -3, 7}.
                    // An empty stored string splits to one empty token, Short.valueOf throws, and
                    // the error reaches onError, which hides the bar.
                    String[] strings = dataStr.split(ConstValue.DATA_SEPARATOR);
                    int length = strings.length;
                    short[] data = new short[length];
                    for (int i = 0; i < length; i++) {
                        data[i] = Short.valueOf(strings[i].trim());
                    }
                    return data;
                }
            }).map(new Func1<short[], PopWindowPiece>() {
                @Override
                public PopWindowPiece call(short[] data) {
                    // create popWind, 把异常记录的波形数据封装到实体中生成弹窗
                    PopWindowPiece window_piece = new PopWindowPiece(mContext, accuracyData);
                    window_piece.createPop(data);
                    return window_piece;
                }
            })
                    .observeOn(AndroidSchedulers.mainThread())//显示弹出框在UI主线程操作
                    .subscribe(new Subscriber<PopWindowPiece>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (progressBar != null)
                                progressBar.setVisibility(View.GONE);
                            // isLoading must be cleared on failure too, or every later call would
                            // be ignored.
                            isLoading = false;
                            e.printStackTrace();
                        }

                        @Override
                        public void onNext(PopWindowPiece windowPiece) {
                            if (progressBar != null)
                                progressBar.setVisibility(View.GONE);
                            isLoading = false;
                            // With NO_GRAVITY the popup sits at the parent window's left edge,
                            // pushed down by this dimension.
                            float margin = mContext.getResources().getDimension(R.dimen.dp_dimen_180);
                            windowPiece.showAtLocation(parent, Gravity.NO_GRAVITY, 0, (int) margin);
                        }
                    });
        }
    }

    public void showWarnList() {
        // Opens the warning list for this user and the listened MAC address under a fixed fragment
        // tag.
        WarnListFragment2.newInstance(mUser.getId(), MACAddress).show(mContext.getSupportFragmentManager(), ConstValue.WARN_LIST_FRAGMENT);
    }

    public void showPayType() {
        // Shows the shared payment-choice dialog under the tag "2".
        DFragmentPayChoose.getInstance().show(mContext.getSupportFragmentManager(), "2");
    }

    /**
     * Updates the user's serial number for a bind or an unbind and saves the user. It also stores
     * a MAC under a per-account, per-patient, per-device key, and stores the device as JSON.
     */
    public void bindUserAndDevice(BleDeviceBean device, User user) {
        String oldMac = null;

        final String deviceAddress = device.getAddress();
        switch (device.getType()) {
            // Binding copies the device serial and records its address as the stored MAC.
            case ConstValue.TYPE_STATE_ON:
                //用户和设备匹配
                user.setMSerialNum(device.getSerialNum());//序列号
                oldMac = deviceAddress;
                break;
            // Unbinding clears the serial and stores an empty MAC. Any other type leaves the
            // serial unchanged and stores null.
            case ConstValue.TYPE_STATE_OFF:
                // unbind, reset user s_num
                oldMac = "";
                user.setMSerialNum("");
                break;
        }

        //修改数据库同时持久化
        mDBManager.update(user);
        // The key joins account name, patient name and device address with no separator.
        String key = user.getMAccountName() + user.getMPatientName() + deviceAddress;
        PreferenceUtil.getInstance().persist(key, oldMac);

        String deviceJson = JsonUtil.toJson(device);
        PreferenceUtil.getInstance().persist(ConstValue.PERSIST_DEVICE, deviceJson);
    }

    /**
     * 手动采集,删除当前用户在当前设备中的异常记录
     */
    public void deleteAbnormal() {
        // Deletes this user's abnormal rows for the listened MAC on an io thread, then refreshes
        // the activity's manual-sampling state on the main thread.
        Observable
                .just(mUser)
                .subscribeOn(Schedulers.io())
                .doOnNext(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        mDBManager.deleteAbNormals(user, MACAddress);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        //刷新UI显示
                        mContext.initManualSamplingState();
                    }
                });
    }

    /**
     * 删除当前用户在当前设备中的异常记录
     */
    public void deleteAbnormals() {
        // Resets the user's cached abnormal list before deleting rows, so a later
        // getUserToAbNormals call, as in showPiece, does not return the deleted entries from the
        // cache.
        Observable
                .just(mUser)
                .subscribeOn(Schedulers.io())
                .doOnNext(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        user.resetUserToAbNormals();
                        mDBManager.deleteAbNormals(user, MACAddress);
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
     * Returns true when isPayed is "1". Otherwise it returns true only if deviceOutTime parses and
     * lies after the current time. For example, "0" with an unparsable or past time gives false. A
     * null isPayed throws a NullPointerException.
     */
    public boolean resetPaid(String isPayed, String deviceOutTime) {
        boolean b = false;
        if (isPayed.equals("1"))
            b = true;
        else {
            Date date = DateTools.parse(deviceOutTime, DateTools.mDateTimeFormat2);
            if (date == null || !date.after(new Date())) {
                b = false;
            } else {
                b = true;
            }
        }
        return b;
    }

    /**
     * Returns the persisted bottom-menu item. With nothing stored, it builds item 0, which
     * initSelectedItem also persists.
     */
    public BottomMenuItem getSelectedItem() {
        String persist_selected_bottom_menu = PreferenceUtil.getInstance().getDefaultString(ConstValue.PERSIST_SELECTED_BOTTOM_MENU, null);
        BottomMenuItem selectedItem;
        if (!StringUtil.isEmpty(persist_selected_bottom_menu)) {
            selectedItem = JsonUtil.fromJson(persist_selected_bottom_menu, BottomMenuItem.class);
        } else {
            selectedItem = initSelectedItem(0);
        }
        return selectedItem;
    }

    public BottomMenuItem initSelectedItem(int selectedTypeIndex) {
        BottomMenuItem selectedItem;
        String[] menuArr = mContext.getResources().getStringArray(R.array.bottom_menu_array);
        // Each array entry is read as "first,second" split on a comma. An index past the array or
        // an entry with no comma throws an ArrayIndexOutOfBoundsException.
        String item = menuArr[selectedTypeIndex];
        String[] subItem = item.split(",");
        selectedItem = new BottomMenuItem(subItem[0], subItem[1]);

        // The item is marked selected before it is saved, so getSelectedItem later restores it in
        // the selected style.
        selectedItem.setBottomMenuItemStyle(BottomMenuItem.BottomMenuItemStyle.SELECTED);
        PreferenceUtil.getInstance().defaultPersist(ConstValue.PERSIST_SELECTED_BOTTOM_MENU, JsonUtil.toJson(selectedItem));
        return selectedItem;
    }

    public void startStepBackAnim(int startColor, int endColor, ImageView iv_step, int
            imgResId) {
        // Animates the view's background color over 500 ms. ArgbEvaluator blends each color
        // channel, where plain int interpolation would pass through unrelated colors. The image is
        // swapped at once, not at the end of the animation.
        ValueAnimator colorAnim = ObjectAnimator.ofInt(iv_step, "backgroundColor", mContext.getResources()
                        .getColor(startColor),
                mContext.getResources().getColor(endColor));
        colorAnim.setDuration(500);
        colorAnim.setEvaluator(new ArgbEvaluator());
        colorAnim.start();
        iv_step.setImageResource(imgResId);
    }

    public int getBatteryResId(int batteryLevel){
        // Above 90 is full, 66 to 90 is 75, 41 to 65 is 50, and 11 to 40 is 25. Anything at or
        // below 10, negatives included, shows the alert icon. For example, 65 maps to the 50 icon.
        return (90 < batteryLevel) ? R.drawable.ic_battary_full : (
                65 < batteryLevel) ? R.drawable.ic_battary_75 : (
                40 < batteryLevel) ? R.drawable.ic_battary_50 : (
                10 < batteryLevel) ? R.drawable.ic_battary_25 : R.drawable.ic_battary_alert;
    }
    public int getRSSIResId(int rSSI){
        // Above -60 dBm is full, and above -80 up to -60 is middle. Exactly -999 shows the empty
        // icon, and every other value, such as -80, shows weak.
        return  (-60 < rSSI) ? R.drawable.ic_ble_full : (
                -80 < rSSI) ? R.drawable.ic_ble_middle : (
                -999 == rSSI) ? R.drawable.ic_ble_empty : R.drawable.ic_ble_weak;
    }
}
