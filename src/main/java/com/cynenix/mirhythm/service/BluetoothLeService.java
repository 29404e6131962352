/*
 * Acts as the app's bound BLE client: a screen binds through LocalBinder and then calls the public
 * methods. initialize must succeed first, because connect, read, write and notification calls
 * return early without an adapter; discoverServices, getSupportedGattServices and readRemoteRssi
 * need the GATT object that connect creates. All GATT results come in through mGattCallback.
 * Connection and discovery events become plain broadcasts, and characteristic values go through
 * dispatch, which routes them by UUID. Notification switching is a chain that shares mNotifyQueue
 * and mNotifyEnabled between setCharacteristicNotifications, setNextNotification and
 * onDescriptorWrite.
 */
package com.cynenix.mirhythm.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.cynenix.mirhythm.R;
import com.cynenix.mirhythm.activity.ECGMeasureActivity;
import com.cynenix.mirhythm.activity.ECGMeasureActivity2;
import com.cynenix.mirhythm.bean.BleDeviceBean;
import com.cynenix.mirhythm.bean.DataManager;
import com.cynenix.mirhythm.device.UuidAndBroadcastFilter;
import com.cynenix.mirhythm.interfaces.IHistoryWatched;
import com.cynenix.mirhythm.interfaces.IHistoryWatcher;
import com.cynenix.mirhythm.interfaces.IWatched;
import com.cynenix.mirhythm.interfaces.IWatcher;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.PreferenceUtil;
import com.cynenix.mirhythm.util.log.LogUtil;

import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * BLE GATT client of the recorder. Connection events, command responses, steps, battery and RSSI
 * go out as broadcasts; ECG frames go to the IWatchers and history/alarm packets to the
 * IHistoryWatchers.
 */
public class BluetoothLeService extends Service implements IWatched, IHistoryWatched {

    private static final String TAG = "BluetoothLeService";

    /**
     * These action strings are shared with receivers; the RSSI and socket actions use different
     * prefixes from the rest, so filters must use these constants as written.
     */
    public final static String ACTION_GATT_CONNECTED = "com.cynenix.bluenrg.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.cynenix.bluenrg.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.cynenix.bluenrg.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_GATT_NOTIFICATION_SET = "com.cynenix.bluenrg.ACTION_GATT_NOTIFICATION_SET";
    public final static String ACTION_GATT_COMMAND_AVAILABLE = "com.cynenix.bluenrg.ACTION_GATT_COMMAND_AVAILABLE";
    public final static String ACTION_GATT_STEP_AVAILABLE = "com.cynenix.bluenrg.ACTION_GATT_STEP_AVAILABLE";
    public final static String ACTION_GATT_BATTERY_LEVEL = "com.cynenix.bluenrg.ACTION_GATT_BATTERY_LEVEL";
    public final static String ACTION_GATT_BLE_RSSI = "com.cynenix.pay.ACTION_GATT_BLE_RSSI";
    public final static String ACTION_SOCKET_DISCONNECTED = "com.cynenix.socket.ACTION_SOCKET_DISCONNECTED";

    /**
     * Descriptor that is written to switch a characteristic's notifications on or off; completion
     * of its write drives the notification chain.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String NOTIFICATION_CHANNEL_ID = "mirhythm_recording";
    /**
     * Milliseconds; the scan stops 10 seconds after it starts, whether or not the device was seen.
     */
    private static final long SCAN_PERIOD = 10000;

    private final IBinder mBinder = new LocalBinder();
    /**
     * Main-looper handler, used to stop the scan after SCAN_PERIOD and to run connect outside the
     * scan callback.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Address used in the last connectGatt call; connect compares it to decide whether the
     * existing GATT object can simply reconnect.
     */
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;

    /**
     * Copy-on-write lists, so a watcher may add or remove itself while being notified; each loop
     * walks a snapshot and never throws ConcurrentModificationException.
     */
    private final List<IWatcher> mWatchers = new CopyOnWriteArrayList<>();
    private final List<IHistoryWatcher> mHistoryWatchers = new CopyOnWriteArrayList<>();

