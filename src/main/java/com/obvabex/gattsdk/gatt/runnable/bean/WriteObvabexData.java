/*
 * Adds a one-shot response timeout to an outgoing payload. startWriteTimer arms a Timer, and if
 * destroy does not cancel it first, the listener is told on the Timer's thread that no response
 * came. Each start replaces any pending timeout.
 */
package com.obvabex.gattsdk.gatt.runnable.bean;

import java.util.Timer;
import java.util.TimerTask;

public class WriteObvabexData extends BaseObvabexData{

    private Timer writeTimer = null;
    /**
     * The default timeout in milliseconds, 3000 ms. Only the one-argument startWriteTimer uses it.
     */
    private int WRITE_TIMER_TIMEOUT = 3 * 1000;
    private OnReceiveRemoveDeviceResponseListener onReceiveRemoveDeviceResponseListener;


    public WriteObvabexData(byte[] data, String macAddress, String name) {
        super(data,macAddress,name);
    }

    public void startWriteTimer(final OnReceiveRemoveDeviceResponseListener onReceiveRemoveDeviceResponseListener) {
        this.onReceiveRemoveDeviceResponseListener = onReceiveRemoveDeviceResponseListener;
        // Dropping the old Timer first means only one timeout is ever pending. A restart therefore
        // pushes the deadline out instead of adding a second failure callback.
        cancelWriteTimer();
        if(writeTimer == null) {writeTimer = new Timer();}
        writeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling from inside the task ends the Timer's background thread once the
                // single callback fires.
                cancelWriteTimer();
                // The task uses the captured parameter, not the field. Nulling the field in
                // destroy therefore does not silence a timeout that is already running; only
                // cancelling the Timer stops it.
                if (onReceiveRemoveDeviceResponseListener != null) {onReceiveRemoveDeviceResponseListener.onReceiveRemoveDeviceResponseFailed(WriteObvabexData.this);}
            }
        }, WRITE_TIMER_TIMEOUT);
    }


    /**
     * The same as the one-argument form, but the delay is given in milliseconds by the caller.
     * Timer.schedule throws IllegalArgumentException on a negative delay.
     */
    public void startWriteTimer(final OnReceiveRemoveDeviceResponseListener onReceiveRemoveDeviceResponseListener,int time) {
        this.onReceiveRemoveDeviceResponseListener = onReceiveRemoveDeviceResponseListener;
        cancelWriteTimer();
        if(writeTimer == null) {writeTimer = new Timer();}
        writeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                cancelWriteTimer();
                if (onReceiveRemoveDeviceResponseListener != null) {onReceiveRemoveDeviceResponseListener.onReceiveRemoveDeviceResponseFailed(WriteObvabexData.this);}
            }
        }, time);
    }


    private void cancelWriteTimer() {
        if(writeTimer != null) {
            writeTimer.cancel();
            writeTimer = null;
        }
    }


    /**
     * After this call, no pending timeout can fire, and the listener reference is released.
     */
    public void destroy() {
        this.onReceiveRemoveDeviceResponseListener = null;
        cancelWriteTimer();
    }

    public interface OnReceiveRemoveDeviceResponseListener {
        void onReceiveRemoveDeviceResponseFailed(WriteObvabexData writeObvabexData) ;
    }
}
