/*
 * Receives each device found during a scan and the scan's end.
 */
package com.obvabex.gattsdk.scan.listener;

import android.bluetooth.BluetoothDevice;

public interface OnBleScannerListener {
	public void onBleDeviceFound(final BluetoothDevice device);

	public void onBleDiscoveryFinished();
}
