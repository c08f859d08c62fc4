/*
 * Writes one GATT descriptor on the connected client. It tries up to 3 times, 500 ms apart, and
 * blocks the caller until the platform accepts the write or the tries run out. Completion comes
 * later through the descriptor-write callback, which the inherited timer guards.
 */
package com.obvabex.gattsdk.gatt.task;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import com.obvabex.gattsdk.utils.LogUtils;

/**
 *
 * 写description任务
 *
 */

public class WriteDescriptorTask extends KwBaseGattTask {
    private final String TAG = "WriteDescriptorTask ";
    private BluetoothGatt bluetoothGatt;
    /**
     * writeDescriptor sends the value already stored in this descriptor, so the caller must set
     * that value before execute runs.
     */
    private BluetoothGattDescriptor descriptor;

    private int count = 0;

    public WriteDescriptorTask(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor) {
        runnalbeType = TYPE_WRITE_DESCRIPTOR;
        this.bluetoothGatt = bluetoothGatt;
        this.descriptor = descriptor;
    }


    @Override
    public void destroyTask() {
        super.destroyTask();
        // Setting count to 3000 stops the retry loop, and the inherited destroyTask cancels the
        // pending timeout.
        count = GATT_TIME;
    }

    @Override
    public boolean execute() {
        boolean isOk = false;
        // The loop ends on the first accepted write. Otherwise it ends after three calls, which is
        // about 1.5 seconds of sleeping, and returns false.
        while (count < 3) {
            isOk = bluetoothGatt.writeDescriptor(
                    descriptor);
            LogUtils.v(TAG + "writeDescriptor result=" + isOk);
            if(isOk) {
                break;
            }else {
                LogUtils.v(TAG + "writeDescriptor failed count=" + count);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // An interrupt during the pause is only logged, and the next attempt still
                    // runs.
                    e.printStackTrace();
                }
            }

            count ++;

        }
        return isOk;
    }
}
