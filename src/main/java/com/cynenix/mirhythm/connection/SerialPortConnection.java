/*
 * Talks to a USB serial device through the FTDI D2xx library and turns its byte stream into
 * Handler messages. initConnection opens the first listed device and configures the port.
 * startResponseListener then polls it every millisecond on a Timer thread, and writeToDevice sends
 * a command and arms an 18-second timeout. Chunks are collected in cacheDatas until the length in
 * the header matches. The frame is then checked, its payload from byte 6 on is copied out, and it
 * is routed by byte 1 either to the Handler or to the watcher. closeConnection stops the timers,
 * closes the port and resets the parsing state.
 */
package com.cynenix.mirhythm.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;
import com.cynenix.mirhythm.device.Commands;
import com.cynenix.mirhythm.interfaces.ISerialWatched;
import com.cynenix.mirhythm.interfaces.ISerialWatcher;
import com.cynenix.mirhythm.util.CommonUtil;
import com.cynenix.mirhythm.util.ConstValue;
import com.cynenix.mirhythm.util.MathUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 主要功能：完成USB的连接
 */

public class SerialPortConnection implements ISerialWatched {
    private Context mContext = null;
    private Handler mHandler = null;
    /**
     * Copied into arg1 of every Handler message built in dataProgress, so the receiver can tell
     * which request a reply belongs to; closeConnection sets it to -1.
     */
    private int mResponseType=0;
    private InputStream mFirmwareIS=null;
    /**
     * Static, so it is shared by all instances and replaced on every initConnection call.
     */
    public  static D2xxManager mD2xxManager = null;
    public   FT_Device mFt_Device= null;
    public int DevCount=-1;
    private Timer responseTimer;
    private Timer timeOut;
    private Timer timeOutMini;
    private boolean isconnected=false;
    /**
     * Until a write has happened, bytes that are read are thrown away instead of parsed; stopPort
     * clears it again.
     */
    private boolean isWrote=false;
    private int readCount;
    /**
     * Expected payload length taken from header bytes 2..5; -1 means it has not been read yet for
     * the current frame.
     */
    private int calculateLen=-1;
    private byte[] cacheDatas;
    /**
     * True while a frame has started and cacheDatas holds its first bytes.
     */
    private boolean findHead=false;
    private List<ISerialWatcher> mWatcherList;

    public SerialPortConnection(Context mContext, Handler mHandler) {
        this.mContext = mContext;
        this.mHandler = mHandler;
    }

    public void setmResponseType(int mResponseType) {
        this.mResponseType = mResponseType;
    }

    /**
     * Returns true only if at least one device is listed and the first one opens. A getInstance
     * failure is logged and returns false.
     */
    public boolean initConnection(){
        // Cleared first so a failed getInstance leaves the connection marked closed, which also
        // keeps the polling task from reading.
        isconnected=false;
        try {
            mD2xxManager = D2xxManager.getInstance(mContext);
        } catch (D2xxManager.D2xxException ex) {
            Log.e("FTDI_HT", "getInstance fail!!");
            return false;
        }
        DevCount=createDeviceList();
        if(DevCount>0){
            isconnected=connectFunction();
        }else{
            isconnected=false;
        }
        return isconnected;
    }

    /**
     * 查询当前设备数
     */
    public int createDeviceList()
    {
        // Needs mD2xxManager, which initConnection sets just before calling this. Zero devices is
        // returned as -1, so callers test for > 0.
        int tempDevCount = mD2xxManager.createDeviceInfoList(mContext);
        if (tempDevCount > 0) {
            return tempDevCount;
        }
        return -1;
    }

    private boolean connectFunction()
    {
        // Always opens index 0, so when several devices are attached only the first one listed is
        // used.
        if (mFt_Device == null) {
            mFt_Device = mD2xxManager.openByIndex(mContext, 0);
        } else {
            synchronized (mFt_Device) {
                mFt_Device = mD2xxManager.openByIndex(mContext, 0);
            }
        }
        if (mFt_Device == null)return false;

        // openByIndex can return a device that is not open; that case is reported as failure and
        // the port is not configured.
        if (mFt_Device.isOpen()) {
            setConfig();
            return true;
        }
        return false;
    }

    /**
     * 用USB连接的默认配置
     */
    private void setConfig()
    {
        // The reset comes first so bit mode, baud rate, 8N1 framing, no flow control and latency
        // are applied from a known state.
        mFt_Device.resetDevice();
        mFt_Device.setBitMode((byte) 0, D2xxManager.FT_BITMODE_RESET);
        mFt_Device.setBaudRate(ConstValue.SERIAL_PORT_BAUDRATE);
        mFt_Device.setDataCharacteristics(D2xxManager.FT_DATA_BITS_8,
                D2xxManager.FT_STOP_BITS_1,
                D2xxManager.FT_PARITY_NONE);

        mFt_Device.setFlowControl(D2xxManager.FT_FLOW_NONE, ConstValue.XON, ConstValue.XOFF);
        // The latency timer is in milliseconds: 0x50 is 80 ms that the chip may hold a partial
        // buffer before sending it.
        mFt_Device.setLatencyTimer((byte) 0x50);
    }

