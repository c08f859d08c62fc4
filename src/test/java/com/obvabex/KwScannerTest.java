/*
 * Checks the app's KwScanner and the SDK's com.obvabex.gattsdk.scan.KwScanner against a simulated
 * remote under Robolectric. Both scanners' listeners add to one found list, so each test counts
 * devices across the scans in the order it runs them. An LE scan of either scanner must report the
 * advertising remote, and a classic discovery of each must pass a dual-mode device. Stopping a
 * scan twice must report its end once and leave the status SCANNED, and a Bluetooth-on broadcast
 * must not start it again. Scan type 3 must be refused by both.
 */
package com.obvabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.obvabex.gattsdk.scan.listener.OnBleScannerListener;
import com.obvabex.remote.RemoteControl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 9: the SDK's two scanners. */
@RunWith(RobolectricTestRunner.class)
public class KwScannerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A thread-safe list, because waitFor polls its size while the listeners add to it.
     */
    private final List<BluetoothDevice> found = new CopyOnWriteArrayList<>();
    /**
     * Counts onBleDiscoveryFinished calls of the app scanner only; the SDK scanner's listener
     * ignores that callback.
     */
    private int finished;
    private RemoteControl remote;
    private KwScanner scanner;
    private com.obvabex.gattsdk.scan.KwScanner sdkScanner;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        remote = new RemoteControl(app);
        scanner = new KwScanner(app);
        scanner.registerOnBleScannerListener(new com.obvabex.OnBleScannerListener() {
            @Override
            public void onBleDeviceFound(BluetoothDevice device) {
                found.add(device);
            }

            @Override
            public void onBleDiscoveryFinished() {
                finished++;
            }
        });
        sdkScanner = new com.obvabex.gattsdk.scan.KwScanner(app);
        sdkScanner.registerOnBleScannerListener(new OnBleScannerListener() {
            @Override
            public void onBleDeviceFound(BluetoothDevice device) {
                found.add(device);
            }

            @Override
            public void onBleDiscoveryFinished() {
            }
        });
    }

    @Test
    public void anLeScanOfEitherScannerFindsTheRemote() {
        // The scan is started before the remote advertises, then the test waits up to 5 s for the
        // first device.
        assertTrue(scanner.startDisconvery(KwScanner.GATT_SCAN_TYPE));
        remote.advertise();
        assertTrue(RemoteControl.waitFor(() -> found.size() == 1, 5000));
        // The first scanner is destroyed before the second starts, so the second advertisement can
        // bring found to 2 only through the SDK scanner.
        scanner.destroy();

        assertTrue(sdkScanner.startDisconvery(com.obvabex.gattsdk.scan.KwScanner.GATT_SCAN_TYPE));
        remote.advertise();
        assertTrue(RemoteControl.waitFor(() -> found.size() == 2, 5000));
        sdkScanner.destroy();
        assertEquals(remote.getDevice(), found.get(0));
        assertEquals(remote.getDevice(), found.get(1));
    }

    @Test
    public void aClassicDiscoveryPassesOnlyClassicAndDualModeDevices() {
        // A device whose name and type are set on its shadow; DEVICE_TYPE_DUAL makes it both
        // classic and LE.
        BluetoothDevice dual = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(dual).setName("RC-200");
        shadowOf(dual).setType(BluetoothDevice.DEVICE_TYPE_DUAL);
        // Round 0 uses the app scanner and round 1 the SDK scanner; each round starts
        // SPP_SCAN_TYPE discovery, lets the remote answer, sends the dual device by ACTION_FOUND,
        // pauses 100 ms and destroys that scanner.
        for (int i = 0; i < 2; i++) {
            boolean started = i == 0 ? scanner.startDisconvery(KwScanner.SPP_SCAN_TYPE)
                    : sdkScanner.startDisconvery(com.obvabex.gattsdk.scan.KwScanner.SPP_SCAN_TYPE);
            assertTrue(started);
            remote.answerDiscovery();
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, dual));
            // waitFor on a condition that is never true is a plain 100 ms pause for the broadcast
            // to be handled.
            RemoteControl.waitFor(() -> false, 100);
            if (i == 0) {
                scanner.destroy();
            } else {
                sdkScanner.destroy();
            }
        }
        // One entry per round, both the dual device, so nothing reported by answerDiscovery
        // reached either listener.
        assertEquals(List.of(dual, dual), found);
    }

    @Test
    public void theEndOfAScanIsReportedOnceAndBluetoothTurningOnDoesNotRestartIt() {
        assertTrue(scanner.startDisconvery(KwScanner.GATT_SCAN_TYPE));
        // The second stopScan must not report the end again, so finished stays 1.
        scanner.stopScan();
        scanner.stopScan();
        assertEquals(1, finished);
        assertEquals(KwScanner.SCANNED, scanner.getScanStatus());

        // Bluetooth turning on after the scan ended must leave the LE scanner with no registered
        // callbacks.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        RemoteControl.waitFor(() -> false, 100);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void anUnknownScanTypeIsRefused() {
        // 3 is not a scan type either scanner accepts, so both return false instead of starting.
        assertFalse(scanner.startDisconvery(3));
        assertFalse(sdkScanner.startDisconvery(3));
    }
}
