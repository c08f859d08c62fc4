/*
 * Wraps a KwDevice so it can pass between components as a Parcelable, and forwards queries and
 * commands to it. Name, address and status fall back to empty or zero values when no device is
 * held. Version, battery and connect-notify requests reach the device only while its status equals
 * GATT_CONNECTED; otherwise they are just logged. Only the wrapped device is parcelled, so the
 * version field is null in any copy rebuilt from a parcel.
 */
package com.obvabex.gattsdk.gatt;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvabex.gattsdk.gatt.bean.BaseKwDevice;
import com.obvabex.gattsdk.utils.LogUtils;

public class KwBluetoothDevice implements Parcelable {
    private KwDevice device;
    private String version;
    private final String TAG = "KwBluetoothDevice ";

    public KwBluetoothDevice() {
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    protected KwBluetoothDevice(Parcel in) {
        readFromParcel(in);
    }

    public KwBluetoothDevice(BaseKwDevice baseKwDevice) {
        // The cast throws ClassCastException if the argument is a BaseKwDevice that is not a
        // KwDevice.
        this.device = (KwDevice) baseKwDevice;
    }

    public static final Creator<KwBluetoothDevice> CREATOR = new Creator<KwBluetoothDevice>() {
        @Override
        public KwBluetoothDevice createFromParcel(Parcel in) {
            return new KwBluetoothDevice(in);
        }

        @Override
        public KwBluetoothDevice[] newArray(int size) {
            return new KwBluetoothDevice[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with readFromParcel, which reads back exactly this one parcelable.
        dest.writeParcelable(device, flags);
    }

    public String getRemoteDeviceName() {
        if (device != null) {
            return device.getRemoteDeviceName();
        }
        // Callers get an empty string rather than null when no device is wrapped.
        return "";
    }

    public String getMacAddress() {
        if (device != null) {
            return device.getMacAddress();
        }
        return "";
    }

    public int getDeviceStatus() {
        if (device != null) {
            return device.getDeviceStatus();
        }
        return 0;
    }

    public void getDeviceVersion() {
        // getDeviceStatus returns 0 when device is null, so this check also protects the
        // dereference unless GATT_CONNECTED itself is 0.
        if (getDeviceStatus() == BaseKwDevice.GATT_CONNECTED) {
            device.getDeviceVersion();
        } else {
            LogUtils.v(TAG + "getDeviceVersion device disconnected");
        }
    }

    public void getBatteryInfo() {
        if (getDeviceStatus() == BaseKwDevice.GATT_CONNECTED) {
            device.getBatteryInfo();
        } else {
            LogUtils.v(TAG + "getBatteryInfo device disconnected");
        }
    }

    public void notifyConnect() {
        if (getDeviceStatus() == BaseKwDevice.GATT_CONNECTED) {
            device.notifyConnect();
        } else {
            LogUtils.v(TAG + "getBatteryInfo device disconnected");
        }
    }


    public void readFromParcel(Parcel in) {
        // KwDevice's class loader is passed so the nested parcelable can be instantiated in the
        // receiving process.
        device = in.readParcelable(KwDevice.class.getClassLoader());
    }
}
