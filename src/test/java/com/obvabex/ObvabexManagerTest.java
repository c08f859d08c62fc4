/*
 * Drives ObvabexManager, the OTA engine for callers, against the simulated remote. register adds
 * first twice and second once, so every test also checks that a repeated registration is heard
 * only once. A valid image must reach the remote byte for byte, with success and progress 100
 * reported once per listener. Images whose header size or length is wrong are refused with error 7
 * to each listener, while a missing file is refused with no event at all. stopUpgrade right after
 * startUpgrade must close every link before any code is sent.
 */
package com.obvabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;

import com.obvabex.listener.OnKwDeviceOtaListener;
import com.obvabex.ota.MainActivityUpgradeTest;
import com.obvabex.remote.RemoteControl;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 13: the OTA engine for callers. */
@RunWith(RobolectricTestRunner.class)
public class ObvabexManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final RemoteControl remote = new RemoteControl(app);
    /**
     * A singleton shared by every test, which is why tearDown destroys it and resets
     * DeviceOtaManager.isBigData.
     */
    private final ObvabexManager manager = ObvabexManager.getInstance();
    private final Listener first = new Listener();
    private final Listener second = new Listener();

    /**
     * Records each callback as a string, so order and counts can be compared with a list.
     */
    static class Listener implements OnKwDeviceOtaListener {
        final List<String> events = new CopyOnWriteArrayList<>();

        public void onDeviceOtaError(int error, String deviceType, String deviceName) {
            events.add("error " + error);
        }

        public void onDeviceOtaProgressChange(int progress, String deviceType, String deviceName) {
            events.add("progress " + progress);
        }

        public void onDeviceOtaFileReceiveSuccess(String deviceType, String deviceName) {
            events.add("received");
        }

        public void onDeviceOtaSuccess(String deviceType, String deviceName) {
            events.add("success");
        }
    }

    @After
    public void tearDown() {
        manager.destroy();
        // Put back to true after each test, since this static field outlives the manager.
        DeviceOtaManager.isBigData = true;
    }

    private void register() {
        manager.registerOnMxdDeviceOtaListener(first);
        manager.registerOnMxdDeviceOtaListener(second);
        // first is registered a second time; the assertions still expect it to hear each event
        // once.
        manager.registerOnMxdDeviceOtaListener(first);
    }

    @Test
    public void everyListenerHearsTheProgressAndTheSuccessOnce() throws IOException {
        register();
        byte[] code = MainActivityUpgradeTest.code(500);
        // The header's size field matches the 500 code bytes, so this image is valid.
        File image = MainActivityUpgradeTest.image(folder.getRoot(), code.length, code);
        assertTrue(manager.prepareUpgrade(app, image.getPath()));
        // With setSize(false) the largest packet the remote receives must be 16 bytes.
        manager.setSize(false);
        manager.startUpgrade(remote.getDevice(), app);

        // Waits on second, registered last, then checks both listeners.
        assertTrue(RemoteControl.waitFor(() -> second.events.contains("success"), 20000));
        for (Listener listener : new Listener[]{first, second}) {
            assertEquals(1, listener.events.stream().filter("success"::equals).count());
            assertTrue(listener.events.contains("progress 100"));
        }
        assertArrayEquals(code, remote.image());
        assertEquals(16, remote.largestPacket());
    }

    @Test
    public void prepareUpgradeRefusesWhatIsNoImage() throws IOException {
        register();
        // The header claims 501 bytes but only 500 code bytes follow.
        File wrongSize = MainActivityUpgradeTest.image(folder.getRoot(), 501, MainActivityUpgradeTest.code(500));
        // 15 bytes, shorter than the 32-byte header.
        File tooShort = folder.newFile("short.bin");
        try (FileOutputStream out = new FileOutputStream(tooShort)) {
            out.write(new byte[15]);
        }
        assertFalse(manager.prepareUpgrade(app, wrongSize.getPath()));
        assertFalse(manager.prepareUpgrade(app, tooShort.getPath()));
        // Each listener hears error 7 once per refused file, and first not twice despite its
        // repeated registration.
        assertEquals(List.of("error 7", "error 7"), first.events);
        assertEquals(List.of("error 7", "error 7"), second.events);

        // A file that does not exist is refused too, but no listener hears an error: first keeps
        // its two events.
        assertFalse(manager.prepareUpgrade(app, new File(folder.getRoot(), "missing.bin").getPath()));
        assertEquals(2, first.events.size());
    }

    @Test
    public void stopUpgradeClosesTheLinkBeforeAnythingIsSent() throws IOException {
        register();
        byte[] code = MainActivityUpgradeTest.code(500);
        assertTrue(manager.prepareUpgrade(app, MainActivityUpgradeTest.image(folder.getRoot(), code.length, code).getPath()));
        manager.startUpgrade(remote.getDevice(), app);
        // Called at once, before the link could be set up or any code sent.
        manager.stopUpgrade();

        // A 1.5 s pause so that any late callbacks would be recorded before the checks.
        RemoteControl.waitFor(() -> false, 1500);
        for (BluetoothGatt gatt : shadowOf(remote.getDevice()).getBluetoothGatts()) {
            assertTrue(shadowOf(gatt).isClosed());
        }
        // The remote holds no code and no listener heard anything, not even an error.
        assertEquals(0, remote.image().length);
        assertEquals(List.of(), first.events);
    }
}
