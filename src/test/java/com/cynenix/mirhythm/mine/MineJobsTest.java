/*
 * Drives the main screen as a user would, from the launcher or directly with a stored login, and
 * checks the tab bar, the guide, the back-to-exit rule and each Mine tab row. setUp prepares a
 * shared environment: it grants permissions, starts the test backend, reports BLE support and
 * resets the static recording flag. launch() and follow() chain screens together: follow takes the
 * next started intent, checks its class, builds that activity and keeps its controller in last, so
 * a test can later recreate or destroy the newest screen. Rows of the Mine screens are
 * preferences, which are found by their key string and clicked by calling their listener directly.
 */
package com.cynenix.mirhythm.mine;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.TestSupport;
import com.cynenix.mirhythm.activity.AccountRegisterActivity;
import com.cynenix.mirhythm.activity.LoginActivity;
import com.cynenix.mirhythm.activity.MainActivity;
import com.cynenix.mirhythm.activity.MineActivity;
import com.cynenix.mirhythm.activity.WelcomeActivity;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's tabs and the Mine tab's jobs, opened from the launcher with a stored login. */
@RunWith(RobolectricTestRunner.class)
public class MineJobsTest {

    /**
     * Set in setUp, and used for string lookups, the package manager and the started-activity
     * queue.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.grantPermissions();
        TestSupport.backend();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // IS_RECORDING is static, so a value set by one test (as the sampling-time test does)
        // would otherwise lock the row in the next test.
        ConstValue.IS_RECORDING = false;
    }

    private WelcomeActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        // This advances the main looper clock by 200 ms, so work the welcome screen posts with a
        // short delay runs before the test goes on.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        return welcome;
    }

    /**
     * This is the controller of the screen most recently opened by follow; it is null until follow
     * is first called.
     */
    private ActivityController<? extends Activity> last;

