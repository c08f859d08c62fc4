/*
 * Wraps the lower KwOtaManager as a process-wide singleton and passes its upgrade callbacks on to
 * any number of registered OnOtaUpgardeListener objects. Each raw upgrade callback becomes an
 * event code plus payload and goes through callback, which calls the matching listener method and
 * attaches the device last reported as connected. Device-event and GATT-status callbacks instead
 * go to one optional listener each. Commands such as startUpgrade, setSize and requestGattConnect
 * pass straight through and do nothing after destroy has cleared the lower manager. destroy also
 * clears the singleton, so the next getInstance builds a new one.
 */
package com.obvabex.ota;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.obvabex.gattsdk.gatt.KwBluetoothDevice;
import com.obvabex.gattsdk.gatt.bean.BaseKwDevice;
import com.obvabex.gattsdk.gatt.listener.OnDeviceEventListener;
import com.obvabex.gattsdk.gatt.listener.OnDeviceGattConnectStatusListener;
import com.obvabex.ota.listener.OnOtaUpgardeListener;

import java.util.ArrayList;

public class OtaManager {
    /**
     * The shared instance; destroy sets it back to null.
     */
    private static OtaManager instance = null;
    private KwOtaManager foxOtaManager = null;
    private Context context = null;
    /**
     * Created on the first registration and set back to null by destroy; callback treats null or
     * empty as having no listeners.
     */
    private ArrayList<OnOtaUpgardeListener> onOtaUpgardeListeners = null;
    /**
     * Event codes used only inside this class; each one selects which listener method callback
     * invokes and how payload and extra are cast.
     */
    private final int OTA_UPGRADE_PROGRESS = 1;
    private final int OTA_UPGRADE_PROCESS_STATUS = 2;
    private final int OTA_UPGRADE_SUCCESS = 3;
    private final int OTA_UPGRADE_ERROR = 4;
    private final int OTA_UPGRADE_VERSION_INFO = 5;
    private final int OTA_UPGRADE_BATTERY_INFO = 6;
    private final int DEVICE_CONNECT_STATUS = 7;
    private final int OTA_DEVICE_VERSION= 8;



    /**
     * Double-checked creation under the class lock. The context from the first call is kept, and
     * later calls ignore their argument until destroy resets the instance.
     */
    public static OtaManager getInstance(Context context) {
        if (instance == null) {
            synchronized (OtaManager.class) {
                if (instance == null) {
                    instance = new OtaManager(context);
                }

            }
        }
        return instance;
    }

    /**
     * Registers the three forwarding listeners on the lower manager. The field initialisers for
     * otalistener, event and statelistener run before this constructor body even though they
     * appear below it, so none of them is null when registered.
     */
    private OtaManager(Context context) {
        this.context = context;
        foxOtaManager = KwOtaManager.getInstance(context);
        foxOtaManager.registerOnOtaUpgardeListener(otalistener);
        foxOtaManager.registerOnDeviceEventListener(event);
        foxOtaManager.registerOnDeviceGattConnectStatusListener(statelistener);
    }
    private BluetoothDevice bleDevice = null;
    /**
     * The device each callback receives is dropped here, and callback attaches bleDevice instead.
     * The connect-status callback is the exception: it passes its own device through as the
     * payload.
     */
    public OnOtaUpgardeListener otalistener = new OnOtaUpgardeListener() {
        @Override
        public void onSuccess(int progress, BluetoothDevice device) {
            callback(OTA_UPGRADE_SUCCESS,progress,null);
        }
        @Override
        public void onError(int errorCode, BluetoothDevice device) {
            callback(OTA_UPGRADE_ERROR,errorCode,null);

        }

        @Override
        public void onProcessStateChanged(int state, BluetoothDevice device) {
            callback(OTA_UPGRADE_PROCESS_STATUS,state,null);
        }

        @Override
        public void onProgressChanged(int progress, BluetoothDevice device) {
            callback(OTA_UPGRADE_PROGRESS,progress,null);
        }

        @Override
        public void onVersionInfo(byte[] bytes, BluetoothDevice bluetoothDevice) {
            callback(OTA_UPGRADE_VERSION_INFO,bytes,null);

        }

        @Override
        public void onBatteryInfo(int battery, int percentage, BluetoothDevice device) {
            // battery travels as the payload and percentage as extra, and callback hands them to
            // listeners in that order.
            callback(OTA_UPGRADE_BATTERY_INFO,battery,percentage);
        }

        @Override
        public void onDeviceConnectStatus(int status, BluetoothDevice bluetoothDevice) {
            // Listeners are notified before bleDevice changes, which is why this event carries its
            // own device instead of relying on bleDevice.
            callback(DEVICE_CONNECT_STATUS,bluetoothDevice,status);
            // The device is remembered only once connected and is not cleared on disconnect.
            if(status==BaseKwDevice.GATT_CONNECTED){
                bleDevice = bluetoothDevice;
            }

        }

    };


