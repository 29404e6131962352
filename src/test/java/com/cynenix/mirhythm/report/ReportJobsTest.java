/*
 * Robolectric tests drive the ECG report screen against an in-process test backend, covering
 * analysis of a recording, the automatic PDF report and the paid expert report. setUp builds a
 * 60-second recording file and its database row, and some tests then register an exam on the
 * backend through the app's own web-service DAOs. open() starts the screen with the same extras
 * the history list uses. Assertions read the screen's views, the database row, the backend's exam
 * records and toasts, while helpers feed synthetic touches, keys and a pay result into the
 * activities. Background work is awaited by pumping the main looper in a polling loop, so
 * assertions run only once the looked-for state appears.
 */
package com.cynenix.mirhythm.report;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.TestSupport;
import com.cynenix.mirhythm.activity.ECGMeasureReportActivity;
import com.cynenix.mirhythm.activity.WSDiagnosedReportActivity;
import com.cynenix.mirhythm.bean.model.FileCaseModel;
import com.cynenix.mirhythm.connection.net.ws.connect.AccountDaoImp;
import com.cynenix.mirhythm.connection.net.ws.connect.RecordDaoImp;
import com.cynenix.mirhythm.connection.net.ws.connect.WSDaoImp;
import com.cynenix.mirhythm.greendao.DBHelper;
import com.cynenix.mirhythm.greendao.MirhythmRecord;
import com.cynenix.mirhythm.util.CommonUtil;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.DateTools;
import com.cynenix.mirhythm.util.FileUtil;
import com.cynenix.mirhythm.util.StringUtil;
import com.cynenix.mirhythm.view.draw.EcgWaveView;
import com.cynenix.mirhythm.view.draw.TimeTextView;
import com.cynenix.mirhythm.view.popup.PopWindowPiece;
import com.cynenix.mirhythm.wxapi.WXPayEntryActivity;
import com.cynenix.mirhythm.wxapi.WXPayUtil;
import com.cynenix.mirhythm.bean.PayJsonResult;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import backend.Backend;
import host.StartApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Report jobs: analysis of a recording, the automatic report, the expert report behind WeChat Pay. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the report's wave is read from its drawn pixels
public class ReportJobsTest {

    /**
     * Serves both as the stored login and as the userid of every backend call, so the backend's
     * exams can be looked up under it later.
     */
    private static final String PHONE = "13800000042";
    private static final String PATIENT = "Li Lei";

