/*
 * Abstracts starting a connection to a Bluetooth device; BaseKwDevice implements it.
 */
package com.obvabex.gattsdk.gatt.listener;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * 封装蓝牙连接回调
 */

public interface BleDeviceConnectTaskListener {
    boolean connect(Context context, BluetoothDevice device, boolean connect);
}
