/*
 * Callback contract for OTA upgrade events, each reported with the device's name and MAC address:
 * errors, progress, receipt of the upgrade file and completion. KwOtaManager posts the first
 * constant as a process state, and the other constants are error codes.
 */
package com.obvabex.listener;

/**
 * 设备OTA升级回调接口
 */
public interface OnKwDeviceOtaListener {
     int MXD_DEVICE_OTA_FILE_RECEIVE_SUCCESS = 1;                   //1.接收升级包文件成功
     int MXD_DEVICE_OTA_ERROR_DISCONNECTED = 1;                      //升级过程中设备发生断开
     int MXD_DEVICE_OTA_ERROR_SERVICE_NOT_FOUND = 2;                 //在搜索到的服务中没有找到该服务
     int MXD_DEVICE_OTA_ERROR_CHARACTERISTIC_NOT_FOUND = 3;          //在服务列表中寻找特征的时候出现该错误
     int MXD_DEVICE_OTA_ERROR_DESCRIPTOR_NOT_FOUND = 4;              //写OTA特征descriptor的时候出现该错误
     int MXD_DEVICE_OTA_ERROR_CRC_ERROR = 5;                         //CRC错误
     int MXD_DEVICE_OTA_ERROR_TRANSFER_ERROR = 6;                    //传输错误
     int MXD_DEVICE_OTA_ERROR_FILE_ERROR = 7;
     int MXD_DEVICE_OTA_ERROR_CAN_NOT_OTA = 8;
     int MXD_DEVICE_OTA_ERROR_SEND_VERSION_TIME_OUT = 9;
     int MXD_DEVICE_OTA_ERROR_SEND_CRC_TIME_OUT = 10;

    /**
     * KwOtaManager forwards errorCode unchanged to OnOtaUpgardeListener.onError.
     */
    void onDeviceOtaError(int errorCode, String deviceName, String macAddress);

    /**
     * KwOtaManager passes progress unchanged to onProgressChanged.
     */
    void onDeviceOtaProgressChange(int progress, String deviceName, String macAddress);

    void onDeviceOtaFileReceiveSuccess(String deviceName, String macAddress);

    void onDeviceOtaSuccess(String deviceName, String macAddress);
}
