package host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.cynenix.mirhythm.activity.WelcomeActivity;
import com.cynenix.mirhythm.util.ConstValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.Backend;
import recorder.Recorder;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's start (Robolectric stands in for the phone): starts the backend replacement, puts the
 * recorder stand-in in reach (a second-generation one; -Drecorder=NAME names another; it streams
 * the .dat file named by -Drecording, else a flat line), launches
 * WelcomeActivity as the launcher does (MyApplication.onCreate first), follows the screens the app
 * opens, prints the screen reached (activity, visible texts, last toast) and writes a PNG of it to
 * target/screen.png.
 * Run: mvn test -Dtest=StartApp
 * A user's taps and typing may follow, separated by ';' in -Dsteps:
 *   click:TEXT (the view showing TEXT), click:#id (a view id name), type:#id=TEXT (type:#id=@sms
 *   types the last SMS code the phone received), back, wait:SECONDS
 * e.g. -Dsteps="click:Log in;type:#account_wrapper=13800000000;type:#password_wrapper=secret1;click:#login_ok"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<Intent> intents = new ArrayDeque<>();
    private Application app;

    @Test
    public void start() throws Exception {
        Backend backend = Backend.start(new File("target/ftp"));
        try {
            app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
            Recorder recorder = Recorder.attach(System.getProperty("recorder", ConstValue.DEVICE_NAME2), "C0:4E:30:00:00:02");
            if (System.getProperty("recording") != null) {
                recorder.play(new File(System.getProperty("recording")));
            }
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            stack.push(Robolectric.buildActivity(WelcomeActivity.class, launch).setup());
            settle(1);
            for (String step : System.getProperty("steps", "").split(";")) {
                step = step.trim();
                if (!step.isEmpty()) {
                    System.out.println("Step: " + step);
                    perform(step);
                    settle(1);
                }
            }
            show();
        } finally {
            backend.stop();
        }
    }

    private void perform(String step) {
        View root = window();
        if (step.equals("back")) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.onBackPressed();
            } else {
                stack.peek().get().onBackPressed();
            }
        } else if (step.startsWith("wait:")) {
            settle(Integer.parseInt(step.substring(5)));
        } else if (step.startsWith("click:")) {
            click(find(root, step.substring(6)));
        } else if (step.startsWith("type:")) {
            String[] target = step.substring(5).split("=", 2);
            editText(find(root, target[0])).setText(target[1].equals("@sms") ? lastSmsCode() : target[1]);
        } else {
            throw new IllegalArgumentException("Unknown step: " + step);
        }
    }

    /** Runs the main looper and background work for a while, following started and finished activities. */
    private void settle(int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        do {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                try {
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    stack.push(Robolectric.buildActivity(type, next).setup());
                    intents.push(next);
                } catch (ClassNotFoundException e) {
                    System.out.println("Intent left to the phone: " + next);
                }
            }
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                try {
                    // runs a started service as the phone does
                    Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                    Robolectric.buildService(type, service).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    System.out.println("Service left to the phone: " + service);
                }
            }
            while (stack.size() > 1 && stack.peek().get().isFinishing()) {
                Activity done = stack.pop().get();
                // hands the result back as the phone does for startActivityForResult
                shadowOf(stack.peek().get()).receiveResult(intents.pop(), shadowOf(done).getResultCode(),
                        shadowOf(done).getResultIntent());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Taps the view as a finger does: the nearest clickable view or list row that holds it. */
    private static void click(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
        }
        view.performClick();
    }

    /** The view itself, or the first EditText inside it (a TextInputLayout). */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The last code the SMS stand-in "sent" (it logs it, as a phone would receive it). */
    private static String lastSmsCode() {
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("SMSSDK");
        String message = sent.get(sent.size() - 1).msg;
        return message.substring(message.length() - 4);
    }

    private View window() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return stack.peek().get().getWindow().getDecorView();
    }

    private View find(View root, String target) {
        View view = target.startsWith("#")
                ? root.findViewById(app.getResources().getIdentifier(target.substring(1), "id", app.getPackageName()))
                : findText(root, target);
        if (view == null) {
            throw new IllegalArgumentException("Nothing on screen matches " + target);
        }
        return view;
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void show() throws Exception {
        View root = window();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen: " + stack.peek().get().getClass().getName());
        System.out.println("Texts: " + texts);
        System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
