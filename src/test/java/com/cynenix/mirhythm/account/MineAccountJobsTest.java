/*
 * Robolectric tests of the Mine tab and the account info screen under a stored phone login.
 * mineTab stores the login, opens MainActivity and moves the pager to item 2. accountInfo goes on
 * from there to MineActivity's preference list, where tap and confirmDialog drive the rows and the
 * confirm button. assertLoggedOut checks both the stored login and what the next launch shows. The
 * password test also reads the backend's account to see that the new password arrived.
 */
package com.cynenix.mirhythm.account;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.TestSupport;
import com.cynenix.mirhythm.activity.MainActivity;
import com.cynenix.mirhythm.activity.MineActivity;
import com.cynenix.mirhythm.activity.WelcomeActivity;
import com.cynenix.mirhythm.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Viewing the web address, change password and log out, from the Mine tab and the account info screen. */
@RunWith(RobolectricTestRunner.class)
public class MineAccountJobsTest {

    private Backend backend;
    /**
     * Set by mineTab and read afterwards by the tests that use the toolbar or check finishing.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.grantPermissions();
        backend = TestSupport.backend();
    }

    /** Logs in (stored, as after LoginActivity), opens the main screen and shows the Mine tab. */
    private View mineTab(String phone) {
        // Stored before MainActivity opens, so the activity starts logged in.
        TestSupport.storePhoneLogin(phone);
        main = Ui.open(MainActivity.class, new Intent());
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        // Runs the tasks the page change posted before any view is looked up; the root view
        // returned lets callers find the other Mine views.
        ShadowLooper.idleMainLooper();
        return main.findViewById(R.id.mine_login_out).getRootView();
    }

    /** Mine tab → account info: the preference list of AccountInfosFragment. */
    private ListView accountInfo(String phone) {
        Ui.click(mineTab(phone), R.id.mine_account_info);
        Intent next = Ui.started(MineActivity.class);
        // Account info must be requested with flag 0; MineActivity then holds a PreferenceFragment
        // in R.id.container whose rows sit in android.R.id.list.
        assertEquals(0, next.getIntExtra("extra_fragment_flag", -1));
        MineActivity mine = Ui.open(MineActivity.class, next);
        PreferenceFragment info = (PreferenceFragment) mine.getFragmentManager().findFragmentById(R.id.container);
        return info.getView().findViewById(android.R.id.list);
    }

    private static int position(ListView list, int keyId) {
        for (int i = 0; i < list.getCount(); i++) {
            if (Ui.str(keyId).equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                return i;
            }
        }
        // A missing key fails with its name rather than with an index error further on.
        throw new AssertionError("no preference " + Ui.str(keyId));
    }

    /** Taps the preference row and returns its view. */
    private static View tap(ListView list, int keyId) {
        int i = position(list, keyId);
        // The row view comes from the adapter and is clicked with position and id both i. It is
        // returned so the caller can click a button inside it, as logout_btn is.
        View view = list.getAdapter().getView(i, null, list);
        list.performItemClick(view, i, i);
        ShadowLooper.idleMainLooper();
        return view;
    }

    private static void confirmDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void assertLoggedOut() {
        // After logout the login type is an empty string but the login name is null, hence the two
        // different checks.
        assertTrue(PreferenceUtil.getInstance().getLoginType().isEmpty());
        assertNull(PreferenceUtil.getInstance().getLoginName());
        // the next start shows the welcome controls instead of going to the main screen
        WelcomeActivity welcome = Ui.launch();
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.welcome_login_btn).getVisibility());
        assertNull(Ui.started(MainActivity.class));
    }

    @Test
    public void webAddressIsViewedFromMineMenu() {
        mineTab("13933330004");
        Toolbar toolbar = main.findViewById(R.id.mine_toolbar);
        // Returns true only if the menu item was handled. The dialog then shows the host that
        // setUp persisted, in a field that is disabled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.webservice_setting_menu, 0));
        ShadowLooper.idleMainLooper();
        EditText ip = Ui.field(Ui.dialog(main, "mine_webaddress_set"), R.id.webservice_address_til);
        assertEquals(Backend.HOST, ip.getText().toString());
        assertFalse(ip.isEnabled());
    }

    @Test
    public void changePasswordClearsLoginAndReturnsToLauncher() throws Exception {
        String phone = "13933330001";
        Ui.account(backend, phone, "old123");
        ListView list = accountInfo(phone);
        // The summary keeps the first 3 and last 4 digits: 13933330001 shows as 139****0001.
        assertEquals("139****0001", String.valueOf(((Preference) list.getItemAtPosition(
                position(list, R.string.account_infos_account_key))).getSummary()));
        tap(list, R.string.account_infos_editpsw_key);
        View dialog = ((Activity) list.getContext()).getFragmentManager()
                .findFragmentByTag("edit_and_register_fragment").getView();
        Ui.type(dialog, R.id.user_register_old_psw_til, "old123");
        Ui.type(dialog, R.id.user_register_psw_til, "new1234");
        Ui.type(dialog, R.id.user_register_confirm_psw_til, "new1234");
        Ui.click(dialog, R.id.user_register_ok);
        // The first wait sees the new password reach the backend, the second sees the stored login
        // name cleared. Then the WelcomeActivity start must carry FLAG_ACTIVITY_CLEAR_TASK.
        Ui.waitFor("password changed", () -> "new1234".equals(backend.findAccount(phone).pwd));
        Ui.waitFor("back to the launcher", () -> PreferenceUtil.getInstance().getLoginName() == null);
        Intent welcome = Ui.started(WelcomeActivity.class);
        assertNotNull(welcome);
        assertTrue((welcome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertLoggedOut();
    }

    @Test
    public void logoutFromMineTab() {
        View mine = mineTab("13933330002");
        Ui.click(mine, R.id.mine_login_out);
        confirmDialog();
        assertNotNull(Ui.started(WelcomeActivity.class));
        // The logout also finishes the main screen it started from.
        assertTrue(main.isFinishing());
        assertLoggedOut();
    }

    @Test
    public void logoutFromAccountInfo() {
        ListView list = accountInfo("13933330003");
        // The logout row's own view holds logout_btn, so the row is tapped first and then its
        // button, followed by the confirm.
        Ui.click(tap(list, R.string.account_infos_logout_key), R.id.logout_btn);
        confirmDialog();
        assertNotNull(Ui.started(WelcomeActivity.class));
        assertLoggedOut();
    }
}
