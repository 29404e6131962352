/*
 * Runs the app's network client classes directly against the test backend, without screens.
 * Synchronous requests go through call(), which builds the ordered parameter map, runs a WSDaoImp
 * method and parses the code from the SOAP reply. Asynchronous ones through WSOperateAssist and
 * WXPayUtil report to one main-looper handler; its messages collect in got and await picks them
 * out by code. setUp takes a fresh phone from a static counter, registers it and stores it as the
 * phone login, so tests never reuse an account.
 */
package com.cynenix.mirhythm.backend;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cynenix.mirhythm.TestSupport;
import com.cynenix.mirhythm.bean.FtpInfosBean;
import com.cynenix.mirhythm.bean.PayJsonResult;
import com.cynenix.mirhythm.bean.WSResponseBean;
import com.cynenix.mirhythm.bean.model.FileCaseModel;
import com.cynenix.mirhythm.connection.net.socket.SocketConnection;
import com.cynenix.mirhythm.connection.net.ws.connect.AccountDaoImp;
import com.cynenix.mirhythm.connection.net.ws.connect.RecordDaoImp;
import com.cynenix.mirhythm.connection.net.ws.connect.SoapXmlParser;
import com.cynenix.mirhythm.connection.net.ws.connect.WSDaoImp;
import com.cynenix.mirhythm.connection.net.ws.xml.AccountXMLInfo;
import com.cynenix.mirhythm.util.CommonUtil;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.DateTools;
import com.cynenix.mirhythm.util.RSAHelper;
import com.cynenix.mirhythm.util.assist.WSOperateAssist;
import com.cynenix.mirhythm.wxapi.WXPayUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.Backend;

import static org.junit.Assert.*;

