/*
 * Runs the app's SOAP web-service requests and FTP transfers off the caller's thread and reports
 * their outcomes as Messages on the Handler given to the constructor. Most public methods build an
 * RxJava 1 chain whose source calls one of the private request builders at the bottom. Each
 * request builder puts the current timestamp, encrypted by RSAHelper, in the "key" parameter and
 * sends a named operation through a WSDaoImp. getCode then reads the <code> tag of the XML reply
 * to choose between success and failure. Parsed FTP details are kept in mResponseBean and shared
 * by the upload and download preparation methods, and the last FTPConnection opened is kept so
 * that cancelFTPConnection can close it.
 */
package com.cynenix.mirhythm.util.assist;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.bean.FtpInfosBean;
import com.cynenix.mirhythm.bean.RecordBean;
import com.cynenix.mirhythm.bean.UserBean;
import com.cynenix.mirhythm.bean.WSResponseBean;
import com.cynenix.mirhythm.bean.model.FileCaseModel;
import com.cynenix.mirhythm.connection.net.ftp.FTPConnection;
import com.cynenix.mirhythm.connection.net.ws.connect.AccountDaoImp;
import com.cynenix.mirhythm.connection.net.ws.connect.RecordDaoImp;
import com.cynenix.mirhythm.connection.net.ws.connect.SoapXmlParser;
import com.cynenix.mirhythm.connection.net.ws.connect.UserDaoImp;
import com.cynenix.mirhythm.connection.net.ws.connect.WSDaoImp;
import com.cynenix.mirhythm.connection.net.ws.xml.UserXMLInfo;
import com.cynenix.mirhythm.exception.FileAlreadyExistException;
import com.cynenix.mirhythm.exception.KeyException;
import com.cynenix.mirhythm.exception.NoUsersException;
import com.cynenix.mirhythm.exception.UnknownWebException;
import com.cynenix.mirhythm.exception.UserDuplicateException;
import com.cynenix.mirhythm.fragment.FragmentHistoryPage;
import com.cynenix.mirhythm.greendao.DBHelper;
import com.cynenix.mirhythm.greendao.MirhythmRecord;
import com.cynenix.mirhythm.greendao.User;
import com.cynenix.mirhythm.interfaces.IUpLoadUserListener;
import com.cynenix.mirhythm.util.CommonUtil;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.DateAndTimeUtil;
import com.cynenix.mirhythm.util.DateTools;
import com.cynenix.mirhythm.util.FileUtil;
import com.cynenix.mirhythm.util.PreferenceUtil;
import com.cynenix.mirhythm.util.RSAHelper;
import com.cynenix.mirhythm.util.StringUtil;
import com.cynenix.mirhythm.util.log.LogUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 说明：网络操作辅助类, 网络提交动作在该类内执行，界面只需用到该类提供的相关业务函数即可.
 */

public class WSOperateAssist {
    /**
     * Database helper for local records and users: either the shared DBHelper instance or the one
     * passed to the second constructor.
     */
    private DBHelper mDBManager;
    /**
     * Receives results as Messages. sendMessage is called from io, computation and plain
     * background threads, so the Handler's own Looper decides which thread handles them.
     */
    private Handler mHandler;
    private Context mContext;
    /**
     * The connection last opened by uploadFiles or downloadFile. cancelFTPConnection closes it,
     * and it stays null until one of those two has run.
     */
    private FTPConnection mFTPConnection;
    /**
     * FTP details parsed from the first entity of a ftp_limit_got reply. getWSInfoRX and both
     * prepareUploadFileRX overloads overwrite it. The two download preparers fill it only while it
     * is null and then replace its msg with a report file name. syncUserRX posts it without
     * setting it, so its value depends on which of these ran last on this instance.
     */
    private WSResponseBean mResponseBean;

    /**
     * Uses the process-wide DBHelper from getInstance. The Handler must be non-null, because the
     * reply paths call it without a check.
     */
    public WSOperateAssist(Context context, Handler handler) {
        this.mContext = context;
        this.mHandler = handler;

        mDBManager = DBHelper.getInstance(mContext);
    }

    /**
     * Same as the other constructor, but the caller supplies the DBHelper instead of getInstance.
     */
    public WSOperateAssist(Context context, Handler handler, DBHelper dbHelper) {
        this.mContext = context;
        this.mHandler = handler;

        this.mDBManager = dbHelper;
    }

