/*
 * Finds nearby Bluetooth devices through classic discovery or a low-energy scan, and passes each
 * device and the end of each scan to one registered listener. startDisconvery records the type,
 * registers the broadcast receiver once, turns the adapter on if needed, and starts the chosen
 * scan. It also starts a 10-second timer that restarts the same scan until a device reaches the
 * listener. Classic results arrive through mReceiver, and LE results through leScanCallback or
 * scanCallback depending on the SDK level; all these paths share isScanning and type. stopScan
 * cancels both timers and both kinds of scan; destroy also drops the listener and unregisters the
 * receiver.
 */
package com.obvabex.gattsdk.gatt;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.IBluetoothInputDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.core.content.ContextCompat;

import com.obvabex.gattsdk.utils.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 蓝牙扫描搜索
 */
public class KwBleScanner {
    /**
     * Type codes for startDisconvery. TYPE_DUAL runs the same classic discovery as TYPE_CLASSIC;
     * with either one, the receiver drops devices that are not classic or dual-mode.
     */
    private static final int TYPE_CLASSIC = 1;
    private static final int TYPE_LE = 2;
    private static final int TYPE_DUAL = 3;

    private final String TAG = "KwBleScanner ";
    /**
     * True from a start until stopScan. While it is false, the receiver ignores found and finished
     * broadcasts, and a Bluetooth-on broadcast restarts nothing.
     */
    private boolean isScanning = false;
    private OnKwBleScannerListener onKwBleScannerListener;
    private BluetoothAdapter mAdapter;
    private boolean isServiceConn = false;
    private Context context;
    /**
     * Each Timer has its own thread, so its tasks run off the caller's thread. A cancelled Timer
     * cannot schedule again, which is why each start builds a new one.
     */
    private Timer checkScanTimer;
    private Timer startDiscoveryTimer;

    /**
     * Binder proxy to the system input-device service. It is set only in conn's
     * onServiceConnected, cleared on disconnect, and read by isHaveConnected.
     */
    private IBluetoothInputDevice mService = null;
    private final int CHECK_SCAN_TIME = 2000; //2second

    public interface OnKwBleScannerListener {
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

