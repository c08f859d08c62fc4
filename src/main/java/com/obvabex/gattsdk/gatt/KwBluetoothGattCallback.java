/*
 * Runs one Android GATT connection's setup and data flow. A connect starts delayed service
 * discovery. Discovery picks a notify and write characteristic pair from a fixed table. Enabling
 * notification queues a descriptor write, and a successful descriptor write queues an MTU request
 * and info reads. Queued GATT operations and incoming notification data go to a ReadRunnable whose
 * thread starts in the constructor; that runnable is also the default task listener for successful
 * discovery, descriptor write, MTU and read results. Progress goes to
 * KwBluetoothGattStatusListener, and deviceStatus, pushed in by BaseKwDevice, decides which
 * callbacks are acted on.
 */
package com.obvabex.gattsdk.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.obvabex.gattsdk.gatt.bean.BaseKwDevice;
import com.obvabex.gattsdk.gatt.listener.OnDeviceEventListener;
import com.obvabex.gattsdk.gatt.listener.OnRemoteDeviceNotifyListener;
import com.obvabex.gattsdk.gatt.listener.OnWriteRunnableListener;
import com.obvabex.gattsdk.gatt.runnable.ReadRunnable;
import com.obvabex.gattsdk.gatt.runnable.bean.ReadObvabexData;
import com.obvabex.gattsdk.gatt.task.ReadCharacteristicTask;
import com.obvabex.gattsdk.gatt.task.RequestMtuTask;
import com.obvabex.gattsdk.gatt.task.WriteDescriptorTask;
import com.obvabex.gattsdk.gatt.task.listener.GattCallbackTaskLisener;
import com.obvabex.gattsdk.utils.LogUtils;

import java.util.UUID;

public class KwBluetoothGattCallback extends BluetoothGattCallback implements BaseKwDevice.OnDeviceGattConnectStatusListener {

    private final String TAG = "KwBluetoothGattCallback ";
    /**
     * Each row is {service, notify characteristic, write characteristic}, indexed 0, 1, 2 by
     * selectGattCharacteristic. Rows are tried in order, and the first row that yields true ends
     * the search.
     */
    private final String[][] BLE_UUIDS = {
            {"00001920-0000-1000-8000-00805f9b34fb", "00002b00-0000-1000-8000-00805f9b34fb", "00002b01-0000-1000-8000-00805f9b34fb"},
            {"00001900-0000-1000-8000-00805f9b34fb", "00002b02-0000-1000-8000-00805f9b34fb", "00002b03-0000-1000-8000-00805f9b34fb"},
            {"00001911-0000-1000-8000-00805f9b34fb", "00002b18-0000-1000-8000-00805f9b34fb", "00002b19-0000-1000-8000-00805f9b34fb"},
            {"00010203-0405-0607-0809-0a0b0c0d1911", "00010203-0405-0607-0809-0a0b0c0d2b18", "00002b03-0000-1000-8000-00805f9b34fb"},
            {"0000FF00-0000-1000-8000-00805F9B34FB", "0000FF05-0000-1000-8000-00805F9B34FB", "0000FF04-0000-1000-8000-00805F9B34FB"}

    };
    private final String BATTERY_SERVICE = "0000180F-0000-1000-8000-00805f9b34fb";
    private final String BATTERY_READ_CHARA = "00002A19-0000-1000-8000-00805f9b34fb";

    private final String GATT_UUID_DEVICE_INFORMATION_SERVICE = "0000180A-0000-1000-8000-00805f9b34fb";
    private final String GATT_UUID_CHAR_SOFTWARE_REVISION = "00002A28-0000-1000-8000-00805f9b34fb";
    private final String GATT_UUID_CHAR_FIRMWARE_REVISION = "00002A26-0000-1000-8000-00805f9b34fb";

