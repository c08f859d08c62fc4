/*
 * Gives the app one shared entry point for OTA upgrades. Prepare, start, stop and dongle requests
 * go to a single DeviceOtaManager. That manager's error, progress, file-received and success
 * events come back to this object and are passed on to every registered listener. The constructor
 * registers this object as DeviceOtaManager's listener, so events flow from first use. destroy
 * stops the upgrade and drops the shared instance and the listeners, so the next getInstance
 * builds a new manager.
 */
package com.obvabex;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.obvabex.listener.OnKwDeviceOtaListener;
import com.obvabex.ota.LogUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * OTA升级管理类
 */
public class ObvabexManager implements OnKwDeviceOtaListener {
    private final String TAG = "KwDeviceOtaManager ";

    /**
     * Created on the first getInstance. destroy sets it back to null.
     */
    private static ObvabexManager instance = null;

    private DeviceOtaManager deviceOtaManager;
    /**
     * Created lazily on the first non-null registration. Every callback checks for null, which
     * means no listener was ever added.
     */
    private List<OnKwDeviceOtaListener> onDeviceOtaListeners = null;

    /**
     * Private, so getInstance is the only way to get a manager. It hooks this object into
     * DeviceOtaManager's events before any upgrade call.
     */
    private ObvabexManager() {
        deviceOtaManager = new DeviceOtaManager();
        deviceOtaManager.registerOnKwDeviceOtaListener(this);
    }

    public static ObvabexManager getInstance() {
        // The outer check skips the lock once an instance exists. The inner check, under the class
        // lock, stops two threads that both saw null from each building a manager.
        if (instance == null) {
            synchronized (ObvabexManager.class) {
                if (instance == null) {
                    instance = new ObvabexManager();
                }
            }
        }
        return instance;
    }

    /**
     * 开始OTA读取准备工作
     *
     * @param context
     * @param path
     */
    public boolean prepareUpgrade(Context context, String path) {
        // Returns whatever readBinFile reports for the file at `path`.
        return deviceOtaManager.readBinFile(context, path);
    }

    public void setSize(boolean isBigData) {
        // Writes a static field of DeviceOtaManager, so the setting is shared by every
        // DeviceOtaManager, not only this manager's.
        DeviceOtaManager.isBigData = isBigData;
    }


    /**
     * 开始OTA升级
     *
     * @param device
     * @param context
     */
    public void startUpgrade(BluetoothDevice device, Context context) {
        // Hands the device and context to DeviceOtaManager.connect, which carries out the upgrade.
        deviceOtaManager.connect(device, context);
    }

    /**
     * 请求Dongle OTA
     */
    public void reuestqDongleOta() {
        deviceOtaManager.reuestqDongleOta();
    }


    /**
     * 停止OTA升级
     */
    public void stopUpgrade() {
        deviceOtaManager.reset();
    }


    public void destroy() {
        LogUtils.v("KwDeviceOtaManager destroy");
        // Runs while deviceOtaManager is still set; once the field is nulled below, reset can no
        // longer be reached.
        stopUpgrade();
        // Clearing the shared reference makes the next getInstance call build and register a fresh
        // manager.
        instance = null;
        if (onDeviceOtaListeners != null) {
            onDeviceOtaListeners.clear();
        }
        deviceOtaManager = null;
    }

    /**
     * 注册OTA回调接口
     *
     * @param listener
     */
    public void registerOnMxdDeviceOtaListener(OnKwDeviceOtaListener listener) {
        if (listener != null) {
            // The list is created outside the lock; only the contains/add pair below is
            // synchronized.
            if (onDeviceOtaListeners == null) {
                onDeviceOtaListeners = new LinkedList<OnKwDeviceOtaListener>();
            }

            synchronized (onDeviceOtaListeners) {
                // Duplicates are refused, so registering the same listener twice still gives one
                // callback per event.
                if (!onDeviceOtaListeners.contains(listener)) {
                    onDeviceOtaListeners.add(listener);
                }
            }
        }
    }


    /**
     * 取消注册OTA回调接口
     *
     * @param listener
     */
    public void unregisterOnMxdDeviceOtaListener(OnKwDeviceOtaListener listener) {
        if (listener != null && onDeviceOtaListeners != null) {
            synchronized (onDeviceOtaListeners) {
                // Removal goes by equals on the listener. A listener that was never registered
                // leaves the list unchanged.
                if (onDeviceOtaListeners.contains(listener)) {
                    onDeviceOtaListeners.remove(listener);
                }
            }
        }
    }

    @Override
    public void onDeviceOtaError(int errorCode, String deviceName, String macAddress) {
        // Each callback holds the list's lock while it calls every listener in registration order,
        // so a register or unregister on another thread waits until the loop ends.
        if (onDeviceOtaListeners != null) {
            synchronized (onDeviceOtaListeners) {
                for (OnKwDeviceOtaListener l : onDeviceOtaListeners) {
                    if (l != null) {
                        l.onDeviceOtaError(errorCode, deviceName, macAddress);
                    }
                }
            }
        }
    }

    @Override
    public void onDeviceOtaProgressChange(int progress, String deviceName, String macAddress) {
        // Progress is passed through unchanged, as the int DeviceOtaManager reports.
        if (onDeviceOtaListeners != null) {
            synchronized (onDeviceOtaListeners) {
                for (OnKwDeviceOtaListener l : onDeviceOtaListeners) {
                    if (l != null) {
                        l.onDeviceOtaProgressChange(progress, deviceName, macAddress);
                    }
                }
            }
        }
    }

    @Override
    public void onDeviceOtaFileReceiveSuccess(String deviceName, String macAddress) {
        if (onDeviceOtaListeners != null) {
            synchronized (onDeviceOtaListeners) {
                for (OnKwDeviceOtaListener l : onDeviceOtaListeners) {
                    if (l != null) {
                        l.onDeviceOtaFileReceiveSuccess(deviceName, macAddress);
                    }
                }
            }
        }
    }

    @Override
    public void onDeviceOtaSuccess(String deviceName, String macAddress) {
        if (onDeviceOtaListeners != null) {
            synchronized (onDeviceOtaListeners) {
                for (OnKwDeviceOtaListener l : onDeviceOtaListeners) {
                    if (l != null) {
                        l.onDeviceOtaSuccess(deviceName, macAddress);
                    }
                }
            }
        }
    }
}
