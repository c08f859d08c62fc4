/*
 * Models one remote device's GATT connection lifecycle and queues protocol commands to it. connect
 * starts a 20-second timer and reports CONNECTING. The handshake then runs notifyConnect, a
 * successful onNotifyConnect sends notifyRsp, and its reply in onNotifyRsp marks the device
 * CONNECTED and stops the timer. Each command refreshes tempWriteObvabexData, lets a native static
 * method fill it, and hands it to writeRunnable only when that method returns true. Every status
 * change is pushed to the registered listeners, and closeGatt drops the timer, the listeners and
 * the writer.
 */
package com.obvabex.gattsdk.gatt.bean;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.obvabex.gattsdk.gatt.listener.BleDeviceConnectTaskListener;
import com.obvabex.gattsdk.gatt.listener.OnRemoteDeviceNotifyListener;
import com.obvabex.gattsdk.gatt.runnable.WriteRunnable;
import com.obvabex.gattsdk.gatt.runnable.bean.ReadObvabexData;
import com.obvabex.gattsdk.gatt.runnable.bean.WriteObvabexData;
import com.obvabex.gattsdk.utils.LogUtils;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 基类,用作连接上的检测以及一些常规的功能信息的获得,比如版本信息,电量信息等
 * notifyConnect  连接
 * notifyRsp 相应请求
 * getDeviceVersion 获取版本
 * getBatteryInfo 电量信息
 */

public class BaseKwDevice implements Serializable, Parcelable, OnRemoteDeviceNotifyListener, BleDeviceConnectTaskListener {

    /**
     * Status codes rise with handshake progress, from 0 (disconnected) to 5 (connected), with -1
     * for a failed or timed-out attempt; this class itself only assigns CONNECTING, CONNECTED and
     * CONNECT_EXCEPTION.
     */
    public static final int GATT_CONNECTED = 0x5;
    public static final int GATT_ENABLING_NOTIFY = 0x4;
    public static final int GATT_DISCOVERED_SERVICES = 0x3;
    public static final int GATT_DISCOVERING_SERVICES = 0x2;
    public static final int GATT_CONNECTING = 0x1;
    public static final int GATT_DISCONNECTED = 0x0;
    public static final int GATT_CONNECT_EXCEPTION = -0x1;
    protected String TAG = "BaseKwDevice ";
    protected String remoteDeviceName = "";
    protected String macAddress = "";
    /**
     * 连接的状态
     */
    protected int deviceStatus = GATT_DISCONNECTED;
    /**
     * 写特征描述值
     */
    protected BluetoothGattCharacteristic writeCharacteristic = null;
    protected BluetoothGatt bluetoothGatt = null;
    /**
     * Shared scratch command, replaced by initWriteData before every request, so the object queued
     * is always the one the native call just filled.
     */
    protected WriteObvabexData tempWriteObvabexData = null;
    /**
     * Must be set before any command method runs, because each one dereferences it whenever its
     * native call returns true.
     */
    protected WriteRunnable writeRunnable = null;
    protected Thread writeThread = null;


    private Timer connectTimer = null;
    /**
     * Connection timeout in milliseconds; if onNotifyRsp or a failure report has not cancelled the
     * timer by then, the attempt is declared failed.
     */
    private final int GATT_CONNECT_TIME = 20000; //20s
    /**
     * Created lazily on the first non-null registration and set back to null by closeGatt, so null
     * means nobody will be notified.
     */
    private LinkedList<OnDeviceGattConnectStatusListener> onDeviceGattConnectStatusListeners = null;

    public BaseKwDevice() {
    }

    /**
     * Used by CREATOR; restores only the fields written by writeToParcel.
     */
    protected BaseKwDevice(Parcel in) {
        readFromParcel(in);
    }

    /**
     * 每次发送命令前重新创建写数据
     */
    protected void initWriteData() {
        tempWriteObvabexData = new WriteObvabexData(null, macAddress, remoteDeviceName);
    }