    /**
     * Each row is {service, characteristic} to read after a successful descriptor write. A row
     * whose service or characteristic the device lacks is skipped. Two rows share the device
     * information service.
     */
    private final String[][] BLE_INFO_UUIDS = {
            {BATTERY_SERVICE, BATTERY_READ_CHARA},
            {GATT_UUID_DEVICE_INFORMATION_SERVICE, GATT_UUID_CHAR_SOFTWARE_REVISION},
            {GATT_UUID_DEVICE_INFORMATION_SERVICE, GATT_UUID_CHAR_FIRMWARE_REVISION},

    };

    /**
     * Write characteristic chosen by selectGattCharacteristic. The shown code only assigns it and
     * never resets it, so once set it stays non-null across later rows and later discoveries.
     */
    private BluetoothGattCharacteristic characteristic = null;
    private OnWriteRunnableListener onWriteRunnableListener;
    private OnDeviceEventListener onDeviceEventListener;
    private Thread readThread = null;
    /**
     * Receives the success signals for discovery, descriptor write, MTU change and characteristic
     * read; the constructor points it at the ReadRunnable.
     */
    private GattCallbackTaskLisener gattCallbackTaskLisener = null;
    /**
     * 设备连接状态
     */
    protected int deviceStatus = BaseKwDevice.GATT_DISCONNECTED;

    /**
     * Set true on every onServicesDiscovered call, before the deviceStatus check; nothing in this
     * class reads it.
     */
    boolean isRunOnServicesDiscovered = false;


    /**
     * Replaces the constructor's default, after which the ReadRunnable no longer gets these
     * success signals from this class.
     */
    public void registerGattCallbackTaskLisener(GattCallbackTaskLisener gattCallbackTaskLisener) {
        this.gattCallbackTaskLisener = gattCallbackTaskLisener;
    }


    /**
     * Each instance owns a running thread from construction on. The runnable is registered as task
     * listener before its thread starts.
     */
    public KwBluetoothGattCallback() {
        super();
        readRunnable = new ReadRunnable();
        readThread = new Thread(readRunnable);
        registerGattCallbackTaskLisener(readRunnable);
        readThread.start();

    }

    /**
     * 释放资源
     */
    public void destroy() {

        // Clears the write and status listeners and stops the ReadRunnable through destory. After
        // this, every queueing path sees a null readRunnable and skips; onDeviceEventListener and
        // gattCallbackTaskLisener are left as they are.
        if (onWriteRunnableListener != null) {
            onWriteRunnableListener = null;
        }

        if (kwBluetoothGattStatusListener != null) {
            kwBluetoothGattStatusListener = null;
        }

        if (readRunnable != null) {
            readRunnable.destory();
            readRunnable = null;
        }

    }


    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        LogUtils.v(TAG + "onConnectionStateChange status=" + status + " newState=" + newState);
        if (gatt != null && gatt.getDevice() != null) {
            LogUtils.v(TAG + "onConnectionStateChange macAddress=" + gatt.getDevice().getAddress() + " name=" + gatt.getDevice().getName());
        }

        // Acts only when deviceStatus is outside these states. Because the field starts as
        // GATT_DISCONNECTED, BaseKwDevice must report another status through
        // onDeviceGattConnectStatus before any connect event is handled.
        switch (deviceStatus) {
            case BaseKwDevice.GATT_CONNECT_EXCEPTION:
            case BaseKwDevice.GATT_DISCONNECTED:
            case BaseKwDevice.GATT_DISCOVERING_SERVICES:
            case BaseKwDevice.GATT_DISCOVERED_SERVICES:
            case BaseKwDevice.GATT_ENABLING_NOTIFY:
                LogUtils.v(TAG + "onConnectionStateChange deviceStatus=" + deviceStatus);
                return;
        }

        // Status 133 is handled the same as GATT_SUCCESS. With either status, STATE_CONNECTED
        // starts service discovery and STATE_DISCONNECTED reports the disconnect.
        if (status == BluetoothGatt.GATT_SUCCESS || status == 133) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                LogUtils.v(TAG + "onConnectionStateChange newState=" + newState);

                if (kwBluetoothGattStatusListener != null) {
                    kwBluetoothGattStatusListener.onGattConnecting(gatt);
                }