    /**
     * Submits a custody request on an io thread and posts HANDLER_WS_SUBMIT_CUSTODY_SUCCESS with
     * the reply's <msg> text when getCode reports success. When isRegister is false only the login
     * name is sent (submitCustody2), and the other arguments are not used.
     */
    public void submitCustodyRX(final String patientName, final boolean
    isRegister, final String custodyType, final String deviceId, final String
                                        realDeviceId) {
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    String response;
                    if (isRegister) {
                        /** check real device id is blank */
                        String real = StringUtil.isEmpty(realDeviceId)?
                                         StringUtil.getRandomString(15):realDeviceId;
                        // A blank id was replaced by StringUtil.getRandomString(15) above, so
                        // given a non-empty random string, submitCustody takes its type "1" branch
                        // and sends that id as deviceid; deviceId itself is then not sent.
                        response = submitCustody(patientName,
                                isRegister, custodyType, deviceId, real);
                    } else
                        response = submitCustody2();

                    // getCode returns -1 when the reply has no <code> tag, and -1 falls into the
                    // failure branch like any other non-success code.
                    int code = getCode(response);
                    if (code == ConstValue.WS_OPERATOR_SUCCESS)
                        subscriber.onNext(response);
                    else {
                        // The failure carries the server's <msg> text as obj so the receiver can
                        // show the server's reason. Nothing is emitted, so the success Action1
                        // below does not run.
                        Message message = mHandler.obtainMessage();
                        message.what = ConstValue.HANDLER_WS_SUBMIT_CUSTODY_FAIL;
                        message.obj = StringUtil.getMiddle(response, "<msg>", "</msg>");
                        mHandler.sendMessage(message);
                    }
                } catch (TimeoutException e) {
                    e.printStackTrace();
                    /** get timeout */
                    mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_TIMEOUT);
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_SUBMIT_CUSTODY_FAIL);
                }
            }
        }).subscribeOn(Schedulers.io()).subscribe(new Action1<String>() {
            @Override
            public void call(String s) {
                Message message = mHandler.obtainMessage();
                message.what = ConstValue.HANDLER_WS_SUBMIT_CUSTODY_SUCCESS;
                message.obj = StringUtil.getMiddle(s, "<msg>", "</msg>");
                mHandler.sendMessage(message);
            }
        });
    }

    /** 实时监护提交 */
    public void submitCustodyRealTimeRX(final String patientName, final boolean
    isRegister, final String custodyType, final String deviceId, final
    String realDeviceId) {
        // Same flow as submitCustodyRX, but this method only goes through submitCustody and passes
        // realDeviceId unchanged. A blank id therefore leads submitCustody to send type "2" with
        // deviceId. A reply code of 3 takes the same success path as WS_OPERATOR_SUCCESS and posts
        // HANDLER_WS_SUBMIT_CUSTODY_SUCCESS with the reply's msg.
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    String response = submitCustody(patientName, isRegister,
                            custodyType, deviceId, realDeviceId);
                    int code = getCode(response);
                    /** 3: cancel realtime */
                    if (code == ConstValue.WS_OPERATOR_SUCCESS || code == 3) {
                        subscriber.onNext(response);
                    } else {
                        Message message = mHandler.obtainMessage();
                        message.what = ConstValue.HANDLER_WS_SUBMIT_CUSTODY_FAIL;
                        message.obj = StringUtil.getMiddle(response, "<msg>",
                                "</msg>");
                        mHandler.sendMessage(message);
                    }
                } catch (TimeoutException e) {
                    e.printStackTrace();
                    /** get timeout */
                    mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_TIMEOUT);
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_SUBMIT_CUSTODY_FAIL);
                }
            }
        }).subscribeOn(Schedulers.io()).subscribe(new Action1<String>() {
            @Override
            public void call(String s) {
                Message message = mHandler.obtainMessage();
                message.what = ConstValue.HANDLER_WS_SUBMIT_CUSTODY_SUCCESS;
                message.obj = StringUtil.getMiddle(s, "<msg>", "</msg>");
                mHandler.sendMessage(message);
            }
        });
    }

    /** 仅凭登录用户提交监护申请 */
    private String submitCustody2() throws Exception {
        // Sends only the encrypted key and the login name, under the operation name
        // "submit_custody_info_". That name differs from submitCustody's "submit_custody_info" by
        // the trailing underscore. No patient, device or type is included.
        WSDaoImp accountDaoImp = new AccountDaoImp(mContext);
        Map<String, String> params = new LinkedHashMap<String, String>();
        // The key is the current time formatted with mDateTimeFormat1 and passed through
        // RSAHelper.encryptData. It is rebuilt for every request, and every request builder below
        // repeats this step.
        String encryKey = RSAHelper.encryptData(DateTools.getNow
                (DateTools.mDateTimeFormat1));
        params.put("key", encryKey);
        /** 如果这里不登陆则获取不到LOGIN NAME */
        params.put("userid", PreferenceUtil.getInstance().getLoginName());
        return (String) accountDaoImp.exceute(params, "submit_custody_info_");
    }

    /**
     * 上传用户
     *
     * @param user    用户
     * @param listener 上传接口
     */
    public void uploadUser(final User user, final IUpLoadUserListener listener) {
        // Sends one user to "sync_users_", built with setInfo2(user, false), and reports through
        // the listener instead of the Handler. It calls success() when getCode matches
        // WS_OPERATOR_SUCCESS and fail() for any other code or any exception. In RxJava the
        // subscribeOn nearest the source sets the thread, so the map and the listener callbacks
        // run on an io thread.
        Observable.just(user)
                .subscribeOn(Schedulers.io())
                .map(new Func1<User, Boolean>() {

                    @Override
                    public Boolean call(User user) {
                        // Exceptions become false inside map, so the stream does not error out and
                        // the subscriber below needs no onError.
                        try {
                            UserXMLInfo userXMLInfo = new UserXMLInfo();
                            userXMLInfo.setInfo2(user, false);
                            WSDaoImp userDaoImp = new UserDaoImp(mContext);
                            Map<String, String> params = new LinkedHashMap<String, String>();

                            String encryKey = RSAHelper.encryptData(DateTools
                                    .getNow(DateTools.mDateTimeFormat1));
                            params.put("key", encryKey);
                            params.put("xml", userXMLInfo.getUserXML());
                            String response = (String) userDaoImp.exceute
                                    (params, "sync_users_");
                            return getCode(response) == ConstValue.WS_OPERATOR_SUCCESS;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                    }
                }).subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        // aBoolean cannot be null here, because the map above returns only true or
                        // false.
                        if (aBoolean) {
                            listener.success();
                        } else {
                            listener.fail();
                        }
                    }
                });
    }

    /**
     * 获取备用端口
     *
     * @param examId
     */
    public void getSocketPortRX(final String examId) {
        // Asks the server for a spare socket port for examId. On success the <msg> text, which
        // must be a decimal integer, becomes message.arg1 of HANDLER_WS_GET_PORT_SUCCESS. Any
        // failure shows a toast, sets the static ConstValue.SAMPLE_TYPE to 3 and posts
        // HANDLER_WS_GET_PORT_FAIL.
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    String response = getSocketPort(examId);
                    int code = getCode(response);

                    // Worked cases: a reply of <code>4</code> yields the no_port_available string
                    // and <code>3</code> yields realtime_custody_canceled. Any other non-success
                    // code, including -1 for a missing tag, yields get_socket_port_fail. Each
                    // becomes the exception message that the toast in onError shows.
                    if (code == ConstValue.WS_OPERATOR_SUCCESS) {
                        subscriber.onNext(StringUtil.getMiddle
                                (response, "<msg>", "</msg>"));
                    } else {
                        /** no port available */
                        if (4 == code)
                            subscriber.onError(new Exception(mContext
                                    .getString(R.string.no_port_available)));
                            /** realtime, cancel by doctor */
                        else if (3 == code)
                            subscriber.onError(new Exception(mContext
                                    .getString(R.string
                                    .realtime_custody_canceled)));
                        else
                            subscriber.onError(new Exception(mContext
                                    .getString(R.string.get_socket_port_fail)));
                    }
                } catch (Exception e) {
                    // Network and parse exceptions go straight to onError, where the toast shows
                    // the exception's own message instead of a string resource.
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();

                        // Shown centered horizontally at the top for Toast.LENGTH_SHORT.
                        // e.getMessage() is one of the three string resources above or the text of
                        // a caught exception.
                        CommonUtil.customToast(mContext, e.getMessage(), Toast.LENGTH_SHORT, Gravity.CENTER_HORIZONTAL | Gravity.TOP);

                        /** 退出连接 */
                        Message message;
                        // SAMPLE_TYPE is a static field, so this write is visible to all code in
                        // the process. It is set before the message is posted, so it already holds
                        // 3 when the Handler processes HANDLER_WS_GET_PORT_FAIL.
                        ConstValue.SAMPLE_TYPE = 3;
                        message = mHandler.obtainMessage();
                        message.what = ConstValue.HANDLER_WS_GET_PORT_FAIL;
                        mHandler.sendMessage(message);
                    }

                    @Override
                    public void onNext(Object o) {
                        // Integer.valueOf parses the <msg> text; for example "8001" gives port
                        // 8001. Text that is not a decimal integer throws NumberFormatException
                        // here.
                        int port = Integer.valueOf((String) o);

                        Message message = mHandler.obtainMessage();
                        message.what = ConstValue.HANDLER_WS_GET_PORT_SUCCESS;
                        message.arg1 = port;
                        mHandler.sendMessage(message);
                    }
                });
    }

    /**
     * 获取远程WEB监控时的FTP信息,并获取监护码
     *
     * @param patientName 监护码
     * @param isRegister  是否注册
     */
    public void getWSInfoRX(final String patientName, final boolean isRegister, final FileCaseModel fileCaseModel, final String examId) {

        // Fetches the FTP details for patientName, with type 1 or 2 from isRegister. It then looks
        // up the server file path for examId and records it in fileCaseModel. Finally it parses
        // the first reply into mResponseBean and posts it with
        // HANDLER_WS_GETWSINFO_OPERATOR_SUCCESS. A non-success code or an exception in the first
        // call posts HANDLER_WS_GETWSINFO_OPERATOR_FAIL.
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    String response = getFtpAndTimeLimit(patientName, isRegister);
                    // The source emits once and never calls onCompleted. The subscriber's onNext
                    // calls onCompleted itself after parsing.
                    if (getCode(response) == ConstValue.WS_OPERATOR_SUCCESS)
                        subscriber.onNext(response);
                    else
                        subscriber.onError(new UnknownWebException());
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io())
                .doOnNext(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        try {
                            String response = getFtpFilePathByExamid(examId);
                            // A non-success code here leaves fileCaseModel unchanged and posts
                            // nothing.
                            if (getCode(response) == ConstValue.WS_OPERATOR_SUCCESS) {
                                String filePath = StringUtil.getMiddle(response,
                                        "<msg>", "</msg>");

                                /** fileCaseModel */
                                fileCaseModel.setFtpFilePath(filePath);
                                // The record GUID is the last path segment; for example "/a/b/xyz"
                                // gives "xyz". A path with no separator gives the whole string,
                                // because lastIndexOf returns -1 and substring then starts at 0.
                                fileCaseModel.setWsRecordGuid(filePath.substring
                                        (filePath.lastIndexOf(File.separator) +
                                                1));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_GETWSINFO_OPERATOR_FAIL);
                        }
                    }
                })
                .observeOn(Schedulers.computation())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                        Message message = mHandler.obtainMessage();
                        message.what = ConstValue.HANDLER_WS_GETWSINFO_OPERATOR_SUCCESS;
                        // onNext set mResponseBean just before calling this, so the Handler
                        // receives the bean parsed from this reply.
                        message.obj = mResponseBean;

                        mHandler.sendMessage(message);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_GETWSINFO_OPERATOR_FAIL);
                    }

                    @Override
                    public void onNext(String s) {
                        SoapXmlParser<WSResponseBean> parse = new SoapXmlParser<>
                                (WSResponseBean.class);
                        try {
                            // Only the first parsed entity is used. An empty list makes get(0)
                            // throw, which is routed to onError and posts the failure message.
                            mResponseBean = parse.parseXMLToEntity(s).get(0);
                            onCompleted();
                        } catch (Exception e) {
                            onError(e);
                        }
                    }
                });
    }

    /**
     * 同步用户数据到WebService
     *
     * @param user      user
     * @param isDelete 是否删除 true: 可以删除, false: 不可删除
     */
    public void syncUserRX(final User user, final boolean isDelete) {

        // Sends one user to "sync_users" with the isDelete flag. It posts
        // HANDLER_WS_SYNCUSER_OPERATOR_SUCCESS on success, HANDLER_WS_USER_DUPLICATE when the
        // server reports WS_OPERATOR_USER_ALREADY_EXIT, and HANDLER_WS_SYNCUSER_OPERATOR_FAIL
        // otherwise. The source emits the user without completing, so onCompleted runs only when
        // onNext calls it.
        Observable.create(new Observable.OnSubscribe<User>() {
            @Override
            public void call(Subscriber<? super User> subscriber) {
                subscriber.onNext(user);
            }
        }).map(new Func1<User, String>() {
            @Override
            public String call(User user) {
                // A failed request posts the failure here and returns null. The filter below drops
                // the null, so onNext never sees it.
                String response = null;
                try {
                    response = uploadUser(user, isDelete);
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_SYNCUSER_OPERATOR_FAIL);
                }
                return response;
            }
        })
                .filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        return s != null;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {
                        Message message = mHandler.obtainMessage();
                        message.what = ConstValue.HANDLER_WS_SYNCUSER_OPERATOR_SUCCESS;
                        // This method never assigns mResponseBean, so obj is whatever an earlier
                        // call on this instance left there, possibly null.
                        message.obj = mResponseBean;

                        mHandler.sendMessage(message);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        // UserDuplicateException is only created by onNext below, for the
                        // already-exists code. All other errors share the generic failure message.
                        if (e instanceof UserDuplicateException)
                            mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_USER_DUPLICATE);
                        else
                            mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_SYNCUSER_OPERATOR_FAIL);
                    }

                    @Override
                    public void onNext(String s) {
                        SoapXmlParser<WSResponseBean> parse = new
                                SoapXmlParser<>(WSResponseBean.class);
                        try {
                            WSResponseBean responseBean = parse
                                    .parseXMLToEntity(s).get(0);
                            // Unlike most methods here, this one reads the code from the parsed
                            // bean instead of through getCode. A reply that fails to parse, or
                            // parses to an empty list, goes to onError.
                            int code = responseBean.getCode();
                            /** 0：同步成功 */
                            if (code == ConstValue.WS_OPERATOR_SUCCESS) {
                                onCompleted();
                            } else if (ConstValue.WS_OPERATOR_USER_ALREADY_EXIT == code) {
                                onError(new UserDuplicateException());
                            } else {
                                onError(new Exception());
                            }
                        } catch (Exception e) {
                            onError(e);
                        }
                    }
                });
    }

    /**
     * 释放备用端口并取消监护
     */
    public void cancelCustodyRX(final String deviceId, final String fileAbPath, final
    String examId, final String timepass, boolean isEmpty) {
        // Releases the spare socket port for examId and then cancels the custody. It posts
        // HANDLER_WS_RELEASE_PORT_SUCCESS only when both requests succeed, and
        // HANDLER_WS_CANCEL_OPERATOR_FAIL otherwise. A null examId skips the release and goes
        // straight to the cancel request.
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {

                    /** 先释放端口,如果失败则放弃 */
                    if (examId != null) {
                        // When the release reply is not a success, the stream ends with a null
                        // error. onError below checks for null before printing.
                        String response = releasePort(examId);
                        int code = getCode(response);
                        if (code != ConstValue.WS_OPERATOR_SUCCESS) {
                            subscriber.onError(null);
                            return;
                        }
                    }

                    // fileAbPath must end in the .dat extension, because cancelCustodyByExamid
                    // cuts FILE_TYPE_DAT's length from its end to find the .atr file. timepass is
                    // forwarded to the server unchanged.
                    String response = cancelCustodyByExamid(examId,
                            fileAbPath, timepass);
                    int code = getCode(response);
                    if (code == ConstValue.WS_OPERATOR_SUCCESS) {
                        // The emitted value is just the code as text. onNext ignores it and calls
                        // onCompleted.
                        subscriber.onNext(code + "");
                    } else {
                        subscriber.onError(null);
                    }
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        /** 取消监护成功 */
                        mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_RELEASE_PORT_SUCCESS);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // e may be null, because the source reports a failed reply code with
                        // onError(null).
                        if (e != null)
                            e.printStackTrace();
                        mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_CANCEL_OPERATOR_FAIL);
                    }

                    @Override
                    public void onNext(Object o) {
                        onCompleted();
                    }
                });
    }

    /**
     * Reports one uploaded data segment to the server and, on success, deletes that segment's
     * local files and removes it from caseSegment. file must be the segment's .dat file. Nothing
     * is posted to the Handler, and a failed report leaves both the files and the list unchanged.
     */
    public void uploadSegmentRX(final User user, final File file,
                                final List<String> caseSegment, final
                                String mExamId) {
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // The source emits the .dat path once without completing, so the rest of the chain
                // runs once for it.
                subscriber.onNext(file.getAbsolutePath());
            }
        }).subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.io())
                .map(new Func1<String, String>() {

                    @Override
                    public String call(String s) {
                        /** path without the .dat extension */
                        String path = s.substring(0,
                                s.length() - ConstValue.FILE_TYPE_DAT.length());
                        // The segment name is the last DAY_TIME_STR_PATTEN.length() characters of
                        // the extension-less path. For example, with a 14-character pattern,
                        // ".../seg/ABCDEFGHIJKLMN.dat" gives "ABCDEFGHIJKLMN". uploadSegmentInfo
                        // sends that name with the .atr and .dat extensions appended.
                        String segFileName = path.substring(
                                path.length() - ConstValue
                                        .DAY_TIME_STR_PATTEN.length(),
                                path.length());
                        String response;
                        try {
                            response = uploadSegmentInfo(user, segFileName,
                                    path, mExamId);

                            /** 0: successful */
                            int code = getCode(response);
                            LogUtil.print("LogUtil-wsoperate-uploadSegmentRX", response);
                            if (code == ConstValue.WS_OPERATOR_SUCCESS) {
                                // Returning the extension-less path lets the final action find the
                                // segment's files and also match the entry in caseSegment.
                                // caseSegment must therefore hold paths without the .dat
                                // extension.
                                return path;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // null marks a failed report or an exception, and the filter below drops
                        // it.
                        return null;
                    }
                })
                .filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        return s != null;
                    }
                })
                .observeOn(Schedulers.computation())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String path) {
                        // fileName is the last segment of the path; for example ".../seg/ABC"
                        // gives "ABC". MyFilter then matches ABC.dat, ABC.atr and any other
                        // ABC.<ext> in the same directory.
                        String fileName = path.substring(path.lastIndexOf(File.separator) + 1, path.length());
                        /** 删除已上传的数据段文件 */
                        File parentDir = file.getParentFile();
                        // listFiles returns null when the directory cannot be listed, which is why
                        // the result is checked before looping.
                        File[] files = parentDir.listFiles(new MyFilter(fileName));
                        if(files!=null){
                            for(File f:files){
                                f.delete();
                            }
                        }
                        // Called after the deletions, so the directory passed to
                        // FileUtil.deleteEmpty no longer holds this segment's files.
                        FileUtil.deleteEmpty(parentDir.getAbsolutePath());
                        // caseSegment is the caller's own list and is changed here on a
                        // computation thread. The caller sees the entry disappear only after the
                        // server has accepted the segment report.
                        if (caseSegment.contains(path))
                            caseSegment.remove(path);
                    }
                });
    }

    /**
     * Accepts files whose name, up to its last dot, equals the given name. For "ABC", "ABC.dat"
     * and "ABC.atr" match, but "ABC.x.dat" does not, because its stem is "ABC.x". uploadSegmentRX
     * uses it to find files to delete, and getUploadFiles uses it to gather each segment's files.
     */
    private static class MyFilter implements FilenameFilter {
        private String name;

        MyFilter(String name) {
            this.name = name;
        }

        @Override
        public boolean accept(File dir, String filename) {
            return filename.substring(0, filename.lastIndexOf(".")).equals
                    (name);
        }
    }

    /**
     * 通知服务器更新申请状态
     *
     * @param mExamId  申请ID
     */
    public void receiveMaunalReport(final String mExamId) {
        // Sends mExamId to the "update_status" operation from an io thread and posts
        // UPDATE_STATUS_SUCCESS or UPDATE_STATUS_FAIL according to the reply code. An exception
        // only prints its stack trace and posts nothing.
        Observable.just(mContext).subscribeOn(
                Schedulers.io()).subscribe(new Action1<Context>() {
            @Override
            public void call(Context context) {
                try {
                    WSDaoImp recordDaoImp = new RecordDaoImp(mContext);
                    Map<String, String> params = new LinkedHashMap<>();
                    String encryKey = RSAHelper.encryptData(DateTools.getNow(DateTools.mDateTimeFormat1));
                    params.put("key", encryKey);
                    params.put("examID", mExamId);

                    String response = (String) recordDaoImp.exceute(params, "update_status");
                    if (getCode(response) == ConstValue.WS_OPERATOR_SUCCESS) {
                        mHandler.sendEmptyMessage(ConstValue.UPDATE_STATUS_SUCCESS);
                    } else
                        mHandler.sendEmptyMessage(ConstValue.UPDATE_STATUS_FAIL);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 说明：下载服务器所存储的Users
     */
    public void downloadUsersRX() {
        // Downloads the user list for the logged-in account and inserts each user whose patient
        // name is not yet in the local database, then posts HANDLER_WS_DOWNUSERS_OPERATOR_SUCCESS
        // at the end. WS_OPERATOR_UNKNOWN_FAIL maps to UnknownWebException, and every other
        // non-success code maps to NoUsersException. Both, like any exception, post
        // HANDLER_WS_DOWNUSERS_OPERATOR_FAIL.
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // The isUnsubscribed check skips the request when the subscriber has already
                // unsubscribed.
                if (!subscriber.isUnsubscribed()) {
                    try {
                        String response = downloadUsers();
                        int code = getCode(response);
                        if (code == ConstValue.WS_OPERATOR_SUCCESS) {
                            // The source completes right after the single reply. This lets
                            // onCompleted below post the success once every user has been handled.
                            subscriber.onNext(response);
                            subscriber.onCompleted();
                        } else {
                            if (ConstValue.WS_OPERATOR_UNKNOWN_FAIL == code)
                                subscriber.onError(new UnknownWebException());
                            else
                                subscriber.onError(new NoUsersException());
                        }
                    } catch (Exception e) {
                        subscriber.onError(e);
                    }
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .map(new Func1<String, List<UserBean>>() {
                    @Override
                    public List<UserBean> call(String s) {
                        SoapXmlParser<UserBean> parse = new
                                SoapXmlParser<>(UserBean.class);
                        try {
                            return parse.parseXMLToEntrys(s);
                        } catch (Exception e) {
                            // A parse failure posts the failure message and returns null, and the
                            // filter below drops the null.
                            mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_DOWNUSERS_OPERATOR_FAIL);
                            e.printStackTrace();
                            return null;
                        }
                    }
                })
                .filter(new Func1<List<UserBean>, Boolean>() {
                    @Override
                    public Boolean call(List<UserBean> userBeanList) {
                        return userBeanList != null;
                    }
                })
                .flatMap(new Func1<List<UserBean>, Observable<? extends UserBean>>() {
                    @Override
                    public Observable<? extends UserBean> call(List<UserBean> userBeanList) {
                        // Observable.from turns the list into one emission per user, so onNext
                        // below handles users one at a time. An empty list leads straight to
                        // onCompleted.
                        return Observable.from(userBeanList);
                    }
                })
                .map(new Func1<UserBean, User>() {
                    @Override
                    public User call(UserBean userBean) {
                        return userBean.getUser();
                    }
                })
                .observeOn(Schedulers.io())
                .subscribe(new Subscriber<User>() {
                    @Override
                    public void onCompleted() {
                        mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_DOWNUSERS_OPERATOR_SUCCESS);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_DOWNUSERS_OPERATOR_FAIL);
                    }

                    @Override
                    public void onNext(User user) {
                        // Users are matched by patient name only. A local user with the same name
                        // is left unchanged, not updated from the server.
                        User dbUser = mDBManager.queryUser(user.getMPatientName());
                        if (dbUser == null) {
                            // The id is cleared so that the local database assigns its own key on
                            // insert, instead of using whatever id getUser filled in.
                            user.setId(null);
                            mDBManager.insert(user);
                        }
                    }
                });
    }

    /**
     * 是否已经记录有相关信息
     * <p/>
     * 注意：当成功获取则可以执行，否则不执行
     *
     * @param record 记录
     */
    public void prepareUploadFileRX(final MirhythmRecord record, final boolean
            isRegister, final String examId) {
        // Checks whether the record's data file is already on the server. If it is not, copies the
        // record's .dat, .inf and .evt files under ConstValue.MIRHYTHM_ROOT_PATH into a folder
        // built from the record date, examId and a new random UUID. It then points the record at
        // the copies, fetches the FTP details and posts them with
        // HANDLER_WS_UPLOAD_DATAFILE_BE_READY.
        Observable.create(new Observable.OnSubscribe<MirhythmRecord>() {
            @Override
            public void call(Subscriber<? super MirhythmRecord> subscriber) {
                if (!subscriber.isUnsubscribed()) {
                    try {
                        String response = isDataFileExist(record);

                        /** 0: 文件已存在; 1: key错误; 2: 未知错误;
                         * 其他: 文件不存在, 继续上传 */
                        int code = getCode(response);
                        if (code == ConstValue.WS_OPERATOR_SUCCESS) {
                            // The flag set here is saved only by onError, which calls
                            // mDBManager.update for FileAlreadyExistException.
                            record.setIsUploaded(true);
                            subscriber.onError(new FileAlreadyExistException());
                        } else if (ConstValue.WS_OPERATOR_KEY_FAIL == code) {
                            subscriber.onError(new KeyException());
                        } else if (ConstValue.WS_OPERATOR_UNKNOWN_FAIL == code) {
                            subscriber.onError(new UnknownWebException());
                        } else {
                            record.setIsUploaded(false);
                            subscriber.onNext(record);
                        }
                    } catch (Exception e) {
                        subscriber.onError(e);
                    }
                }
            }
        }).subscribeOn(Schedulers.io())
                .map(new Func1<
                        MirhythmRecord, String>() {
                    @Override
                    public String call(MirhythmRecord mirhythmRecord) {
                        return mirhythmRecord.getMPatientName();
                    }
                })
                .subscribeOn(Schedulers.io())
                .filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String patientName) {
                        try {
                            String fileAbsolutePath = record.getMFileAbsolutePath();
                            String recordDate = record.getMRecordDate();
                            UUID uuid = UUID.randomUUID();

                            // Worked path: the record date's DATE_SEPARATOR characters become "/".
                            // With examId "E1" and a new UUID U, targetPath is MIRHYTHM_ROOT_PATH
                            // + "/" + the date path + "/E1/U". The copies get the .dat, .inf and
                            // .evt extensions on that base.
                            String targetFolder = ConstValue
                                    .MIRHYTHM_ROOT_PATH + "/" + recordDate.replace(ConstValue.DATE_SEPARATOR, "/");
                            String filePath = "/" + examId + "/" + uuid;

                            String targetPath = targetFolder + filePath;

                            /** Record Dir */
                            String recordDir = record.getMFileAbsolutePath()
                                    .split("RKeXECG.dat")[0];
                            /** dat */
                            String path = targetPath +
                                    ConstValue.FILE_TYPE_DAT;
                            // The .dat copy happens first. An exception anywhere in this block
                            // makes the filter return false and drops the name, so the FTP lookup
                            // never runs.
                            FileUtil.copyFile(fileAbsolutePath, path);

                            /** inf */
                            String infFilePath = recordDir + ConstValue
                                    .SP_INF_FILENAME;
                            File infFile = new File(infFilePath);
                            /** 如果文件不存在则创建 */
                            if (!infFile.exists() || infFile.length() == 0) {
                                if (infFile.length() == 0)
                                    infFile.delete();
                                writeInfToFile(targetPath, record);
                            } else {
                                FileUtil.copyFile(infFilePath, targetPath + ConstValue
                                        .FILE_TYPE_INF);
                            }

                            /** evt */
                            String evtFilePath = recordDir + ConstValue
                                    .SP_EVT_FILENAME;
                            File evtFile = new File(evtFilePath);
                            if (evtFile.exists()) {
                                FileUtil.copyFile(evtFilePath, targetPath + ConstValue
                                        .FILE_TYPE_EVT);
                            }

                            String guid = uuid.toString();
                            // The record now points at the copy. Its file name and WS GUID both
                            // come from the UUID, and the auto and manual PDF paths are set next
                            // to the copied .dat with their own extensions.
                            record.setMFileName(uuid.toString()
                                    + ConstValue.FILE_TYPE_DAT);
                            record.setMWsRecordGuid(guid);
                            /** don't set ws record guid by file name */
                            record.setMFileAbsolutePath(path);
                            record.setMAutoPDFPath(targetPath + ConstValue
                                    .FILE_TYPE_AUTO_PDF);
                            record.setMMaunPDFPath(targetPath + ConstValue
                                    .FILE_TYPE_PDF);
                            record.setMDatPath(path);
                            // The record is saved here, before the FTP lookup, so the new paths
                            // are kept even if that lookup fails.
                            mDBManager.update(record);

                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                        return true;
                    }
                })
                .filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        return s != null;
                    }
                })
                .map(new Func1<String, String>() {
                    @Override
                    public String call(String s) {
                        /** get ftp position from getFtpAndTimeLimit method */
                        try {
                            // The FTP details are fetched for the patient name, with type 1 or 2
                            // from isRegister. A failed code or an exception posts
                            // HANDLER_WS_DATAFILE_EXIST_OPERATOR_FAIL and ends the chain through
                            // the null filter.
                            String response = getFtpAndTimeLimit(s, isRegister);
                            int code = getCode(response);
                            LogUtil.print("LogUtil-wsoperate-getFtpAndTimeLimit", response);
                            if (code == ConstValue.WS_OPERATOR_SUCCESS)
                                return response;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_DATAFILE_EXIST_OPERATOR_FAIL);
                        return null;
                    }
                })
                .filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        return s != null;
                    }
                }).map(new Func1<String, WSResponseBean>() {
            @Override
            public WSResponseBean call(String s) {
                SoapXmlParser<
                        WSResponseBean> parse = new SoapXmlParser<>(WSResponseBean.class);
                try {
                    // mResponseBean is set before it is returned, so onCompleted below posts the
                    // same bean.
                    mResponseBean = parse.parseXMLToEntity(s).get(0);
                    /** 0: FTP获取成功 */
                    return mResponseBean;
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_DATAFILE_EXIST_OPERATOR_FAIL);
                }
                return null;
            }
        }).subscribe(new Subscriber<WSResponseBean>() {
            @Override
            public void onCompleted() {
                Message message = mHandler.obtainMessage();
                message.what = ConstValue.HANDLER_WS_UPLOAD_DATAFILE_BE_READY;
                message.obj = mResponseBean;
                mHandler.sendMessage(message);
            }

            @Override
            public void onError(Throwable e) {
                // As in the two-argument overload: a file already on the server saves the uploaded
                // flag and sends 909, any other error sends 908.
                if (e instanceof FileAlreadyExistException) {
                    mDBManager.update(record);
                }
                mHandler.sendEmptyMessage(e instanceof FileAlreadyExistException ? ConstValue.HANDLER_WS_DATAFILE_ALREADY_EXIST : ConstValue.HANDLER_WS_DATAFILE_EXIST_OPERATOR_FAIL);
                e.printStackTrace();
            }

            @Override
            public void onNext(WSResponseBean wsResponseBean) {
                // A reply that failed to parse has already sent 908 and comes here as null.
                if (wsResponseBean != null)
                    onCompleted();
            }
        });
    }

    /**
     * Like the three-argument overload, but leaves the record's files where they are unless the
     * server's FTP path for the record's exam id differs from the local one. In that case the
     * .dat, .inf and .evt files are copied to MIRHYTHM_ROOT_PATH plus that server path. The record
     * is saved in onNext, and HANDLER_WS_UPLOAD_DATAFILE_BE_READY is posted with mResponseBean.
     */
    public void prepareUploadFileRX(final MirhythmRecord record, final boolean
            isRegister) {
        Observable.create(new Observable.OnSubscribe<MirhythmRecord>() {

            @Override
            public void call(Subscriber<? super MirhythmRecord> subscriber) {
                if (!subscriber.isUnsubscribed()) {
                    try {
                        String response = isDataFileExist(record);

                        /** 0: 文件已存在; 1: key错误; 2: 未知错误;
                         * 其他: 文件不存在, 继续上传 */
                        int code = getCode(response);
                        if (code == ConstValue.WS_OPERATOR_SUCCESS) {
                            // setIsUploaded(true) is saved by the database update in onError.
                            record.setIsUploaded(true);
                            subscriber.onError(new FileAlreadyExistException());
                        } else if (ConstValue.WS_OPERATOR_KEY_FAIL == code) {
                            subscriber.onError(new KeyException());
                        } else if (ConstValue.WS_OPERATOR_UNKNOWN_FAIL == code) {
                            subscriber.onError(new UnknownWebException());
                        } else {
                            record.setIsUploaded(false);
                            subscriber.onNext(record);
                        }
                    } catch (Exception e) {
                        subscriber.onError(e);
                    }
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .map(new Func1<MirhythmRecord, String>() {
                    @Override
                    public String call(MirhythmRecord record) {
                        // Only the patient name continues; a null name is dropped by the filter
                        // below without any message.
                        return record.getMPatientName();
                    }
                })
                .filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        return s != null;
                    }
                })
                .map(new Func1<String, String>() {
                    @Override
                    public String call(String s) {
                        /** get ftp position from getFtpAndTimeLimit method */
                        try {
                            String response = getFtpAndTimeLimit(s, isRegister);
                            if (getCode(response) == ConstValue.WS_OPERATOR_SUCCESS)
                                return response;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_DATAFILE_EXIST_OPERATOR_FAIL);
                        return null;
                    }
                })
                .filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        return s != null;
                    }
                }).map(new Func1<String, String>() {
            @Override
            public String call(String s) {
                SoapXmlParser<
                        WSResponseBean> parse = new SoapXmlParser<>(WSResponseBean.class);
                try {
                    // mResponseBean is stored before the path lookup, so it stays set even when
                    // that lookup fails and the failure message is posted.
                    mResponseBean = parse.parseXMLToEntity(s).get(0);
                    /** 0: FTP获取成功 */
                    String response = getFtpFilePathByExamid(record.getMExamId());
                    if (getCode(response) == ConstValue.WS_OPERATOR_SUCCESS) {
                        // The server's path for the exam, taken from the <msg> text of
                        // get_ftp_filepath_by_examid, is what the next step compares with the
                        // local name.
                        return StringUtil.getMiddle(response, "<msg>", "</msg>");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_DATAFILE_EXIST_OPERATOR_FAIL);
                return null;
            }
        })
                .filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        return s != null;
                    }
                })
                .map(new Func1<String, MirhythmRecord>() {
                    @Override
                    public MirhythmRecord call(String s) {
                        String absolutePath = record
                                .getMFileAbsolutePath();

                        // localName is the absolute path with MIRHYTHM_ROOT_PATH cut from the
                        // front and the .dat extension cut from the end. For example,
                        // MIRHYTHM_ROOT_PATH + "/a/b/G.dat" gives "/a/b/G". This holds only when
                        // the path starts with the root and contains the .dat extension.
                        String localName = absolutePath.substring(ConstValue
                                .MIRHYTHM_ROOT_PATH.length(), absolutePath
                                .lastIndexOf(ConstValue.FILE_TYPE_DAT));
                        // Equal paths mean the file is already where the server expects it, so the
                        // record is passed on unchanged.
                        if (!s.equals(localName)) {
                            String path = ConstValue
                                    .MIRHYTHM_ROOT_PATH + s;
                            // fullPath is the record's directory including its trailing separator,
                            // where the .inf and .evt files are looked up by their fixed names.
                            String fullPath = absolutePath.substring(0,
                                    absolutePath.lastIndexOf(File.separator) + 1);
                            /** dat */
                            String filePath = path + ConstValue.FILE_TYPE_DAT;
                            FileUtil.copyFile(absolutePath, filePath);

                            /** inf */
                            String infFilePath = fullPath + ConstValue
                                    .SP_INF_FILENAME;
                            File infFile = new File(infFilePath);
                            /** 如果文件不存在则创建 */
                            if (!infFile.exists() || infFile.length() == 0) {
                                if (infFile.length() == 0)
                                    infFile.delete();
                                writeInfToFile(path, record);
                            } else {
                                FileUtil.copyFile(infFilePath, path + ConstValue
                                        .FILE_TYPE_INF);
                            }

                            /** evt */
                            String evtFilePath = fullPath + ConstValue
                                    .SP_EVT_FILENAME;
                            if (new File(evtFilePath).exists())
                                FileUtil.copyFile(evtFilePath, path + ConstValue.FILE_TYPE_EVT);

                            // The GUID is the last segment of the server path; for example
                            // "/a/b/G2" gives "G2". It becomes both the .dat file name and the WS
                            // record GUID. This overload does not change the PDF paths.
                            String guid = s.substring(s.lastIndexOf
                                    (File.separator) + 1);
                            record.setMFileName(guid + ConstValue
                                    .FILE_TYPE_DAT);
                            record.setMWsRecordGuid(guid);
                            /** don't set ws record guid by file name */
                            record.setMFileAbsolutePath(filePath);
                            record.setMDatPath(filePath);
                            LogUtil.print("LogUtil-wsoperate-FileAbsolutePath", filePath);
                        }
                        return record;
                    }
                }).subscribe(new Subscriber<MirhythmRecord>() {
            @Override
            public void onCompleted() {
                Message message = mHandler.obtainMessage();
                message.what = ConstValue.HANDLER_WS_UPLOAD_DATAFILE_BE_READY;
                message.obj = mResponseBean;

                mHandler.sendMessage(message);
            }

            @Override
            public void onError(Throwable e) {
                if (e instanceof FileAlreadyExistException) {
                    /** 文件存在，重新保存记录信息 */
                    mDBManager.update(record);
                    mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_DATAFILE_ALREADY_EXIST);
                } else
                    mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_DATAFILE_EXIST_OPERATOR_FAIL);
                e.printStackTrace();
            }

            @Override
            public void onNext(MirhythmRecord mirhythmRecord) {
                /** 保存更新后的记录 */
                mDBManager.update(record);
                onCompleted();
            }
        });
    }

    /** 获取上传文件列表 */
    private LinkedList<File> getUploadFiles(List<String> caseSegment) {
        // Builds the ordered upload list. Each entry of caseSegment is a segment's path without
        // extension, and MyFilter searches that path's directory for the segment's files.
        LinkedList<File> files = new LinkedList<File>();

        for (String path : caseSegment) {
            // For ".../dir/SEG", parent is ".../dir/" and fileName is "SEG".
            String parent = path.substring(0, path.lastIndexOf(File
                    .separator) + 1);
            String fileName = path.substring(path.lastIndexOf(File.separator) +
                    1, path.length());
            File parentFile = new File(parent);
            File[] matches = null;
            // A missing directory leaves matches null, so that segment adds nothing to the upload
            // list.
            if (parentFile.exists()) {
                matches = parentFile.listFiles(new MyFilter(fileName));
                Arrays.sort(matches);
            }

            // The files are sorted by name (File.listFiles gives no order), so .dat comes before
            // .evt and .inf, and the two paired files are then put in order here: an
            // .atr or .inf match goes first and the other file second. A third match, if there is
            // one, goes last. A segment with a lone match (a .dat without its .atr) is left out,
            // as the files go up in pairs.
            if (matches != null && matches.length > 1) {
                /** atr/inf 文件排在前面 */
                String firstName = matches[0].getName();
                if (firstName.endsWith(ConstValue.FILE_TYPE_ATR) || firstName.endsWith
                        (ConstValue.FILE_TYPE_INF)) {
                    files.add(matches[0]);
                    files.add(matches[1]);

                } else {
                    files.add(matches[1]);
                    files.add(matches[0]);
                }

                // With four or more matches only the first two are added, because the third is
                // added only when there are exactly three.
                if (matches.length == 3)
                    files.add(matches[2]);
            }
        }
        return files;
    }

    /**
     * Uploads the files gathered by getUploadFiles over a new FTPConnection built from bean. Each
     * progress callback becomes a Handler message with the target file as obj. This method does no
     * thread switching of its own, so the connection and the upload start on the calling thread.
     */
    public void uploadFiles(List<String> listCase, FtpInfosBean bean) throws
            IOException {
        try {
            // The new connection replaces mFTPConnection, so a later cancelFTPConnection closes
            // this one.
            mFTPConnection = new FTPConnection(bean);
            mFTPConnection.uploadMultiFile(getUploadFiles(listCase), new FTPConnection.UploadProgressListener() {

                @Override
                public void onUploadProgress(String currentStep, long totalSize,
                                             File targetFile) {
                    Message message = mHandler.obtainMessage();
                    message.obj = targetFile;

                    int type;
                    // The step text from FTPConnection is first mapped to a type: the first listed
                    // string gives 2, the second 0, the third 1, the fourth 3, and any other text
                    // -1. Matching is by exact string, so these literals must equal the texts
                    // FTPConnection passes.
                    switch (currentStep) {
                        case "ftp\u6587\u4ef6\u4e0a\u4f20\u5931\u8d25":
                            type = 2;
                            break;
                        case "ftp\u6587\u4ef6\u4e0a\u4f20\u6210\u529f":
                            type = 0;
                            break;
                        case "ftp\u6587\u4ef6\u6b63\u5728\u4e0a\u4f20":
                            type = 1;
                            break;
                        case "\u6240\u6709\u6587\u4ef6\u4e0a\u4f20\u7ed3\u675f":
                            type = 3;
                            break;
                        default:
                            type = -1;
                            break;
                    }

                    // Type -1 sets no what, so that message goes out with the what value
                    // obtainMessage gave it.
                    switch (type) {
                        case 0:
                            message.what = ConstValue.HANDLER_FTP_UPLOAD_SUCCESS;
                            break;
                        case 1:
                            message.what = ConstValue.HANDLER_FTP_OPERATOR_ING;
                            // For progress, arg1 is the target file's length and arg2 is the total
                            // size. Both are narrowed to int, so a size of 3,000,000,000 bytes
                            // would wrap to a negative number.
                            message.arg1 = (int) targetFile.length();
                            message.arg2 = (int) totalSize;
                            break;
                        case 2:
                            message.what = ConstValue.HANDLER_FTP_UPLOAD_FAIL;
                            break;
                        case 3:
                            message.what = ConstValue.HANDLER_FTP_UPLOAD_FINISH;
                            break;
                    }
                    // Every callback sends exactly one message, including for an unrecognised
                    // step.
                    mHandler.sendMessage(message);
                }
            });
        } catch (Exception e) {
            // Any failure while connecting or uploading is reported as a failed upload (905).
            e.printStackTrace();
            mHandler.sendEmptyMessage(ConstValue.HANDLER_FTP_UPLOAD_FAIL);
        }
    }

    /**
     * Finds the report file for the record's WS GUID and prepares its download. It uses the manual
     * report name (<filename>) when reportType is ConstValue.REPORT_TYPE_MAUNAL, and the auto
     * report name (<filenameauto>) otherwise. The local PDF path is set to MIRHYTHM_ROOT_PATH plus
     * that name and saved. Then mResponseBean, fetched now only if still null, gets the name as
     * its msg and is posted with HANDLER_WS_DOWNLOAD_FILE_BE_READY.
     */
    public void prepareDownloadFileRX(final MirhythmRecord
                                              record, final boolean
                                              isRegister, final int reportType) {
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                if (!subscriber.isUnsubscribed()) {
                    try {
                        String response = getDownloadFilePaths(record
                                .getMWsRecordGuid());
                        int code = getCode(response);
                        if (code == ConstValue.WS_OPERATOR_SUCCESS) {
                            subscriber.onNext(response);
                        } else {
                            // Key and unknown failures post HANDLER_WS_DOWNLOAD_OPERATOR_FAIL. Any
                            // other non-success code is sent as a null error, which onError below
                            // reports as HANDLER_WS_DOWNLOAD_NO_FILE.
                            if (ConstValue.WS_OPERATOR_KEY_FAIL == code)
                                subscriber.onError(new KeyException());
                            else if (ConstValue.WS_OPERATOR_UNKNOWN_FAIL == code)
                                subscriber.onError(new UnknownWebException());
                            else
                                subscriber.onError(null);
                        }
                    } catch (Exception e) {
                        subscriber.onError(e);
                    }
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .map(new Func1<String, String>() {
                    @Override
                    public String call(String response) {
                        /** 预先下载 */
                        if(reportType==ConstValue.REPORT_TYPE_MAUNAL){
                            String fileName = StringUtil.getMiddle
                                    (response, "<filename>", "</filename>");
                            // For example, a <filename> of "/r/x.pdf" gives a local path of
                            // MIRHYTHM_ROOT_PATH + "/r/x.pdf". The record is saved before the FTP
                            // details are checked.
                            record.setMMaunPDFPath(ConstValue.MIRHYTHM_ROOT_PATH + fileName);
                            mDBManager.update(record);
                            return fileName;
                        }else {
                            String fileName = StringUtil.getMiddle
                                    (response, "<filenameauto>", "</filenameauto>");
                            record.setMAutoPDFPath(ConstValue.MIRHYTHM_ROOT_PATH + fileName);
                            mDBManager.update(record);
                            return fileName;
                        }
                    }
                })
                .map(new Func1<String, String>() {
                    @Override
                    public String call(String s) {
                        // A non-null mResponseBean from an earlier call on this instance is reused
                        // as it is, with no new FTP request. Only when it is null are the details
                        // fetched for the record's patient name.
                        if (mResponseBean == null) {
                            try {
                                String response = getFtpAndTimeLimit
                                        (record.getMPatientName(),
                                                isRegister);
                                if (getCode(response) == ConstValue.WS_OPERATOR_SUCCESS) {
                                    /** 更新 */
                                    SoapXmlParser<
                                            WSResponseBean> parse = new SoapXmlParser<>
                                            (WSResponseBean.class);

                                    mResponseBean = parse.parseXMLToEntity(response).get(0);
                                    return s;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_DOWNLOAD_OPERATOR_FAIL);
                            return null;
                        } else return s;
                    }
                })
                .filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        return s != null;
                    }
                }).subscribe(new Subscriber<String>() {
            @Override
            public void onCompleted() {
                Message message = mHandler.obtainMessage();
                message.what = ConstValue.HANDLER_WS_DOWNLOAD_FILE_BE_READY;
                message.obj = mResponseBean;
                mHandler.sendMessage(message);
            }

            @Override
            public void onError(Throwable e) {
                if (e == null) {
                    mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_DOWNLOAD_NO_FILE);
                } else
                    mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_DOWNLOAD_OPERATOR_FAIL);
            }

            @Override
            public void onNext(String s) {
                // setMsg changes the shared bean itself, so the file name stays in mResponseBean
                // for later calls that reuse it.
                mResponseBean.setMsg(s);
                onCompleted();
            }
        });
    }

    /** 预览报告前获取报告路径 */
    public void prepareDownloadFileRXFirst(final MirhythmRecord
                                                   record, final boolean
                                                   isRegister) {
        // Same flow as prepareDownloadFileRX, but the reply decides which report is used. If it
        // contains a <filename> tag, the record is marked diagnosed and the manual report path is
        // used; otherwise the <filenameauto> one is used.
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                if (!subscriber.isUnsubscribed()) {
                    try {
                        String response = getDownloadFilePaths(record
                                .getMWsRecordGuid());
                        int code = getCode(response);
                        if (code == ConstValue.WS_OPERATOR_SUCCESS) {
                            subscriber.onNext(response);
                        } else {
                            if (ConstValue.WS_OPERATOR_KEY_FAIL == code)
                                subscriber.onError(new KeyException());
                            else if (ConstValue.WS_OPERATOR_UNKNOWN_FAIL == code)
                                subscriber.onError(new UnknownWebException());
                            else
                                subscriber.onError(null);
                        }
                    } catch (Exception e) {
                        subscriber.onError(e);
                    }
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .map(new Func1<String, String>() {
                    @Override
                    public String call(String response) {
                        /** 预先下载 */
                        if (response.contains("<filename>")) {
                            // The diagnosed flag is saved together with the manual PDF path by the
                            // update just below.
                            record.setIsDiagnosed(true);
                            String fileName = StringUtil.getMiddle
                                    (response, "<filename>", "</filename>");
                            record.setMMaunPDFPath(ConstValue
                                    .MIRHYTHM_ROOT_PATH + fileName);
                            mDBManager.update(record);
                            return fileName;
                        } else {
                            String fileName = StringUtil.getMiddle
                                    (response, "<filenameauto>",
                                            "</filenameauto>");
                            record.setMAutoPDFPath(ConstValue
                                    .MIRHYTHM_ROOT_PATH + fileName);
                            mDBManager.update(record);
                            return fileName;
                        }
                    }
                })
                .map(new Func1<String, String>() {
                    @Override
                    public String call(String s) {
                        // As in prepareDownloadFileRX, FTP details are fetched only when no bean
                        // is stored yet.
                        if (mResponseBean == null) {
                            try {
                                String response = getFtpAndTimeLimit
                                        (record.getMPatientName(),
                                                isRegister);
                                if (getCode(response) == ConstValue.WS_OPERATOR_SUCCESS) {
                                    /** 更新 */
                                    SoapXmlParser<
                                            WSResponseBean> parse = new SoapXmlParser<>
                                            (WSResponseBean.class);

                                    mResponseBean = parse.parseXMLToEntity(response).get(0);
                                    return s;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_DOWNLOAD_OPERATOR_FAIL);
                            return null;
                        } else return s;
                    }
                })
                .filter(new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String s) {
                        return s != null;
                    }
                }).subscribe(new Subscriber<String>() {
            @Override
            public void onCompleted() {
                Message message = mHandler.obtainMessage();
                message.what = ConstValue.HANDLER_WS_DOWNLOAD_FILE_BE_READY;
                message.obj = mResponseBean;
                mHandler.sendMessage(message);
            }

            @Override
            public void onError(Throwable e) {
                // A null error stands for a non-success code other than the key and unknown
                // failures.
                if (e == null) {
                    mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_DOWNLOAD_NO_FILE);
                } else
                    mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_DOWNLOAD_OPERATOR_FAIL);
            }

            @Override
            public void onNext(String s) {
                mResponseBean.setMsg(s);
                onCompleted();
            }
        });
    }

    /**
     * Downloads one server file over a new FTPConnection into the matching directory under
     * MIRHYTHM_ROOT_PATH, posting each progress step with the local file path as obj. For example,
     * a path "/r/s/x.pdf" is saved in MIRHYTHM_ROOT_PATH + "/r/s/" under the name "x.pdf". It runs
     * on the caller's thread, and exceptions from the connection pass to the caller.
     */
    public void downloadFile(final String path, FtpInfosBean bean) throws
            Exception {
        final String filePath = ConstValue.MIRHYTHM_ROOT_PATH +
                path.substring(0, path.lastIndexOf
                        (File.separator) + 1);
        final String fileName = path
                .substring(path.lastIndexOf(File.separator) + 1);

        /** create a new ftp connection */
        mFTPConnection = new FTPConnection(bean);
        // Replacing mFTPConnection just above means cancelFTPConnection closes this download's
        // connection.
        mFTPConnection.downloadSingleFile(path, filePath, fileName, new FTPConnection.DownLoadProgressListener() {
            @Override
            public void onDownLoadProgress(String currentStep, long downProcess,
                                           long totalSize) {
                Message message = mHandler.obtainMessage();
                message.obj = filePath + fileName;

                int type;
                // As in uploadFiles, the step text is matched exactly: the first listed string
                // gives type 2, the second 0, the third 1, the fourth 3, which posts
                // HANDLER_FTP_CONNECT_FAIL, and any other text -1.
                switch (currentStep) {
                    case "ftp\u6587\u4ef6\u4e0b\u8f7d\u5931\u8d25":
                        type = 2;
                        break;
                    case "ftp\u6587\u4ef6\u4e0b\u8f7d\u6210\u529f":
                        type = 0;
                        break;
                    case "ftp\u6587\u4ef6\u6b63\u5728\u4e0b\u8f7d":
                        type = 1;
                        break;
                    case "ftp\u8fde\u63a5\u5931\u8d25":
                        type = 3;
                        break;
                    default:
                        type = -1;
                        break;
                }

                switch (type) {
                    case 0:
                        message.what = ConstValue.HANDLER_FTP_DOWNLOAD_SUCCESS;
                        break;
                    case 1:
                        message.what = ConstValue.HANDLER_FTP_OPERATOR_ING;
                        // Here arg1 is the total size and arg2 the bytes downloaded so far, the
                        // reverse of the order uploadFiles uses for its two sizes. Both are
                        // narrowed to int.
                        message.arg1 = (int) totalSize;
                        message.arg2 = (int) downProcess;
                        break;
                    case 2:
                        message.what = ConstValue.HANDLER_FTP_DOWNLOAD_FAIL;
                        break;
                    case 3:
                        message.what = ConstValue.HANDLER_FTP_CONNECT_FAIL;
                        break;
                }
                mHandler.sendMessage(message);

            }
        });
    }

    /**
     * Closes the connection last opened by uploadFiles or downloadFile. It must be called only
     * after one of them has run, because mFTPConnection is null before that.
     */
    public void cancelFTPConnection() throws IOException {
        mFTPConnection.closeConnect();
    }

    /**
     * 下载服务器所存储的FileRecords
     */
    public void downloadRecordsRX() {
        // Downloads the server's record list for the logged-in user with empty date bounds and
        // inserts every record not found locally by WS GUID and patient name. It posts
        // HANDLER_WS_DOWNRECORDS_OPERATOR_SUCCESS when done. A reply code that is not success, key
        // failure or unknown failure maps to NoUsersException, which onError also reports as
        // success.
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                if (!subscriber.isUnsubscribed()) {
                    try {
                        String response = downloadRecords();
                        int code = getCode(response);
                        if (code == ConstValue.WS_OPERATOR_SUCCESS) {
                            subscriber.onNext(response);
                            subscriber.onCompleted();
                        } else {
                            if (ConstValue.WS_OPERATOR_KEY_FAIL == code)
                                subscriber.onError(new KeyException());
                            else if (ConstValue.WS_OPERATOR_UNKNOWN_FAIL == code)
                                subscriber.onError(new UnknownWebException());
                            else
                                subscriber.onError(new NoUsersException());
                        }
                    } catch (Exception e) {
                        subscriber.onError(e);
                    }
                }
            }
        }).subscribeOn(Schedulers.io())
                .map(new Func1<String, List<RecordBean>>() {
                    @Override
                    public List<RecordBean> call(String s) {
                        SoapXmlParser<RecordBean> parse = new
                                SoapXmlParser<>(RecordBean.class);
                        try {
                            return parse
                                    .parseXMLToEntrys(s);
                        } catch (Exception e) {
                            e.printStackTrace();
                            mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_DOWNRECORDS_OPERATOR_FAIL);
                            return null;
                        }
                    }
                })
                .filter(new Func1<List<RecordBean>, Boolean>() {
                    @Override
                    public Boolean call(List<RecordBean> recordBeenList) {
                        return recordBeenList != null;
                    }
                })
                .flatMap(new Func1<List<RecordBean>, Observable<? extends
                        RecordBean>>() {
                    @Override
                    public Observable<? extends RecordBean> call
                            (List<RecordBean> recordBeen) {
                        return Observable.from(recordBeen);
                    }
                })
                .map(new Func1<RecordBean, MirhythmRecord>() {
                    @Override
                    public MirhythmRecord call(RecordBean recordBean) {
                        return recordBean.getRecord();
                    }
                })
                .filter(new Func1<MirhythmRecord, Boolean>() {
                    @Override
                    public Boolean call(MirhythmRecord mirhythmRecord) {
                        // Beans whose getRecord returns null are skipped, so onNext always gets a
                        // record.
                        return mirhythmRecord != null;
                    }
                }).subscribe(new Subscriber<MirhythmRecord>() {
            @Override
            public void onCompleted() {
                mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_DOWNRECORDS_OPERATOR_SUCCESS);
            }

            @Override
            public void onError(Throwable e) {
                if (e instanceof NoUsersException) {
                    mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_DOWNRECORDS_OPERATOR_SUCCESS);
                } else
                    mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_DOWNRECORDS_OPERATOR_FAIL);
                e.printStackTrace();
            }

            @Override
            public void onNext(MirhythmRecord mirhythmRecord) {
                // Records are matched on WS GUID plus patient name, and a matching local record is
                // left unchanged.
                MirhythmRecord dbRecord = mDBManager
                        .queryRecord(mirhythmRecord.getMWsRecordGuid(),
                                mirhythmRecord.getMPatientName());
                /** 本地不存在则插入 */
                if (dbRecord == null) {
                    // Clearing the id lets the local database assign a new key instead of using
                    // the id from the server bean.
                    mirhythmRecord.setId(null);
                    mDBManager.insert(mirhythmRecord);
                }
            }
        });

    }

    /** 获取监护信息 */
    public void getCustodyInfoRX(final String patientName, final String deviceId) {

        // Requests the custody details for patientName and deviceId and, from an io thread, posts
        // the raw reply string as the obj of HANDLER_WS_SUCCESS_CUSTODY_INFO. A non-success code
        // or an exception posts HANDLER_WS_FAIL_CUSTODY_INFO. The source never completes, so the
        // empty onCompleted is never reached.
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    String response = getCustodyInfo(patientName, deviceId);
                    if (getCode(response) == ConstValue.WS_OPERATOR_SUCCESS)
                        subscriber.onNext(response);
                    else
                        subscriber.onError(new UnknownWebException());
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        mHandler.sendEmptyMessage(ConstValue.HANDLER_WS_FAIL_CUSTODY_INFO);
                    }

                    @Override
                    public void onNext(String response) {
                        Message message = mHandler.obtainMessage();
                        message.what = ConstValue.HANDLER_WS_SUCCESS_CUSTODY_INFO;
                        message.obj = response;
                        mHandler.sendMessage(message);
                    }
                });
    }

    /**
     * 说明：上传文件信息
     */
    public void saveFileInfo(final String mExamId, final String filePath) throws
            Exception {
        // Reports the finished file to the server on a new plain Thread. The record is the one
        // whose id is in FragmentHistoryPage.mCurrentOperatorRecordId, and its .dat size is read
        // from the record's own path. filePath is sent relative to MIRHYTHM_ROOT_PATH. Success
        // posts HANDLER_WS_CANCEL_OPERATOR_SUCCESS with filePath as obj; a failed code posts
        // HANDLER_WS_CANCEL_OPERATOR_FAIL with the server's <msg> text.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MirhythmRecord record = mDBManager
                            .queryRecord(Long.valueOf(FragmentHistoryPage.mCurrentOperatorRecordId));
                    // String.split takes a regular expression, so the root path is used as a
                    // pattern; for example, MIRHYTHM_ROOT_PATH + "/a/b.dat" gives "/a/b.dat". A
                    // filePath without the root has no element 1, and the resulting exception
                    // posts the failure message with no obj.
                    String relativePath = filePath.split(ConstValue
                            .MIRHYTHM_ROOT_PATH)[1];
                    File file = new File(record.getMFileAbsolutePath());
                    // A missing file leaves the size at 0, and the server receives "0" as datLen.
                    long fileSize = 0;
                    if (file.exists())
                        fileSize = file.length();

                    WSDaoImp accountDaoImp = new AccountDaoImp(mContext);
                    Map<String, String> params = new LinkedHashMap<>();
                    String key = RSAHelper.encryptData(DateTools.getNow
                            (DateTools.mDateTimeFormat1));
                    params.put("key", key);
                    params.put("examID", mExamId);
                    params.put("examDoctor", PreferenceUtil.getInstance()
                            .getLoginName());
                    params.put("examtime", record.getMTimePassed());
                    params.put("datLen", String.valueOf(fileSize));
                    params.put("filepath", relativePath);

                    String response = (String) accountDaoImp
                            .exceute(params, "save_files_info");
                    if (getCode(response) == ConstValue.WS_OPERATOR_SUCCESS) {
                        Message message = mHandler.obtainMessage();
                        message.what = ConstValue.HANDLER_WS_CANCEL_OPERATOR_SUCCESS;
                        message.obj = filePath;
                        mHandler.sendMessage(message);
                    } else {
                        String msg = StringUtil.getMiddle
                                (response, "<msg>", "</msg>");
                        Message message = mHandler.obtainMessage();
                        message.what = ConstValue.HANDLER_WS_CANCEL_OPERATOR_FAIL;
                        message.obj = msg;
                        mHandler.sendMessage(message);
                    }
                } catch (Exception e) {
                    Message message = mHandler.obtainMessage();
                    message.what = ConstValue.HANDLER_WS_CANCEL_OPERATOR_FAIL;
                    mHandler.sendMessage(message);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 说明：请求服务器自动生成PDF报告
     *
     * @param examID examId
     */
    public void createAutoPdf(final String examID) {
        // Asks the server to build the automatic PDF for examID from an io thread. No Handler
        // message is posted for any result, and exceptions only print their stack trace.
        Observable.just(mContext).subscribeOn(
                Schedulers.io()).subscribe(new Action1<Context>() {
            @Override
            public void call(Context context) {
                String response;
                try {
                    WSDaoImp recordDaoImp = new RecordDaoImp(mContext);
                    Map<String, String> params = new LinkedHashMap<>();
                    String encryKey = RSAHelper.encryptData(DateTools.getNow(DateTools.mDateTimeFormat1));
                    params.put("key", encryKey);
                    params.put("examID", examID);

                    response = (String) recordDaoImp.exceute(params, "create_auto_pdf");
                    getCode(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 向本地文件中保存INF文件信息
     *
     * @param path path
     * @param rc record
     */
    private void writeInfToFile(String path, MirhythmRecord rc) {
        /** time passed */
        ConstValue.INF_VALUE[17] = DateAndTimeUtil.secToTime(ConstValue
                .CURRENT_COUNTS / ConstValue.SAMPLE_RATES);
        /** date */
        ConstValue.INF_VALUE[13] = rc.getMRecordDate();
        /** time */
        ConstValue.INF_VALUE[14] = rc.getMRecordTime();
        // Fills three slots of the static ConstValue.INF_VALUE array (the elapsed time computed
        // from CURRENT_COUNTS divided by SAMPLE_RATES, and the record's date and time), then
        // writes the file at path plus the .inf extension. The array is shared static state, so
        // the other slots keep whatever values were last stored there, and these three stay
        // changed after the call.
        FileUtil.writeInfFile2(path + ConstValue.FILE_TYPE_INF);
    }

    /** 提交监护 */
    private String submitCustody(final String patientName, boolean isRegister,
                                 String custodyType,
                                 String deviceId, String realDeviceId) throws
            Exception {

        // Builds the custody request: type "1" with realDeviceId when isRegister is true and that
        // id is non-empty, otherwise type "2" with deviceId. The two fee fields are fixed to "1",
        // and timeLimit is DateTools.getNext5Day applied to the current date and formatted by
        // DateTools.getDate.
        WSDaoImp accountDaoImp = new AccountDaoImp(mContext);
        Map<String, String> params = new LinkedHashMap<String, String>();

        String encryKey = RSAHelper.encryptData(DateTools.getNow
                (DateTools.mDateTimeFormat1));
        params.put("key", encryKey);
        /** 如果这里不登陆则获取不到LOGIN NAME */
        params.put("userid", PreferenceUtil.getInstance().getLoginName());
        params.put("patientname", patientName);

        if (isRegister && !StringUtil.isEmpty(realDeviceId)) {
            /** 1: 在线 */
            params.put("type", "1");
            /**设备编号*/
            params.put("deviceid", realDeviceId);
        } else {
            /** 2: 召回 */
            params.put("type", "2");
            /**设备编号*/
            params.put("deviceid", deviceId);
        }

        params.put("feeStatus", "1");
        params.put("fee", "1");
        params.put("CustodyType", custodyType);
        params.put("timeLimit",
                DateTools.getDate(DateTools.getNext5Day(new Date())));

        return (String) accountDaoImp.exceute(params, "submit_custody_info");
    }

    /** 获得FTP在线或者召回的FTP信息， 同时返回监护码 */
    private String getFtpAndTimeLimit(String patient_name, boolean isRegister)
            throws Exception {
        // Calls "ftp_limit_got" for patient_name, with type "1" when isRegister is true and "2"
        // otherwise. Callers check the code with getCode and then parse the first entity into
        // mResponseBean.
        WSDaoImp accountDaoImp = new AccountDaoImp(mContext);


        Map<String, String> params = new LinkedHashMap<String, String>();
        String encryKey = RSAHelper.encryptData(DateTools.getNow
                (DateTools.mDateTimeFormat1));
        params.put("key", encryKey);
        params.put("userid", PreferenceUtil.getInstance().getLoginName());
        params.put("patientName", patient_name);
        if (isRegister)
            params.put("type", "1");
        else
            params.put("type", "2");

        return (String) accountDaoImp.exceute(params, "ftp_limit_got");
    }


    /** 同步用户 */
    private String uploadUser(User user, boolean isDelete) throws Exception {
        // Builds the user XML with setInfo, passing isDelete, and sends it to "sync_users". The
        // public uploadUser instead uses setInfo2 with false and the "sync_users_" operation.
        UserXMLInfo userXMLInfo = new UserXMLInfo();
        userXMLInfo.setInfo(user, isDelete);
        WSDaoImp userDaoImp = new UserDaoImp(mContext);


        Map<String, String> params = new LinkedHashMap<String, String>();
        String encryKey = RSAHelper.encryptData(DateTools.getNow
                (DateTools.mDateTimeFormat1));
        params.put("key", encryKey);

        /**
         * 使用UserInfoXML方式来传递信息
         */
        params.put("xml", userXMLInfo.getUserXML());

        return (String) userDaoImp.exceute(params, "sync_users");
    }

    /** 获取上传文件的FTP路径 */
    private String getFtpFilePathByExamid(String examID) throws Exception {
        // Calls "get_ftp_filepath_by_examid" for examID; callers take the reply's <msg> text as
        // the server path.
        WSDaoImp accountDaoImp = new AccountDaoImp(mContext);
        Map<String, String> params = new LinkedHashMap<String, String>();
        String encryKey = RSAHelper.encryptData(DateTools.getNow
                (DateTools.mDateTimeFormat1));
        params.put("key", encryKey);
        params.put("examid", examID);
        return (String) accountDaoImp.exceute(params, "get_ftp_filepath_by_examid");
    }

    /** 取消监护 */
    private String cancelCustodyByExamid(String examID, String fileName, String timepass) throws Exception {
        WSDaoImp accountDaoImp = new AccountDaoImp(mContext);
        Map<String, String> params = new LinkedHashMap<String, String>();
        String encryKey = RSAHelper.encryptData(DateTools.getNow
                (DateTools.mDateTimeFormat1));
        params.put("key", encryKey);
        params.put("examid", examID);

        // The .atr file is found by replacing the .dat ending of fileName with FILE_TYPE_ATR; for
        // example "/d/S.dat" becomes "/d/S" plus the .atr extension.
        String path = fileName.substring(0, fileName.length() - ConstValue
                .FILE_TYPE_DAT.length());
        File file = new File(path + ConstValue.FILE_TYPE_ATR);
        long atrLen = 0;
        if (file.exists())
            atrLen = file.length();
        // The atrLen parameter carries the timepass string passed in, not a file length. The .atr
        // size computed above is used only as the datLen fallback.
        params.put("atrLen", timepass);
        File datFile = new File(fileName);
        /** 如果dat文件存在则大小为文件大小， 否则为atr大小 */
        params.put("datLen", String.valueOf(datFile.exists()?datFile.length():atrLen));
        return (String) accountDaoImp.exceute(params, "cancel_custody_by_examid");
    }

    /** 发送数据上传信息 */
    private String uploadSegmentInfo(User user, String segFileName, String
            filePath, String mExamId) throws Exception {
        // Sends the segment's .atr and .dat names and their current lengths, with 0 for a missing
        // file, together with the login name, patient name and exam id. For example, segFileName
        // "S" is sent as "S" plus each extension, and filePath is the extension-less path the
        // lengths are read from.
        WSDaoImp accountDaoImp = new AccountDaoImp(mContext);
        Map params = new LinkedHashMap();
        String encryKey = RSAHelper.encryptData(DateTools.getNow
                (DateTools.mDateTimeFormat1));

        params.put("key", encryKey);
        /** 如果这里不登陆则获取不到该信息 */
        params.put("userid", PreferenceUtil.getInstance().getLoginName());
        params.put("patientname", user.getMPatientName());

        params.put("examid", mExamId);
        params.put("atr", segFileName + ConstValue.FILE_TYPE_ATR);
        params.put("dat", segFileName + ConstValue.FILE_TYPE_DAT);
        params.put("remark", "");

        File file = new File(filePath + ConstValue.FILE_TYPE_ATR);
        long atrLen = 0;
        if (file.exists())
            atrLen = file.length();
        params.put("atrLen", String.valueOf(atrLen));

        File datFile = new File(filePath + ConstValue.FILE_TYPE_DAT);
        long datLen = 0;
        if (datFile.exists())
            datLen = datFile.length();
        params.put("datLen", String.valueOf(datLen));

        return (String) accountDaoImp.exceute(params, "upload_segment_info");
    }

    /** 下载USER列表 */
    private String downloadUsers() throws Exception {
        // Calls "get_users" for the current login. patientname is null for the
        // LOGIN_TYPE_REGISTERS login type and the login code name otherwise, and type carries the
        // login type itself.
        WSDaoImp userDaoImp = new UserDaoImp(mContext);
        Map<String, String> params = new LinkedHashMap<>();

        String encryKey = RSAHelper.encryptData(DateTools.getNow
                (DateTools.mDateTimeFormat1));
        params.put("key", encryKey);
        params.put("userid", PreferenceUtil.getInstance().getLoginName());
        if (PreferenceUtil.getInstance().getLoginType().equals(ConstValue.LOGIN_TYPE_REGISTERS))
            /** 代表admin登陆 */
            params.put("patientname", null);
        else
            params.put("patientname", PreferenceUtil.getInstance()
                    .getLoginCodeName());
        params.put("type", PreferenceUtil.getInstance().getLoginType());

        return (String) userDaoImp.exceute(params, "get_users");
    }

    /** 检查数据文件是否存在 */
    private String isDataFileExist(MirhythmRecord record) throws Exception {
        // Calls "is_datafile_exist" with the record's file name stripped of its .dat extension, so
        // "G.dat" becomes "G". String.replace removes every occurrence, not only the last one.
        WSDaoImp recordDaoImp = new RecordDaoImp(mContext);
        Map<String, String> params = new LinkedHashMap<>();

        String encryKey = RSAHelper.encryptData(DateTools.getNow
                (DateTools.mDateTimeFormat1));
        params.put("key", encryKey);
        params.put("userid", PreferenceUtil.getInstance().getLoginName());
        params.put("patientName", record.getMPatientName());
        params.put("filename", record.getMFileName().replace(ConstValue
                .FILE_TYPE_DAT, ""));

        return (String) recordDaoImp.exceute(params, "is_datafile_exist");
    }

    /** 检索文件名 */
    private String getDownloadFilePaths(String guid) throws Exception {
        // Calls "get_download_file_paths" for the record with this WS GUID. The download preparers
        // read the <filename> or <filenameauto> tag from the reply.
        WSDaoImp recordDaoImp = new RecordDaoImp(mContext);
        Map<String, String> params = new LinkedHashMap<>();

        String encryKey = RSAHelper.encryptData(DateTools.getNow
                (DateTools.mDateTimeFormat1));
        params.put("key", encryKey);
        params.put("userid", PreferenceUtil.getInstance().getLoginName());
        params.put("fileguid", guid);
        return (String) recordDaoImp.exceute(params, "get_download_file_paths");
    }

    /** 下载RECORDS列表 */
    private String downloadRecords() throws Exception {
        // Calls "get_records" for the current login; dts and dte are sent as empty strings.
        WSDaoImp recordDaoImp = new RecordDaoImp(mContext);
        Map<String, String> params = new LinkedHashMap<>();


        String encryKey = RSAHelper.encryptData(DateTools.getNow
                (DateTools.mDateTimeFormat1));
        params.put("key", encryKey);
        params.put("userid", PreferenceUtil.getInstance().getLoginName());
        params.put("dts", "");
        params.put("dte", "");
        return (String) recordDaoImp.exceute(params, "get_records");
    }

    /** 获得监护码相关参数 */
    private String getCustodyInfo(String patientname, String deviceId) throws
            Exception {
        // Calls "get_custody_info" with the login type, the login name as id, and the patient name
        // and device id.
        WSDaoImp accountDaoImp = new AccountDaoImp(mContext);
        Map<String, String> params = new LinkedHashMap<>();

        String encryKey = RSAHelper.encryptData(DateTools.getNow
                (DateTools.mDateTimeFormat1));
        params.put("key", encryKey);
        params.put("loginType", PreferenceUtil.getInstance().getLoginType());
        params.put("id", PreferenceUtil.getInstance().getLoginName());
        params.put("patientname", patientname);
        params.put("deviceid", deviceId);
        return (String) accountDaoImp.exceute(params, "get_custody_info");
    }

    /** 获取备用的端口连接 */
    private String getSocketPort(String examid) throws Exception {
        // Calls "get_socket_port" for examid; getSocketPortRX reads the port from the reply's
        // <msg> text.
        WSDaoImp recordDaoImp = new RecordDaoImp(mContext);
        Map<String, String> params = new LinkedHashMap<>();

        String encryKey = RSAHelper.encryptData(DateTools.getNow
                (DateTools.mDateTimeFormat1));
        params.put("key", encryKey);
        params.put("examid", examid);

        return (String) recordDaoImp.exceute(params, "get_socket_port");
    }

    /** 释放备用的端口连接 */
    private String releasePort(String examid) throws Exception {
        // Calls "release_socket_port" for examid; cancelCustodyRX sends this before the cancel
        // request and stops if it fails.
        WSDaoImp recordDaoImp = new RecordDaoImp(mContext);
        Map<String, String> params = new LinkedHashMap<>();

        String encryKey = RSAHelper.encryptData(DateTools.getNow
                (DateTools.mDateTimeFormat1));
        params.put("key", encryKey);
        params.put("examid", examid);

        return (String) recordDaoImp.exceute(params, "release_socket_port");
    }

    // -----------------------PRIVATE ------------------------------
    private int getCode(String response) {
        // Reads the status from the reply's <code> tag: "<code>4</code>" gives 4, and an empty or
        // missing tag gives -1. A non-numeric tag throws NumberFormatException to the caller.
        String codeTag = StringUtil.getMiddle(response, "<code>", "</code>");
        return !StringUtil.isEmpty(codeTag) ? Integer.valueOf(codeTag) : -1;
    }
}
