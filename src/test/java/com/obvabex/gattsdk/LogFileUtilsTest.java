/*
 * Checks the SDK's log file: lines written come back joined by CRLF, and after many lines only a
 * tail no longer than LogVariateUtils' size is read back, ending with the last line written.
 */
package com.obvabex.gattsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvabex.gattsdk.utils.LogFileUtils;
import com.obvabex.gattsdk.utils.LogVariateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 14: the SDK's log file. */
@RunWith(RobolectricTestRunner.class)
public class LogFileUtilsTest {

    @Test
    public void linesWrittenComeBackCutToTheTail() {
        // getPath with the application is called before any line is written.
        LogFileUtils.getPath(RuntimeEnvironment.getApplication());
        LogFileUtils.writeLogFile("first line");
        LogFileUtils.writeLogFile("second line");
        assertEquals("first line\r\nsecond line", LogFileUtils.readLogText());

        // 300 lines of about 103 characters each, some 31000 in all, exceed the 20 KiB tail, so
        // the first lines must drop out.
        String line = "0123456789".repeat(10);
        for (int i = 0; i < 300; i++) {
            LogFileUtils.writeLogFile(line + i);
        }
        String tail = LogFileUtils.readLogText();
        assertTrue(tail.length() <= LogVariateUtils.getInstance().getFileSize());
        assertTrue(tail.endsWith(line + 299));
        assertFalse(tail.contains("first line"));
    }
}
