/*
 * Sends queued commands one at a time to a single write characteristic and tracks each sent
 * command until the device answers. addDataTasker appends to obvabexDatas, and run peeks at the
 * head. When canWrite is true, run caches the item, starts its write timer with this object as
 * listener, writes it, and then removes it from the queue. canWrite is cleared on each write and
 * set again by onGattWriteCommandSuccess or by a 1000 ms timer. Response callbacks, which
 * ReadRunnable sends through OnWriteRunnableListener, clear cached items by type.
 * onReceiveRemoveDeviceResponseFailed puts a command back in the queue.
 */
package com.obvabex.gattsdk.gatt.runnable;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.obvabex.gattsdk.gatt.listener.OnWriteRunnableListener;
import com.obvabex.gattsdk.gatt.runnable.bean.BaseObvabexData;
import com.obvabex.gattsdk.gatt.runnable.bean.WriteObvabexData;
import com.obvabex.gattsdk.utils.LogUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class WriteRunnable implements Runnable,
        OnWriteRunnableListener,
        WriteObvabexData.OnReceiveRemoveDeviceResponseListener {

    private final String TAG = "WriteRunnable ";

    /**
     * The characteristic and gatt are fixed at construction; sendCommandToRemoteDeviceByGatt
     * writes nothing while either is null.
     */
    private BluetoothGattCharacteristic writeCharacteristic = null;

    private BluetoothGatt mBluetoothGatt = null;

    /**
     * Pending commands in FIFO order, guarded by their own monitor; an item stays at the head
     * until run has sent it.
     */
    private Queue<BaseObvabexData> obvabexDatas = null;

    /**
     * Commands already written and still waiting for a response or for their write timer; cleared
     * by type through the response callbacks.
     */
    private LinkedList<WriteObvabexData> cacheDatas = null;

    /**
     * Volatile so that destory, called on another thread, ends the loop in run.
     */
    private volatile boolean mIsRunning = true;

    private Lock mLock = null;

    private Condition mCondition = null;

    public WriteRunnable(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        writeCharacteristic = characteristic;
        mBluetoothGatt = gatt;
        init();
        mIsRunning = true;
    }

    private void init() {
        if (mLock == null) {
            mLock = new ReentrantLock();
            mCondition = mLock.newCondition();
            obvabexDatas = new LinkedList<BaseObvabexData>();
            cacheDatas = new LinkedList<WriteObvabexData>();
        }
    }

    /**
     * Stops the loop first, then empties the queue and destroys each cached command so that its
     * write timer is ended.
     */
    public void destory() {
        mIsRunning = false;
        if (obvabexDatas != null) {
            synchronized (obvabexDatas) {
                if (!obvabexDatas.isEmpty()) {
                    obvabexDatas.clear();
                }
            }
        }
        if (cacheDatas != null) {
            synchronized (cacheDatas) {
                if (!cacheDatas.isEmpty()) {
                    Iterator<WriteObvabexData> iterator = cacheDatas.iterator();
                    WriteObvabexData kwData = null;
                    while (iterator.hasNext()) {
                        kwData = iterator.next();
                        kwData.destroy();
                        iterator.remove();
                    }
                    cacheDatas.clear();
                }
            }
        }
        if (mLock != null) {
            mLock = null;
        }
        if (mCondition != null) {
            mCondition = null;
        }
    }

    /**
     * 查看队列中的下一条数据（不移除）
     * The queue's own monitor guards it, as in run and destory, since mLock is null after destory.
     */
    private BaseObvabexData getNextDataTasker() {
        synchronized (obvabexDatas) {
            try {
                if (obvabexDatas.size() <= 0) {
                    return null;
                }
                // The head is only peeked; run removes it after sending, so while canWrite is
                // false the same item is returned again on each pass.
                return obvabexDatas.peek();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 增加待发送的数据到队列
     */
    public void addDataTasker(BaseObvabexData tasker) {
        mLock.lock();
        synchronized (obvabexDatas) {
            obvabexDatas.add(tasker);
        }
        mCondition.signal();
        mLock.unlock();
    }

    /**
     * False from a write until its write callback or the 1000 ms send timer, which gives at most
     * one unconfirmed write at a time.
     */
    private volatile boolean canWrite = true;

    /**
     * Milliseconds after a write at which canWrite is set again if no write callback has arrived.
     */
    private final int SEND_COMMAND_SUCCESS_TIMEOUT = 1000;

    boolean isFirstSync = true;

    /**
     * Wall-clock time in milliseconds at which the last device time request was written.
     */
    private long getDeviceTime = 0;

    /**
     * A fresh Timer is made for each write because a cancelled java.util.Timer cannot schedule new
     * tasks.
     */
    private Timer sendCommandTimer = null;

    @Override
    public void run() {
        while (mIsRunning) {
            // When the queue is empty the loop sleeps 10 ms before checking again.
            if (obvabexDatas.isEmpty()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            if (!obvabexDatas.isEmpty()) {
                WriteObvabexData obvabexData = (WriteObvabexData) getNextDataTasker();
                // While a write is outstanding, the loop re-peeks the same head without sleeping
                // until canWrite is set again.
                if (obvabexData != null && canWrite) {
                    // The command is cached before it is written, so a response handled on another
                    // thread can find it and clear it.
                    if (cacheDatas != null) {
                        synchronized (cacheDatas) {
                            if (cacheDatas != null) {
                                cacheDatas.add(obvabexData);
                            }
                        }
                    }
                    // reading the device time waits longer for its response
                    if (obvabexData.getType() != BaseObvabexData.TYPE_EVENT_GET_DEVICE_TIME) {
                        obvabexData.startWriteTimer(this);
                    } else {
                        // It waits 10 * 1000 = 10,000 ms. Every other type uses
                        // startWriteTimer's default.
                        obvabexData.startWriteTimer(this, 10 * 1000);
                    }
                    sendCommandToRemoteDeviceByGatt(obvabexData);
                    // Removes the first queued element equal to the sent item, which is the head
                    // that was peeked.
                    if (obvabexDatas != null) {
                        synchronized (obvabexDatas) {
                            if (obvabexDatas != null) {
                                obvabexDatas.remove(obvabexData);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the data to the write characteristic without response and
     * blocks further writes until the write callback or the send timeout.
     */
    private boolean sendCommandToRemoteDeviceByGatt(BaseObvabexData obvabexData) {
        boolean isWriteSuccess = false;
        if ((writeCharacteristic != null) && (mBluetoothGatt != null)) {
            if (obvabexData.getData() != null) {
                LogUtils.v(TAG + "=====sendCommandToRemoteDeviceByGatt start=====type=" + obvabexData.getType());
                LogUtils.b(obvabexData.getData());
                LogUtils.v(TAG + "=====sendCommandToRemoteDeviceByGatt end=====");
                writeCharacteristic.setValue(obvabexData.getData());
            } else {
                LogUtils.v(TAG + "sendCommandToRemoteDeviceByGatt failed baseData.getData is null");
            }
            writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            // The time is taken just before writeCharacteristic, so it marks when the request
            // left.
            if (obvabexData.getType() == BaseObvabexData.TYPE_EVENT_GET_DEVICE_TIME) {
                getDeviceTime = System.currentTimeMillis();
            }
            isWriteSuccess = mBluetoothGatt.writeCharacteristic(writeCharacteristic);
            // Cleared whether or not writeCharacteristic accepted the write, so a rejected write
            // still waits for the 1000 ms timer before the next one.
            canWrite = false;
            startSendCommandTimer();
        }
        LogUtils.v(TAG + "sendCommandToRemoteDeviceByGatt=" + isWriteSuccess);
        return isWriteSuccess;
    }

    /**
     * Synchronized with cancelSendCommandTimer on this object, so the cancel and the new schedule
     * cannot interleave with a callback's cancel.
     */
    private synchronized void startSendCommandTimer() {
        try {
            cancelSendCommandTimer();
            if (sendCommandTimer == null) {
                sendCommandTimer = new Timer();
            }
            // After 1000 ms the task drops its own timer and sets canWrite, letting run send the
            // next head.
            sendCommandTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    cancelSendCommandTimer();
                    canWrite = true;
                }
            }, SEND_COMMAND_SUCCESS_TIMEOUT);
        } catch (Exception e) {

        }
    }

    private synchronized void cancelSendCommandTimer() {
        // With no timer set this does nothing, so both the write callback and the timer task can
        // call it.
        if (sendCommandTimer != null) {
            sendCommandTimer.cancel();
            sendCommandTimer = null;
        }
    }

    @Override
    public void onGattWriteCommandSuccess(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int resStatus) {
        // The timer is cancelled before writes resume, so it cannot cancel the next write's timer.
        cancelSendCommandTimer();
        canWrite = true;
    }

    /**
     * Unlike ReadRunnable's lookup, this removes and destroys every cached command of the type,
     * not only the first.
     */
    private void removeCacheDataByType(int type) {
        if (cacheDatas != null) {
            synchronized (cacheDatas) {
                if (cacheDatas != null) {
                    LogUtils.v(TAG + "removeCacheDataByType " + type);
                    if (!cacheDatas.isEmpty()) {
                        Iterator<WriteObvabexData> iterator = cacheDatas.iterator();
                        while (iterator.hasNext()) {
                            WriteObvabexData writeData = iterator.next();
                            if (writeData.getType() == type) {
                                LogUtils.v(TAG + "removeCacheDataByType success " + type);
                                writeData.destroy();
                                iterator.remove();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDeviceVersion(byte[] deviceVersion, String name, String macAddress) {
        // ReadRunnable calls this after dispatching a version packet, so the cached version
        // request has its answer and is dropped.
        removeCacheDataByType(BaseObvabexData.TYPE_EVENT_GET_DEVICE_VERSION);
    }

    @Override
    public void onDeviceSoftwareVersion(String softwareVersion, String name, String macAddress) {

    }

    @Override
    public void onBattery(int power, int state, boolean powerLower15, String name, String macAddress) {
        // Clears the cached battery request once a battery packet has been dispatched.
        removeCacheDataByType(BaseObvabexData.TYPE_EVENT_GET_DEVICE_BATTERY_INFO);
    }

    @Override
    public void onReceiveRemoveDeviceResponseFailed(WriteObvabexData writeObvabexData) {
        // A command whose response did not arrive is appended again, unless a command of the same
        // type is already queued. Example: if a battery request is still queued, the failed
        // battery request is not added a second time.
        if (writeObvabexData != null) {
            if (obvabexDatas != null) {
                synchronized (obvabexDatas) {
                    if (obvabexDatas != null) {
                        Iterator<BaseObvabexData> it = obvabexDatas.iterator();  //查找是否已有这种类型的存在
                        boolean isTypeExist = false;
                        while (it.hasNext()) {
                            BaseObvabexData dt = it.next();
                            if (dt.getType() == writeObvabexData.getType()) {
                                isTypeExist = true;
                                break;
                            }
                        }
                        if (!isTypeExist) {
                            obvabexDatas.add(writeObvabexData);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDeviceActivity(int type, String macAddress, String name) {
        // The type argument is ignored; the cache is always cleared for
        // TYPE_EVENT_SET_DEVICE_ACTIVITY.
        removeCacheDataByType(BaseObvabexData.TYPE_EVENT_SET_DEVICE_ACTIVITY);
    }

    @Override
    public void onNotifyConnect(String name, String macAddress, boolean isSuccess) {
        removeCacheDataByType(BaseObvabexData.TYPE_EVENT_NOTIFY_CONNECT);
    }

    @Override
    public void onNotifyRsp(String name, String macAddress) {
        removeCacheDataByType(BaseObvabexData.TYPE_EVENT_NOTIFY_RESPONSE);
    }

}
