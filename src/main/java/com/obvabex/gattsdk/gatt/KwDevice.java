/*
 * Represents one remote BLE device and owns its GATT link. It creates a KwBluetoothGattCallback,
 * opens the connection through connectGatt, and turns the callback's progress reports into
 * deviceStatus values pushed to the base class's status listeners. Once a write characteristic is
 * found, it starts one background thread running a WriteRunnable. Only name, MAC address and
 * status are parcelled. closeGatt closes the GATT handle and destroys the callback.
 */
package com.obvabex.gattsdk.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.obvabex.gattsdk.gatt.bean.BaseKwDevice;
import com.obvabex.gattsdk.gatt.listener.OnDeviceEventListener;
import com.obvabex.gattsdk.gatt.listener.OnRemoteDeviceNotifyListener;
import com.obvabex.gattsdk.gatt.runnable.WriteRunnable;
import com.obvabex.gattsdk.utils.LogUtils;

public class KwDevice extends BaseKwDevice implements KwBluetoothGattCallback.KwBluetoothGattStatusListener, Parcelable {
    private BluetoothGatt mBluetoothGatt = null;
    private KwBluetoothGattCallback mBleGattCallback = null;
    private Context mContext = null;

    public static final Parcelable.Creator<KwDevice> CREATOR = new Parcelable.Creator<KwDevice>() {
        public KwDevice createFromParcel(Parcel source) {
            return new KwDevice(source);
        }

        public KwDevice[] newArray(int size) {
            return new KwDevice[size];
        }
    };

    /**
     * Wiring order matters: the callback must exist before registerOnRemoteDeviceNotifyListener,
     * whose override below dereferences it. The device listens to the callback's progress, and the
     * callback is in turn registered as this device's connect-status listener.
     */
    public KwDevice() {
        TAG = "KwDevice ";
        mBleGattCallback = new KwBluetoothGattCallback();
        mBleGattCallback.registerKwBluetoothGattStatusListener(this);
        registerRemoteDeviceConnectStatusListener(mBleGattCallback);
        registerOnRemoteDeviceNotifyListener(this);
    }

    /**
     * Restores name, address and status onto a device built by this(), so an unparcelled instance
     * has its own callback and can connect.
     */
    protected KwDevice(Parcel in) {
        this();
        readFromParcel(in);
    }

    /**
     * Each notify listener is registered both with the base class and with the callback.
     */
    @Override
    protected void registerOnRemoteDeviceNotifyListener(OnRemoteDeviceNotifyListener onRemoteDeviceNotifyListener) {
        super.registerOnRemoteDeviceNotifyListener(onRemoteDeviceNotifyListener);
        mBleGattCallback.registerOnRemoteDeviceNotifyListener(onRemoteDeviceNotifyListener);
    }

    /**
     * Field order must match writeToParcel: name, then address, then status.
     */
    @Override
    public void readFromParcel(Parcel pc) {
        remoteDeviceName = pc.readString();
        macAddress = pc.readString();
        deviceStatus = pc.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(remoteDeviceName);
        parcel.writeString(macAddress);
        parcel.writeInt(deviceStatus);
    }

    /**
     * Goes through this() so the callback wiring is in place before name and address are set.
     */
    public KwDevice(String deviceName, String deviceMacAddress) {
        this();
        this.remoteDeviceName = deviceName;
        this.macAddress = deviceMacAddress;
    }

    /**
     * autoConnect is false in both branches, and on API 23 and above the LE transport is forced.
     * Returns true only when connectGatt returned a handle; connection progress arrives later
     * through the status methods below.
     */
    public boolean requestConnectGatt(Context context, BluetoothDevice device) {
        mContext = context;
        connect(context, device, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBluetoothGatt = device.connectGatt(context, false, mBleGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = device.connectGatt(context, false, mBleGattCallback);
        }

        if (mBluetoothGatt != null) {
            LogUtils.v(TAG + "requestConnectGatt success name=" + device.getName() + ",macAddress=" + device.getAddress());
            return true;
        }
        return false;
    }

    /**
     * Runs the base close first, then marks the device disconnected, closes and releases the GATT
     * handle, and finally destroys the callback. Afterwards this instance holds no callback.
     */
    @Override
    public void closeGatt() {
        super.closeGatt();
        LogUtils.v(TAG + "closeGatt name=" + remoteDeviceName + " macAddress=" + macAddress);
        deviceStatus = GATT_DISCONNECTED;
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        destroy();
    }

    private void destroy() {
        if (mBleGattCallback != null) {
            mBleGattCallback.destroy();
            mBleGattCallback = null;
        }
    }

    @Override
    public void onGattConnecting(BluetoothGatt bluetoothGatt) {
        deviceStatus = GATT_CONNECTING;
        callbackDeviceGattConnectStatusListener();
    }

    @Override
    public void onGattDiscoveringServices(BluetoothGatt bluetoothGatt) {
        deviceStatus = GATT_DISCOVERING_SERVICES;
        callbackDeviceGattConnectStatusListener();
    }

    @Override
    public void onGattDiscoveredServices(BluetoothGatt bluetoothGatt) {
        deviceStatus = GATT_DISCOVERED_SERVICES;
        callbackDeviceGattConnectStatusListener();
    }

    @Override
    public void onGattFindWriteCharacteristicSuccess(BluetoothGatt gatt, BluetoothGattCharacteristic writeCharacteristic) {
        this.writeCharacteristic = writeCharacteristic;
        if (writeRunnable == null) {
            writeRunnable = new WriteRunnable(gatt, writeCharacteristic);
            mBleGattCallback.registerOnWriteRunnableListener(writeRunnable);
            writeThread = new Thread(writeRunnable);
            writeThread.start();
        }
    }

    @Override
    public void onGattEnablingNotify(BluetoothGatt bluetoothGatt) {
        deviceStatus = GATT_ENABLING_NOTIFY;
        callbackDeviceGattConnectStatusListener();
    }

    /**
     * Unlike the other status methods, this one does not set deviceStatus. It stores the handle in
     * the base class field and calls notifyConnect.
     */
    @Override
    public void onGattConnected(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
        notifyConnect();
    }

    @Override
    public void onGattDisconnected(BluetoothGatt bluetoothGatt) {
        deviceStatus = GATT_DISCONNECTED;
        callbackDeviceGattConnectStatusListener();
    }

    @Override
    public void onGattWriteCommandSuccess(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    /**
     * Event listeners go only to the callback, not to the base class.
     */
    public void registerOnDeviceEventListener(OnDeviceEventListener onDeviceEventListener) {
        mBleGattCallback.registerOnDeviceEventListener(onDeviceEventListener);
    }
}
