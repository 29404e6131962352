/*
 * Shared set-up and helpers for the history tests: each test starts from an empty database, a
 * fresh test backend and a newly registered phone account that is stored as logged in. Helpers put
 * data where the app looks for it, namely recordings on disk and in the database, patient rows,
 * and exams on the backend with files on its FTP root. Others drive the history tab by opening it,
 * laying out its list, long-pressing rows, picking pop-up items by their text and confirming
 * dialogs. waitFor keeps the main looper running while it polls, since results arrive from other
 * threads.
 */
package com.cynenix.mirhythm.history;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.TestSupport;
import com.cynenix.mirhythm.activity.MainActivity;
import com.cynenix.mirhythm.connection.net.ws.connect.AccountDaoImp;
import com.cynenix.mirhythm.connection.net.ws.connect.RecordDaoImp;
import com.cynenix.mirhythm.connection.net.ws.xml.AccountXMLInfo;
import com.cynenix.mirhythm.fragment.FragmentHistoryPage;
import com.cynenix.mirhythm.greendao.DBHelper;
import com.cynenix.mirhythm.greendao.MirhythmRecord;
import com.cynenix.mirhythm.greendao.User;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.DateTools;
import com.cynenix.mirhythm.util.FileUtil;
import com.cynenix.mirhythm.util.PreferenceUtil;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.Backend;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the history tests: an account, recordings in place, the history tab. */
public abstract class HistoryTestBase {

    /**
     * One counter for all tests in the JVM: it varies the phone numbers and backdates recordings
     * so that each gets its own time and folder.
     */
    private static int seq;
    protected Backend backend;
    protected String phone;
    protected MainActivity main;
    protected FragmentHistoryPage page;

    @Before
    public void setUpAccount() throws Exception {
        TestSupport.resetDatabase();
        TestSupport.forgetLastClick();
        TestSupport.grantPermissions();
        backend = TestSupport.backend();
        // The last four digits come from seq plus nanoTime modulo 5000; for example seq 1 and a
        // remainder of 1234 give 13900001235.
        phone = "1390000" + String.format("%04d", ++seq + (int) (System.nanoTime() % 5000));
        Map<String, String> p = new LinkedHashMap<>();
        p.put("key", "k");
        // The account is registered through the app's own web-service call with a fixed password.
        p.put("xml", new AccountXMLInfo(phone, "pw123456", "", "1").getRegisterXML());
        new AccountDaoImp(RuntimeEnvironment.getApplication()).exceute(p, "user_register");
        TestSupport.storePhoneLogin(phone);
        // first_open_app starts false, so the tab fetches server records only in tests that set
        // it.
        PreferenceUtil.getInstance().defaultPersist("first_open_app", false);
    }

