/*
 * Tests the home page's patient list against the app's local database and a test backend. setUp
 * registers a new account for each test through the same web-service call the register screen
 * uses, then stores a phone login for it, so server patients never carry over between tests.
 * Patients are set up either as local rows with db.insert or as server entries with onServer;
 * open() then builds MainActivity, finds its FragmentHomePage and waits for the list's refresh to
 * end. Three helpers read what the list shows, what the database stores and what the backend
 * serves; each test drives the add dialog, the edit dialog or the delete popup and compares those
 * three views.
 */
package com.cynenix.mirhythm.patients;

import android.app.Application;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.TestSupport;
import com.cynenix.mirhythm.activity.MainActivity;
import com.cynenix.mirhythm.connection.net.ws.connect.AccountDaoImp;
import com.cynenix.mirhythm.connection.net.ws.connect.UserDaoImp;
import com.cynenix.mirhythm.connection.net.ws.xml.AccountXMLInfo;
import com.cynenix.mirhythm.connection.net.ws.xml.UserXMLInfo;
import com.cynenix.mirhythm.fragment.FragmentHomePage;
import com.cynenix.mirhythm.greendao.DBHelper;
import com.cynenix.mirhythm.greendao.User;
import com.cynenix.mirhythm.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import backend.Backend;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Patient jobs on the home page: list and refresh, add, edit, delete, and the checks they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PatientJobsTest {

    /**
     * The database, the backend and the account are set in setUp; main and home stay null until
     * open() runs.
     */
    private Application app;
    private Backend backend;
    private DBHelper db;
    private String account;
    private MainActivity main;
    private FragmentHomePage home;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.grantPermissions();
        backend = TestSupport.backend();
        // each test gets its own account, registered as the register screen does
        account = "139" + (System.nanoTime() % 100000000L + 100000000L) / 10;
        Map<String, String> p = new LinkedHashMap<>();
        p.put("key", "k");
        p.put("xml", new AccountXMLInfo(account, "pw123456", "pw123456", "1").getRegisterXML());
        // exceute sends the register request with the account, its password twice and type "1".
        new AccountDaoImp(app).exceute(p, "user_register");
        TestSupport.storePhoneLogin(account);
        db = DBHelper.getInstance(app);
    }

    private User patient(String name, boolean onServer) {
        // Every test patient gets the same phone, age "40", height 170 and weight 60, is tied to
        // this test's account and has a random UUID. The onServer value fills two of the flags.
        return new User(null, "13912345678", name, "40", 170, 60, (byte) 0, (byte) 0, account,
                UUID.randomUUID().toString(), onServer, onServer, null);
    }

    /** Puts a patient on the server as the app's sync request does. */
    private void onServer(User u) throws Exception {
        UserXMLInfo xml = new UserXMLInfo();
        xml.setInfo(u, false);
        Map<String, String> p = new LinkedHashMap<>();
        p.put("key", "k");
        p.put("xml", xml.getUserXML());
        new UserDaoImp(app).exceute(p, "sync_users");
    }

    private void open() {
        // The activity is built with no intent extras, so it relies on the login stored in setUp.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // home is taken from the activity's fragment list; if there is more than one
        // FragmentHomePage, the last one wins.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof FragmentHomePage) home = (FragmentHomePage) f;
        waitFor(() -> !refresh().isRefreshing());
    }

    private SwipeRefreshLayout refresh() {
        return home.getView().findViewById(R.id.home_page_users_recyclerlayout);
    }

    /**
     * The 10 s limit is wall-clock time, but each pass advances the looper by 50 ms, so delayed
     * posts come due without real sleeping.
     */
    private void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // One more 50 ms idle after the condition holds lets posts queued by the change that
        // satisfied it run too.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Only the rows the RecyclerView has attached are read, so names() lists the visible rows, in
     * display order.
     */
    private List<String> names() {
        RecyclerView rv = home.getView().findViewById(R.id.home_page_users_recyclerview);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            l.add(((TextView) rv.getChildAt(i).findViewById(R.id.home_page_user_name)).getText().toString());
        return l;
    }

    private View row(String name) {
        RecyclerView rv = home.getView().findViewById(R.id.home_page_users_recyclerview);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.home_page_user_name);
            if (name.equals(t.getText().toString())) return rv.getChildAt(i);
        }
        // A null result here makes popup fail at its first findViewById.
        return null;
    }

    private List<String> stored() {
        List<String> l = new ArrayList<>();
        for (User u : db.loadAllUsers()) l.add(u.getMPatientName());
        return l;
    }

    private List<String> served() {
        List<String> l = new ArrayList<>();
        for (Backend.Patient p : backend.patientsOf(account)) l.add(p.name);
        return l;
    }

    /** Long press on a row, then the popup entry with this text. */
    private void popup(String name, String entry) {
        View v = row(name).findViewById(R.id.home_page_user_name);
        while (!v.isLongClickable()) v = (View) v.getParent();
        v.performLongClick();
        assertTrue(click(shadowOf(app).getLatestPopupWindow().getContentView(), entry));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * The search is depth-first and clicks the first TextView whose text matches exactly; it
     * returns what performClick returned, or false if no view matched.
     */
    private static boolean click(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v.performClick();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (click(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /**
     * This is the same search as click, but it only reports whether a match exists.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** FAB, then the add dialog. */
    private View addDialog() throws InterruptedException {
        Thread.sleep(600); // the FAB ignores a second tap within 500 ms
        home.getView().findViewById(R.id.home_add_user).performClick();
        shadowOf(getMainLooper()).idle();
        // The dialog's view is taken from the fragment tagged "add_user_info" on the activity's
        // support fragment manager.
        return main.getSupportFragmentManager().findFragmentByTag("add_user_info").getView();
    }

    private static void fill(View d, String phone, String name, String height, String weight, String age, int sex) {
        // A null phone leaves the field as the dialog filled it in, for example from the SIM
        // number. The age goes into the birthday field, and sex is a spinner index.
        if (phone != null) ((EditText) d.findViewById(R.id.user_info_phone_edittext)).setText(phone);
        ((EditText) d.findViewById(R.id.user_info_name_edittext)).setText(name);
        ((EditText) d.findViewById(R.id.user_info_height_edittext)).setText(height);
        ((EditText) d.findViewById(R.id.user_info_weight_edittext)).setText(weight);
        ((EditText) d.findViewById(R.id.user_info_birthday)).setText(age);
        ((Spinner) d.findViewById(R.id.user_info_sex_spinner)).setSelection(sex);
        shadowOf(getMainLooper()).idle();
    }

    private boolean dialogOpen(String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    @Test
    public void listShowsLocalPatientsAndAddsServerOnesOnFirstShowAndRefresh() throws Exception {
        db.insert(patient("Ann", false));
        // Otto belongs to a different account, so the list shows only Ann and Bob, even though
        // Otto's row is in the database.
        User other = patient("Otto", false);
        other.setMAccountName("13700000000");
        db.insert(other);
        onServer(patient("Bob", false));
        open();
        waitFor(() -> names().contains("Bob"));
        assertEquals(2, names().size());
        assertTrue(names().contains("Ann"));
        // The server patient Bob is saved locally with its on-web flag set on the list's first
        // show.
        assertTrue(db.queryUser("Bob").getIsExistInWeb());

        onServer(patient("Cy", false));
        // Cy is added on the server after open, so only the pull-to-refresh can bring it in.
        TestSupport.pull(refresh());
        waitFor(() -> names().contains("Cy"));
        assertEquals(3, stored().size());
    }

    @Test
    public void addSyncsFirstPatientAndStoresLaterOnesLocally() throws Exception {
        ShadowTelephonyManager sim = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // The SIM line number "+8613912345678", with country "cn", is shown in the add dialog as
        // "13912345678".
        sim.setLine1Number("+8613912345678");
        sim.setSimCountryIso("cn");
        open();
        View d = addDialog();
        assertEquals("13912345678", ((EditText) d.findViewById(R.id.user_info_phone_edittext)).getText().toString());
        fill(d, null, "Dan", "180", "75", "40", 1);
        d.findViewById(R.id.user_info_save).performClick();
        waitFor(() -> names().contains("Dan"));
        assertFalse(dialogOpen("add_user_info"));
        Backend.Patient p = backend.patientsOf(account).get(0);
        assertEquals("Dan", p.name);
        // Spinner index 1 reaches the server as sex "F".
        assertEquals("F", p.sex);
        assertEquals("40", p.age);
        assertEquals("180", p.height);
        assertEquals("75", p.weight);
        assertEquals("13912345678", p.phone);
        // The first patient added is sent to the server and marked as on the web.
        assertTrue(db.queryUser("Dan").getIsExistInWeb());

        d = addDialog();
        fill(d, "13912345679", "Eve", "160", "50", "30", 0);
        d.findViewById(R.id.user_info_save).performClick();
        waitFor(() -> names().contains("Eve"));
        // The second add is only stored locally: it is not flagged as on the web, and the server
        // still holds just one patient.
        assertFalse(db.queryUser("Eve").getIsExistInWeb());
        assertEquals(1, served().size());
    }

    @Test
    public void addRefusesEmptyNameAndLocalDuplicate() throws Exception {
        db.insert(patient("Ann", false));
        open();
        View d = addDialog();
        // An empty name is refused, and the dialog stays open.
        fill(d, "13912345678", "", "170", "60", "40", 0);
        d.findViewById(R.id.user_info_save).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(dialogOpen("add_user_info"));
        fill(d, "13912345678", "Bea", "170", "60", "220", 0); // age must be below 220
        d.findViewById(R.id.user_info_save).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(dialogOpen("add_user_info"));
        assertEquals(1, stored().size());

        // A name that already exists locally shows the already-existed error; nothing new is
        // stored and nothing reaches the server.
        fill(d, "13912345678", "Ann", "170", "60", "40", 0);
        d.findViewById(R.id.user_info_save).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(dialogOpen("add_user_info"));
        assertTrue(shows(d.getRootView(), app.getString(R.string.user_info_save_error_existed_user)));
        assertEquals(1, stored().size());
        assertTrue(served().isEmpty());
    }

    @Test
    public void addOfNameTheServerHasStoresNothing() throws Exception {
        onServer(patient("Ann", false));
        // first_open_app is stored as false before the screen opens.
        PreferenceUtil.getInstance().defaultPersist("first_open_app", false);
        open();
        View d = addDialog();
        fill(d, "13912345678", "Ann", "180", "75", "41", 0);
        View root = d.getRootView();
        d.findViewById(R.id.user_info_save).performClick();
        // The name-duplicate message comes back from the server's answer, so this polls for it
        // instead of idling once.
        waitFor(() -> shows(root, app.getString(R.string.user_info_name_duplicate)));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(dialogOpen("add_user_info"));
        // After the refusal, the dialog stays open with the name field still editable, nothing is
        // stored locally and the server patient keeps age "40" instead of 41.
        assertTrue(d.findViewById(R.id.user_info_name_edittext).isEnabled());
        assertTrue(stored().isEmpty());
        assertEquals("40", backend.patientsOf(account).get(0).age);
    }

    @Test
    public void editChangesStoredPatient() throws Exception {
        db.insert(patient("Ann", false));
        open();
        popup("Ann", "Edit");
        View d = main.getSupportFragmentManager().findFragmentByTag("edit_user_info").getView();
        EditText name = d.findViewById(R.id.user_info_name_edittext);
        assertEquals("Ann", name.getText().toString());
        // In the edit dialog, the name is shown but cannot be changed.
        assertFalse(name.isEnabled());
        ((EditText) d.findViewById(R.id.user_info_weight_edittext)).setText("65");
        d.findViewById(R.id.user_info_save).performClick();
        // The checks wait for both the dialog closing and the list refresh it triggers to end, so
        // the row reflects the saved value.
        waitFor(() -> !dialogOpen("edit_user_info") && !refresh().isRefreshing());
        assertEquals(Integer.valueOf(65), db.queryUser("Ann").getMPatientWeight());
        assertEquals(1, stored().size());
        // The new weight appears in the database and in the list row, without adding a second row.
        assertEquals("65", ((TextView) row("Ann").findViewById(R.id.home_page_user_weight)).getText().toString());
    }

    @Test
    public void deleteRemovesServerPatientOnServerAndLocalOneFromDatabase() throws Exception {
        db.insert(patient("Ann", false));
        onServer(patient("Bob", false));
        open();
        waitFor(() -> names().contains("Bob"));
        popup("Bob", "Delete");
        // The delete only happens after the confirm dialog's positive button is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        waitFor(() -> !names().contains("Bob"));
        // Bob is removed both from the server and from the local database.
        assertTrue(served().isEmpty());
        assertNull(db.queryUser("Bob"));

        // The next popup waits for the refresh started by the first delete to end.
        waitFor(() -> !refresh().isRefreshing());
        popup("Ann", "Delete");
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        // Ann was never on the server, so deleting her clears her local row.
        waitFor(() -> names().isEmpty());
        assertTrue(stored().isEmpty());
    }

    @Test
    public void deleteRefusedByServerKeepsPatient() throws Exception {
        db.insert(patient("Ann", true)); // marked as on the server, which does not have it
        open();
        popup("Ann", "Delete");
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        // The refused delete still ends the refresh; the extra 500 ms lets the error text appear.
        waitFor(() -> !refresh().isRefreshing());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shows(main.getWindow().getDecorView(), app.getString(R.string.error_delete_user_failed)));
        // After the server refuses, the patient keeps its local row and stays in the list.
        assertNotNull(db.queryUser("Ann"));
        assertEquals(1, names().size());
    }
}
