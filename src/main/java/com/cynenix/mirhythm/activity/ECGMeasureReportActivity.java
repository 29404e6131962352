/*
 * Shows one stored ECG recording as a scrollable, zoomable waveform with a heart-rate chart, an
 * average heart rate and a diagnosis level, and lets the user open, download or pay for PDF
 * reports. The first window focus builds the Rx subscribers and starts reading. An already
 * diagnosed record is streamed from its .dat file in segments and uses its stored heart rates.
 * Otherwise the whole file is read, filtered, analysed off the main thread and the results are
 * written back to the database. Download progress, payment steps and report requests all come back
 * as codes on mHandler, which updates the record and the buttons.
 */
package com.cynenix.mirhythm.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.algthm.DataProgress;
import com.cynenix.mirhythm.algthm.RTECG;
import com.cynenix.mirhythm.algthm.RTFilter;
import com.cynenix.mirhythm.algthm.SegmentEvent;
import com.cynenix.mirhythm.bean.FtpInfosBean;
import com.cynenix.mirhythm.bean.PayJsonResult;
import com.cynenix.mirhythm.bean.WSResponseBean;
import com.cynenix.mirhythm.bean.model.FileCaseModel;
import com.cynenix.mirhythm.fragment.DFragmentPayChoose;
import com.cynenix.mirhythm.fragment.DFragmentWaveTimeSet;
import com.cynenix.mirhythm.greendao.DBHelper;
import com.cynenix.mirhythm.greendao.MirhythmRecord;
import com.cynenix.mirhythm.util.CommonUtil;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.DateTools;
import com.cynenix.mirhythm.util.PreferenceUtil;
import com.cynenix.mirhythm.util.StringUtil;
import com.cynenix.mirhythm.util.assist.WSOperateAssist;
import com.cynenix.mirhythm.view.dialog.CustomDialog;
import com.cynenix.mirhythm.view.draw.EcgWaveView;
import com.cynenix.mirhythm.view.draw.LineChartDraw;
import com.cynenix.mirhythm.view.draw.TimeTextView;
import com.cynenix.mirhythm.view.progress.LoadingView;
import com.cynenix.mirhythm.wxapi.WXPayUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lecho.lib.hellocharts.view.LineChartView;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ECGMeasureReportActivity extends BaseActivity
{
    /**
     * Bundle key under which initData expects the serialized FileCaseModel.
     */
    private static final String EXTRA_CASE_MODEL = "extra_case_model";

    private WSResponseBean mResponseBean;

    /**
     * Report type of the last download request; notifyRecordChanged marks the record diagnosed
     * only when this is the manual type.
     */
    private int  mReportType          ;
    private TextView       diagnose_result;
    private TextView       diagnose_result_level;
    private LoadingView    ecg_measure_report_progress;
    /**
     * 打开文件的输入流************************
     */
    FileInputStream        mFIS_ReadFile;
    /**
     * Set true only on the segmented-read path; readDataSubsection keeps reading while it is true
     * and reports read errors only then. finishLoad and finishAnalysis clear it.
     */
    private boolean        isLoading;
    /**
     * True while an undiagnosed file is being read and analysed. It makes the back key ask for
     * confirmation, and the analysis step saves its diagnosis code only while it is set.
     */
    private boolean        isAnalysing;
    private TimeTextView   mTimeTextView;
    private LineChartView  report_heart_wave;
    /**
     * Heart-rate series shared between the worker, computation and main threads. Either filled
     * from the stored string (initHR) or from analysis buckets, with the average as the last
     * element until drawHRAndResult removes it.
     */
    private List<Short> mHearRateData      = null;
    /**
     * Average heart rate shown in report_HR; computed by analysis or taken from the last stored
     * heart-rate value.
     */
    private short          mAverageHR   = 0;
    private GestureDetectorCompat mGestureDetectorCompat;
    private ScaleGestureDetector mScaleGestureDetector;
    private ProgressDialog        mProgressBox;
    private String            mECGFileName;
    private FileCaseModel       mFileCaseModel;
    private List<SegmentEvent> mSegmentEvents;
    private DBHelper mDBManager;

    private LineChartDraw mHRChartDraw;

    private boolean       isRealTime   = false;
    private boolean       isReceiverRegistered;
    private CustomDialog  mCustomDialog;
    /**
     * Set after the first segment of a segmented read, so the background, chart and full wave
     * refresh happen once and later segments only append data.
     */
    private boolean       isBgDraw;

    private Toolbar       mToolbar;
    /**
     * True when the saved login type equals ConstValue.LOGIN_TYPE_REGISTERS; chooses between the
     * pay-and-request flow and the plain view/download flow for expert reports.
     */
    private boolean       mIsRegister   ;
    private String        mMExamId          ;

    /**
     * Database id of the record taken from the "Record_id" extra, -1 when absent; onStart skips
     * report download when it is -1.
     */
    private Long          mCurrentOperatorRecordId;
    private MirhythmRecord mMirhythmRecord;

    private DFragmentWaveTimeSet mDFragmentWaveTimeSet;

    private WXPayUtil mWXPayUtil;

    private Button mAiBtn, mConsultingExpertsBtn;

    private double mPrecision;
    protected WSOperateAssist mWsOperateAssist;

    private FtpInfosBean mFtpInfosBean;

    /**
     * Receives the whole filtered file on the main thread in the analysis path.
     */
    private Subscriber<short[]>    mRXReadSubscriber;
    /**
     * Receives each filtered segment on the main thread in the segmented-read path.
     */
    private Subscriber<short[]>    mRXReadSectionSubscriber;
    /**
     * Receives the end of analysis on the main thread and triggers the chart and result drawing.
     */
    private Subscriber<Void> mRXAnalysisSubscriber;

    private TextView report_HR;
    private EcgWaveView   report_ecg_wave;

    /**
     * Filter with the single payment-result action that mGattUpdateReceiver handles.
     */
    private static IntentFilter makeGattUpdateIntentFilter()
    {
        final IntentFilter  intentFilter = new IntentFilter();

        intentFilter.addAction("com.cynenix.pay.ACTION_PAY_SUCCESS_RESULT");

        return intentFilter;
    }

    /**
     * Turns a payment-result broadcast into handler message 1001 when "payErrorCode" is 0; any
     * other code, including the -1 default for a missing extra, shows the pay-failed toast.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String  action = intent.getAction();

            if( "com.cynenix.pay.ACTION_PAY_SUCCESS_RESULT".equals(action) )
            {
                int  errCode = intent.getIntExtra("payErrorCode", -1);

                if( errCode == 0 )
                {
                    // 标记为已支付
                    mHandler.sendEmptyMessage(1001);

                }
                else
                {
                    CommonUtil.customToast(ECGMeasureReportActivity.this,
                                               getResources().getString(R.string.pay_fail),
                                               Toast.LENGTH_SHORT,
                                               Gravity.CENTER);
                }
            }
        }
    };


    @Override
    protected int setLayoutResId()
    {

        return R.layout.fragment_ecg_measure_report;
    }

    @Override
    protected void initView()
    {

        report_ecg_wave     =   (EcgWaveView) fvb(R.id.report_ecg_wave);
        report_heart_wave   =   (LineChartView) fvb(R.id.report_heart_wave);
        report_HR           =   (TextView) fvb(R.id.report_HR);
        diagnose_result     =   (TextView) fvb(R.id.diagnose_result);
        diagnose_result_level =  (TextView) fvb(R.id.diagnose_result_level);
        ecg_measure_report_progress = (LoadingView) fvb(R.id.loadView);
        mTimeTextView         = (TimeTextView) fvb(R.id.report_ecg_wave_timeview);
        mToolbar              =(Toolbar)fvb(R.id.ecg_measure_report_toolbar);

        LinearLayout report_btn_ll = (LinearLayout) fvb(R.id.report_btn_ll);
        // Row of report buttons pulses between full and half opacity, 2 s each way, reversing
        // forever.
        Animation alphaAnimation = new AlphaAnimation(1, 0.5f);
        alphaAnimation.setDuration(2000);
        alphaAnimation.setInterpolator(new LinearInterpolator());
        alphaAnimation.setRepeatCount(Animation.INFINITE);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        report_btn_ll.startAnimation(alphaAnimation);
        setSupportActionBar(mToolbar);

    }

    /**
     * Title and navigation icon are reapplied on every resume.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        mToolbar.setTitle(getResources().getString(R.string.ecg_measurement_report));
        mToolbar.setNavigationIcon(R.drawable.left_button);
    }

    /**
     * Reads the case model from state, loads the database record for the intent's "Record_id",
     * then sets button visibility and text from the record flags and the login type. It uses
     * mHandler, so WSOperateAssist callbacks arrive on the main thread through that handler's
     * switch.
     */
    @Override
    protected void initData(Bundle state)
    {
        mFileCaseModel=(FileCaseModel) state.getSerializable(EXTRA_CASE_MODEL);
        mPrecision=mFileCaseModel.getPrecision();
        report_ecg_wave.setTurnWave(mFileCaseModel.getTurnWave());

        mDBManager=DBHelper.getInstance(this);
        mAiBtn=(Button) findViewById(R.id.ai_report_button);
        mConsultingExpertsBtn=(Button)fvb(R.id.consulting_experts_btn);
        mDFragmentWaveTimeSet = new DFragmentWaveTimeSet();
        mCurrentOperatorRecordId = getIntent().getLongExtra("Record_id", -1);

        mMirhythmRecord = mDBManager.queryRecord(mCurrentOperatorRecordId);
        mMExamId     = mMirhythmRecord.getMExamId();
        mIsRegister  = ConstValue.LOGIN_TYPE_REGISTERS.equals(PreferenceUtil.getInstance().getLoginType());
        mFileCaseModel.getPath();
        mWsOperateAssist = new WSOperateAssist(this, mHandler);
        // A non-empty real device id marks a real-time record: the AI report button is hidden, the
        // expert button is enabled and isRealTime switches downloads to the manual report.
        if (!StringUtil.isEmpty(mMirhythmRecord.getMRealDeviceId()))
        {
            mAiBtn.setVisibility(View.GONE);
            mConsultingExpertsBtn.setEnabled(true);
            isRealTime = true;
        }

        if (mMirhythmRecord.getIsApplyMaunalReport())
        {
            mConsultingExpertsBtn.setText(R.string.check_experts_report);
        }

        // Users who are not of the registered login type cannot pay or request a report. They only
        // see the expert button when the record is uploaded, and they never see the AI button.
        if (!mIsRegister)
        {
            mConsultingExpertsBtn.setText(R.string.check_experts_report);

            if (mMirhythmRecord.getIsUploaded())
            {
                mConsultingExpertsBtn.setEnabled(true);
            }
            else
            {
                mConsultingExpertsBtn.setVisibility(View.GONE);
            }

            mAiBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on every start, so the report-download check repeats each time the screen returns to
     * the foreground.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The first list position while a recording is in progress keeps the expert button
        // disabled and skips any download.
        if (    (getIntent().getIntExtra("position", -1) == 0)
             && (ConstValue.IS_RECORDING) )
        {
            mConsultingExpertsBtn.setEnabled(false);
        }
        else
        {
            if (    mIsRegister
                 && mMirhythmRecord.getIsUploaded()
                 && (mCurrentOperatorRecordId != -1) )
            {
                String  mAutoPDFFullPath = mMirhythmRecord.getMAutoPDFPath();
                String  mManualPDFFullPath = mMirhythmRecord.getMMaunPDFPath();

                if (!isRealTime)
                {
                    // Only when neither the AI nor the manual PDF exists on disk is a download
                    // started; a null path counts as missing. Otherwise both buttons are enabled.
                    if(    (mAutoPDFFullPath==null || !new File(mAutoPDFFullPath).exists())
                        && (mManualPDFFullPath==null || !new File(mManualPDFFullPath).exists()))
                    {
                        downLoadReport();
                    }
                    else
                    {
                        mConsultingExpertsBtn.setEnabled(true);
                        mAiBtn.setEnabled(true);
                    }
                }

            }
        }
    }


    /**
     * Chooses the manual report for real-time records and the AI report otherwise, and records the
     * choice in mReportType before starting the download.
     */
    private void downLoadReport()
    {
        if(mMirhythmRecord!=null)
        {
            if(isRealTime){
                mReportType=ConstValue.REPORT_TYPE_MAUNAL;
                downloadRecord(mMirhythmRecord,ConstValue.REPORT_TYPE_MAUNAL);
            }
            else{
                mReportType=ConstValue.REPORT_TYPE_AI;
                downloadRecord(mMirhythmRecord,ConstValue.REPORT_TYPE_AI);
            }
        }
    }

    /**
     * Decides whether a PDF must be fetched and starts the fetch through WSOperateAssist. A web
     * record with no local .dat path skips the path check and always requests a download.
     * Otherwise the target path is derived from the .dat path, or for real-time manual reports
     * taken from the record. The result of the request comes back to mHandler.
     */
    private void downloadRecord(MirhythmRecord mirhythmRecord,int reportType)
    {
        String mDatPath = mirhythmRecord.getMDatPath();

        // The downloaded flag is cleared and saved before each request, so an interrupted download
        // is not later seen as complete.
        if(    mirhythmRecord.getIsFromWeb()
            && StringUtil.isEmpty(mDatPath) )
        {
            mirhythmRecord.setIsDownloaded(false);
            mDBManager.update(mirhythmRecord);
            mWsOperateAssist.prepareDownloadFileRX(mirhythmRecord, mIsRegister, reportType);

            return;
        }

        String  filePath;

        if(reportType==ConstValue.REPORT_TYPE_AI)
        {
            // Removes as many trailing characters as FILE_TYPE_DAT is long and appends the PDF
            // suffix, e.g. "/d/r1.dat" with a 4-character suffix becomes "/d/r1" followed by
            // FILE_TYPE_AUTO_PDF.
            int     lastIndex = mDatPath.length() - ConstValue.FILE_TYPE_DAT.length();

            filePath=mDatPath.substring(0,lastIndex)+ConstValue.FILE_TYPE_AUTO_PDF;
        }
        else
        {
            if (isRealTime)
            {
                filePath = mirhythmRecord.getMMaunPDFPath();
            }
            else
            {
                int lastIndex = mDatPath.length() - ConstValue.FILE_TYPE_DAT.length();

                filePath = mDatPath.substring(0, lastIndex) + ConstValue.FILE_TYPE_PDF;
            }
        }

        // Skips the request only when the record is flagged downloaded and the file really exists;
        // a flagged record whose file was deleted is downloaded again.
        if(mirhythmRecord.getIsDownloaded() && filePath != null && new File(filePath).exists())
        {
            stopProgress();
            CommonUtil.customSnackbar(mAiBtn,
                                      getResources().getString(R.string.download_file_already_exist));
        }
        else
        {
            // Saves the record id so later handler messages refer to the record that is being
            // downloaded.
            mirhythmRecord.setIsDownloaded(false);
            mDBManager.update(mirhythmRecord);
            mCurrentOperatorRecordId = mirhythmRecord.getId();
            mWsOperateAssist.prepareDownloadFileRX(mirhythmRecord, mIsRegister, reportType);
        }
    }

    /**
     * Cancels and dismisses the horizontal download dialog if it is showing, and always drops the
     * reference so progress messages are ignored afterwards.
     */
    private void stopProgressBox()
    {
        if( (mProgressBox != null) && mProgressBox.isShowing() )
        {
            mProgressBox.cancel();
            mProgressBox.dismiss();
        }

        mProgressBox = null;
    }

    /**
     * Called when the FTP download succeeds: marks the record downloaded, and diagnosed for a
     * manual report, closes the progress dialog, tells the user and saves the record.
     */
    private void notifyRecordChanged(int what, Object obj)
    {
        if(mReportType==ConstValue.REPORT_TYPE_MAUNAL){
            mMirhythmRecord.setIsDiagnosed(true);
        }
        mMirhythmRecord.setIsDownloaded(true);
        if( (mProgressBox != null) && mProgressBox.isShowing() )
        {
            mProgressBox.dismiss();

        }
        CommonUtil.customSnackbar(mAiBtn,
                                  getResources().getString(R.string.download_file_success));
        mDBManager.update(mMirhythmRecord);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        stopProgressBox();
    }

    /**
     * All asynchronous results arrive here on the main thread: web service and FTP download steps,
     * payment (1000 and 1001) and manual-report request status. Returning false lets the Handler's
     * own handleMessage run after this callback.
     */
    private Handler mHandler=new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            switch(msg.what)
            {
                // 获取到下载文件信息
                case ConstValue.HANDLER_WS_DOWNLOAD_FILE_BE_READY:
                    // The response carries the FTP details and, in getMsg, the folder id that
                    // downloadFile passes on.
                    stopProgress();
                    mResponseBean = (WSResponseBean) msg.obj;

                    // FTP details are taken from the first response only and reused for later
                    // downloads.
                    if( mFtpInfosBean == null )
                    {
                        mFtpInfosBean = mResponseBean.getFTP();
                    }

                    createProgressBox(R.string.download_file_ing);
                    downloadFile();
                    break;

                // 文件下载完成
                case ConstValue.HANDLER_FTP_DOWNLOAD_SUCCESS:
                    notifyRecordChanged(msg.what, msg.obj);
                    break;

                // 没有可下载的报告文件
                case ConstValue.HANDLER_WS_DOWNLOAD_NO_FILE:
                    stopProgress();
                    CommonUtil.customSnackbar(mAiBtn, getResources().getString(R.string.error_download_no_file));

                    if (isRealTime)
                    {
                        mConsultingExpertsBtn.setEnabled(true);
                    }
                    break;

                // 下载进度
                case ConstValue.HANDLER_FTP_OPERATOR_ING:
                    // arg1 is the total and arg2 the amount done; messages that arrive after the
                    // dialog was dropped are ignored.
                    if (mProgressBox != null)
                    {
                        mProgressBox.setMax(msg.arg1);
                        mProgressBox.setProgress(msg.arg2);
                    }
                    break;

                case ConstValue.HANDLER_WS_DOWNLOAD_OPERATOR_FAIL:
                    stopProgress();
                    CommonUtil.customSnackbar(mAiBtn,
                                              getResources().getString(R.string.error_download_file_fail));
                    break;

                case ConstValue.HANDLER_FTP_DOWNLOAD_FAIL:
                    stopProgressBox();
                    CommonUtil.customSnackbar(mAiBtn,
                                              getResources().getString(R.string.error_download_file_fail));
                    break;

                case ConstValue.HANDLER_FTP_CONNECT_FAIL:
                    stopProgressBox();
                    CommonUtil.customSnackbar(mAiBtn,
                                              getResources().getString(R.string.ftp_connect_fail));
                    break;

                // 支付成功
                case 1001:
                    // Payment succeeded: the record is saved as paid before the manual report is
                    // requested, so a new tap on the expert button skips the pay dialog.
                    mMirhythmRecord.setIsPayed(true);
                    mDBManager.update(mMirhythmRecord);
                    mWsOperateAssist.receiveMaunalReport(mMExamId);
                    break;
                // 申请人工报告失败
                case ConstValue.UPDATE_STATUS_FAIL:
                    CommonUtil.customSnackbar(mAiBtn,"申请人工报告失败，请等待！");
                    break;
                // 已申请人工报告
                case ConstValue.UPDATE_STATUS_SUCCESS:
                    mMirhythmRecord.setIsApplyMaunalReport(true);
                    mConsultingExpertsBtn.setText(R.string.check_experts_report);
                    mDBManager.update(mMirhythmRecord);
                    CommonUtil.customSnackbar(mAiBtn, "已申请人工报告，请等待！");
                    break;
                // 获取到预支付订单信息
                case 1000:

                    PayJsonResult  payJsonResult = (PayJsonResult) msg.obj;

                    // Code 100 means a prepay order was created. Its content map supplies
                    // "prepayid", which is saved on the record, and the whole map is passed to
                    // toWXPay; any other code shows the server message.
                    if( payJsonResult.getCode() == 100 )
                    {
                        Map<String, String>  map = (Map<String, String>) payJsonResult.getResponse().getCont();

                        String mPrepayId =map.get("prepayid");

                        mMirhythmRecord.setMPrepayId(mPrepayId);
                        mDBManager.update(mMirhythmRecord);

                        mWXPayUtil.toWXPay(map);
                    }
                    else
                    {
                        CommonUtil.customSnackbar(mAiBtn,payJsonResult.getMsg());
                    }
                    break;
            }

            return false;
        }
    });

    /**
     * Builds a non-cancelable horizontal progress dialog for the given string resource. The number
     * text is replaced with a space, so only the bar shows.
     */
    private void createProgressBox(int message)
    {
        mProgressBox = new ProgressDialog(this, R.style.custom_progress);
        mProgressBox.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressBox.setMessage(getResources().getString(message));
        mProgressBox.setIndeterminate(false);
        mProgressBox.setCanceledOnTouchOutside(false);
        mProgressBox.setProgressNumberFormat(" ");
        mProgressBox.setCancelable(false);
        mProgressBox.setProgress(0);

        // Download and upload dialogs get a cancel button that posts HANDLER_FTP_CANCELED to
        // mHandler.
        if(    (message == R.string.download_file_ing)
            || (message == R.string.upload_record_ing) )
        {
            mProgressBox.setButton(ProgressDialog.BUTTON_NEGATIVE,
                                   getString(R.string.dialog_cancel_btn),
                                   new DialogInterface.OnClickListener()
                                   {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which)
                                       {
                                           mHandler.sendEmptyMessage(ConstValue.HANDLER_FTP_CANCELED);
                                       }
                                   });
        }

        // The dialog is shown only while the activity is not finishing, which keeps show from
        // running against a closing window.
        if ( !isFinishing() )
        {
            mProgressBox.show();
        }
        mConsultingExpertsBtn.setEnabled(true);
        mAiBtn.setEnabled(true);
    }

    /**
     * Runs the FTP download for the folder id from the last web-service response on an io thread.
     * Any exception is turned into HANDLER_FTP_DOWNLOAD_FAIL so the main thread can close the
     * dialog.
     */
    private void downloadFile()
    {
        Observable.just(mResponseBean.getMsg())
                  .subscribeOn(Schedulers.io())
                  .observeOn(Schedulers.io())
                  .subscribe(new Action1<String>()
                  {
                      @Override
                      public void call(String  folderId)
                      {
                          try
                          {
                              mWsOperateAssist.downloadFile(folderId, mFtpInfosBean);
                          }
                          catch(Exception e)
                          {
                              e.printStackTrace();

                              mHandler.sendEmptyMessage(ConstValue.HANDLER_FTP_DOWNLOAD_FAIL);
                          }
                      }
                  });
    }

    private boolean isFirstEnter=true;
    /**
     * Starts reading on the first focus gain only. By then the views have been laid out, so
     * drawWaveBg gets real widths, and the subscribers exist before any observable subscribes to
     * them.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus&&isFirstEnter) {
            createSubscriber();
            readWaveData();
            isFirstEnter=false;
        }
    }

    @Override
    protected void initListener()
    {
        // initListener runs again after each load and chart draw, so the detectors are created
        // once and the receiver is registered once.
        if (mGestureDetectorCompat == null)
        {
            mGestureDetectorCompat = new GestureDetectorCompat(this, moveGetstureListener);
        }

        if (mScaleGestureDetector == null)
        {
            mScaleGestureDetector = new ScaleGestureDetector(this, scaleGestureListener);
        }

        report_ecg_wave.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // One finger drives the gesture detector (drag, taps, double tap), two fingers
                // drive pinch zoom, and more fingers are consumed without effect.
                int count = event.getPointerCount();
                switch (count)
                {
                    case 1:
                        return mGestureDetectorCompat.onTouchEvent(event);
                    case 2:
                        return mScaleGestureDetector.onTouchEvent(event);
                    default:
                        return true;
                }
            }
        });
        mTimeTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mDFragmentWaveTimeSet.show(getSupportFragmentManager(), "ecg_time_set");
            }
        });

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishAnalysis();
            }
        });

        mConsultingExpertsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (mIsRegister)
                {
                    if (!mMirhythmRecord.getIsPayed())
                    {
                        showPayType();
                    }
                    else
                    {
                        if (mMExamId != null)
                        {
                            if (mMirhythmRecord.getIsApplyMaunalReport())
                            {
                                String mManualPDFFullPath = mMirhythmRecord.getMMaunPDFPath();

                                if(    !StringUtil.isEmpty(mManualPDFFullPath)
                                    && new File(mManualPDFFullPath).exists() )
                                {
                                    Intent mIntent = new Intent();
                                    mIntent.putExtra("pdf_report", mManualPDFFullPath);
                                    mIntent.setClass(ECGMeasureReportActivity.this, WSDiagnosedReportActivity.class);
                                    startActivity(mIntent);
                                }
                                else
                                {
                                    mReportType = ConstValue.REPORT_TYPE_MAUNAL;
                                    downloadRecord(mMirhythmRecord, ConstValue.REPORT_TYPE_MAUNAL);
                                }
                            }
                            else
                            {
                                mWsOperateAssist.receiveMaunalReport(mMExamId);
                            }
                        }
                    }
                }
                else
                {
                    if (mMExamId != null)
                    {
                        String mManualPDFFullPath = mMirhythmRecord.getMMaunPDFPath();

                        if(    (mManualPDFFullPath != null)
                            && new File(mManualPDFFullPath).exists() )
                        {
                            Intent mIntent = new Intent();
                            mIntent.putExtra("pdf_report", mManualPDFFullPath);
                            mIntent.setClass(ECGMeasureReportActivity.this, WSDiagnosedReportActivity.class);
                            startActivity(mIntent);
                        }
                        else
                        {
                            mReportType = ConstValue.REPORT_TYPE_MAUNAL;
                            downloadRecord(mMirhythmRecord, ConstValue.REPORT_TYPE_MAUNAL);
                        }
                    }
                }
            }
        });

        mAiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                openPDF(ConstValue.REPORT_TYPE_AI);
            }
        });

        // Registration is tracked because initListener runs several times; onDestroy unregisters
        // it.
        if (!isReceiverRegistered)
        {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            isReceiverRegistered = true;
        }
    }

    /**
     * Pinch zoom passes each scale factor to the wave view, which also updates the time label.
     * Returning false from onScale makes the detector keep accumulating, so each factor is
     * relative to the last handled event.
     */
    ScaleGestureDetector.OnScaleGestureListener scaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener()
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            final float scale = detector.getScaleFactor();
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    report_ecg_wave.zoomIn(scale,mTimeTextView);
                    report_ecg_wave.invalidate();
                }
            }).run();
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector)
        {
        }
    };

    /**
     * Drag, tap and double-tap handling for the wave: a down sets the start point, scrolling moves
     * to the current point, a tap-up stores the view's current result, and a double tap zooms by
     * ECG_WAVE_SCALE_TIMES.
     */
    GestureDetector.OnGestureListener moveGetstureListener = new GestureDetector.SimpleOnGestureListener()
    {

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            // Stores the wave view state after a single tap, before later drags move it.
            report_ecg_wave.savePreviousResult();
            return super.onSingleTapUp(e);
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
            super.onLongPress(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, final MotionEvent e2, float distanceX, float distanceY)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        report_ecg_wave.setMovePoint(new Point((int) e2.getX(), (int) e2.getY()), mTimeTextView);
                        report_ecg_wave.invalidate();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }).run();
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public void onShowPress(MotionEvent e)
        {
            super.onShowPress(e);
        }

        @Override
        public boolean onDown(MotionEvent e)
        {
            // Each touch-down gives the start point that the next onScroll's setMovePoint works
            // from.
            report_ecg_wave.setStartPoint(new Point((int)e.getX(),(int)e.getY()));
            report_ecg_wave.invalidate();
            return super.onDown(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e)
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    report_ecg_wave.zoomIn(ConstValue.ECG_WAVE_SCALE_TIMES,mTimeTextView);
                    report_ecg_wave.invalidate();
                }
            }).run();
            return super.onDoubleTapEvent(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            return super.onSingleTapConfirmed(e);
        }

        @Override
        @SuppressLint("NewApi")
        public boolean onContextClick(MotionEvent event)
        {
            return super.onContextClick(event);
        }
    };

    /**
     * Shows the payment type chooser; the choice comes back through onDFragmentDismiss with the
     * PAY_CHOOSE_DISMISS type.
     */
    public void showPayType()
    {
        DFragmentPayChoose mChoosePayTypeDialog=DFragmentPayChoose.getInstance();
        mChoosePayTypeDialog.show(getSupportFragmentManager(), ConstValue.CUSTODY_TYPE_LONG);
    }

    /**
     * payType is the drawable id of the chosen option; only R.drawable.wx_pay_logo is handled, and
     * any other value shows the no-pay-type message.
     */
    public void toPay(int payType)
    {
        if(payType==R.drawable.wx_pay_logo)
        {
            if(mWXPayUtil==null)
            {
                mWXPayUtil = new WXPayUtil(mHandler, this);
            }

            if( mWXPayUtil.isWXInstalled() )
            {
                // Requests a prepay id; 1000 is the message code that the handler's prepay case
                // switches on.
                mWXPayUtil.toGetPrepayId("2", 1000);

                CommonUtil.customToast(this,
                                           getResources().getString(R.string.get_prepay_id_ing),
                                           Toast.LENGTH_LONG,
                                           Gravity.CENTER);
            }
            else
            {
                CommonUtil.customToast(this,
                                           getResources().getString(R.string.wx_not_installed),
                                           Toast.LENGTH_LONG,
                                           Gravity.CENTER);
            }
        }
        else
        {
            CommonUtil.customSnackbar(mConsultingExpertsBtn, getResources().getString(R.string.no_pay_type));
        }
    }

    /**
     * Opens the AI PDF when it exists on disk, otherwise downloads it. An empty stored path means
     * no AI report exists, so only a message is shown. The reportType argument is not read; the AI
     * type is always used.
     */
    private void openPDF(int reportType)
    {
        String mAutoPDFFullPath       = mMirhythmRecord.getMAutoPDFPath();

        if( StringUtil.isEmpty(mAutoPDFFullPath) )
        {
            CommonUtil.customSnackbar(mAiBtn,
                                      getResources().getString(R.string.record_has_diagnosed_remote));

            return;
        }

        if( new File(mAutoPDFFullPath).exists() )
        {
            Intent mIntent = new Intent();
            mIntent.putExtra("pdf_report", mAutoPDFFullPath);
            mIntent.setClass(ECGMeasureReportActivity.this, WSDiagnosedReportActivity.class);
            startActivity(mIntent);
        }
        else
        {
            mReportType = ConstValue.REPORT_TYPE_AI;
            downloadRecord(mMirhythmRecord, ConstValue.REPORT_TYPE_AI);
        }

    }

    /**
     * Shows the loading overlay and blocks clicks on the wave, the time label and the result text
     * while data loads.
     */
    public void startProgress()
    {
        ecg_measure_report_progress.setVisibility(View.VISIBLE);
        ecg_measure_report_progress.setOnClickListener(null);
        report_ecg_wave.setClickable(false);
        diagnose_result.setEnabled(false);
        mTimeTextView.setClickable(false);
    }

    /**
     * Hides the overlay, restores clicks and lets the diagnosis text scroll.
     */
    public void stopProgress()
    {
        ecg_measure_report_progress.setVisibility(View.GONE);
        report_ecg_wave.setClickable(true);
        diagnose_result.setEnabled(true);
        mTimeTextView.setClickable(true);
        diagnose_result.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    /**
     * Gives the wave view the case model, whose data was set just before, and redraws from it in
     * one pass.
     */
    private void initWave()
    {
        report_ecg_wave.setmFileCaseModel(mFileCaseModel);
        report_ecg_wave.initWaveData();
        drawWave();
    }

    /**
     * Feeds a segment to the wave view; isFullRefresh is true only for the first segment.
     */
    private void firstInitWave(short[] buff,boolean isFullRefresh)
    {
        report_ecg_wave.updateWaveData(buff, isFullRefresh);
        drawWave();
    }

    /**
     * 绘制波形并刷新
     */
    private void drawWave()
    {
        report_ecg_wave.drawWave();
        report_ecg_wave.invalidate();
    }

    /**
     * Initialises the filter and diagnosis engines, shows the overlay, resets the heart-rate list,
     * then on a new thread picks the path. Diagnosed records are streamed in segments with their
     * saved heart rates. Others are read whole and analysed.
     */
    private void readWaveData()
    {
        // Both engines are set up before any read, since every path calls RTFilter.filter and the
        // analysis path calls RTECG.diagnoseReport.
        RTFilter.initFilter(ConstValue.LEAD_NUM, ConstValue.SAMPLE_RATES, (short) 1, 0.67F, 50, 45);
        RTECG.initDiagnose(ConstValue.SAMPLE_RATES, (float) ConstValue.ACCURACY_DATA, (short)1);
        startProgress();
        // The list is cleared, not replaced, so a new read starts empty while keeping the same
        // list object.
        if(mHearRateData==null)
        {
            mHearRateData = new ArrayList<>();
        }
        else
        {
            mHearRateData.clear();
        }
        mSegmentEvents=new ArrayList<>();

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // No subscribeOn is used later, so the read and filter steps run on this worker
                // thread and only the results move to the main thread.
                if( mFileCaseModel.isDiagnosed() )
                {
                    isAnalysing = false;
                    isLoading = true;
                    initHR();

                    readFileSubsection();
                }
                else
                {
                    isAnalysing = true;

                    createReadObservable();
                }
            }
        }).start();

    }

    /**
     * 分段读取数据
     ************************
     */
    private void readFileSubsection()
    {
        // Opens the record's .dat file, then wraps readDataSubsection in an observable whose
        // segments are delivered to mRXReadSectionSubscriber on the main thread.
        mECGFileName=mMirhythmRecord.getMDatPath();
        try
        {
            mFIS_ReadFile = new FileInputStream(mECGFileName);
        } catch (IOException e)
        {
            e.printStackTrace();
            finishLoad(false);
        }
        Observable<short[]> readDataSubsectionObservable;
        readDataSubsectionObservable = Observable.create(new Observable.OnSubscribe<short[]>()
        {
            @Override
            public void call(Subscriber<? super short[]> subscriber)
            {
                try
                {
                    //读取数据
                    readDataSubsection(subscriber);
                } catch (IOException e)
                {
                    // Read errors are passed on only while loading; after a cancel the failure is
                    // ignored.
                    if(isLoading)
                    {
                        subscriber.onError(e);
                    }
                }
            }
        });
        readDataSubsectionObservable.observeOn(AndroidSchedulers.mainThread()).subscribe(mRXReadSectionSubscriber);
    }

    /**
     * 分段 读取数据
     *
     * @param subscriber 接收每段滤波后数据的订阅者
     */
    public void readDataSubsection(final Subscriber<? super short[]> subscriber) throws IOException

    {
        // Sizes one read to at most an hour of samples. Each 13-byte packet holds 8 samples (1/8 +
        // 1.5 = 13/8 bytes each). With a rate of 250 that is 900000 samples, 112500 + 1350000 =
        // 1462500 bytes, exactly 112500 packets.
        int            countSum  = 3600 * ConstValue.SAMPLE_RATES;
        countSum = (int) (countSum / 8 + countSum * 1.5);//实际字节数
        int            readSize  = mFIS_ReadFile.available();
        // The buffer is capped at the bytes available when reading starts, so a short file is read
        // in one chunk.
        readSize = countSum > readSize ? readSize : countSum;//判断所要读取的字节数大于可读取的字节数时，以可读取的字节数最大 。
        byte[]         bytes     = new byte[readSize];
        int            readCount;// 每次读取字节数
        //每读取一次包则返回一次数据
        while( ((readCount = mFIS_ReadFile.read(bytes)) != -1 ) && isLoading)
        {
            // Each chunk is cut into 13-byte packets. Every full packet becomes 8 shorts, and
            // trailing bytes that do not fill a packet are not used. For example 30 bytes gives an
            // 18-short array where two packets fill 16 slots.
            byte[]  bfSegment;
            bfSegment = new byte[13];
            // A chunk of 13 bytes or fewer emits nothing.
            if (readCount > 13)
            {
                short[]        packData        = new short[(readCount * 8) / 13];
                short[]        byteToShort;
                for(int i = 0, posSegment = 0; i < readCount; i =i+13 )
                {

                    // 剩余长度足够一个包时，再进行数据组包
                    if(i+13 <= readCount){
                        try {
                            System.arraycopy(bytes, i, bfSegment, 0, 13);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // DataProgress.forReportData turns one 13-byte packet into at least the 8
                        // shorts copied below.
                        byteToShort = DataProgress.forReportData(bfSegment);
                        for (int j = 0; j < 8; j++) {
                            packData[posSegment * 8 + j] = byteToShort[j];
                        }
                        posSegment++;
                    }

                }
                // Each segment is filtered and emitted only while the subscriber is still
                // subscribed, so stopAnalysing halts filtering as well as drawing.
                if( !subscriber.isUnsubscribed() )
                {

                    // 调用滤波函数后post至图形类显示
                    RTFilter.filter(packData);
                    subscriber.onNext(packData);

                }
            }
        }
        // Completion is sent after the loop ends, either at end of file or when isLoading turns
        // false, and it leads to finishLoad(true).
        subscriber.onCompleted();
        mFIS_ReadFile.close();
        System.gc();

    }

    /************************
     * 创建读取文件的observable
     */
    private void createReadObservable()
    {
        // Reads the whole .dat file into one array, filters it and passes it to mRXReadSubscriber
        // on the main thread, which starts the analysis.
        Observable<short[]> readerObservable;

        mECGFileName = mMirhythmRecord.getMDatPath();
        System.gc();
        readerObservable = Observable.just(mECGFileName).map(new Func1<String, short[]>()
        {
            @Override
            public short[] call(String fileName)
            {
                File  file = new File(mECGFileName);

                if(file.exists())
                {
                    return CommonUtil.readECGData(fileName);
                }

                // For a missing file the error goes to the subscriber directly and null is
                // returned; the filter below drops it, so onNext never sees that null.
                mRXReadSubscriber.onError(new Throwable());

                return null;
            }
        });

        readerObservable.filter(new Func1<short[], Boolean>()
        {
            @Override
            public Boolean call(short[] shorts)
            {
                return shorts != null;
            }
        }).doOnNext(new Action1<short[]>()
        {
            @Override
            public void call(short[] readBuff)
            {
                //实现数据的滤波
                RTFilter.filter(readBuff);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(mRXReadSubscriber);
    }

    /**
     * Runs the diagnosis off the main thread. RTECG.diagnoseReport fills heart-rate values and
     * segment events; those are grouped into mHearRateData with the average appended, and the
     * health index is saved. The result is then sent to the main thread. Lead-off data in
     * CommonUtil.isLeadOffs is used once and then cleared.
     */
    private void createAnaObservable(short[] buff)
    {
        Observable  analysisObservable = Observable.just(buff)
                .map(new Func1<short[], List<Short>>()
                {
                    @Override
                    public List<Short> call(short[] buff)
                    {
                        ArrayList<Short> shortList = new ArrayList<>();
                        ArrayList<SegmentEvent> segmentEvents =new ArrayList<>();

                        // shortList and segmentEvents are filled by the call; the events are added
                        // to the activity's list.
                        RTECG.diagnoseReport(buff, CommonUtil.isLeadOffs,shortList,segmentEvents);
                        mSegmentEvents.addAll(segmentEvents);
                        CommonUtil.isLeadOffs = null;

                        return shortList;
                    }
                }).doOnNext(new Action1<List<Short>>()
                {
                    @Override
                    public void call(List<Short> shortList)
                    {
                        int size = shortList.size();

                        if(size>0)
                        {
                            int    avg;

                            // Bucket size grows with the series length so the chart gets a bounded
                            // number of points. Above 100000 values 300 are averaged, above 10000
                            // 30, above 3334 3, otherwise 1. For example 5000 values give buckets
                            // of 3.
                            int   countForHR = size>100000 ? 300 : size>10000 ? 30 : size>3334 ? 3 : 1;
                            int count=0;
                            int sum = 0;
                            int sumAfter = 0;
                            for(int i=0; i<size; i++)
                            {
                                short temp = shortList.get(i);

                                sum += temp;

                                // The first six values are left out of the overall average, e.g.
                                // 10 values average indices 6 to 9 (count 4).
                                if( i > 5 )
                                {
                                    count++;
                                    sumAfter += temp;
                                }

                                // Index 0 already satisfies the modulo test. With buckets of 30
                                // the first point is value0/30, the next is the sum of indices 1
                                // to 30 divided by 30, and so on. A partial last bucket is not
                                // emitted.
                                if( i % countForHR == 0 )
                                {
                                    avg = sum / countForHR;

                                    mHearRateData.add((short) avg);
                                    sum = 0;
                                }

                            }
                            if(count!=0){
                                mAverageHR =(short) (sumAfter / count);
                            }
                            // The average is appended as the last element; updateDB saves it this
                            // way and initHR reads it back from that position.
                            mHearRateData.add(mAverageHR);
                            // The first three bucket values are dropped, each removal checked so
                            // short lists do not fail.
                            if(mHearRateData.size()>0){
                                mHearRateData.remove(0);
                            }
                            if(mHearRateData.size()>0){
                                mHearRateData.remove(0);
                            }
                            if(mHearRateData.size()>0){
                                mHearRateData.remove(0);
                            }
                        }
                    }
                }).map(new Func1<List<Short>, Void>()
                {
                    @Override
                    public Void call(List<Short> shortList)
                    {
                        // The health index is saved only while analysis is still active and not
                        // -1. A cancelled analysis does not write to the database.
                        short diagCode = RTECG.getUserHealthIndex();

                        if(isAnalysing)
                        {
                            if(-1 != diagCode)
                            {
                                mFileCaseModel.setDiagnoseCode(diagCode);
                                updateDB();
                            }
                        }

                        return null;
                    }
                });
        // The analysis chain runs on the computation scheduler; onNext and completion reach
        // mRXAnalysisSubscriber on the main thread.
        analysisObservable.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(mRXAnalysisSubscriber);
    }

    /**
     * Builds the three subscribers that the read and analysis observables use. They are created
     * once on first focus, before reading starts. stopAnalysing needs all three to be non-null.
     */
    private void createSubscriber()
    {
        mRXReadSectionSubscriber = new Subscriber<short[]>()
        {
            @Override
            public void onCompleted()
            {
                finishLoad(true);
            }

            @Override
            public void onError(Throwable e)
            {
                e.printStackTrace();
                finishLoad(false);
            }

            @Override
            public void onNext(short[] readBuff)
            {
                // The first segment draws the background, chart and result and fully refreshes the
                // wave; later segments only append data.
                if(!isBgDraw)
                {
                    drawWaveBg();
                    drawHRAndResult();
                    firstInitWave(readBuff, true);
                    isBgDraw = true;
                }
                else
                {
                    report_ecg_wave.updateWaveData(readBuff, false);//刷新波形数据
                }
                // Limits the time-set dialog to the seconds in this buffer, e.g. 15000 samples at
                // 250 per second is 60.
                mDFragmentWaveTimeSet.updateLimitTime(readBuff.length/ConstValue.SAMPLE_RATES);

            }
        };

        mRXReadSubscriber=new Subscriber<short[]>()
        {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e)
            {
                e.printStackTrace();
                finishLoad(false);
            }

            @Override
            public void onNext(short[] buff)
            {
                // The background is drawn first so the wave view has its bounds and scale set
                // before the data is loaded.
                drawWaveBg();
                // A cancel before delivery clears isAnalysing, so the data is discarded and
                // loading ends as failed.
                if(buff!=null && isAnalysing){
                    mFileCaseModel.setmData(buff);
                    initWave();
                    createAnaObservable(buff);
                    mDFragmentWaveTimeSet.updateLimitTime(buff.length/ConstValue.SAMPLE_RATES);
                    ecg_measure_report_progress.setLoadingText(getResources()
                                                               .getString(R.string.loading_view_text_analysis));

                }
                else
                {
                    finishLoad(false);
                }
            }
        };

        // Completion of the analysis chain ends loading as successful; errors end it as failed.
        mRXAnalysisSubscriber = new Subscriber<Void>()
        {
            @Override
            public void onCompleted()
            {
                finishLoad(true);
            }

            @Override
            public void onError(Throwable e)
            {
                e.printStackTrace();
                finishLoad(false);
            }

            @Override
            public void onNext(Void aVoid)
            {
                drawHRAndResult();
            }
        };
    }

    /**
     * Sets the wave view's background area and scale from its current bounds and the model
     * precision, redraws the grid, then places the time label.
     */
    private void drawWaveBg()
    {
        Rect    mRect =new Rect(report_ecg_wave.getLeft(),report_ecg_wave.getTop(),report_ecg_wave.getWidth(),report_ecg_wave.getHeight());

        report_ecg_wave.setBgRect(mRect);

        report_ecg_wave.initParams(mPrecision);
        report_ecg_wave.drawBitmap();
        report_ecg_wave.drawBg();
        report_ecg_wave.invalidate();
        // The time span of one screen is points per screen divided by the sample rate, e.g. 1250
        // points at 250 per second is 5 s.
        mTimeTextView.setPosAndTime((int) report_ecg_wave.getmWaveBody().getStartXPos(),0,report_ecg_wave.getWidth(), (float) report_ecg_wave.getPointsOfEachScreen()/ConstValue.SAMPLE_RATES);

    }

    /**
     * Parses the stored heart-rate string split on DATA_SEPARATOR into the list. The last value is
     * the saved average. An empty string leaves the list empty and the average at 0.
     */
    private void initHR(){
        String heartRate  = mFileCaseModel.getHeartRates();
        String[] heartRateArr;

        if(!StringUtil.isEmpty(heartRate))
        {
            heartRateArr=heartRate.split(ConstValue.DATA_SEPARATOR);

            for(String item:heartRateArr){
                mHearRateData.add(Short.valueOf(item.trim()));
            }

            // The list was cleared in readWaveData, so the array's last index is also the list's
            // last element.
            mAverageHR=mHearRateData.get(heartRateArr.length-1);
        }

    }

    private void drawHRAndResult(){
        Observable<String>   DrawHrObservable = Observable.create(new Observable.OnSubscribe<String>()
        {
            @Override
            public void call(Subscriber<? super String> subscriber) {

                //判断集合数据大于1时，删除集合最后添加的一个元素（心率均值）
                if(mHearRateData.size()>1){
                    mHearRateData.remove(mHearRateData.size()-1);
                }
                // Chart data and the formatted exam date are prepared on the computation thread;
                // only drawing happens on the main thread.
                mHRChartDraw = new LineChartDraw(report_heart_wave, mHearRateData);
                String star_exam_date = DateTools.formatDate(mFileCaseModel.getExam_dateTime(), DateTools.mDateFormat1);

                if (!subscriber.isUnsubscribed()) {
                    subscriber.onNext(star_exam_date);
                    subscriber.onCompleted();
                }
            }
        });
        // Both completion and error hide the overlay and attach the listeners, so the screen
        // becomes interactive even if preparing the chart fails.
        DrawHrObservable.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>() {
            @Override
            public void onCompleted() {
                stopProgress();
                initListener();
            }

            @Override
            public void onError(Throwable e) {
                stopProgress();
                initListener();
            }

            @Override
            public void onNext(String star_exam_date)
            {
                mHRChartDraw.drawLine(star_exam_date);

                short  diagCode  = mFileCaseModel.getDiagnoseCode();

                // diagCode indexes result_levels_arr. Each entry is split on STRING_SEPARATOR into
                // the level text and the result text, so each entry needs both parts.
                if( -1 != diagCode )
                {
                    String[]    analysisResultLevel = getResources().getStringArray(R.array.result_levels_arr);
                    String[]    temp = analysisResultLevel[diagCode].split(ConstValue.STRING_SEPARATOR);

                    diagnose_result_level.setText(temp[0]);
                    diagnose_result.setText(temp[1]);
                }

                report_HR.setText(String.valueOf(mAverageHR));
            }
        });

    }

    /**
     * Dismisses the cancel-confirmation dialog if it is showing and drops the reference.
     */
    private void closeDialog()
    {
        if( (mCustomDialog != null) && mCustomDialog.isShowing() )
        {
            mCustomDialog.dismiss();
        }

        mCustomDialog = null;
    }

    /**
     * Clears isAnalysing, unsubscribes all three subscribers so no further data or results are
     * delivered, and hides the overlay.
     */
    private void stopAnalysing()
    {
        isAnalysing = false;

        if(!mRXReadSubscriber.isUnsubscribed())
        {
            mRXReadSubscriber.unsubscribe();
        }

        if(!mRXAnalysisSubscriber.isUnsubscribed())
        {
            mRXAnalysisSubscriber.unsubscribe();
        }

        if(!mRXReadSectionSubscriber.isUnsubscribed())
        {
            mRXReadSectionSubscriber.unsubscribe();
        }

        stopProgress();
    }

    /**
     * Ends loading on any path. The shared CommonUtil.isAnalysing flag is cleared at once on the
     * calling thread, and the UI work runs on the main thread. A false isFinish also shows the
     * load-error toast.
     */
    private void finishLoad(final boolean isFinish){
        //判断是否是加载完成
        CommonUtil.isAnalysing = false;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                isLoading = false;
                if(!isFinish){
                    CommonUtil.customToast(ECGMeasureReportActivity.this,
                                               getResources().getString(R.string.error_report_data_load),
                                               Toast.LENGTH_SHORT,
                                               Gravity.TOP);
                }
                finishLoadData();
                System.gc();
            }
        });
    }

    /**
     * Unsubscribing first keeps late results from drawing after the dialog closes; listeners are
     * then attached for the finished view.
     */
    private void finishLoadData()
    {
        stopAnalysing();
        closeDialog();
        initListener();
    }

    /**
     * Writes the heart-rate list (average last) and the diagnosis code to the record whose id is
     * in the case model. The values are joined with DATA_SEPARATOR, e.g. 70, 72 and 71 become
     * "70", "72" and "71" with separators between them. A missing record is skipped.
     */
    private void updateDB(){
        MirhythmRecord  record = mDBManager.queryRecord(Long.valueOf(mFileCaseModel.getRecordId()));

        if(record==null){
            return;
        }

        if(mHearRateData.size()>0){
            StringBuilder   strBuilder =new StringBuilder();

            for(int i=0;i<mHearRateData.size()-1;i++){
                strBuilder.append(mHearRateData.get(i));
                strBuilder.append(ConstValue.DATA_SEPARATOR);
            }

            strBuilder.append(mHearRateData.get(mHearRateData.size()-1));
            record.setMHeartRates(strBuilder.toString());
        }
        record.setMDiagnoseCode(mFileCaseModel.getDiagnoseCode());
        mDBManager.update(record);
    }

    /**
     * The back key goes through the same confirm-or-finish path as the toolbar navigation button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finishAnalysis();
            return true;
        }
        return super.onKeyDown(keyCode,event);
    }

    /**
     * While analysis runs, asks for confirmation. Confirming ends loading as failed and closes the
     * screen, and declining only closes the dialog. Without analysis the activity finishes at
     * once.
     */
    private void finishAnalysis(){
        if(isAnalysing)
        {
            CustomDialog.Builder builder =new CustomDialog.Builder(ECGMeasureReportActivity.this);
            builder.setMessage(Html.fromHtml(getResources().getString(R.string.dialog_message_cancel_loadreport)));
            builder.setTitle(R.string.dialog_title_alert);
            builder.setPositiveButton(R.string.dialog_ok_btn,new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    finishLoad(false);
                    dialog.dismiss();
                    finish();
                }
            });
            builder.setNegativeButton(R.string.dialog_cancel_btn,new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            mCustomDialog=builder.create();
            mCustomDialog.show();
        }else{
            finish();
        }
        // Clearing isLoading stops the segmented read loop at its next check.
        isLoading = false;
    }

    /**
     * Frees the wave view's bitmap and unregisters the payment receiver that initListener
     * registered.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        if(report_ecg_wave!=null){
            report_ecg_wave.recycleBitmap();

        }
        if(ecg_measure_report_progress!=null){
            ecg_measure_report_progress=null;
        }

        unregisterReceiver(mGattUpdateReceiver);

        System.gc();
    }

    /**
     * Handles dismissal of both the time-set and the pay-choose dialog fragments. A confirmed
     * dismissal applies "start_time" (default 0) to the wave view, and a confirmed pay-choose
     * dismissal also starts payment with the chosen type.
     */
    @Override
    public void onDFragmentDismiss(Intent data) {
        boolean  isConfirmed = data.getBooleanExtra(ConstValue.DIALOG_FRAGMENT_CONFIRMED, false);

        if( isConfirmed )
        {
            float  startTime = data.getFloatExtra("start_time", 0);

            report_ecg_wave.setStartTime(startTime);
            report_ecg_wave.updateTimeView(mTimeTextView);
            report_ecg_wave.invalidate();
        }

        // PAY_TYPE defaults to -1, which toPay treats as an unsupported type.
        int  dismissType = data.getIntExtra(ConstValue.DIALOG_FRAGMENT_DISMISS, 0);
        if( (dismissType == ConstValue.PAY_CHOOSE_DISMISS) && isConfirmed )
        {
            int payType=data.getIntExtra(ConstValue.PAY_TYPE, -1);
            toPay(payType);
        }

    }

}