    /** Opens the main screen on the history tab as the user does. */
    protected void openHistory() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        for (Object f : main.getSupportFragmentManager().getFragments())
            if (f instanceof FragmentHistoryPage) page = (FragmentHistoryPage) f;
        idle();
    }

    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms, running the looper on each pass, and fails after 15 seconds; the
        // final idle runs what the last pass posted.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
        idle();
    }

    /** A recording as the measuring job leaves it: its folder under the app root and its row. */
    protected MirhythmRecord recording(String patient, boolean imported) throws Exception {
        // Each call backdates by seq seconds, for example 5 seconds when seq reaches 5, so that
        // folders named down to the second do not collide.
        Date now = new Date(System.currentTimeMillis() - 1000L * ++seq);
        String dir = ConstValue.MIRHYTHM_ROOT_PATH + "/" + new SimpleDateFormat("yyyy/MM/dd/HHmmss").format(now);
        new File(dir).mkdirs();
        FileUtil.writeInfFile(dir);
        // 13 * 125 * 4 = 6500 zero bytes of data; the event file below gets five bytes.
        FileUtil.writeByteToFile(new byte[13 * 125 * 4], dir);
        FileUtil.writeEvtFile(new byte[]{1, 0, 0, 0, 2}, dir);
        MirhythmRecord r = new MirhythmRecord();
        r.setMPatientName(patient);
        r.setMPatientId(java.util.UUID.randomUUID().toString());
        r.setMPatientSex((byte) 0);
        r.setMAccountName(phone);
        r.setMPatientPhone(phone);
        r.setMDeviceId("MR-0001");
        r.setMExamDateTime(now);
        r.setMExamDate(now);
        r.setMRecordDate(DateTools.getDateStrNow());
        r.setMRecordTime(DateTools.getTimeStrNow());
        // The file name and both paths point to the same data file in the new folder.
        r.setMFileName(ConstValue.SP_ECG_FILENAME);
        r.setMFileAbsolutePath(dir + "/" + ConstValue.SP_ECG_FILENAME);
        r.setMDatPath(dir + "/" + ConstValue.SP_ECG_FILENAME);
        r.setMTimePassed("00:00:30");
        r.setIsImported(imported);
        r.setIsUploaded(false);
        r.setIsDownloaded(false);
        r.setIsFromWeb(false);
        r.setIsDiagnosed(false);
        r.setMDeviceType(1);
        r.setMSampleType(2);
        DBHelper.getInstance(RuntimeEnvironment.getApplication()).insert(r);
        return r;
    }

    protected void patient(String name) {
        User u = new User();
        u.setMPatientName(name);
        u.setMPatientId(java.util.UUID.randomUUID().toString());
        u.setMAccountName(phone);
        u.setMPatientSex((byte) 0);
        u.setMPatientBirthday("1980-05-06");
        u.setMPatientPhone(phone);
        DBHelper.getInstance(RuntimeEnvironment.getApplication()).insert(u);
    }

    /** A record another phone uploaded: a closed exam on the server, its .dat and report on the FTP side. */
    protected String serverRecord(String patient) throws Exception {
        // Opens a custody exam for the patient on the backend and reads its exam id from the msg
        // element.
        Map<String, String> p = new LinkedHashMap<>();
        p.put("key", "k");
        p.put("userid", phone);
        p.put("patientname", patient);
        p.put("type", "2");
        p.put("deviceid", "MR-0002");
        p.put("CustodyType", "1");
        AccountDaoImp account = new AccountDaoImp(RuntimeEnvironment.getApplication());
        String examId = between((String) account.exceute(p, "submit_custody_info"), "<msg>", "</msg>");
        p.clear();
        p.put("key", "k");
        p.put("examid", examId);
        // The FTP path comes back relative to the backend's FTP root and without an extension; the
        // .dat written there is 13 * 125 = 1625 zero bytes.
        String path = between((String) account.exceute(p, "get_ftp_filepath_by_examid"), "<msg>", "</msg>");
        File dat = new File(backend.ftpRoot(), path + ".dat");
        dat.getParentFile().mkdirs();
        java.nio.file.Files.write(dat.toPath(), new byte[13 * 125]);
        p.clear();
        p.put("key", "k");
        p.put("examID", examId);
        p.put("examDoctor", phone);
        p.put("examtime", "60");
        p.put("datLen", String.valueOf(dat.length()));
        p.put("filepath", path + ".dat");
        // save_files_info records the file's length and path; the same parameters without
        // examDoctor then ask for the automatic PDF.
        account.exceute(p, "save_files_info");
        p.remove("examDoctor");
        new RecordDaoImp(RuntimeEnvironment.getApplication()).exceute(p, "create_auto_pdf");
        return path;
    }

    protected static String between(String s, String a, String b) {
        // Returns the text between the first a and the first b, so "<msg>42</msg>" gives 42; if
        // either marker is missing, the indexes no longer form a valid range.
        return s.substring(s.indexOf(a) + a.length(), s.indexOf(b));
    }

    protected List<MirhythmRecord> rows() {
        return DBHelper.getInstance(RuntimeEnvironment.getApplication()).loadAllRecords();
    }

    protected View row(int position) {
        RecyclerView list = main.findViewById(R.id.history_records_recyclerview);
        // Robolectric does no layout by itself; measuring and laying out at 480x800 makes the
        // RecyclerView bind its holders, and a position with no holder gives null here.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long press on a row, then the pop-up item with this text. */
    protected void menu(int position, String item) {
        // The long press opens a pop-up, and the item is looked for in the latest pop-up window.
        row(position).performLongClick();
        idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        click(popup.getContentView(), item);
        idle();
    }

    protected static boolean click(View v, String text) {
        // contentEquals compares the text whatever CharSequence type getText returns.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            v.performClick();
            return true;
        }
        // The search goes depth first and stops at the first match; a false result, meaning no
        // match, is ignored by menu.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (click(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    protected static void dialogOk() {
        // Confirms the latest dialog through its positive button, then idles the looper so the
        // result is applied.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        idle();
    }

    /** Texts on the screen (snackbars included). */
    protected String screen() {
        List<String> texts = new ArrayList<>();
        collect(main.getWindow().getDecorView(), texts);
        // The list's toString joins the texts as "[a, b]", so callers can test with contains.
        return texts.toString();
    }

    private static void collect(View v, List<String> texts) {
        if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
    }

    protected String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
