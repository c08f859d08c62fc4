package com.obvabex.gattsdk.utils;

/**
 * Settings of the log file: how much of its tail LogFileUtils.readLogText reads back.
 */
public class LogVariateUtils {
    private static LogVariateUtils instance = null;
    /**
     * Characters read back from the end of the log file.
     */
    private long fileSize = 20 * 1024;

    public static synchronized LogVariateUtils getInstance() {
        if (instance == null) {
            instance = new LogVariateUtils();
        }
        return instance;
    }

    public long getFileSize() {
        return fileSize;
    }
}
