/*
 * Keeps one process-wide manager between a KwGattManager and the app. Calls to connect, disconnect
 * or close devices are passed down to the KwGattManager. Connection-status and device-event
 * callbacks come back up through this object and are fanned out to the app's registered listeners.
 * On each status callback it also keeps a list of connected devices: it adds a wrapper when a
 * device reports GATT_CONNECTED and removes the stored one on GATT_DISCONNECTED. destroy() tears
 * down the KwGattManager, drops both listener lists and clears the singleton, so the next
 * getInstance call builds a fresh manager.
 */
package com.obvabex.gattsdk.gatt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.obvabex.gattsdk.gatt.bean.BaseKwDevice;
import com.obvabex.gattsdk.gatt.listener.OnDeviceEventListener;
import com.obvabex.gattsdk.gatt.listener.OnDeviceGattConnectStatusListener;
import com.obvabex.gattsdk.utils.LogUtils;

import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The constructor registers this object with the KwGattManager as both listener types. Every
 * status change and device event therefore passes through the two callback groups below before it
 * reaches the app.
 */
public class KwBluetoothGattManager implements BaseKwDevice.OnDeviceGattConnectStatusListener, OnDeviceEventListener {
    /**
     * volatile lets the unlocked first check in getInstance see a fully built instance that
     * another thread published.
     */
    private static volatile KwBluetoothGattManager instance = null;
    private final String TAG = "KwBluetoothGattManager ";
    private Context context;

    private KwGattManager kwGattManager;
    /**
     * Entries are added and removed only in onDeviceGattConnectStatus, and looked up by MAC
     * address when a disconnect arrives.
     */
    private LinkedList<KwBluetoothDevice> devices = new LinkedList<>();//已连接的设备集合

    /**
     * Both lists become null after destroy(). Every method that touches them checks for null
     * first, so later register calls and callbacks do nothing.
     */
    private CopyOnWriteArrayList<OnDeviceGattConnectStatusListener> onDeviceGattConnectStatusListeners = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<OnDeviceEventListener> onDeviceEventListeners = new CopyOnWriteArrayList<>();