    private Application app;
    private Backend backend;
    private DBHelper db;
    private MirhythmRecord record;
    private ECGMeasureReportActivity screen;
    /**
     * Texts of every view added to the content view since open(); JUnit builds a new test instance
     * per test, so it starts empty each time.
     */
    private final java.util.List<String> shown = new java.util.ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Permissions and the stored phone login come before the database reset and the account
        // registration, and recording() is last because it inserts its row into that reset
        // database.
        app = RuntimeEnvironment.getApplication();
        TestSupport.grantPermissions();
        backend = TestSupport.backend();
        TestSupport.storePhoneLogin(PHONE);
        TestSupport.resetDatabase();
        db = DBHelper.getInstance(app);
        // Registers the stored phone login as an account on the backend before any exam is
        // submitted under it.
        ws(new AccountDaoImp(app), "user_register", "xml",
                "<root><row><userid>" + PHONE + "</userid><pwd>123456</pwd><flag>1</flag></row></root>");
        record = recording();
    }

    // ---- job 1: analysis of a recording ----

    @Test
    public void analysisStoresRatesAndShowsWaveChartAndResult() throws Exception {
        open();
        // Waits for both the stored rates and the shown rate, since either one alone could hold
        // before the other is set.
        await(() -> db.queryRecord(record.getId()).getMHeartRates() != null && text(R.id.report_HR).length() > 0);
        MirhythmRecord row = db.queryRecord(record.getId());
        // The greedy pattern drops everything up to the last comma, so "70,80,75" leaves 75, the
        // latest rate; ±2 allows for rounding of the 72 bpm signal.
        int last = Integer.parseInt(row.getMHeartRates().replaceAll(".*,", ""));
        assertTrue(row.getMHeartRates(), Math.abs(last - 72) <= 2);
        // Code 0 is the normal result; analysedRecordingShowsStoredResultWithoutAnalysing shows
        // code 2 as "Moderate".
        assertEquals(0, row.getMDiagnoseCode());
        assertTrue(Math.abs(Integer.parseInt(text(R.id.report_HR)) - 72) <= 2);
        assertEquals("Normal", text(R.id.diagnose_result_level));
        assertEquals("No abnormal rhythm was found in this recording.", text(R.id.diagnose_result));
        lecho.lib.hellocharts.view.LineChartView chart = screen.findViewById(R.id.report_heart_wave);
        assertFalse(chart.getLineChartData().getLines().get(0).getValues().isEmpty());

        // scroll to the left, pinch out, double-tap
        EcgWaveView wave = screen.findViewById(R.id.report_ecg_wave);
        // The time view's end time is private, so it is read by reflection; before any scroll it
        // equals one screen of samples divided by the sample rate, in seconds.
        java.lang.reflect.Field end = TimeTextView.class.getDeclaredField("mEndTime");
        end.setAccessible(true); // the screen's end time keeps its fraction of a second, first drawn and moved
        assertEquals(wave.getPointsOfEachScreen() / (float) ConstValue.SAMPLE_RATES,
                end.getFloat(screen.findViewById(R.id.report_ecg_wave_timeview)), 0.001f);
        // Dragging left from x=300 to x=100 in two moves shifts the window later in the recording,
        // so its start time rises above zero.
        touch(wave, MotionEvent.ACTION_DOWN, 300, 100);
        touch(wave, MotionEvent.ACTION_MOVE, 200, 100);
        touch(wave, MotionEvent.ACTION_MOVE, 100, 100);
        touch(wave, MotionEvent.ACTION_UP, 100, 100);
        assertTrue(wave.getmStartTime() > 0);
        // After the drag the end time must track the new start: end = start + one screen's
        // duration.
        assertEquals(wave.getmStartTime() + wave.getPointsOfEachScreen() / (float) ConstValue.SAMPLE_RATES,
                end.getFloat(screen.findViewById(R.id.report_ecg_wave_timeview)), 0.001f);
        float grid = wave.getmWaveBody().getmBigGridSize();
        // The two pointers spread from 200 px apart to 280 px apart, which must widen the big
        // grid.
        pinch(wave);
        float pinched = wave.getmWaveBody().getmBigGridSize();
        assertTrue(pinched > grid);
        // Two down/up pairs at one point form a double-tap; touch() advances the clock only 50 ms
        // before each event, keeping both taps close together.
        for (int i = 0; i < 2; i++) {
            touch(wave, MotionEvent.ACTION_DOWN, 150, 100);
            touch(wave, MotionEvent.ACTION_UP, 150, 100);
        }
        float zoomed = wave.getmWaveBody().getmBigGridSize();
        assertTrue(zoomed > pinched);
        // an alarm's ECG piece in its pop-up has a wave view of its own: the next double-tap zooms as the last did
        new PopWindowPiece(screen, ConstValue.ACCURACY_DATA).createPop(new short[1250]);
        for (int i = 0; i < 2; i++) {
            touch(wave, MotionEvent.ACTION_DOWN, 150, 100);
            touch(wave, MotionEvent.ACTION_UP, 150, 100);
        }
        // The second double-tap must multiply the grid by the same factor as the first,
        // zoomed/pinched; e.g. pinched 10 and zoomed 15 give 15 × 1.5 = 22.5.
        assertEquals(zoomed * zoomed / pinched, wave.getmWaveBody().getmBigGridSize(), 0.01f);

        // the time view: a time past the end is refused, one inside moves the wave there
        screen.findViewById(R.id.report_ecg_wave_timeview).performClick();
        idle();
        DialogFragment timeSet = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("ecg_time_set");
        View dialog = timeSet.getDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.time_edit_min)).setText("1");
        ((EditText) dialog.findViewById(R.id.time_edit_sec)).setText("5");
        // 1 min 5 s is 65 s, past the end of the 60-second recording, so the entry is refused with
        // an error text and the dialog stays open.
        dialog.findViewById(R.id.ecg_time_set_btn).performClick();
        idle();
        assertTrue(shows(dialog, app.getString(R.string.error_ecg_time_set)));
        assertTrue(timeSet.getDialog().isShowing());
        ((EditText) dialog.findViewById(R.id.time_edit_min)).setText("0");
        ((EditText) dialog.findViewById(R.id.time_edit_sec)).setText("10");
        // 10 s lies inside the recording, so the dialog closes (its dialog becomes null) and the
        // wave starts at 10 s.
        dialog.findViewById(R.id.ecg_time_set_btn).performClick();
        idle();
        assertNull(timeSet.getDialog());
        assertEquals(10f, wave.getmStartTime(), 0.01f);
    }

    @Test
    public void reportFollowsItsRecordsTurnWaveWhileTheLiveWaveIsInverted() throws Exception {
        // The flag is static, so the finally block restores it; otherwise the inverted setting
        // would carry into later tests.
        ConstValue.TURN_WAVE = -1; // Invert wave on the live screen
        try {
            record.setMTurnWave(-1); // a record made inverted
            db.update(record);
            open();
            // With the live wave inverted, a record saved inverted must still draw its R waves
            // down, and one saved upright must draw them up.
            assertFalse(rWavesPointUp());
            record.setMTurnWave(1); // a record made upright
            db.update(record);
            open();
            assertTrue(rWavesPointUp());
        } finally {
            ConstValue.TURN_WAVE = 1;
        }
    }

    /** Whether the drawn wave reaches further above its baseline than below it (the R waves are the tallest). */
    private boolean rWavesPointUp() throws Exception {
        // The cached bitmap is private to the view and is read by reflection; it is null until the
        // wave has been drawn once.
        EcgWaveView wave = screen.findViewById(R.id.report_ecg_wave);
        java.lang.reflect.Field cache = EcgWaveView.class.getDeclaredField("waveBitmapCache");
        cache.setAccessible(true);
        int[] reach = new int[2];
        // Retries until a drawn bitmap holds at least one non-transparent pixel; reach keeps its
        // maxima across retries.
        await(() -> {
            Bitmap drawn;
            try {
                drawn = (Bitmap) cache.get(wave);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
            if (drawn == null) {
                return false;
            }
            // The baseline row in the bitmap against which upward and downward reach are measured.
            int base = wave.getmWaveBody().getStartYPos();
            int w = drawn.getWidth(), h = drawn.getHeight();
            int[] pixels = new int[w * h];
            drawn.getPixels(pixels, 0, w, 0, 0, w, h);
            for (int i = 0; i < pixels.length; i++) {
                if (Color.alpha(pixels[i]) != 0) {
                    // Row index is i / w; a drawn pixel in row 40 with baseline 100 reaches 60 px
                    // above, one in row 130 reaches 30 px below.
                    reach[0] = Math.max(reach[0], base - i / w);
                    reach[1] = Math.max(reach[1], i / w - base);
                }
            }
            return reach[0] + reach[1] > 0;
        });
        // Upward reach must be strictly larger; a tie counts as not pointing up.
        return reach[0] > reach[1];
    }

    @Test
    public void analysedRecordingShowsStoredResultWithoutAnalysing() throws Exception {
        // A record already marked diagnosed, with stored rates and code, must be shown as stored:
        // the last rate 75 appears and the rates stay unchanged, so no new analysis ran.
        record.setIsDiagnosed(true);
        record.setMHeartRates("70,80,75");
        record.setMDiagnoseCode((short) 2);
        db.update(record);
        open();
        await(() -> text(R.id.report_HR).length() > 0);
        assertEquals("75", text(R.id.report_HR));
        assertEquals("Moderate", text(R.id.diagnose_result_level));
        assertEquals("70,80,75", db.queryRecord(record.getId()).getMHeartRates());
    }

    @Test
    public void recordingOverAnHourWithACutLastPacketLoadsWhole() throws Exception {
        int rate = ConstValue.SAMPLE_RATES;
        FileCaseModel model = new FileCaseModel();
        // One hour of samples plus 80 more, all zero, written in place of the setUp recording.
        model.setmData(new short[3600 * rate + 80]);
        File dat = new File(record.getMDatPath());
        dat.delete();
        // writeByteToFile takes the target directory, so the parent of the .dat path is passed.
        FileUtil.writeByteToFile(CommonUtil.datInfoByteArr(model), dat.getParent());
        // Six trailing bytes form a partial packet; the wave must still load every full sample
        // before it.
        Files.write(dat.toPath(), new byte[6], java.nio.file.StandardOpenOption.APPEND); // the recorder stopped mid-packet
        record.setIsDiagnosed(true);
        record.setMHeartRates("72,72");
        db.update(record);
        open();
        EcgWaveView wave = screen.findViewById(R.id.report_ecg_wave);
        await(() -> wave.getmWaveLen() >= 3600 * rate + 80);
    }

    @Test
    public void onlyBackLeavesAndAPayResultIsTakenOnce() throws Exception {
        record.setIsDiagnosed(true);
        record.setMHeartRates("70,80,75");
        db.update(record);
        open();
        // The loading view disappears once the stored result is shown, so key and pay events reach
        // a ready screen.
        await(() -> screen.findViewById(R.id.loadView).getVisibility() == View.GONE);
        int toasts = ShadowToast.shownToastCount();
        // An order unknown to the pay service is answered as failed, and the screen shows exactly
        // one toast for it.
        weChatReturns("wx-unknown-order");
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        // The screen must still be open before each key: volume-down must not close it, and only
        // back does.
        for (int key : new int[]{KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_BACK}) {
            assertFalse(screen.isFinishing());
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertTrue(screen.isFinishing());
    }

    // ---- job 2: automatic report ----

    @Test
    public void automaticReportOnDiskOpensInPdfScreen() throws Exception {
        // The backend's automatic PDF is copied to the record's local path before opening, so the
        // button finds it already on disk and hands that path to the PDF screen.
        String examId = upload(true);
        File pdf = new File(record.getMAutoPDFPath());
        pdf.getParentFile().mkdirs();
        Files.copy(new File(backend.ftpRoot(), ftpPath(examId) + "_auto.pdf").toPath(), pdf.toPath());
        open();
        screen.findViewById(R.id.ai_report_button).performClick();
        Intent next = startedActivity(WSDiagnosedReportActivity.class);
        assertEquals(pdf.getPath(), next.getStringExtra("pdf_report"));
        // Starting the PDF screen with that intent checks that it sets up with the extra it was
        // given.
        Robolectric.buildActivity(WSDiagnosedReportActivity.class, next).setup();
    }

    @Test
    public void automaticReportIsFetchedByFtpFirst() throws Exception {
        String examId = upload(true);
        File pdf = new File(record.getMAutoPDFPath());
        // No local copy exists, so opening the screen must fetch the PDF over FTP and report
        // success.
        assertFalse(pdf.exists());
        open();
        await(() -> shows(app.getString(R.string.download_file_success)));
        assertTrue(pdf.isFile());
        // The fetched file must match the server copy byte for byte in length, and the row is then
        // marked downloaded.
        assertEquals(new File(backend.ftpRoot(), ftpPath(examId) + "_auto.pdf").length(), pdf.length());
        assertTrue(db.queryRecord(record.getId()).getIsDownloaded());
        screen.findViewById(R.id.ai_report_button).performClick();
        assertEquals(pdf.getPath(), startedActivity(WSDiagnosedReportActivity.class).getStringExtra("pdf_report"));
    }

    @Test
    public void noReportYetIsSaid() throws Exception {
        // An exam without an automatic PDF must lead to the no-file message and no local file.
        upload(false);
        open();
        await(() -> shows(app.getString(R.string.error_download_no_file)));
        assertFalse(new File(record.getMAutoPDFPath()).exists());
    }

    // ---- job 3: expert report behind payment ----

    @Test
    public void expertReportWithoutWeChatIsNotRequested() throws Exception {
        String examId = uploadedWithAutoPdf();
        open();
        // Without WeChat installed the screen shows a toast, and no order, payment or status
        // change may be stored.
        pay();
        assertEquals(app.getString(R.string.wx_not_installed), ShadowToast.getTextOfLatestToast());
        MirhythmRecord row = db.queryRecord(record.getId());
        assertFalse(row.getIsPayed());
        assertNull(row.getMPrepayId());
        assertFalse(exam(examId).statusUpdated);
    }

    @Test
    public void weChatResultUnpaidFailsPaidRequestsExpertReport() throws Exception {
        String examId = uploadedWithAutoPdf();
        open();
        // an order as the screen's WXPayUtil asks for it (WeChat itself is not installed here)
        final Object[] order = new Object[1];
        // Requests an order the way the screen's pay helper does; the handler hands the parsed
        // reply back so the prepay id can be read from it.
        new WXPayUtil(new android.os.Handler(android.os.Looper.getMainLooper(), msg -> {
            order[0] = msg.obj;
            return true;
        }), app).toGetPrepayId("2", 1000);
        await(() -> order[0] != null);
        String prepayId = ((Map<?, ?>) ((PayJsonResult) order[0]).getResponse().getCont()).get("prepayid").toString();

        // WeChat answers with the order still unpaid
        weChatReturns(prepayId);
        // The pay service still reports the order unpaid, so the forged result carries an error
        // code and the screen shows pay failure.
        assertEquals(app.getString(R.string.pay_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(db.queryRecord(record.getId()).getIsPayed());
        assertFalse(exam(examId).statusUpdated);

        // the billing side marks it paid (test only)
        backend.setPaid(prepayId);
        // Now the pay service reports the order paid; the screen must request the expert report,
        // mark the row paid and update the exam's status on the backend.
        weChatReturns(prepayId);
        await(() -> db.queryRecord(record.getId()).getIsApplyMaunalReport());
        assertTrue(db.queryRecord(record.getId()).getIsPayed());
        assertTrue(exam(examId).statusUpdated);
        assertEquals(app.getString(R.string.check_experts_report),
                ((Button) screen.findViewById(R.id.consulting_experts_btn)).getText().toString());
    }

    @Test
    public void realTimeRecordWithoutExpertReportFileFetchesIt() throws Exception {
        upload(false);
        // A real-time device id with no expert report path; clicking the expert button must clear
        // the downloaded flag so the report is fetched again.
        record.setMRealDeviceId("RT0000000000001");
        record.setMMaunPDFPath(null); // a real-time record has no expert report path
        record.setIsPayed(true);
        record.setIsApplyMaunalReport(true);
        record.setIsDownloaded(true); // its automatic report was fetched; no expert report yet
        db.update(record);
        open();
        screen.findViewById(R.id.consulting_experts_btn).performClick();
        idle();
        assertFalse(db.queryRecord(record.getId()).getIsDownloaded());
    }

    // ---- helpers ----

    /** A 60 s recording at 72 bpm in the app's files (RKeXECG.dat/.inf) and its row. */
    private MirhythmRecord recording() throws Exception {
        // Beats fall every 60 / 72 s, i.e. rate × 5/6 samples apart; the loop stops once a beat's
        // three samples would run past the end.
        int rate = ConstValue.SAMPLE_RATES;
        short[] ecg = new short[60 * rate];
        for (int beat = 0; beat * 60.0 * rate / 72 + 3 < ecg.length; beat++) {
            int at = (int) Math.round(beat * 60.0 * rate / 72);
            // Each beat is a small spike of 150, 400, -100, so its 400 peak is the tallest point
            // above the baseline and serves as the R wave.
            ecg[at + 1] = 150;
            ecg[at + 2] = 400;
            ecg[at + 3] = -100;
        }
        FileCaseModel model = new FileCaseModel();
        model.setmData(ecg);
        String dir = FileUtil.createSPFilePath();
        new File(dir, ConstValue.SP_ECG_FILENAME).delete();
        // Writes the samples as the app's .dat file and then its .inf file into the app's
        // recording directory.
        FileUtil.writeByteToFile(CommonUtil.datInfoByteArr(model), dir);
        FileUtil.writeInfFile(dir);
        MirhythmRecord r = new MirhythmRecord();
        r.setMPatientId("1");
        r.setMPatientName(PATIENT);
        r.setMPatientSex((byte) 1);
        r.setMAccountName(PHONE);
        r.setMExamDateTime(new Date());
        r.setMExamDate(new Date());
        r.setMRecordDate(DateTools.getDateStrNow());
        r.setMRecordTime(DateTools.getTimeStrNow());
        r.setMTimePassed("00:01:00");
        r.setMFileName(ConstValue.SP_ECG_FILENAME);
        r.setMFileAbsolutePath(dir + "/" + ConstValue.SP_ECG_FILENAME);
        // The .dat path equals the full file path, which the screen reads the samples from.
        r.setMDatPath(r.getMFileAbsolutePath());
        r.setMPrecision(ConstValue.ACCURACY_DATA);
        r.setMTurnWave(1);
        r.setMSampleType(2);
        r.setIsDiagnosed(false);
        r.setIsUploaded(false);
        r.setIsDownloaded(false);
        r.setIsFromWeb(false);
        r.setIsImported(false);
        db.insert(r);
        return r;
    }

    /** Puts the exam of the recording on the server (as the upload does); with autoPdf the server makes its PDF. */
    private String upload(boolean autoPdf) throws Exception {
        // The backend answers in XML; the new exam id is the text between the msg tags.
        String examId = StringUtil.getMiddle(ws(new AccountDaoImp(app), "submit_custody_info", "userid", PHONE,
                "patientname", PATIENT, "type", "2", "deviceid", "", "CustodyType", "1", "timeLimit", ""),
                "<msg>", "</msg>");
        String guid = UUID.randomUUID().toString();
        String path = "/2024/05/06/" + examId + "/" + guid;
        // The stored file path is the same one used for the record's local PDF paths below, so
        // local and server paths line up under the app's root.
        ws(new AccountDaoImp(app), "save_files_info", "examID", examId, "examtime", "00:01:00", "datLen", "0",
                "filepath", path + ".dat");
        if (autoPdf) {
            ws(new RecordDaoImp(app), "create_auto_pdf", "examID", examId);
        }
        record.setIsUploaded(true);
        record.setMExamId(examId);
        record.setMWsRecordGuid(guid);
        record.setMFileName(guid + ConstValue.FILE_TYPE_DAT);
        // Local paths for the automatic and expert PDFs mirror the server path under the app's
        // root directory.
        record.setMAutoPDFPath(ConstValue.MIRHYTHM_ROOT_PATH + path + ConstValue.FILE_TYPE_AUTO_PDF);
        record.setMMaunPDFPath(ConstValue.MIRHYTHM_ROOT_PATH + path + ConstValue.FILE_TYPE_PDF);
        db.update(record);
        return examId;
    }

    /**
     * Places the backend's automatic PDF at the record's local path, so the screen starts with it
     * on disk.
     */
    private String uploadedWithAutoPdf() throws Exception {
        String examId = upload(true);
        File pdf = new File(record.getMAutoPDFPath());
        pdf.getParentFile().mkdirs();
        Files.copy(new File(backend.ftpRoot(), ftpPath(examId) + "_auto.pdf").toPath(), pdf.toPath());
        return examId;
    }

    private String ftpPath(String examId) {
        return exam(examId).path;
    }

    private Backend.Exam exam(String examId) {
        // Linear search over the account's exams; an id not found fails the test.
        for (Backend.Exam e : backend.examsOf(PHONE)) {
            if (e.examId.equals(examId)) {
                return e;
            }
        }
        throw new AssertionError("no exam " + examId);
    }

    private static String ws(WSDaoImp<?> dao, String method, String... kv) throws Exception {
        // Insertion order is kept, with "key" first; kv must alternate names and values, and an
        // odd length throws on the missing value.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("key", "k");
        for (int i = 0; i < kv.length; i += 2) {
            params.put(kv[i], kv[i + 1]);
        }
        return (String) dao.exceute(params, method);
    }

    /** Opens the report as FragmentHistoryPage does (same extras). */
    private void open() {
        Bundle data = new Bundle();
        // Same extras as the history list: the case model, the list position and the row id.
        data.putSerializable("extra_case_model", new FileCaseModel(record));
        Intent intent = new Intent(app, ECGMeasureReportActivity.class).putExtras(data)
                .putExtra("position", 1).putExtra("Record_id", record.getId());
        ActivityController<ECGMeasureReportActivity> controller =
                Robolectric.buildActivity(ECGMeasureReportActivity.class, intent).create();
        // The listener is installed after create() but before the remaining lifecycle runs in
        // StartApp.open, so snackbars shown at start-up are captured too.
        screen = controller.get();
        // snackbars may come and go between two looks: note each one added to the content view
        ((ViewGroup) screen.findViewById(android.R.id.content)).setOnHierarchyChangeListener(
                new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        collect(child, shown);
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                    }
                });
        StartApp.open(controller);
        idle();
    }

    /** Expert report button, then the pay choice's confirm button. */
    private void pay() {
        screen.findViewById(R.id.consulting_experts_btn).performClick();
        idle();
        // The pay choice dialog is registered under tag "1"; it must exist before its confirm
        // button is pressed.
        DialogFragment choose = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("1");
        assertNotNull(choose);
        choose.getDialog().findViewById(R.id.pay_confirm).performClick();
        idle();
    }

    /** Plays WeChat: hands the pay result for the order (paid per the pay service) to WXPayEntryActivity. */
    private void weChatReturns(String prepayId) throws Exception {
        // Asks the test pay service whether the order is paid, the same check the billing side
        // would make.
        String answer = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url("http://" + Backend.HOST + ":" + Backend.HTTP_PORT + "/service/pay/query")
                .post(new okhttp3.FormBody.Builder().add("prepayId", prepayId).build()).build())
                .execute().body().string();
        PayResp resp = new PayResp();
        resp.prepayId = prepayId;
        // A reply containing code 201 counts as paid and maps to errCode 0, which the WeChat SDK
        // treats as success; any other reply maps to -1.
        resp.errCode = answer.contains("\"code\":201") ? 0 : -1;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.bundle = bundle;
        // send builds the intent WeChat would deliver; it is then taken from the started-activity
        // queue and run through the full lifecycle.
        assertTrue(MMessageActV2.send(app, args));
        Robolectric.buildActivity(WXPayEntryActivity.class, startedActivity(WXPayEntryActivity.class)).setup();
        idle();
    }

    private Intent startedActivity(Class<? extends Activity> type) {
        Intent next;
        // Drains the started-activity queue until the wanted class appears; intents skipped on the
        // way are consumed and gone.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    private static void touch(View view, int action, float x, float y) {
        // Advancing the clock 50 ms before each event gives every event its own time, so drags,
        // taps and double-taps are told apart.
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    private static void pinch(View view) {
        long down = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        // Pointer x positions per step: 200 px apart, then 240, then 280, all on one row.
        float[][] steps = {{100, 300}, {80, 320}, {60, 340}};
        // The first event adds the second pointer (index 1) with POINTER_DOWN; the two moves then
        // spread them.
        int[] actions = {MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE};
        for (int i = 0; i < steps.length; i++) {
            MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
            a.x = steps[i][0];
            b.x = steps[i][1];
            a.y = b.y = 100;
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), actions[i], 2, props,
                    new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** True when a view of the screen (a snackbar included) shows the text. */
    private boolean shows(String text) {
        // Snackbars may already be gone, so the collected texts are checked before walking the
        // current view tree.
        return shown.contains(text) || shows(screen.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void collect(View view, java.util.List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Lets the main looper run until the condition holds (background work: up to 15 s). */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock limit of 15 s; the 20 ms sleep lets background threads progress between
        // looper runs, and a timeout reports the screen's texts and latest toast.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                java.util.List<String> texts = new java.util.ArrayList<>();
                collect(screen.getWindow().getDecorView(), texts);
                throw new AssertionError("timed out; screen shows " + texts + ", toast " + ShadowToast.getTextOfLatestToast());
            }
            idle();
            Thread.sleep(20);
        }
    }
}
