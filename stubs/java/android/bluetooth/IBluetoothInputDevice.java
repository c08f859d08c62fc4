/*
 * Stand-in for Android's hidden system interface android.bluetooth.IBluetoothInputDevice (the HID
 * host service), which KwGattManager and KwBleScanner bind below API 28. The SDK's android.jar had
 * it; android-all 35 no longer does. Only the members the SDK calls.
 */
package android.bluetooth;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IBluetoothInputDevice {

    int getConnectionState(BluetoothDevice device) throws RemoteException;

    abstract class Stub {
        private static final String DESCRIPTOR = "android.bluetooth.IBluetoothInputDevice";

        /**
         * The binder's local interface, or null when it has none (or is null).
         */
        public static IBluetoothInputDevice asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return (local instanceof IBluetoothInputDevice) ? (IBluetoothInputDevice) local : null;
        }
    }
}