    /**
     * Double-checked locking: only the first caller's context is used to build the manager. Later
     * calls return the existing instance whatever context they pass, until destroy() clears it.
     */
    public static KwBluetoothGattManager getInstance(Context context) {
        if (instance == null) {
            synchronized (KwBluetoothGattManager.class) {
                if (instance == null) {
                    instance = new KwBluetoothGattManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Because of this registration, the KwGattManager reports to this object from construction on;
     * callers need nothing beyond getInstance.
     */
    private KwBluetoothGattManager(Context context) {
        kwGattManager = new KwGattManager(context);
        kwGattManager.registerRemoteDeviceConnectStatusListener(this);
        kwGattManager.registerOnDeviceEventListener(this);
    }

    /**
     * After destroy() the manager is null, so this only logs and returns.
     */
    public void disconnectDevice(BluetoothDevice bluetoothDevice) {
        if(kwGattManager != null && bluetoothDevice != null) {
            kwGattManager.disconnectDevice(bluetoothDevice);
        } else {
            LogUtils.v("KwBluetoothGattManager disconnectDevice failed is null");
        }
    }

    public void closeAllDevices() {
        if(kwGattManager != null) {
            kwGattManager.closeAllDevices();
        }
    }

    /**
     * Returns the KwGattManager's answer, or false when destroy() has run or the device is null.
     */
    public boolean requestGattConnect(BluetoothDevice device) {
        if(kwGattManager != null && device != null) {
            return kwGattManager.requestGattConnect(device);
        } else {
            LogUtils.v("KwBluetoothGattManager requestGattConnect failed is null");
        }
        return false;
    }

    /**
     * The KwGattManager is destroyed before the listener lists are dropped. Afterwards connect and
     * disconnect requests only log, and register calls are ignored because the lists are null.
     */
    public void destroy() {
        if(kwGattManager!=null) {
            kwGattManager.destroy();
            kwGattManager = null;
        }

        if(onDeviceEventListeners!= null) {
            if(!onDeviceEventListeners.isEmpty()) {
                onDeviceEventListeners.clear();
            }
            onDeviceEventListeners = null;
        }

        if(onDeviceGattConnectStatusListeners != null) {
            if(!onDeviceGattConnectStatusListeners.isEmpty()) {
                onDeviceGattConnectStatusListeners.clear();
            }
            onDeviceGattConnectStatusListeners = null;
        }
        // Clearing the singleton makes the next getInstance build a new manager and register it
        // again.
        instance = null;
    }

    /**
     * Linear, case-insensitive scan of the connected list that returns the first match and skips
     * null entries. A lower-case address matches an upper-case stored one. A null or empty
     * address, or no match, gives null.
     */
    private KwBluetoothDevice getKwDeviceByMacaddress(String macaddress) {
        if(macaddress == null || macaddress.equalsIgnoreCase("")) {
            LogUtils.v("KwBluetoothGattManager getKwDeviceByMacaddress is null");
            return null;
        }

        if(devices != null ) {
            for(KwBluetoothDevice device : devices) {
                if(device == null) {
                    LogUtils.v("KwBluetoothGattManager getKwDeviceByMacAddress myKwDevice is null");
                    continue;
                }

                if(device.getMacAddress().equalsIgnoreCase(macaddress)) {
                    return device;
                }
            }
        }
        return null;
    }

    @Override
    public void onDeviceGattConnectStatus(int status, BaseKwDevice kwDevice) {
        if(kwDevice == null) {
            LogUtils.v("KwBluetoothGattManager onDeviceGattConnectStatus device is null");
            return;
        }

        // A fresh wrapper is built for every status. Whether contains() below finds an existing
        // entry depends on KwBluetoothDevice's equals.
        KwBluetoothDevice device = new KwBluetoothDevice(kwDevice);

        // Only GATT_CONNECTED and GATT_DISCONNECTED change the list. Any other status, such as
        // connecting or discovering services, is just forwarded with the fresh wrapper.
        if(status == BaseKwDevice.GATT_CONNECTED) {
            if(!devices.contains(device)) {
                devices.add(device);
            }
        } else if(status == BaseKwDevice.GATT_DISCONNECTED) {
             // On disconnect the stored wrapper replaces the fresh one, so listeners receive the
             // object that was in the list. If the address was never stored, device becomes null
             // and listeners are called with null.
             device = getKwDeviceByMacaddress(kwDevice.getMacAddress());
            if(device != null) {
                devices.remove(device);
            }
        }

        // Listeners are notified only after the connected list has been updated for this status.
        if(onDeviceGattConnectStatusListeners != null) {
            for (OnDeviceGattConnectStatusListener onDeviceGattConnectStatusListener : onDeviceGattConnectStatusListeners) {
                if(onDeviceGattConnectStatusListener != null) {
                    onDeviceGattConnectStatusListener.onDeviceGattConnectStatus(status, device);
                }
            }
        }
    }

    /**
     * contains() keeps one entry per listener, by equals. A null listener can be stored but is
     * skipped when dispatching.
     */
    public void registerRemoteDeviceConnectStatusListener(OnDeviceGattConnectStatusListener onDeviceGattConnectStatusListener) {
        if(onDeviceGattConnectStatusListeners!=null) {
            if(!onDeviceGattConnectStatusListeners.contains(onDeviceGattConnectStatusListener)) {
                onDeviceGattConnectStatusListeners.add(onDeviceGattConnectStatusListener);
            }
        }
    }

    /**
     * Removing a listener that was never registered leaves the list unchanged.
     */
    public void unregisterRemoteDeviceConnectStatusListener(OnDeviceGattConnectStatusListener onDeviceGattConnectStatusListener) {
        if(onDeviceGattConnectStatusListeners!=null) {
            if(onDeviceGattConnectStatusListeners.contains(onDeviceGattConnectStatusListener)) {
                onDeviceGattConnectStatusListeners.remove(onDeviceGattConnectStatusListener);
            }
        }
    }

    public void registerOnDeviceEventListener(OnDeviceEventListener onDeviceEventListener) {
        if(onDeviceEventListeners != null) {
            if(!onDeviceEventListeners.contains(onDeviceEventListener)) {
                onDeviceEventListeners.add(onDeviceEventListener);
            }
        }
    }

    public void unregisterOnDeviceEventListener(OnDeviceEventListener onDeviceEventListener) {
        if(onDeviceEventListeners != null) {
            if(onDeviceEventListeners.contains(onDeviceEventListener)) {
                onDeviceEventListeners.remove(onDeviceEventListener);
            }
        }
    }

    /**
     * 设备返回的版本信息
     * @param versionData
     * @param deviceName
     * @param macAddress
     */
    @Override
    public void onDeviceVersion(byte[] versionData, String deviceName, String macAddress) {
        // The loop runs while holding the list's monitor. It iterates a snapshot, so a listener
        // that registers or unregisters from inside this callback does not disturb it.
        if (onDeviceEventListeners != null) {
            synchronized (onDeviceEventListeners) {
                for (OnDeviceEventListener onDeviceEventListener : onDeviceEventListeners) {
                    if (onDeviceEventListener != null) {
                        onDeviceEventListener.onDeviceVersion(versionData, deviceName, macAddress);
                    }
                }
            }
        }
    }

    /**
     * 设备返回的电量信息
     * @param millivolt
     * @param percentage
     * @param lowPower
     * @param deviceName
     * @param macAddress
     */
    @Override
    public void onBattery(int millivolt, int percentage, boolean lowPower, String deviceName, String macAddress) {
        // All four event methods lock the same list object, so their dispatches run one at a time
        // across threads. register and unregister do not take this lock.
        if (onDeviceEventListeners != null) {
            synchronized (onDeviceEventListeners) {
                for (OnDeviceEventListener onDeviceEventListener : onDeviceEventListeners) {
                    if (onDeviceEventListener != null) {
                        onDeviceEventListener.onBattery(millivolt, percentage, lowPower, deviceName, macAddress);
                    }
                }
            }
        }
    }

    /**
     * 软件版本号 设备返回
     * @param versionData
     * @param deviceName
     * @param macAddress
     */
    @Override
    public void onDeviceSoftwareVersion(String versionData, String deviceName, String macAddress) {
        if (onDeviceEventListeners != null) {
            synchronized (onDeviceEventListeners) {
                for (OnDeviceEventListener onDeviceEventListener : onDeviceEventListeners) {
                    if (onDeviceEventListener != null) {
                        onDeviceEventListener.onDeviceSoftwareVersion(versionData, deviceName, macAddress);
                    }
                }
            }
        }
    }


    /**
     * 设备活动事件
     * @param type
     * @param macAddress
     * @param name
     */
    @Override
    public void onDeviceActivity(int type, String macAddress, String name) {
        // Same dispatch as the other events; type is passed through unchanged.
        if (onDeviceEventListeners != null) {
            synchronized (onDeviceEventListeners) {
                for (OnDeviceEventListener onDeviceEventListener : onDeviceEventListeners) {
                    if (onDeviceEventListener != null) {
                        onDeviceEventListener.onDeviceActivity(type, macAddress, name);
                    }
                }
            }
        }
    }
}