                // discoverServices runs on a separate thread after a one second sleep, not on the
                // callback thread, so onGattDiscoveringServices is reported before discovery is
                // actually requested. If the sleep is interrupted, discovery is never started.
                new Thread(() -> {
                    try {
                        Thread.sleep(1000);
                        gatt.discoverServices();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }).start();

                if (kwBluetoothGattStatusListener != null) {
                    kwBluetoothGattStatusListener.onGattDiscoveringServices(gatt);
                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || newState == -1) {
                // Reached for STATE_DISCONNECTED or the value -1; any other newState with an
                // accepted status reports nothing.
                if (kwBluetoothGattStatusListener != null) {
                    kwBluetoothGattStatusListener.onGattDisconnected(gatt);
                }
            }

        } else {
            // Any status other than the two accepted ones is reported as a disconnect, whatever
            // newState is.
            if (kwBluetoothGattStatusListener != null) {
                kwBluetoothGattStatusListener.onGattDisconnected(gatt);
            }

        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        LogUtils.v(TAG + "onServicesDiscovered status=" + status);
        if (gatt != null && gatt.getDevice() != null) {
            LogUtils.v(TAG + "onServicesDiscovered macAddress=" + gatt.getDevice().getAddress() + " name=" + gatt.getDevice().getName());
        }


        isRunOnServicesDiscovered = true;
        // Unlike onConnectionStateChange, GATT_DISCOVERING_SERVICES is let through here.
        switch (deviceStatus) {
            case BaseKwDevice.GATT_CONNECT_EXCEPTION:
            case BaseKwDevice.GATT_DISCONNECTED:
            case BaseKwDevice.GATT_DISCOVERED_SERVICES:
            case BaseKwDevice.GATT_ENABLING_NOTIFY:
                LogUtils.v(TAG + "onServicesDiscovered deviceStatus=" + deviceStatus);
                return;
        }


        // A failed discovery reports nothing and selects no characteristic.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (gattCallbackTaskLisener != null) {
                gattCallbackTaskLisener.onServicesDiscoveredSuccess();
            }

            if (kwBluetoothGattStatusListener != null) {
                kwBluetoothGattStatusListener.onGattDiscoveredServices(gatt);
            }


