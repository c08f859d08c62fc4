/*
 * Checks KwManager's GATT connections to the simulated remote: connecting, status reports, device
 * events and the ways a link ends. The status listener keeps every status in order and the device
 * handed out at status 5, which the tests treat as the link being ready; device events become
 * strings such as "battery 3000 80". One test walks a link from connect through software version,
 * battery, version and activity events to a disconnect that closes every link. Others cover
 * closing a pending connection, a link the remote ends, the SDK service found at FF00, and
 * unregistered listeners that must hear nothing.
 */
package com.obvabex.gattsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothGatt;

import com.obvabex.gattsdk.gatt.KwBluetoothDevice;
import com.obvabex.gattsdk.gatt.listener.OnDeviceEventListener;
import com.obvabex.gattsdk.gatt.listener.OnDeviceGattConnectStatusListener;
import com.obvabex.gattsdk.manager.KwManager;
import com.obvabex.remote.RemoteControl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 10: KwManager's connections, status and device events. */
@RunWith(RobolectricTestRunner.class)
public class KwManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final RemoteControl remote = new RemoteControl(app);
    /**
     * A shared singleton, destroyed in tearDown so no link or listener carries into the next test.
     */
    private final KwManager manager = KwManager.getInstance(app);
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private volatile KwBluetoothDevice connected;
    private volatile byte[] version;

    /**
     * Status 5 is the report that carries the device object the tests then use.
     */
    private final OnDeviceGattConnectStatusListener statusListener = (status, device) -> {
        statuses.add(status);
        if (status == 5) {
            connected = device;
        }
    };

    private final OnDeviceEventListener eventListener = new OnDeviceEventListener() {
        @Override
        public void onDeviceVersion(byte[] bytes, String deviceName, String macAddress) {
            version = bytes;
            events.add("version " + deviceName + " " + macAddress);
        }

        @Override
        public void onDeviceSoftwareVersion(String revision, String macAddress, String deviceName) {
            events.add("software " + revision);
        }

        @Override
        public void onBattery(int battery, int voltage, boolean state, String deviceName, String macAddress) {
            events.add("battery " + battery + " " + voltage);
        }

        @Override
        public void onDeviceActivity(int activity, String deviceName, String macAddress) {
            events.add("activity " + activity);
        }
    };

    @After
    public void tearDown() {
        manager.destroy();
    }

    /**
     * Asserts the request is accepted, then waits up to 10 s for status 5.
     */
    private void connect() {
        assertTrue(manager.requestGattConnect(remote.getDevice()));
        assertTrue(RemoteControl.waitFor(() -> statuses.contains(5), 10000));
    }

    private boolean event(String event) {
        return RemoteControl.waitFor(() -> events.contains(event), 10000);
    }

    @Test
    public void connectsReportsEventsAndDisconnects() {
        manager.registerRemoteDeviceConnectStatusListener(statusListener);
        manager.registerOnDeviceEventListener(eventListener);
        connect();
        // The first status reported is 1.
        assertEquals(1, (int) statuses.get(0));
        assertEquals(RemoteControl.ADDRESS, connected.getMacAddress());
        assertEquals("RC-100", connected.getRemoteDeviceName());

        // The software revision arrives with no request, while battery and version are asked for
        // below.
        assertTrue(event("software RC-100 V1.2"));
        connected.getBatteryInfo();
        // The callback gets battery 3000 and voltage 80, in that order.
        assertTrue(event("battery 3000 80"));
        connected.getDeviceVersion();
        assertTrue(event("version RC-100 " + RemoteControl.ADDRESS));
        // All 16 version bytes are compared.
        assertArrayEquals(new byte[]{1, 2, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x11}, version);
        // The remote sends an activity report, which must arrive as activity 32.
        remote.reportActivity();
        assertTrue(event("activity 32"));

        manager.disconnectDevice(remote.getDevice());
        assertTrue(RemoteControl.waitFor(() -> statuses.get(statuses.size() - 1) == 0, 5000));
        // Every link the device ever had must be closed, not just the last.
        for (BluetoothGatt gatt : shadowOf(remote.getDevice()).getBluetoothGatts()) {
            assertTrue(shadowOf(gatt).isClosed());
        }
    }

    /**
     * True once every GATT object of the remote is closed, polled for up to 5 s.
     */
    private boolean allLinksClosed() {
        return RemoteControl.waitFor(() -> shadowOf(remote.getDevice()).getBluetoothGatts().stream()
                .allMatch(gatt -> shadowOf(gatt).isClosed()), 5000);
    }

    @Test
    public void aPendingConnectionThatIsClosedAndALinkThatEndsNormallyAreReportedAndReleased() {
        manager.registerRemoteDeviceConnectStatusListener(statusListener);
        assertTrue(manager.requestGattConnect(remote.getDevice()));
        // The last status is read at once below, so closeAllDevices must report 0 before it
        // returns.
        manager.closeAllDevices();
        // the link may get as far as connected (2) first, never to ready (5)
        assertEquals(0, (int) statuses.get(statuses.size() - 1));
        assertFalse(statuses.contains(5));
        assertTrue(allLinksClosed());

        // The same remote connects again after the closed attempt; statuses still holds no 5, so
        // connect waits for the new one.
        connect();
        // The remote ends its links normally, which must also report 0 and close every link.
        remote.endLinks(0);
        assertTrue(RemoteControl.waitFor(() -> statuses.get(statuses.size() - 1) == 0, 5000));
        assertTrue(allLinksClosed());
    }

    @Test
    public void aRemoteWithTheSdkServiceAtFf00Connects() {
        // The remote offers the SDK service at FF00; connecting must still reach status 5.
        remote.sdkServiceAtFf00();
        manager.registerRemoteDeviceConnectStatusListener(statusListener);
        connect();
    }

    @Test
    public void closeAllDevicesReportsTheDisconnectAndUnregisteredListenersHearNothing() {
        manager.registerRemoteDeviceConnectStatusListener(statusListener);
        manager.registerOnDeviceEventListener(eventListener);
        connect();
        manager.closeAllDevices();
        assertTrue(RemoteControl.waitFor(() -> statuses.get(statuses.size() - 1) == 0, 5000));

        // With both listeners removed, a new connection may record no status and no event.
        manager.unregisterRemoteDeviceConnectStatusListener(statusListener);
        manager.unregisterOnDeviceEventListener(eventListener);
        statuses.clear();
        events.clear();
        assertTrue(manager.requestGattConnect(remote.getDevice()));
        // A 2.5 s pause in which any report to a still-registered listener would be recorded.
        RemoteControl.waitFor(() -> false, 2500);
        assertEquals(List.of(), statuses);
        assertEquals(List.of(), events);
    }
}
