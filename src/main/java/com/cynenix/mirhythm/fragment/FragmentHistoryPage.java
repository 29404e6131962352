/*
 * Shows the locally stored recordings as a list and routes each tap or long-press to a report
 * screen, a PDF, a delete, an upload or a download. It also runs a serial-port import that pulls
 * an info file, an ECG file and a step-counter file from the device in turn. Local data comes from
 * mDBManager and reaches the adapter through updateList. Server, FTP and payment work goes through
 * mWsOperateAssist and WXPayUtil, which both hold mHandler, so their replies come back as Handler
 * messages. Those messages advance each flow using shared state: mCurrentOperatorRecordId,
 * mMirhythmRecord, mExamId, mFtpInfosBean and the serial transfer fields.
 */
package com.cynenix.mirhythm.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.activity.ECGMeasureReportActivity;
import com.cynenix.mirhythm.activity.MainActivity;
import com.cynenix.mirhythm.activity.WSDiagnosedReportActivity;
import com.cynenix.mirhythm.bean.EventBean;
import com.cynenix.mirhythm.bean.FtpInfosBean;
import com.cynenix.mirhythm.bean.PayJsonResult;
import com.cynenix.mirhythm.bean.WSResponseBean;
import com.cynenix.mirhythm.bean.model.FileCaseModel;
import com.cynenix.mirhythm.connection.SerialPortConnection;
import com.cynenix.mirhythm.device.Commands;
import com.cynenix.mirhythm.exception.OutOfSDSizeException;
import com.cynenix.mirhythm.greendao.MirhythmRecord;
import com.cynenix.mirhythm.greendao.User;
import com.cynenix.mirhythm.interfaces.ISerialWatcher;
import com.cynenix.mirhythm.interfaces.IUpLoadUserListener;
import com.cynenix.mirhythm.util.ClickUtil;
import com.cynenix.mirhythm.util.CommonUtil;
import com.cynenix.mirhythm.util.ConnectionUtil;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.DateAndTimeUtil;
import com.cynenix.mirhythm.util.DateTools;
import com.cynenix.mirhythm.util.FileUtil;
import com.cynenix.mirhythm.util.MathUtil;
import com.cynenix.mirhythm.util.PreferenceUtil;
import com.cynenix.mirhythm.util.StringUtil;
import com.cynenix.mirhythm.util.assist.WSOperateAssist;
import com.cynenix.mirhythm.view.adapter.HistoryRecordsAdapter;
import com.cynenix.mirhythm.view.adapter.MyLinearLayoutManager;
import com.cynenix.mirhythm.view.adapter.RecordsDividerItemDecoration;
import com.cynenix.mirhythm.view.dialog.CustomDialog;
import com.cynenix.mirhythm.view.popup.PopupList;
import com.cynenix.mirhythm.wxapi.WXPayUtil;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.LocalDate;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Implements ISerialWatcher so that, once added as a watcher of the serial connection, it gets
 * each chunk of file data through update.
 */
public class FragmentHistoryPage extends BaseFragment implements ISerialWatcher {

	/**
	 * Replaced with a new connection on every INIT_SP_TRANSMISSION message and stays null until
	 * the first serial import starts.
	 */
	private SerialPortConnection mSerialPortConnection = null;
	/**
	 * The record the current import, upload or payment step works on. It is set by the import
	 * event, by the long-press upload choice, and by updateRecord or insertRecord. Several handler
	 * cases read it without reloading it.
	 */
	private MirhythmRecord mMirhythmRecord;
	/**
	 * The records the list shows, in adapter order. updateList replaces the whole list from the
	 * database, and deleteConfirm and matchRecord index into it by adapter position.
	 */
	private List<MirhythmRecord> mRecordsAll = new ArrayList<MirhythmRecord>();
	private WXPayUtil mWXPayUtil;
	/**
	 * Payment parameters from a successful message 1000. A non-null value means a payment was
	 * started in this session. Cases 1001 and 1000 and payResult clear it once a result or failure
	 * is known.
	 */
	private Map<String, String> mWXPayParams;
	/**
	 * FTP connection details taken from the last "be ready" reply. The download path reuses an
	 * existing value instead of replacing it.
	 */
	private FtpInfosBean mFtpInfosBean;
	private WSResponseBean mResponseBean;
	/**
	 * One formatter shared by calls of getINFParams, which applies its pattern on every call
	 * before parsing.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat();
	private CustomDialog mCustomDialog;// 自定义对话框
	private ProgressDialog mProgressBox;
	private MainActivity mContext;

	/**
	 * Total byte count of the file being pulled over the serial port, decoded from
	 * SP_TRANSMISSION_SIZE. stopProgressBox resets it to 0.
	 */
	private int mFileSize = 0;
	/**
	 * Bytes written so far for the current serial file. update adds to it and setMaxProgressBox
	 * resets it to 0 for each new file.
	 */
	private int progress = 0;
	/**
	 * Counts resends after SP_RESPONSE_FAIL. Three resends are allowed before the import fails.
	 * Each good size reply, success reply or data chunk resets it.
	 */
	int responseTimes = 0;
	/**
	 * Directory that receives the imported files. It is created lazily on the first non-empty file
	 * of an import, checked by endSuccessful and endFail, and cleared in SP_TRANS_FINISH_SHOW.
	 */
	private String mDesSavedFilePath = null;
	private String mDesSavedFileName = null;
	private List<String> popupMenuItemList = new ArrayList<String>();
	/**
	 * The last command written to the device, kept so that retry and reread cases can send the
	 * same bytes again.
	 */
	byte[] command = null;
	/**
	 * Exam id from the last HANDLER_WS_SUBMIT_CUSTODY_SUCCESS. It is null until one arrives and is
	 * passed to prepareUpload from the custody-info case.
	 */
	private String mExamId;
	/**
	 * Database id of the record that upload, download and payment steps reload with queryRecord.
	 * It is static, so every instance of this fragment shares it.
	 */
	public static long mCurrentOperatorRecordId;

	/**
	 * Outcome of the serial import. Once set true, late open, write and timeout failure messages
	 * are ignored. SP_TRANS_FINISH_SHOW resets it after the result dialog.
	 */
	private boolean isSuccess = false;
	/**
	 * True while a serial import runs. The toolbar import action does nothing while it is set, and
	 * the import dialog buttons clear it.
	 */
	private boolean isTransmitting = false;

	// ui
	private TextView mHistoryListTitle;
	private SwipeMenuRecyclerView mRecyclerView;
	private SwipeRefreshLayout mRefreshLayout;
	private Toolbar mToolbar;
	private ProgressBar mProgressBar;
	private HistoryRecordsAdapter mHistoryRecordsAdapter;

