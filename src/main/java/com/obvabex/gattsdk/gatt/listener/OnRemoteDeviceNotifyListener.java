/*
 * Callbacks for the two handshake replies; BaseKwDevice answers a successful onNotifyConnect with
 * notifyRsp and treats onNotifyRsp as connected.
 */
package com.obvabex.gattsdk.gatt.listener;

public interface OnRemoteDeviceNotifyListener {

    /**
     * 是否有设备连接
     */
    void onNotifyConnect(String remoteDeviceName,String macAddress,boolean  isSuccess);


    /**
     * 设备响应回调
     */
    void onNotifyRsp(String name, String macAddress);


}
