/*
 * Checks how KwBleUtil reads the ObvabexBLE.conf JSON from one of its paths. writeConfig and
 * removeConfig are also used by other tests, which call removeConfig afterwards so no config file
 * or debug setting carries into the next test. The case here reads vid and pid as hex text, a name
 * list matched without regard to case or surrounding spaces, limit name and debug, the last two
 * also given as quoted strings.
 */
package com.obvabex.gattsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvabex.gattsdk.gatt.utils.KwBleUtil;
import com.obvabex.gattsdk.utils.LogUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Job 12: the device-name config ObvabexBLE.conf. */
@RunWith(RobolectricTestRunner.class)
public class KwBleUtilTest {
    private static final File CONFIG = new File("/data/local/tmp/ObvabexBLE.conf");
    /**
     * Folders writeConfig created, outermost first, so removeConfig can delete them innermost
     * first once each is empty.
     */
    private static final List<File> made = new ArrayList<>();

    /** Writes the config at one of KwBleUtil's paths, making the folders it lacks. */
    static void writeConfig(String json) throws IOException {
        // Walks up from the config's folder, putting each missing folder at the front of made, and
        // stops at the first that exists.
        for (File dir = CONFIG.getParentFile(); dir != null && !dir.exists(); dir = dir.getParentFile()) {
            made.add(0, dir);
        }
        CONFIG.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(CONFIG)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Removes the config and the folders writeConfig made. */
    static void removeConfig() {
        CONFIG.delete();
        for (int i = made.size() - 1; i >= 0; i--) {
            made.get(i).delete();
        }
        made.clear();
        // A config with debug false turns logging off for the whole process, so it is turned back
        // on here.
        LogUtils.setDebugMode(true);
    }

    @After
    public void tearDown() {
        removeConfig();
    }

    @Test
    public void theConfigSetsIdsNamesLimitAndDebug() throws IOException {
        KwBleUtil defaults = new KwBleUtil();
        // With no config file, limit name is off and TV-Remote is not a known name.
        defaults.readFunctionConfig();
        assertFalse(defaults.isLimitDeviceName());
        assertFalse(defaults.isKwBLEDevice("TV-Remote"));

        // vid 5E and pid 0a are read as hex, 0x5E and 0x0A; the key other must be ignored.
        writeConfig("{\"vid\":\"5E\",\"pid\":\"0a\",\"deviceName\":[\"TV-Remote\"],\"limit name\":true,"
                + "\"other\":[1,2],\"debug\":false}");
        KwBleUtil util = new KwBleUtil();
        util.readFunctionConfig();
        assertEquals(0x5E, util.getVid());
        assertEquals(0x0A, util.getPid());
        // Matching ignores case and surrounding spaces, and RC-100 stays known beside the listed
        // name.
        assertTrue(util.isKwBLEDevice(" tv-remote "));
        assertTrue(util.isKwBLEDevice("RC-100"));
        assertTrue(util.isLimitDeviceName());
        ShadowLog.clear();
        LogUtils.v("not logged");
        assertTrue(ShadowLog.getLogsForTag("Obvabex").isEmpty());

        writeConfig("{\"limit name\":\"true\",\"debug\":\"false\"}");
        // Logging is switched back on first, so the check below proves that the quoted debug value
        // turned it off again.
        LogUtils.setDebugMode(true);
        KwBleUtil quoted = new KwBleUtil();
        quoted.readFunctionConfig();
        assertTrue(quoted.isLimitDeviceName());
        ShadowLog.clear();
        LogUtils.v("not logged");
        assertTrue(ShadowLog.getLogsForTag("Obvabex").isEmpty());
    }
}
