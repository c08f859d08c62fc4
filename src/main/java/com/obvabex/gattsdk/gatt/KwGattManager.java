/*
 * Tracks the GATT links the SDK opens to bonded Bluetooth devices and passes their status and data
 * events to two app listeners, one for GATT status and one for device events. At construction it
 * registers a receiver for adapter state and HID input connection changes, then looks for bonded
 * devices that are already connected. On API 28 and up it finds them by reflective calls on the
 * adapter and device; below that it goes through a bound system HID input service. Each accepted
 * device gets a KwDevice that starts GATT and waits in tempDevices. onDeviceGattConnectStatus
 * moves it to devices on GATT_CONNECTED, and removes, unregisters and closes it on disconnect.
 */
package com.obvabex.gattsdk.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.IBluetoothInputDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.obvabex.gattsdk.gatt.bean.BaseKwDevice;
import com.obvabex.gattsdk.gatt.listener.OnDeviceEventListener;
import com.obvabex.gattsdk.gatt.utils.KwBleUtil;
import com.obvabex.gattsdk.utils.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Set;

/**
 * Implements three callback interfaces. The receiver reports HID-level connects and disconnects
 * through onRemoteDeviceConnectStatus, and each KwDevice reports GATT state and device events back
 * here, to be forwarded to the listeners the app registers.
 */
public class KwGattManager implements KwBluetoothBroadcastReceiver.OnRemoteDeviceConnectStatusListener, BaseKwDevice.OnDeviceGattConnectStatusListener, OnDeviceEventListener {

    private final String TAG = "KwGattManager ";

    private Context context;
    private KwBleUtil mKwBleUtil;

    private BluetoothAdapter bluetoothAdapter;
    private KwBluetoothBroadcastReceiver kwBluetoothBroadcastReceiver;

    /**
     * Guards receiver registration so it happens once, and lets destroy unregister only what was
     * registered.
     */
    private boolean isRegisterBleReceiver = false;
    private LinkedList<BaseKwDevice> devices = new LinkedList<>(); //存储已经连接上的设备
    private LinkedList<BaseKwDevice> tempDevices = new LinkedList<>(); //存储临时申请连接的设备

    /**
     * Becomes true when bindService returns true or onServiceConnected fires, and destroy unbinds
     * only while it is set. onServiceDisconnected leaves it true, because the binding stays in
     * place until it is unbound.
     */
    private boolean isServiceConn = false;
    /**
     * Proxy to the system HID input service, used only on the pre-28 path. It is null until
     * onServiceConnected and again after onServiceDisconnected; while it is null, isHaveConnected
     * reports every device as not connected.
     */
    private IBluetoothInputDevice mService = null;
    /**
     * Callbacks for the bind made in initBluetoothService; a successful connection starts the
     * bonded-device scan.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.i("onServiceDisconnected");
            mService = null;
        }

        /**
         * Called when a connection to the Service has been established,
         * with the {@link IBinder} of the communication channel to the
         * Service.
         *
         * @param name    The concrete component name of the service that has
         *                been connected.
         * @param service The IBinder of the Service's communication channel,
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.i("onServiceConnected");
            // mService is set before the scan, because isHaveConnected queries it for each bonded
            // device.
            isServiceConn = true;
            mService = IBluetoothInputDevice.Stub.asInterface(service);
            scanConnectedDevice();
        }
    };

    /**
     * The same KwBleUtil is handed to the receiver and used by the bonded-device scans, and its
     * function config is read before either of them uses it.
     */
    public KwGattManager(Context context) {
        this.context = context;
        mKwBleUtil = new KwBleUtil();
        mKwBleUtil.readFunctionConfig();

        registerKwBluetoothBroadcastReceiver(mKwBleUtil);
        initConnect();
    }

