package com.obvabex;

import android.bluetooth.BluetoothDevice;

/**
 * 蓝牙扫描回调
 */
public interface OnBleScannerListener {
    /**
     * 发现蓝牙设备
     *
     * @param device
     */
    void onBleDeviceFound(BluetoothDevice device);

    /**
     * 蓝牙扫描结束
     */
    void onBleDiscoveryFinished();


}