    // characteristics still waiting for their notification switch
    private Queue<BluetoothGattCharacteristic> mNotifyQueue;
    /**
     * Whether the current chain enables or disables notifications; it applies to every
     * characteristic in mNotifyQueue.
     */
    private boolean mNotifyEnabled;

    // true while the real-time socket is down
    private boolean isClosed;

    /**
     * Address that onLeScan looks for; a null value never matches.
     */
    private String mScanAddress;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The status argument is not checked; only the new state decides, and the connecting
            // and disconnecting states send nothing.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LogUtil.print(TAG, "connected to GATT server");
                broadcastUpdate(ACTION_GATT_CONNECTED);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                LogUtil.print(TAG, "disconnected from GATT server");
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // getSupportedGattServices returns the discovered services only after this success.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                LogUtil.print(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                dispatch(characteristic.getUuid(), characteristic.getValue());
            }
        }

        // Both read overloads and both change overloads forward to dispatch, so values arrive
        // whichever variant the platform calls; the value-carrying variants pass the bytes
        // directly instead of through getValue.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                dispatch(characteristic.getUuid(), value);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            dispatch(characteristic.getUuid(), characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            dispatch(characteristic.getUuid(), value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The chain advances on every write of this descriptor regardless of status, so one
            // failed write does not stall the remaining characteristics.
            if (CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
                setNextNotification();
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Only successful reads are broadcast, with the value in the RSSI extra as an int.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Intent intent = new Intent(ACTION_GATT_BLE_RSSI);
                intent.putExtra("RSSI", rssi);
                sendBroadcast(intent);
            }
        }
    };

    /**
     * Hands a characteristic value to whoever takes it: ECG frames to the watchers, history and
     * alarm packets to the history watchers, the rest as broadcasts.
     */
    private void dispatch(UUID uuid, byte[] value) {
        // Null values are dropped, and a UUID that matches none of the branches is ignored.
        if (value == null) return;
        if (UuidAndBroadcastFilter.UUID_CHARACTERISTIC_ECG_DATA.equals(uuid)) {
            notifyWatchers(value);
        } else if (UuidAndBroadcastFilter.UUID_CHARACTERISTIC_WRITEABLE_COMMAND.equals(uuid)) {
            Intent intent = new Intent(ACTION_GATT_COMMAND_AVAILABLE);
            intent.putExtra(ConstValue.BLE_COMMANDS_RESPONSE, value);
            sendBroadcast(intent);
        } else if (UuidAndBroadcastFilter.UUID_CHARACTERISTIC_STEP_DATA.equals(uuid)) {
            // step count, little-endian
            int step = 0;
            // Starts at the highest of at most four bytes, so the last byte read is the least
            // significant: 10 27 00 00 gives 0x00002710 = 10000. Fewer bytes give a smaller
            // number, and an empty array gives 0.
            for (int i = Math.min(value.length, 4) - 1; i >= 0; i--) {
                step = (step << 8) | (value[i] & 0xFF);
            }
            Intent intent = new Intent(ACTION_GATT_STEP_AVAILABLE);
            intent.putExtra(ConstValue.BLE_STEP_DATA, step);
            sendBroadcast(intent);
        } else if (UuidAndBroadcastFilter.UUID_CHARACTERISTIC_PRESENTATION.equals(uuid)) {
            if (value.length > 0) {
                Intent intent = new Intent(ACTION_GATT_BATTERY_LEVEL);
                // value[0] is put as a byte extra, so receivers must read it with getByteExtra,
                // and a level above 127 arrives negative.
                intent.putExtra(ConstValue.BLE_DEVICES_BATTARY_LEVEL, value[0]);
                sendBroadcast(intent);
            }
        } else if (UuidAndBroadcastFilter.UUID_CHARACTERISTIC_HISTORY_DATA.equals(uuid)) {
            notifyHistoryWatchers(value);
        } else if (UuidAndBroadcastFilter.UUID_CHARACTERISTIC_HISTORY_ALARM_DATA.equals(uuid)) {
            notifyAlertWatchers(value);
        }
    }

    private void broadcastUpdate(final String action) {
        sendBroadcast(new Intent(action));
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return false when there is no adapter
     */
    public boolean initialize() {
        // The manager is fetched once and kept, but the adapter is read again on every call.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                LogUtil.print(TAG, "unable to initialize BluetoothManager");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            LogUtil.print(TAG, "unable to obtain a BluetoothAdapter");
            return false;
        }
        return true;
    }

    /**
     * Connects to the GATT server of the device; the result comes back as a broadcast.
     */
    public boolean connect(final String address) {
        // Until initialize succeeds, mBluetoothAdapter is null and nothing connects.
        if (mBluetoothAdapter == null || address == null) {
            LogUtil.print(TAG, "BluetoothAdapter not initialized or unspecified address");
            return false;
        }
        // a known device: reconnect
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            // Reuses the existing GATT object, which disconnect leaves open, instead of creating a
            // second one.
            return mBluetoothGatt.connect();
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            LogUtil.print(TAG, "device not found, unable to connect");
            return false;
        }
        if (mBluetoothGatt != null) {
            // The old GATT object is closed before a new one is made, so its resources are
            // released and its callbacks stop.
            mBluetoothGatt.close();
        }
        // autoConnect is false, so this is a direct connection attempt; success or failure arrives
        // later in onConnectionStateChange, and returning true here only means the request was
        // made.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        return true;
    }

    public void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            LogUtil.print(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // Only disconnects; mBluetoothGatt stays set, so connect with the same address can
        // reconnect it.
        mBluetoothGatt.disconnect();
    }

    public void discoverServices() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.discoverServices();
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Returns null before the first connect.
        if (mBluetoothGatt == null) return null;
        return mBluetoothGatt.getServices();
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null || characteristic == null) {
            LogUtil.print(TAG, "BluetoothAdapter not initialized");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null || characteristic == null) {
            LogUtil.print(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // Sends whatever value was set on the characteristic beforehand.
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    public void readRemoteRssi() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.readRemoteRssi();
        }
    }

    /**
     * Switches notifications of the characteristics one after another (the next on each
     * descriptor write) and broadcasts ACTION_GATT_NOTIFICATION_SET when all are done.
     */
    public void setCharacteristicNotifications(Queue<BluetoothGattCharacteristic> characteristics, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            LogUtil.print(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // The caller's queue is kept and emptied by poll, not copied; calling again before the
        // chain ends replaces it, and its remaining entries are never switched.
        mNotifyQueue = characteristics;
        mNotifyEnabled = enabled;
        setNextNotification();
    }

    private void setNextNotification() {
        // Runs once from setCharacteristicNotifications and then once per descriptor write; a null
        // queue means no chain is running, so other descriptor writes do nothing.
        if (mNotifyQueue == null || mBluetoothGatt == null) return;
        BluetoothGattCharacteristic characteristic;
        while ((characteristic = mNotifyQueue.poll()) != null) {
            // The local switch only enables delivery on the phone; the device also needs the
            // descriptor write below.
            mBluetoothGatt.setCharacteristicNotification(characteristic, mNotifyEnabled);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor != null) {
                descriptor.setValue(mNotifyEnabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                // Only one GATT operation may be outstanding, so once a write has started the loop
                // stops and waits for onDescriptorWrite. Characteristics without the descriptor,
                // or whose write fails to start, are skipped at once.
                if (mBluetoothGatt.writeDescriptor(descriptor)) {
                    // goes on in onDescriptorWrite
                    return;
                }
            }
        }
        // Reached when the queue runs empty, including when an empty queue was passed in, so the
        // broadcast marks the end of the chain.
        mNotifyQueue = null;
        broadcastUpdate(ACTION_GATT_NOTIFICATION_SET);
    }

    /**
     * Scans for the device of the address and connects to it when seen.
     */
    public void scan(String address) {
        // Initializes on demand; if no adapter can be obtained, the scan is not started.
        if (mBluetoothAdapter == null && !initialize()) return;
        mScanAddress = address;
        mBluetoothAdapter.startLeScan(mLeScanCallback);
        // This stop runs after SCAN_PERIOD even when onLeScan has already stopped the scan and
        // connected.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        }, SCAN_PERIOD);
    }

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Scan results for other devices are ignored, and the first match stops the scan.
            if (device.getAddress().equals(mScanAddress)) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                // connect is posted to the main-looper handler rather than run inside the scan
                // callback.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        connect(device.getAddress());
                    }
                });
            }
        }
    };

    /**
     * The real-time socket reports its state; its loss is told to the measuring screen.
     */
    public void setClosed(boolean closed) {
        // Broadcasts only on the change from open to closed: calls with true, true, false, true
        // send two broadcasts, for the first call and the last.
        if (closed && !isClosed) {
            broadcastUpdate(ACTION_SOCKET_DISCONNECTED);
        }
        isClosed = closed;
    }

    /**
     * Ongoing notification of a recording that goes on after its screen closed; a tap opens the
     * measuring screen again for the same user.
     */
    public void showNotification(int seconds, BleDeviceBean device, Long userId, String name) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API level O on; creating the same channel again keeps the
        // existing one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.notification_channel_recording), NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
        }
        // The intent carries no extras, so these stored values are the only state this method
        // hands over.
        DataManager.getInstance().setUserId(userId);
        DataManager.getInstance().setBleDeviceBean(device);
        // Device types above ConstValue.DEVICE_MiRHYTH open ECGMeasureActivity2; all others open
        // ECGMeasureActivity.
        Intent intent = new Intent(this, PreferenceUtil.getInstance().getDeviceType() > ConstValue.DEVICE_MiRHYTH
                ? ECGMeasureActivity2.class : ECGMeasureActivity.class);
        // Needed because the activity is started from a notification, outside any activity task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // setWhen is moved back by the recorded seconds so the chronometer shows the elapsed time:
        // seconds = 90 starts it at 1:30, and 1000L keeps the product in long arithmetic.
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_recording_text, name))
                .setWhen(System.currentTimeMillis() - seconds * 1000L)
                .setUsesChronometer(true)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build();
        // A fixed id, so each call replaces the one notification rather than adding another.
        manager.notify(ConstValue.REQUEST_NOTIFICATION_ID, notification);
    }

    @Override
    public void addWatcher(IWatcher watcher) {
        // Duplicates are skipped, so a watcher added twice is still notified once per packet.
        if (!mWatchers.contains(watcher)) {
            mWatchers.add(watcher);
        }
    }

    @Override
    public void removeWatcher(IWatcher watcher) {
        mWatchers.remove(watcher);
    }

    @Override
    public void notifyWatchers(byte[] buffer) {
        // Called directly from dispatch, so each watcher runs on the thread of the GATT callback.
        for (IWatcher watcher : mWatchers) {
            watcher.dataNotified(buffer);
        }
    }

    @Override
    public void addHistoryWatcher(IHistoryWatcher watcher) {
        if (!mHistoryWatchers.contains(watcher)) {
            mHistoryWatchers.add(watcher);
        }
    }

    @Override
    public void removeHistoryWatcher(IHistoryWatcher watcher) {
        mHistoryWatchers.remove(watcher);
    }

    @Override
    public void notifyHistoryWatchers(byte[] buffer) {
        for (IHistoryWatcher watcher : mHistoryWatchers) {
            watcher.historyDataNotified(buffer);
        }
    }

    @Override
    public void notifyAlertWatchers(byte[] buffer) {
        // Alarm packets go to the same history watchers as history packets, through a different
        // method.
        for (IHistoryWatcher watcher : mHistoryWatchers) {
            watcher.alertDataNotified(buffer);
        }
    }
}