    /**
     * 匹配当前已经连接上的设备
     */
    private void scanConnectedDevice() {

        // Runs only from onServiceConnected. A bonded device is checked when its name passes
        // isKwBLEDevice or when name limiting is off, and it gets a GATT request only if the HID
        // service reports it connected. If no adapter is held yet, this call fetches the adapter
        // but scans nothing.
        if (bluetoothAdapter != null) {
            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                if (mKwBleUtil.isKwBLEDevice(device.getName()) || !mKwBleUtil.isLimitDeviceName()) {
                    if (isHaveConnected(device)) {
                        /* 到这里说明设备已经连接上 */
                        requestGattConnect(device);
                    }
                } else {
                    LogUtils.i("is not keDevices");
                }
            }
        } else {
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
    }

    /**
     * Read CONN status.
     */
    private boolean isHaveConnected(BluetoothDevice dev) {
        // Returns true only when the HID service reports STATE_CONNECTED for dev. If the proxy is
        // missing, the calling thread sleeps once for 50 ms and checks again. A still-missing
        // proxy, a RemoteException or any other state all give false.
        if (null == dev) {
            return false;
        }
        if (mService == null) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (mService != null) {
            try {
                int state = mService.getConnectionState(dev);
                if (BluetoothProfile.STATE_CONNECTED == state) {
                    return true;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            LogUtils.i("mService == null");
        }
        return false;
    }

    private void registerKwBluetoothBroadcastReceiver(KwBleUtil mKwBleUtil) {
        // The filter takes adapter on/off changes and the HID input profile's connection-state
        // action, given by its string name. The receiver reports back to this manager through the
        // listener set on it just before registration.
        if (!isRegisterBleReceiver) {
            kwBluetoothBroadcastReceiver = new KwBluetoothBroadcastReceiver(mKwBleUtil);
            kwBluetoothBroadcastReceiver.registerRemoteDeviceConnectStatusListener(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED");
            context.registerReceiver(kwBluetoothBroadcastReceiver, filter);
            isRegisterBleReceiver = true;
        }
    }

    /**
     * 旧的获取方式
     */
    private void initBluetoothService() {
        // Binds by action to the HID input service in the com.android.bluetooth.hid package, with
        // the component taken from resolveSystem. A null result from resolveSystem clears the
        // component, so the bind then depends on the action and package alone. Nothing happens if
        // a proxy already exists.
        if (mService == null) {
            LogUtils.v("######init com.android.bluetooth.hid");
            Intent intent = new Intent("android.bluetooth.IBluetoothInputDevice");

            ComponentName name = resolveSystem(context.getPackageManager(), intent);

            intent.setComponent(name);
            intent.setPackage("com.android.bluetooth.hid");

            // With flags 0 the bind does not create the service. onServiceConnected fires only
            // once the service exists, but a bind that succeeds must be undone in destroy either way.
            isServiceConn = context.bindService(intent, conn, 0);
        }
    }


    /**
     * Calls Intent.resolveSystemService(PackageManager, int) by reflection with flags 0. If the
     * method is absent, inaccessible or throws, the stack trace is printed and null is returned.
     */
    private ComponentName resolveSystem(PackageManager pack, Intent intent) {
        try {
            Method resolveSystemService = Intent.class.getMethod("resolveSystemService", PackageManager.class, int.class);
            return (ComponentName) resolveSystemService.invoke(intent, pack, 0);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void initConnect() {
        LogUtils.v("KwGattManager initConnect()");
        // Without a context nothing starts, not even the adapter lookup. If an adapter is already
        // held, no discovery path runs.
        if (context == null) {
            return;
        }
        if (bluetoothAdapter == null) {
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
            LogUtils.v("KwGattManager initConnect SDK_INT=" + android.os.Build.VERSION.SDK_INT);
            // API 28 and up scans at once through reflection. Older releases bind the HID service
            // first and scan later from onServiceConnected.
            if (android.os.Build.VERSION.SDK_INT >= 28) {
                scanConnectedDeviceByMethod();
            } else {
                initBluetoothService();
            }
        }
    }

    public void destroy() {
        LogUtils.v("KwGattManager destroy()");
        // Listeners are cleared first, so the disconnects raised by closeAllDevices below reach no
        // app listener. The receiver is detached and unregistered before the devices close, and
        // the service is unbound last. A second call skips the receiver and unbind steps because
        // their flags are already reset.
        onDeviceEventListener = null;
        onDeviceGattConnectStatusListener = null;
        if (isRegisterBleReceiver) {
            isRegisterBleReceiver = false;
            kwBluetoothBroadcastReceiver.registerRemoteDeviceConnectStatusListener(null);
            context.unregisterReceiver(kwBluetoothBroadcastReceiver);
            kwBluetoothBroadcastReceiver = null;
        }
        closeAllDevices();
        if (isServiceConn) {
            context.unbindService(conn);
            isServiceConn = false;
        }
    }


    public void disconnectDevice(BluetoothDevice device) {
        // A device is matched on both name and MAC, and the MAC is compared case-sensitively here,
        // unlike the MAC lookups. A device with no name or address is only logged. A connected
        // match goes through the STATE_DISCONNECTED path, which tells the app listener, removes
        // the entry and closes its GATT.
        if (device != null && device.getName() != null && device.getAddress() != null) {

            if (devices != null && devices.size() > 0) {
                if (device != null) {
                    // 遍历副本，回调中会从列表中移除设备
                    for (BaseKwDevice item : new LinkedList<>(devices)) {
                        LogUtils.v("KwGattManager closeAllDevices name=" + item.getRemoteDeviceName() + " macAddress=" + item.getMacAddress());
                        if (item != null) {
                            if (device.getName().equals(item.getRemoteDeviceName()) && item.getMacAddress().equals(device.getAddress())) {
                                onDeviceGattConnectStatus(BluetoothProfile.STATE_DISCONNECTED, item);
                            }
                        }
                    }
                }

            }

            if (tempDevices != null && tempDevices.size() > 0) {
                if (device != null) {
                    for (BaseKwDevice item : new LinkedList<>(tempDevices)) {
                        // A pending entry already at GATT_CONNECTED or STATE_DISCONNECTED is left
                        // alone. Any other matching pending entry is dropped, closed and then
                        // reported by the final forward in onDeviceGattConnectStatus.
                        if (item != null && item.getDeviceStatus() != BaseKwDevice.GATT_CONNECTED) {
                            if (item.getDeviceStatus() != BluetoothProfile.STATE_DISCONNECTED) {
                                if (device.getName().equals(item.getRemoteDeviceName()) && item.getMacAddress().equals(device.getAddress())) {
                                    LogUtils.v("KwGattManager closeAllDevices tempDevices  name=" + item.getRemoteDeviceName() + " macAddress=" + item.getMacAddress());
                                    onDeviceGattConnectStatus(BluetoothProfile.STATE_DISCONNECTED, item);

                                }
                            }
                        }
                    }
                }

            }
        } else {
            LogUtils.v("KwGattManager disconnectDevice device is null disconnectDevice failed");
        }
    }

    /**
     * 关闭已经连接的设备
     */
    public void closeAllDevices() {
        // Sends every connected entry through the STATE_DISCONNECTED path of
        // onDeviceGattConnectStatus, so each one is reported if a listener is set, then removed,
        // unregistered and closed.
        if (devices != null && devices.size() > 0) {
            // 遍历副本，回调中会从列表中移除设备
            for (BaseKwDevice item : new LinkedList<>(devices)) {
                LogUtils.v("KwGattManager closeAllDevices name=" + item.getRemoteDeviceName() + " macAddress=" + item.getMacAddress());
                if(item!=null) {
                    onDeviceGattConnectStatus(BluetoothProfile.STATE_DISCONNECTED, item);
                }
            }
        }

        if (tempDevices != null && tempDevices.size() > 0) {
            for (BaseKwDevice item : new LinkedList<>(tempDevices)) {
                // Pending entries take the same path unless their status is GATT_CONNECTED or
                // STATE_DISCONNECTED; a skipped entry stays in tempDevices.
                if (item != null && item.getDeviceStatus() != BaseKwDevice.GATT_CONNECTED){
                    if (item.getDeviceStatus() != BluetoothProfile.STATE_DISCONNECTED){

                        LogUtils.v("KwGattManager closeAllDevices tempDevices  name=" + item.getRemoteDeviceName() + " macAddress=" + item.getMacAddress());
                        onDeviceGattConnectStatus(BluetoothProfile.STATE_DISCONNECTED, item);

                    }
                }
            }
        }
    }

    /**
     * 创建和指定设备进行通信的对象
     */
    public boolean requestGattConnect(BluetoothDevice device) {
        // Keeps at most one pending KwDevice per MAC. If tempDevices already holds that MAC,
        // ignoring case, nothing is created and false is returned. The new entry is added whatever
        // requestConnectGatt returns, so even a failed start blocks a second request for that MAC
        // until the entry leaves tempDevices through a status callback or a close. Without a
        // context nothing is added and false is returned.
        if (null != device) {

            if (getTempKwDeviceByMacaddress(device.getAddress()) == null) {
                KwDevice mDevice = new KwDevice(device.getName(), device.getAddress());
                if (context != null) {
                    mDevice.registerRemoteDeviceConnectStatusListener(this);
                    mDevice.registerOnDeviceEventListener(this);
                    boolean isconnected = mDevice.requestConnectGatt(context, device);
                    tempDevices.add(mDevice);
                    LogUtils.v("KwGattManager requestGattConnect mac = " + device.getAddress() + "isconnected" + isconnected);
                    return isconnected;
                } else {
                    LogUtils.v("KwGattManager requestGattConnect context is null");
                }
            } else {//请求的设备已经在请求中
                LogUtils.v("KwGattManager requestGattConnect device gatt has started connected");
            }
        } else {
            LogUtils.v("KwGattManager requestGattConnect device is null");
        }
        return false;
    }


    /**
     * Returns the first entry in devices whose MAC matches, ignoring case, and skips null entries.
     * A null or empty MAC gives null at once, as does no match.
     */
    private BaseKwDevice getKwDeviceByMacaddress(String macAddress) {
        BaseKwDevice myKwDevice = null;
        if (macAddress == null || macAddress.equalsIgnoreCase("")) {
            LogUtils.v("KwGattManager getKwDeviceByMacaddress is null");
            return null;
        }
        if (devices != null) {
            for (BaseKwDevice item : devices) {
                if (item == null) {
                    LogUtils.v("KwGattManager getKwDeviceByMacAddress myKwDevice is null");
                    continue;
                }
                if (item.getMacAddress().equalsIgnoreCase(macAddress)) {
                    myKwDevice = item;
                    break;
                }
            }
        }
        return myKwDevice;
    }

    /**
     * The same lookup over tempDevices; requestGattConnect and the remote-disconnect handler use
     * it to find a pending entry.
     */
    private BaseKwDevice getTempKwDeviceByMacaddress(String macAddress) {
        BaseKwDevice myKwDevice = null;
        if (macAddress == null || macAddress.equalsIgnoreCase("")) {
            LogUtils.v("KwGattManager getTempKwDeviceByMacaddress is null");
            return null;
        }
        if (tempDevices != null) {
            for (BaseKwDevice item : tempDevices) {
                if (item == null) {
                    LogUtils.v("KwGattManager getTempKwDeviceByMacaddress myKwDevice is null");
                    continue;
                }
                if (item.getMacAddress().equalsIgnoreCase(macAddress)) {
                    myKwDevice = item;
                    break;
                }
            }
        }
        return myKwDevice;
    }

    private void scanConnectedDeviceByMethod() {
        try {
            // Calls the no-argument BluetoothAdapter.getConnectionState() by reflection and scans
            // bonded devices only when it returns STATE_CONNECTED. Each bonded device that passes
            // the name filter is queried through a reflective BluetoothDevice.isConnected(), and a
            // connected one gets a GATT request. Any exception, from reflection or from the calls,
            // is printed and ends the scan, so the remaining devices are skipped.
            Method getConnectionState = BluetoothAdapter.class.getDeclaredMethod("getConnectionState", (Class[]) null);

            getConnectionState.setAccessible(true);
            int state = (int) getConnectionState.invoke(bluetoothAdapter, (Object[]) null);
            LogUtils.v("KwGattManager scanConnectedDeviceByMethod getConnectionState state=" + state);
            if (state == BluetoothAdapter.STATE_CONNECTED) {
                // This local set shadows the devices field; it holds bonded devices, not managed
                // entries.
                Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
                LogUtils.v("KwGattManager scanConnectedDeviceByMethod getConnectionState getBondedDevices size:" + devices.size());
                for (BluetoothDevice device : devices) {
                    LogUtils.v("mKwBleUtil.isKwBLEDevice(device.getName()):" + mKwBleUtil.isKwBLEDevice(device.getName()));
                    LogUtils.v("!mKwBleUtil.isLimitDeviceName():" + !mKwBleUtil.isLimitDeviceName());
                    if (mKwBleUtil.isKwBLEDevice(device.getName()) || !mKwBleUtil.isLimitDeviceName()) {
                        Method isConnected = BluetoothDevice.class.getDeclaredMethod("isConnected", (Class[]) null);
                        getConnectionState.setAccessible(true);
                        boolean connected = (boolean) isConnected.invoke(device, (Object[]) null);

                        LogUtils.v("KwGattManager scanConnectedDeviceByMethod getConnectionState connected:" + device.getName() + " isConnected=" + connected);
                        if (connected) {
                            requestGattConnect(device);
                        }
                    } else {
                        LogUtils.v("KwGattManager scanConnectedDeviceByMethod is not keDevices name=" + device.getName());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 远程设备连接回调
     * status = BluetoothProfile.STATE_CONNECTED or BluetoothAdapter.STATE_CONNECTED
     * status = BluetoothProfile.STATE_DISCONNECTED or BluetoothAdapter.STATE_DISCONNECTED
     *
     * @param status 连接状态
     */

    @Override
    public void onRemoteDeviceConnectStatus(int status, BluetoothDevice device) {
        // Only STATE_CONNECTED and STATE_DISCONNECTED take any action; other status values fall
        // out of the switch.
        if (device == null) {
            LogUtils.v("KwGattManager onRemoteDeviceConnectStatus device is null");
            return;
        }

        LogUtils.v("KwGattManager onRemoteDeviceConnectStatus status=" + status + " macAddress=" + device.getAddress() + " name=" + device.getName());

        switch (status) {
            case BluetoothProfile.STATE_CONNECTED:
                // Starts a GATT request for the newly connected device; it is skipped when that
                // MAC is already pending.
                requestGattConnect(device);
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                // On a remote disconnect, a pending entry is dropped and closed without telling the
                // listener. A connected entry is reported, then removed and closed.
                BaseKwDevice deviceTemp = getTempKwDeviceByMacaddress(device.getAddress());
                if (deviceTemp != null && tempDevices.contains(deviceTemp)) {
                    tempDevices.remove(deviceTemp);
                    deviceTemp.unregisterRemoteDeviceConnectStatusListener(this);
                    deviceTemp.closeGatt();
                }
                BaseKwDevice myKwDevice = getKwDeviceByMacaddress(device.getAddress());
                if (myKwDevice != null) {
                    if (onDeviceGattConnectStatusListener != null) {
                        onDeviceGattConnectStatusListener.onDeviceGattConnectStatus(BluetoothProfile.STATE_DISCONNECTED, myKwDevice);
                    }
                    if (devices.contains(myKwDevice)) {
                        devices.remove(myKwDevice);
                        myKwDevice.unregisterRemoteDeviceConnectStatusListener(this);
                        myKwDevice.closeGatt();
                    }
                }
                break;
        }
    }

    /**
     * 设备连接状态回调
     * state = 5 if device has connected
     * state = 0 if device has disconnected
     *
     * @param state 5 connected
     *              0 disconnected
     *              -1 Error Connected
     */

    @Override
    public void onDeviceGattConnectStatus(int state, BaseKwDevice device) {
        // The central state change for an entry. GATT_CONNECTED moves it from tempDevices to
        // devices without adding a duplicate. GATT_CONNECT_EXCEPTION only removes it from
        // tempDevices, leaving its listeners and GATT untouched. After either of these, and after
        // any other state, the app listener gets one forward at the end.
        if (device == null) {
            LogUtils.v("KwGattManager onDeviceGattConnectStatus device is null");
            return;
        }

        LogUtils.v("KwGattManager device mac = " + device.getMacAddress() + "   ===>state = " + state);

        if (state == BaseKwDevice.GATT_CONNECTED) {
            if (!devices.contains(device)) {
                devices.add(device);
            }
            if (tempDevices.contains(device)) {
                tempDevices.remove(device);
            }
            LogUtils.v("KwGattManager device mac GATT_CONNECTED=devices size " + devices.size());
        } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
            // A pending device is dropped, unregistered and its GATT closed, like a connected one.
            if (tempDevices.contains(device)) {
                tempDevices.remove(device);
                device.unregisterRemoteDeviceConnectStatusListener(this);
                device.closeGatt();
            }
            // A connected entry is reported before it is removed and closed, and the return stops
            // the final forward from reporting it twice. For example, closing connected A and
            // connecting B reports A here and B at the end after B is closed.
            if (devices.contains(device)) {

                if (onDeviceGattConnectStatusListener != null) {
                    onDeviceGattConnectStatusListener.onDeviceGattConnectStatus(state, device);
                }
                if (devices.contains(device)) {
                    devices.remove(device);
                    device.unregisterRemoteDeviceConnectStatusListener(this);
                    device.closeGatt();
                }
                return;
            }
        } else if (state == BaseKwDevice.GATT_CONNECT_EXCEPTION) {
            if (tempDevices.contains(device)) {
                tempDevices.remove(device);
            }
        }
        if (onDeviceGattConnectStatusListener != null) {
            onDeviceGattConnectStatusListener.onDeviceGattConnectStatus(state, device);
        }
    }

    /**
     * App listener for GATT status. Each register call replaces it, null clears it, and destroy
     * sets it to null.
     */
    private BaseKwDevice.OnDeviceGattConnectStatusListener onDeviceGattConnectStatusListener;

    public void registerRemoteDeviceConnectStatusListener(BaseKwDevice.OnDeviceGattConnectStatusListener onDeviceGattConnectStatusListener) {
        this.onDeviceGattConnectStatusListener = onDeviceGattConnectStatusListener;
    }

    /**
     * App listener for device events, replaced and cleared the same way as the status listener.
     */
    private OnDeviceEventListener onDeviceEventListener;

    public void registerOnDeviceEventListener(OnDeviceEventListener onDeviceEventListener) {
        this.onDeviceEventListener = onDeviceEventListener;
    }

    @Override
    public void onDeviceVersion(byte[] data, String deviceName, String macAddress) {
        // Each event from a KwDevice passes straight to the app's event listener and is dropped
        // while none is set, including after destroy.
        if (onDeviceEventListener != null) {
            onDeviceEventListener.onDeviceVersion(data, deviceName, macAddress);
        }
    }

    @Override
    public void onBattery(int battery, int percentage, boolean lowPower, String deviceName, String macAddress) {
        if (onDeviceEventListener != null) {
            onDeviceEventListener.onBattery(battery, percentage, lowPower, deviceName, macAddress);
        }
    }

    @Override
    public void onDeviceSoftwareVersion(String versionData, String deviceName, String macAddress) {
        if (onDeviceEventListener != null) {
            onDeviceEventListener.onDeviceSoftwareVersion(versionData, deviceName, macAddress);
        }
    }

    @Override
    public void onDeviceActivity(int type, String macAddress, String devicename) {
        if (onDeviceEventListener != null) {
            LogUtils.v("KwGattManager onDeviceEventListener is not null1");
            onDeviceEventListener.onDeviceActivity(type, macAddress, devicename);
        }
    }
}
