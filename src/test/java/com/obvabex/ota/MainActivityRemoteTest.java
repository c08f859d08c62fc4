/*
 * Drives the main screen against the simulated remote with launch, scanAndTap, list, text and
 * statusIs from ScreenTestBase. A scan must list the remote once even when it advertises twice.
 * Tapping it must stop the scan, show it connecting and then connected, with its version bytes and
 * battery. A low battery, a refused notify connect and a remote that goes away each show their own
 * text, and the back key must close every link, drop the HID receiver and finish the activity.
 */
package com.obvabex.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.obvabex.remote.RemoteControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

/** Jobs 2, 3, 4 and 8: scan, connect, device info and the back key, on the screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityRemoteTest extends ScreenTestBase {

    /**
     * The LE scan callbacks still registered; empty means no scan is running.
     */
    private Set<ScanCallback> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks();
    }

    @Test
    public void scanListsEachRemoteOnce() {
        launch();
        activity.findViewById(R.id.btn_start).performClick();
        remote.advertise();
        remote.advertise();
        // A pause for both advertisements to be handled before the list is counted.
        RemoteControl.waitFor(() -> false, 200);

        assertEquals(1, list().getAdapter().getCount());
        TextView name = list().getAdapter().getView(0, null, list()).findViewById(R.id.tv_device_name);
        assertEquals("RC-100", name.getText().toString());
    }

    @Test
    public void tappingARemoteConnectsAndShowsItsBatteryAndVersion() {
        launch();
        scanAndTap();
        RemoteControl.waitFor(() -> false, 100);
        // Just after the tap the status shows connecting, the list is cleared and the scan has
        // stopped.
        assertEquals("RC-100，连接中", text(R.id.tv_device_status));
        assertEquals(0, list().getAdapter().getCount());
        assertTrue(scans().isEmpty());

        assertTrue(statusIs("RC-100,连接"));
        assertTrue(RemoteControl.waitFor(() -> !text(R.id.tv_deviceversion_info).isEmpty(), 10000));
        // Each version byte is shown as a space and two hex digits.
        assertEquals(" 01 02 00 07 00 00 00 00 00 00 00 00 00 00 00 11", text(R.id.tv_deviceversion_info));
        assertTrue(RemoteControl.waitFor(() -> !text(R.id.tv_battery_info).isEmpty(), 10000));
        assertEquals(" battery=80 percentage=3000", text(R.id.tv_battery_info));
    }

    @Test
    public void aLowBatteryIsShownAsTooLow() {
        // The remote reports 2400 and 5, which the screen must show as too low instead of numbers.
        remote.battery(2400, 5);
        launch();
        scanAndTap();
        assertTrue(RemoteControl.waitFor(() -> text(R.id.tv_battery_info).equals("电量过低"), 10000));
    }

    @Test
    public void aRemoteThatRefusesNotifyConnectIsAnException() {
        remote.refuseNotifyConnect();
        launch();
        scanAndTap();
        assertTrue(statusIs("RC-100,异常"));
    }

    @Test
    public void aRemoteThatGoesAwayIsDisconnected() {
        launch();
        scanAndTap();
        assertTrue(statusIs("RC-100,连接"));
        remote.goAway();
        assertTrue(statusIs("RC-100,断开"));
    }

    @Test
    public void theBackKeyClosesTheConnectionsAndFinishes() {
        launch();
        scanAndTap();
        assertTrue(statusIs("RC-100,连接"));

        // onKeyDown returns false for the back key, yet the activity finishes, every link is
        // closed and no receiver for the HID connection-state action remains.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
        for (BluetoothGatt gatt : shadowOf(remote.getDevice()).getBluetoothGatts()) {
            assertTrue(shadowOf(gatt).isClosed());
        }
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(RemoteControl.HID_CONNECTION_STATE_CHANGED)));
    }
}
