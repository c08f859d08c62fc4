/*
 * Checks that KwManager connects an HID remote by itself when the input profile's connection-state
 * broadcast reports it, with no connect call from the test. A connected broadcast must lead to
 * status 5, and a disconnected one to status 0 with every link closed. When the config sets limit
 * name, a device whose name is not known gets no GATT link while the known remote still connects.
 */
package com.obvabex.gattsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.obvabex.gattsdk.gatt.KwBluetoothDevice;
import com.obvabex.gattsdk.manager.KwManager;
import com.obvabex.remote.RemoteControl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 11: HID remotes connect by themselves when the system's input profile reports them. */
@RunWith(RobolectricTestRunner.class)
public class HidAutoConnectTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final RemoteControl remote = new RemoteControl(app);
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private KwManager manager;

    @After
    public void tearDown() {
        // KwManager is shared, so it is destroyed, and any config file removed, after each test.
        manager.destroy();
        KwBleUtilTest.removeConfig();
    }

    private void start() {
        manager = KwManager.getInstance(app);
        // Records every status in order; the tests look for 5, and for 0 as the last entry.
        manager.registerRemoteDeviceConnectStatusListener((status, device) -> statuses.add(status));
    }

    @Test
    public void theConnectedBroadcastConnectsAndTheDisconnectedOneReportsZeroAndCloses() {
        start();
        remote.hidConnectionState(BluetoothProfile.STATE_CONNECTED);
        // No requestGattConnect here: the broadcast alone must bring the remote to 5.
        assertTrue(RemoteControl.waitFor(() -> statuses.contains(5), 10000));

        remote.hidConnectionState(BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(RemoteControl.waitFor(() -> statuses.get(statuses.size() - 1) == 0, 5000));
        for (BluetoothGatt gatt : shadowOf(remote.getDevice()).getBluetoothGatts()) {
            assertTrue(shadowOf(gatt).isClosed());
        }
    }

    @Test
    public void withLimitNameOnlyListedNamesConnect() throws IOException {
        // Only limit name is set, so the default names apply, which per KwBleUtilTest exclude
        // TV-Remote and include RC-100.
        KwBleUtilTest.writeConfig("{\"limit name\":true}");
        start();
        BluetoothDevice unlisted = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(unlisted).setName("TV-Remote");
        shadowOf(unlisted).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // The unknown device is reported connected first, then the known remote.
        app.sendBroadcast(new Intent(RemoteControl.HID_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, unlisted));
        remote.hidConnectionState(BluetoothProfile.STATE_CONNECTED);

        assertTrue(RemoteControl.waitFor(() -> statuses.contains(5), 10000));
        // The unknown device never got a GATT link.
        assertTrue(shadowOf(unlisted).getBluetoothGatts().isEmpty());
    }
}
