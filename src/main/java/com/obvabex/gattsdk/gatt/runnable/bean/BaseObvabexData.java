/*
 * Holds one raw byte payload together with the address and name of the device it belongs to. It
 * also defines the int codes for device events, from INIT (0) through 0x0027. The read and write
 * subclasses extend it with their own state. The payload, address and name are set once in the
 * constructor and only read afterwards.
 */
package com.obvabex.gattsdk.gatt.runnable.bean;

public class BaseObvabexData {


    /**
     * Zero value that sits before the first real event code.
     */
    public static final int INIT = 0x0000;

    /**
     * The event codes run without gaps from 0x0001 to 0x0027, 39 values in all. A new code must
     * not reuse an existing value.
     */
    public static final int TYPE_EVENT_GET_DEVICE_VERSION = 0X0001; //获取设备版本信息
    public static final int TYPE_EVENT_GET_DEVICE_BATTERY_INFO = 0X0002;//获取设备电池信息
    public static final int TYPE_EVENT_NOTIFY_RESPONSE = 0X0003;//回复消息指令拓展
    public static final int TYPE_EVENT_NOTIFY_CONNECT = 0X0004;
    public static final int TYPE_EVENT_ADUIO_DATA = 0X0005;
    public static final int TYPE_EVENT_RECOVERY_REMOTE_DEVICE = 0X0006;
    public static final int TYPE_EVENT_SENSOR_DATA = 0X0007;

    public static final int TYPE_EVENT_SET_LED_PARAM = 0X0008;
    public static final int TYPE_EVENT_GET_LED_PARAM = 0X0009;
    public static final int TYPE_EVENT_SET_WORK_PARAM = 0X000A;
    public static final int TYPE_EVENT_GET_WORK_PARAM = 0X000B;
    public static final int TYPE_EVENT_SET_NFC_PARAM = 0X000C;
    public static final int TYPE_EVENT_GET_NFC_PARAM = 0X000D;
    public static final int TYPE_EVENT_SET_SENSOR_TIME_PARAM = 0X000E;
    public static final int TYPE_EVENT_GET_SENSOR_TIME_PARAM = 0X000F;
    public static final int TYPE_EVENT_SET_SENSOR_DATA_LEN_PARAM = 0X0010;
    public static final int TYPE_EVENT_GET_SENSOR_DATA_LEN_PARAM = 0X0011;
    public static final int TYPE_EVENT_SET_SENSOR_PARAM = 0X0012;
    public static final int TYPE_EVENT_GET_DEVICE_TIME = 0X0013;
    public static final int TYPE_EVENT_SET_DEVICE_TIME = 0X0014;
    public static final int TYPE_EVENT_SENSOR_BIG_DATA = 0X0015;
    public static final int TYPE_EVENT_FLASH_SENSOR_DATA_SIZE = 0X0016;
    public static final int TYPE_EVENT_FLASH_SENSOR_START_TRANSFER = 0X0017;
    public static final int TYPE_EVENT_FLASH_SENSOR_END_TRANSFER = 0X0018;
    public static final int TYPE_EVENT_FLASH_SENSOR_CLEAR_DATA = 0X0019;
    public static final int TYPE_EVENT_CONTROL_OPEN_SENSOR_DATA = 0X001A;
    public static final int TYPE_EVENT_CONTROL_CLOSE_SENSOR_DATA = 0X001B;
    public static final int TYPE_EVENT_CONTROL_SINGLE_TEST_DATA = 0X001C;
    public static final int TYPE_EVENT_CONTROL_SENSOR_SLEEP_DATA = 0X001D;
    public static final int TYPE_EVENT_SET_WORK_SENSOR_PARAM = 0X001E;
    public static final int TYPE_EVENT_GET_WORK_SENSOR_PARAM = 0X001F;
    public static final int TYPE_EVENT_SET_DEVICE_ACTIVITY = 0X0020;
    //部分校准相关的命令
    public static final int TYPE_EVENT_SET_DEVICE_TIMEDIF = 0X0021;
    public static final int TYPE_EVENT_SET_DEVICE_ACK_CALIBRATION = 0X0022;
    public static final int TYPE_EVENT_SET_DEVICE_CALIBRATION = 0X0023;
    public static final int TYPE_EVENT_GET_PART_FLASH = 0X0024;
    public static final int TYPE_EVENT_GET_DEVICE_ACK_CALIBRATION = 0X0025;
    public static final int TYPE_EVENT_CLEAN_DEVICE_ACK_CALIBRATION = 0X0026;
    public static final int TYPE_EVENT_CLEAN_OPEN_ACK_VIBRATE = 0X0027;


    /**
     * The caller's array is stored as the same reference, so later changes to it by the caller
     * show through getData.
     */
    private byte [] data;
    /**
     * The empty-string defaults hold only until the constructor runs. Passing null for name or
     * address replaces them with null.
     */
    private String name = "";
    private String macAddress = "";
    /**
     * The field is private, and neither the constructor nor any shown method writes it, so getType
     * returns -1.
     */
    private int  type = -1;

    /**
     * The argument order is data, then address, then name. The subclasses pass their arguments
     * straight through in this order.
     */
    public BaseObvabexData(byte[] data, String macAddress, String name) {
        this.data = data;
        this.macAddress = macAddress;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public byte[] getData() {
        return data;
    }

    public int getType() {
        return type;
    }
}
