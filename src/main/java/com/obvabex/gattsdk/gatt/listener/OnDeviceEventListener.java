/*
 * Callbacks carrying decoded device replies: hardware and software version, battery level, voltage
 * and a state flag, and an activity code, each tagged with the device's name and MAC address.
 */
package com.obvabex.gattsdk.gatt.listener;

/**
 * 封装设备返回值的信息
 */

public interface OnDeviceEventListener {

    /**
     * 获得设备的版本信息
     */
    void onDeviceVersion(
            byte[] version, String deviceName, String macAddress
    );

    void onDeviceSoftwareVersion(String version, String deviceName, String macAddress);


    /**
     * 设备电量信息
     */
    void onBattery(int battery, int voltage, boolean state, String deviceName, String macAddress);


    /**
     * 设备行为
     */
    void onDeviceActivity(int activity, String deviceName, String macAddress);


}