            // Example: if only the fourth row's service exists, rows one to three return false at
            // getService, and the fourth is tried. The loop stops only when a row finds a write
            // characteristic and also enables notification.
            for (String[] uuids : BLE_UUIDS) {
                boolean result = selectGattCharacteristic(uuids[0], uuids[1], uuids[2], gatt);
                if (result) {
                    break;
                }
            }
        }

    }

    /**
     * 获取特征值 判断是否支持读写  是否可以开启通知
     */
    private boolean selectGattCharacteristic(String serviceUuid, String notifyUuid, String writeUuid, BluetoothGatt gatt) {
        // Returns true only when the service exists, the write characteristic field is set and the
        // last notify enable attempt returned true.
        BluetoothGattService bluetoothGattService = gatt.getService(UUID.fromString(serviceUuid));
        if (bluetoothGattService == null) {
            LogUtils.v(TAG + "selectGattCharacteristic not this BluetoothGattService Suuid=" + serviceUuid);
            return false;
        }

        LogUtils.v(TAG + "selectGattCharacteristic find Suuid=" + serviceUuid);
        // Holds the result of the latest notify enable; it stays false when the notify
        // characteristic is missing or lacks PROPERTY_NOTIFY.
        boolean notification = false;
        for (BluetoothGattCharacteristic characteristic : bluetoothGattService.getCharacteristics()) {


            // A null entry ends this service with false, even when matches were already made
            // earlier in the loop.
            if (characteristic == null) {
                LogUtils.v(TAG + "selectGattCharacteristic not this characteristic");
                return false;
            }

            // UUID.toString() yields lowercase text, so the strings are compared ignoring case.
            if (characteristic.getUuid().toString().equalsIgnoreCase(notifyUuid)) {
                LogUtils.v(TAG + "selectGattCharacteristic  find in_Characteristic characteristic.getProperties()=" + characteristic.getProperties());

                // Without PROPERTY_NOTIFY no descriptor write is queued and the row cannot return
                // true.
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    if (kwBluetoothGattStatusListener != null) {
                        kwBluetoothGattStatusListener.onGattEnablingNotify(gatt);
                    }

                    notification = setCharacteristicNotification(characteristic, gatt);
                }
            }

            // Notify and write UUIDs are checked separately on every characteristic, so the order
            // of the two listener reports follows the service's characteristic order.
            if (characteristic.getUuid().toString().equalsIgnoreCase(writeUuid)) {
                LogUtils.v(TAG + "selectGattCharacteristic  " + "find out_Characteristic");

                this.characteristic = characteristic;
                if (kwBluetoothGattStatusListener != null) {
                    kwBluetoothGattStatusListener.onGattFindWriteCharacteristicSuccess(gatt, characteristic);
                }
            }


        }
        // Checks the field, so a write characteristic kept from an earlier row or discovery also
        // passes here.
        if (this.characteristic == null) {
            LogUtils.v(TAG + "selectGattCharacteristic not find out_Characteristic");
            return false;
        }

        return notification;
    }

    /**
     * 开启通知
     */
    private boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, BluetoothGatt mGatt) {
        boolean characteristicNotification = false;
        // Notification is enabled and a descriptor write is queued for the client configuration
        // descriptor (0x2902) only. The result comes from the setCharacteristicNotification call,
        // and is false when the characteristic has no such descriptor.
        for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
            if (!descriptor.getUuid().toString().equalsIgnoreCase("00002902-0000-1000-8000-00805f9b34fb")) {
                continue;
            }
            // Runs once per matching descriptor. The descriptor write itself is left to the
            // ReadRunnable's task queue, not issued here.
            characteristicNotification = mGatt.setCharacteristicNotification(characteristic, true);
            LogUtils.v(TAG + "setCharacteristicNotification notification=" + characteristicNotification);

            // The value is set before queueing so the queued task carries the enable value.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

            // After destroy the value is set but no write is queued, while the method can still
            // return true.
            if (readRunnable != null) {
                WriteDescriptorTask writeDescriptorTask = new WriteDescriptorTask(mGatt, descriptor);
                readRunnable.addGattTasker(writeDescriptorTask);
            }
        }
        return characteristicNotification;
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        LogUtils.v(TAG + "onDescriptorWrite status=" + status);
        if (gatt != null && gatt.getDevice() != null) {
            LogUtils.v(TAG + "onDescriptorWrite macAddress=" + gatt.getDevice().getAddress() + " name=" + gatt.getDevice().getName());
        }


        // Only the exception and disconnected states are ignored here, so a write completing in
        // the discovering or notify states is still handled.
        switch (deviceStatus) {
            case BaseKwDevice.GATT_CONNECT_EXCEPTION:
            case BaseKwDevice.GATT_DISCONNECTED:
                LogUtils.v(TAG + "onDescriptorWrite deviceStatus=" + deviceStatus);
                return;
        }


        // This runs for every successful descriptor write, which is one per notify characteristic.
        if (status == BluetoothGatt.GATT_SUCCESS) {

            if (gattCallbackTaskLisener != null) {
                gattCallbackTaskLisener.onDescriptorWriteSuccess();
            }

            // Tasks are added in order: the MTU request first, then one read per BLE_INFO_UUIDS
            // row that the device supports.
            if (readRunnable != null) {
                readRunnable.addGattTasker(new RequestMtuTask(gatt));
            }

            for (String[] uuids : BLE_INFO_UUIDS) {
                if (uuids[0] != null) {
                    BluetoothGattService infoService = gatt.getService(UUID.fromString(uuids[0]));
                    if (infoService == null) {
                        LogUtils.v(TAG + "not find infoService:" + uuids[0]);
                        continue;
                    }

                    if (uuids[1] != null) {
                        BluetoothGattCharacteristic info_characteristic = infoService.getCharacteristic(UUID.fromString(uuids[1]));
                        if (info_characteristic == null) {
                            LogUtils.v(TAG + "not find info_characteristic:" + uuids[1]);
                            continue;
                        }
                        ReadCharacteristicTask readCharacteristicTask = new ReadCharacteristicTask(gatt, info_characteristic);
                        if (readRunnable != null) {
                            readRunnable.addGattTasker(readCharacteristicTask);
                        }
                    }

                }
            }
            // Reported as soon as the tasks are queued, before any of them has completed.
            if (kwBluetoothGattStatusListener != null) {
                kwBluetoothGattStatusListener.onGattConnected(gatt);
            }
        }
    }

    /**
     * MTU 修改结果回调，成功时通知任务监听
     */
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        LogUtils.v(TAG + " onMtuChanged Build.VERSION.SDK_INT=" + android.os.Build.VERSION.SDK_INT);
        // Below LOLLIPOP only the SDK level is logged and no listener is told.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            super.onMtuChanged(gatt, mtu, status);

            LogUtils.v(TAG + "onMtuChanged mtu=" + mtu + " status=" + status + " mtu=" + mtu);
            if (gatt != null && gatt.getDevice() != null) {
                LogUtils.v(TAG + "onMtuChanged macAddress=" + gatt.getDevice().getAddress() + " name=" + gatt.getDevice().getName());
            }

            // A failed MTU change is not reported to any listener.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (gattCallbackTaskLisener != null) {
                    gattCallbackTaskLisener.onMtuChangedSuccess();
                }
            }
        }

    }


    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        byte[] data = characteristic.getValue();
        // Counts leading zero bytes, and only for 20-byte payloads; any other length leaves it at
        // 0.
        int count = 0;
        // 20 字节的全零数据只记录日志，不向上层发送
        if (data.length == 20) {
            for (int i = 0; i < data.length; i++) {
                if (data[i] == 0x00) {
                    count++;
                } else {
                    break;
                }
            }
        }
        // Example: twenty zero bytes give count 20 and are logged and dropped. An empty array also
        // matches (count 0, length 0) and is dropped. Any nonzero byte stops the count, so the
        // payload goes on.
        if (count == data.length) {
            LogUtils.b("ReadObvabexData = ", data);
            return;
        }


        // Uses gatt and its device without null checks, unlike the logging in the other callbacks.
        ReadObvabexData readObvabexData = new ReadObvabexData(data, gatt.getDevice().getAddress(), gatt.getDevice().getName());
        // 20 and 24 byte payloads are queued only when BaseKwDevice.parseData accepts them. Any
        // other length is queued without parsing.
        // destroy may clear readRunnable on another thread, so it is read once.
        ReadRunnable readRunnable = this.readRunnable;
        // For example, a 24-byte payload is checked by BaseKwDevice.parseData and dropped after
        // logging if it returns false. A 16-byte payload skips parsing and is queued as it is.
        if (data.length == 20 || data.length == 24) {
            boolean parsed = BaseKwDevice.parseData(readObvabexData, data);
            LogUtils.v(TAG + "-------------------" + parsed);
            if (parsed) {
                if (readRunnable != null) {
                    readRunnable.addDataTasker(readObvabexData);
                } else {
                    LogUtils.v(TAG + "readRunnable = null " + parsed);
                }
            }
        } else {
            if (readRunnable != null) {
                readRunnable.addDataTasker(readObvabexData);
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        LogUtils.v(TAG + "onCharacteristicWrite status=" + status);
        if (gatt != null && gatt.getDevice() != null) {
            LogUtils.v(TAG + "onCharacteristicWrite name=" + gatt.getDevice().getName() + " macAddress=" + gatt.getDevice().getAddress());
        }
        // Both listeners are called for every write completion, failed ones included; they get the
        // status to check.
        if (kwBluetoothGattStatusListener != null) {
            kwBluetoothGattStatusListener.onGattWriteCommandSuccess(gatt, characteristic, status);
        }

        if (onWriteRunnableListener != null) {
            onWriteRunnableListener.onGattWriteCommandSuccess(gatt, characteristic, status);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        if (gatt != null && gatt.getDevice() != null) {
            LogUtils.v(TAG + "onCharacteristicRead name=" + gatt.getDevice().getName() + " macAddress=" + gatt.getDevice().getAddress());

        }

        // Every successful read signals the task listener, but only the software revision value is
        // passed on. Battery and firmware revision reads produce no further report here.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (gattCallbackTaskLisener != null) {
                gattCallbackTaskLisener.onCharacteristicReadSuccess();
            }

            if (UUID.fromString(GATT_UUID_CHAR_SOFTWARE_REVISION).equals(characteristic.getUuid())) {
                // Decodes the value as a string from offset 0.
                final String firmwareVersion = characteristic.getStringValue(0);
                LogUtils.v(TAG + "firmwareVersion=" + firmwareVersion);
                if (onDeviceEventListener != null) {
                    onDeviceEventListener.onDeviceSoftwareVersion(firmwareVersion, gatt.getDevice().getName(), gatt.getDevice().getAddress());
                }
            }
        }
    }

    /**
     * Kept here for software revision reports and also handed to the ReadRunnable; after destroy
     * it is only kept here.
     */
    public void registerOnDeviceEventListener(OnDeviceEventListener onDeviceEventListener) {
        this.onDeviceEventListener = onDeviceEventListener;
        if (readRunnable != null) {
            readRunnable.registerOnDeviceEventListener(onDeviceEventListener);
        }

    }

    /**
     * Not kept in this class, so after destroy the registration is dropped.
     */
    public void registerOnRemoteDeviceNotifyListener(OnRemoteDeviceNotifyListener onRemoteDeviceNotifyListener) {
        if (readRunnable != null) {
            readRunnable.registerOnRemoteDeviceNotifyListener(onRemoteDeviceNotifyListener);
        }
    }

    /**
     * Kept here for write completions and also handed to the ReadRunnable.
     */
    public void registerOnWriteRunnableListener(OnWriteRunnableListener onWriteRunnableListener) {
        this.onWriteRunnableListener = onWriteRunnableListener;
        if (readRunnable != null) {
            readRunnable.registerOnWriteRunnableListener(onWriteRunnableListener);
        }

    }

    /**
     * Null until registerKwBluetoothGattStatusListener is called and again after destroy; every
     * report checks it and is skipped while null.
     */
    private KwBluetoothGattStatusListener kwBluetoothGattStatusListener = null;


    public void registerKwBluetoothGattStatusListener(KwBluetoothGattStatusListener kwBluetoothGattStatusListener) {
        this.kwBluetoothGattStatusListener = kwBluetoothGattStatusListener;
    }


    /**
     * Created in the constructor and set to null by destroy, so each use checks it first.
     */
    private ReadRunnable readRunnable;


    @Override
    public void onDeviceGattConnectStatus(int status, BaseKwDevice device) {
        // BaseKwDevice pushes its connection state here. The value decides which of the
        // connection, discovery and descriptor callbacks are handled.
        deviceStatus = status;
    }


    /**
     * Reports come in connect order: connecting, discovering and discovered, then enabling notify
     * and found write characteristic in characteristic order, then connected. Write completions
     * and disconnects can come at any time.
     */
    public interface KwBluetoothGattStatusListener {
        void onGattConnecting(BluetoothGatt gatt);

        void onGattDiscoveringServices(BluetoothGatt gatt);

        void onGattDiscoveredServices(BluetoothGatt gatt);

        void onGattFindWriteCharacteristicSuccess(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void onGattEnablingNotify(BluetoothGatt gatt);

        void onGattConnected(BluetoothGatt gatt);

        void onGattWriteCommandSuccess(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onGattDisconnected(BluetoothGatt gatt);
    }
}
