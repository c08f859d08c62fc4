/*
 * Updates a BLE device's firmware over GATT. It loads an image whose 32-byte header gives the code
 * size, connects, finds the OTA service with its ctrl, data and notify characteristics, and turns
 * on notifications with a delayed descriptor write. Once that write succeeds it asks for an update
 * on ctrl. Each later write waits for a notify reply that parseData turns into the next step: a
 * start packet with the code size, data packets taken from offset 0x20, an end packet, then a
 * reset command. readBinFile must load the image before the device's first reply, and reset()
 * closes the link and clears the image and the transfer counters.
 */
package com.obvabex;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import com.obvabex.listener.OnKwDeviceOtaListener;
import com.obvabex.ota.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * One instance holds one link and one transfer; the GATT callbacks, the timer task and public
 * calls all read and write the same fields.
 */
public class DeviceOtaManager {

    /**
     * Static, so it applies to every instance; it is copied into packetSize by connect and by
     * reset.
     */
    public static boolean isBigData = true;//若为true，ota数据传输时采用48字节的大包数据

    //region 定义一些常量
    private final String TAG = "KwDeviceOtaManager ";
    /*OTA服务*/
    static final UUID uuid_service = UUID.fromString("00eeab00-0000-1000-8000-00805f9b34fb");
    /*OTA数据*/
    static final UUID uuid_characteristic_data = UUID.fromString("00eeab03-0000-1000-8000-00805f9b34fb");
    /*OTA命令，用于提交命令，反馈Ack*/
    static final UUID uuid_characteristic_ctrl = UUID.fromString("00eeab01-0000-1000-8000-00805f9b34fb");
    /*OTA通知，设备绑定通知*/
    static final UUID uuid_characteristic_notify = UUID.fromString("00eeab02-0000-1000-8000-00805f9b34fb");
    /*OTA通知开启描述命令*/
    static final UUID uuid_descriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    //控制包指令
    /**
     * 装置范型
     */
    static final byte DFU_RESPONSE_RCU_TYPE = 0x54;
    /**
     * 装置版本
     */
    static final byte DFU_RESPONSE_VERSION = 0x53;
    /**
     * 装置允许进行更新
     */
    static final byte DFU_RESPONSE_ALLOW_DFU = 0x50;
    /**
     * 欲写入双分割区之CRC值 读取为无异常
     */
    static final byte DFU_RESPONSE_SECTION_CRC_SUCCESS = 0x57;
    /**
     * 影像资料检查错误
     */
    static final byte DFU_RESPONSE_INFO_CHECK_ERR = 0x58;
    /**
     * 欲写入双分割区之CRC值 读取为有异常
     */
    static final byte DFU_RESPONSE_IMG_INCOMPLETE_ERR = 0x59;
    /**
     * 装置允许进行系统重设以进行更新
     */
    static final byte DFU_RESPONSE_ALLOW_SYSTEM_RESET = 0x55;
    /**
     * 成功
     */
    static final byte DFU_RESPONSE_RECEIVE_PACKET_SUCCESS = 0x60;

    /**
     * 失败
     */
    static final byte DFU_RESPONSE_RECEIVE_PACKET_ERR = 0x61;

    /**
     * Byte 0 of every device reply that is acted on; parseData ignores frames starting with
     * anything else, and matches the DFU_RESPONSE values above against byte 1.
     */
    static final byte APK_CTRL_TYPE_ACK = 0x5D;

    /**
     * 发送下次包数据
     */
    static final byte DFU_OPCODE_IMG_DATA = 0X06;

    /**
     * 控制包数据发送开始
     */
    static final byte DFU_OPCODE_IMG_START_PACKET = 0X07;

    /**
     * 控制包数据发送结束
     */
    static final byte DFU_OPCODE_IMG_END_PACKET = 0X08;

    /**
     * May be null; every call site checks before reporting progress, success or an error.
     */
    private OnKwDeviceOtaListener onDeviceOtaListener;

