/*
 * Runs a Bluetooth device search for one caller, on top of a KwBleScanner that the constructor
 * creates. The `event` forwarder passes the inner scanner's results to this class's own listener
 * methods. startDisconvery translates this class's type numbers into the inner scanner's numbers
 * and marks the scan as running. scanStatus lets only the first end-of-scan report after each
 * start reach the registered listener.
 */
package com.obvabex;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.obvabex.gattsdk.gatt.KwBleScanner;

/**
 * 蓝牙扫描搜索
 */
public class KwScanner implements OnBleScannerListener{
    /**
     * Values held in scanStatus. It starts at SCANNED, so an end report that arrives before any
     * start is not forwarded.
     */
    public static final int SCANNED=2;
    public static final int SCANNING=1;

    /**
     * This class's own numbering. startDisconvery swaps it for the inner scanner, where 1 is
     * classic and 2 is low energy.
     */
    public static final int GATT_SCAN_TYPE=1;
    public static final int SPP_SCAN_TYPE=2;

    private final String TAG="ObvabexScanner ";
    private KwBleScanner mKwBleScanner = null;
    private OnBleScannerListener onKwBleScannerListener;
    private int scanStatus=SCANNED;
    private int scanType=SPP_SCAN_TYPE;


    /**
     * This forwarder hands the scanner's events to the overridden methods below, which check for
     * null and report the end of a scan once.
     */
    public KwBleScanner.OnKwBleScannerListener event=new KwBleScanner.OnKwBleScannerListener() {
        @Override
        public void onBleDeviceFound(BluetoothDevice device) {
            KwScanner.this.onBleDeviceFound(device);
        }

        @Override
        public void onBleDiscoveryFinished() {
            KwScanner.this.onBleDiscoveryFinished();
        }
    };

    /**
     * The forwarder is registered before any scan can start. Until registerOnBleScannerListener is
     * called, found and finished events are dropped.
     */
    public KwScanner(Context context) {
        mKwBleScanner = new KwBleScanner(context);
        /** 注册蓝牙扫描监听 */
        mKwBleScanner.registerOnKwBleScannerListener(event);
    }

    public void registerOnBleScannerListener(OnBleScannerListener onKwBleScannerListener)
    {
        this.onKwBleScannerListener=onKwBleScannerListener;
    }
    /**
     * 释放KehwinBleScanner
     */
    public void destroy() {
        // The caller's listener is cleared first, so no event reaches it while the inner scanner
        // stops.
        onKwBleScannerListener=null;
        mKwBleScanner.destroy();
    }

    public int getScanType()
    {
        return scanType;
    }

    public int getScanStatus()
    {
        return scanStatus;
    }
    /**
     * 开始扫描设备
     * type:1-低功耗蓝牙，2-经典蓝牙
     */
    public boolean startDisconvery(int type) {
        // Type and status are stored before the switch.
        this.scanType=type;
        this.scanStatus=SCANNING;
        switch (type)
        {
            case GATT_SCAN_TYPE:
                // 低功耗蓝牙扫描
                return mKwBleScanner.startDisconvery(2);
            case SPP_SCAN_TYPE:
                // 经典蓝牙搜索
                return mKwBleScanner.startDisconvery(1);
            default:
                return  false;
        }
    }

    /**
     * 停止扫描设备
     */
    public void stopScan() {
        mKwBleScanner.stopScan();
    }


    /**
     * 发现设备
     *
     * @param device
     */
    @Override
    public void onBleDeviceFound(BluetoothDevice device)
    {
        if (onKwBleScannerListener != null) {
            onKwBleScannerListener.onBleDeviceFound(device);
        }
    }

    @Override
    public void onBleDiscoveryFinished() {
        // The inner scanner can report the end of one scan several times: from stopScan, from the
        // system's discovery-finished broadcast and from a scan failure. Only the first report
        // after a start passes, and it also flips the status back to SCANNED.
        if (this.scanStatus!=SCANNED) {
            this.scanStatus=SCANNED;
            if (onKwBleScannerListener != null) {
                onKwBleScannerListener.onBleDiscoveryFinished();
            }
        }
    }
}
