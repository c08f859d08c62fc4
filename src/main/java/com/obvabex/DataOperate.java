package com.obvabex;

/**
 * Conversions of the raw frames exchanged with the device.
 */
public class DataOperate {

    /**
     * Two upper-case hex digits per byte, no separator; null gives "".
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }
}
