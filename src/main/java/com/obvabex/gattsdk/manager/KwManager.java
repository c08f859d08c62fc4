/*
 * Process-wide entry point that loads the native library once, runs native setup, and hands
 * connect, disconnect and listener calls on to the shared GATT manager. getInstance creates the
 * one instance; destroy runs native teardown, destroys the GATT manager and clears the instance,
 * so the next getInstance builds a fresh one and runs native setup again.
 */
package com.obvabex.gattsdk.manager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.obvabex.gattsdk.gatt.KwBluetoothGattManager;
import com.obvabex.gattsdk.gatt.listener.OnDeviceEventListener;
import com.obvabex.gattsdk.gatt.listener.OnDeviceGattConnectStatusListener;
import com.obvabex.gattsdk.utils.LogUtils;

public class KwManager {
	private final String VERSION_DATE = "20210326_1720";

	private final String TAG = "KwManager ";
	static {
		// Runs once when the class loads, before the native init and exit can be called.
		System.loadLibrary("obvabexGatt");
	}

	/**
	 * volatile so the double-checked creation in getInstance publishes a fully built instance to
	 * other threads.
	 */
	private static volatile KwManager instance = null;
	private KwBluetoothGattManager kwBluetoothGattManager = null;

	private KwManager(Context context) {
		LogUtils.v(TAG + VERSION_DATE);

		init();
		kwBluetoothGattManager = KwBluetoothGattManager.getInstance(context);
	}

	/**
	 * The context is used only on the call that creates the instance; later calls ignore it.
	 */
	public static KwManager getInstance(Context context) {
		if (instance == null) {
			synchronized (KwManager.class) {
				if (instance == null) {
					instance = new KwManager(context);
				}
			}
		}
		return instance;
	}

	/**
	 * The forwarding methods check for null because destroy clears the GATT manager while callers
	 * may still hold this object; after that they do nothing, and requestGattConnect returns
	 * false.
	 */
	public void closeAllDevices() {
		if (kwBluetoothGattManager != null)
			kwBluetoothGattManager.closeAllDevices();
	}

	public void disconnectDevice(BluetoothDevice remoteDevice) {
		if (kwBluetoothGattManager == null || remoteDevice == null)
			LogUtils.v(TAG + "disconnectDevice failed is null");
		else
			kwBluetoothGattManager.disconnectDevice(remoteDevice);
	}

	public boolean requestGattConnect(BluetoothDevice remoteDevice) {
		if (kwBluetoothGattManager == null || remoteDevice == null) {
			LogUtils.v(TAG + "requestGattConnect failed is null");
			return false;
		} else {
			return kwBluetoothGattManager.requestGattConnect(remoteDevice);
		}
	}

	public void registerRemoteDeviceConnectStatusListener(
			OnDeviceGattConnectStatusListener onDeviceConnectStatusListener) {
		if (kwBluetoothGattManager != null) {
			kwBluetoothGattManager
					.registerRemoteDeviceConnectStatusListener(onDeviceConnectStatusListener);
		}
	}

	public void unregisterRemoteDeviceConnectStatusListener(
			OnDeviceGattConnectStatusListener onDeviceConnectStatusListener) {
		if (kwBluetoothGattManager != null) {
			kwBluetoothGattManager
					.unregisterRemoteDeviceConnectStatusListener(onDeviceConnectStatusListener);
		}
	}

	public void registerOnDeviceEventListener(
			OnDeviceEventListener onDeviceEventListener) {
		if (kwBluetoothGattManager != null) {
			kwBluetoothGattManager
					.registerOnDeviceEventListener(onDeviceEventListener);
		}
	}

	public void unregisterOnDeviceEventListener(
			OnDeviceEventListener onDeviceEventListener) {
		if (kwBluetoothGattManager != null) {
			kwBluetoothGattManager
					.unregisterOnDeviceEventListener(onDeviceEventListener);
		}
	}

	public void destroy() {
		// Native teardown runs before the GATT manager is destroyed.
		exit();
		if (kwBluetoothGattManager != null) {
			kwBluetoothGattManager.destroy();
			kwBluetoothGattManager = null;
		}
		instance = null;
	}
	
	private native void init();
	private native void exit();
}
