/*
 * Relays frames from the Bluetooth LE service to a TCP server and passes server bytes to a
 * listener, as a singleton. The service pushes frames through dataNotified into a bounded queue.
 * connect runs ConnectRunnable on a small pool; it opens the socket and starts SendRunnable and
 * ReceiveRunnable, which loop while isConnected is true and stop has not been called. SendRunnable
 * packs each two frames into one package and writes it to the socket. Any I/O failure goes through
 * reConnect, which marks the link down, tells the service, waits five seconds and connects again
 * unless stop was called.
 */
package com.cynenix.mirhythm.connection.net.socket;

import android.os.SystemClock;

import com.cynenix.mirhythm.algthm.DataProgress;
import com.cynenix.mirhythm.interfaces.ISocketListener;
import com.cynenix.mirhythm.interfaces.IWatcher;
import com.cynenix.mirhythm.service.BluetoothLeService;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.PreferenceUtil;
import com.cynenix.mirhythm.util.log.GlobalConfig;
import com.cynenix.mirhythm.util.log.LogUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Registered as an IWatcher on the Bluetooth service so that dataNotified receives its frames.
 */
public class SocketConnection implements IWatcher {

    private static volatile SocketConnection mInstance;
    /**
     * Holds at most 50 frames; dataNotified discards the oldest when full, so a slow socket loses
     * old frames rather than blocking the Bluetooth side.
     */
    private final BlockingQueue<byte[]> mData = new LinkedBlockingQueue<>(50);
    private BlockingQueue<byte[]> mSendData = new LinkedBlockingQueue<>(50);
    private BluetoothLeService mBluetoothLeService;
    /**
     * A single-byte buffer reused for every read, so the listener receives the same array each
     * time and must copy it to keep the value.
     */
    private byte[] mReceivedData = new byte[1];
    /**
     * Static, so it outlives stop; getInstance fills it with a logging listener only when none is
     * set.
     */
    private static volatile ISocketListener mListener;
    private AbstractExecutorService mThreadPool;
    private String mIp = GlobalConfig.getConfig("SOCKET_IP");
    private int mPort = 5070;
    private Socket mSocket;
    private boolean isConnected;
    private boolean isConnecting;
    /**
     * Set only by stop (and cleared by setAddress); while true, no loop runs and reConnect does
     * not connect again.
     */
    private boolean isDisconnected;
    private ConnectRunnable mConnectRunnable;
    private SendRunnable mSendRunnable;
    private ReceiveRunnable mReceiveRunnable;
    private OutputStream mSocketOS;
    private InputStream mSocketIS;
    private boolean mIs_mirhythm;

    /**
     * The class lock guards creation, so concurrent first calls share one instance; after stop
     * clears mInstance, the next call builds a new instance with a new pool.
     */
    public static SocketConnection getInstance() {
        synchronized (SocketConnection.class) {
            if (mInstance == null) {
                mInstance = new SocketConnection();
            }
        }
        if (mListener == null) {
            synchronized (SocketConnection.class) {
                if (mListener == null) {
                    mListener = new ISocketListener() {
                        @Override
                        public void receive(byte[] data) {
                            LogUtil.print("socket-send", "socket-receive-" + new String(data));
                        }
                    };
                }
            }
        }
        return mInstance;
    }

    /**
     * Detaches from any previous service first, so this instance watches at most one service at a
     * time.
     */
    public SocketConnection addService(BluetoothLeService bluetoothLeService) {
        removeService();
        this.mBluetoothLeService = bluetoothLeService;
        this.mBluetoothLeService.addWatcher(this);
        return mInstance;
    }

