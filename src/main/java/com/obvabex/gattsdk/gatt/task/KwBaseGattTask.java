/*
 * Abstract base for a single GATT request that waits for a callback. A subclass sets runnalbeType
 * in its constructor and sends the request in execute. startTimer arms a 3000 ms timeout that
 * reports the task to the listener unless destroyTask cancels it first. The subclasses also
 * override destroyTask to stop their retry loops.
 */
package com.obvabex.gattsdk.gatt.task;

import com.obvabex.gattsdk.utils.LogUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 *
 * GATT回调超时任务的基类
 *
 */
public abstract class KwBaseGattTask {
    private final String TAG = "KwBaseGattTask ";

    public static final int INIT = 0x0000;

    public static final int TYPE_DISCOVER_SERVICES = 0X0001; //发现服务
    public static final int TYPE_WRITE_DESCRIPTOR = 0X0002; //写 description
    public static final int TYPE_REQUEST_MTU = 0X0003; //请求MTU
    public static final int TYPE_READ_CHARACTERISTIC = 0X0004; //读 characteristic

    /**
     * Serves two purposes: it is the timeout in milliseconds, and subclasses also write it into
     * their retry counters as a value above every retry limit.
     */
    protected final int GATT_TIME = 3000;
    /**
     * Subclasses overwrite this with one of the TYPE_ codes, which lets a caller tell which
     * pending request timed out.
     */
    protected int runnalbeType = INIT;
    private Timer timer = null;

    public interface OnGattCallbackEventListener {
        void  OnGattCallbackEventTimeOut(KwBaseGattTask gattTaskRunnable);
    }

    private OnGattCallbackEventListener onGattCallbackEventListener;

    /**
     * 开始超时计时，超时后通知监听器
     */
    public void startTimer(final OnGattCallbackEventListener onGattCallbackEventListener) {
        this.onGattCallbackEventListener = onGattCallbackEventListener;
        // Restarting cancels the previous timeout, so a task has at most one deadline pending.
        this.cancelTimer();
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                cancelTimer();
                if (onGattCallbackEventListener != null) {
                    onGattCallbackEventListener.OnGattCallbackEventTimeOut(KwBaseGattTask.this);
                }
            }
        }, GATT_TIME);
    }

    private void cancelTimer() {
        LogUtils.v(TAG + "cancelTimer");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void destroyTask () {
        LogUtils.v(TAG + "destroyTask");
        cancelTimer();
    }

    /**
     * Returns true once the platform has accepted the request. It says nothing about the outcome,
     * which comes later through a GATT callback.
     */
    public abstract boolean execute();

    public int getRunnalbeType() {
        return runnalbeType;
    }
}