    //endregion


    /*蓝牙*/
    //region bluetooth related 蓝牙的变量
    /*gatt连接*/
    BluetoothGatt bluetoothGatt;

    /**
     * Written from the GATT callback thread; volatile so a read on another thread sees the latest
     * value.
     */
    volatile boolean flagConnected = false;

    /*服务里面的几个特征参数*/
    /*控制命令*/
    BluetoothGattCharacteristic ctrlChar;
    /*数据*/
    BluetoothGattCharacteristic dataChar;
    /*notify通知*/
    BluetoothGattCharacteristic notifyChar;
    /*通知需要的描述*/
    BluetoothGattDescriptor ctrlDescriptor;

    /**
     * 数据包的长度，如果使用大数据为 48byte，否则为 16byte
     */
    int packetSize = 48;
    /**
     * 发送的数据进度条
     */
    int sendDataIndex = 0;
    /**
     * 数据写入次数计数
     */
    int dataIndex = 0;
    /**
     * 数据写入计数的数据缓存，用来判断是否反馈丢包，如果上一次的计数和当前计数一样则是数据丢包，反之则成功了（防止错误统计）
     */
    int dataIndexCache = 0;

    /**
     * 已经发送的数据大小
     */
    int sendingDataLen = 0;
    /**
     * Highest percentage already reported, so the listener only hears rising values; reset() sets
     * it back to 0.
     */
    int lastProgress = 0;

    /**
     * 升级的文件的相关信息
     */
    FileInfo fileInfo;
    /**
     * 升级的文件的内容
     */
    byte[] fileBuf;


    /**
     * Filled in by connect and passed to every listener call; empty until then.
     */
    private String deviceName = "";
    private String deviceMacAddress = "";

//endregion


    /*文件升级控制标志*/
    //region File Operate 文件升级相关变量以及方法
    boolean isRequestOta;
    /**
     * Set when the first data packet goes out and cleared only by the reset-allowed reply, so only
     * a drop after that point reports a disconnect error.
     */
    private boolean isUpgrading = false;

    /**
     * Header of the image: the code size sits little-endian in bytes 28 to 31, and the raw bytes
     * are kept for the start packet.
     */
    class FileInfo {

        /*-code_size ,4bytes*/
        long codeSize;
        byte[] codeSizeRaw;

        FileInfo(byte[] buf) throws Exception {

            // Anything shorter cannot hold the size field at offsets 28 to 31.
            if (buf.length < 32) {
                throw new Exception("buf length is less than 32");
            }

            //原始数据
            codeSizeRaw = Arrays.copyOfRange(buf, 28, 32);
            // Little-endian: raw bytes 00 10 00 00 give 0x1000 = 4096, so readBinFile then needs a
            // 4128-byte file.
            codeSize = (0xff & codeSizeRaw[0]) + ((0xFF & codeSizeRaw[1]) << 8)
                    + ((0xFF & codeSizeRaw[2]) << 16) + ((0xFF & codeSizeRaw[3]) << 24);

        }

        @Override
        public String toString() {
            return "FileInfo{" +
                    ", codeSizeRaw=" + Arrays.toString(codeSizeRaw) +
                    ", codeSize=" + codeSize +
                    '}';
        }
    }

    //endregion


