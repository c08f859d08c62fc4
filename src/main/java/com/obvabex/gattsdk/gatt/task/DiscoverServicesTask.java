/*
 * Asks the connected GATT client to start service discovery. It retries up to 10 times, 500 ms
 * apart, and blocks the calling thread until a request is accepted or the retries run out. The
 * return value only says the request was queued; the discovered services arrive in a later
 * callback.
 */
package com.obvabex.gattsdk.gatt.task;

import android.bluetooth.BluetoothGatt;

import com.obvabex.gattsdk.utils.LogUtils;

/**
 *  发现GATT服务任务
 */

public class DiscoverServicesTask extends KwBaseGattTask{
    private final String TAG = "DiscoverServicesTask ";
    private BluetoothGatt bluetoothGatt;

    private int count = 0;

    public DiscoverServicesTask(BluetoothGatt bluetoothGatt) {
        runnalbeType = TYPE_DISCOVER_SERVICES;
        this.bluetoothGatt = bluetoothGatt;
    }


    @Override
    public void destroyTask() {
        super.destroyTask();
        // Raising count to 3000 makes the loop condition false. Any retry still in progress stops
        // after its current sleep.
        count = GATT_TIME;
    }

    @Override
    public boolean execute() {
        boolean isOk = false;
        // If every request fails, the loop makes 10 calls and sleeps after each one, so execute
        // blocks for about 5 seconds before returning false.
        while (count < 10) {
            isOk = bluetoothGatt.discoverServices();
            LogUtils.v(TAG + "discoverServices result=" + isOk);
            if (isOk) {
                break;
            }else {
                LogUtils.v(TAG + "discoverServices failed count=" + count);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // The interrupt is swallowed and the loop continues with its next try.
                    e.printStackTrace();
                }
            }

            count ++;
        }
        return isOk;
    }
}
