/*
 * Wraps the lower-level BLE scanner, translating scan types and forwarding its found and finished
 * events to one registered listener while tracking whether a scan is running. startDisconvery
 * marks the scan as running; only the first finish event after that clears the flag and notifies
 * the listener.
 */
package com.obvabex.gattsdk.scan;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.obvabex.gattsdk.gatt.KwBleScanner;
import com.obvabex.gattsdk.scan.listener.OnBleScannerListener;
import com.obvabex.gattsdk.utils.LogUtils;

public class KwScanner implements KwBleScanner.OnKwBleScannerListener {
	private KwBleScanner mKwBleScanner = null;
	/**
	 * Single slot: registering again replaces the previous listener.
	 */
	private OnBleScannerListener onKwBleScannerListener;

	public final static int SCANNING = 1;
	public final static int SCANNED = 2;

	public final static int GATT_SCAN_TYPE = 1;
	public final static int SPP_SCAN_TYPE = 2;
	private int scanStatus;
	private int scanType;
	private final String TAG = "ObvabexScanner ";

	public KwScanner(Context context) {
		mKwBleScanner = new KwBleScanner(context);
		mKwBleScanner.registerOnKwBleScannerListener(this);
		scanStatus = SCANNED;
		// Type defaults to SPP until a scan sets it.
		scanType = SPP_SCAN_TYPE;
	}

	public void registerOnBleScannerListener(
			OnBleScannerListener onKwBleScannerListener) {
		this.onKwBleScannerListener = onKwBleScannerListener;
	}

	public void destroy() {
		// Cleared first so no events reach the old listener during teardown.
		onKwBleScannerListener = null;
		mKwBleScanner.destroy();
	}

	public int getScanType() {
		return scanType;
	}

	public int getScanStatus() {
		return scanStatus;
	}

	public boolean startDisconvery(int scanType) {
		this.scanType = scanType;
		scanStatus = SCANNING;
		// The underlying scanner uses its own type numbering: GATT maps to 2, SPP to 1
		switch (this.scanType) {
		case GATT_SCAN_TYPE:
			return mKwBleScanner.startDisconvery(2);
		case SPP_SCAN_TYPE:
			return mKwBleScanner.startDisconvery(1);
		default:
			return false;
		}
	}

	/**
	 * Stopping does not reset the status; it returns to SCANNED only when the finish event
	 * arrives.
	 */
	public void stopScan() {
		mKwBleScanner.stopScan();
	}

	@Override
	public void onBleDeviceFound(BluetoothDevice device) {
		if (this.onKwBleScannerListener != null) {
			LogUtils.v("------------------onBleDeviceFound---------------");
			onKwBleScannerListener.onBleDeviceFound(device);
		}
	}

	@Override
	public void onBleDiscoveryFinished() {
		// Guards against repeated finish events: the listener hears one per scan start.
		if (scanStatus != SCANNED) {
			scanStatus = SCANNED;
			if (this.onKwBleScannerListener != null){
				onKwBleScannerListener.onBleDiscoveryFinished();
			}
		}
	}
}
