/*
 * Robolectric tests drive the welcome and login screens against the backend that
 * TestSupport.backend starts. Before each test, setUp grants the permissions and the Bluetooth LE
 * feature, persists the backend's address as the web address and passes PHONE and PASSWORD to
 * Ui.account. The tests treat that pair as the valid login. They check what the app leaves behind:
 * toasts, field errors, the stored web address, the login values in PreferenceUtil and which
 * activity was started. Flows that reach the backend pass a condition to Ui.waitFor before
 * asserting.
 */
package com.cynenix.mirhythm.account;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.TestSupport;
import com.cynenix.mirhythm.activity.LoginActivity;
import com.cynenix.mirhythm.activity.MainActivity;
import com.cynenix.mirhythm.activity.WelcomeActivity;
import com.cynenix.mirhythm.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Setting the web address, phone+password login and service-code login, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * The valid pair; the failure test changes one value at a time, first the password and then
     * the phone.
     */
    private static final String PHONE = "13911110001";
    private static final String PASSWORD = "secret1";

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        TestSupport.grantPermissions();
        // The backend is started only on the first call in the JVM, but its address is persisted
        // on every call. That restores the address a test such as
        // webAddressIsSetOnWelcomeAndShownOnLogin clears.
        backend = TestSupport.backend();
        Ui.account(backend, PHONE, PASSWORD);
    }

    /**
     * Does not click login_ok, so each test chooses when the login is sent.
     */
    private LoginActivity login(String phone, String password) {
        LoginActivity login = Ui.open(LoginActivity.class, new Intent());
        Ui.type(login, R.id.account_wrapper, phone);
        Ui.type(login, R.id.password_wrapper, password);
        return login;
    }

    @Test
    public void webAddressIsSetOnWelcomeAndShownOnLogin() {
        // Clears the address that setUp stored, so the first login click must be refused with the
        // address-needed toast and no LoginActivity start.
        PreferenceUtil.getInstance().persist("persist_web_address", null);
        WelcomeActivity welcome = Ui.launch();
        Ui.click(welcome, R.id.welcome_login_btn);
        assertEquals(Ui.str(R.string.webservice_address_need), ShadowToast.getTextOfLatestToast());
        assertNull(Ui.started(LoginActivity.class));

        Ui.click(welcome, R.id.ip_setting);
        View form = Ui.dialog(welcome, "activity_webaddress_set");
        // 300 is above 255, so this is no valid IPv4 address: the form must show the format error
        // and the stored address must stay null.
        Ui.type(form, R.id.webservice_address_til, "300.1.1.1");
        Ui.type(form, R.id.webservice_port_til, "8687");
        Ui.click(form, R.id.webservice_address_set_btn);
        assertEquals(Ui.str(R.string.webservice_address_wrong_format), Ui.error(form, R.id.webservice_address_til));
        assertNull(PreferenceUtil.getInstance().getWebAddress());

        // Only the host is retyped and the port 8687 from before stays, so the stored value is
        // HOST + ":8687" and the dialog fragment is gone.
        Ui.type(form, R.id.webservice_address_til, Backend.HOST);
        Ui.click(form, R.id.webservice_address_set_btn);
        assertEquals(Backend.HOST + ":8687", PreferenceUtil.getInstance().getWebAddress());
        assertNull(welcome.getSupportFragmentManager().findFragmentByTag("activity_webaddress_set"));

        Ui.click(welcome, R.id.welcome_login_btn);
        Intent next = Ui.started(LoginActivity.class);
        assertNotNull(next);
        LoginActivity login = Ui.open(LoginActivity.class, next);
        Ui.click(login, R.id.login_ip_setting);
        View shown = Ui.dialog(login, "activity_webaddress_set");
        // The login screen's dialog is pre-filled with the stored host alone, without the port.
        assertEquals(Backend.HOST, Ui.field(shown, R.id.webservice_address_til).getText().toString());
    }

    @Test
    public void phoneLoginOpensMainScreen() throws Exception {
        LoginActivity login = login(PHONE, PASSWORD);
        Ui.click(login, R.id.login_ok);
        // A successful login finishes LoginActivity; only after that are the MainActivity start,
        // login type "1" and the phone as login name checked.
        Ui.waitFor("MainActivity", () -> login.isFinishing());
        assertNotNull(Ui.started(MainActivity.class));
        assertEquals("1", PreferenceUtil.getInstance().getLoginType());
        assertEquals(PHONE, PreferenceUtil.getInstance().getLoginName());
    }

    @Test
    public void wrongPasswordAndUnknownAccountGetTheirMessages() throws Exception {
        // Each failed attempt uses a fresh LoginActivity. Neither finishes, nothing is started and
        // the login type stays null, so a failed login stores nothing.
        LoginActivity wrong = login(PHONE, "nope12");
        Ui.click(wrong, R.id.login_ok);
        Ui.waitFor("wrong password message", () -> Ui.shows(Ui.root(wrong), Ui.str(R.string.error_ws_login_wrong)));
        LoginActivity unknown = login("13900009999", PASSWORD);
        Ui.click(unknown, R.id.login_ok);
        Ui.waitFor("unknown account message", () -> Ui.shows(Ui.root(unknown), Ui.str(R.string.error_ws_unknown)));
        assertFalse(wrong.isFinishing() || unknown.isFinishing());
        assertNull(Ui.started(MainActivity.class));
        assertNull(PreferenceUtil.getInstance().getLoginType());
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyCall() {
        LoginActivity login = login("", "");
        View root = Ui.root(login);
        // With both fields empty the button starts disabled. With only the phone typed, a click
        // gives the empty-password error and the progress bar stays GONE.
        assertFalse(root.findViewById(R.id.login_ok).isEnabled());
        Ui.type(root, R.id.account_wrapper, PHONE);
        Ui.click(root, R.id.login_ok);
        assertEquals(Ui.str(R.string.login_psw_empty), Ui.error(root, R.id.password_wrapper));
        assertEquals(View.GONE, root.findViewById(R.id.login_progress_bar).getVisibility());

        // The service-code dialog checks the name first. With a name and a code but the privacy
        // box unticked, it shows the policy toast and no progress.
        Ui.click(root, R.id.login_service_code);
        View code = Ui.dialog(login, "login_code");
        Ui.click(code, R.id.login_code_ok);
        assertEquals(Ui.str(R.string.login_code_name_empty), Ui.error(code, R.id.logincode_username_wrapper));
        Ui.type(code, R.id.logincode_username_wrapper, "Wang Fang");
        Ui.type(code, R.id.logincode_wrapper, "880002");
        Ui.click(code, R.id.login_code_ok);
        assertEquals(Ui.str(R.string.about_agree_privacy_policy_login), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, code.findViewById(R.id.login_code_progress_bar).getVisibility());
        assertNull(Ui.started(MainActivity.class));
    }

    @Test
    public void serviceCodeLoginStoresExamTypeAndOpensMainScreen() throws Exception {
        LoginActivity login = Ui.open(LoginActivity.class, new Intent());
        Ui.click(login, R.id.login_service_code);
        View code = Ui.dialog(login, "login_code");
        Ui.type(code, R.id.logincode_username_wrapper, "Wang Fang");
        Ui.type(code, R.id.logincode_wrapper, "880009");
        ((CheckBox) code.findViewById(R.id.privacy_policy_code_checkbox)).setChecked(true);
        Ui.click(code, R.id.login_code_ok);
        Ui.waitFor("wrong code message", () -> Ui.shows(code.getRootView(), Ui.str(R.string.error_ws_login_code_wrong)));

        Ui.type(code, R.id.logincode_wrapper, "880002");
        Ui.click(code, R.id.login_code_ok);
        Ui.waitFor("MainActivity", () -> login.isFinishing());
        assertNotNull(Ui.started(MainActivity.class));
        // A code login stores type "2", the code as login name, the entered name separately and
        // exam type 2.
        assertEquals("2", PreferenceUtil.getInstance().getLoginType());
        assertEquals("880002", PreferenceUtil.getInstance().getLoginName());
        assertEquals("Wang Fang", PreferenceUtil.getInstance().getLoginCodeName());
        assertEquals(2, PreferenceUtil.getInstance().getLoginCodeExamType());
    }

    @Test
    public void privacyPolicyAndUserAgreementLinksOpenTheirTexts() {
        LoginActivity login = Ui.open(LoginActivity.class, new Intent());
        // Each pair links a view to the title its dialog must show. The dialog is dismissed before
        // the next link, so getLatestDialog returns the new one.
        for (int[] link : new int[][]{{R.id.login_privacy_policy, R.string.privacy_policy},
                {R.id.login_user_agreement, R.string.user_agreement}}) {
            Ui.click(login, link[0]);
            Dialog shown = ShadowDialog.getLatestDialog();
            assertTrue(shown.isShowing());
            assertEquals(Ui.str(link[1]), ((TextView) shown.findViewById(R.id.user_tv_title)).getText().toString());
            assertTrue(((TextView) shown.findViewById(R.id.privacy_policy_content)).getText().length() > 0);
            shown.dismiss();
        }
    }

    @Test
    public void qqLoginStartsTheSignInScreenForItsRequestCode() {
        LoginActivity login = Ui.open(LoginActivity.class, new Intent());
        Ui.click(login, R.id.login_qqchat);
        // Only the request code is compared; if nothing was started for a result, the null return
        // fails the field access.
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(11101, signIn.requestCode);
    }
}
