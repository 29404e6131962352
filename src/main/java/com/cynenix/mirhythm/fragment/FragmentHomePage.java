/*
 * Shows the home screen: the users stored in the local database, the bound Bluetooth device, and
 * buttons to bind a device or add a user. A tap on a user runs goToMeasure, which makes sure
 * Bluetooth is on and a device is bound, checks the user's serial number and pairing, and then
 * starts one of two measurement activities. Web-service results and Bluetooth-enable results come
 * back as messages to mHandler, which reloads the list, deletes a user locally or re-enters
 * goToMeasure. After the bind button binds a device, a firmware update may be sent with the Nordic
 * DFU library, whose progress listener is registered in onResume and removed in onPause. Each long
 * operation is wrapped in startProgress and stopProgress, which hand the buttons, toolbar and
 * progress views to the base class helpers.
 */
package com.cynenix.mirhythm.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.activity.ECGMeasureActivity;
import com.cynenix.mirhythm.activity.ECGMeasureActivity2;
import com.cynenix.mirhythm.activity.MainActivity;
import com.cynenix.mirhythm.bean.BleDeviceBean;
import com.cynenix.mirhythm.bean.DataManager;
import com.cynenix.mirhythm.connection.BluetoothConnection;
import com.cynenix.mirhythm.greendao.User;
import com.cynenix.mirhythm.service.DfuService;
import com.cynenix.mirhythm.util.ClickUtil;
import com.cynenix.mirhythm.util.CommonUtil;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.JsonUtil;
import com.cynenix.mirhythm.util.PreferenceUtil;
import com.cynenix.mirhythm.util.StringUtil;
import com.cynenix.mirhythm.util.assist.WSOperateAssist;
import com.cynenix.mirhythm.view.adapter.HomePageUserListAdapter;
import com.cynenix.mirhythm.view.adapter.MyLinearLayoutManager;
import com.cynenix.mirhythm.view.adapter.RecordsDividerItemDecoration;
import com.cynenix.mirhythm.view.dialog.CustomDialog;
import com.cynenix.mirhythm.view.popup.PopupList;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class FragmentHomePage extends BaseFragment {

    /**
     * Host activity, set in onAttach by a cast, so this fragment must be hosted by MainActivity or
     * the cast throws ClassCastException.
     */
    private MainActivity mContext;
    private SwipeMenuRecyclerView mRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;
    private TextView mBindState;
    private TextView mDeviceSerial;
    private Button mBindDevice;
    private ProgressBar mProgressBar;
    private Toolbar mToolbar;

    private ProgressDialog mUpdateFirmwareProgress;
    /**
     * Users as last loaded from the database. updateList replaces it, and showUserInfo reads its
     * size to tell whether the next added user is the first.
     */
    private List<User> mUserList = new ArrayList<>();
    private HomePageUserListAdapter mUserListAdapter;
    /**
     * Adapter position of the last tapped user. goToMeasure can run again later from mHandler
     * after Bluetooth is switched on, or after a device is bound, so the position must survive
     * until then.
     */
    private int mClickPosition;

    private FloatingActionButton mAddUser;

    /* pop list 弹出功能与相关数据设定*/
    private List<String> popupMenuItemList;
    /**
     * True while a measurement launch is pending. startProgress uses it to choose the plain
     * progress bar instead of the swipe-refresh spinner, and activityGo clears it.
     */
    private boolean isGoToMeasure;
    /**
     * Position of the user waiting to be deleted. It is a field because an online delete finishes
     * later in mHandler, which then calls deleteNative with this position.
     */
    private int mDeletePos;

    /**
     * Tag of the last scan dialog. onActivityResult uses it to tell a bind started by a measure
     * attempt (continue to measure) from one started by the bind button (report success and maybe
     * update firmware).
     */
    private String mScanDeviceTag;
    private String versionStr;

    /**
     * Both flags are set before super.onCreate runs, so they already hold true while the base
     * class's onCreate executes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        /**is the other host have db and ble*/
        mHasBLE = true;
        mHasDB = true;
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // The helper reports through mHandler, so its download and sync results arrive as the
        // HANDLER_WS_* messages handled below.
        mWsOperateAssist = new WSOperateAssist(mContext, mHandler, mDBManager);
        // The popup click listener treats index 0 as delete and index 1 as edit, so these titles
        // must stay in that order.
        String[] titles = mContext.getResources().getStringArray(R.array.poplist_edit_user_items);
        popupMenuItemList = new ArrayList<>();
        popupMenuItemList.addAll(Arrays.asList(titles));
        mUserListAdapter = new HomePageUserListAdapter(itemOnClickListener,
                itemLongClickListener, mContext);
    }

    @Override
    protected int setLayoutResId() {
        return R.layout.fragment_home_page;
    }

    @Override
    protected void initView() {
        mRecyclerView = (SwipeMenuRecyclerView) fvb(R.id.home_page_users_recyclerview);
        mRefreshLayout = (SwipeRefreshLayout) fvb(R.id.home_page_users_recyclerlayout);
        mBindState = (TextView) fvb(R.id.home_page_bind_state);
        mDeviceSerial = (TextView) fvb(R.id.home_page_device_serial);
        mBindDevice = (Button) fvb(R.id.home_page_bind_device);
        mProgressBar = (ProgressBar) fvb(R.id.home_update_list_progress);
        mToolbar = (Toolbar) fvb(R.id.home_page_toolbar);
        mAddUser = (FloatingActionButton) fvb(R.id.home_add_user);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the recycler and refresh layout references are dropped here. The other view fields
        // keep pointing at the old views.
        mRecyclerView = null;
        mRefreshLayout = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = (MainActivity) getActivity();
    }

    @Override
    protected void onDataLoad() {
        // The adapter was built in initData. Until updateList refills it, the list shows whatever
        // users the adapter already holds.
        mToolbar.inflateMenu(R.menu.home_page_menu);
        mToolbar.setTitle(getActivity().getResources().getString(R.string.app_name));
        mRecyclerView.setLayoutManager(new MyLinearLayoutManager(mContext));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new RecordsDividerItemDecoration(mContext,
                1, R.drawable.record_divider_bg));
        mRecyclerView.setAdapter(mUserListAdapter);
    }

    @Override
    protected void initListener() {
        mBindDevice.setOnClickListener(clickListener);
        mAddUser.setOnClickListener(clickListener);
        if (isRegister) {
            mAddUser.setVisibility(View.VISIBLE);
            mRefreshLayout.setOnRefreshListener(mOnRefreshListener);
            mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true consumes the touch. So while isDoing reports a running
                    // progress, the list ignores swipes and taps.
                    return isDoing(mProgressBar, mRefreshLayout);
                }
            });
        } else {
            mAddUser.setVisibility(View.GONE);
            mRefreshLayout.setOnRefreshListener(null);
            mRecyclerView.setOnTouchListener(null);
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both buttons ignore a tap that ClickUtil reports as a fast double click. Adding a
            // user also requires isRegister.
            switch (v.getId()) {
                case R.id.home_add_user:
                    if (!ClickUtil.isFastDoubleClick() && isRegister) {
                        showUserInfo(null,ConstValue.ADD_USER_INFO);
                    }
                    break;
                case R.id.home_page_bind_device:
                    if (!ClickUtil.isFastDoubleClick()) {
                        showScanDialog(ConstValue.SCAN_KEY_CHANGE_DEVICE);
                    }
                    break;
            }
        }
    };

    /**
     * refreshing user list
     */
    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout
            .OnRefreshListener() {
        @Override
        public void onRefresh() {
            // The downloaded users come back through mHandler, which calls updateList. updateList
            // then stops the progress started on the next line.
            mWsOperateAssist.downloadUsersRX();
            startProgress();
        }
    };

    @SuppressLint("HandlerLeak")
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Download success clears isFirst, so the next onResume only reads the database.
            // Failure sets it, so the next onResume tries the download again. Both outcomes reload
            // the list from the local database.
            switch (msg.what) {
                case ConstValue.HANDLER_WS_DOWNUSERS_OPERATOR_SUCCESS:
                    isFirst = false;
                    updateList();
                    break;
                case ConstValue.HANDLER_WS_DOWNUSERS_OPERATOR_FAIL:
                    isFirst = true;
                    updateList();
                    break;
                case ConstValue.HANDLER_WS_SYNCUSER_OPERATOR_SUCCESS:
                    // The server accepted the delete, so the same user is now removed from the
                    // database and from the adapter at mDeletePos.
                    deleteNative(mDeletePos);
                    stopProgress();
                    break;
                case ConstValue.HANDLER_WS_SYNCUSER_OPERATOR_FAIL:
                    CommonUtil.customSnackbar(mRecyclerView, getResources().getString(R.string
                            .error_delete_user_failed));
                    stopProgress();
                    break;
                case ConstValue.DEVICE_SCAN_REQUEST_ENABLE_BT:
                    // The user agreed to turn Bluetooth on. The adapter is enabled and the
                    // measurement flow is retried with the stored mClickPosition.
                    mBluetoothAdapter.enable();
                    goToMeasure();
                    break;
                case ConstValue.DEVICE_SCAN_BLE_ALREADY_OPENED:
                    goToMeasure();
                    break;
                default:
                    break;
            }
        }
    };

    private final DfuProgressListener dfuProgressListener = new DfuProgressListener() {
        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float
                avgSpeed, int currentPart, int partsTotal) {
            // percent goes straight into the horizontal dialog, whose maximum is 100. The null
            // check covers callbacks that arrive after stopUpdateProgress has cleared the field.
            if (mUpdateFirmwareProgress != null) {
                mUpdateFirmwareProgress.setProgress(percent);
            }
        }

        @Override
        public void onDeviceConnecting(String deviceAddress) {

        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {

        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {

        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {

        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {

        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            // Abort and error both close the dialog. Only an error is also reported with a toast.
            stopUpdateProgress();
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {

        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            stopUpdateProgress();
            Toast.makeText(mContext, R.string.dialog_message_firmware_update_success, Toast
                    .LENGTH_SHORT).show();
            // On success the stored firmware version is replaced with this fixed string, which
            // checkVersion reads after the next bind.
            PreferenceUtil.getInstance().defaultPersist(getResources()
                    .getString(R.string.about_firmware_version_key), "1.0.0.10");
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {

        }

        @Override
        public void onDeviceConnected(String deviceAddress) {

        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            /**更新固件失败手动退出*/
            stopUpdateProgress();
            Toast.makeText(mContext, R.string.dialog_message_firmware_update_fail, Toast
                    .LENGTH_SHORT).show();
        }
    };

    /**
     * Persists the JSON of mBleDeviceBean before the null check. Then it shows either the
     * no-device text with the bind button, or the device serial without the button.
     */
    private void updateState() {
        //store mBleDeviceBean
        PreferenceUtil.getInstance().persist(ConstValue.PERSIST_DEVICE, JsonUtil
                .toJson(mBleDeviceBean));
        if (mBleDeviceBean == null) {//does not has boundable device or has never been bound
            mBindState.setText(mContext.getResources().getString(R.string
                    .home_page_no_device));
            mDeviceSerial.setVisibility(View.GONE);
            mBindDevice.setVisibility(View.VISIBLE);
        } else {//has a bounded device, show information
            mBindState.setText(mContext.getResources().getString(R.string
                    .home_page_current_device));
            mDeviceSerial.setText(mBleDeviceBean.getSerialNum());
            mDeviceSerial.setVisibility(View.VISIBLE);
            mBindDevice.setVisibility(View.GONE);
            // A device of type 1 gets the record_on_background drawable behind its serial. Any
            // other type gets a plain white background.
            if (mBleDeviceBean.getType() == 1) {
                mDeviceSerial.setBackground(getResources().getDrawable(R.drawable
                        .record_on_background));
            } else {
                mDeviceSerial.setBackgroundColor(getResources().getColor(R.color.color_white));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each request code matches a dialog opened with setTargetFragment in this fragment. The
        // instructions result needs no handling.
        switch (requestCode) {
            case ConstValue.INSTRUCTION_SHOW_REQUEST:
                break;
            case ConstValue.USER_INFO_SET_REQUEST:
                if (Activity.RESULT_OK == resultCode) {
                    // updateList finishes asynchronously, stopping progress in its onCompleted on
                    // the main thread. So the progress started right after it is still shown while
                    // the reload runs.
                    updateList();
                    startProgress();
                }
                break;
            case ConstValue.DEVICE_SCAN_REQUEST:
                /* update page of current bluetooth */
                if (Activity.RESULT_OK == resultCode) {
                    // The chosen device is read back from DataManager and then persisted and shown
                    // by updateState.
                    mBleDeviceBean = DataManager.getInstance().getBleDeviceBean();
                    updateState();
                    if (mScanDeviceTag != null && mScanDeviceTag.equals(ConstValue.SCAN_KEY_ADD_DEVICE)) {
                        //ToStartMeasure
                        goToMeasure();
                    } else {
                        CommonUtil.customSnackbar(mRecyclerView, getResources().getString(R.string
                                .ble_bind_device_success));
                        // Only a device of type DEVICE_MiRHYTH2 is checked for a firmware update,
                        // and only when binding came from the bind button.
                        boolean upgrade = PreferenceUtil.getInstance().getDeviceType() == ConstValue.DEVICE_MiRHYTH2;
                        if (upgrade) {/** Upgrade version*/
                            checkVersion();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private void checkVersion() {
        // Falls back to the version summary string when no version has been stored.
        versionStr = PreferenceUtil.getInstance().getDefaultString(getResources().getString(R.string.about_firmware_version_key),
                getResources().getString(R.string.about_firmware_version_summary));
        // A backslash is put in front of the separator, so a regex metacharacter used as the
        // separator matches literally.
        String fixedVersionStrings[] = versionStr.split("\\" + ConstValue.NUM_CONTENT_SEPATATOR);
        // Only the last part of the version is compared. If it is 9, the update starts; if it is
        // 10 or more, nothing happens. A last part that is not a number makes parseInt throw
        // NumberFormatException.
        int currentVersion = Integer.parseInt(fixedVersionStrings[fixedVersionStrings.length - 1]);
        if (currentVersion < 10) {
            toStartUpdate();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so DFU callbacks reach this fragment only while
        // it is resumed.
        DfuServiceListenerHelper.unregisterProgressListener(mContext, dfuProgressListener);
    }

    private void toStartUpdate() {
        // Shows the dialog, then waits one second on the calling thread before the update service
        // is started.
        startUpdateProgress();
        SystemClock.sleep(1000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later the library's notification channel is created before the
            // service starts, so the service can post its notification.
            DfuServiceInitiator.createDfuNotificationChannel(mContext);
        }
        // The update targets the bound device by address and name, keeps the bond, and sends the
        // zip bundled in raw resources through DfuService.
        DfuServiceInitiator starter = new DfuServiceInitiator(mBleDeviceBean.getAddress())
                .setDeviceName(mBleDeviceBean.getName())
                .setKeepBond(true);
        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        starter.setZip(R.raw.app_dfu_pkg);
        starter.start(mContext, DfuService.class);
    }

    private void startUpdateProgress() {
        // A dialog is built only when none exists, so a second call during an update shows nothing
        // new. It cannot be cancelled by touch or back, and only stopUpdateProgress closes it.
        if (mUpdateFirmwareProgress == null) {
            mUpdateFirmwareProgress = new ProgressDialog(mContext, R.style.custom_progress);
            mUpdateFirmwareProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mUpdateFirmwareProgress.setMessage(mContext.getString(R.string.updating_firmware));
            mUpdateFirmwareProgress.setIndeterminate(false);
            mUpdateFirmwareProgress.setCanceledOnTouchOutside(false);
            mUpdateFirmwareProgress.setCancelable(false);
            mUpdateFirmwareProgress.setMax(100);
            mUpdateFirmwareProgress.setProgress(0);
            mUpdateFirmwareProgress.show();
        }
    }

    private void stopUpdateProgress() {
        if (mUpdateFirmwareProgress != null && mUpdateFirmwareProgress.isShowing()) {
            mUpdateFirmwareProgress.cancel();
            mUpdateFirmwareProgress.dismiss();
        }
        // The field is cleared even if the dialog was not showing, so the next startUpdateProgress
        // builds a fresh dialog.
        mUpdateFirmwareProgress = null;
    }

    /**
     * update user list
     */
    private void updateList() {
        // Loads all users from the database on an io thread, drops a null result and emits the
        // users one by one. On the main thread, onCompleted then hands the whole mUserList to the
        // adapter and stops the progress. The per-user callbacks do nothing; only completion
        // changes the view.
        Observable.create(new Observable.OnSubscribe<List<User>>() {
            @Override
            public void call(Subscriber<? super List<User>> subscriber) {
                mUserList.clear();
                // mUserList is replaced by the loaded list on the io thread. The adapter receives
                // that same list reference in onCompleted.
                mUserList = mDBManager.loadAllUsers();
                subscriber.onNext(mUserList);
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.io())
                .filter(new Func1<List<User>, Boolean>() {
                    @Override
                    public Boolean call(List<User> users) {
                        return users != null;
                    }
                })
                .flatMap(new Func1<List<User>, Observable<? extends User>>() {
                    @Override
                    public Observable<? extends User> call(List<User> users) {
                        return Observable.from(users);
                    }
                })
                .retry()
                .doOnNext(new Action1<User>() {
                    @Override
                    public void call(User user) {
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<User>() {
                    @Override
                    public void onCompleted() {
                        mUserListAdapter.setUsers(mUserList);
                        mUserListAdapter.notifyDataSetChanged();
                        stopProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(User user) {
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so only a resumed fragment updates the firmware
        // dialog.
        DfuServiceListenerHelper.registerProgressListener(mContext, dfuProgressListener);
        String bindMac = PreferenceUtil.getInstance().getBoundMac();
        // The stored string is parsed as JSON into a BleDeviceBean and shared through DataManager.
        // An empty or missing value means no bound device.
        if (bindMac != null && !StringUtil.isEmpty(bindMac)) {
            mBleDeviceBean = JsonUtil.fromJson(bindMac, BleDeviceBean.class);
            DataManager.getInstance().setBleDeviceBean(mBleDeviceBean);
        } else {
            mBleDeviceBean = null;
            DataManager.getInstance().setBleDeviceBean(null);
        }
        updateState();
        // The first resume, or any resume after a failed download, fetches users from the web
        // service. Otherwise only the database is read. Both paths end in updateList, which stops
        // the progress started below.
        if (isFirst) {
            mWsOperateAssist.downloadUsersRX();
        } else {
            updateList();
        }
        startProgress();
    }

    /**
     * show user information
     */
    private void showUserInfo(Bundle bundle, String flag) {
        // bundle is null when adding and carries USER_INFO_ID when editing, and flag becomes the
        // dialog tag. The result returns to onActivityResult as USER_INFO_SET_REQUEST.
        UserInfoFragment userInfoFragment = new UserInfoFragment();
        userInfoFragment.setArguments(bundle);
        // When no users are loaded, the dialog is told that this user is the first one.
        if (mUserList.size() == 0) {
            userInfoFragment.setIsFirstAdd(true);
        } else {
            userInfoFragment.setIsFirstAdd(false);
        }
        userInfoFragment.setTargetFragment(this, ConstValue.USER_INFO_SET_REQUEST);
        userInfoFragment.show(getFragmentManager(), flag);
    }

    /**
     * show devices list for scanning
     */
    private void showScanDialog(String flag) {
        // The flag is stored before the dialog opens, so onActivityResult can later branch on it.
        mScanDeviceTag = flag;
        mBaseDFragment = DFragmentDeviceList.newInstance();
        mBaseDFragment.setTargetFragment(this, ConstValue.DEVICE_SCAN_REQUEST);
        mBaseDFragment.show(getFragmentManager(), flag);
    }

    /**
     * show instructions
     */
    private void showInstruction(String flag) {
        // The result of this dialog is ignored in onActivityResult.
        mBaseDFragment = DFragmentInstructions.newInstance();
        mBaseDFragment.setTargetFragment(this, ConstValue.INSTRUCTION_SHOW_REQUEST);
        mBaseDFragment.show(getFragmentManager(), flag);
    }

    /**
     * after BLE is avaliable to activity
     */
    private void goToMeasure() {
        // Three outcomes are possible. If Bluetooth is off, BluetoothConnection asks to open it
        // and reports to mHandler, which calls this method again. If no device is bound, the scan
        // dialog opens tagged SCAN_KEY_ADD_DEVICE, and its result calls this method again.
        // Otherwise the tapped user is checked.
        isGoToMeasure = true;
        if (!mBluetoothAdapter.isEnabled()) {
            new BluetoothConnection(mContext, mHandler, mBluetoothAdapter).openBLE();
        } else {
            if (mBleDeviceBean == null) {
                CommonUtil.customToast(mContext, getResources().getString(R.string
                        .device_address_need_first), Toast.LENGTH_SHORT, Gravity.BOTTOM);
                showScanDialog(ConstValue.SCAN_KEY_ADD_DEVICE);
            } else {
                // The user is read from the adapter at the stored position, so the list must not
                // have changed since the tap.
                User user = mUserListAdapter.getUser(mClickPosition);
                String serialNum = user.getMSerialNum();
                // A user with no serial has never recorded. With a device of type -1 the user goes
                // straight to measuring. With any other type the user must be paired with this
                // device and the network must be up.
                if (StringUtil.isEmpty(serialNum)) {/** first time */
                    if (mBleDeviceBean.getType() == -1) {
                        activityGo(user.getId());
                    } else {
                        if (!isPaired(user)) {
                            CommonUtil.customSnackbar(mRecyclerView, getResources().getString(R
                                    .string.device_user_measure_not_paired));
                        } else {
                            if (mConnectionUtil.isNetworkConnected()) {
                                activityGo(user.getId());
                            } else {
                                CommonUtil.customSnackbar(mRecyclerView,
                                        getResources().getString(R.string
                                                .error_no_net));
                            }
                        }
                    }
                } else {
                    // A user with a serial may only measure on the device with that same serial.
                    // Otherwise the snackbar appends the serial the user is recorded on.
                    if (serialNum.equals(mBleDeviceBean.getSerialNum())) {
                        activityGo(user.getId());
                    } else {/**not ideal device mSerialNum*/
                        String temp = getResources().getString(R.string
                                .user_recording_on_another_device);
                        CommonUtil.customSnackbar(mRecyclerView, temp + serialNum);
                    }
                }
            }
        }
    }

    private void activityGo(long userId) {
        // Device types above DEVICE_MiRHYTH open ECGMeasureActivity2, after the host activity
        // closes its history transfer, unbinds its services and stops its timer. Other types open
        // ECGMeasureActivity.
        if ((PreferenceUtil.getInstance().getDeviceType()) > ConstValue.DEVICE_MiRHYTH) {
            mContext.closeHitoryTrans();
            mContext.unbindServices();
            mContext.stopTimer();
            Intent intent = new Intent();
            intent.setClass(mContext, ECGMeasureActivity2.class);
            // The user id goes through DataManager, not the intent, so it must be set before
            // startActivity.
            DataManager.getInstance().setUserId(userId);
            stopProgress();
            isGoToMeasure = false;
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.setClass(mContext, ECGMeasureActivity.class);
            DataManager.getInstance().setUserId(userId);
            stopProgress();
            isGoToMeasure = false;
            startActivity(intent);
        }
    }

    HomePageUserListAdapter.ClickListener itemOnClickListener =
            new HomePageUserListAdapter.ClickListener() {
                @Override
                public void onClick(int position) {
                    // Taps are ignored while isDoing reports a running progress. The position is
                    // stored before goToMeasure, because the flow may continue later from
                    // mHandler.
                    if (!isDoing(mProgressBar, mRefreshLayout)) {
                        mClickPosition = position;
                        goToMeasure();
                    }
                }
            };

    /**
     * Looks up a paired MAC stored under the key login name + patient name + device address, and
     * requires it to equal the current address ignoring case. For example, login u1, patient p1
     * and address AA:BB give the key u1p1AA:BB, and the check passes only if the stored value is
     * AA:BB in any letter case.
     */
    private boolean isPaired(User user) {
        String mac = mBleDeviceBean.getAddress();
        String temp = PreferenceUtil.getInstance().getLoginName() + user.getMPatientName() + mac;
        String bindMac = PreferenceUtil.getInstance().getPairedMAC(temp);
        return !StringUtil.isEmpty(bindMac) && bindMac.equalsIgnoreCase(mac);
    }

    /**
     * launch the popup window
     */
    HomePageUserListAdapter.LongClickListener itemLongClickListener =
            new HomePageUserListAdapter.LongClickListener() {
                @Override
                public void onLongClick(final int position) {
                    if (isDoing(mProgressBar, mRefreshLayout)) {
                        return;
                    }
                    // Only registered accounts get the edit popup; for others a long press does
                    // nothing.
                    if (isRegister) {
                        RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
                        View view = manager.findViewByPosition(position);
                        int[] location = new int[2];
                        view.getLocationInWindow(location);
                        PopupList popupList = new PopupList();
                        // The popup is anchored at the horizontal middle of the pressed row and
                        // half a row height above the row's top in window coordinates. For
                        // example, a row whose top is at 400 px and whose height is 120 px puts
                        // the anchor at 340 px.
                        popupList.init(mContext, mRecyclerView, popupMenuItemList, position, view
                                        .getWidth() / 2, location[1] - view.getHeight() / 2,
                                new PopupList.OnPopupListClickListener() {
                                    @Override
                                    public void onPopupListClick(View contextView, int
                                            contextPosition, int position) {
                                        User user = mUserListAdapter.getUser(contextPosition);
                                        // Index 0 deletes, but only when no device is bound or the
                                        // user is not paired with it, so a user paired to the
                                        // current device cannot be removed. Index 1 opens the edit
                                        // dialog with the user's id.
                                        if (0 == position) {
                                            if (mBleDeviceBean == null ||
                                                    !isPaired(user)) {
                                                mDeletePos = contextPosition;
                                                deleteUser();
                                            } else {
                                                CommonUtil.customSnackbar(mRecyclerView,
                                                        getResources().getString(R.string
                                                                .device_user_delete_not_paired));
                                            }
                                        } else if (1 == position) {
                                            Bundle bundle = new Bundle();
                                            bundle.putLong(ConstValue.USER_INFO_ID, user.getId());
                                            showUserInfo(bundle, ConstValue.EDIT_USER_INFO);
                                        }
                                    }
                                });
                        popupList.setTextSize(popupList.sp2px(16));
                        popupList.setTextPadding(popupList.dp2px(14), popupList.dp2px(8), popupList
                                .dp2px(14), popupList.dp2px(8));
                        popupList.setIndicatorView(popupList.getDefaultIndicatorView(popupList
                                        .dp2px(20), popupList.dp2px(12),
                                Color.DKGRAY));
                        popupList.showPopupListWindow();
                    }
                }
            };

    /**
     * delete a user
     */
    private void deleteUser() {
        // Asks for confirmation first. A user that also exists on the web server is deleted online
        // and removed locally only after mHandler receives the sync success. A local-only user is
        // removed at once.
        CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
        builder.setMessage(R.string.dialog_message_delete_user);
        builder.setTitle(R.string.dialog_title_alert);
        builder.setPositiveButton(R.string.dialog_ok_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (mUserListAdapter.getUser(mDeletePos).getIsExistInWeb()) {
                    deleteOnline(mDeletePos);
                } else {
                    deleteNative(mDeletePos);
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel_btn, new DialogInterface
                .OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        CustomDialog customDialog = builder.create();
        customDialog.show();
    }

    private void deleteOnline(int position) {
        // The result comes back as HANDLER_WS_SYNCUSER_OPERATOR_SUCCESS or _FAIL. Both cases stop
        // the progress started here.
        startProgress();
        User user = mUserListAdapter.getUser(position);
        mWsOperateAssist.syncUserRX(user, true);
    }

    private void deleteNative(int position) {
        // Removes the user from the database, then from the adapter's own list, and notifies only
        // that row so the item animator runs. position must still index the same user in the
        // adapter.
        User user = mUserListAdapter.getUser(position);//got the right user index
        mDBManager.deleteUser(user);
        mUserListAdapter.getUsers().remove(position);
        mUserListAdapter.notifyItemRemoved(position);
    }

    private void startProgress() {
        // While a measurement is pending, the plain progress bar is used. Otherwise the
        // swipe-refresh spinner shows the work.
        if (isGoToMeasure) {
            super.startProgress(mBindDevice, mAddUser, mToolbar, mProgressBar);
            return;
        }
        super.startProgress(mBindDevice, mAddUser, mToolbar, mRefreshLayout);
    }

    private void stopProgress() {
        // The toolbar menu listener is only set here, so the instructions item responds only after
        // the first load finishes. It ignores fast double taps.
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (!ClickUtil.isFastDoubleClick()) {
                    showInstruction("instructions");
                }
                return true;
            }
        });
        super.stopProgress(mBindDevice, mAddUser, mProgressBar, mRefreshLayout);
    }

}
