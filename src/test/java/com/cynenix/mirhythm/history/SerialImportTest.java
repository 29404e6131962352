/*
 * Drives the history screen's serial-import menu action against a recorder folder written to a
 * temporary directory and named by the "ftdi.device.dir" system property, then checks the result
 * dialog, the database rows and the files. recorder() writes the folder's info file, ECG data and
 * PM file; importAndWaitForDialog() taps the menu item and polls until a new dialog with a message
 * view appears, returning its text. Each test sets the property itself, and unplug() clears it and
 * the noise property after every test, so a test that sets neither sees no device. The cases cover
 * a successful import with upload, a recorder whose user flag matches an existing row, a checksum
 * error, an unreadable date, an empty recorder and no device at all.
 */
package com.cynenix.mirhythm.history;

import android.app.Dialog;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.greendao.MirhythmRecord;
import com.cynenix.mirhythm.util.ConstValue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** USB serial import of a first-generation recorder through the FTDI cable. */
@RunWith(RobolectricTestRunner.class)
public class SerialImportTest extends HistoryTestBase {

    /**
     * 13 × 125 × 8 = 13000 bytes, filled by recorder() so the copied RKeXECG.dat can be compared
     * byte for byte after the import.
     */
    private final byte[] ecg = new byte[13 * 125 * 8];

    /** The recorder's folder as the cable stand-in reads it. */
    private File recorder(String flag) throws Exception {
        File dir = Files.createTempDirectory("recorder").toFile();
        // Written in ASCII; the User Flag line carries the flag passed in, which the first test
        // expects back as the record guid, and the Record Date later names the upload's date
        // folder.
        Files.write(new File(dir, "RKeXECG.inf").toPath(), ("Device=Mi-Rhythm\nRecord Date=2024-03-05\n"
                + "Record Time=10:20:30\nTime passed=00:10:00\nUser Flag=" + flag + "\n").getBytes(StandardCharsets.US_ASCII));
        // The cast keeps the low byte of each index, so the pattern repeats every 256 bytes rather
        // than being constant; index 300 gives 44.
        for (int i = 0; i < ecg.length; i++) ecg[i] = (byte) i;
        Files.write(new File(dir, "RKeXECG.dat").toPath(), ecg);
        Files.write(new File(dir, "RKeXPM.dat").toPath(), new byte[]{5, 0, 7, 0});
        // Set only after all three files exist; unplug() removes it again.
        System.setProperty("ftdi.device.dir", dir.getPath());
        return dir;
    }

    /**
     * Runs after every test, so a leftover directory or noise flag cannot leak into the next one.
     */
    @After
    public void unplug() {
        System.clearProperty("ftdi.device.dir");
        System.clearProperty("ftdi.device.noise");
    }

    private String importAndWaitForDialog() throws Exception {
        openHistory();
        // Remembered so the loop waits for a dialog that appears after the tap, not the one left
        // from opening the history.
        Dialog before = ShadowDialog.getLatestDialog();
        ((Toolbar) main.findViewById(R.id.history_toolbar)).getMenu()
                .performIdentifierAction(R.id.action_menu_serial_import, 0);
        // Polls every 20 ms for up to 30 s; a new dialog that lacks the custom_dialog_message text
        // view, such as a progress dialog, keeps it waiting.
        for (long end = System.currentTimeMillis() + 30000; ShadowDialog.getLatestDialog() == before
                || !(ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_message) instanceof TextView); Thread.sleep(20)) {
            assertTrue("no dialog", System.currentTimeMillis() < end);
            // Idling the main looper lets the import's posted callbacks reach the UI between
            // polls.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_message)).getText().toString();
    }

    @Test
    public void importInsertsRecordWithItsFilesAndUploadsIt() throws Exception {
        recorder("REC-42");
        assertEquals(text(R.string.dialog_message_file_import_success), importAndWaitForDialog());
        MirhythmRecord r = rows().get(0);
        assertEquals("REC-42", r.getMRecordGuid());
        assertEquals("00:10:00", r.getMTimePassed());
        assertTrue(r.getIsImported());
        // Delta 0 makes this an exact match with ACCURACY_DATA.
        assertEquals(ConstValue.ACCURACY_DATA, r.getMPrecision(), 0); // the report's wave scales by it
        // The imported files are looked up in the folder that holds the record's .dat path.
        File dir = new File(r.getMDatPath()).getParentFile();
        assertArrayEquals(ecg, Files.readAllBytes(new File(dir, "RKeXECG.dat").toPath()));
        assertTrue(new File(dir, "RKeXECG.inf").isFile());
        assertTrue(new File(dir, "RKeXPM.dat").isFile());
        dialogOk(); // a phone user's import goes on to the upload, into the .inf's date folder
        waitFor(() -> rows().get(0).getIsUploaded());
        // The folder path is built from the info file's Record Date, split into year, month and
        // day.
        assertTrue(new File(backend.ftpRoot(), "2024/03/05").isDirectory());
        // Once the upload is done no list item shows the not-uploaded label.
        assertFalse(screen().contains(text(R.string.history_list_item_unupload)));
    }

    @Test
    public void importOfKnownRecordingUpdatesItsRow() throws Exception {
        MirhythmRecord old = recording("Max", false);
        old.setMRecordGuid("REC-7");
        // The existing row gets the same guid as the recorder's User Flag before the import runs.
        com.cynenix.mirhythm.greendao.DBHelper.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).update(old);
        recorder("REC-7");
        assertEquals(text(R.string.dialog_message_file_import_success), importAndWaitForDialog());
        // A single row means the import changed the existing row instead of adding one, and the
        // name asserted next survives.
        assertEquals(1, rows().size());
        assertTrue(rows().get(0).getIsImported());
        assertEquals("Max", rows().get(0).getMPatientName());
        assertTrue(new File(rows().get(0).getMDatPath()).isFile());
    }

    @Test
    public void badChecksumEndsInFailureDialog() throws Exception {
        recorder("REC-9");
        // Set after recorder() so the folder is complete; with noise on, the import ends in the
        // failure dialog and writes no row.
        System.setProperty("ftdi.device.noise", "true");
        assertEquals(text(R.string.dialog_message_file_import_fail), importAndWaitForDialog());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void unreadableInfoDateEndsInFailureDialog() throws Exception {
        File dir = recorder("REC-8");
        // Replaces the info file with a date in words and no Device or Time passed lines.
        Files.write(new File(dir, "RKeXECG.inf").toPath(), ("Record Date=5 March 2024\nRecord Time=10:20:30\n"
                + "User Flag=REC-8\n").getBytes(StandardCharsets.US_ASCII));
        assertEquals(text(R.string.dialog_message_file_import_fail), importAndWaitForDialog());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void recorderWithNoFilesEndsTheImport() throws Exception {
        // An empty folder still yields the success dialog but adds no row.
        System.setProperty("ftdi.device.dir", Files.createTempDirectory("recorder").toString());
        assertEquals(text(R.string.dialog_message_file_import_success), importAndWaitForDialog());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void noDeviceTellsSo() throws Exception {
        openHistory();
        ((Toolbar) main.findViewById(R.id.history_toolbar)).getMenu()
                .performIdentifierAction(R.id.action_menu_serial_import, 0);
        // With no directory property set, one idle is enough for the connection error text to
        // show.
        idle();
        assertTrue(screen().contains(text(R.string.sp_error_connectting)));
    }
}