    /**
     * 发送数据到USB设备
     * @param value 要发送的数据
     */
    public void writeToDevice(byte[] value) {
        // An empty array is ignored: no timeout is armed and no message is posted.
        if (value.length > 0) {
            if (mFt_Device == null) {
                mHandler.sendEmptyMessage(ConstValue.SP_TRANSMISSION_WRITE_FAIL);
                return;
            }
            synchronized (mFt_Device) {
                if (mFt_Device != null && mFt_Device.isOpen()) {
                    // The timeout is armed before the write, so the 18 s cover both the write and
                    // the whole reply; dataProgress cancels it when a complete frame arrives.
                    startTimer();
                    mFt_Device.write(value, value.length);
                    isWrote=true;
                } else {
                    mHandler.sendEmptyMessage(ConstValue.SP_TRANSMISSION_WRITE_FAIL);
                }
            }
        }
    }

    /**
     * 读取USB返回的数据
     */
    private void readResponse(){
        if (mFt_Device != null && mFt_Device.isOpen()) {
            readCount = mFt_Device.getQueueStatus();
            if (readCount > 0) {
                byte[] readBuffer = new byte[readCount];
                if (mFt_Device != null && mFt_Device.isOpen()) {
                    // The 300 ms gap timer is stopped while reading and started again after
                    // parsing. It therefore fires only when no further bytes come within 300 ms of
                    // the last chunk.
                    closeMiniTimer();
                    mFt_Device.read(readBuffer, readCount);
                    if(isWrote) {
                        dataProgress(readBuffer);
                        startMiniTimer();
                    }
                }
            }
        }else{
            // The device is gone or closed while still marked connected. Each poll makes one
            // reconnect attempt. On failure isconnected becomes false, so later polls skip reading
            // and SP_TRANSMISSION_OPEN_FAIL is posted once.
            if(isconnected) {
                isconnected = initConnection();
                if (!isconnected) {
                    mHandler.sendEmptyMessage(ConstValue.SP_TRANSMISSION_OPEN_FAIL);
                }
            }
        }
    }

    /**
     * 从USB返回的数据中解析出本地自定义的协议数据
     * @param datas 本次读到的数据
     */
    private void  dataProgress(byte[] datas){
        int dataLength=-1;
        // A chunk starts a new frame only if its first byte equals the first success-response byte
        // and no frame is in progress. Any other chunk is appended to the pending frame, or
        // dropped when nothing is pending.
        if(Commands.mSP_SuccessResponse[0]==datas[0]&&!findHead) {
            cacheDatas=datas;
            findHead=true;
        }   else{
            if(cacheDatas==null){
                cacheDatas=null;
                findHead=false;
                return;
            }
            int beforeLen=cacheDatas.length;
            int currLen=datas.length;
            cacheDatas= Arrays.copyOf(cacheDatas,beforeLen+currLen);
            System.arraycopy(datas,0,cacheDatas,beforeLen,currLen);
        }
        // Payload length is total bytes minus the header array length minus one trailing byte. For
        // example, if mSP_DatasLengthHead is 6 bytes, a 13-byte buffer gives 6.
        dataLength=cacheDatas.length-Commands.mSP_DatasLengthHead.length-1;

        // Returns until the buffer holds more than header plus trailer. This also guards the read
        // of bytes 2..5 below when that header is at least six bytes.
        if(dataLength<=0) return;
        if(-1==calculateLen){
            // Read only once per frame, from the first buffer large enough; later chunks reuse the
            // value until the frame is reset.
            calculateLen= MathUtil.bytes2Int(new byte[]{cacheDatas[2],cacheDatas[3],cacheDatas[4],cacheDatas[5]});
        }

        Message message=mHandler.obtainMessage();
        message.arg1=mResponseType;
        // Only an exact match completes the frame. If more bytes arrive than announced, the
        // lengths never match and the partial frame is cleared only by the 300 ms gap timer.
        if(calculateLen==dataLength&&findHead){
            closeTimer();
            byte[] afterChecket=new byte[calculateLen];
           if(validateData(cacheDatas, afterChecket)) {
               message.what = -1;
               message.obj = afterChecket;

               // Bytes 1 and 2 matching the success template mark a command reply; byte 6 then
               // decides between SP_RESPONSE_SUCCESS and SP_RESPONSE_FAIL.
               if (Commands.mSP_SuccessResponse[1] == cacheDatas[1] && Commands.mSP_SuccessResponse[2] == cacheDatas[2]) {
                   if (Commands.mSP_SuccessResponse[6] == cacheDatas[6]) {
                       message.what = ConstValue.SP_RESPONSE_SUCCESS;
                   } else {
                       message.what = ConstValue.SP_RESPONSE_FAIL;
                   }
                   mHandler.sendMessage(message);
               } else if (Commands.mSP_DatasLengthHead[1] == cacheDatas[1]) {
                   message.what = ConstValue.SP_TRANSMISSION_SIZE;
                   mHandler.sendMessage(message);
               } else if (Commands.mSP_DatasHead[1] == cacheDatas[1]) {
                   // Data frames go only to the watcher, with no Handler message. A type byte
                   // matching none of these branches produces no output at all.
                   notifyWatchers(afterChecket);
               }else if (Commands.mSP_DeviceTimeHead[1] == cacheDatas[1]) {
                   message.what = ConstValue.SP_GET_DEVICE_TIME_RESULT;
                   mHandler.sendMessage(message);
               }
           }else{
               // On a failed check, the whole raw buffer is sent, header included, rather than the
               // stripped payload.
               message.what=ConstValue.SP_RESPONSE_CHECK_FAIL;
               message.obj = cacheDatas;
               mHandler.sendMessage(message);
           }
            // Reset after every complete frame, whether it passed the check or not, so the next
            // chunk can start a new frame.
            cacheDatas=null;
            findHead=false;
            calculateLen=-1;
        }
    }

