/*
 * Checks that the SDK's device objects survive a round trip through an Android Parcel. A
 * KwBluetoothDevice reported at status 5 must come back with its name, address and status. A
 * KwDevice built from a name and address and rebuilt from a Parcel must still connect on its own
 * and reach status 5.
 */
package com.obvabex.gattsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.obvabex.gattsdk.gatt.KwBluetoothDevice;
import com.obvabex.gattsdk.gatt.KwDevice;
import com.obvabex.gattsdk.manager.KwManager;
import com.obvabex.remote.RemoteControl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 15: a KwBluetoothDevice through a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class KwBluetoothDeviceParcelTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final RemoteControl remote = new RemoteControl(app);
    private final KwManager manager = KwManager.getInstance(app);
    /**
     * Set by the status listener and polled by waitFor, hence volatile.
     */
    private volatile KwBluetoothDevice connected;

    @After
    public void tearDown() {
        manager.destroy();
    }

    @Test
    public void aConnectedDeviceKeepsNameMacAndStatus() {
        manager.registerRemoteDeviceConnectStatusListener((status, device) -> {
            if (status == 5) {
                connected = device;
            }
        });
        // The device is taken from the first status-5 report, so the parcelled object is a
        // connected one.
        manager.requestGattConnect(remote.getDevice());
        assertTrue(RemoteControl.waitFor(() -> connected != null, 10000));

        Parcel parcel = Parcel.obtain();
        connected.writeToParcel(parcel, 0);
        // The read position goes back to the start before the object is rebuilt.
        parcel.setDataPosition(0);
        KwBluetoothDevice copy = KwBluetoothDevice.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("RC-100", copy.getRemoteDeviceName());
        assertEquals(RemoteControl.ADDRESS, copy.getMacAddress());
        assertEquals(5, copy.getDeviceStatus());
    }

    @Test
    public void aKwDeviceFromAParcelConnects() {
        Parcel parcel = Parcel.obtain();
        new KwDevice("RC-100", RemoteControl.ADDRESS).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        KwDevice copy = KwDevice.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        copy.registerRemoteDeviceConnectStatusListener((status, device) -> statuses.add(status));
        // A null event listener must be accepted, and the connect below must still go ahead.
        copy.registerOnDeviceEventListener(null);
        assertTrue(copy.requestConnectGatt(app, remote.getDevice()));
        assertTrue(RemoteControl.waitFor(() -> statuses.contains(5), 10000));
        // The copy was connected by itself rather than through KwManager, so the test closes it
        // directly.
        copy.closeGatt();
    }
}
