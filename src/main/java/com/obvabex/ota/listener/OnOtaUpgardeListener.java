/*
 * Callbacks through which the OTA app hears of an upgrade's progress, success, errors and process
 * state, and of a device's version bytes, battery readings and connect status; each call names the
 * device it concerns.
 */
package com.obvabex.ota.listener;

import android.bluetooth.BluetoothDevice;

/**
 * Upgrade, device-info and connect-status callbacks of the OTA app.
 */
public interface OnOtaUpgardeListener {
    void onSuccess(int progress, BluetoothDevice device);

    void onError(int errorCode, BluetoothDevice device);

    void onProcessStateChanged(int state, BluetoothDevice device);

    void onProgressChanged(int progress, BluetoothDevice device);

    void onVersionInfo(byte[] bytes, BluetoothDevice bluetoothDevice);

    void onBatteryInfo(int battery, int percentage, BluetoothDevice device);

    void onDeviceConnectStatus(int status, BluetoothDevice bluetoothDevice);
}