    /**
     * set the server address
     *
     * @param strIp
     * @param port
     */
    public SocketConnection setAddress(String strIp, int port) {
        this.mIp = strIp;
        this.mPort = port;
        // Clearing both flags lets a later connect schedule a new attempt.
        this.isConnecting = false;
        this.isDisconnected = false;
        return mInstance;
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * detach from the bluetooth service
     */
    private void removeService() {
        if (mBluetoothLeService != null) {
            // The detached service is marked not closed before this object stops watching it.
            this.mBluetoothLeService.setClosed(false);
            this.mBluetoothLeService.removeWatcher(this);
        }
        mBluetoothLeService = null;
    }

    private SocketConnection() {
        // With an unbounded work queue the pool never grows past its 3 core threads, enough for
        // the connect, send and receive tasks at once.
        mThreadPool = new ThreadPoolExecutor(3, 6,
                5, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>());
    }

    /**
     * connect the server according the address
     */
    public void connect() {
        // The device type is read on each connect and decides which type byte SendRunnable puts in
        // every package.
        mIs_mirhythm = PreferenceUtil.getInstance().getDeviceType() == ConstValue.DEVICE_MiRHYTH;

        // isConnecting keeps repeated calls from queueing more than one attempt; ConnectRunnable
        // clears it when the attempt ends.
        if (!isConnecting) {
            isConnecting = true;
            if (!mThreadPool.isShutdown()) {
                if (mConnectRunnable == null) {
                    mConnectRunnable = new ConnectRunnable();
                }
                mThreadPool.execute(mConnectRunnable);
            }
        }
    }

    /**
     * 重新连接
     *
     * @param e
     */
    private void reConnect(Exception e) {
        // Runs on the failing send, receive or connect thread, which sleeps for the 5 seconds
        // before retrying.
        LogUtil.print("socket-send", "socket-reConnect-" + e.getClass().getName());
        e.printStackTrace();
        // Clearing isConnected makes the send and receive loops exit.
        isConnected = false;
        if (mBluetoothLeService != null) {
            // The service is told the socket is down; ConnectRunnable sets this back to false
            // after a new socket connects.
            mBluetoothLeService.setClosed(true);
        }
        SystemClock.sleep(5000);
        if (!isDisconnected) {
            connect();
        }
    }

    /**
     * connect server
     */
    public class ConnectRunnable implements Runnable {
        @Override
        public void run() {
            try {
                // Closes any previous socket and clears both queues before each attempt, so frames
                // queued for an old connection are not sent on the new one.
                closeConnect();
                mSocket = new Socket(mIp, mPort);
                // The read timeout makes ReceiveRunnable's blocking read return with
                // SocketTimeoutException, which it ignores before reading again.
                mSocket.setSoTimeout(ConstValue.SOCKET_TIME_OUT);
                isConnected = mSocket.isConnected();
                if (isConnected) {
                    if (mBluetoothLeService != null) {
                        mBluetoothLeService.setClosed(false);
                    }
                    if (mSendRunnable == null) {
                        mSendRunnable = new SendRunnable();
                    }
                    // Each reset fetches the stream of the new socket and must run before the
                    // runnable is executed; SendRunnable's reset also clears the frame size so it
                    // is measured again.
                    mSendRunnable.reset();
                    if (mReceiveRunnable == null) {
                        mReceiveRunnable = new ReceiveRunnable();
                    }
                    mReceiveRunnable.reset();
                    mThreadPool.execute(mSendRunnable);
                    mThreadPool.execute(mReceiveRunnable);
                }
                // Cleared on success and failure alike, so the retry in reConnect can schedule
                // another attempt.
                isConnecting = false;
            } catch (IOException e) {
                // Cleared before reConnect, since reConnect calls connect, which would do nothing
                // while the flag is set.
                isConnecting = false;
                reConnect(e);
            }
        }
    }

    /**
     * disconnect
     */
    public void stop() {
        synchronized (this) {
            isDisconnected = true;
            closeConnect();
            removeService();
            // The next getInstance builds a fresh instance; this one's pool is not shut down here.
            mInstance = null;
        }
    }

    /**
     * close the connection
     */
    private void closeConnect() {
        isConnected = false;
        // Clears both queues so a reconnect starts with no stale frames.
        mData.clear();
        mSendData.clear();
        try {
            if (mSocketIS != null) {
                mSocketIS.close();
                mSocketIS = null;
            }
            if (mSocketOS != null) {
                mSocketOS.close();
                mSocketOS = null;
            }

            // An unconnected socket is not closed here, but the reference is still dropped below.
            if (mSocket != null && mSocket.isConnected()) {
                mSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        mSocket = null;
    }

    @Override
    public void dataNotified(byte[] buf) {
        synchronized (mData) {
            // When the queue is full, one oldest frame is dropped and the new one queued; the lock
            // keeps two notifiers from interleaving the poll and offer.
            if (!mData.offer(buf)) {
                mData.poll();
                mData.offer(buf);
            }
        }
    }

    /**
     * send data to the server
     */
    public class SendRunnable implements Runnable {

        /**
         * Bytes copied from each frame, measured from the first frame after reset; -1 means not
         * yet known.
         */
        int mEachSrcSize = -1;
        /**
         * Counts frames in the current package: 1 after the first frame, 0 again once the second
         * completes it.
         */
        int mFrameCountForPackage = 0;
        private byte lastCount = 0;
        /**
         * A byte counter, so after 127 it wraps to -128 and continues.
         */
        private byte mPackageNumCount = 0;

        SendRunnable() {
        }

        public void reset() {
            mEachSrcSize = -1;
            try {
                mSocketOS = mSocket.getOutputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            // Raised priority keeps the 35 ms polling loop responsive while frames arrive.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            byte[] bytes = null;
            byte temp = 0x00;
            while (isConnected && !isDisconnected) {
                byte[] srcData = mData.poll();
                if (srcData != null) {
                    if (-1 == mEachSrcSize) {
                        // The last 3 bytes of each frame are left out; a 23-byte frame gives 20
                        // payload bytes and a 41-byte package buffer, two payloads plus one tag
                        // byte.
                        mEachSrcSize = srcData.length - 3;
                        bytes = new byte[mEachSrcSize * 2 + 1];
                    }

                    mFrameCountForPackage++;
                    try {
                        // The first frame fills bytes 0 to size-1 and the second fills size to
                        // 2*size-1; an exception from a longer frame is printed and the frame's
                        // data is skipped.
                        System.arraycopy(srcData, 0, bytes, (mFrameCountForPackage - 1) * mEachSrcSize, mEachSrcSize);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //拼装一个包
                    byte rst = (byte) ((srcData[6] & 0x0F) | temp);
                    //凑足两帧
                    if (mFrameCountForPackage % 2 == 0) {
                        mFrameCountForPackage = 0;//清零
                        // The tag byte joins frame byte 6 from both frames: with low nibbles A and
                        // 5, the first sets temp to 0xA0 and the second gives 0xA5.
                        bytes[bytes.length - 1] = rst;
                        try {
                            mPackageNumCount++;
                            if (mPackageNumCount > lastCount) {
                                if (mPackageNumCount - lastCount != 1) {
                                    lastCount = mPackageNumCount;
                                }
                            }
                            byte[] send;

                            //MR_GCG GCG类型
                            if (mIs_mirhythm) {
                                // DataProgress.socketData builds the bytes to send from the
                                // package counter, the 41-byte buffer and a one-byte type tag
                                // chosen by device type.
                                send = DataProgress.socketData(mPackageNumCount, bytes, new byte[]{19});
                            } else {
                                send = DataProgress.socketData(mPackageNumCount, bytes, new byte[]{22});
                            }

                            lastCount = mPackageNumCount;
                            if (mSocketOS != null) {
                                mSocketOS.write(send);
                            }
                        } catch (IOException e) {
                            reConnect(e);
                        }
                    } else {//弥补不够两帧情况
                        // Casting to byte keeps only the shifted low nibble, so any high bits of
                        // the previous temp drop out.
                        temp = (byte) (rst << 4);
                    }
                } else {

                    // With no frame waiting, buffered output is flushed and the loop sleeps 35 ms
                    // instead of spinning.
                    try {
                        if (mSocketOS != null) {
                            mSocketOS.flush();
                        }
                    } catch (IOException e) {
                        reConnect(e);
                    }
                    SystemClock.sleep(35);//no data
                }
            }
        }
    }

    /**
     * receive the data from the server
     */
    public class ReceiveRunnable implements Runnable {

        /**
         * Must run after a new socket exists, since it takes that socket's stream.
         */
        public void reset() {
            try {
                mSocketIS = mSocket.getInputStream();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            while (isConnected && !isDisconnected) {
                try {
                    if (mSocketIS != null) {
                        // A read of -1 at end of stream is turned into EOFException so the catch
                        // below reconnects.
                        if (mSocketIS.read(mReceivedData) > 0) {
                            mListener.receive(mReceivedData);
                        } else {
                            throw new EOFException();
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // A timeout only means no byte arrived within the socket timeout; the loop
                    // keeps reading without reconnecting.
                    e.printStackTrace();
                } catch (IOException e) {
                    reConnect(e);
                }
            }
        }
    }
}