    /**
     * getDefaultAdapter returns null on hardware without Bluetooth; scanConnectedDevice then tries
     * BluetoothManager.
     */
    public KwBleScanner(Context context) {
        this.context = context;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * 释放KehwinBleScanner
     */
    public void destroy() {
        // The listener is dropped before stopScan, so destroying delivers no final
        // discovery-finished event.
        onKwBleScannerListener = null;
        stopScan();
        unregisterBroad();

    }

    /**
     * Once started, this stops the scan after CHECK_SCAN_TIME. Any earlier check timer is
     * cancelled first, so at most one is pending.
     */
    private void startCheckScanTimer() {
        try {
            cancelCheckScanTimer();
            checkScanTimer = new Timer();
            checkScanTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    LogUtils.v(TAG + "startCheckScanTimer ");
                    // A Timer may be cancelled from inside its own task, and the running task
                    // still finishes. stopScan then finds the field null and skips it.
                    cancelCheckScanTimer();
                    // This stopScan runs on the Timer thread, so the listener's
                    // onBleDiscoveryFinished arrives on that thread.
                    stopScan();
                }
            }, CHECK_SCAN_TIME);
        } catch (Exception e) {
            LogUtils.v(TAG + "startCheckScanTimer e=" + e);
        }
    }

    private void cancelCheckScanTimer() {
        if (checkScanTimer != null) {
            checkScanTimer.cancel();
            checkScanTimer = null;
        }
    }

    /**
     * 停止扫描设备
     */
    public void stopScan() {
        try {
            cancelStartDiscoveryTimer();
            cancelCheckScanTimer();
            // Cleared before the adapter calls, so a discovery-finished broadcast caused by
            // cancelDiscovery is ignored by the receiver. The listener hears the end from the call
            // below instead.
            isScanning = false;
            stopDisconvery();
            stopLeScan();
            // Reports the end whenever a listener is set, even if no scan was running, so repeated
            // stopScan calls give repeated finish events.
            if (onKwBleScannerListener != null) {
                onKwBleScannerListener.onBleDiscoveryFinished();
            }
        } catch (Exception e) {
            LogUtils.v(TAG + "e=" + e.toString());
        }
    }

    /**
     * After 10000 ms it calls startDisconvery with the stored type, which schedules a new timer.
     * If no device is found, the scan therefore restarts every 10 seconds until stopScan or a
     * found device cancels it.
     */
    private void startStartDiscoveryTimer() {
        try {
            cancelStartDiscoveryTimer();
            startDiscoveryTimer = new Timer();
            startDiscoveryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    LogUtils.v(TAG + " startStartDiscoveryTimer ");
                    // Runs on the Timer thread. For classic types, startDisconvery first cancels
                    // the discovery still running, so each restart begins a fresh one.
                    startDisconvery(type);
                }
            }, 10000);
        } catch (Exception e) {
            LogUtils.v(TAG + "startStartDiscoveryTimer e=" + e);
        }
    }

    private void cancelStartDiscoveryTimer() {
        try {
            if (startDiscoveryTimer != null) {
                startDiscoveryTimer.cancel();
                startDiscoveryTimer = null;
            }
        } catch (Exception e) {
            LogUtils.v(TAG + "cancelStartDiscoveryTimer e=" + e);
        }
    }

    /**
     * On connect, the binder is wrapped through the AIDL stub and the bonded devices are checked
     * at once for connected ones.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.i("onServiceDisconnected");
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.i("onServiceConnected");
            isServiceConn = true;
            mService = IBluetoothInputDevice.Stub.asInterface(service);
            scanConnectedDevice();
        }
    };

    /**
     * Binds only when no proxy is held. Flags 0, without BIND_AUTO_CREATE, mean the binding does
     * not create the service, so conn is called only while that service is running.
     */
    private void initBluetoothService() {
        if (mService == null) {
            LogUtils.v("######init com.android.bluetooth.hid");
            Intent intent = new Intent("android.bluetooth.IBluetoothInputDevice");
            ComponentName componentName = resolveSystem(context.getPackageManager(), intent);
            intent.setComponent(componentName);
            intent.setPackage("com.android.bluetooth.hid");
            context.bindService(intent, conn, 0);
        }
    }

    /**
     * If the proxy is not set yet, it sleeps 50 ms once on the calling thread and looks again. A
     * null device, a still-missing proxy or a RemoteException all give false.
     */
    private boolean isHaveConnected(BluetoothDevice dev) {
        if (dev == null) return false;
        if (mService == null) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (mService != null) {
            try {
                return mService.getConnectionState(dev) == BluetoothProfile.STATE_CONNECTED;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            LogUtils.i("mService == null");
        }
        return false;
    }

    /**
     * 扫描连接上的设备
     */
    private void scanConnectedDevice() {
        // Only bonded devices are checked, and each one the input-device service calls connected
        // is reported as found. With no adapter, this call only fetches one from BluetoothManager
        // and reports nothing.
        if (mAdapter != null) {
            Set<BluetoothDevice> connected = mAdapter.getBondedDevices();
            for (BluetoothDevice device : connected) {
                if (isHaveConnected(device)) {
                    if (onKwBleScannerListener != null) {
                        onKwBleScannerListener.onBleDeviceFound(device);
                    }
                }

            }
        } else {
            final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            mAdapter = manager.getAdapter();
        }
    }

    /**
     * Calls the hidden Intent.resolveSystemService by reflection with flags 0. On any reflection
     * failure it prints the trace and returns null, so the caller's intent keeps only its package
     * restriction.
     */
    private ComponentName resolveSystem(PackageManager pack, Intent intent) {
        try {
            Method resolveSystemService = Intent.class.getMethod("resolveSystemService",
                    PackageManager.class, Integer.TYPE);
            return (ComponentName) resolveSystemService.invoke(intent, pack, 0);
        } catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (InvocationTargetException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Another way to list connected devices, through hidden methods. The adapter-wide connection
     * state is read first, and only when it equals STATE_CONNECTED is each bonded device checked
     * with isConnected. Any failure, such as a missing hidden method, ends the whole pass after
     * printing the trace.
     */
    private void scanConnectedDeviceByMethod() {
        try {
            Method getConnectionState = BluetoothAdapter.class.getDeclaredMethod("getConnectionState", (Class[]) null);  // 反射获取隐藏方法getConnectionState
            getConnectionState.setAccessible(true);
            int state = (int) getConnectionState.invoke(mAdapter, (Object[]) null);
            LogUtils.v(TAG + "scanConnectedDeviceByMethod getConnectionState state=" + state);
            if (state == BluetoothAdapter.STATE_CONNECTED) {
                Set<BluetoothDevice> connected = mAdapter.getBondedDevices();
                LogUtils.v(TAG + "scanConnectedDeviceByMethod getConnectionState getBondedDevices size:" + connected.size());
                for (BluetoothDevice device : connected) {
                    Method isConnected = BluetoothDevice.class.getDeclaredMethod("isConnected", (Class[]) null);  // 反射获取隐藏方法isConnected
                    getConnectionState.setAccessible(true);
                    boolean deviceConnected = (boolean) isConnected.invoke(device, (Object[]) null);
                    LogUtils.v(TAG + "scanConnectedDeviceByMethod getConnectionState connected:" + device.getName() + " isConnected=" + deviceConnected);
                    if (deviceConnected) {
                        if (onKwBleScannerListener != null) {
                            onKwBleScannerListener.onBleDeviceFound(device);
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Last requested scan type. The restart timer and the Bluetooth-on broadcast reuse it, and the
     * receiver's classic filter reads it.
     */
    private int type = TYPE_LE;
    /**
     * Keeps repeated starts from registering mReceiver more than once.
     */
    private boolean isRegisterBleReceiver = false;

    /**
     * 开始扫描设备
     * type:1-经典蓝牙，2-低功耗蓝牙，3-双模
     */
    public boolean startDisconvery(int type) {
        this.type = type;
        registerBroad();
        LogUtils.v(TAG + "type=" + type);
        // enable() only requests power-on and returns before the adapter is ready, so the scan
        // below can fail. Because isScanning is already true by then, the STATE_ON broadcast
        // starts it again.
        if (!mAdapter.isEnabled()) {
            mAdapter.enable();
        }
        if (type == TYPE_LE) {
            isScanning = true;
            startStartDiscoveryTimer();
            return startLeScan();
        } else if (type == TYPE_CLASSIC || type == TYPE_DUAL) {
            // The private startDisconvery starts nothing while discovery is running, so the
            // current run is cancelled first.
            stopDisconvery();
            isScanning = true;
            startStartDiscoveryTimer();
            return startDisconvery();

        }
        // Any other type returns false, yet the type has been stored and the receiver registered.
        return false;
    }

    private void registerBroad() {
        if (!isRegisterBleReceiver) {
            isRegisterBleReceiver = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(mReceiver, filter);
        }
    }

    private void unregisterBroad() {
        // The flag avoids unregistering a receiver that was never registered, which Android
        // rejects with an exception.
        if (isRegisterBleReceiver) {
            isRegisterBleReceiver = false;
            context.unregisterReceiver(mReceiver);
        }
    }

    private BluetoothDevice mBondeBluetoothDevice = null;

    /**
     * 蓝牙搜索广播接收器
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public static final int PAIRING_VARIANT_CONSENT = 3;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle b = intent.getExtras();
            if (b != null) {
                b.getString("exception");
            }
            LogUtils.v(TAG + "broadcast message:" + action + ",isScaning" + isScanning);
            if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                // Found broadcasts are dropped whenever no scan of this object is running.
                if (!isScanning)
                    return;
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (device.getAddress() == null) {
                    LogUtils.v(TAG + "address is null name=" + device.getAddress());
                    return;
                }

                LogUtils.v(TAG + "found name=" + device.getName() + ",type=" + device.getType());

                // In classic or dual mode, LE-only and unknown devices are skipped; in LE mode no
                // type filter applies here.
                if (type == TYPE_CLASSIC || type == TYPE_DUAL) {
                    if (device.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC && device.getType() != BluetoothDevice.DEVICE_TYPE_DUAL)
                        return;
                }
                // The restart timer is cancelled only when a device actually reaches a listener.
                // With no listener, the scan keeps restarting.
                if (onKwBleScannerListener != null) {
                    cancelStartDiscoveryTimer();
                    onKwBleScannerListener.onBleDeviceFound(device);
                }
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                // The end of a discovery is forwarded only while scanning. isScanning stays true
                // afterwards, so a restart timer still pending will start discovery again.
                if (!isScanning)
                    return;
                if (onKwBleScannerListener != null) {
                    onKwBleScannerListener.onBleDiscoveryFinished();
                }
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Bluetooth turning on restarts a scan that has not been stopped, with the last
                // type. This also covers the enable() call made in startDisconvery.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                LogUtils.v(TAG + "state=" + state);
                if (state == BluetoothAdapter.STATE_ON && isScanning) {
                    startDisconvery(type);
                }
            }
        }
    };

    /**
     * Returns false with no adapter, or while discovery is already running, which leaves that run
     * in place.
     */
    private boolean startDisconvery() {
        if (mAdapter != null && !mAdapter.isDiscovering()) {

            return mAdapter.startDiscovery();
        }
        return false;
    }

    private void stopDisconvery() {

        if (mAdapter != null && mAdapter.isDiscovering()) {
            mAdapter.cancelDiscovery();
        }
    }

    private BluetoothLeScanner bluetoothLeScanner = null;
    /**
     * Used below SDK 21. It reports only named devices of type LE, and each report cancels the
     * restart timer.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device != null && device.getName() != null) {
                if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                    LogUtils.v(TAG + "==============onLeScan name=" + device.getName());
                    if (onKwBleScannerListener != null) {
                        cancelStartDiscoveryTimer();
                        onKwBleScannerListener.onBleDeviceFound(device);
                    }
                }
            }
        }
    };

    /**
     * Used on SDK 21 and later. Unlike the legacy callback, it reports named devices of any type,
     * and it passes a scan failure on as the end of the scan.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batch results are not forwarded. startScan without settings delivers each result to
            // onScanResult.
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            if (onKwBleScannerListener != null) {
                onKwBleScannerListener.onBleDiscoveryFinished();
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            if (device != null && device.getName() != null) {
                LogUtils.v("--------onScanResult1------------ name=" + device.getName());
                LogUtils.v(TAG + "==============onScanResult name=" + device.getName());
                if (onKwBleScannerListener != null) {
                    cancelStartDiscoveryTimer();
                    onKwBleScannerListener.onBleDeviceFound(device);
                }
            }
        }
    };

    /**
     * Any earlier LE scan is stopped first. On SDK 21 and later, the scan starts only if fine or
     * coarse location permission is granted and a BluetoothLeScanner exists. For example, on SDK
     * 23 without location permission it returns false while isScanning stays true, so the restart
     * timer retries every 10 s.
     */
    private boolean startLeScan() {
        if (mAdapter != null) {
            stopLeScan();
            LogUtils.v(TAG + "startLeScan Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
            if (Build.VERSION.SDK_INT < 21)
                return mAdapter.startLeScan(leScanCallback);
            else if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (bluetoothLeScanner == null)
                    bluetoothLeScanner = mAdapter.getBluetoothLeScanner();
                if (bluetoothLeScanner != null) {
                    bluetoothLeScanner.startScan(scanCallback);
                    return true;
                }
            }
        }
        return false;
    }

    private void stopLeScan() {
        if (mAdapter != null) {
            LogUtils.v(TAG + "stopLeScan Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
            // On SDK 21 and later, nothing is stopped until startLeScan has obtained a scanner.
            if (Build.VERSION.SDK_INT < 21)
                mAdapter.stopLeScan(leScanCallback);
            else if (bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(scanCallback);
            }
        }
    }

    /**
     * 注册蓝牙扫描事件回调
     *
     * @param listener
     */
    public void registerOnKwBleScannerListener(OnKwBleScannerListener listener) {
        // Holds one listener. A new registration replaces the old one, and null silences all
        // callbacks.
        this.onKwBleScannerListener = listener;
    }
}