    //region 蓝牙回调接口
    /*蓝牙通信*/
    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        /*连接状态改变*/
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            LogUtils.v(TAG + "onConnectionStateChange() - status:" + status + " newState:" + newState);
            super.onConnectionStateChange(gatt, status, newState);
            // Any state other than connected, a failed connect included, is treated as a lost
            // link.
            if (BluetoothProfile.STATE_CONNECTED == newState) {
                flagConnected = true;
                // Discovery starts the chain that ends in the update request: services,
                // notifications, descriptor write, then the request.
                gatt.discoverServices();
            } else {
                flagConnected = false;
                if (isUpgrading && onDeviceOtaListener != null) {
                    onDeviceOtaListener.onDeviceOtaError(OnKwDeviceOtaListener.MXD_DEVICE_OTA_ERROR_DISCONNECTED, gatt.getDevice() != null ? gatt.getDevice().getName() : "", gatt.getDevice() != null ? gatt.getDevice().getAddress() : "");
                }
                // Closes the gatt and drops the image, so another update needs readBinFile and
                // connect again.
                reset();
            }
        }

        /*遍历服务状态*/
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            LogUtils.v(TAG + "   onServicesDiscovered");
            // Each failed lookup below returns before notifications are enabled, so the update
            // never starts on that link.
            BluetoothGattService service = gatt.getService(uuid_service);
            if (service == null) {
                LogUtils.v(TAG + "init failed : service null");
                if (onDeviceOtaListener != null) {
                    // Error codes: 2 means the OTA service is missing, 3 means the ctrl, data or notify
                    // characteristic is missing, 4 means the notification descriptor is missing.
                    onDeviceOtaListener.onDeviceOtaError(OnKwDeviceOtaListener.MXD_DEVICE_OTA_ERROR_SERVICE_NOT_FOUND, gatt.getDevice() != null ? gatt.getDevice().getName() : "", gatt.getDevice() != null ? gatt.getDevice().getAddress() : "");
                }
                return;
            }
            ctrlChar = service.getCharacteristic(uuid_characteristic_ctrl);
            dataChar = service.getCharacteristic(uuid_characteristic_data);
            notifyChar = service.getCharacteristic(uuid_characteristic_notify);

            if (ctrlChar == null || dataChar == null || notifyChar == null) {
                LogUtils.v(TAG + "init failed : char null");
                if (onDeviceOtaListener != null) {
                    onDeviceOtaListener.onDeviceOtaError(OnKwDeviceOtaListener.MXD_DEVICE_OTA_ERROR_CHARACTERISTIC_NOT_FOUND, gatt.getDevice() != null ? gatt.getDevice().getName() : "", gatt.getDevice() != null ? gatt.getDevice().getAddress() : "");
                }
                return;
            }
            // 0x2902 is the standard Client Characteristic Configuration descriptor, here taken
            // from the notify characteristic.
            ctrlDescriptor = notifyChar.getDescriptor(uuid_descriptor);
            if (ctrlDescriptor == null) {
                LogUtils.v(TAG + "init failed : ctrlDescriptor null");
                if (onDeviceOtaListener != null) {
                    onDeviceOtaListener.onDeviceOtaError(OnKwDeviceOtaListener.MXD_DEVICE_OTA_ERROR_DESCRIPTOR_NOT_FOUND, gatt.getDevice() != null ? gatt.getDevice().getName() : "", gatt.getDevice() != null ? gatt.getDevice().getAddress() : "");
                }
                return;
            }
            //开启通知
            enableNotify();

        }

        /*写入回调*/
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // The value read here is the frame just written; it is only logged.
            byte[] data = characteristic.getValue();
            if (data == null) {
                LogUtils.v(TAG + "onCharacteristicWrite get null");
                return;
            }
            LogUtils.b("onCharacteristicWrite = ", data);
        }


        /*数据进行改变*/
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] data = characteristic.getValue();
            LogUtils.v(TAG + "onCharacteristicChanged - raw:0x  " + DataOperate.bytesToHexString(data));
            // parseData needs at least the command and cmd bytes.
            if (data == null || data.length < 2) {
                LogUtils.v(TAG + "onCharacteristicChanged length wrong!");
                return;
            }
            //20字节全零的数据是无用信息，不解析
            int index = 0;
            // Only a 20-byte frame is checked; an all-zero frame of any other length still reaches
            // parseData.
            if (data.length == 20) {
                for (int i = 0; i < data.length; i++) {
                    byte b = data[i];
                    if (b != 0) {
                        break;
                    }
                    index++;
                }
            }
            if (index == data.length) {
                LogUtils.b("ReadObvabexData = ", data);
                return;
            }

            parseData(data);
        }

        /*描述的写入回调*/
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Only the write of the notify descriptor moves the setup on.
            if (descriptor.equals(ctrlDescriptor)) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    LogUtils.v(TAG + "onDescriptorWrite", "status:" + status);
                } else {
                    byte[] data = descriptor.getValue();
                    LogUtils.b(TAG + "onDescriptorWritestatus:" + status + "    ", data);
                    if (!Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, data)) {
                        LogUtils.v(TAG + "onDescriptorWrite value error");
                    } else {
                        // The request goes out only now, so the device's replies to it can arrive
                        // as notifications.
                        reuestqDongleOta();//请求升级
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {

                synchronized (DeviceOtaManager.this) {


                }
            } else {
                LogUtils.v(TAG + "onMtuChanged status error " + status);
            }
        }
    };


    public void registerOnKwDeviceOtaListener(OnKwDeviceOtaListener listener) {
        onDeviceOtaListener = listener;
    }


    public void connect(BluetoothDevice device, Context context) {
        // Set before connecting so a change of isBigData applies from the next transfer.
        packetSize = isBigData ? 48 : 16;
        if (device != null && context != null) {
            deviceMacAddress = device.getAddress();
            deviceName = device.getName();
            // On API 23 and up the LE transport is forced; autoConnect is false in both branches.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                bluetoothGatt = device.connectGatt(context, false,
                        bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                bluetoothGatt = device.connectGatt(context, false,
                        bluetoothGattCallback);
            }
        } else {
            LogUtils.v(TAG + "connect failed device is null");
        }
    }

    /**
     * Returns true only when the whole image is read and its length equals the header's code size
     * plus 32; the bytes go to fileBuf and the header to fileInfo.
     */
    public boolean readBinFile(Context context, String filePath) {

        InputStream fileInputStream = null;
        try {
            // A null or empty path loads the bundled asset OTA.bin; context is used only in that
            // case.
            if (filePath != null && filePath.length() > 0) {
                LogUtils.v("filePath not null");
                File file = new File(filePath);
                fileInputStream = new FileInputStream(file);
            } else {
                LogUtils.v("filePath null");
                fileInputStream = context.getAssets().open("OTA.bin");
            }
            if (fileInputStream == null) {
                LogUtils.v("ASSETS = bin null");
                if (onDeviceOtaListener != null) {
                    onDeviceOtaListener.onDeviceOtaError(OnKwDeviceOtaListener.MXD_DEVICE_OTA_ERROR_FILE_ERROR, deviceName, deviceMacAddress);
                }
                return false;
            }
            //检查文件长度
            int fileLength = fileInputStream.available();
            LogUtils.v("fileInputStream.available() = " + fileLength);
            if (fileLength < 16) {
                LogUtils.v("ASSETS = not OTA file");
                if (onDeviceOtaListener != null) {
                    onDeviceOtaListener.onDeviceOtaError(OnKwDeviceOtaListener.MXD_DEVICE_OTA_ERROR_FILE_ERROR, deviceName, deviceMacAddress);
                }
                fileInputStream.close();
                return false;
            }
            byte[] buf = new byte[fileLength];
            int realLength = fileInputStream.read(buf);
            if (realLength != fileLength) {
                LogUtils.v("ASSETS = read file error");
                if (onDeviceOtaListener != null) {
                    onDeviceOtaListener.onDeviceOtaError(OnKwDeviceOtaListener.MXD_DEVICE_OTA_ERROR_FILE_ERROR, deviceName, deviceMacAddress);
                }
                fileInputStream.close();
                return false;
            }
            try {
                fileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            //解析文件头信息
            FileInfo info;
            try {
                // copyOfRange pads a 16 to 31 byte file with zeros, so FileInfo does not throw;
                // the size check below still rejects it because codeSize + 32 is at least 32.
                info = fileInfo = new FileInfo(Arrays.copyOfRange(buf, 0, 32));
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.v("ASSETS = getVersion failed");
                if (onDeviceOtaListener != null) {
                    onDeviceOtaListener.onDeviceOtaError(OnKwDeviceOtaListener.MXD_DEVICE_OTA_ERROR_FILE_ERROR, deviceName, deviceMacAddress);
                }
                return false;
            }
            //判断文件长度是否与头信息一致
            if (info.codeSize + 32 != buf.length) {
                LogUtils.v("fileInfo.codeSize =" + fileInfo.codeSize + "   buf.length = " + buf.length + "    ASSETS = not OTA file");
                if (onDeviceOtaListener != null) {
                    onDeviceOtaListener.onDeviceOtaError(OnKwDeviceOtaListener.MXD_DEVICE_OTA_ERROR_FILE_ERROR, deviceName, deviceMacAddress);
                }
                fileInfo = null;
                return false;
            }
            fileBuf = buf;
            return true;

        } catch (Exception e) {
            // Open or read failures land here and return false without a listener call.
            LogUtils.v("ASSETS = readBinFile e=" + e);
            return false;
        }
    }
//endregion

    public void reset() {
        // Called on a lost link and on the device's final replies; it leaves notifyChar,
        // dataIndex, resendCount and isUpgrading as they are.
        LogUtils.v(TAG + "close gatt");
        if (null != bluetoothGatt) {
            LogUtils.v(TAG + "close gatt");
            // Closing releases the connection, so a new connect is needed afterwards.
            bluetoothGatt.close();
            bluetoothGatt = null;
        }


        dataChar = null;
        ctrlChar = null;
        ctrlDescriptor = null;

        fileInfo = null;//文件信息
        fileBuf = null;//文件数组

        synchronized (DeviceOtaManager.this) {
            packetSize = isBigData ? 48 : 16;
        }

        sendDataIndex = 0;//当前发送数据
        sendingDataLen = 0;//已经发送的数据
        lastProgress = 0;
        isLastData = false;
    }

    //region 读写特征值
    /*写入*/
    private boolean writeChar(BluetoothGattCharacteristic characteristic, byte[] data) {

        // The result is only whether the write was queued, not that the device received it;
        // callers just log a false result.
        if (null == bluetoothGatt) {
            return false;
        }
        if (!characteristic.setValue(data)) {
            return false;
        }
        return bluetoothGatt.writeCharacteristic(characteristic);
    }

    /*请求信息*/
    public void reuestqDongleOta() {
        // Cleared so the first type, version or allow reply starts the transfer once and later
        // ones are ignored.
        isRequestOta = false;
        byte[] data = new byte[20];
        // Control frames are 20 bytes: 0x5C, an opcode in byte 1, the rest zero unless filled
        // below.
        data[0] = 0x5C;
        data[1] = 0x01;
        LogUtils.b("reuestqDongleOta =", data);
        if (!writeChar(ctrlChar, data)) {
            LogUtils.v(TAG + "发送请求升级失败");
        } else {
            LogUtils.v(TAG + "发送请求升级成功");
        }
    }

    /*开始升级*/
    public void startDongleOta(long len) {
        byte[] data = new byte[20];
        data[0] = 0x5C;
        data[1] = DeviceOtaManager.DFU_OPCODE_IMG_START_PACKET;
        // Length little-endian in bytes 2 to 5: 4096 becomes 00 10 00 00. This frame goes on the
        // data characteristic.
        data[2] = (byte) (len);
        data[3] = (byte) (len >> 8);
        data[4] = (byte) (len >> 16);
        data[5] = (byte) (len >> 24);
        data[6] = 0;
        data[7] = 0;
        data[8] = 0;
        data[9] = 0;
        data[10] = 0;
        LogUtils.b("startDongleOta =", data);
        //写入开始的数据
        if (!writeChar(dataChar, data)) {
            LogUtils.v(TAG + "发送申请升级失败");
        } else {
            LogUtils.v(TAG + "发送申请升级成功");
        }
    }

    /*发送数据*/
    public void sendOtaData(byte[] buf, int count) {
        // Frame is packet plus a 4-byte header: 52 bytes with 48-byte packets, 20 with 16-byte
        // ones, less for a short last packet.
        byte[] data = new byte[buf.length + 4];
        data[0] = 0x5C;
        data[1] = DeviceOtaManager.DFU_OPCODE_IMG_DATA;//升级数据
        // Only the low 16 bits of count go out, little-endian: 300 becomes 0x2C, 0x01.
        data[2] = (byte) (count);
        data[3] = (byte) (count >> 8);
        System.arraycopy(buf, 0, data, 4, buf.length);
        LogUtils.b("升级数据 = ", data);
        if (!writeChar(dataChar, data)) {
            LogUtils.v(TAG + "sendSize false");
        } else {
            LogUtils.v(TAG + "sendSize true");
        }
    }

    /*发送数据结束*/
    public void otaFinish() {
        byte[] data = new byte[20];
        data[0] = 0x5C;
        data[1] = DeviceOtaManager.DFU_OPCODE_IMG_END_PACKET;
        // Sent once the last data packet is acknowledged; parseData handles the device's answer.
        if (!writeChar(dataChar, data)) {
            LogUtils.v(TAG + "sendSize false");
        }
    }

    //设置重启
    public void setDeviceReset() {
        byte[] data = new byte[20];
        data[0] = 0x5C;
        // Sent on ctrl after the 0x57 reply; a 0x55 reply then completes the update.
        data[1] = 0x05;
        LogUtils.b("setDeviceReset = ", data);
        if (!writeChar(ctrlChar, data)) {
            LogUtils.v(TAG + "setDeviceReset false");
        } else {
            LogUtils.v(TAG + "setDeviceReset true");
        }
    }

    /**
     * firstPack restarts at the code start; automatic means the previous packet was acknowledged
     * and the next one is due, otherwise the last full packet is resent.
     */
    private void sendData(boolean firstPack, boolean automatic) {

        if (fileBuf == null || dataChar == null || bluetoothGatt == null) {
            LogUtils.v("sendData false");
            return;
        }
        if (firstPack) {
            // Offsets 0 to 31 hold the header, which is never sent as data.
            sendDataIndex = 0x20;//需要从 0X20 开始
            dataIndex = 0;
            dataIndexCache = 0;
            sendingDataLen = 0;
        } else {
            // A non-first call before any first packet has nothing to continue from.
            if (sendDataIndex < 0x20) {
                return;
            }
            // Past the end, a success ack sends the end packet. An error reply resends a last full
            // packet below and sends nothing after a short one.
            if (sendDataIndex >= fileBuf.length && (automatic || isLastData)) {
                if (automatic) {
                    otaFinish();
                }
                return;
            }
        }

        if (!automatic) {
            //重发刚发送失败的整包，每包超过重发次数则停止
            if (dataIndexCache == dataIndex) {
                resendCount++;
            }
            // A packet is resent at most 20 times: the 21st error reply in a row makes the count
            // 21 and stops.
            if (resendCount > 20) {
                return;
            }
            // The last full packet sent ends at sendDataIndex, and its counter was dataIndex
            // before the increment.
            byte[] buf = Arrays.copyOfRange(fileBuf, sendDataIndex - packetSize, sendDataIndex);
            sendOtaData(buf, dataIndex - 1);
        } else {
            // After every full data packet dataIndexCache and dataIndex hold the same value, so
            // each later error reply counts toward resendCount. A short last packet leaves
            // dataIndexCache one ahead. Each packet that goes out starts its own count of resends.
            dataIndexCache++;
            resendCount = 0;
            isUpgrading = true;
            //读取下一包数据(控制包\数据包)，发送下一包
            int remainingLength = fileBuf.length - sendDataIndex;

            //剩余数据分不同的情况处理
            if (remainingLength > packetSize) {//大于包最大值，直接发送
                byte[] buf = Arrays.copyOfRange(fileBuf, sendDataIndex, sendDataIndex + packetSize);
                sendDataIndex += packetSize;
                sendOtaData(buf, dataIndex);
                dataIndex++;
            } else if (remainingLength == packetSize) {
                byte[] buf = Arrays.copyOfRange(fileBuf, sendDataIndex, sendDataIndex + packetSize);
                // An exact fit leaves isLastData false, so the next success reply reaches sendData
                // past the end and sends the end packet there.
                sendDataIndex = fileBuf.length;
                sendOtaData(buf, dataIndex);
                dataIndex++;
            } else {
                LogUtils.v(TAG + "last pack buf :" + packetSize + " avi:" + remainingLength + " index:"
                        + sendDataIndex + " file:" + fileBuf.length);
                //最后一包数据
                byte[] buf = Arrays.copyOfRange(fileBuf, sendDataIndex, sendDataIndex + remainingLength);
                LogUtils.v(TAG + "last pack real len :" + buf.length);
                LogUtils.b(TAG + "last pack real len :" + buf.length + "   =", buf);
                sendDataIndex = fileBuf.length;
                // dataIndex is not incremented for this packet; its success reply sends the end
                // packet directly from parseData.
                isLastData = true;
                sendOtaData(buf, dataIndex);
            }
        }
    }


    /**
     * Marks that a short final packet went out; reset() clears it.
     */
    boolean isLastData = false;
    //endregion

    private void enableNotify() {

        // Needs the gatt, notify characteristic and descriptor found during service discovery.
        if (null == bluetoothGatt) {
            return;
        }

        if (notifyChar == null || ctrlDescriptor == null) {
            return;
        }

        enableNotify(notifyChar, ctrlDescriptor);
    }


    private void enableNotify(BluetoothGattCharacteristic characteristic,
                              BluetoothGattDescriptor descriptor) {
        if (null == bluetoothGatt) {
            return;
        }

        // This only enables delivery on the phone; the descriptor write scheduled below tells the
        // device to send notifications.
        if (!bluetoothGatt.setCharacteristicNotification(characteristic, true)) {
            LogUtils.v(TAG + "setCharacteristicNotification() return false");
            return;
        }
        // The value is set now so onDescriptorWrite can compare it with ENABLE_NOTIFICATION_VALUE.
        if (!descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            LogUtils.v(TAG + "descriptor.setValue() return false");
            return;
        }

        startTimer(descriptor);
    }

    public void startTimer(final BluetoothGattDescriptor descriptor) {
        // Cancelling first leaves at most one pending descriptor write.
        cancelTimer();

        if (null == timer)
            timer = new Timer();

        //延时500ms写入描述
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Cancelling inside the task ends the timer thread after this single write.
                // bluetoothGatt is read when the task runs, 500 ms after scheduling; a link that
                // dropped meanwhile has been reset to null.
                cancelTimer();
                BluetoothGatt gatt = bluetoothGatt;
                if (gatt == null) {
                    return;
                }
                if (!gatt.writeDescriptor(descriptor)) {
                    LogUtils.v(TAG + "gatt.writeDescriptor() return false");
                } else {
                    LogUtils.v(TAG + "gatt.writeDescriptor() return true");
                }
            }
        }, 500);
    }

    private void cancelTimer() {
        // A cancelled Timer cannot schedule again, so it is dropped and startTimer creates a new
        // one.
        LogUtils.v(TAG + "cancelTimer");
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Created by startTimer and released by cancelTimer, also from inside its own task.
     */
    private Timer timer = null;

    public void parseData(byte[] data) {
        // Frames are at least 2 bytes here, as onCharacteristicChanged checks; byte 2 is optional
        // and defaults to 0.
        byte command = data[0];
        byte cmd = data[1];
        byte subCommand = 0;
        if (data.length > 2) {
            subCommand = data[2];
        }

        if (command == APK_CTRL_TYPE_ACK) {
            switch (cmd) {
                case DFU_RESPONSE_RCU_TYPE:
                case DFU_RESPONSE_VERSION:
                case DFU_RESPONSE_ALLOW_DFU:
                    if (!isRequestOta) {
                        isRequestOta = true;
                        LogUtils.b("申请升级 = ", data);
                        // fileInfo must come from a successful readBinFile, since the start packet
                        // carries its raw size.
                        startDongleOta(byteArrayToInt(fileInfo.codeSizeRaw));
                    }
                    break;
                case DFU_RESPONSE_SECTION_CRC_SUCCESS:
                    LogUtils.b("onOTAFinish 57 = ", data);
                    // The image section checked correctly, so the device is told to reset into it.
                    setDeviceReset();
                    break;
                case DFU_RESPONSE_INFO_CHECK_ERR:
                    // Both image errors end the session through reset().
                    reset();
                    LogUtils.v("onOTAFinish", "CRC错误");
                    break;
                case DFU_RESPONSE_IMG_INCOMPLETE_ERR:
                    reset();
                    LogUtils.v("onOTAFinish", "文件index、长度错误");
                    break;
                case DFU_RESPONSE_ALLOW_SYSTEM_RESET:
                    // Cleared before reset() so the link it closes is not reported as a disconnect
                    // error.
                    isUpgrading = false;
                    LogUtils.v("升级完成 RESET");
                    if (onDeviceOtaListener != null) {
                        onDeviceOtaListener.onDeviceOtaSuccess(deviceName, deviceMacAddress);
                    }
                    reset();
                    break;

                case DFU_RESPONSE_RECEIVE_PACKET_SUCCESS:
                    // Byte 2 echoes the opcode acknowledged: the start packet leads to the first
                    // data packet, a data packet to progress and the next packet.
                    if (subCommand == DFU_OPCODE_IMG_START_PACKET) {
                        LogUtils.v("发送第一包数据");
                        sendData(true, true);
                    } else if (subCommand == DFU_OPCODE_IMG_DATA) {
                        //计算百分比
                        int progress = (int) ((float) (sendDataIndex - 0x20) / (fileBuf.length - 0x20) * 100);
                        LogUtils.v("sendingDataLen = " + (sendDataIndex - 0x20) + "  fileBuf.length=" + fileBuf.length);
                        LogUtils.v("progress = " + progress + "  lastProgress=" + lastProgress);
                        if (progress > lastProgress) {
                            lastProgress = progress;
                            if (onDeviceOtaListener != null) {
                                onDeviceOtaListener.onDeviceOtaProgressChange(progress, deviceName, deviceMacAddress);
                            }
                            LogUtils.v("progress = " + progress);
                        }
                        if (isLastData) {
                            LogUtils.v("数据发送完，关闭升级");
                            otaFinish();
                        } else {
                            LogUtils.v("发送数据成功，发送下一包");
                            sendData(false, true);
                        }
                    }
                    break;
                case DFU_RESPONSE_RECEIVE_PACKET_ERR:
                    //当前包数据写入失败，重发
                    LogUtils.v("发送数据失败，重发");
                    // The device rejected the packet just sent; sendData resends it, within the
                    // resend limit.
                    sendData(false, false);
                    break;
            }
        }
    }

    /**
     * Error replies for the packet in flight; each newly sent packet resets it.
     */
    int resendCount = 0;


    /**
     * Little-endian like FileInfo: {0x00, 0x10, 0x00, 0x00} gives 4096. Needs at least 4 bytes; a
     * set top bit gives a negative int, which startDongleOta writes back as the same 4 bytes.
     */
    public int byteArrayToInt(byte[] b) {
        int i = 0;
        for (int offset = 0; offset < 4; offset++) {
            int shift = offset * 8;
            i += (b[offset] & 0x000000FF) << shift;
        }
        return i;
    }
}
