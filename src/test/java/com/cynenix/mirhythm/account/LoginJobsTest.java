package com.cynenix.mirhythm.account;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.TestSupport;
import com.cynenix.mirhythm.activity.LoginActivity;
import com.cynenix.mirhythm.activity.MainActivity;
import com.cynenix.mirhythm.activity.WelcomeActivity;
import com.cynenix.mirhythm.connection.net.ws.connect.AccountDaoImp;
import com.cynenix.mirhythm.connection.net.ws.xml.AccountXMLInfo;
import com.cynenix.mirhythm.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Web address, phone+password login and service-code login, run through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    private static final String PHONE = "13911110001";
    private static final String PASSWORD = "secret1";

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        TestSupport.grantPermissions();
        backend = TestSupport.backend();
        if (backend.findAccount(PHONE) == null) {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("key", "k");
            params.put("xml", new AccountXMLInfo(PHONE, PASSWORD, PASSWORD, "1").getRegisterXML());
            new AccountDaoImp(RuntimeEnvironment.getApplication()).exceute(params, "user_register");
        }
    }

    private LoginActivity login(String phone, String password) {
        LoginActivity login = Ui.open(LoginActivity.class, new Intent());
        View root = login.getWindow().getDecorView();
        Ui.type(root, R.id.account_wrapper, phone);
        Ui.type(root, R.id.password_wrapper, password);
        return login;
    }

    @Test
    public void webAddressIsSetOnWelcomeAndShownOnLogin() {
        PreferenceUtil.getInstance().persist("persist_web_address", null);
        WelcomeActivity welcome = Ui.launch();
        Ui.click(welcome.getWindow().getDecorView(), R.id.welcome_login_btn);
        assertEquals(Ui.str(R.string.webservice_address_need), ShadowToast.getTextOfLatestToast());
        assertNull(Ui.started(LoginActivity.class));

        Ui.click(welcome.getWindow().getDecorView(), R.id.ip_setting);
        DialogFragment set = (DialogFragment) welcome.getSupportFragmentManager().findFragmentByTag("activity_webaddress_set");
        View form = set.getView();
        Ui.type(form, R.id.webservice_address_til, "300.1.1.1");
        Ui.type(form, R.id.webservice_port_til, "8687");
        Ui.click(form, R.id.webservice_address_set_btn);
        assertEquals(Ui.str(R.string.webservice_address_wrong_format), Ui.error(form, R.id.webservice_address_til));
        assertNull(PreferenceUtil.getInstance().getWebAddress());

        Ui.type(form, R.id.webservice_address_til, Backend.HOST);
        Ui.click(form, R.id.webservice_address_set_btn);
        assertEquals(Backend.HOST + ":8687", PreferenceUtil.getInstance().getWebAddress());
        assertNull(welcome.getSupportFragmentManager().findFragmentByTag("activity_webaddress_set"));

        Ui.click(welcome.getWindow().getDecorView(), R.id.welcome_login_btn);
        Intent next = Ui.started(LoginActivity.class);
        assertNotNull(next);
        LoginActivity login = Ui.open(LoginActivity.class, next);
        Ui.click(login.getWindow().getDecorView(), R.id.login_ip_setting);
        View shown = ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("activity_webaddress_set")).getView();
        assertEquals(Backend.HOST, ((EditText) shown.findViewById(R.id.webservice_address_edit(shown))).getText().toString());
    }

    @Test
    public void webAddressIsViewedFromMineMenu() {
        TestSupport.storePhoneLogin(PHONE);
        MainActivity main = Ui.open(MainActivity.class, new Intent());
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = main.findViewById(R.id.mine_toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.webservice_setting_menu, 0));
        ShadowLooper.idleMainLooper();
        View view = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("mine_webaddress_set")).getView();
        assertTrue(Ui.shows(view, Backend.HOST));
        assertTrue(Ui.shows(view, "8687"));
        assertFalse(view.findViewById(R.id.webservice_address_til).findFocus() != null
                || ((android.support.design.widget.TextInputLayout) view.findViewById(R.id.webservice_address_til)).getEditText().isEnabled());
    }

    @Test
    public void phoneLoginOpensMainScreen() throws Exception {
        LoginActivity login = login(PHONE, PASSWORD);
        Ui.click(login.getWindow().getDecorView(), R.id.login_ok);
        Ui.waitFor("MainActivity", () -> login.isFinishing());
        assertNotNull(Ui.started(MainActivity.class));
        assertEquals("1", PreferenceUtil.getInstance().getLoginType());
        assertEquals(PHONE, PreferenceUtil.getInstance().getLoginName());
    }

    @Test
    public void wrongPasswordAndUnknownAccountGetTheirMessages() throws Exception {
        LoginActivity wrong = login(PHONE, "nope12");
        Ui.click(wrong.getWindow().getDecorView(), R.id.login_ok);
        Ui.waitFor("wrong password message", () -> Ui.shows(wrong.getWindow().getDecorView(), Ui.str(R.string.error_ws_login_wrong)));
        LoginActivity unknown = login("13900009999", PASSWORD);
        Ui.click(unknown.getWindow().getDecorView(), R.id.login_ok);
        Ui.waitFor("unknown account message", () -> Ui.shows(unknown.getWindow().getDecorView(), Ui.str(R.string.error_ws_unknown)));
        assertFalse(wrong.isFinishing() || unknown.isFinishing());
        assertNull(Ui.started(MainActivity.class));
        assertNull(PreferenceUtil.getInstance().getLoginType());
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyCall() {
        LoginActivity login = login("", "");
        View root = login.getWindow().getDecorView();
        assertFalse(root.findViewById(R.id.login_ok).isEnabled());
        Ui.type(root, R.id.account_wrapper, PHONE);
        Ui.click(root, R.id.login_ok);
        assertEquals(Ui.str(R.string.login_psw_empty), Ui.error(root, R.id.password_wrapper));
        assertEquals(View.GONE, root.findViewById(R.id.login_progress_bar).getVisibility());

        Ui.click(root, R.id.login_service_code);
        View code = ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("login_code")).getView();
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
        Ui.click(login.getWindow().getDecorView(), R.id.login_service_code);
        View code = ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("login_code")).getView();
        Ui.type(code, R.id.logincode_username_wrapper, "Wang Fang");
        Ui.type(code, R.id.logincode_wrapper, "880009");
        ((CheckBox) code.findViewById(R.id.privacy_policy_code_checkbox)).setChecked(true);
        Ui.click(code, R.id.login_code_ok);
        Ui.waitFor("wrong code message", () -> Ui.shows(code.getRootView(), Ui.str(R.string.error_ws_login_code_wrong)));

        Ui.type(code, R.id.logincode_wrapper, "880002");
        Ui.click(code, R.id.login_code_ok);
        Ui.waitFor("MainActivity", () -> login.isFinishing());
        assertNotNull(Ui.started(MainActivity.class));
        assertEquals("2", PreferenceUtil.getInstance().getLoginType());
        assertEquals("880002", PreferenceUtil.getInstance().getLoginName());
        assertEquals("Wang Fang", PreferenceUtil.getInstance().getLoginCodeName());
        assertEquals(2, PreferenceUtil.getInstance().getLoginCodeExamType());
    }
}
