/*
 * Process-wide singleton that passes device events and GATT connection status from KwManager, and
 * OTA callbacks from ObvabexManager, on to the app. Each incoming callback goes straight to the
 * app's optional device or connection listener. It is also turned into a Handler message that
 * reaches OnOtaUpgardeListener on the handler's thread. The calls must come in order: construction
 * registers with KwManager only if location permission is granted. A GATT connection then records
 * the device and asks for its battery and version. The first version report sets the mode and
 * registers with ObvabexManager, and only after that does startUpgrade take effect. destroy undoes
 * the registrations and drops the singleton.
 */
package com.obvabex.ota;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obvabex.ObvabexManager;
import com.obvabex.gattsdk.gatt.KwBluetoothDevice;
import com.obvabex.gattsdk.gatt.bean.BaseKwDevice;
import com.obvabex.gattsdk.gatt.listener.OnDeviceEventListener;
import com.obvabex.gattsdk.gatt.listener.OnDeviceGattConnectStatusListener;
import com.obvabex.gattsdk.manager.KwManager;
import com.obvabex.listener.OnKwDeviceOtaListener;
import com.obvabex.ota.listener.OnOtaUpgardeListener;

/**
 * 设备OTA升级管理类
 */
public class KwOtaManager implements OnDeviceEventListener,
        OnDeviceGattConnectStatusListener, OnKwDeviceOtaListener {
    private final String TAG = "ObvabexOtaManager ";
    private static KwOtaManager instance = null;
    public static final int MODE_DEFAULT = -1;
    public static final int MODE_KW = 1;
    /**
     * Set only by onDeviceVersion and never reset, so a later disconnection leaves upgrades
     * enabled.
     */
    private int mode = MODE_DEFAULT;
    /**
     * Last device to reach GATT_CONNECTED, resolved from its MAC address. startUpgradeByKw needs
     * it, and every upgrade-listener callback except the connection one reports it.
     */
    private BluetoothDevice device = null;
    private KwBluetoothDevice kwBluetoothDevice=null;
    private KwManager kwManager = null;
    /**
     * Null until the first version report; every method that uses it checks for null first, except
     * startOta.
     */
    private ObvabexManager foxMxdDeviceOtaManager = null;
    private Context context = null;
    private OnOtaUpgardeListener onOtaUpgardeListener = null;
    private OnDeviceEventListener onDeviceEventListener = null;
    private OnDeviceGattConnectStatusListener onDeviceGattConnectStatusListener = null;
    private String mFilePath = "";

    //---------Handler消息标识定义--------------
    private final int OTA_UPGRADE_PROGRESS = 1;
    private final int OTA_UPGRADE_PROCESS_STATUS = 2;
    private final int OTA_UPGRADE_SUCCESS = 3;
    private final int OTA_UPGRADE_ERROR = 4;
    private final int OTA_UPGRADE_VERSION_INFO = 5;
    private final int OTA_UPGRADE_BATTERY_INFO = 6;
    private final int DEVICE_CONNECT_STATUS = 7;
    private final int INIT_BEE2_MANAGER = 8;
    private final int INIT_BEE2_START_UPGRADE = 9;
    private final int OTA_DEVICE_VERSION = 10;
    private final int OTA_DEVICE_CTEISYSID = 11;
    private final int OTA_DEVICE_CTEIFR = 12;
    private final int OTA_DEVICE_CTEISR = 13;
    private final int OTA_DEVICE_CERTIFICATE = 14;
    /**
     * The no-argument Handler binds to the Looper of the thread that creates the singleton, so
     * listener callbacks run there rather than on the thread that reported the event. Each case
     * reads its payload from the fields that the matching sendMessage overload filled.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case OTA_UPGRADE_PROGRESS:
                    if (onOtaUpgardeListener != null) {
                        onOtaUpgardeListener.onProgressChanged((int) msg.obj, device);
                    }
                    break;
                case OTA_UPGRADE_PROCESS_STATUS:
                    if (onOtaUpgardeListener != null) {
                        onOtaUpgardeListener.onProcessStateChanged((int) msg.obj, device);
                    }
                    break;
                case OTA_UPGRADE_SUCCESS:
                    if (onOtaUpgardeListener != null) {
                        onOtaUpgardeListener.onSuccess((int) msg.obj, device);
                    }
                    break;
                case OTA_UPGRADE_ERROR:
                    if (onOtaUpgardeListener != null) {
                        onOtaUpgardeListener.onError((int) msg.obj, device);
                    }
                    break;
                case OTA_UPGRADE_VERSION_INFO:
                    if (onOtaUpgardeListener != null) {
                        onOtaUpgardeListener.onVersionInfo((byte[]) msg.obj, device);
                    }
                    break;
                case OTA_UPGRADE_BATTERY_INFO:
                    if (onOtaUpgardeListener != null) {
                        // obj holds powerLevel and arg1 holds batteryLevel, as set in onBattery.
                        onOtaUpgardeListener.onBatteryInfo((int) msg.obj, msg.arg1, device);
                    }
                    break;
                case DEVICE_CONNECT_STATUS:
                    if (onOtaUpgardeListener != null) {
                        // Here obj is the remote device for this event, not the stored device
                        // field.
                        onOtaUpgardeListener.onDeviceConnectStatus(msg.arg1, (BluetoothDevice) msg.obj);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Lazy creation with a double check. The Context from the first call is kept, and later
     * contexts are ignored until destroy clears the instance.
     */
    public static KwOtaManager getInstance(Context context) {
        if (instance == null) {
            synchronized (KwOtaManager.class) {
                if (instance == null) {
                    instance = new KwOtaManager(context);
                }
            }
        }
        return instance;
    }

    private KwOtaManager(Context context) {
        this.context = context;
        LogUtils.v("==============onCreate===============");
        // Registration with KwManager happens only here, so without permission at construction no
        // device or connection events ever arrive.
        getPermission();
    }

    public void registerOnDeviceEventListener(OnDeviceEventListener listener) {
        this.onDeviceEventListener = listener;
    }

    public void unregisterOnDeviceEventListener() {
        this.onDeviceEventListener = null;
    }

    public void registerOnDeviceGattConnectStatusListener(
            OnDeviceGattConnectStatusListener listener) {
        this.onDeviceGattConnectStatusListener = listener;
    }

    public void unregisterOnDeviceGattConnectStatusListener() {
        this.onDeviceGattConnectStatusListener = null;
    }

    public void registerOnOtaUpgardeListener(OnOtaUpgardeListener listener) {
        this.onOtaUpgardeListener = listener;
    }

    public void unregisterOnOtaUpgardeListener() {
        onOtaUpgardeListener = null;
    }

    /**
     * 检查定位权限，已授权时注册设备监听
     */
    private void getPermission() {
        LogUtils.i("getPermission()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int locationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (locationPermission != PackageManager.PERMISSION_GRANTED) {
                // When permission is missing, context must be an Activity for this cast to
                // succeed.
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Toast.makeText(context, "need request permission", Toast.LENGTH_SHORT).show();
                }
                if (onOtaUpgardeListener != null) {
                    // This error is raised only on the path where the permission is not granted.
                    onOtaUpgardeListener.onError(-152, device);
                }
            } else {
                kwManager = KwManager.getInstance(context);
                kwManager.registerOnDeviceEventListener(this);
                kwManager.registerRemoteDeviceConnectStatusListener(this);
            }
        } else {
            kwManager = KwManager.getInstance(context);
            kwManager.registerOnDeviceEventListener(this);
            kwManager.registerRemoteDeviceConnectStatusListener(this);
        }
    }

    public void destroy() {
        LogUtils.v("==============onDestroy===============");
        unregisterOnOtaUpgardeListener();
        unregisterOnDeviceEventListener();
        unregisterOnDeviceGattConnectStatusListener();
        if (kwManager != null) {
            kwManager.unregisterOnDeviceEventListener(this);
            kwManager.unregisterRemoteDeviceConnectStatusListener(this);
            kwManager.destroy();
        }
        if (foxMxdDeviceOtaManager != null) {
            foxMxdDeviceOtaManager.destroy();
            foxMxdDeviceOtaManager = null;
        }
        // Clearing the singleton makes the next getInstance build a new manager, repeat the
        // permission check and register again.
        instance = null;
    }


    /**
     * Posts the payload to handler so that the listener runs on the handler's thread; the
     * overloads differ only in which of arg1 and arg2 they fill.
     */
    private void sendMessage(Object obj, int what) {
        Message msg = new Message();
        msg.obj = obj;
        msg.what = what;
        handler.sendMessage(msg);
    }

    private void sendMessage(Object obj, int what, int code) {
        Message msg = new Message();
        msg.obj = obj;
        msg.what = what;
        msg.arg1 = code;
        handler.sendMessage(msg);
    }

    private void sendMessage(Object obj, int what, int code, int code1) {
        Message msg = new Message();
        msg.obj = obj;
        msg.what = what;
        msg.arg1 = code;
        msg.arg2 = code1;
        handler.sendMessage(msg);
    }


    @Override
    public void onDeviceSoftwareVersion(String versionName, String deviceName,
                                        String macAddress) {
    }

    @Override
    public void onDeviceVersion(byte[] deviceVersion, String deviceName, String macAddress) {
        if (onDeviceEventListener != null) {
            onDeviceEventListener.onDeviceVersion(deviceVersion, deviceName, macAddress);
        }
        LogUtils.v("onDeviceVersion = " + deviceVersion.toString());
        // The raw version bytes go to onVersionInfo.
        sendMessage(deviceVersion, OTA_UPGRADE_VERSION_INFO);
        // Upgrades are allowed only after a device has reported its version. Before that,
        // startUpgrade and stopUpgrade do nothing. ObvabexManager is fetched and registered only
        // once.
        mode = MODE_KW;
        if (foxMxdDeviceOtaManager == null) {
            foxMxdDeviceOtaManager = ObvabexManager.getInstance();

            // From here on, ObvabexManager OTA callbacks arrive through the OnKwDeviceOtaListener
            // methods below.
            foxMxdDeviceOtaManager.registerOnMxdDeviceOtaListener(this);
        }

    }

    /**
     * 开始升级
     *
     * @param filePath 升级文件地址
     */
    public void startUpgrade(String filePath) {
        if (mode == MODE_KW) {
            startUpgradeByKw(filePath);
        }
    }

    /**
     * 结束升级
     */
    public void stopUpgrade() {
        if (mode == MODE_KW) {
            stopUpgradeByKw();
        }
    }

    private void startUpgradeByKw(String filePath) {
        if (foxMxdDeviceOtaManager != null) {

            if (device != null) {
                // Needs both ObvabexManager, which comes from a version report, and a device,
                // which comes from a GATT connection, before it starts.
                startOta(filePath);
            } else {
                LogUtils.v(TAG + "startUpgradeByKw failed mFilePath=" + mFilePath + "," + (device == null ? 1 : 0));
            }
        }
    }

    /**
     * Public entry that skips the mode and null checks, so callers must make sure a version report
     * and a connection have already happened. The file goes to prepareUpgrade first. Only when
     * that returns true does ObvabexManager start the upgrade on the stored device.
     */
    public void startOta(String filePath) {
        if (foxMxdDeviceOtaManager.prepareUpgrade(context, filePath)) {
            foxMxdDeviceOtaManager.startUpgrade(device, context);
        } else {
            LogUtils.v(TAG + "prepareUpgrade is fail");
        }
    }

    /**
     * Passed to ObvabexManager only once it exists; before a version report the call is dropped.
     */
    public void setSize(boolean isBig) {
        if (foxMxdDeviceOtaManager != null) {
            foxMxdDeviceOtaManager.setSize(isBig);
        }
    }

    /**
     * Like setSize, this is forwarded only after a version report; otherwise only a log line is
     * written.
     */
    public void reuestqDongleOta() {
        if (foxMxdDeviceOtaManager != null) {
            foxMxdDeviceOtaManager.reuestqDongleOta();

        } else {
            LogUtils.v(TAG + "startUpgradeByKw failed mFilePath=" + mFilePath + "," + (device == null ? 1 : 0));
        }
    }

    private void stopUpgradeByKw() {
        if (foxMxdDeviceOtaManager != null) {
            foxMxdDeviceOtaManager.stopUpgrade();
        }
    }

    @Override
    public void onBattery(int batteryLevel, int powerLevel, boolean lowPower,
                          String deviceName, String macAddress) {

        if (onDeviceEventListener != null) {
            onDeviceEventListener.onBattery(batteryLevel, powerLevel, lowPower,
                    deviceName, macAddress);
        }
        // powerLevel travels in obj and batteryLevel in arg1, so onBatteryInfo receives them in
        // that order.
        sendMessage(powerLevel, OTA_UPGRADE_BATTERY_INFO, batteryLevel);
        LogUtils.v("onBattery = battery=" + batteryLevel + ",percentAge=" + powerLevel + ",deviceName="
                + deviceName + ",macAddress=" + macAddress);
    }

    @Override
    public void onDeviceActivity(int operate, String deviceType,
                                 String deviceName) {

        if (onDeviceEventListener != null) {
            onDeviceEventListener.onDeviceActivity(operate, deviceType,
                    deviceName);
        }
    }

    @Override
    public void onDeviceGattConnectStatus(int status, KwBluetoothDevice bledevice) {

        if (onDeviceGattConnectStatusListener != null) {
            onDeviceGattConnectStatusListener.onDeviceGattConnectStatus(status,
                    bledevice);
        }
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Every status change is posted, with the device resolved from its MAC address through the
        // default adapter.
        sendMessage(bluetoothAdapter.getRemoteDevice(bledevice.getMacAddress()), DEVICE_CONNECT_STATUS, status);
        if (status == BaseKwDevice.GATT_CONNECTED) {
            kwBluetoothDevice=bledevice;
            // The battery and version replies come back through onBattery and onDeviceVersion, and
            // the version reply is what enables upgrades.
            kwBluetoothDevice.getBatteryInfo();
            kwBluetoothDevice.getDeviceVersion();
            device = bluetoothAdapter.getRemoteDevice(bledevice.getMacAddress());
            if (bledevice == null) {
                LogUtils.v("ObvabexOtaManager onDeviceGattConnectStatus device is null");
            }
        }

    }

    @Override
    public void onDeviceOtaError(int errorCode, String deviceName,
                                 String macAddress) {
        LogUtils.v(TAG + "onMxdDeviceOtaError errorCode=" + errorCode);
        sendMessage(errorCode, OTA_UPGRADE_ERROR);
    }

    @Override
    public void onDeviceOtaProgressChange(int progress, String deviceName,
                                          String macAddress) {
        sendMessage(progress, OTA_UPGRADE_PROGRESS);
    }

    @Override
    public void onDeviceOtaFileReceiveSuccess(String deviceName,
                                              String macAddress) {
        // Receipt of the upgrade file is reported as process state
        // MXD_DEVICE_OTA_FILE_RECEIVE_SUCCESS, which is 1.
        sendMessage(MXD_DEVICE_OTA_FILE_RECEIVE_SUCCESS, OTA_UPGRADE_PROCESS_STATUS);
    }

    @Override
    public void onDeviceOtaSuccess(String deviceName, String macAddress) {
        LogUtils.v(TAG + "onDeviceOtaSuccess");
        // Success always carries the value 100.
        sendMessage(100, OTA_UPGRADE_SUCCESS);
    }

    /**
     * 手动连接设备
     *
     * @param device 连接设备
     */
    public void requestGattConnect(BluetoothDevice device) {
        // Does nothing when KwManager was never obtained, which happens when permission was
        // missing at construction.
        if (kwManager != null) {
            kwManager.requestGattConnect(device);
        }
    }

    /**
     * 关闭所有设备连接
     */
    public void closeAllDevices() {
        // Same permission condition as requestGattConnect.
        if (kwManager != null) {
            kwManager.closeAllDevices();
        }
    }
}
