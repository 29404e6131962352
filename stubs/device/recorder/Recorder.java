package recorder;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.cynenix.mirhythm.algthm.DataProgress;
import com.cynenix.mirhythm.device.UuidAndBroadcastFilter;
import com.cynenix.mirhythm.util.CommonUtil;
import com.cynenix.mirhythm.util.ConstValue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.File;
import java.util.Arrays;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the BLE ECG recorder: plays one through Robolectric's Bluetooth shadows.
 * <p>
 * Usage (a Robolectric test or the launcher, on the main thread, before or after the app starts):
 * <pre>
 *   Recorder recorder = Recorder.attach(ConstValue.DEVICE_NAME2, "C0:4E:30:00:00:02");
 *   recorder.play(samples);                           // short[] ECG samples, -2048..2047
 *   recorder.play(new File(dir, "RKeXECG.dat"));      // or a file in the app's .dat format
 *   recorder.setBattery(80);                          // battery level in percent (default 100)
 *   recorder.setSteps(120);                           // a step count, sent now (first generation)
 * </pre>
 * attach() gives the phone Bluetooth LE, switched on (Robolectric's default is off; a test may
 * switch it off again: shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)), lets
 * bindService create and bind the app's BluetoothLeService as Android does (Robolectric's system
 * property robolectric.bindRealServices), and the recorder answers every LE scan the app starts
 * (BluetoothAdapter.startLeScan) twice a second while the main looper runs. A name containing
 * DEVICE_NAME2 is a second-generation recorder. The app connects with BluetoothDevice.connectGatt;
 * the recorder accepts, offers the characteristics of UuidAndBroadcastFilter, answers the 0xFF
 * commands on the command characteristic (replies are posted to the main looper), streams 7-byte
 * ECG frames (4 samples + lead-off byte, off where setLeadOff or a played file's byte says so) from
 * a thread in real time at ConstValue.SAMPLE_RATES while transmission is on (the recording loops;
 * none given: a flat line), and sends the recording
 * as 236-byte history packets when asked (second generation), then the alarms it was given
 * (setAlarms) as alarm packets.
 * Nothing else is needed to detach it: Robolectric resets the shadows after each test.
 */
public class Recorder {

    private static final UUID SERVICE = UUID.fromString("6d690001-7279-4a8e-9c1f-3a5b2e0c7d41");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic ecg, command, steps, battery, history, alarm;

    private volatile short[] samples = new short[4];
    private volatile short[] leadOffs;  // a played file's lead-off flag of each sample
    private volatile boolean connected, recording, transmitting, hasData;
    private byte[] guid = new byte[10];
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private Thread streamer;

    private Recorder(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        ecg = add(UuidAndBroadcastFilter.UUID_CHARACTERISTIC_ECG_DATA, NOTIFY);
        command = add(UuidAndBroadcastFilter.UUID_CHARACTERISTIC_WRITEABLE_COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE | NOTIFY);
        steps = add(UuidAndBroadcastFilter.UUID_CHARACTERISTIC_STEP_DATA, NOTIFY);
        battery = add(UuidAndBroadcastFilter.UUID_CHARACTERISTIC_PRESENTATION, BluetoothGattCharacteristic.PROPERTY_READ);
        history = add(UuidAndBroadcastFilter.UUID_CHARACTERISTIC_HISTORY_DATA, NOTIFY);
        alarm = add(UuidAndBroadcastFilter.UUID_CHARACTERISTIC_HISTORY_ALARM_DATA, NOTIFY);
        setBattery(100);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Puts a recorder of this advertised name and address in reach of the phone (see above). */
    public static Recorder attach(String name, String address) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // bindService creates and binds the app's service as Android does (BluetoothLeService)
        System.setProperty("robolectric.bindRealServices", "true");
        Recorder recorder = new Recorder(name, address);
        recorder.advertise();
        return recorder;
    }

    /** The recording it streams and keeps as history (ECG samples, -2048..2047). */
    public Recorder play(short[] ecgSamples) {
        samples = ecgSamples.length >= 4 ? ecgSamples.clone() : new short[4];
        leadOffs = null;
        return this;
    }

    /** The recording from a file in the app's .dat format (13-byte packets of 8 samples and their lead-off byte). */
    public Recorder play(File datFile) {
        play(CommonUtil.readECGData(datFile.getPath()));
        leadOffs = CommonUtil.isLeadOffs;
        return this;
    }

    public Recorder setBattery(int percent) {
        battery.setValue(new byte[]{(byte) percent});
        return this;
    }

    /** Sends this step count on the step characteristic (4 bytes, little-endian). */
    public Recorder setSteps(int count) {
        notifyLater(steps, new byte[]{(byte) count, (byte) (count >> 8), (byte) (count >> 16), (byte) (count >> 24)});
        return this;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isTransmitting() {
        return transmitting;
    }

    private BluetoothGattCharacteristic add(UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCC,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** Shows up in the LE scans running now, and again every half second. */
    private void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, -60, new byte[0]);
        }
        main.postDelayed(this::advertise, 500);
    }

    /** A connectGatt of the app: the recorder takes the link and accepts it shortly after. */
    private void accept(final BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        final BluetoothGattCallback callback = shadow.getGattCallback();
        shadow.addDiscoverableService(service);
        shadow.setGattCallback(new Relay(callback));
        synchronized (this) {
            gatt = newGatt;
            app = callback;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                newGatt.connect();
            }
        });
    }

    private void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        BluetoothGatt g;
        BluetoothGattCallback c;
        synchronized (this) {
            g = gatt;
            c = app;
        }
        if (connected && c != null) {
            characteristic.setValue(value);
            c.onCharacteristicChanged(g, characteristic, value);
        }
    }

    private void notifyLater(final BluetoothGattCharacteristic characteristic, final byte[] value) {
        main.post(new Runnable() {
            @Override
            public void run() {
                Recorder.this.notify(characteristic, value);
            }
        });
    }

    /** A command written by the app; the answer goes back on the command characteristic. */
    private void onCommand(byte[] c) {
        if (c == null || c.length < 4 || c[0] != (byte) 0xFF || !CommonUtil.isChecked(c)) {
            notifyLater(command, reply(0, 0));
            return;
        }
        switch (c[1]) {
            case 0x43:
                notifyLater(command, state());
                return;
            case 0x40:
                guid = Arrays.copyOfRange(c, 3, 13);
                break;
            case 0x41:
                recording = c[3] == 1;
                hasData |= recording;
                break;
            case 0x42:
                transmit(c[3] == 1);
                break;
            case 0x45:
                notifyLater(command, reply(0x45, 1));
                if (c[3] == 1) {
                    sendHistory(c[c.length - 5] & 0xFF | (c[c.length - 4] & 0xFF) << 8
                            | (c[c.length - 3] & 0xFF) << 16 | (c[c.length - 2] & 0xFF) << 24);
                }
                return;
            case 0x47:
                notifyLater(command, reply(0x47, 1));
                if (c[3] == 1) {
                    sendAlarms();
                }
                return;
            default:
                break;
        }
        notifyLater(command, reply(c[1], 1));
    }

    /** FF 50 len cmd status checksum. */
    private static byte[] reply(int cmd, int status) {
        return withChecksum(new byte[]{(byte) 0xFF, 0x50, 2, (byte) cmd, (byte) status, 0});
    }

    /**
     * FF 50 len 43, flags (bit 0 recording, bit 1 transmitting, bit 2 data not yet exported), the
     * recorded sample count (4 bytes LE, at 5), the alarm count (at 13), the record GUID (at 17).
     */
    private byte[] state() {
        byte[] s = new byte[28];
        s[0] = (byte) 0xFF;
        s[1] = 0x50;
        s[2] = 24;
        s[3] = 0x43;
        s[4] = (byte) ((recording ? 1 : 0) | (transmitting ? 2 : 0) | (hasData ? 4 : 0));
        int count = hasData ? samples.length : 0;
        for (int i = 0; i < 4; i++) {
            s[5 + i] = (byte) (count >> (8 * i));
        }
        for (int i = 0; i < 4; i++) {
            s[13 + i] = (byte) (alarms.length >> (8 * i));
        }
        System.arraycopy(guid, 0, s, 17, 10);
        return withChecksum(s);
    }

    private static byte[] withChecksum(byte[] frame) {
        frame[frame.length - 1] = CommonUtil.getCheckSum(Arrays.copyOf(frame, frame.length - 1));
        return frame;
    }

    private synchronized void transmit(boolean on) {
        transmitting = on;
        if (on && (streamer == null || !streamer.isAlive())) {
            streamer = new Thread(this::stream, "recorder-ecg");
            streamer.setDaemon(true);
            streamer.start();
        }
    }

    /** Real-time ECG frames: 4 samples packed as the app unpacks them, then the lead-off byte. */
    private void stream() {
        int rate = ConstValue.SAMPLE_RATES > 0 ? ConstValue.SAMPLE_RATES : ConstValue.SAMPLE_RATE_125;
        long period = 4000L / rate;
        int position = 0;
        while (transmitting) {
            short[] recording = samples;
            short[] offs = leadOffs;
            boolean played = offs != null && offs[position % offs.length] != 0;
            short[] four = new short[4];
            for (int i = 0; i < 4; i++) {
                four[i] = recording[(position + i) % recording.length];
            }
            position = (position + 4) % recording.length;
            notify(ecg, leadOff(Arrays.copyOf(DataProgress.convShortsToBytes(four), 7), played));
            try {
                Thread.sleep(period / speed);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** History packets from sample offset on: 18 packets of 13 bytes, 0xff at [234] on the last. */
    private void sendHistory(int offset) {
        short[] recording = samples;
        for (int start = Math.max(offset, 0); start < recording.length; start += 144) {
            byte[] packet = new byte[236];
            for (int p = 0; p < 18 && start + p * 8 < recording.length; p++) {
                short[] eight = Arrays.copyOfRange(recording, start + p * 8, start + p * 8 + 8);
                System.arraycopy(DataProgress.datas2ByteArr(eight), 0, packet, p * 13, 12);
            }
            packet[234] = (byte) (start + 144 >= recording.length ? 0xFF : 0);
            notifyLater(history, withChecksum(packet));
        }
    }

    private volatile int[][] alarms = new int[0][];

    /** Rhythm alarms kept with the recording: pairs of event type and sample position. */
    public Recorder setAlarms(int[]... typeAndPosition) {
        alarms = typeAndPosition;
        return this;
    }

    /** One packet per alarm: type, position (4 bytes LE), -1 at [len-2] on the last, checksum. */
    private void sendAlarms() {
        for (int a = 0; a < alarms.length; a++) {
            byte[] packet = new byte[7];
            packet[0] = (byte) alarms[a][0];
            for (int i = 0; i < 4; i++) {
                packet[1 + i] = (byte) (alarms[a][1] >> (8 * i));
            }
            packet[5] = (byte) (a == alarms.length - 1 ? -1 : 0);
            notifyLater(alarm, withChecksum(packet));
        }
    }

    private volatile int speed = 1;
    private volatile boolean electrodeOff;

    /** Plays the ECG this many times faster than real time (tests that need minutes of it). */
    public Recorder speed(int times) {
        speed = Math.max(1, times);
        return this;
    }

    /** The electrodes come off the skin (true) or back on: the lead-off byte of the ECG frames. */
    public Recorder setLeadOff(boolean off) {
        electrodeOff = off;
        return this;
    }

    /** The lead-off byte: the electrodes are off (setLeadOff), or the played file's flag says so. */
    private byte[] leadOff(byte[] frame, boolean played) {
        frame[6] = (byte) (electrodeOff || played ? 1 : 0);
        return frame;
    }

    /** Hands the link's events to the app's callback and takes the app's command writes. */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback to;

        Relay(BluetoothGattCallback to) {
            this.to = to;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            if (!connected) {
                transmitting = false;
            }
            to.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            to.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, byte[] value, int status) {
            to.onCharacteristicRead(g, ch, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            if (ch == command) {
                onCommand(ch.getValue());
            }
            to.onCharacteristicWrite(g, ch, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            to.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            to.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            to.onMtuChanged(g, mtu, status);
        }
    }
}
