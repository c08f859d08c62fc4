/*
 * Connection-status callback typed for KwBluetoothDevice, separate from the same-named interface
 * nested in BaseKwDevice.
 */
package com.obvabex.gattsdk.gatt.listener;

import com.obvabex.gattsdk.gatt.KwBluetoothDevice;

public interface OnDeviceGattConnectStatusListener {
    void onDeviceGattConnectStatus(int deviceStatus, KwBluetoothDevice kwBluetoothDevice);
}
