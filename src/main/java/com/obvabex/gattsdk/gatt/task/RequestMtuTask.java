/*
 * Asks the peer to raise the ATT MTU. It tries up to 3 times, 500 ms apart, and blocks the caller
 * until the request is accepted or the tries run out. The MTU actually agreed on is reported later
 * by the MTU-changed callback and may be smaller than requested.
 */
package com.obvabex.gattsdk.gatt.task;

import android.bluetooth.BluetoothGatt;

import com.obvabex.gattsdk.utils.LogUtils;

/**
 *
 * 请求mtu 任务
 *
 */
public class RequestMtuTask extends KwBaseGattTask {
    private final String TAG = "RequestMtuTask ";
    /**
     * The requested MTU in bytes. After the 3-byte ATT header, at most 137 payload bytes remain
     * per packet.
     */
    private final int MAX_MTU_SIZE = 140;
    private BluetoothGatt bluetoothGatt;
    private int count = 0;

    public RequestMtuTask(BluetoothGatt bluetoothGatt) {
        runnalbeType = TYPE_REQUEST_MTU;
        this.bluetoothGatt = bluetoothGatt;
    }


    @Override
    public void destroyTask() {
        super.destroyTask();
        // Setting count to 3000 makes the loop stop instead of sending more requests.
        count = GATT_TIME;
    }

    @Override
    public boolean execute() {
        boolean isOk = false;
        while (count < 3) {
            isOk = bluetoothGatt.requestMtu(
                    MAX_MTU_SIZE);
            LogUtils.v(this.TAG + "RequestMtuTask result=" + isOk);
            if(isOk) {
                break;
            }else {
                LogUtils.v(TAG + "RequestMtuTask failed count=" + count);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // After three failed tries, count reaches 3 and false is returned, roughly 1.5 seconds
            // after the first try.
            count ++;

        }
        return isOk;
    }
}