    private void cancelConnectTimeOut() {
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }


    }


    /**
     * After this, status callbacks reach nobody until a listener is registered again; an already
     * empty list is left in place rather than nulled.
     */
    public void closeGatt() {
        cancelConnectTimeOut();
        if (this.onDeviceGattConnectStatusListeners != null && onDeviceGattConnectStatusListeners.size() > 0) {
            this.onDeviceGattConnectStatusListeners.clear();
            this.onDeviceGattConnectStatusListeners = null;
        }
        if (writeRunnable != null) {
            writeRunnable.destory();
        }
        writeRunnable = null;
        writeThread = null;
    }

    private void startConnectTimer() {
        // Cancelling first keeps at most one timeout pending, so calling connect again restarts
        // the full 20-second window.
        cancelConnectTimeOut();
        // A daemon timer will not keep the process alive, and its task runs on the timer's own
        // thread, so listeners can be called off the main thread.
        connectTimer = new Timer(true);
        connectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                //time out
                LogUtils.v(TAG + "startConnectTimer GATT_CONNECT_EXCEPTION");
                // Status is set before notifying so listeners read the exception code, and
                // closeGatt runs last because it clears the very listeners being told.
                deviceStatus = GATT_CONNECT_EXCEPTION;
                callbackDeviceGattConnectStatusListener();
                closeGatt();
            }
        }, GATT_CONNECT_TIME);


    }


    /**
     * 检测是否连接成功
     */
    public void notifyConnect() {
        initWriteData();
        LogUtils.v(TAG + "notifyConnect mac = " + tempWriteObvabexData.getMacAddress());
        // Only a true result from the native builder means the data is ready, so nothing is queued
        // otherwise.
        if (notifyConnect(tempWriteObvabexData)) {
            writeRunnable.addDataTasker(tempWriteObvabexData);
        }
    }

    /**
     * 设备是否有响应
     */
    public void notifyRsp() {
        initWriteData();
        if (notifyRsp(tempWriteObvabexData)) {
            writeRunnable.addDataTasker(tempWriteObvabexData);
        }
    }


    /**
     * Reads must stay in the same order as writeToParcel: name, MAC address, then status.
     */
    public void readFromParcel(Parcel in) {
        this.remoteDeviceName = in.readString();
        this.macAddress = in.readString();
        this.deviceStatus = in.readInt();

    }

    public String getRemoteDeviceName() {
        return this.remoteDeviceName;
    }

    public String getMacAddress() {
        return this.macAddress;
    }

    public int getDeviceStatus() {
        return deviceStatus;
    }

    public void getDeviceVersion() {
        initWriteData();
        if (getDeviceVersion(tempWriteObvabexData)) {
            writeRunnable.addDataTasker(tempWriteObvabexData);
        }
    }


    public void getBatteryInfo() {
        LogUtils.v("getBatteryInfo()", "run");
        initWriteData();
        if (getBatteryInfo(tempWriteObvabexData)) {
            writeRunnable.addDataTasker(tempWriteObvabexData);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.remoteDeviceName);
        dest.writeString(this.macAddress);
        dest.writeInt(this.deviceStatus);
    }

    /**
     * 通讯设备的连接状态
     *
     * @param remoteDeviceName
     * @param macAddress
     * @param isSuccess
     */
    @Override
    public void onNotifyConnect(String remoteDeviceName, String macAddress, boolean isSuccess) {
        LogUtils.v(TAG + "onNotifyConnect " + remoteDeviceName + "  " + macAddress + "  " + isSuccess);
        // Success only advances the handshake by sending notifyRsp; the device is not marked
        // connected until onNotifyRsp arrives.
        if (isSuccess) {
            notifyRsp();
        } else {
            //连接失败
            deviceStatus = GATT_CONNECT_EXCEPTION;
            // A failure stops the timeout so it cannot report a second exception, but unlike a
            // timeout it leaves the listeners registered.
            cancelConnectTimeOut();
            callbackDeviceGattConnectStatusListener();

        }
    }

    @Override
    public void onNotifyRsp(String remoteDeviceName, String macAddress) {
        LogUtils.v(TAG + "onNotifyRsp " + remoteDeviceName + "  " + macAddress + "  ");
        // Final handshake step: the device answered, so it counts as connected and the pending
        // timeout is dropped.
        deviceStatus = GATT_CONNECTED;
        cancelConnectTimeOut();
        callbackDeviceGattConnectStatusListener();
    }

    @Override
    public boolean connect(Context mContext, final BluetoothDevice device, boolean autoConnect) {
        // The timer starts before listeners hear CONNECTING, so the timeout covers the whole
        // attempt; the base version does not open a connection and returns false.
        startConnectTimer();
        LogUtils.v(TAG + "connect " + device.getName() + "  " + autoConnect + "  ");
        deviceStatus = GATT_CONNECTING;
        callbackDeviceGattConnectStatusListener();

        return false;
    }


    /**
     * 通知注册GATT 状态监听器
     */
    protected void callbackDeviceGattConnectStatusListener() {
        if (this.onDeviceGattConnectStatusListeners == null) {
            return;
        }
        for (OnDeviceGattConnectStatusListener onDeviceGattConnectStatusListener : this.onDeviceGattConnectStatusListeners) {
            // Null entries can get into the list, so they are skipped here.
            if (onDeviceGattConnectStatusListener != null) {
                onDeviceGattConnectStatusListener.onDeviceGattConnectStatus(deviceStatus, this);
            }
        }
    }

    /**
     * 注册连接状态变化监听器
     */
    public void registerRemoteDeviceConnectStatusListener(OnDeviceGattConnectStatusListener onDeviceGattConnectStatusListener) {
        if (onDeviceGattConnectStatusListeners == null && onDeviceGattConnectStatusListener != null) {
            LogUtils.v(TAG + "registerRemoteDeviceConnectStatusListener null  ");
            onDeviceGattConnectStatusListeners = new LinkedList<>();
        }
        if (onDeviceGattConnectStatusListeners != null) {
            LogUtils.v(TAG + "registerRemoteDeviceConnectStatusListener !=null  ");
            // contains compares with equals, so registering the same listener twice stores it
            // once.
            if (!onDeviceGattConnectStatusListeners.contains(onDeviceGattConnectStatusListener)) {
                LogUtils.v(TAG + "registerRemoteDeviceConnectStatusListener add  ");
                onDeviceGattConnectStatusListeners.add(onDeviceGattConnectStatusListener);
            }
        }
    }


    /**
     * 注销连接状态变化监听器
     */
    public void unregisterRemoteDeviceConnectStatusListener(OnDeviceGattConnectStatusListener onDeviceGattConnectStatusListener) {
        if (onDeviceGattConnectStatusListeners == null && onDeviceGattConnectStatusListener != null) {
            onDeviceGattConnectStatusListeners = new LinkedList<>();
        }
        if (onDeviceGattConnectStatusListeners != null && onDeviceGattConnectStatusListeners.contains(onDeviceGattConnectStatusListener)) {
            onDeviceGattConnectStatusListeners.remove(onDeviceGattConnectStatusListener);
        }
    }


    public interface OnDeviceGattConnectStatusListener {
        void onDeviceGattConnectStatus(int deviceStatus, BaseKwDevice baseKwDevice);
    }

    protected void registerOnRemoteDeviceNotifyListener(OnRemoteDeviceNotifyListener onRemoteDeviceNotifyListener) {

    }


    /**
     * Parcelling restores only name, MAC address and status; the GATT handle, characteristic,
     * writer and listeners all come back null.
     */
    public static final Parcelable.Creator<BaseKwDevice> CREATOR = new Parcelable.Creator<BaseKwDevice>() {
        @Override
        public BaseKwDevice createFromParcel(Parcel source) {
            return new BaseKwDevice(source);
        }

        @Override
        public BaseKwDevice[] newArray(int size) {
            return new BaseKwDevice[size];
        }
    };


    //获得电量信息
    public native static boolean getBatteryInfo(WriteObvabexData writeObvabexData);

    /**
     * 获得设备版本信息
     */
    public native static boolean getDeviceVersion(WriteObvabexData writeObvabexData);



    /**
     * apk 通知是否有设备
     */
    public native static boolean notifyConnect(WriteObvabexData writeObvabexData);

    /**
     * apk 通知设备链接成功
     */
    public native static boolean notifyRsp(WriteObvabexData writeObvabexData);

    /**
     * 解析数据包
     */
    public native static boolean parseData(ReadObvabexData readObvabexData, byte[] rawData);

    public native static boolean setDeviceActivity(WriteObvabexData writeObvabexData);
}