    public OnDeviceGattConnectStatusListener statelistener = new OnDeviceGattConnectStatusListener() {
        @Override
        public void onDeviceGattConnectStatus(int deviceStatus, KwBluetoothDevice kwBluetoothDevice) {
            // Passes GATT status, with the KwBluetoothDevice, straight to the single optional
            // listener and drops it when none is set.
            if(onDeviceGattConnectStatusListener!=null){
                onDeviceGattConnectStatusListener.onDeviceGattConnectStatus(deviceStatus,kwBluetoothDevice);
            }
        }
    };

    public OnDeviceEventListener event = new OnDeviceEventListener() {
        @Override
        public void onDeviceVersion(byte[] version, String deviceName, String macAddress) {
            if(onDeviceEventListener!=null){
                onDeviceEventListener.onDeviceVersion(version,deviceName,macAddress);
            }
        }

        // Software-version reports are not forwarded.
        @Override
        public void onDeviceSoftwareVersion(String version, String deviceName, String macAddress) {

        }

        @Override
        public void onBattery(int battery, int voltage, boolean state, String deviceName, String macAddress) {
            if(onDeviceEventListener!=null){
                onDeviceEventListener.onBattery(battery,voltage,state,deviceName,macAddress);
            }
        }

        @Override
        public void onDeviceActivity(int activity, String deviceName, String macAddress) {
            if(onDeviceEventListener!=null){
                onDeviceEventListener.onDeviceActivity(activity,deviceName,macAddress);
            }
        }
    };

    private OnDeviceEventListener onDeviceEventListener = null;
    private OnDeviceGattConnectStatusListener onDeviceGattConnectStatusListener = null;

    /**
     * A single listener; registering replaces the previous one and unregistering clears it.
     */
    public void registerOnDeviceEventListener(OnDeviceEventListener listener){
        this.onDeviceEventListener = listener;
    }
    public void unregisterOnDeviceEventListener(){
        this.onDeviceEventListener = null;
    }

    public void registerOnDeviceGattConnectStatusListener(OnDeviceGattConnectStatusListener listener){
        this.onDeviceGattConnectStatusListener = listener;
    }
    public void unregisterOnDeviceGattConnectStatusListener(){
        this.onDeviceGattConnectStatusListener = null;
    }





    /**
     * 注册OTA升级回调
     *
     * @param onOtaUpgardeListener
     */
    public void registerOnOtaUpgardeListener(OnOtaUpgardeListener onOtaUpgardeListener) {

        //防止数据为null
        if (this.onOtaUpgardeListeners == null) {
            this.onOtaUpgardeListeners = new ArrayList<>();
        }
        //如果集合中不包含回调监听，就add进去
        if (!this.onOtaUpgardeListeners.contains(onOtaUpgardeListener)){
            this.onOtaUpgardeListeners.add(onOtaUpgardeListener);
        }
    }

