/*
 * Runs a worker loop that executes queued GATT tasks one by one and hands incoming device packets
 * to registered listeners. addGattTasker and addDataTasker append under mLock, and run takes from
 * the front of each queue, handling at most one task and one packet per pass. A task whose execute
 * succeeds moves into cacheKwBaseGattTasks and starts its timer with this object as its listener.
 * A matching success callback later destroys the cached task, while OnGattCallbackEventTimeOut
 * puts it back in the queue. destory stops the loop and destroys every queued and cached task.
 */
package com.obvabex.gattsdk.gatt.runnable;

import com.obvabex.gattsdk.gatt.listener.OnDeviceEventListener;
import com.obvabex.gattsdk.gatt.listener.OnRemoteDeviceNotifyListener;
import com.obvabex.gattsdk.gatt.listener.OnWriteRunnableListener;
import com.obvabex.gattsdk.gatt.runnable.bean.BaseObvabexData;
import com.obvabex.gattsdk.gatt.runnable.bean.ReadObvabexData;
import com.obvabex.gattsdk.gatt.task.KwBaseGattTask;
import com.obvabex.gattsdk.gatt.task.listener.GattCallbackTaskLisener;
import com.obvabex.gattsdk.utils.LogUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ReadRunnable implements Runnable, GattCallbackTaskLisener, KwBaseGattTask.OnGattCallbackEventListener {

    private final String TAG = "ReadRunnable ";

    /**
     * Required packet length: run drops any data item whose byte array is not exactly this many
     * bytes before looking at its type.
     */
    private static final int DEFAULT_CHARACTERISTIC_VALUE_SIZE = 20;

    private static final int MTU_CHARACTERISTIC_VALUE_SIZE = 120;

    private static final int DEFAULT71_CHARACTERISTIC_VALUE_SIZE = 72;

    public static final int DEFAULT111_CHARACTERISTIC_VALUE_SIZE = 46;

    public static final int SENSOR_CHARACTERISTIC_VALUE_SIZE = 24;

    private static final int SENSRO_BIG_DATA_SIZE = 128;

    /**
     * Each dispatch case in run calls this and/or the other listeners, logging a line instead when
     * one is null.
     */
    private OnDeviceEventListener onDeviceEventListener;

    private OnRemoteDeviceNotifyListener onRemoteDeviceNotifyListener;

    private OnWriteRunnableListener onWriteRunnableListener;

    /**
     * Volatile so that destory, called from another thread, ends the while loop in run on its next
     * check.
     */
    private volatile boolean mIsRunning = true;

    /**
     * Guards adding to and polling from kwBaseGattTasks and obvabexDatas; mCondition is signalled
     * by both add methods.
     */
    private Lock mLock = null;

    private Condition mCondition = null;

    /**
     * Pending tasks in FIFO order; run takes from the head, and re-queued tasks go to the tail.
     */
    private LinkedList<KwBaseGattTask> kwBaseGattTasks = null;

    /**
     * Tasks that executed successfully and are waiting for their success callback or timeout;
     * entries are looked up by runnable type, not by identity.
     */
    private LinkedList<KwBaseGattTask> cacheKwBaseGattTasks = null;

    /**
     * Packets received from the device, consumed by run in arrival order.
     */
    private LinkedList<BaseObvabexData> obvabexDatas = null;

    public ReadRunnable() {
        init();
        mIsRunning = true;
    }

    private void init() {
        // Creates the lock, condition and all three lists together, and only once, so the lists
        // exist before any add or run call.
        if (mLock == null) {
            mLock = new ReentrantLock();
            mCondition = mLock.newCondition();
            kwBaseGattTasks = new LinkedList<KwBaseGattTask>();
            cacheKwBaseGattTasks = new LinkedList<KwBaseGattTask>();
            obvabexDatas = new LinkedList<BaseObvabexData>();
        }
    }

    public void destory() {
        if (onWriteRunnableListener != null) {
            onWriteRunnableListener = null;
        }
        if (onDeviceEventListener != null) {
            onDeviceEventListener = null;
        }
        // Cleared before taking the lock so the run loop stops at its next check while the queues
        // are emptied.
        mIsRunning = false;
        // The queues are cleared under mLock, the lock that adds and polls them.
        mLock.lock();
        if (kwBaseGattTasks != null) {
            synchronized (kwBaseGattTasks) {
                if (!kwBaseGattTasks.isEmpty()) {
                    Iterator<KwBaseGattTask> iterator = kwBaseGattTasks.iterator();
                    KwBaseGattTask kwBase = null;
                    while (iterator.hasNext()) {
                        kwBase = iterator.next();
                        if (null != kwBase) {
                            // Each pending task is destroyed before removal; null entries are only
                            // removed.
                            kwBase.destroyTask();
                        }
                        iterator.remove();
                    }
                    kwBaseGattTasks.clear();
                }
            }
        }
        if (cacheKwBaseGattTasks != null) {
            synchronized (cacheKwBaseGattTasks) {
                if (!cacheKwBaseGattTasks.isEmpty()) {
                    Iterator<KwBaseGattTask> iterator = cacheKwBaseGattTasks.iterator();
                    KwBaseGattTask kwBase = null;
                    while (iterator.hasNext()) {
                        kwBase = iterator.next();
                        kwBase.destroyTask();
                        iterator.remove();
                    }
                    cacheKwBaseGattTasks.clear();
                }
            }
        }
        if (obvabexDatas != null) {
            synchronized (obvabexDatas) {
                if (!obvabexDatas.isEmpty()) {
                    obvabexDatas.clear();
                }
            }
        }
        mLock.unlock();
    }

    /**
     * 从队列中取出下一个任务
     */
    private KwBaseGattTask getNextGattTasker() {
        mLock.lock();
        try {
            // Returns null for an empty queue, and also for any exception while polling, so
            // callers only need a null check.
            if (kwBaseGattTasks.size() <= 0) {
                return null;
            }
            return kwBaseGattTasks.pollFirst();
        } catch (Exception e) {
            return null;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * 增加GATT任务到队列
     */
    public void addGattTasker(KwBaseGattTask tasker) {
        mLock.lock();
        // Appends at the tail, so a task re-queued by run or by a timeout waits behind every task
        // already queued.
        kwBaseGattTasks.add(tasker);
        mCondition.signal();
        mLock.unlock();
    }

    /**
     * 从队列中取出下一条数据
     */
    private BaseObvabexData getNextDataTasker() {
        mLock.lock();
        try {
            if (obvabexDatas.size() <= 0) {
                return null;
            }
            return obvabexDatas.pollFirst();
        } catch (Exception e) {
            return null;
        } finally {
            mLock.unlock();
        }
    }

    /**
     * 保存从蓝牙设备上发过来的数据
     */
    public void addDataTasker(BaseObvabexData tasker) {
        mLock.lock();
        // Packets are expected to be ReadObvabexData instances, since run casts each one to that
        // type.
        obvabexDatas.add(tasker);
        mCondition.signal();
        mLock.unlock();
    }

    /**
     * True when no characteristic read is outstanding; cleared when a read task is taken for
     * execution.
     */
    private volatile boolean isReadCharacteristic = true;

    @Override
    public void run() {
        while (mIsRunning) {
            // With both queues empty the loop sleeps 1 ms and checks again rather than waiting on
            // mCondition.
            if (kwBaseGattTasks.isEmpty() && obvabexDatas.isEmpty()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            if (!kwBaseGattTasks.isEmpty()) {
                KwBaseGattTask task = getNextGattTasker();
                if (task != null) {
                    // only one characteristic read may be in flight at a time
                    if (!isReadCharacteristic && task.getRunnalbeType() == KwBaseGattTask.TYPE_READ_CHARACTERISTIC) {
                        // A read that arrives while another read is outstanding goes back to the
                        // tail and the pass ends, skipping packet handling this time. Example:
                        // with read1 in flight and queue [read2, mtu], read2 is re-queued to give
                        // [mtu, read2], and the next pass executes mtu.
                        addGattTasker(task);
                        continue;
                    } else if (isReadCharacteristic && task.getRunnalbeType() == KwBaseGattTask.TYPE_READ_CHARACTERISTIC) {
                        // This gate is reopened by onCharacteristicReadSuccess or by a read
                        // timeout.
                        isReadCharacteristic = false;
                    }
                    // When execute returns false the task is neither cached nor timed; it has
                    // already been taken off the queue and is dropped.
                    boolean isSuccess = task.execute();
                    if (isSuccess) {
                        synchronized (cacheKwBaseGattTasks) {
                            cacheKwBaseGattTasks.add(task);
                        }
                        // This object is the timer listener, so a task that gets no success
                        // callback in time comes back through OnGattCallbackEventTimeOut.
                        task.startTimer(this);
                    }
                }
            }
            if (!obvabexDatas.isEmpty()) {
                ReadObvabexData kwData = (ReadObvabexData) getNextDataTasker();
                // A null packet, null data or any length other than 20 bytes ends the pass without
                // dispatching.
                if (kwData == null || kwData.getData() == null || kwData.getData().length != DEFAULT_CHARACTERISTIC_VALUE_SIZE) {
                    continue;
                }
                // Each type matches a write type that WriteRunnable clears from its cache in the
                // corresponding callback.
                switch (kwData.getType()) {
                    case BaseObvabexData.TYPE_EVENT_GET_DEVICE_VERSION:
                        // The version is the 16 bytes at offsets 4 to 19, which is the whole
                        // remainder of the 20-byte packet.
                        byte[] versionByte = new byte[16];
                        System.arraycopy(kwData.getData(), 4, versionByte, 0, 16);
                        if (onDeviceEventListener != null) {
                            onDeviceEventListener.onDeviceVersion(versionByte, kwData.getName(), kwData.getMacAddress());
                        } else {
                            LogUtils.i(TAG + "onDeviceEventListener is null");
                        }
                        if (onWriteRunnableListener != null) {
                            onWriteRunnableListener.onDeviceVersion(versionByte, kwData.getName(), kwData.getMacAddress());
                        } else {
                            LogUtils.i(TAG + "onWriteRunableListener is null");
                        }
                        break;
                    case BaseObvabexData.TYPE_EVENT_GET_DEVICE_BATTERY_INFO:
                        LogUtils.b("BATINFO", kwData.getData());
                        // The first two values of getMsgInt become the power and state arguments
                        // of both onBattery calls.
                        int[] batteryIntData = kwData.getMsgInt();
                        if (onDeviceEventListener != null) {
                            onDeviceEventListener.onBattery(batteryIntData[0], batteryIntData[1], false, kwData.getName(), kwData.getMacAddress());
                        } else {
                            LogUtils.i(TAG + "onDeviceEventListener is null");
                        }
                        if (onWriteRunnableListener != null) {
                            // Only the write listener gets a real flag: true when byte 6 of the
                            // packet equals 2. The device listener is always passed false.
                            onWriteRunnableListener.onBattery(batteryIntData[0], batteryIntData[1], kwData.getData()[6] == 2,
                                    kwData.getName(), kwData.getMacAddress());
                        } else {
                            LogUtils.i(TAG + "onWriteRunableListener is null");
                        }
                        break;
                    case BaseObvabexData.TYPE_EVENT_NOTIFY_RESPONSE:
                        if (onRemoteDeviceNotifyListener != null) {
                            onRemoteDeviceNotifyListener.onNotifyRsp(kwData.getName(), kwData.getMacAddress());
                        } else {
                            LogUtils.v(TAG + "onRemoteDeviceNotifyListener is null");
                        }
                        if (onWriteRunnableListener != null) {
                            onWriteRunnableListener.onNotifyRsp(kwData.getName(), kwData.getMacAddress());
                        } else {
                            LogUtils.v(TAG + "onWriteRunableListener is null");
                        }
                        break;
                    case BaseObvabexData.TYPE_EVENT_NOTIFY_CONNECT:
                        if (onRemoteDeviceNotifyListener != null) {
                            // isNotifySuccess is passed through to both listeners unchanged.
                            onRemoteDeviceNotifyListener.onNotifyConnect(kwData.getName(), kwData.getMacAddress(), kwData.isNotifySuccess());
                        } else {
                            LogUtils.v(TAG + "onRemoteDeviceNotifyListener is null");
                        }
                        if (onWriteRunnableListener != null) {
                            onWriteRunnableListener.onNotifyConnect(kwData.getName(), kwData.getMacAddress(), kwData.isNotifySuccess());
                        } else {
                            LogUtils.v(TAG + "onWriteRunableListener is null");
                        }
                        break;
                    case BaseObvabexData.TYPE_EVENT_SET_DEVICE_ACTIVITY:
                        LogUtils.b("Readrunnable", kwData.getData());
                        if (onDeviceEventListener != null) {
                            LogUtils.v(TAG + "onDeviceEventListener is not null");
                            // The type passed here is always TYPE_EVENT_SET_DEVICE_ACTIVITY.
                            onDeviceEventListener.onDeviceActivity(kwData.getType(),
                                    kwData.getMacAddress(), kwData.getName());
                        } else {
                            LogUtils.v(TAG + "onDeviceEventListener is null");
                        }
                        if (onWriteRunnableListener != null) {
                            onWriteRunnableListener.onDeviceActivity(kwData.getType(),
                                    kwData.getMacAddress(), kwData.getName());
                        } else {
                            LogUtils.v(TAG + "onWriteRunableListener is null");
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    public void registerOnDeviceEventListener(OnDeviceEventListener onDeviceEventListener) {
        this.onDeviceEventListener = onDeviceEventListener;
    }

    public void registerOnRemoteDeviceNotifyListener(OnRemoteDeviceNotifyListener onRemoteDeviceNotifyListener) {
        this.onRemoteDeviceNotifyListener = onRemoteDeviceNotifyListener;
    }

    public void registerOnWriteRunnableListener(OnWriteRunnableListener onWriteRunnableListener) {
        this.onWriteRunnableListener = onWriteRunnableListener;
    }

    /**
     * Destroys and removes only the first cached task of the given type and then stops, so any
     * further tasks of that type remain cached.
     */
    private void removeCacheTaskByType(int type) {
        if (cacheKwBaseGattTasks != null) {
            synchronized (cacheKwBaseGattTasks) {
                if (cacheKwBaseGattTasks != null) {
                    Iterator<KwBaseGattTask> iterator = cacheKwBaseGattTasks.iterator();
                    KwBaseGattTask kwBase = null;
                    while (iterator.hasNext()) {
                        kwBase = iterator.next();
                        if (kwBase.getRunnalbeType() == type) {
                            kwBase.destroyTask();
                            iterator.remove();
                            LogUtils.v("");
                            LogUtils.v("ReadRunnable --------removeCacheTaskByType-------" + type);
                            LogUtils.v("");
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void OnGattCallbackEventTimeOut(KwBaseGattTask content) {
        if (content != null) {
            // A timed-out read reopens the read gate, so the re-queued read, or any other read,
            // can be executed again.
            if (content.getRunnalbeType() == KwBaseGattTask.TYPE_READ_CHARACTERISTIC) {
                isReadCharacteristic = true;
            }
            // The task is re-queued before it is dropped from the cache, and the cache removal
            // goes by type, so it takes the first cached task of that type.
            addGattTasker(content);
            removeCacheTaskByType(content.getRunnalbeType());
        }
    }

    @Override
    public void onServicesDiscoveredSuccess() {
        // Each success callback below clears the first cached task of the matching type, which
        // ends that task's wait through destroyTask.
        removeCacheTaskByType(KwBaseGattTask.TYPE_DISCOVER_SERVICES);
    }

    @Override
    public void onDescriptorWriteSuccess() {
        removeCacheTaskByType(KwBaseGattTask.TYPE_WRITE_DESCRIPTOR);
    }

    @Override
    public void onMtuChangedSuccess() {
        removeCacheTaskByType(KwBaseGattTask.TYPE_REQUEST_MTU);
    }

    @Override
    public void onCharacteristicReadSuccess() {
        removeCacheTaskByType(KwBaseGattTask.TYPE_READ_CHARACTERISTIC);
        // The gate is reopened only after the cached read is removed, so the next read cannot be
        // cached before the old one is gone.
        isReadCharacteristic = true;
    }

}
