/*
 * Single listener for a write worker, combining device-event and handshake callbacks with a report
 * of each characteristic write's status.
 */
package com.obvabex.gattsdk.gatt.listener;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public interface OnWriteRunnableListener extends OnDeviceEventListener,OnRemoteDeviceNotifyListener {

    /**
     * 返回写入数据状态
     */
    void onGattWriteCommandSuccess(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status);


}
