/*
 * Issues a read of one characteristic on the connected GATT client. It tries up to 3 times, 500 ms
 * apart, and blocks the caller. The value itself arrives later through the read callback, and the
 * inherited timer can report when that callback never comes.
 */
package com.obvabex.gattsdk.gatt.task;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.obvabex.gattsdk.utils.LogUtils;

/**
 *
 * 读 BluetoothGattCharacteristic 任务
 *
 */

public class ReadCharacteristicTask extends KwBaseGattTask{
    private final String TAG = "ReadCharacteristicTask ";
    private BluetoothGatt bluetoothGatt;
    /**
     * This characteristic must come from the same connection as bluetoothGatt, or
     * readCharacteristic returns false.
     */
    private BluetoothGattCharacteristic info_characteristic;
    private int count = 0;

    public ReadCharacteristicTask(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic info_characteristic) {
        runnalbeType = TYPE_READ_CHARACTERISTIC;
        this.bluetoothGatt = bluetoothGatt;
        this.info_characteristic = info_characteristic;
    }


    @Override
    public void destroyTask() {
        super.destroyTask();
        // Setting count to 3000, far above the limit of 3, ends the retry loop after its current
        // pass.
        count = GATT_TIME;
    }

    @Override
    public boolean execute() {
        boolean isOk = false;
        // count is never reset. Once the attempts are used up or destroyTask has run, a later
        // execute makes no call and returns false.
        while (count < 3) {
            isOk = bluetoothGatt.readCharacteristic(
                    info_characteristic);
            LogUtils.v(TAG + "readCharacteristic result=" + isOk);
            if (isOk) {
                break;
            }else {
                LogUtils.v(TAG + "readCharacteristic failed count=" + count);
                try {
                    // Worked example: three failed attempts each sleep 500 ms, so execute returns
                    // false after about 1.5 seconds.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            count ++;
        }
        return isOk;
    }
}
