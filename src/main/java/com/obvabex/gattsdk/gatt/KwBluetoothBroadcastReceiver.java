/*
 * Receives Bluetooth system broadcasts and turns input-profile connection changes into callbacks
 * for one registered listener. Adapter on/off state changes are only logged. A connection-state
 * broadcast passes through a chain of filters: it needs a device with an address and a name, a
 * name accepted by mKwBleUtil when name limiting is on, and the Low Energy device type. Only then
 * are the raw state and device forwarded. A broadcast that arrives before a listener is registered
 * is filtered and logged but delivered to nobody.
 */
package com.obvabex.gattsdk.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvabex.gattsdk.gatt.utils.KwBleUtil;
import com.obvabex.gattsdk.utils.LogUtils;

public class KwBluetoothBroadcastReceiver extends BroadcastReceiver {
    private final String TAG = "BluetoothReciver ";
    /**
     * Supplies the device-name check and the switch that decides whether that check applies.
     */
    private KwBleUtil mKwBleUtil;

    public KwBluetoothBroadcastReceiver(KwBleUtil kwBleUtil) {
        this.mKwBleUtil = kwBleUtil;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            LogUtils.v(TAG + "onReceive null");
            return;
        }
        String action = intent.getAction();
        if (action != null && !action.isEmpty()) {
            LogUtils.v(TAG + "onReceive action: " + action);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // BluetoothAdapter.ERROR is the fallback, so a broadcast without the state extra
                // logs that value instead of failing.
                int adapterState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                LogUtils.v(TAG + "onReceive BluetoothAdapter state=" + adapterState);
            } else if ("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED".equals(action)) {
                // connection state change of the HID host (input) profile
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                LogUtils.v(TAG + "onReceive CONNECTION_STATE_CHANGED state= " + state);
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (btDevice == null) {
                    LogUtils.i(TAG + "onReceive btDevice == null");
                    return;
                }
                if (btDevice.getAddress() == null) {
                    LogUtils.v(TAG + "onReceive btDevice.getAddress() == null");
                    return;
                }
                if (btDevice.getName() == null) {
                    LogUtils.v(TAG + "onReceive btDevice.getName() == null");
                    return;
                }

                // The name test only rejects when limiting is enabled; with limiting off, any
                // device with a non-null name passes here.
                if (!mKwBleUtil.isKwBLEDevice(btDevice.getName()) && mKwBleUtil.isLimitDeviceName()) {
                    LogUtils.i(TAG + "onReceive is not KwBLEDevice ");
                    return;
                }
                // Only an exact DEVICE_TYPE_LE match passes, so dual-mode and classic devices are
                // dropped as well.
                if (btDevice.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
                    LogUtils.v(TAG + "onReceive device isn't Low Energy  ble");
                    return;
                }

                // These branches only log; they do not gate the callback below.
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    LogUtils.v(TAG + "onReceive ready  requestConnectGatt");
                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    LogUtils.v(TAG + "onReceive disConnected");
                }

                // The listener gets every state value, including intermediate states and -1 when
                // the extra was missing, so it must handle states beyond connected and
                // disconnected.
                if (remoteDeviceConnectStatusListener != null) {
                    remoteDeviceConnectStatusListener.onRemoteDeviceConnectStatus(state, btDevice);
                }

            }
        } else {
            LogUtils.v(TAG + "onReceive action is null");
        }

    }


    public void registerRemoteDeviceConnectStatusListener(OnRemoteDeviceConnectStatusListener listener) {
        remoteDeviceConnectStatusListener = listener;
    }

    /**
     * Holds a single listener: each registration replaces the previous one, and registering null
     * stops delivery.
     */
    private OnRemoteDeviceConnectStatusListener remoteDeviceConnectStatusListener;

    public interface OnRemoteDeviceConnectStatusListener {
        void onRemoteDeviceConnectStatus(int status, BluetoothDevice device);
    }
}
