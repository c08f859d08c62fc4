/*
 * Writes log lines to one file per process under the app's external files directory and reads back
 * the end of that file. The file name is fixed once when the class loads. getPath must run with a
 * Context before any write so that the directory points at a FoxLog folder. writeLogFile creates
 * that folder when needed and appends under a shared lock, and readLogText returns at most a set
 * number of trailing characters.
 */
package com.obvabex.gattsdk.utils;

import android.content.Context;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFileUtils {
    private static Object obj = new Object();
    private static String fileName = "";
    private static String filePath = "";
    public static long sendTime = 0;

    static {
        // Timestamp down to the millisecond, so each class load starts a new log file.
        fileName = "" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".log";
    }

    public static void getPath(Context context) {
        filePath = context.getExternalFilesDir(null) + "/FoxLog/";
    }

    public static void writeLogFile(String msg) {
        synchronized (obj) {
            try {
                createFile();
                FileWriter fw = null;
                // 创建或打开文件
                File file = new File(filePath + fileName);
                if (file.exists()) {
                    fw = new FileWriter(file, true);
                } else {
                    fw = new FileWriter(file, false);
                }
                // 写入文件
                fw.write(String.format("%s", msg));
                fw.write('\r');
                fw.write('\n');
                fw.flush();
                fw.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static String readLogText() {
        FileReader fileReader = null;
        String logText = "";
        try {
            File file = new File(filePath + fileName);
            if (!file.exists()) {
                return logText;
            }
            long readSize = LogVariateUtils.getInstance().getFileSize();
            long fileLength = file.length();
            fileReader = new FileReader(file);
            // For example, a file of length 1000 with a read size of 300 skips 700 and reads 300,
            // while a file of length 200 skips 0 and reads all 200.
            long skipSize = Math.max(0, fileLength - readSize);
            long skip = fileReader.skip(skipSize);
            char[] buffer = new char[(int) Math.min(fileLength, readSize)];
            skip = fileReader.read(buffer);
            // trim also drops the trailing NUL chars left when read fills less than the whole
            // buffer.
            logText = new String(buffer).trim();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return logText;
    }

    public static void createFile() {
        File fileDirectory = new File(filePath);
        if (!fileDirectory.exists()) {
            // mkdir creates only the last folder, so the external files directory itself must
            // already exist.
            fileDirectory.mkdir();
        }
    }

}