    private <T extends Activity> T follow(Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so each call matches exactly
        // one start; if nothing was started, the result is null and getComponent throws.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views exist before
        // the looper is idled.
        ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
        last = controller;
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /**
     * The main screen with a stored login, waits for the home page's list: a phone login ("1") from
     * the launcher, a service-code login ("2") as its login dialog opens it.
     */
    private MainActivity openMain(String type, String name) throws Exception {
        // Both values are stored before any activity is built, so the screens read the login as
        // already made.
        PreferenceUtil.getInstance().persist("persist_login_type", type);
        PreferenceUtil.getInstance().persist("persist_login_state", name);
        MainActivity main;
        // Only a phone login, "1", goes through the launcher; any other type builds MainActivity
        // directly.
        if ("1".equals(type)) {
            launch();
            main = follow(MainActivity.class);
        } else {
            // The service-code path also needs a code name stored, and the intent extra marks the
            // login dialog as already confirmed.
            PreferenceUtil.getInstance().persist("persist_login_code_name", "Li Lei");
            main = Robolectric.buildActivity(MainActivity.class,
                    new Intent().putExtra("dialog_fragment_confirmed", true)).setup().get();
        }
        SwipeRefreshLayout list = main.findViewById(R.id.home_page_users_recyclerlayout);
        // The home list's refresh must end before the test touches the screen, or its late results
        // could change the views under test.
        waitFor(() -> !list.isRefreshing());
        return main;
    }

    /** Picks the Mine tab on the bottom bar. */
    private View mineTab(MainActivity main) {
        ((ViewGroup) main.findViewById(R.id.main_bottom_navigation)).getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        // The Mine page is returned as the root view that holds one of its rows, so callers can
        // find any other row from it.
        return main.findViewById(R.id.mine_account_info).getRootView();
    }

    /** Taps a Mine row that opens MineActivity with the flag, returns the fragment shown. */
    private android.app.Fragment mineScreen(View mine, int row, int flag) {
        mine.findViewById(row).performClick();
        ShadowLooper.idleMainLooper();
        MineActivity screen = follow(MineActivity.class);
        // The default of -1 makes a missing flag fail this check instead of matching flag 0.
        assertEquals(flag, screen.getIntent().getIntExtra("extra_fragment_flag", -1));
        // The fragment shown is whatever MineActivity placed in its container for that flag.
        return screen.getFragmentManager().findFragmentById(R.id.container);
    }

    private static Preference pref(android.app.Fragment fragment, int key) {
        // The cast fails if the shown fragment is not a PreferenceFragment; key is the resource id
        // of the key string, not the key itself.
        return ((PreferenceFragment) fragment).findPreference(fragment.getString(key));
    }

    private static void tap(android.app.Fragment fragment, int key) {
        Preference p = pref(fragment, key);
        // The listener is called directly instead of through a list row, so this throws if the
        // preference has no click listener.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        ShadowLooper.idleMainLooper();
    }

    /**
     * This polls every 20 ms for up to 10 s and idles the main looper on each pass, so results
     * posted by other threads reach the UI while it waits.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Taps the view and checks the dialog shown holds the asset's text under the title. */
    private void assertPolicyShown(View root, int id, String asset, int title) throws Exception {
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The asset is read from the source tree, relative to the working directory of the test
        // run.
        String text = new String(Files.readAllBytes(Paths.get("src/main/assets", asset)), StandardCharsets.UTF_8);
        // Carriage returns are stripped and both sides are trimmed, so Windows line endings and
        // surrounding whitespace in the asset do not fail the match.
        assertEquals(text.replace("\r", "").trim(),
                ((TextView) dialog.findViewById(R.id.privacy_policy_content)).getText().toString().trim());
        assertEquals(app.getString(title), ((TextView) dialog.findViewById(R.id.user_tv_title)).getText().toString());
        // Dismissing the dialog means the next call's getLatestDialog returns the new dialog, not
        // this one.
        dialog.dismiss();
    }

    @Test
    public void tabsDrivePagesAndBackTwiceLeaves() throws Exception {
        MainActivity main = openMain("1", "13812345678");
        ViewGroup bar = main.findViewById(R.id.main_bottom_navigation);
        ViewPager pager = main.findViewById(R.id.viewpager);
        // The bar has three tabs, and the first is selected on open; the Mine tab is index 2.
        assertEquals(3, bar.getChildCount());
        assertTrue(bar.getChildAt(0).isSelected());
        mineTab(main);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(bar.getChildAt(2).isSelected());
        assertFalse(bar.getChildAt(0).isSelected());
        pager.setCurrentItem(1); // swiping to the history page marks its tab
        ShadowLooper.idleMainLooper();
        assertTrue(bar.getChildAt(1).isSelected());
        assertFalse(bar.getChildAt(2).isSelected());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press is consumed: it shows the toast and keeps the screen open. The
        // second press finishes it.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void instructionsGuideShowsSixPages() throws Exception {
        MainActivity main = openMain("1", "13812345678");
        Toolbar toolbar = main.findViewById(R.id.home_page_toolbar);
        // performIdentifierAction runs the same handler a tap on the menu item would run.
        toolbar.getMenu().performIdentifierAction(R.id.action_menu_instructions, 0);
        ShadowLooper.idleMainLooper();
        DialogFragment guide = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("instructions");
        ViewPager pages = guide.getView().findViewById(R.id.introduce_guide);
        assertEquals(6, pages.getAdapter().getCount());
        // The loop steps the pager from page 1 to page 5, one page at a time, so a page-change
        // listener sees every page.
        for (int i = 1; i < 6; i++) {
            pages.setCurrentItem(i);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(5, pages.getCurrentItem());
        // The toast checked here is the latest one shown after the pager reached its last page,
        // index 5.
        assertEquals("左滑查看更多！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void accountInfoMasksPhoneAndOffersPasswordChangeOnlyToPhoneLogins() throws Exception {
        android.app.Fragment info = mineScreen(mineTab(openMain("1", "13812345678")), R.id.mine_account_info, 0);
        // For a phone login, the middle four digits are masked: "13812345678" becomes
        // "138****5678".
        assertEquals("138****5678", pref(info, R.string.account_infos_account_key).getSummary());
        tap(info, R.string.account_infos_editpsw_key);
        android.app.DialogFragment edit = (android.app.DialogFragment) info.getFragmentManager().findFragmentByTag("edit_and_register_fragment");
        // For a phone login, the password dialog includes the old-password field.
        assertEquals(View.VISIBLE, edit.getView().findViewById(R.id.user_register_old_psw_til).getVisibility());

        // last now refers to the MineActivity opened for this service-code login, and that is the
        // screen recreated below.
        info = mineScreen(mineTab(openMain("2", "SC1001")), R.id.mine_account_info, 0);
        assertEquals(app.getString(R.string.account_infos_account_summary), pref(info, R.string.account_infos_account_key).getSummary());
        tap(info, R.string.account_infos_editpsw_key);
        // For a service-code login, tapping the same row opens no password dialog.
        assertNull(info.getFragmentManager().findFragmentByTag("edit_and_register_fragment"));

        last.recreate(); // turning the phone: one account page, not a second one on top
        ShadowLooper.idleMainLooper();
        // After the recreate, the container must hold exactly one child.
        assertEquals(1, ((ViewGroup) last.get().findViewById(R.id.container)).getChildCount());
    }

    @Test
    public void aboutSoftwareShowsStoredValuesAndUpdateCheckFailsQuietly() throws Exception {
        PreferenceUtil p = PreferenceUtil.getInstance();
        // The values are stored before the screen opens, so its rows read them as they are first
        // shown.
        p.defaultPersist(app.getString(R.string.about_hardware_version_key), "H2.1");
        p.defaultPersist(app.getString(R.string.about_firmware_version_key), "1.0.7");
        p.defaultPersist(app.getString(R.string.about_serial_key), "MR0012345");
        android.app.Fragment about = mineScreen(mineTab(openMain("1", "13812345678")), R.id.mine_about_software, 1);
        assertEquals("H2.1", pref(about, R.string.about_hardware_version_key).getSummary());
        assertEquals("1.0.7", pref(about, R.string.about_firmware_version_key).getSummary());
        assertEquals("MR0012345", pref(about, R.string.about_serial_key).getSummary());
        assertEquals(app.getString(R.string.about_software_copyright), pref(about, R.string.about_manufacture_key).getSummary());

        tap(about, R.string.about_check_update_key); // Bugly's check: no server reachable here
        // With a network reported but no server to answer, the 500 ms sleep and the idle let the
        // check's callbacks come back; the screen must still be open afterward.
        SystemClock.sleep(500);
        ShadowLooper.idleMainLooper();
        assertFalse(about.getActivity().isFinishing());

        // With no active network, the update check stops at the no-network toast instead.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        tap(about, R.string.about_check_update_key);
        assertEquals(app.getString(R.string.error_no_net), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void samplingTimePickedIsStoredAndShownAgain() throws Exception {
        View mine = mineTab(openMain("1", "13812345678"));
        android.app.Fragment sampling = mineScreen(mine, R.id.mine_sampling_time, 3);
        View picker = sampling.getView().findViewById(R.id.sampling_time_picker);
        // One fifth of the picker's height is taken as the height of one row.
        float item = picker.getHeight() / 5f;
        long t = SystemClock.uptimeMillis();
        // The drag goes from 4 rows down to 1 row down, an upward move of three row heights within
        // 60 ms.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 4 * item, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, item, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, item, 0));
        assertEquals(3, ((cn.forward.androids.views.ScrollPickerView) picker).getSelectedPosition());
        Toolbar toolbar = sampling.getActivity().findViewById(R.id.mine_toolbar);
        // The toolbar's ImageButton child is its navigation button.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick(); // back arrow
            }
        }
        assertTrue(sampling.getActivity().isFinishing());
        // The finishing screen is driven through pause, stop and destroy before the stored value
        // is read.
        last.pause().stop().destroy();
        assertEquals(3, PreferenceUtil.getInstance().getSamplingTimes());
        // Stored index 3 maps to "8" in SAMPLING_TIMES_ARRY.
        assertEquals("8", ConstValue.SAMPLING_TIMES_ARRY[PreferenceUtil.getInstance().getSamplingTimes()]);

        sampling = mineScreen(mine, R.id.mine_sampling_time, 3);
        // Opening the screen again must select the stored index, not the default.
        assertEquals(3, ((cn.forward.androids.views.ScrollPickerView) sampling.getView()
                .findViewById(R.id.sampling_time_picker)).getSelectedPosition());
    }

    @Test
    public void samplingTimeHiddenForServiceCodeAndLockedWhileRecording() throws Exception {
        View mine = mineTab(openMain("2", "SC1001"));
        // For a service-code login, the sampling-time row is hidden.
        assertEquals(View.GONE, mine.findViewById(R.id.mine_sampling_time).getVisibility());

        mine = mineTab(openMain("1", "13812345678"));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.mine_sampling_time).getVisibility());
        // Once the static flag is set, the visible row must start no activity when tapped.
        ConstValue.IS_RECORDING = true;
        mine.findViewById(R.id.mine_sampling_time).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void accessoryPurchaseOpensTaobaoOnlyWhenInstalled() throws Exception {
        View mine = mineTab(openMain("1", "13812345678"));
        mine.findViewById(R.id.mine_attach_buy).performClick();
        // When the shop's package is not installed, the tap only shows a toast and starts nothing.
        assertEquals("请先安装淘宝", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // A PackageInfo registered with the shadow package manager is what makes the package count
        // as installed.
        PackageInfo taobao = new PackageInfo();
        taobao.packageName = "com.taobao.taobao";
        taobao.applicationInfo = new ApplicationInfo();
        taobao.applicationInfo.packageName = taobao.packageName;
        shadowOf(app.getPackageManager()).installPackage(taobao);
        long tapped = System.currentTimeMillis();
        mine.findViewById(R.id.mine_attach_buy).performClick();
        // The tap must return within 1000 ms, so it must not wait on anything before it starts the
        // shop.
        assertTrue("the tap holds the screen", System.currentTimeMillis() - tapped < 1000);
        assertEquals("即将跳转淘宝界面", ShadowToast.getTextOfLatestToast());
        Intent shop = shadowOf(app).getNextStartedActivity();
        // The shop is opened with a VIEW intent that is pinned to the shop's package and carries a
        // link on its domain.
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("com.taobao.taobao", shop.getPackage());
        assertTrue(shop.getDataString().contains("taobao.com"));
    }

    @Test
    public void privacyPolicyAndUserAgreementShowAssetText() throws Exception {
        View mine = mineTab(openMain("1", "13812345678"));
        assertPolicyShown(mine, R.id.mine_privacy_policy, "privacy_policy.txt", R.string.privacy_policy);
        assertPolicyShown(mine, R.id.mine_user_agreement, "user_agreement.txt", R.string.user_agreement);

        // Clearing the stored preferences logs the user out, so the launcher shows its login and
        // register buttons instead of moving on.
        PreferenceUtil.getInstance().clear(); // logged out: the launcher shows login and register
        WelcomeActivity welcome = launch();
        welcome.findViewById(R.id.welcome_login_btn).performClick();
        LoginActivity login = follow(LoginActivity.class);
        login.findViewById(R.id.login_service_code).performClick();
        ShadowLooper.idleMainLooper();
        View code = ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("login_code")).getView();
        assertPolicyShown(code, R.id.privacy_policy_code, "privacy_policy.txt", R.string.privacy_policy);
        assertPolicyShown(code, R.id.user_agreement_code, "user_agreement.txt", R.string.user_agreement);

        welcome.findViewById(R.id.welcome_register_btn).performClick();
        Intent register = shadowOf(app).getNextStartedActivity();
        assertEquals(AccountRegisterActivity.class.getName(), register.getComponent().getClassName());
        // Sending RESULT_OK back to the welcome screen makes it open the password fragment, which
        // it adds through its own framework fragment manager.
        shadowOf(welcome).receiveResult(register, Activity.RESULT_OK, null); // phone verified
        ShadowLooper.idleMainLooper();
        View psw = welcome.getFragmentManager().findFragmentByTag("edit_and_register_fragment").getView();
        assertPolicyShown(psw, R.id.privacy_policy, "privacy_policy.txt", R.string.privacy_policy);
        assertPolicyShown(psw, R.id.user_agreement, "user_agreement.txt", R.string.user_agreement);
    }
}