    /**
     * 关闭各种动作
     */
    public void closeConnection(){
        // The flag is cleared before the timers stop, so a poll already running skips readResponse
        // and does not try to reconnect while the port closes.
        isconnected=false;
        mResponseType=-1;
        cancelResponseTimer();
        closeMiniTimer();
        closeTimer();
        closeFile();
        stopPort();
    }

    private void cancelResponseTimer(){
        if (responseTimer != null) {
            responseTimer.cancel();
            responseTimer=null;
        }
    }

    private void closeTimer(){
        if (timeOut != null) {
            timeOut.cancel();
            timeOut=null;
        }
    }

    private void closeMiniTimer(){
        if (timeOutMini != null) {
            timeOutMini.cancel();
            timeOutMini=null;
        }
    }

    /**
     * Besides closing the port, this clears all per-frame parsing state, so a new connection
     * starts with no partial frame.
     */
    private void stopPort(){
        if (mFt_Device != null && mFt_Device.isOpen()) {
            mFt_Device.close();
        }
        isWrote=false;
        readCount=0;
        DevCount=-1;
        calculateLen=-1;
        cacheDatas=null;
        findHead=false;
    }

    private void closeFile(){
        CommonUtil.closeFile();
        if(mFirmwareIS!=null){
            try {
                mFirmwareIS.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mFirmwareIS=null;
        }
    }

    /**
     * Replaces any earlier polling timer. The task runs on the Timer's own thread with a 1 ms
     * period, so readResponse and dataProgress run there and hand results to the Handler as
     * messages.
     */
    public void startResponseListener(){
        if (responseTimer != null) {
            responseTimer.cancel();
            responseTimer=null;
        }
        responseTimer=new Timer();
        responseTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(isconnected) {
                    readResponse();
                }
            }
        },0,1);
    }

    private void startTimer(){
        // The Timer is reused, so each write adds another 18 s task; closeTimer cancels all of
        // them at once.
        if(timeOut==null) {
            timeOut = new Timer();
        }
        timeOut.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(ConstValue.CONNECTION_OUT_OF_TIME);
            }
        }, 18000);
    }

    private void startMiniTimer(){
        if(timeOutMini==null){
            timeOutMini=new Timer();
        }

        // Once it fires, the partial frame is dropped. readResponse starts it again after every
        // parsed chunk, including one that completes a frame.
        timeOutMini.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(ConstValue.CONNECTION_OUT_OF_TIME_MINI);
                cacheDatas=null;
                findHead=false;
                calculateLen=-1;
            }
        },300);
    }

    /**
     * USB返回数据的校验
     * @param readData 收到的完整数据
     * @param lastResult 存放去掉头部后的数据
     * @return 校验是否通过
     */
    private boolean  validateData(byte[] readData, byte[] lastResult){
        // Copies calculateLen bytes starting at index 6 before the check, so lastResult is filled
        // even when the check fails. The check itself is run on the whole buffer.
        System.arraycopy(readData, 6, lastResult, 0, lastResult.length);
        return CommonUtil.isChecked(readData);

    }

    @Override
    public void addWatcher(ISerialWatcher watcher) {
        // Each call creates a new list, so only the most recently added watcher is kept.
        mWatcherList=new ArrayList<ISerialWatcher>();
        mWatcherList.add(watcher);
    }

    @Override
    public void removeWatcher(ISerialWatcher watcher) {
        if(mWatcherList!=null&&mWatcherList.size()!=0) {
            // Clears every watcher, whatever watcher is passed in.
            mWatcherList.clear();
        }
    }
    @Override
    public void notifyWatchers(byte[] buffer) {
        if(mWatcherList!=null&&mWatcherList.size()!=0) {
            // Only the first watcher is notified, and the call runs on the polling Timer thread.
            mWatcherList.get(0).update(buffer);
        }
    }
}
