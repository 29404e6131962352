/*
 * Drives registration and password reset end to end under Robolectric. Each test opens the welcome
 * or login screen, then opens the register screen from the intent that screen started, enters a
 * phone and reads the SMS code back from the log. It then hands the register screen's result back
 * to the caller by hand, and the caller shows its password dialog. setUp seeds one registered
 * phone in the shared Backend, and tests read stored passwords back from it. The helpers must run
 * in order: openRegister, toCodeScreen, passwordDialog, setPassword.
 */
package com.cynenix.mirhythm.account;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.TestSupport;
import com.cynenix.mirhythm.activity.AccountRegisterActivity;
import com.cynenix.mirhythm.activity.LoginActivity;
import com.cynenix.mirhythm.activity.WelcomeActivity;
import com.cynenix.mirhythm.bean.model.CountrySortModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register (country, SMS code, password) and forgotten password, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobsTest {

    /**
     * Seeded in setUp with password "first1"; the duplicate test registers it again and expects
     * that password to stay.
     */
    private static final String REGISTERED = "13922220001";

    /**
     * The account store the app's requests reach; tests read accounts from it to check what the
     * screens sent.
     */
    private Backend backend;
    /**
     * Set by openRegister and kept so tearDown can take the register screen down after each test.
     */
    private ActivityController<AccountRegisterActivity> register;

    @Before
    public void setUp() throws Exception {
        // Permissions are granted before any activity is built; the seed only registers when the
        // phone is absent, so a backend that already holds it is left as is.
        TestSupport.grantPermissions();
        backend = TestSupport.backend();
        Ui.account(backend, REGISTERED, "first1");
    }

    @After
    public void tearDown() {
        // stops the code screen's countdown timer
        if (register != null) {
            // Pause, stop, destroy is the lifecycle order from the resumed state that setup()
            // left.
            register.pause().stop().destroy();
        }
    }

    /** Opens the register screen the caller started. */
    private AccountRegisterActivity openRegister() {
        // Ui.started picks the register intent out of the application's started-activity queue, so
        // the screen gets the caller's extras such as register_is_register; setup() then runs
        // create, start and resume.
        register = Robolectric.buildActivity(AccountRegisterActivity.class, Ui.started(AccountRegisterActivity.class)).setup();
        ShadowLooper.idleMainLooper();
        return register.get();
    }

    /** Enters the phone (the button waits for one) and waits for the code screen. */
    private AccountRegisterActivity toCodeScreen(AccountRegisterActivity activity, String phone) throws Exception {
        // The button must start disabled, so the later click proves that typing a phone is what
        // enabled it.
        assertFalse(activity.findViewById(R.id.register_phone_next).isEnabled());
        Ui.type(activity, R.id.register_phone_til, phone);
        Ui.click(activity, R.id.register_phone_next);
        // The code screen appears inside the same activity after background work, hence the
        // polling wait.
        Ui.waitFor("code screen", () -> activity.findViewById(R.id.register_icode_edit) != null);
        return activity;
    }

    /** The code the SMS stand-in "sent": it logs it under tag SMSSDK. */
    private static String sentCode() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SMSSDK");
        // The newest SMSSDK entry is taken, so a resend within a test yields its latest code; an
        // empty log throws here.
        String msg = logs.get(logs.size() - 1).msg;
        // The code is the last four characters of the message, e.g. a message ending "...4821"
        // gives "4821".
        return msg.substring(msg.length() - 4);
    }

    private void submitCode(AccountRegisterActivity activity, String code) {
        ((EditText) activity.findViewById(R.id.register_icode_edit)).setText(code);
        Ui.click(activity, R.id.register_icode_next);
    }

    /** Passes the SMS step and hands its result back to the caller, which opens the password dialog. */
    private View passwordDialog(Activity caller, AccountRegisterActivity activity, String phone) throws Exception {
        toCodeScreen(activity, phone);
        // The request is only peeked, not consumed, and kept so the same intent can be answered
        // with the result later.
        Intent request = shadowOf(caller).peekNextStartedActivityForResult().intent;
        submitCode(activity, sentCode());
        // Accepting the code finishes the register screen, and only then is its result code final.
        Ui.waitFor("code accepted", activity::isFinishing);
        // Robolectric does not carry results between activities by itself, so the caller's
        // onActivityResult is fed by hand, with no data intent.
        shadowOf(caller).receiveResult(request, shadowOf(activity).getResultCode(), null);
        ShadowLooper.idleMainLooper();
        // The password dialog is a platform fragment, unlike the support one that Ui.dialog looks
        // up.
        return caller.getFragmentManager().findFragmentByTag("edit_and_register_fragment").getView();
    }

    private void setPassword(View dialog, String password) {
        Ui.type(dialog, R.id.user_register_psw_til, password);
        Ui.type(dialog, R.id.user_register_confirm_psw_til, password);
        Ui.click(dialog, R.id.user_register_ok);
    }

    @Test
    public void registerWithCountryListSmsCodeAndPassword() throws Exception {
        WelcomeActivity welcome = Ui.launch();
        Ui.click(welcome, R.id.welcome_register_btn);
        // The default false makes a missing extra fail the check too.
        assertTrue(shadowOf(welcome).peekNextStartedActivityForResult().intent.getBooleanExtra("register_is_register", false));

        AccountRegisterActivity activity = openRegister();
        assertEquals(Ui.str(R.string.login_register_user), ((Toolbar) activity.findViewById(R.id.register_toolbar)).getTitle());
        Ui.click(activity, R.id.register_phone_country);
        // The country picker is a support dialog fragment shown under "getCountry".
        View list = Ui.dialog(activity, "getCountry");
        ListView countries = list.findViewById(R.id.country_listview);
        // Starting from "" lets the first row pass; each later letter must not sort below the one
        // before.
        String previous = "";
        for (int i = 0; i < countries.getCount(); i++) {
            String letter = ((CountrySortModel) countries.getItemAtPosition(i)).getSortLetter();
            assertTrue("sorted by pinyin letter", previous.compareTo(letter) <= 0);
            previous = letter;
        }
        View sideBar = list.findViewById(R.id.country_sidebar);
        // The sidebar is taken as 27 equal rows, so with a height of 540 px each row is 20 px and
        // y is 50, the middle of the third row.
        float y = sideBar.getHeight() * 2.5f / 27;  // "C", third of A-Z and #
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN must be enough to set the letter overlay and scroll the list to its
        // first C row.
        sideBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        ShadowLooper.idleMainLooper();
        assertEquals("C", ((TextView) list.findViewById(R.id.country_list_shown_letter)).getText().toString());
        assertEquals("C", ((CountrySortModel) countries.getItemAtPosition(countries.getFirstVisiblePosition())).getSortLetter());

        ((EditText) list.findViewById(R.id.country_list_clear_edittext)).setText("Chi");
        ShadowLooper.idleMainLooper();
        assertEquals(1, countries.getAdapter().getCount());
        countries.performItemClick(countries.getAdapter().getView(0, null, countries), 0, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(Ui.shows(Ui.root(activity), "China(86)"));

        // This phone is not seeded, so registration can succeed.
        View dialog = passwordDialog(welcome, activity, "13922220002");
        setPassword(dialog, "abc12");
        // Five characters draw the minimum-length error on the password field; the seven-character
        // retry passes.
        assertEquals(Ui.str(R.string.user_regist_error_minlen), Ui.error(dialog, R.id.user_register_psw_til));
        setPassword(dialog, "pass123");
        // The account is stored asynchronously, so poll for it before reading its password.
        Ui.waitFor("account stored", () -> backend.findAccount("13922220002") != null);
        assertEquals("pass123", backend.findAccount("13922220002").pwd);
        Ui.waitToast(R.string.user_regist_successful);
    }

    @Test
    public void badOrEmptySmsCodeIsRefused() throws Exception {
        WelcomeActivity welcome = Ui.launch();
        Ui.click(welcome, R.id.welcome_register_btn);
        AccountRegisterActivity activity = toCodeScreen(openRegister(), "13922220003");
        View root = Ui.root(activity);
        submitCode(activity, "");
        // An empty code is refused at once, without a backend round trip.
        assertTrue(Ui.shows(root, Ui.str(R.string.register_icode_empty)));
        // The sent code plus one, modulo 10000 and zero-padded, always differs from it, e.g.
        // "0999" gives "1000" and "9999" gives "0000".
        String wrong = String.format("%04d", (Integer.parseInt(sentCode()) + 1) % 10000);
        submitCode(activity, wrong);
        Ui.waitFor("wrong code message", () -> Ui.shows(root, "Wrong verification code"));
        // After a refused code the screen stays open with its button enabled so the user can try
        // again.
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.register_icode_next).isEnabled());
    }

    @Test
    public void duplicateRegistrationGetsItsMessage() throws Exception {
        WelcomeActivity welcome = Ui.launch();
        Ui.click(welcome, R.id.welcome_register_btn);
        View dialog = passwordDialog(welcome, openRegister(), REGISTERED);
        // Both fields empty draw the minimum-length error; a password with an empty confirmation
        // then draws the mismatch error on the confirm field.
        Ui.click(dialog, R.id.user_register_ok);
        assertEquals(Ui.str(R.string.user_regist_error_minlen), Ui.error(dialog, R.id.user_register_psw_til));
        Ui.type(dialog, R.id.user_register_psw_til, "other12");
        Ui.click(dialog, R.id.user_register_ok);
        assertEquals(Ui.str(R.string.user_regist_error_differ), Ui.error(dialog, R.id.user_register_confirm_psw_til));
        setPassword(dialog, "other12");
        Ui.waitToast(R.string.user_regist_already);
        // The refused second registration must leave the seeded password untouched.
        assertEquals("first1", backend.findAccount(REGISTERED).pwd);
    }

    @Test
    public void forgottenPasswordIsResetWithFlag3() throws Exception {
        String phone = "13922220004";
        Ui.account(backend, phone, "old123");

        LoginActivity login = Ui.open(LoginActivity.class, new Intent());
        Ui.click(login, R.id.login_forget_password);
        // Here the default true makes a missing extra fail, since reset mode needs false.
        assertFalse(shadowOf(login).peekNextStartedActivityForResult().intent.getBooleanExtra("register_is_register", true));
        View dialog = passwordDialog(login, openRegister(), phone);
        // In reset mode the dialog hides the old-password field.
        assertEquals(View.GONE, dialog.findViewById(R.id.user_register_old_psw_til).getVisibility());
        setPassword(dialog, "new1234");
        Ui.waitFor("password reset", () -> "new1234".equals(backend.findAccount(phone).pwd));
        Ui.waitToast(R.string.user_modify_successful);
    }
}
