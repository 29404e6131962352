/*
 * Static helpers the account tests share for building activities, typing into TextInputLayout
 * fields, clicking, and looking at screens. launch, open and click idle the main looper
 * afterwards, so posted work runs before the caller asserts. waitFor also sleeps real time between
 * checks, because backend replies arrive from other threads. started consumes the application's
 * started-activity queue, and account seeds the backend through the app's own AccountDaoImp
 * register request.
 */
package com.cynenix.mirhythm.account;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cynenix.mirhythm.activity.WelcomeActivity;
import com.cynenix.mirhythm.connection.net.ws.connect.AccountDaoImp;
import com.cynenix.mirhythm.connection.net.ws.xml.AccountXMLInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.Backend;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the account job tests: launch, type, wait for background work, look at screens. */
final class Ui {

    private Ui() {
    }

    static WelcomeActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        // Idling for 200 ms of looper time also runs work posted with a delay inside that window.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        return welcome;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Idles the main looper (real time passes for the backend calls) until the condition holds, up to 10 s. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, since the backend work runs on real threads.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is idled before each check so the condition sees results the handlers
            // posted; the condition is checked before the deadline, so a last-moment success still
            // wins.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which is what ends the loop on timeout.
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void waitToast(int id) throws InterruptedException {
        // Only the latest toast counts, so a matching toast replaced by another one before the
        // check is missed.
        waitFor(str(id), () -> str(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    static EditText field(View root, int tilId) {
        return ((TextInputLayout) root.findViewById(tilId)).getEditText();
    }

    static void type(View root, int tilId, String text) {
        field(root, tilId).setText(text);
    }

    static String error(View root, int tilId) {
        // String.valueOf turns a missing error into "null", so an assertion shows a readable
        // mismatch instead of a NullPointerException.
        return String.valueOf(((TextInputLayout) root.findViewById(tilId)).getError());
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The view of a (support) dialog fragment shown under the tag. */
    static View dialog(FragmentActivity activity, String tag) {
        // Throws a NullPointerException when no fragment is shown under the tag.
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    static void type(Activity activity, int tilId, String text) {
        type(root(activity), tilId, text);
    }

    static void click(Activity activity, int id) {
        click(root(activity), id);
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** True if a visible TextView under root shows the text (snackbars included). */
    static boolean shows(View root, String text) {
        // An invisible view hides its whole subtree, so the search stops there; text must match
        // exactly, not as a substring.
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The next started activity of the given class, skipping others (e.g. Bluetooth enable requests). */
    static Intent started(Class<?> type) {
        Intent next;
        // Each call removes an intent from the queue, so the intents skipped here are gone for
        // later callers; null is returned once the queue is empty.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    /** Registers an account on the backend replacement as the app's register dialog does (flag 1). */
    static void account(Backend backend, String phone, String password) throws Exception {
        // Seeding the same phone twice keeps the first password.
        if (backend.findAccount(phone) == null) {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("key", "k");
            params.put("xml", new AccountXMLInfo(phone, password, password, "1").getRegisterXML());
            // The reply is not checked; callers see the result only through findAccount.
            new AccountDaoImp(RuntimeEnvironment.getApplication()).exceute(params, "user_register");
        }
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