	/**
	 * The two base flags are assigned before super.onCreate, so they are already set when the base
	 * onCreate runs. EventBus registration here is undone in onDetach.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.mHasDB = true;
		super.mHasBLE = false;
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Handles only IMPORT events. It stores the recording length on the record, refreshes the
	 * list, makes the record current and then, depending on sample type and state, starts an
	 * upload.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(EventBean mEventBean) {
		String key = mEventBean.getKey();
		if (key.equals(ConstValue.IMPORT)) {
			mMirhythmRecord = mDBManager.queryRecord(ConstValue.RECORD_ID);
			if (mMirhythmRecord != null) {
				int recodingTime;
				// Sample type 1 is stored as a fixed 30 seconds. Type 2 uses the sampling-time
				// preference, an index into SAMPLING_TIMES_ARRY whose entry is in minutes: an
				// entry of "5" gives 300 seconds. Any other type divides the event value by
				// SAMPLE_RATES; for instance a value of 1000 with a rate of 250 gives 4 seconds.
				if (mMirhythmRecord.getMSampleType() == 1) {
					recodingTime = 30;
					mMirhythmRecord.setIsRecording(false);
				} else if (mMirhythmRecord.getMSampleType() == 2) {
					int index = PreferenceUtil.getInstance().getSamplingTimes();
					recodingTime = Integer.parseInt(ConstValue.SAMPLING_TIMES_ARRY[index]) * 60;
					mMirhythmRecord.setIsRecording(false);
				} else {
					// The value is cast to int before the division, so the result is whole seconds
					// with any remainder dropped.
					recodingTime = (int) mEventBean.getValue() / ConstValue.SAMPLE_RATES;
					mMirhythmRecord.setIsRecording(ConstValue.IS_RECORDING);
				}
				mMirhythmRecord.setMTimePassed(DateAndTimeUtil.secToTime(recodingTime));
				mDBManager.update(mMirhythmRecord);
				updateList(null);
				mCurrentOperatorRecordId = mMirhythmRecord.getId();
				// A type 4 record that is no longer recording is uploaded at once with its stored
				// exam id, but only if its data directory still holds files and the network is up.
				if (mMirhythmRecord.getMSampleType() == 4 && !ConstValue.IS_RECORDING) {
					String filePath = mMirhythmRecord.getMFileAbsolutePath();
					File recordsDir = new File(filePath).getParentFile();
					// File.list returns null when the directory does not exist, so a missing
					// directory and an empty one are both treated as deleted data.
					if (recordsDir.list() == null || recordsDir.list().length == 0) {
						CommonUtil.customSnackbar(getView(),
								getResources().getString(R.string.dialog_message_file_deleted));
						return;
					}
					ConnectionUtil conUtil = new ConnectionUtil(mContext);
					if (conUtil.isNetworkConnected()) {
						mProgressBar.setVisibility(View.VISIBLE);
						prepareUpload(mMirhythmRecord.getMExamId());
					} else {
						CommonUtil.customToast(mContext,
								getResources().getString(R.string.user_regist_net_unavailable), Toast.LENGTH_SHORT,
								Gravity.CENTER);
					}
				} else if (mEventBean.isComplete()) {
					ConnectionUtil conUtil = new ConnectionUtil(mContext);
					if (conUtil.isNetworkConnected()) {
						if(isRegister) {
							mProgressBar.setVisibility(View.VISIBLE);
							startProgress(mToolbar, mProgressBar);
							toPrepareUpLoad(mMirhythmRecord, false);
						}
					} else {
						CommonUtil.customToast(mContext,
								getResources().getString(R.string.user_regist_net_unavailable), Toast.LENGTH_SHORT,
								Gravity.CENTER);
					}
				}
			}
		}
	}

	/**
	 * The cast means this fragment works only inside MainActivity. Any other host activity throws
	 * ClassCastException here.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mContext = (MainActivity) getActivity();
	}

	/**
	 * Becoming the visible page clears the refresh spinner and installs the toolbar import
	 * listener again through stopProgress.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			stopProgress();
		}
	}

	/**
	 * Coming back to the foreground always hides the operation progress bar, then reloads the list
	 * from the database once the base class has provided it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		stopProgress();
		mProgressBar.setVisibility(View.GONE);
		if (mDBManager != null) {
			updateList(null);
		}
	}

	/**
	 * Loads all records on an io thread and builds the title there. With 5 records the title is
	 * list_item_query1 + "5" + list_item_query2; with none it is history_list_no_items. The
	 * main-thread subscriber then sets the title, hands the new list to the adapter and stops the
	 * refresh spinner.
	 */
	private void updateList(Date query_date) {
		mRecordsAll.clear();
		Observable.just(query_date).map(new Func1<Date, String>() {
			@Override
			public String call(Date query_date) {
				mRecordsAll = mDBManager.loadAllRecords();
				StringBuilder sb = new StringBuilder();
				int length = mRecordsAll.size();
				if (length > 0) {
					sb.append(mContext.getResources().getString(R.string.list_item_query1));
					sb.append(length);
					sb.append(mContext.getResources().getString(R.string.list_item_query2));
				} else {
					sb.append(mContext.getResources().getString(R.string.history_list_no_items));
				}
				return sb.toString();
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<String>() {
					@Override
					public void call(String listTitle) {
						mHistoryListTitle.setText(listTitle);
						mHistoryRecordsAdapter.setRecords(mRecordsAll);
						stopProgress();
					}
				});
	}
	
	/**
	 * Returns today's date, moved forward to at least the year 2000. A clock reading 1970 gets
	 * plusYears(30), so the year becomes 2000 with month and day kept.
	 */
	private Date today() {
		LocalDate today = LocalDate.now();
		int year = today.getYear();
		if (year < 2000) {
			today = today.plusYears(2000 - year);
		}
		return today.toDate();
	}

	/**
	 * The listener fields passed to the adapter are set by field initializers, which run when the
	 * fragment is constructed, so they are ready before this method runs. WSOperateAssist gets
	 * mHandler, so its results arrive as messages below.
	 */
	@Override
	protected void initData(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		mWsOperateAssist = new WSOperateAssist(mContext, mHandler, mDBManager);
		mHistoryRecordsAdapter = new HistoryRecordsAdapter(itemOnClickListener, itemLongClickListener, mContext);
	}

	/**
	 * Each view is cast to its concrete type. stopProgress, initListener and onDataLoad all use
	 * these fields, so they must be set before those run.
	 */
	@Override
	protected void initView() {
		mRecyclerView = (SwipeMenuRecyclerView) fvb(R.id.history_records_recyclerview);
		mRefreshLayout = (SwipeRefreshLayout) fvb(R.id.history_records_recyclerlayout);
		mHistoryListTitle = (TextView) fvb(R.id.history_list_title);
		mProgressBar = (ProgressBar) fvb(R.id.history_operator_progress);
		mToolbar = (Toolbar) fvb(R.id.history_toolbar);
	};

	/**
	 * Installs the toolbar menu whose click listener stopProgress sets, and configures the list
	 * with a one-pixel-style divider drawable and the adapter built in initData.
	 */
	@Override
	protected void onDataLoad() {
		mToolbar.inflateMenu(R.menu.history_menu);
		mToolbar.setTitle(mContext.getResources().getString(R.string.app_name));
		mToolbar.getMenu().findItem(R.id.action_menu_serial_import);

		mRecyclerView.setLayoutManager(new MyLinearLayoutManager(mContext));
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
		RecordsDividerItemDecoration itemDecoration = new RecordsDividerItemDecoration(mContext,
				1, R.drawable.record_divider_bg);
		mRecyclerView.addItemDecoration(itemDecoration);
		mRecyclerView.setAdapter(mHistoryRecordsAdapter);
	}

	@Override
	protected int setLayoutResId() {
		return R.layout.fragment_history;
	}

	/**
	 * Returning true from the touch listener consumes touches while the progress bar shows or a
	 * refresh runs, which blocks scrolling and taps during those operations.
	 */
	@Override
	protected void initListener() {
		mRefreshLayout.setOnRefreshListener(mOnRefreshListener);
		mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mProgressBar.getVisibility() == View.VISIBLE || mRefreshLayout.isRefreshing();
			}
		});
		mHistoryListTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// A first launch fetches the records from the server, and the download result cases then
		// reload the list. Later launches read only the local database.
		if (isFirst) {
			mWsOperateAssist.downloadRecordsRX();
		} else {
			updateList(today());
		}
		startProgress(mToolbar, mRefreshLayout);
	}

	/**
	 * Pull-to-refresh always fetches from the server again. The HANDLER_WS_DOWNRECORDS_OPERATOR_*
	 * cases end with updateList.
	 */
	private SwipeRefreshLayout.OnRefreshListener mOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		public void onRefresh() {
			mWsOperateAssist.downloadRecordsRX();
			startProgress(mToolbar);
		}
	};

	/**
	 * Taps are ignored while an operation runs. Server records open a PDF. Local records that were
	 * never imported post a message that shows a snackbar. Imported ones go to openDAT2.
	 */
	HistoryRecordsAdapter.RecordClickListener itemOnClickListener = new HistoryRecordsAdapter.RecordClickListener() {
		public void onRecordClick(int position) {
			if (mProgressBar != null && (mProgressBar.getVisibility() == View.VISIBLE || mRefreshLayout.isRefreshing())) {
				return;
			}

			MirhythmRecord mirhythmRecord = mHistoryRecordsAdapter.getRecord(position);

			if (mirhythmRecord.getIsFromWeb()) {
				clickRecordFormWeb(mirhythmRecord);
			} else {
				boolean isImported = mirhythmRecord.getIsImported();
				if (!isImported) {
					sendMessage(ConstValue.HISTORY_CONTINUIRY_RECORD_NOT_IMPORT, 0, null);
				} else {
					openDAT2(position);
				}
			}
		}
	};

	/**
	 * While recording, the activity's history transfer is closed first. The manual PDF wins over
	 * the auto PDF when both exist, and when neither file exists the user is told the record was
	 * diagnosed remotely.
	 */
	private void clickRecordFormWeb(MirhythmRecord record) {
		if (ConstValue.IS_RECORDING) {
			mContext.closeHitoryTrans();
		}
		String mMaunPDFPath = record.getMMaunPDFPath();
		String mAutoPDFPath = record.getMAutoPDFPath();
		if (!StringUtil.isEmpty(mMaunPDFPath) && new File(mMaunPDFPath).exists()) {
			toPdfActivity(mMaunPDFPath);
		} else if (!StringUtil.isEmpty(mAutoPDFPath) && new File(mAutoPDFPath).exists()) {
			toPdfActivity(mAutoPDFPath);
		} else {
			CommonUtil.customSnackbar(getView(), getResources().getString(R.string.record_has_diagnosed_remote));
		}
	}

	private void toPdfActivity(String path) {
		Intent intent = new Intent();
		intent.putExtra("pdf_report", path);
		intent.setClass(mContext, WSDiagnosedReportActivity.class);
		startActivity(intent);
	}

	/**
	 * Opens the first thing that exists, in this order: the dat file in the report screen, the
	 * manual PDF, then the auto PDF. When none exists it posts HISTORY_RECORD_FILE_DELETED, which
	 * leads to updateDeleted.
	 */
	private void openDAT2(int position) {
		MirhythmRecord record = mHistoryRecordsAdapter.getRecord(position);

		if (record == null) {
			return;
		}
		String filePath = record.getMDatPath();
		String maunPDFPath = record.getMMaunPDFPath();
		String autoPDFPath = record.getMAutoPDFPath();
		// The top row while recording is treated as the live record. It opens the report if its
		// dat path is empty or the file exists, and otherwise only shows a short toast and
		// returns.
		if (position == 0) {
			if (ConstValue.IS_RECORDING) {
				if (StringUtil.isEmpty(filePath) || (!StringUtil.isEmpty(filePath) && new File(filePath).exists())) {
					mContext.closeHitoryTrans();
					stopTimerStartReportActivity(record, position);
					return;
				} else {
					Toast.makeText(mContext, "数据正在同步！", Toast.LENGTH_SHORT).show();
					return;
				}
			}
		}
		if (!StringUtil.isEmpty(filePath) && new File(filePath).exists()) {
			stopTimerStartReportActivity(record, position);
		} else if (!StringUtil.isEmpty(maunPDFPath) && new File(maunPDFPath).exists()) {
			openPDF2(maunPDFPath);
		} else if (!StringUtil.isEmpty(autoPDFPath) && new File(autoPDFPath).exists()) {
			openPDF2(autoPDFPath);
		} else {
			sendMessage(ConstValue.HISTORY_RECORD_FILE_DELETED, position, null);
		}
	}

	/**
	 * Stops the activity's timer and unbinds its services before the report screen starts. The
	 * report gets the record as a FileCaseModel plus its list position and database id.
	 */
	private void stopTimerStartReportActivity(MirhythmRecord record, int position) {
		if (mContext != null) {
			mContext.stopTimer();
			mContext.unbindServices();
		}
		FileCaseModel caseModel = new FileCaseModel(record);
		Bundle data = new Bundle();
		data.putSerializable(ConstValue.EXTRAS_CASE_MODEL, caseModel);
		Intent intent = new Intent();
		intent.putExtras(data);
		intent.putExtra("position", position);
		intent.putExtra("Record_id", record.getId());
		intent.setClass(mContext, ECGMeasureReportActivity.class);
		startActivity(intent);
	}

	/**
	 * An empty path and a missing file each show a different snackbar, and only an existing file
	 * opens the PDF screen.
	 */
	private void openPDF2(String pdfPath) {
		if (StringUtil.isEmpty(pdfPath)) {
			CommonUtil.customSnackbar(getView(), getResources().getString(R.string.record_has_diagnosed_remote));
		} else if (new File(pdfPath).exists()) {
			Intent intent = new Intent();
			intent.putExtra("pdf_report", pdfPath);
			intent.setClass(mContext, WSDiagnosedReportActivity.class);
			startActivity(intent);
		} else {
			CommonUtil.customSnackbar(getView(), getResources().getString(R.string.record_has_been_deleted));
		}
	}

	/**
	 * The popup is anchored at the row's horizontal middle and half a row height above the row's
	 * top in window coordinates. A row at y 600 that is 120 high gives y 540. Choice 0 asks before
	 * deleting, choice 1 uploads, and any other choice downloads.
	 */
	private HistoryRecordsAdapter.RecordLongClickListener itemLongClickListener = new HistoryRecordsAdapter.RecordLongClickListener() {
		int[] location;
		View view;

		public void onRecordLongClick(final int position) {
			if (mProgressBar.getVisibility() == View.VISIBLE || mRefreshLayout.isRefreshing()) {
				return;
			}
			setMenuItemList(position);
			view = mRecyclerView.getLayoutManager().findViewByPosition(position);
			location = new int[2];
			view.getLocationInWindow(location);
			PopupList popupList = new PopupList();
			popupList.init(mContext, mRecyclerView, popupMenuItemList, position, view.getWidth() / 2,
					location[1] - view.getHeight() / 2, new PopupList.OnPopupListClickListener() {

						@Override
						public void onPopupListClick(View contextView, int contextPosition, int position) {
							if (0 == position) {
								createDialog(R.string.dialog_message_delete_record, contextPosition);
							} else if (1 == position) {
								// uploadRecord and the upload handler cases read mMirhythmRecord,
								// so it must be set to the pressed record before the call.
								mMirhythmRecord = mHistoryRecordsAdapter.getRecord(contextPosition);
								uploadRecord(contextPosition);
							} else {
								downloadInitRecord(contextPosition);
							}
						}
					});
			popupList.setTextSize(popupList.sp2px(16));
			popupList.setTextPadding(popupList.dp2px(14), popupList.dp2px(8), popupList.dp2px(14), popupList.dp2px(8));
			popupList.setIndicatorView(popupList.getDefaultIndicatorView(popupList.dp2px(20), popupList.dp2px(12),
					Color.DKGRAY));
			popupList.showPopupListWindow();
		}
	};

	/**
	 * Takes the first N entries of poplist_items. N is 1 (delete only) for records that are not
	 * imported, 2 (adds upload) for imported ones, and 3 (adds download) for imported records that
	 * are uploaded and from the web. The top row while recording gets an empty menu.
	 */
	private void setMenuItemList(int position) {
		popupMenuItemList.clear();
		String[] popuplistItems = mContext.getResources().getStringArray(R.array.poplist_items);
		int length;
		MirhythmRecord record = mHistoryRecordsAdapter.getRecord(position);
		if (record.getIsImported()) {
			length = 2;
			if (record.getIsUploaded() && record.getIsFromWeb())
				length = 3;
		} else {
			length = 1;
		}
		if (position != 0 || !ConstValue.IS_RECORDING) {
			// An unregistered user whose record has no web record guid is limited to the delete
			// entry. For example, an imported record of that kind gets 1 entry instead of 2.
			length = (!isRegister && StringUtil.isEmpty(record.getMWsRecordGuid())) ? 1 : length;
			popupMenuItemList.addAll(Arrays.asList(popuplistItems).subList(0, length));
		}
	}

	/**
	 * Works on mMirhythmRecord, which the long-press handler set. It rejects records already
	 * uploaded or from the web, then runs these checks in turn: data directory present and
	 * non-empty, device id set, network available.
	 */
	private void uploadRecord(int position) {
		if (mMirhythmRecord.getIsFromWeb() || (mMirhythmRecord.getIsUploaded())) {
			CommonUtil.customSnackbar(getView(), getResources().getString(R.string.error_datafile_already_exist));
			return;
		}
		String filePath = mMirhythmRecord.getMFileAbsolutePath();
		File recordsDir = new File(filePath).getParentFile();
		if (recordsDir.list() == null || recordsDir.list().length == 0) {
			sendMessage(ConstValue.HISTORY_RECORD_FILE_DELETED, position, null);
		} else {
			if (StringUtil.isEmpty(mMirhythmRecord.getMDeviceId())) {
				CommonUtil.customSnackbar(getView(), getResources().getString(R.string.record_data_not_match));
				return;
			}
			startProgress(mToolbar, mProgressBar);
			ConnectionUtil conUtil = new ConnectionUtil(mContext);
			if (conUtil.isNetworkConnected()) {
				// Registered users go through user upload and payment or custody in
				// toPrepareUpLoad. Others first request a socket port, and that reply continues in
				// the HANDLER_WS_GET_PORT_* cases.
				if(isRegister){
					toPrepareUpLoad(mMirhythmRecord, true);
				}else{
					mProgressBar.setVisibility(View.VISIBLE);
					mWsOperateAssist.getSocketPortRX(mMirhythmRecord.getMExamId());
				}
			} else {
				CommonUtil.customToast(mContext, getResources().getString(R.string.user_regist_net_unavailable),
						Toast.LENGTH_SHORT, Gravity.CENTER);
			}
		}
	}

	/**
	 * With isGetCode false, a paid record goes straight to prepareUpload and an unpaid one submits
	 * custody first, whose success case stores the exam id and then calls prepareUpload. With
	 * true, the patient's user row is looked up on a new thread first.
	 */
	private void toPrepareUpLoad(final MirhythmRecord record, boolean isGetCode) {
		if(!isGetCode){
			if (record.getIsPayed()) {
				// The exam id is read from mMirhythmRecord rather than from record. Every caller
				// passes mMirhythmRecord or has just assigned it to record.
				prepareUpload(mMirhythmRecord.getMExamId());
			} else {
				mWsOperateAssist.submitCustodyRX(record.getMPatientName(), isRegister, ConstValue.CUSTODY_TYPE_LONG, record.getMDeviceId(), "");
			}
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// When no user matches the patient name, the thread ends without sending
						// any message.
						User user = mDBManager.queryUser(record.getMPatientName());
						if (user != null) {
							if (isRegister) {
								// Registered users upload the user row first. Success makes the
								// record current and continues with the paid or unpaid branch
								// above, and failure hides the bar and asks for another
								// long-press.
								mWsOperateAssist.uploadUser(user, new IUpLoadUserListener() {
									@Override
									public void success() {
										mCurrentOperatorRecordId = record.getId();
										if (record.getIsPayed()) {
											prepareUpload(mMirhythmRecord.getMExamId());
										} else {
											mWsOperateAssist.submitCustodyRX(record.getMPatientName(), isRegister, ConstValue.CUSTODY_TYPE_LONG,
													record.getMDeviceId(), "");
										}
									}

									@Override
									public void fail() {
										mProgressBar.setVisibility(View.GONE);
										CommonUtil.customToast(mContext, "上传失败，请长按重新上传！", Toast.LENGTH_SHORT, Gravity.CENTER);
									}
								});

							} else {
								// Unregistered users fetch custody info instead, and
								// HANDLER_WS_SUCCESS_CUSTODY_INFO continues from its type field.
								mCurrentOperatorRecordId = record
										.getId();
								mWsOperateAssist.getCustodyInfoRX(record.getMPatientName(), record.getMDeviceId());
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						mContext.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mProgressBar.setVisibility(View.GONE);
								CommonUtil.customToast(mContext,
										FragmentHistoryPage.this.getString(R.string.error_datafile_exist_operator_fail),
										Toast.LENGTH_SHORT, Gravity.CENTER);
								return;
							}
						});
					}
				}
			}).start();
		}
	}

	/**
	 * Only a context position of 0 goes on to check payment state; any other value is a failure
	 * that clears the session parameters. The prepay id comes from this session's parameters, or
	 * else from the current record. The query result arrives as message 1001.
	 */
	public void payResult(int contextPosition) {
		if (contextPosition == 0) {
			String prepayId;
			if (mWXPayParams != null) {
				prepayId = mWXPayParams.get("prepayid");
			} else {
				if (mWXPayUtil == null) {
					mWXPayUtil = new WXPayUtil(mHandler, mContext);
				}
				if (!mWXPayUtil.isWXInstalled()) {
					CommonUtil.customToast(mContext, getResources().getString(R.string.wx_not_installed),
							Toast.LENGTH_LONG, Gravity.CENTER);
					stopProgress();
					return;
				}
				MirhythmRecord currentRecord = mDBManager.queryRecord(mCurrentOperatorRecordId);
				prepayId = currentRecord.getMPrepayId();
				// With no stored prepay id the user must pick a payment method. The chooser
				// reports back through onActivityResult under PAY_REQUEST.
				if (prepayId == null) {
					BaseDFragment payFragment = DFragmentPayChoose.getInstance();
					payFragment.setTargetFragment(this, ConstValue.PAY_REQUEST);
					payFragment.show(getFragmentManager(), "1");
					return;
				}
			}
			mWXPayUtil.toQueryPayState(prepayId, 1001);
		} else {
			stopProgress();
			CommonUtil.customToast(mContext, getResources().getString(R.string.pay_fail), Toast.LENGTH_SHORT, Gravity.CENTER);
			mWXPayParams = null;
		}
	}

	/**
	 * Reloads the current record by id, so it uses the stored paid flag. Unpaid records of
	 * registered users pass the exam id as well. The upload itself starts from the
	 * HANDLER_WS_UPLOAD_DATAFILE_BE_READY case, which calls uploadFile.
	 */
	private void prepareUpload(String mExamId) {
		MirhythmRecord currentRecord = mDBManager.queryRecord(mCurrentOperatorRecordId);
		if (currentRecord != null) {
			if ((!currentRecord.getIsPayed()) && isRegister) {
				mWsOperateAssist.prepareUploadFileRX(currentRecord, isRegister, mExamId);
			} else {
				mWsOperateAssist.prepareUploadFileRX(currentRecord, isRegister);
			}
		}
	}

	/**
	 * Web records with no local file are always requested again. Other records are requested only
	 * when not yet downloaded or when their auto PDF is missing. Each request first clears the
	 * downloaded flag and makes the record current.
	 */
	private void downloadInitRecord(final int position) {
		startProgress(mToolbar, mProgressBar);
		MirhythmRecord record = mHistoryRecordsAdapter
				.getRecord(position);
		String sourceFilePath = record.getMFileAbsolutePath();
		if (record.getIsFromWeb() && StringUtil.isEmpty(sourceFilePath)) {
			record.setIsDownloaded(false);
			mDBManager.update(record);
			mCurrentOperatorRecordId = record.getId();
			mWsOperateAssist.prepareDownloadFileRXFirst(record, isRegister);
			return;
		}
		// The auto PDF path drops the last FILE_TYPE_DAT.length() characters and appends
		// FILE_TYPE_AUTO_PDF, so the source path must end with the dat suffix. With a 20-character
		// path and a 4-character suffix, the first 16 characters are kept.
		String desFilePath = sourceFilePath.substring(0, sourceFilePath.length() - ConstValue.FILE_TYPE_DAT.length())
				+ ConstValue.FILE_TYPE_AUTO_PDF;
		if (record.getIsDownloaded() && new File(desFilePath).exists()) {
			stopProgress();
			mProgressBar.setVisibility(View.GONE);
			CommonUtil.customSnackbar(getView(), getResources().getString(R.string.download_file_already_exist));
		} else {
			record.setIsDownloaded(false);
			mDBManager.update(record);
			mCurrentOperatorRecordId = record.getId();
			mWsOperateAssist.prepareDownloadFileRXFirst(record, isRegister);
		}
	}

	/**
	 * The position indexes both the adapter and mRecordsAll, so both must hold the same records in
	 * the same order, as updateList sets them. The title is rebuilt the same way updateList builds
	 * it, from the new size.
	 */
	private void deleteConfirm(int position) {
		MirhythmRecord record = mHistoryRecordsAdapter.getRecord(position);
		String filePath = record.getMFileAbsolutePath();
		FileUtil.deleteFile(filePath);
		mDBManager.deleteRecord(record);
		mRecordsAll.remove(position);
		mHistoryRecordsAdapter.notifyItemRemoved(position);

		int length = mRecordsAll.size();
		StringBuilder sb = new StringBuilder();
		if (length > 0) {
			sb.append(mContext.getResources().getString(R.string.list_item_query1));
			sb.append(length);
			sb.append(mContext.getResources().getString(R.string.list_item_query2));
		} else {
			sb.append(mContext.getResources().getString(R.string.history_list_no_items));
		}
		mHistoryListTitle.setText(sb.toString());
	}

	/**
	 * Linear search by record guid that returns the first matching index. Records with an empty
	 * guid never match, and a null argument never matches, so the result is -1 and the caller
	 * inserts a new record.
	 */
	private int matchRecord(String sted) {
		for (int i = 0; i < mRecordsAll.size(); i++) {
			String guid = mRecordsAll.get(i).getMRecordGuid();
			if (!StringUtil.isEmpty(guid) && guid.equals(sted)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Reads key = value lines up to the end of the file or the first empty line. The value is
	 * taken after the last '=', so a line without '=' yields the whole trimmed line. The date and
	 * time values are joined with a space and parsed together.
	 */
	private Object[] getINFParams(File infFile) {
		sdf.applyPattern(DateTools.mDateTimeFormat1);
		// Slot 0 holds the parsed date, slot 1 the time passed and slot 2 the user flag. A slot
		// whose line is missing stays null. Any read or parse error returns null instead of the
		// array.
		Object[] result = new Object[3];
		try (FileInputStream infFileInputStream = new FileInputStream(infFile)) {
			InputStreamReader reader = new InputStreamReader(infFileInputStream);
			BufferedReader bufferedReader = new BufferedReader(reader);
			String str;
			StringBuilder detal_date = new StringBuilder();
			String timePassed = null;
			String mCurrentRecordStedID = null;
			while ((str = bufferedReader.readLine()) != null) {
				if (StringUtil.isEmpty(str)) {
					break;
				}
				if (str.contains("Record Date")) {
					String date = str.substring(str.lastIndexOf("=") + 1, str.length()).trim();
					detal_date.append(date);
					detal_date.append(" ");
				}
				if (str.contains("Record Time")) {
					String time = str.substring(str.lastIndexOf("=") + 1, str.length()).trim();
					detal_date.append(time);
				}
				if (str.contains("Time passed")) {
					timePassed = str.substring(str.lastIndexOf("=") + 1, str.length()).trim();
				}
				if (str.contains("User Flag")) {
					mCurrentRecordStedID = str.substring(str.lastIndexOf("=") + 1, str.length()).trim();
				}
			}

			if (!StringUtil.isEmpty(detal_date.toString())) {
				result[0] = sdf.parse(detal_date.toString());
			}
			if (!StringUtil.isEmpty(timePassed)) {
				result[1] = timePassed;
			}
			if (!StringUtil.isEmpty(mCurrentRecordStedID)) {
				result[2] = mCurrentRecordStedID;
			}
			return result;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reuses the list record whose guid matched the device's user flag. It deletes the record's
	 * old file, then points both paths at the new ECG file. mDesSavedFilePath and
	 * mDesSavedFileName must already name that file.
	 */
	private void updateRecord(int position, String timePassed) {
		mMirhythmRecord = mRecordsAll.get(position);
		mMirhythmRecord.setMFileName(mDesSavedFileName);
		FileUtil.deleteFile(mMirhythmRecord.getMFileAbsolutePath());
		mMirhythmRecord.setMFileAbsolutePath(mDesSavedFilePath + File.separator + mDesSavedFileName);
		mMirhythmRecord.setMDatPath(mDesSavedFilePath + File.separator + mDesSavedFileName);
		mMirhythmRecord.setIsImported(true);
		mMirhythmRecord.setMTimePassed(timePassed);
		mDBManager.update(mMirhythmRecord);
	}

	/**
	 * Builds a record for a recording no local row matches. The name is unknown_record plus the
	 * current time and a closing parenthesis, the phone and account come from the login name, and
	 * the record is marked imported but not uploaded.
	 */
	private void insertRecord(Date date0, String timePassed, String mCurrentRecordStedID) {
		mMirhythmRecord = new MirhythmRecord();
		mMirhythmRecord.setId(null);
		mMirhythmRecord.setMPatientId(UUID.randomUUID().toString());
		String defaultName = mContext.getResources().getString(R.string.unknown_record) + DateTools.getTimeStr(DateTools.getNow()) + ")";
		mMirhythmRecord.setMPatientName(defaultName);
		mMirhythmRecord.setMPatientPhone(PreferenceUtil.getInstance().getLoginName());
		mMirhythmRecord.setMPatientSex((byte) 0);
		mMirhythmRecord.setMRecordGuid(mCurrentRecordStedID);
		mMirhythmRecord.setMFileName(mDesSavedFileName);
		mMirhythmRecord.setMFileAbsolutePath(mDesSavedFilePath + File.separator + mDesSavedFileName);
		mMirhythmRecord.setMDatPath(mDesSavedFilePath + File.separator + mDesSavedFileName);
		mMirhythmRecord.setIsDiagnosed(false);
		mMirhythmRecord.setMAccountName(PreferenceUtil.getInstance().getLoginName());
		mMirhythmRecord.setIsImported(true);
		mMirhythmRecord.setIsUploaded(false);
		mMirhythmRecord.setIsDownloaded(false);
		mMirhythmRecord.setIsFromWeb(false);
		mMirhythmRecord.setMExamDateTime(date0);
		mMirhythmRecord.setMRecordDate(DateTools.formatDate(date0, DateTools.mDateFormat1));
		// The deprecated Date getters and constructor both count years from 1900, so this keeps
		// the date of date0 at midnight. date0 must be non-null.
		mMirhythmRecord.setMExamDate(new Date(date0.getYear(), date0.getMonth(), date0.getDate()));
		mMirhythmRecord.setMTimePassed(timePassed);
		mMirhythmRecord.setMDeviceId(null);
		mMirhythmRecord.setMPrecision(ConstValue.ACCURACY_DATA);
		mDBManager.insert(mMirhythmRecord);
	}

	/**
	 * Reads the current record's path on a computation thread, cuts it before the last
	 * FILE_TYPE_DAT, and uploads that base path on an io thread. A path without the suffix makes
	 * lastIndexOf return -1, and substring then throws.
	 */
	private void uploadFile() {
		Observable.create(new Observable.OnSubscribe<String>() {
			@Override
			public void call(Subscriber<? super String> subscriber) {
				MirhythmRecord currentRecord = mDBManager
						.queryRecord(mCurrentOperatorRecordId);
				subscriber.onNext(currentRecord.getMFileAbsolutePath());
			}
		}).subscribeOn(Schedulers.computation()).map(new Func1<String, String>() {
			@Override
			public String call(String source_Path) {
				return source_Path.substring(0, source_Path.lastIndexOf(ConstValue.FILE_TYPE_DAT));
			}
		}).observeOn(Schedulers.io()).subscribe(new Action1<String>() {
			public void call(String path) {
				List<String> list = new ArrayList<String>();
				list.add(path);
				try {
					mWsOperateAssist.uploadFiles(list, mFtpInfosBean);
				} catch (IOException e) {
					// An IOException from the upload reaches the UI as HANDLER_FTP_UPLOAD_FAIL,
					// which hides the progress views.
					e.printStackTrace();
					mHandler.sendEmptyMessage(ConstValue.HANDLER_FTP_UPLOAD_FAIL);
				}
			}
		});
	}

	/**
	 * The remote path is the msg field of the last download "be ready" reply. Any exception from
	 * the download is reported as HANDLER_FTP_DOWNLOAD_FAIL.
	 */
	private void downloadFile() {
		Observable.just(mResponseBean.getMsg()).subscribeOn(Schedulers.io())
				.observeOn(Schedulers.io())
				.subscribe(new Action1<String>() {
					public void call(String remotePath) {
						try {
							mWsOperateAssist.downloadFile(remotePath, mFtpInfosBean);
						} catch (Exception e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(ConstValue.HANDLER_FTP_DOWNLOAD_FAIL);
						}
					}
				});
	}

	/**
	 * Runs the FTP cancel on a new thread, off the main thread. An IOException is only logged.
	 */
	private void cancelFTP() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					mWsOperateAssist.cancelFTPConnection();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Reloads the current record and applies the outcome: a cancel success marks it uploaded and
	 * not recording and requests its auto PDF, and a download success marks it downloaded and
	 * stores the local path carried in obj. The record is saved and the list redrawn in both
	 * cases.
	 */
	private void notifyRecordChanged(int flag, Object obj) {
		MirhythmRecord currentRecord = mDBManager.queryRecord(mCurrentOperatorRecordId);
		if (flag == ConstValue.HANDLER_WS_CANCEL_OPERATOR_SUCCESS) {
			currentRecord.setIsRecording(false);
			currentRecord.setIsUploaded(true);
			CommonUtil.customSnackbar(getView(), getResources().getString(R.string.data_file_upload_success));
			mWsOperateAssist.createAutoPdf(currentRecord.getMExamId());
			stopProgressBox();
		} else if (flag == ConstValue.HANDLER_FTP_DOWNLOAD_SUCCESS) {
			currentRecord.setIsDownloaded(true);
			currentRecord.setMFileAbsolutePath((String) obj);
			if (mProgressBox != null && mProgressBox.isShowing()) {
				mProgressBox.dismiss();
			}
			CommonUtil.customSnackbar(getView(), getResources().getString(R.string.download_file_success));
		}
		mDBManager.update(currentRecord);
		mHistoryRecordsAdapter.notifyDataSetChanged();
	}

	/**
	 * Records of device type DEVICE_MiRHYTH2 are removed and the list reloaded. Other records stay
	 * listed with their import, upload and download flags cleared, so they must be imported again.
	 * Position -1 goes to the dialog because its OK button needs no row.
	 */
	private void updateDeleted(int position) {
		MirhythmRecord record = mHistoryRecordsAdapter.getRecord(position);
		if(record.getMDeviceType() == ConstValue.DEVICE_MiRHYTH2) {
			mDBManager.deleteRecord(record);
			updateList(null);
		} else {
			record.setIsImported(false);
			record.setIsUploaded(false);
			record.setIsDownloaded(false);
			mDBManager.update(record);
			mHistoryRecordsAdapter.notifyDataSetChanged();
		}
		createDialog(R.string.dialog_message_file_deleted, -1);
	}

	/**
	 * Builds a new connection that reports to mHandler and returns whether it opened.
	 */
	private boolean initSPConnection() {
		mSerialPortConnection = new SerialPortConnection(getActivity(), mHandler);
		return mSerialPortConnection.initConnection();
	}

	/**
	 * With no dialog, one is created and sized to mFileSize. A showing dialog is resized. A hidden
	 * one is only shown again and keeps its old maximum. Progress then restarts at 0 for the new
	 * file.
	 */
	private void setMaxProgressBox(int style) {
		if (mProgressBox == null) {
			createProgressBox(style);
			mProgressBox.setMax(mFileSize);
		} else if (mProgressBox.isShowing()) {
			mProgressBox.setMax(mFileSize);
		} else {
			mProgressBox.show();
		}
		progress = 0;
		updateProgressBox(progress);
	}

	/**
	 * Built non-cancelable so that back presses and outside taps can't close it. The blank number
	 * format hides the count text. Only download and upload dialogs get a cancel button, which
	 * posts HANDLER_FTP_CANCELED, so a serial import can't be cancelled here.
	 */
	private void createProgressBox(int style) {
		mProgressBox = new ProgressDialog(mContext, R.style.custom_progress);
		mProgressBox.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressBox.setMessage(mContext.getResources().getString(style));
		mProgressBox.setIndeterminate(false);
		mProgressBox.setCanceledOnTouchOutside(false);
		mProgressBox.setProgressNumberFormat(" ");
		mProgressBox.setCancelable(false);
		mProgressBox.setProgress(0);
		if(style ==  R.string.download_file_ing || style == R.string.upload_record_ing){
			mProgressBox.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_cancel_btn), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mHandler.sendEmptyMessage(ConstValue.HANDLER_FTP_CANCELED);
				}
			});
		}
		mProgressBox.show();
	}

	private void updateProgressBox(int currentProgress) {
		if (mProgressBox != null) {
			mProgressBox.setProgress(currentProgress);
		}
	}

	/**
	 * Drops the reference and resets mFileSize, so the next setMaxProgressBox or createProgressBox
	 * starts with a fresh dialog.
	 */
	private void stopProgressBox() {
		if (mProgressBox != null) {
			if (mProgressBox.isShowing()) {
				mProgressBox.cancel();
				mProgressBox.dismiss();
			}
		}
		mProgressBox = null;
		mFileSize = 0;
	}

	/**
	 * When files were saved, the import goes on to HISTORY_INSERT_RECORD, which parses the info
	 * file and stores the record. When nothing was saved, the result dialog follows after 100 ms.
	 */
	private void endSuccessful() {
		isSuccess = true;;
		endTransffering();
		if (mDesSavedFilePath != null) {
			sendMessage(ConstValue.HISTORY_INSERT_RECORD, 0, null);
		} else {
			mHandler.sendEmptyMessageDelayed(ConstValue.SP_TRANS_FINISH_SHOW, 100L);
		}
	}

	/**
	 * Deletes the info file of a failed import, so HISTORY_INSERT_RECORD can't later parse it.
	 * Files already written for other stages stay in the directory.
	 */
	private void endFail() {
		isSuccess = false;
		endTransffering();
		if (mDesSavedFilePath != null) {
			String desSavedFileAbsoluteName = new File(mDesSavedFilePath, FileUtil.createSPFileName(ConstValue.SP_TRANSMISSION_START_INF))
					.getAbsolutePath();
			FileUtil.deleteFile(desSavedFileAbsoluteName);
		}
		mHandler.sendEmptyMessageDelayed(ConstValue.SP_TRANS_FINISH_SHOW, 100L);
	}

	/**
	 * Shared end step: resets the retry count, closes the progress dialog and releases the serial
	 * port.
	 */
	private void endTransffering() {
		responseTimes = 0;
		stopProgressBox();
		closeConnection();
	}

	/**
	 * The watcher is removed before the port closes, so update gets no more chunks afterwards.
	 */
	private void closeConnection() {
		if (mSerialPortConnection != null) {
			mSerialPortConnection.removeWatcher(this);
			mSerialPortConnection.closeConnection();
		}
	}

	/**
	 * Stops the refresh through the base class and installs the toolbar listener again. Device
	 * types above 1 import through the activity; any other type starts the serial transfer. Both
	 * are ignored while a transfer runs or on a fast double click.
	 */
	private void stopProgress() {
		super.stopProgress(mRefreshLayout);
		mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				boolean isReal = (PreferenceUtil.getInstance().getDeviceType() > 1 ? true : false);
				if ((isTransmitting == false) && !ClickUtil.isFastDoubleClick()) {
					if (isReal) {
						mProgressBar.setVisibility(View.VISIBLE);
						mContext.importData(new MainActivity.ImportListener() {
							@Override
							public void fail() {
								mProgressBar.setVisibility(View.GONE);
							}

							@Override
							public void success() {
								mProgressBar.setVisibility(View.GONE);
							}
						});
					} else
						mHandler.sendEmptyMessage(ConstValue.INIT_SP_TRANSMISSION);
				}
				return true;
			}
		});
	}

	/**
	 * Shows at most one dialog at a time. While mCustomDialog is set, later requests are dropped.
	 * Each button clears the field, so the next request can show.
	 */
	private void createDialog(final int messageId, final int position) {
		if (mCustomDialog == null) {
			CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
			builder.setMessage(messageId);
			builder.setTitle(R.string.dialog_title_alert);
			builder.setPositiveButton(R.string.dialog_ok_btn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					mCustomDialog = null;
					if (messageId == R.string.dialog_message_delete_record) {
						deleteConfirm(position);
					} else if (messageId == R.string.dialog_message_file_import_fail) {
						mHandler.sendEmptyMessage(ConstValue.INIT_SP_TRANSMISSION);
					} else if (messageId == R.string.net_long_custody_or_not) {
						BaseDFragment payFragment = DFragmentPayChoose.getInstance();
						payFragment.setTargetFragment(FragmentHistoryPage.this, ConstValue.PAY_REQUEST);
						payFragment.show(getFragmentManager(), "1");
					} else if (messageId == R.string.dialog_message_file_import_success) {
						if (!mMirhythmRecord.getIsUploaded()) {
							ConnectionUtil conUtil = new ConnectionUtil(mContext);
							if (conUtil.isNetworkConnected()) {
								mCurrentOperatorRecordId = mMirhythmRecord.getId();
								if (isRegister){
									startProgress(mToolbar, mProgressBar);
									toPrepareUpLoad(mMirhythmRecord, false);
								}
							} else {
								CommonUtil.customToast(mContext,
										getResources().getString(R.string.user_regist_net_unavailable), Toast.LENGTH_SHORT,
										Gravity.CENTER);
							}
						}
					}
				}
			});
			// The import-success and file-deleted messages get only an OK button. Cancel on the
			// others ends the transfer state and hides the progress bar, and for the custody
			// question it also stops the refresh.
			if (messageId != R.string.dialog_message_file_import_success && messageId != R.string.dialog_message_file_deleted) {
				builder.setNegativeButton(R.string.dialog_cancel_btn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mCustomDialog = null;
						isTransmitting = false;
						mProgressBar.setVisibility(View.GONE);
						if(messageId == R.string.net_long_custody_or_not){
							stopProgress();
						}
					}
				});
			}
			mCustomDialog = builder.create();
			mCustomDialog.show();
		}
	}

	/**
	 * Only PAY_REQUEST results from the payment chooser are handled. Any result other than OK
	 * stops the progress.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ConstValue.PAY_REQUEST) {
			if (Activity.RESULT_OK == resultCode) {
				// 选择支付方式
				toPay(data);
			} else {
				stopProgress();
			}
		}
	}

	/**
	 * The chooser returns the chosen method as a drawable resource id. Only wx_pay_logo is
	 * handled, and its prepay-id reply arrives as message 1000. Any other id, or the -1 default,
	 * shows no_pay_type.
	 */
	private void toPay(Intent data) {
		int resourceId = data.getIntExtra(ConstValue.PAY_TYPE, -1);
		if (R.drawable.wx_pay_logo == resourceId) {
			CommonUtil.customToast(mContext, getResources().getString(R.string.get_prepay_id_ing), Toast.LENGTH_LONG, Gravity.BOTTOM);
			if (mWXPayUtil == null) {
				mWXPayUtil = new WXPayUtil(mHandler, mContext);
			}
			// 微信支付
			if (mWXPayUtil.isWXInstalled()) {
				mWXPayUtil.toGetPrepayId("1", 1000);
			} else {
				CommonUtil.customToast(mContext, getResources().getString(R.string.wx_not_installed),
						Toast.LENGTH_LONG, Gravity.CENTER);
				stopProgress();
			}
		} else {
			CommonUtil.customSnackbar(getView(), getResources().getString(R.string.no_pay_type));
			stopProgress();
		}
	}

	/**
	 * Puts the flag in what, the position or transfer stage in arg1 and any payload in obj, then
	 * queues the message on mHandler.
	 */
	private void sendMessage(int flag, int contextPosition, Object obj) {
		Message message = mHandler.obtainMessage();
		message.what = flag;
		message.arg1 = contextPosition;
		message.obj = obj;
		mHandler.sendMessage(message);
	}

	/**
	 * Uses the looper of the thread that constructs the fragment. It runs the serial import as a
	 * chain of messages and receives every reply from WSOperateAssist, WXPayUtil and the serial
	 * connection.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Opens a new connection, shows the transfer dialog, and queues the first stage: the
			// info-file start command with SP_TRANSMISSION_START_INF as the expected response
			// type. The watcher is added after that so the chunks reach update.
			case ConstValue.INIT_SP_TRANSMISSION:
				if (mSerialPortConnection != null) {
					mSerialPortConnection = null;
				}
				if (initSPConnection()) {
					isTransmitting = true;
					createProgressBox(R.string.transffering_files);
					mSerialPortConnection.startResponseListener();
					FragmentHistoryPage.this.sendMessage(ConstValue.SP_START_TRANSMISSION, ConstValue.SP_TRANSMISSION_START_INF, Commands.mSP_StartINFDatasTrans);
					mSerialPortConnection.addWatcher(FragmentHistoryPage.this);
				} else {
					CommonUtil.customSnackbar(getView(), getResources().getString(R.string.sp_error_connectting));
					isTransmitting = false;
				}
				break;
			case ConstValue.SP_TRANSMISSION_OPEN_FAIL:
				if (!isSuccess) {
					CommonUtil.customSnackbar(getView(), getResources().getString(R.string.sp_error_open_port));
					endFail();
				}
				break;
			case ConstValue.SP_TRANSMISSION_WRITE_FAIL:
				if (!isSuccess) {
					CommonUtil.customSnackbar(getView(), getResources().getString(R.string.sp_error_write));
					endFail();
				}
				break;
			// A short timeout resets the retry count before asking to reread. A check failure
			// keeps the count, so repeated check failures use up the three resends.
			case ConstValue.CONNECTION_OUT_OF_TIME_MINI:
				responseTimes = 0;
				command = Commands.mSP_RereadDatas;
				FragmentHistoryPage.this.sendMessage(ConstValue.SP_RESPONSE_FAIL, 0, null);
				break;
			case ConstValue.SP_RESPONSE_CHECK_FAIL:
				command = Commands.mSP_RereadDatas;
				FragmentHistoryPage.this.sendMessage(ConstValue.SP_RESPONSE_FAIL, 0, null);
				break;
			// Remembers the command for retries and tells the connection which response type to
			// expect before writing it.
			case ConstValue.SP_START_TRANSMISSION:
				command = (byte[]) msg.obj;
				mSerialPortConnection.setmResponseType(msg.arg1);
				mSerialPortConnection.writeToDevice(command);
				break;
			// With responseTimes at 0, 1 and 2 the command is resent, so the device gets three
			// more tries. The fourth failure calls endFail.
			case ConstValue.SP_RESPONSE_FAIL:
				if (3 > responseTimes) {
					mSerialPortConnection.writeToDevice(command);
					responseTimes++;
				} else {
					endFail();
				}
				break;
			case ConstValue.CONNECTION_OUT_OF_TIME:
				if (!isSuccess) {
					endFail();
				}
				break;
			// All bytes of a file have arrived, so the end command is sent. The stage then
			// advances through SP_RESPONSE_SUCCESS.
			case ConstValue.SP_TRANSMISSION_FINISH:
				command = Commands.mSP_EndDatasTrans;
				mSerialPortConnection.writeToDevice(command);
				break;
			// A missing info file leaves isSuccess as endSuccessful set it. The result dialog
			// follows after 100 ms either way.
			case ConstValue.HISTORY_INSERT_RECORD: {
				File infFile = new File(mDesSavedFilePath, FileUtil.createSPFileName(ConstValue.SP_TRANSMISSION_START_INF));
				if (infFile.exists()) {
					Object[] infParams = getINFParams(infFile);
					// An info file that can't be read or parsed ends the import as a failure.
					isSuccess = infParams != null;
					if (isSuccess) {
						mDesSavedFileName = FileUtil.createSPFileName(ConstValue.SP_TRANSMISSION_START_ECG);
						// A null user flag makes matchRecord return -1, so a new record is
						// inserted.
						int index = matchRecord((String) infParams[2]);
						if (-1 != index) {
							updateRecord(index, (String) infParams[1]);
						} else {
							insertRecord((Date) infParams[0], (String) infParams[1], (String) infParams[2]);
						}
						updateList(null);
						startProgress(mToolbar, mProgressBar);
						mDesSavedFileName = null;
					}
				}
				mHandler.sendEmptyMessageDelayed(ConstValue.SP_TRANS_FINISH_SHOW, 100L);
				break;
			}
			case ConstValue.HISTORY_CONTINUIRY_RECORD_NOT_IMPORT:
				mProgressBar.setVisibility(View.GONE);
				CommonUtil.customSnackbar(getView(),
						getResources().getString(R.string.error_history_continuity_not_import));
				break;
			// Clears the save directory so the next import starts a new one, and resets isSuccess
			// after choosing the dialog. On success the progress bar stays visible for registered
			// users, because the dialog's OK may start an upload.
			case ConstValue.SP_TRANS_FINISH_SHOW:
				mDesSavedFilePath = null;
				if (isSuccess) {
					if (!isRegister) {
						mProgressBar.setVisibility(View.GONE);
					}
					createDialog(R.string.dialog_message_file_import_success, -1);
					isTransmitting = false;
				} else {
					mProgressBar.setVisibility(View.GONE);
					createDialog(R.string.dialog_message_file_import_fail, -1);
				}
				isSuccess = false;
				break;
			// The size bytes are decoded to an int. A positive size names the file by stage type,
			// creates the directory on first use, resets the dialog and requests data. A size of 0
			// skips the stage by posting SP_RESPONSE_SUCCESS with the same type.
			case ConstValue.SP_TRANSMISSION_SIZE:
				responseTimes = 0;
				byte[] packageInfo = (byte[]) msg.obj;
				mFileSize = MathUtil.bytes2Int(packageInfo);
				if (mFileSize > 0) {
					mDesSavedFileName = FileUtil.createSPFileName(msg.arg1);
					if (mDesSavedFilePath == null) {
						mDesSavedFilePath = FileUtil.createSPFilePath();
					}
					setMaxProgressBox(R.string.transffering_files);
					command = Commands.mSP_ReadDatas;
					mSerialPortConnection.writeToDevice(command);
				} else {
					Message message = obtainMessage();
					message.what = ConstValue.SP_RESPONSE_SUCCESS;
					message.arg1 = msg.arg1;
					sendMessage(message);
				}
				break;
			// Stages run in a fixed order: info, then ECG, then step counter. Success on the
			// step-counter stage ends the import.
			case ConstValue.SP_RESPONSE_SUCCESS:
				responseTimes = 0;
				if (msg.arg1 == ConstValue.SP_TRANSMISSION_START_INF) {
					FragmentHistoryPage.this.sendMessage(ConstValue.SP_START_TRANSMISSION, ConstValue.SP_TRANSMISSION_START_ECG, Commands.mSP_StartECGDatasTrans);
				} else if (msg.arg1 == ConstValue.SP_TRANSMISSION_START_ECG) {
					FragmentHistoryPage.this.sendMessage(ConstValue.SP_START_TRANSMISSION, ConstValue.SP_TRANSMISSION_START_STEPCOUNTER, Commands.mSP_StartStepCounterDatasTrans);
				} else if (msg.arg1 == ConstValue.SP_TRANSMISSION_START_STEPCOUNTER) {
					endSuccessful();
				}
				break;
			// A reply code of 201 submits long custody for the current record. Any other code
			// shows the server message when this session started a payment, and otherwise opens
			// the payment chooser. The session parameters are cleared in all cases.
			case 1001: {
				PayJsonResult custodyQueryJsonResult = (PayJsonResult) msg.obj;
				if (custodyQueryJsonResult.getCode() == 201) {
					MirhythmRecord currentRecord = mDBManager.queryRecord(mCurrentOperatorRecordId);
					mWsOperateAssist.submitCustodyRX(currentRecord.getMPatientName(), isRegister, ConstValue.CUSTODY_TYPE_LONG,
							currentRecord.getMDeviceId(), "");
				} else {
					if (mWXPayParams != null) {
						CommonUtil.customSnackbar(getView(), custodyQueryJsonResult.getMsg());
						stopProgress();
					} else {
						BaseDFragment payFragment = DFragmentPayChoose.getInstance();
						payFragment.setTargetFragment(FragmentHistoryPage.this, ConstValue.PAY_REQUEST);
						payFragment.show(getFragmentManager(), "1");
					}
				}
				mWXPayParams = null;
				break;
			}
			// obj is the uploaded File. Unpaid records of registered users save the file info
			// under their exam id, and others cancel custody with the path and time passed.
			// Exceptions from saving are only logged.
			case ConstValue.HANDLER_FTP_UPLOAD_FINISH: {
				String path = ((File) msg.obj).getPath();
				if (!mMirhythmRecord.getIsPayed() && isRegister) {
					try {
						mWsOperateAssist.saveFileInfo(mMirhythmRecord.getMExamId(), path);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					mWsOperateAssist.cancelCustodyRX(mMirhythmRecord.getMPatientName(), path, mMirhythmRecord.getMExamId(),
							mMirhythmRecord.getMTimePassed(), isRegister);
				}
				stopProgress();
				break;
			}
			// Stores the FTP details from each upload reply, then swaps the progress bar for the
			// upload dialog before uploadFile starts.
			case ConstValue.HANDLER_WS_UPLOAD_DATAFILE_BE_READY:
				mHistoryRecordsAdapter.notifyDataSetChanged();
				mResponseBean = (WSResponseBean) msg.obj;
				mFtpInfosBean = mResponseBean.getFTP();
				mProgressBar.setVisibility(View.GONE);
				stopProgress();
				createProgressBox(R.string.upload_record_ing);
				uploadFile();
				break;
			case ConstValue.HANDLER_WS_DOWNRECORDS_OPERATOR_SUCCESS:
				// The assignment inside the call sets isFirst to false and persists false, so
				// later launches load only the local database.
				PreferenceUtil.getInstance().defaultPersist(ConstValue.FIRST_OPEN_APP, isFirst = false);
				updateList(null);
				break;
			case ConstValue.HANDLER_WS_DOWNRECORDS_OPERATOR_FAIL:
				// 获取记录失败
				isFirst = true;
				PreferenceUtil.getInstance().defaultPersist(ConstValue.FIRST_OPEN_APP, isFirst);
				CommonUtil.customSnackbar(getView(), getResources().getString(R.string.error_download_records));
				updateList(null);
				break;
			case ConstValue.HANDLER_WS_DOWNLOAD_FILE_BE_READY:
				mProgressBar.setVisibility(View.GONE);
				stopProgress();
				mResponseBean = (WSResponseBean) msg.obj;
				if (mFtpInfosBean == null) {
					mFtpInfosBean = mResponseBean.getFTP();
				}
				createProgressBox(R.string.download_file_ing);
				downloadFile();
				break;
			case ConstValue.HANDLER_WS_DOWNLOAD_NO_FILE:
				mProgressBar.setVisibility(View.GONE);
				stopProgress();
				CommonUtil.customSnackbar(getView(), getResources().getString(R.string.error_download_no_file));
				break;
			case ConstValue.HANDLER_FTP_DOWNLOAD_SUCCESS:
				notifyRecordChanged(ConstValue.HANDLER_FTP_DOWNLOAD_SUCCESS, msg.obj);
				break;
			case ConstValue.HANDLER_WS_CANCEL_OPERATOR_SUCCESS:
				notifyRecordChanged(ConstValue.HANDLER_WS_CANCEL_OPERATOR_SUCCESS, null);
				break;
			case ConstValue.HANDLER_FTP_DOWNLOAD_FAIL:
				mProgressBar.setVisibility(View.GONE);
				stopProgressBox();
				CommonUtil.customSnackbar(getView(), getResources().getString(R.string.error_download_file_fail));
				break;
			case ConstValue.HANDLER_WS_CANCEL_OPERATOR_FAIL:
				mProgressBar.setVisibility(View.GONE);
				stopProgressBox();
				CommonUtil.customSnackbar(getView(), getResources().getString(R.string.error_cancel_custody_failed));
				break;
			case ConstValue.HANDLER_FTP_CANCELED:
				mProgressBar.setVisibility(View.GONE);
				stopProgressBox();
				cancelFTP();
				break;
			// Takes the text between the type tags. Type "0" sends registered users to
			// payResult(0) and unregistered users to real-time custody with the login exam type.
			// Any other type uploads with mExamId, which is null until a submit success stored
			// one.
			case ConstValue.HANDLER_WS_SUCCESS_CUSTODY_INFO: {
				String type = StringUtil.getMiddle((String) msg.obj, "<type>", "</type>");
				if (isRegister) {
					if (type.equals("0")) {
						payResult(0);
					} else {
						prepareUpload(mExamId);
					}
				} else if (type.equals("0")) {
					MirhythmRecord currentRecord = mDBManager.queryRecord(mCurrentOperatorRecordId);
					mWsOperateAssist.submitCustodyRealTimeRX(currentRecord.getMPatientName(), isRegister,
							String.valueOf(PreferenceUtil.getInstance().getLoginCodeExamType()),
							currentRecord.getMDeviceId(), currentRecord.getMRealDeviceId());
				} else {
					prepareUpload(mExamId);
				}
				break;
			}
			case ConstValue.HANDLER_WS_TIMEOUT:
				mProgressBar.setVisibility(View.GONE);
				stopProgress();
				CommonUtil.customSnackbar(mRecyclerView, getResources().getString(R.string.connect_net_timeout));
				break;
			case ConstValue.HANDLER_WS_FAIL_CUSTODY_INFO:
				mProgressBar.setVisibility(View.GONE);
				stopProgress();
				CommonUtil.customSnackbar(mRecyclerView, getResources().getString(R.string.get_custody_info_fail));
				break;
			case ConstValue.HANDLER_WS_SUBMIT_CUSTODY_FAIL:
				mProgressBar.setVisibility(View.GONE);
				stopProgress();
				CommonUtil.customSnackbar(mRecyclerView, getResources().getString(R.string.error_submit_custody_failed));
				break;
			case ConstValue.HANDLER_WS_GET_PORT_FAIL:
				mProgressBar.setVisibility(View.GONE);
				Toast.makeText(mContext, "已结束监护，不能再次上传", Toast.LENGTH_LONG).show();
				break;
			// Continues the unregistered upload started in uploadRecord. It makes mMirhythmRecord
			// current and fetches its custody info.
			case ConstValue.HANDLER_WS_GET_PORT_SUCCESS:
				mCurrentOperatorRecordId = mMirhythmRecord.getId();
				mWsOperateAssist.getCustodyInfoRX(mMirhythmRecord.getMPatientName(), mMirhythmRecord.getMDeviceId());
				break;
			// Code 100 stores the payment parameters, saves the prepay id on the current record so
			// that later payResult calls can query it, and launches the payment. Any other code
			// shows the server message.
			case 1000: {
				PayJsonResult payJsonResult = (PayJsonResult) msg.obj;
				if (payJsonResult.getCode() == 100) {
					mWXPayParams = (Map<String, String>) payJsonResult.getResponse().getCont();
					MirhythmRecord currentRecord = mDBManager.queryRecord(mCurrentOperatorRecordId);
					currentRecord.setMPrepayId(mWXPayParams.get("prepayid"));
					mDBManager.update(currentRecord);
					mWXPayUtil.toWXPay(mWXPayParams);
				} else {
					stopProgress();
					CommonUtil.customSnackbar(getView(), payJsonResult.getMsg());
					mWXPayParams = null;
				}
				break;
			}
			case 1002:
				stopProgress();
				CommonUtil.customSnackbar(mRecyclerView, getResources().getString(R.string.pay_failed));
				break;
			case ConstValue.HANDLER_WS_RELEASE_PORT_SUCCESS:
				stopProgressBox();
				mMirhythmRecord.setIsUploaded(true);
				mMirhythmRecord.setIsRecording(false);
				mDBManager.update(mMirhythmRecord);
				mHistoryRecordsAdapter.notifyDataSetChanged();
				CommonUtil.customSnackbar(getView(), getResources().getString(R.string.data_file_upload_success));
				break;
			// Saves the new exam id both in the field and on mMirhythmRecord before uploading,
			// because prepareUpload reloads the record from the database.
			case ConstValue.HANDLER_WS_SUBMIT_CUSTODY_SUCCESS:
				mExamId = (String) msg.obj;
				mMirhythmRecord.setMExamId(mExamId);
				mDBManager.update(mMirhythmRecord);
				prepareUpload(mExamId);
				break;
			case ConstValue.HANDLER_FTP_UPLOAD_FAIL:
				mProgressBar.setVisibility(View.GONE);
				stopProgressBox();
				CommonUtil.customSnackbar(getView(), getResources().getString(R.string.error_datafile_exist_operator_fail));
				break;
			case ConstValue.HANDLER_WS_DATAFILE_EXIST_OPERATOR_FAIL:
				mProgressBar.setVisibility(View.GONE);
				stopProgress();
				CommonUtil.customSnackbar(getView(), getResources().getString(R.string.error_datafile_exist_operator_fail));
				break;
			case ConstValue.HANDLER_WS_DOWNLOAD_OPERATOR_FAIL:
				mProgressBar.setVisibility(View.GONE);
				stopProgress();
				CommonUtil.customSnackbar(getView(), getResources().getString(R.string.error_download_file_fail));
				break;
			case ConstValue.HANDLER_FTP_CONNECT_FAIL:
				mProgressBar.setVisibility(View.GONE);
				stopProgressBox();
				CommonUtil.customSnackbar(getView(), getResources().getString(R.string.ftp_connect_fail));
				break;
			case ConstValue.HANDLER_WS_DATAFILE_ALREADY_EXIST:
				mProgressBar.setVisibility(View.GONE);
				stopProgress();
				mHistoryRecordsAdapter.notifyDataSetChanged();
				CommonUtil.customSnackbar(getView(), getResources().getString(R.string.error_datafile_already_exist));
				break;
			case ConstValue.HISTORY_RECORD_FILE_DELETED:
				updateDeleted(msg.arg1);
				break;
			// The dialog keeps its default maximum of 100, so progress is given as a truncated
			// percentage from MathUtil.deciMal(arg2, arg1). When arg1 equals arg2 the update is
			// skipped unless arg1 is at least 1000: 500 and 500 are skipped, 2000 and 2000 are
			// applied.
			case ConstValue.HANDLER_FTP_OPERATOR_ING:
				if (mProgressBox != null) {
					if (msg.arg2 != msg.arg1 || msg.arg1 >= 1000) {
						double perseg = MathUtil.deciMal(msg.arg2, msg.arg1);
						int percentage = (int) (perseg * 100);
						mProgressBox.setProgress(percentage);
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Called with each chunk read from the device. It appends the chunk to the current file and
	 * keeps requesting data until progress reaches mFileSize. With a size of 1000 and 256-byte
	 * chunks, the fourth chunk brings progress to 1024 and the transfer finishes.
	 */
	@Override
	public void update(byte[] read) {
		// A failed write leaves progress unchanged and is only logged, so the next read request is
		// still sent.
		try {
			CommonUtil.writeFileToSD(read, mDesSavedFilePath, mDesSavedFileName);
			responseTimes = 0;
			progress += read.length; // 每次累加,获取总共byte[]的长度
		} catch (OutOfSDSizeException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		updateProgressBox(progress); // 更新滚动条
		if (progress < mFileSize) {
			command = Commands.mSP_ReadDatas;
			mSerialPortConnection.writeToDevice(command);
		} else {
			sendMessage(ConstValue.SP_TRANSMISSION_FINISH, 0, null);
		}
	}
}
