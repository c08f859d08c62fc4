package com.obvabex.gattsdk.utils;

import android.util.Log;

import com.obvabex.DataOperate;

/**
 * Debug log of the SDK over android.util.Log. Byte arrays are shown as hex. The "debug" key of
 * ObvabexBLE.conf switches it on or off.
 */
public class LogUtils {
    private static final String TAG = "Obvabex";
    private static boolean isDebug = true;

    public static void setDebugMode(boolean debug) {
        isDebug = debug;
    }

    public static void v(String msg) {
        v(TAG, msg);
    }

    public static void v(String tag, String msg) {
        if (isDebug) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void i(String msg) {
        if (isDebug) {
            Log.i(TAG, String.valueOf(msg));
        }
    }

    public static void b(byte[] data) {
        b("", data);
    }

    public static void b(String msg, byte[] data) {
        if (isDebug) {
            Log.v(TAG, msg + DataOperate.bytesToHexString(data));
        }
    }
}
