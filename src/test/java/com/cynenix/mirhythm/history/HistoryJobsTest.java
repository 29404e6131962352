/*
 * Runs the history tab end to end on top of HistoryTestBase: recordings are written to disk and
 * the database or placed on the test backend, then the tab is opened and its rows, pop-up menu and
 * dialogs are used as a user would. Results are checked on three sides: the texts on screen, the
 * record rows in the database, and the files kept on the backend's FTP root. Listing, uploads and
 * downloads finish on other threads, so each step that starts one is followed by waitFor.
 */
package com.cynenix.mirhythm.history;

import android.content.Intent;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.TestSupport;
import com.cynenix.mirhythm.activity.ECGMeasureReportActivity;
import com.cynenix.mirhythm.activity.WSDiagnosedReportActivity;
import com.cynenix.mirhythm.bean.model.FileCaseModel;
import com.cynenix.mirhythm.greendao.MirhythmRecord;
import com.cynenix.mirhythm.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** History jobs: list, refresh, open, delete, upload, download the report. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest extends HistoryTestBase {

    @Test
    public void listShowsRecordsWithTheirStates() throws Exception {
        // Three records in three states: Ann not imported, Bob imported and later marked uploaded,
        // Cid imported but not uploaded.
        recording("Ann", false);
        MirhythmRecord up = recording("Bob", true);
        up.setIsUploaded(true);
        // The uploaded flag is written back through DBHelper so that the stored row carries it,
        // not just the object in memory.
        com.cynenix.mirhythm.greendao.DBHelper.getInstance(RuntimeEnvironment.getApplication()).update(up);
        recording("Cid", true);
        openHistory();
        // Cid is inserted last, so waiting for that name means the list has loaded before its text
        // is read.
        waitFor(() -> screen().contains("Cid"));
        String s = screen();
        // The count label is followed by 3, the number of records; string concatenation appends
        // the int to the label.
        assertTrue(s, s.contains(text(R.string.list_item_query1) + 3));
        assertTrue(s, s.contains(text(R.string.history_list_item_unupload)));
        assertTrue(s, s.contains(text(R.string.is_uploaded)));
        assertTrue(s, s.contains(text(R.string.history_list_item_not_import)));
    }

    @Test
    public void firstRunAndPullToRefreshFetchServerRecords() throws Exception {
        serverRecord("Dan");
        // With first_open_app true, the tab fetches the account's server records at once and then
        // clears the flag, as the next asserts show.
        PreferenceUtil.getInstance().defaultPersist("first_open_app", true);
        openHistory();
        waitFor(() -> screen().contains("Dan"));
        assertTrue(rows().get(0).getIsFromWeb());
        assertFalse(PreferenceUtil.getInstance().getBooleanValue("first_open_app"));

        serverRecord("Eve");
        // A second server record appears only after pull-to-refresh; the row count of 2 also shows
        // that Dan was not added a second time.
        TestSupport.pull(main.findViewById(R.id.history_records_recyclerlayout));
        waitFor(() -> screen().contains("Eve"));
        assertEquals(2, rows().size());
    }

    @Test
    public void openImportedRecordingStartsTheReport() throws Exception {
        MirhythmRecord r = recording("Fay", true);
        openHistory();
        waitFor(() -> screen().contains("Fay"));
        // Clicking an imported row starts the measure report with the row id, list position 0 and
        // the patient's case model; the -1 defaults make a missing extra fail.
        row(0).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ECGMeasureReportActivity.class.getName(), next.getComponent().getClassName());
        assertEquals((long) r.getId(), next.getLongExtra("Record_id", -1));
        assertEquals(0, next.getIntExtra("position", -1));
        assertEquals("Fay", ((FileCaseModel) next.getSerializableExtra("extra_case_model")).getPatient_name());
    }

    @Test
    public void openNotImportedRecordingTellsSo() throws Exception {
        recording("Gus", false);
        openHistory();
        waitFor(() -> screen().contains("Gus"));
        // A row that was not imported opens nothing; an error text appears on screen instead.
        row(0).performClick();
        idle();
        assertTrue(screen().contains(text(R.string.error_history_continuity_not_import)));
    }

    @Test
    public void deleteRemovesRowAndFiles() throws Exception {
        MirhythmRecord r = recording("Hal", true);
        File dir = new File(r.getMFileAbsolutePath()).getParentFile();
        openHistory();
        waitFor(() -> screen().contains("Hal"));
        // The first pop-up item deletes the row, and dialogOk confirms.
        menu(0, main.getResources().getStringArray(R.array.poplist_items)[0]);
        dialogOk();
        // Deleting removes the recording's whole folder, not just its data file.
        assertFalse(dir.exists());
        assertTrue(rows().isEmpty());
        assertTrue(screen().contains(text(R.string.history_list_no_items)));
    }

    @Test
    public void uploadPhoneLoginPutsFilesOnFtpAndRequestsReport() throws Exception {
        recording("Ivy", true);
        // A patient row with the recording's name is stored, and the server ends up with exactly
        // one patient for the account.
        patient("Ivy");
        openHistory();
        waitFor(() -> screen().contains("Ivy"));
        menu(0, main.getResources().getStringArray(R.array.poplist_items)[1]);
        // The row's uploaded flag marks the end of the upload; after it the exam must be closed
        // and hold the .dat, .inf and .evt files under its path.
        waitFor(() -> rows().get(0).getIsUploaded());
        backend.Backend.Exam e = backend.examsOf(phone).get(0);
        assertTrue(e.closed);
        for (String ext : new String[]{".dat", ".inf", ".evt"})
            assertTrue(ext, new File(backend.ftpRoot(), e.path + ext).isFile());
        // The automatic report appears only after the files arrive, so it gets a wait of its own.
        waitFor(() -> new File(backend.ftpRoot(), e.path + "_auto.pdf").isFile());
        assertEquals(1, backend.patientsOf(phone).size());
        assertTrue(screen().contains(text(R.string.data_file_upload_success)));
    }

    @Test
    public void uploadServiceCodeLoginClosesCustody() throws Exception {
        // Login type 2 with a service code replaces the phone login set up in the base class, and
        // the code name is used as the patient name.
        phone = "880002";
        PreferenceUtil.getInstance().persist("persist_login_type", "2");
        PreferenceUtil.getInstance().persist("persist_login_state", phone);
        PreferenceUtil.getInstance().persist("persist_login_code_name", "Wang Fang");
        java.util.Map<String, String> p = new java.util.LinkedHashMap<>();
        p.put("key", "k");
        p.put("userid", phone);
        com.cynenix.mirhythm.connection.net.ws.connect.AccountDaoImp account =
                new com.cynenix.mirhythm.connection.net.ws.connect.AccountDaoImp(RuntimeEnvironment.getApplication());
        // The exam is opened on the server beforehand, and its exam id and FTP path, read from the
        // msg elements, are stored on the record so that the upload reuses them.
        String examId = between((String) account.exceute(p, "submit_custody_info_"), "<msg>", "</msg>");
        p.put("examid", examId);
        String path = between((String) account.exceute(p, "get_ftp_filepath_by_examid"), "<msg>", "</msg>");
        MirhythmRecord r = recording("Wang Fang", true);
        r.setMExamId(examId);
        // The guid stored on the record is the last segment of the FTP path.
        r.setMWsRecordGuid(path.substring(path.lastIndexOf('/') + 1));
        com.cynenix.mirhythm.greendao.DBHelper.getInstance(RuntimeEnvironment.getApplication()).update(r);
        openHistory();
        waitFor(() -> screen().contains("Wang Fang"));
        menu(0, main.getResources().getStringArray(R.array.poplist_items)[1]);
        waitFor(() -> rows().get(0).getIsUploaded());
        backend.Backend.Exam e = backend.examsOf(phone).get(0);
        assertTrue(e.closed);
        assertTrue(new File(backend.ftpRoot(), path + ".dat").isFile());
        assertTrue(new File(backend.ftpRoot(), path + ".inf").isFile());
    }

    @Test
    public void uploadWithoutNetworkTellsSo() throws Exception {
        recording("Jon", true);
        openHistory();
        waitFor(() -> screen().contains("Jon"));
        // Removing the active network makes the upload stop with a toast before any backend call,
        // so no exam is created.
        shadowOf((android.net.ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        menu(0, main.getResources().getStringArray(R.array.poplist_items)[1]);
        assertEquals(text(R.string.user_regist_net_unavailable), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(backend.examsOf(phone).isEmpty());
    }

    @Test
    public void uploadOfFileAlreadyOnServerMarksItUploaded() throws Exception {
        alreadyOnServer("Kim", true); // a paid recording: the phone login's checked upload
    }

    @Test
    public void uploadOfUnpaidFileAlreadyOnServerMarksItUploaded() throws Exception {
        alreadyOnServer("Kai", false); // unpaid: the upload with the exam id
    }

    /**
     * A server exam already holds a file with this name: the record's file name is set to the last
     * path segment plus .dat; payed picks which upload route runs. Both routes must show the
     * already-exists text and mark the row uploaded.
     */
    private void alreadyOnServer(String name, boolean payed) throws Exception {
        String path = serverRecord(name);
        MirhythmRecord r = recording(name, true);
        r.setMFileName(path.substring(path.lastIndexOf('/') + 1) + ".dat");
        r.setIsPayed(payed);
        com.cynenix.mirhythm.greendao.DBHelper.getInstance(RuntimeEnvironment.getApplication()).update(r);
        patient(name);
        openHistory();
        waitFor(() -> screen().contains(name));
        menu(0, main.getResources().getStringArray(R.array.poplist_items)[1]);
        waitFor(() -> screen().contains(text(R.string.error_datafile_already_exist)));
        assertTrue(rows().get(0).getIsUploaded());
    }

    @Test
    public void downloadReportThenOpenIt() throws Exception {
        String path = serverRecord("Lea");
        // an earlier download of the report stopped halfway: this one goes on from there
        byte[] report = java.nio.file.Files.readAllBytes(new File(backend.ftpRoot(), path + "_auto.pdf").toPath());
        File pdf = new File(com.cynenix.mirhythm.util.ConstValue.MIRHYTHM_ROOT_PATH + path + "_auto.pdf");
        pdf.getParentFile().mkdirs();
        java.nio.file.Files.write(pdf.toPath(), java.util.Arrays.copyOf(report, report.length / 2));
        // first_open_app makes the tab fetch Lea's server record when it opens.
        PreferenceUtil.getInstance().defaultPersist("first_open_app", true);
        openHistory();
        waitFor(() -> screen().contains("Lea"));
        // The third pop-up item downloads the report.
        menu(0, main.getResources().getStringArray(R.array.poplist_items)[2]);
        waitFor(() -> rows().get(0).getIsDownloaded() && screen().contains(text(R.string.download_file_success)));
        org.junit.Assert.assertArrayEquals(report, java.nio.file.Files.readAllBytes(pdf.toPath()));
        // The row keeps the local report path, and clicking the row passes that path to the
        // diagnosed report viewer.
        assertEquals(pdf.getPath(), rows().get(0).getMAutoPDFPath());
        row(0).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WSDiagnosedReportActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(pdf.getPath(), next.getStringExtra("pdf_report"));
        // Building the viewer from the captured intent checks that it sets up with that PDF
        // without failing.
        org.robolectric.Robolectric.buildActivity(WSDiagnosedReportActivity.class, next).setup();
    }
}