/** The app's client classes (ksoap2 path, WSOperateAssist, FTP, socket, pay) against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class BackendClientTest {

    /**
     * Static because JUnit makes a new instance per test: the first test uses 13800001000, the
     * next 13800001001.
     */
    private static int accounts;
    private Backend backend;
    private String phone;
    /**
     * Synchronized because await reads the list while the handler adds to it; await still locks it
     * while iterating, as iterating a synchronized list requires.
     */
    private final List<Message> got = Collections.synchronizedList(new ArrayList<Message>());
    private Handler handler;
    private WSOperateAssist assist;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.backend();
        phone = "1380000" + (1000 + accounts++);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the dispatched message is recycled once handleMessage returns.
                got.add(Message.obtain(msg));
            }
        };
        assist = new WSOperateAssist(RuntimeEnvironment.getApplication(), handler);
        // Registration must answer 0 before any test runs.
        assertEquals(0, register("pw123456"));
        TestSupport.storePhoneLogin(phone);
    }

    @Test
    public void loginRoundTrip() throws Exception {
        // A right password answers 0, a wrong one 2 and an unknown user 3; registering the
        // existing phone again also answers 2.
        assertEquals(0, login(phone, "pw123456"));
        assertEquals(2, login(phone, "wrong"));
        assertEquals(3, login("13999999999", "pw123456"));
        assertEquals(2, register("x"));
    }

    @Test
    public void emptyKeyIsRefused() throws Exception {
        WSDaoImp records = new RecordDaoImp(RuntimeEnvironment.getApplication());
        // The same request answers 1 with an empty key and 0 with a fresh one.
        assertEquals(1, call(records, "get_records", "", "userid", phone, "dts", "", "dte", ""));
        assertEquals(0, call(records, "get_records", key(), "userid", phone, "dts", "", "dte", ""));
    }

    @Test
    public void segmentGoesUpAndComesBackByFtp() throws Exception {
        FileCaseModel model = new FileCaseModel();
        FtpInfosBean ftp = ftpFor(model);

        // The samples include 2047 and -2048, the ends of the 12-bit range.
        short[] data = {1, -2, 300, -400, 500, -600, 700, -800, 2047, -2048};
        model.setmData(data);
        model.setExam_dateTime(new Date());
        // The segment path has no extension; its .dat and .atr files share it.
        String segment = ConstValue.MIRHYTHM_ROOT_PATH + model.getFtpFilePath() + "120000";
        CommonUtil.write2File(segment + ConstValue.FILE_TYPE_DAT, CommonUtil.datInfoByteArr(model));
        CommonUtil.write2File(segment + ConstValue.FILE_TYPE_ATR, CommonUtil.atrInfos2ByteArr(model));
        // The local bytes are kept to compare with the copy that reaches the server.
        byte[] dat = Files.readAllBytes(new File(segment + ConstValue.FILE_TYPE_DAT).toPath());

        assist.uploadFiles(Collections.singletonList(segment), ftp);
        await(902);
        // Both handler messages must arrive before the server file is read.
        await(1003);
        String remote = model.getFtpFilePath() + "120000" + ConstValue.FILE_TYPE_DAT;
        assertArrayEquals(dat, Files.readAllBytes(new File(backend.ftpRoot(), remote).toPath()));

        // With the local file gone, the later read can only see what the download wrote.
        assertTrue(new File(segment + ConstValue.FILE_TYPE_DAT).delete());
        assist.downloadFile(remote, ftp);
        // The message carries the local path the download wrote, the root path plus the remote
        // path.
        assertEquals(ConstValue.MIRHYTHM_ROOT_PATH + remote, await(916).obj);
        // The ten samples come back padded with zeros to sixteen.
        assertArrayEquals(Arrays.copyOf(data, 16), CommonUtil.readECGData(segment + ConstValue.FILE_TYPE_DAT));
    }

    @Test
    public void segmentsUpInPairsAndFailureIsReported() throws Exception {
        FileCaseModel model = new FileCaseModel();
        FtpInfosBean ftp = ftpFor(model);
        model.setmData(new short[]{1, 2, 3, 4});
        model.setExam_dateTime(new Date());
        String segment = ConstValue.MIRHYTHM_ROOT_PATH + model.getFtpFilePath() + "120000";
        String lone = ConstValue.MIRHYTHM_ROOT_PATH + model.getFtpFilePath() + "120100";
        CommonUtil.write2File(segment + ConstValue.FILE_TYPE_DAT, CommonUtil.datInfoByteArr(model));
        CommonUtil.write2File(segment + ConstValue.FILE_TYPE_ATR, CommonUtil.atrInfos2ByteArr(model));
        CommonUtil.write2File(lone + ConstValue.FILE_TYPE_DAT, CommonUtil.datInfoByteArr(model)); // its .atr missing

        assist.uploadFiles(Arrays.asList(segment, lone), ftp);
        await(1003);
        // The complete pair must reach the server even though the lone .dat sits in the same
        // upload list.
        assertTrue(new File(backend.ftpRoot(), model.getFtpFilePath() + "120000" + ConstValue.FILE_TYPE_DAT).isFile());

        // Same segment, wrong FTP password: the failure must come back as its own message.
        assist.uploadFiles(Collections.singletonList(segment), new FtpInfosBean(ftp.getFtpuserid(), "wrong", ftp.getFtpip(), null));
        await(905);
    }

    @Test
    public void realtimeStreamReachesTheServer() throws Exception {
        String examId = custody();
        assist.getSocketPortRX(examId);
        int port = await(930).arg1;
        SocketConnection socket = SocketConnection.getInstance().setAddress(Backend.HOST, port);
        socket.connect();
        // connect returns before the link is up, so poll isConnected.
        waitFor(socket::isConnected);
        byte[] frame = new byte[15];
        for (int i = 0; i < 10; i++) {
            frame[0] = (byte) i;
            // Each frame gets a different first byte, and a clone, because the one array is reused
            // for all ten.
            socket.dataNotified(frame.clone());
        }
        // Only five of the ten frames must arrive, which tolerates frames still in flight.
        waitFor(() -> backend.socketPackets(examId) >= 5);
        // Stopped so the singleton socket does not stay connected into later tests.
        socket.stop();
    }

    @Test
    public void payOrderGetsPrepayIdAndStaysUnpaid() throws Exception {
        WXPayUtil pay = new WXPayUtil(handler, RuntimeEnvironment.getApplication());
        pay.toGetPrepayId("2", 1000);
        PayJsonResult order = (PayJsonResult) await(1000).obj;
        assertEquals(Integer.valueOf(100), order.getCode());
        String prepayId = ((Map<?, ?>) order.getResponse().getCont()).get("prepayid").toString();
        pay.toQueryPayState(prepayId, 1001);
        // The new order must not read back as paid.
        assertNotEquals(Integer.valueOf(201), ((PayJsonResult) await(1001).obj).getCode());
    }

    /** As the register screen sends it. */
    private int register(String pwd) throws Exception {
        return call(new AccountDaoImp(RuntimeEnvironment.getApplication()), "user_register", key(),
                "xml", new AccountXMLInfo(phone, pwd, pwd, "1").getRegisterXML());
    }

    /** Starts a real-time custody for the logged-in account (WSOperateAssist, as the measuring screen does). */
    private String custody() throws Exception {
        assist.submitCustodyRX("Li Ming", true, "3", "AA:BB:CC:DD:EE:FF", null);
        return (String) await(925).obj;
    }

    /** The FTP account of a new custody for this segment's files, as the measuring screen asks for it. */
    private FtpInfosBean ftpFor(FileCaseModel model) throws Exception {
        assist.getWSInfoRX("Li Ming", true, model, custody());
        return ((WSResponseBean) await(926).obj).getFTP();
    }

    /** The login screen's request: key, userid, pwd, type 1, patient_name. */
    private static int login(String user, String pwd) throws Exception {
        return call(new AccountDaoImp(RuntimeEnvironment.getApplication()), "user_login", key(),
                "userid", user, "pwd", pwd, "type", "1", "patient_name", null);
    }

    /** Sends the parameters after the key as the app does and reads the reply code as the app does. */
    private static int call(WSDaoImp dao, String method, String key, String... kv) throws Exception {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("key", key);
        // Values follow their keys in pairs, so an odd count throws; LinkedHashMap keeps the key
        // first and the rest in the order given.
        for (int i = 0; i < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
        String reply = (String) dao.exceute(p, method);
        // Only the first parsed entity's code is read; an empty parse throws.
        return new SoapXmlParser<WSResponseBean>(WSResponseBean.class).parseXMLToEntity(reply).get(0).getCode();
    }

    private static String key() throws Exception {
        // The key is the current time in mDateTimeFormat1, RSA-encrypted, so every call makes a
        // fresh one.
        return RSAHelper.encryptData(DateTools.getNow(DateTools.mDateTimeFormat1));
    }

    /** The first handler message with this code, waiting up to 15 s while the main looper runs. */
    private Message await(int what) throws Exception {
        Message[] found = new Message[1];
        waitFor(() -> {
            synchronized (got) {
                // The loop does not stop at a match, so found holds the latest message with that
                // code when several arrived.
                for (Message m : got) if (m.what == what) found[0] = m;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked first, then the 15 s deadline, then the looper is idled and the
        // thread sleeps.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