    /**
     * 反注册Ota
     *
     * @param onOtaUpgardeListener
     */
    public void unregisterOnOtaUpgardeListener(OnOtaUpgardeListener onOtaUpgardeListener) {
        //防止数据为null
        if (this.onOtaUpgardeListeners == null) {
            this.onOtaUpgardeListeners = new ArrayList<>();
        }
        //如果集合中包含回调监听，就移除
        if (this.onOtaUpgardeListeners.contains(onOtaUpgardeListener)) {
            this.onOtaUpgardeListeners.remove(onOtaUpgardeListener);
        }
    }

    /**
     * 开始升级
     *
     * @param binFilePath
     */
    public void startUpgrade(String binFilePath) {
        if (this.foxOtaManager != null) {
            this.foxOtaManager.startUpgrade(binFilePath);
        }
    }
    public void setSize(boolean size){
        if(foxOtaManager!=null){
            foxOtaManager.setSize(size);
        }
    }

    public void stopUpgrade() {
        if (this.foxOtaManager != null) {
            this.foxOtaManager.stopUpgrade();
        }
    }

    public void reuestqDongleOta() {
        if (this.foxOtaManager != null) {
            this.foxOtaManager.reuestqDongleOta();
        }

    }

    /**
     * The lower manager is destroyed and the listeners are dropped only while the lower manager
     * still exists, but the singleton is always cleared, so a second call just clears instance
     * again.
     */
    public void destroy() {
        if (this.foxOtaManager != null) {
            this.foxOtaManager.destroy();
            if (this.onOtaUpgardeListeners != null) {
                this.onOtaUpgardeListeners.clear();
                this.onOtaUpgardeListeners = null;
            }
            this.foxOtaManager = null;
        }
        instance = null;
    }

    /**
     * Calls the method that event selects on each non-null listener in registration order. For
     * example, the battery code with payload 80 and extra 3000 calls onBatteryInfo(80, 3000,
     * bleDevice). A code with no case calls nothing.
     */
    private void callback(int event,Object payload,Object extra){
        //OTA升级回调
        if (onOtaUpgardeListeners != null && onOtaUpgardeListeners.size() > 0) {
            //循环回调
            for (OnOtaUpgardeListener listener : onOtaUpgardeListeners) {
                if (listener != null) {
                    switch (event){
                        case OTA_UPGRADE_VERSION_INFO:
                            listener.onVersionInfo((byte[]) payload,bleDevice);
                            break;
                        case OTA_UPGRADE_ERROR:
                            listener.onError((Integer) payload,bleDevice);
                            break;
                        case OTA_UPGRADE_SUCCESS:
                            listener.onSuccess((Integer) payload,bleDevice);
                            break;
                        case OTA_UPGRADE_PROCESS_STATUS:
                            listener.onProcessStateChanged((Integer) payload,bleDevice);
                            break;
                        case OTA_UPGRADE_PROGRESS:
                            listener.onProgressChanged((Integer) payload,bleDevice);
                            break;
                        case OTA_UPGRADE_BATTERY_INFO:
                            listener.onBatteryInfo((Integer) payload,(Integer)extra,bleDevice);
                            break;
                        case DEVICE_CONNECT_STATUS:
                            // Here payload is the device and extra is the status, the reverse of
                            // the order used by the other cases.
                            listener.onDeviceConnectStatus((Integer) extra,(BluetoothDevice) payload);
                            break;
                    }
                }
            }
        }
    }

    public void requestGattConnect(BluetoothDevice device)
    {
        // Like the other commands, this does nothing once destroy has cleared the lower manager.
        if(foxOtaManager!=null){
            this.foxOtaManager.requestGattConnect(device);
        }
    }
    public void closeAllDevices() {
        if(foxOtaManager!=null){
            foxOtaManager.closeAllDevices();
        }
    }



}
