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
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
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
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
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
 * opens and closes with the phone's part of their lifecycle (the one below pauses and stops, the new
 * one's window lays out, shows its surfaces and gets focus; a finishing one hands its result back and
 * the one below resumes), prints the screen reached (activity, visible texts, last toast) and writes
 * a PNG of it to target/screen.png.
 * Run: mvn test -Dtest=StartApp -Dsurefire.rerunFailingTestsCount=0
 * A user's taps and typing may follow, separated by ';' in -Dsteps:
 *   click:TEXT (the view showing TEXT, or an icon described by it), click:#id (a view id name),
 *   long:TEXT, long:#id (a long press), pull:#id (pulls a SwipeRefreshLayout down), type:#id=TEXT
 *   (type:#id=@sms types the last SMS code the phone received), drag:#id=X1,Y1,X2,Y2 (a finger put down
 *   at X1,Y1 of the view's own pixels, moved to X2,Y2 and lifted; equal points tap that spot),
 *   pinch:#id=FACTOR (two fingers about the view's centre, their distance grown or shrunk by FACTOR),
 *   back (the back key), wait:SECONDS. A showing pop-up menu lies on top of the screen.
 * e.g. -Dsteps="click:Log in;type:#account_wrapper=13800000000;type:#password_wrapper=secret1;click:#login_ok"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** The activities, the top one first, each beside the intent that started it. */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<Intent> intents = new ArrayDeque<>();
    private Application app;
    private Bitmap frame;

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
            stack.push(open(Robolectric.buildActivity(WelcomeActivity.class, launch).create()));
            intents.push(launch);
            settle(1);
            for (String step : System.getProperty("steps", "").split(";")) {
                step = step.trim();
                if (!step.isEmpty()) {
                    System.out.println("Step: " + step);
                    perform(step);
                    settle(1);
                }
            }
        } finally {
            show();
            backend.stop();
        }
    }

    private void perform(String step) throws ReflectiveOperationException {
        View root = window();
        if (step.equals("back")) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            PopupWindow popup = shadowOf(app).getLatestPopupWindow();
            if (popup != null && popup.isShowing()) {
                popup.dismiss();
            } else if (dialog != null && dialog.isShowing()) {
                dialog.onBackPressed();
            } else {
                // the phone's back key: each screen's own onKeyDown runs first, onBackPressed only where the framework calls it
                stack.peek().get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                stack.peek().get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        } else if (step.startsWith("wait:")) {
            settle(Integer.parseInt(step.substring(5)));
        } else if (step.startsWith("click:")) {
            click(find(root, step.substring(6)));
        } else if (step.startsWith("long:")) {
            longClick(find(root, step.substring(5)));
        } else if (step.startsWith("pull:")) {
            pull((SwipeRefreshLayout) find(root, step.substring(5)));
        } else if (step.startsWith("drag:")) {
            String[] target = step.substring(5).split("=", 2);
            String[] points = target[1].split(",");
            drag(find(root, target[0]), Float.parseFloat(points[0]), Float.parseFloat(points[1]),
                    Float.parseFloat(points[2]), Float.parseFloat(points[3]));
        } else if (step.startsWith("pinch:")) {
            String[] target = step.substring(6).split("=", 2);
            pinch(find(root, target[0]), Float.parseFloat(target[1]));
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
                    String name = next.getComponent() == null ? "" : next.getComponent().getClassName();
                    Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
                    stack.peek().pause().stop();
                    stack.push(open(Robolectric.buildActivity(type, next).create()));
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
            finishDone();
            drawFrame();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Draws the window on top as the phone's screen does each frame: scrolling views move on as they draw. */
    private void drawFrame() {
        View root = window();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
                frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            }
            root.draw(new Canvas(frame));
        }
    }

    /**
     * The phone's part when an activity comes up: a window with surfaces lays out on the whole
     * screen (the size its surfaces keep) and shows them, then the activity starts, resumes, shows
     * and gets the window's focus.
     */
    public static <T extends Activity> ActivityController<T> open(ActivityController<T> created) {
        View root = created.get().getWindow().getDecorView();
        List<SurfaceView> surfaces = new ArrayList<>();
        findSurfaces(root, surfaces);
        if (!surfaces.isEmpty()) {
            DisplayMetrics screen = created.get().getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, screen.widthPixels, screen.heightPixels);
        }
        for (SurfaceView surface : surfaces) {
            for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(surface.getHolder());
            }
        }
        return created.start().postCreate(null).resume().visible().windowFocusChanged(true);
    }

    private static void findSurfaces(View view, List<SurfaceView> surfaces) {
        if (view instanceof SurfaceView) {
            surfaces.add((SurfaceView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            findSurfaces(((ViewGroup) view).getChildAt(i), surfaces);
        }
    }

    /**
     * Ends the finishing activities as the phone does: the top one hands its result back to the one
     * below and pauses and stops (those below did when the next one opened), each is destroyed, and
     * the one below a finished top comes back.
     */
    private void finishDone() {
        boolean topFinished = false;
        Iterator<ActivityController<? extends Activity>> screens = stack.iterator();
        Iterator<Intent> starts = intents.iterator();
        while (screens.hasNext()) {
            ActivityController<? extends Activity> screen = screens.next();
            Intent start = starts.next();
            if (screen.get().isFinishing() && screens.hasNext()) {
                boolean top = screen == stack.peek();
                screens.remove();
                starts.remove();
                if (top) {
                    topFinished = true;
                    // hands the result back as the phone does for startActivityForResult
                    shadowOf(stack.peek().get()).receiveResult(start, shadowOf(screen.get()).getResultCode(),
                            shadowOf(screen.get()).getResultIntent());
                    screen.pause().stop();
                }
                screen.destroy();
            }
        }
        if (topFinished && !stack.peek().get().isFinishing()) {
            stack.peek().restart().start().resume().windowFocusChanged(true);
        }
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

    /** A long press as a finger gives it: on the nearest long-clickable view that holds the view. */
    private static void longClick(View view) {
        View v = view;
        while (!v.isLongClickable() && v.getParent() instanceof View) {
            v = (View) v.getParent();
        }
        v.performLongClick();
    }

    /** What a pull down on the list gives its refresh listener: the spinner shows, the list refreshes. */
    private static void pull(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** A finger on the view's own pixels: put down, moved in steps of about 10 px, lifted. */
    private static void drag(View view, float x1, float y1, float x2, float y2) {
        int moves = (int) Math.ceil(Math.hypot(x2 - x1, y2 - y1) / 10);
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= moves; i++) {
            touch(view, down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / moves, y1 + (y2 - y1) * i / moves);
        }
        touch(view, down, MotionEvent.ACTION_UP, x2, y2);
    }

    /** Two fingers either side of the view's centre, both spans above Android's minimum scaling span. */
    private static void pinch(View view, float factor) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        float from = ViewConfiguration.get(view.getContext()).getScaledMinimumScalingSpan() * 1.5f / Math.min(1, factor);
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, x - from / 2, y);
        touch(view, down, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                x - from / 2, y, x + from / 2, y);
        float span = from;
        for (int i = 1; i <= 10; i++) {
            span = from + from * (factor - 1) * i / 10;
            touch(view, down, MotionEvent.ACTION_MOVE, x - span / 2, y, x + span / 2, y);
        }
        touch(view, down, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                x - span / 2, y, x + span / 2, y);
        touch(view, down, MotionEvent.ACTION_UP, x - span / 2, y);
    }

    /** One touch event of fingers at these x,y pairs through the view's own dispatch; a frame (16 ms) passes. */
    private static void touch(View view, long down, int action, float... xy) {
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < fingers.length; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
            at[i].pressure = 1;
            at[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, fingers.length, fingers, at,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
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

    /** The window on top: a showing pop-up menu, else a showing dialog, else the activity's. */
    private View window() {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            return popup.getContentView().getRootView();
        }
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

    /** Visible, and on the screen once laid out (not a page the pager holds beside the one shown). */
    private static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE
                && (view.getWidth() == 0 || view.getHeight() == 0 || view.getGlobalVisibleRect(new Rect()));
    }

    private static View findText(View view, String text) {
        if (!shown(view)) {
            return null;
        }
        CharSequence label = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (label != null && text.equalsIgnoreCase(label.toString())) {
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
        if (!shown(view)) {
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
