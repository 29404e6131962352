/*
 * Drives the device screens under Robolectric against a Recorder object placed in radio reach: the
 * scan dialog, binding from the mine-device and home screens, unbinding, and the firmware update
 * that binding a second-generation recorder sets off. Each test attaches a Recorder with a name
 * and an address before it builds an activity, because the scan lists only what is attached. setUp
 * grants permissions and stores a phone login first. The helpers open the scan dialog, read view
 * texts, pick the DFU start out of the started-services queue, and poll the main looper until a
 * condition holds.
 */
package com.cynenix.mirhythm.device;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.TestSupport;
import com.cynenix.mirhythm.activity.MainActivity;
import com.cynenix.mirhythm.activity.MineDeviceActivity;
import com.cynenix.mirhythm.service.DfuService;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import recorder.Recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device jobs: bind a recorder, unbind it, firmware update; with the recorder stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    /**
     * Every attached recorder gets this address; binding must store it, and the home screen shows
     * it as the serial.
     */
    private static final String ADDRESS = "C0:4E:30:00:00:01";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestSupport.grantPermissions();
        // The device screens are opened with a logged-in phone account in place.
        TestSupport.storePhoneLogin("13800000001");
    }

    /** Opens the scan dialog with the view's click, lets the scan run for the time given. */
    private DialogFragment scan(FragmentActivity activity, int clickId, int seconds) throws Exception {
        // TestSupport's last-click record is reset before each scan, so every scan in a test
        // starts from the same click state.
        TestSupport.forgetLastClick();
        activity.findViewById(clickId).performClick();
        // Advancing the main looper by the given seconds runs the scan's delayed steps; the tests
        // use 1 second to find a recorder and 11 seconds to reach the no-device result.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        // The dialog is found by the tag it was shown under; a different tag gives null, and the
        // callers then fail on getView.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("scan_key_change_device");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The DFU service the app asked the system to start, or null. */
    private Intent startedDfu() {
        // Each getNextStartedService call takes one intent off the queue, so intents passed over
        // are gone, and a later call sees only services started after the hit.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(DfuService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 passes, each running 100 ms of looper time and sleeping 100 ms of real time so
        // that work on other threads can post its results; after about 10 seconds the final
        // assertion fails.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void bindFirstGenerationFromMineDevice() throws Exception {
        Recorder.attach(ConstValue.DEVICE_NAME, ADDRESS);
        MineDeviceActivity screen = Robolectric.buildActivity(MineDeviceActivity.class).setup().get();
        ListView list = scan(screen, R.id.mine_search_device, 1).getView().findViewById(R.id.device_list_view);
        assertEquals(1, list.getCount());
        // Clicking item 0 binds that recorder, and idling the looper lets the result reach the
        // preferences and the screen.
        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();

        // The bound MAC value is checked with contains, so other text stored around the address
        // does not fail the check.
        assertTrue(PreferenceUtil.getInstance().getBoundMac().contains(ADDRESS));
        assertEquals(ConstValue.DEVICE_MiRHYTH, PreferenceUtil.getInstance().getDeviceType());
        assertEquals(ConstValue.DEVICE_NAME, text(screen.getWindow().getDecorView(), R.id.mine_device_name));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mine_show_device_rl).getVisibility());
        assertNull(startedDfu()); // no firmware update for the first generation
    }

    @Test
    public void bindSecondGenerationFromHomeUpdatesFirmware() throws Exception {
        // The home screen talks to the test backend, so the backend is set up before the activity
        // is built.
        TestSupport.backend();
        Recorder.attach(ConstValue.DEVICE_NAME2, ADDRESS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = scan(main, R.id.home_page_bind_device, 1).getView().findViewById(R.id.device_list_view);
        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();

        assertEquals(ConstValue.DEVICE_MiRHYTH2, PreferenceUtil.getInstance().getDeviceType());
        assertEquals(ADDRESS, text(main.getWindow().getDecorView(), R.id.home_page_device_serial));
        // A second-generation bind shows the progress dialog at once and asks for the DFU service
        // to start.
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the firmware progress

        // the system starts the DFU service the app asked for; its result reaches the screen
        Robolectric.buildService(DfuService.class, startedDfu()).create().startCommand(0, 1);
        // The run is expected to end with the failure toast, and after it the progress dialog must
        // be closed.
        waitFor(() -> app.getString(R.string.dialog_message_firmware_update_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unbindClearsDeviceAndMainDisconnects() throws Exception {
        TestSupport.backend();
        Recorder recorder = Recorder.attach(ConstValue.DEVICE_NAME2, ADDRESS);
        // a second-generation recorder bound and recording (type 1): the home screen keeps in touch
        PreferenceUtil.getInstance().persist("device_type", ConstValue.DEVICE_MiRHYTH2);
        PreferenceUtil.getInstance().persist("persist_device",
                "{\"type\":1,\"mAddress\":\"" + ADDRESS + "\",\"mName\":\"" + ConstValue.DEVICE_NAME2 + "\"}");
        Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity connects by itself; unbinding starts only once the Recorder reports the
        // link.
        waitFor(recorder::isConnected);

        MineDeviceActivity screen = Robolectric.buildActivity(MineDeviceActivity.class).setup().get();
        screen.findViewById(R.id.unbind_btn).performClick();
        // Unbinding asks for confirmation first; the custom dialog's positive button goes ahead.
        ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_positive).performClick();
        ShadowLooper.idleMainLooper();

        // Unbinding leaves an empty string as the bound MAC, not null; the no-device view shows
        // and the recorder link is dropped.
        assertEquals("", PreferenceUtil.getInstance().getBoundMac());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mine_no_device).getVisibility());
        assertFalse(recorder.isConnected());
    }

    @Test
    public void bluetoothOffOrMissingIsTold() throws Exception {
        Recorder.attach(ConstValue.DEVICE_NAME, ADDRESS);
        // With Bluetooth turned off, the scan dialog shows the off message and lists nothing.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MineDeviceActivity screen = Robolectric.buildActivity(MineDeviceActivity.class).setup().get();
        View dialog = scan(screen, R.id.mine_search_device, 1).getView();
        assertEquals(app.getString(R.string.device_list_ble_off), text(dialog, R.id.device_list_message));
        assertEquals(0, ((ListView) dialog.findViewById(R.id.device_list_view)).getCount());

        // Removing the Bluetooth LE feature as well makes a freshly built screen show the
        // not-supported message instead.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, false);
        screen = Robolectric.buildActivity(MineDeviceActivity.class).setup().get();
        dialog = scan(screen, R.id.mine_search_device, 1).getView();
        assertEquals(app.getString(R.string.ble_not_supported), text(dialog, R.id.device_list_message));
    }

    @Test
    public void noRecorderFoundAfterTheScan() throws Exception {
        Recorder.attach("Headset-7", ADDRESS); // in reach but not a recorder: not listed
        MineDeviceActivity screen = Robolectric.buildActivity(MineDeviceActivity.class).setup().get();
        // The scan runs longer here than in the other tests so that it reaches its no-device
        // result.
        View dialog = scan(screen, R.id.mine_search_device, 11).getView();
        assertEquals(0, ((ListView) dialog.findViewById(R.id.device_list_view)).getCount());
        assertEquals(app.getString(R.string.device_list_no_device), text(dialog, R.id.device_list_message));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mine_no_device).getVisibility());
    }
}
