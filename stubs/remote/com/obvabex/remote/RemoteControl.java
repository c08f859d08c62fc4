/*
 * Stand-in for the BLE remote control, a device that is not rebuilt: a plain stand-in on
 * Robolectric's Bluetooth shadows that lets the app and the SDK run end to end. It is one LE remote
 * named "RC-100" that advertises to running scans, accepts every GATT connection and answers the
 * SDK frames of stubs/native/obvabexGatt.c and the OTA commands of DeviceOtaManager.
 *
 * Every callback reaches the app on the remote's own single thread, in order, a moment after the
 * call that caused it, as a real Bluetooth stack does (the shadows would call back inside the call).
 * The ATT MTU is per link: writes longer than MTU - 3 bytes are cut, as on air. Image packets are
 * taken in counter order only; any other packet gets the packet-error reply.
 */
package com.obvabex.remote;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

public class RemoteControl {
    public static final String NAME = "RC-100";
    public static final String ADDRESS = "5D:01:AA:BB:CC:01";
    public static final String HID_CONNECTION_STATE_CHANGED = "android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED";

    static final UUID SDK_SERVICE = uuid16(0x1920);
    static final UUID SDK_NOTIFY = uuid16(0x2b00);
    static final UUID SDK_WRITE = uuid16(0x2b01);
    static final UUID BATTERY_SERVICE = uuid16(0x180F);
    static final UUID BATTERY_LEVEL = uuid16(0x2A19);
    static final UUID INFO_SERVICE = uuid16(0x180A);
    static final UUID SOFTWARE_REVISION = uuid16(0x2A28);
    static final UUID OTA_SERVICE = UUID.fromString("00eeab00-0000-1000-8000-00805f9b34fb");
    static final UUID OTA_CTRL = UUID.fromString("00eeab01-0000-1000-8000-00805f9b34fb");
    static final UUID OTA_NOTIFY = UUID.fromString("00eeab02-0000-1000-8000-00805f9b34fb");
    static final UUID OTA_DATA = UUID.fromString("00eeab03-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = uuid16(0x2902);

    /** The parts a remote offers; each can be left out. */
    public enum Part { SDK_SERVICE, BATTERY_SERVICE, INFO_SERVICE, OTA_SERVICE, OTA_NOTIFY }

    private final Context context;
    private final BluetoothDevice device;
    private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "remote-control");
        thread.setDaemon(true);
        return thread;
    });
    private final Set<Part> parts = new HashSet<>(Arrays.asList(Part.values()));
    private final List<BluetoothGatt> links = new ArrayList<>();
    private boolean acceptNotifyConnect = true;
    private UUID sdkService = SDK_SERVICE;
    private UUID sdkNotify = SDK_NOTIFY;
    private UUID sdkWrite = SDK_WRITE;
    private boolean losesEachPacketOnce;
    private boolean dropNextLinkAfterDiscovery;
    private final Set<Integer> lostPackets = new HashSet<>();
    private int expectedPacket;
    private int millivolts = 3000;
    private int percent = 80;
    private byte[] version = {0x01, 0x02, 0x00, 0x07, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x11};
    private String softwareRevision = "RC-100 V1.2";
    private int mtu = 23;
    private long imageLength;
    private int largestPacket;
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();

    /** Switches the phone's Bluetooth on and brings the remote in range of it. */
    public RemoteControl(Context context) {
        this.context = context;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public RemoteControl without(Part part) {
        parts.remove(part);
        return this;
    }

    /** The SDK service is offered as FF00, with notify FF05 and write FF04, as some remotes have it. */
    public RemoteControl sdkServiceAtFf00() {
        sdkService = uuid16(0xFF00);
        sdkNotify = uuid16(0xFF05);
        sdkWrite = uuid16(0xFF04);
        return this;
    }

    public RemoteControl refuseNotifyConnect() {
        acceptNotifyConnect = false;
        return this;
    }

    /** A poor link: the first time each image packet arrives, the remote answers a packet error. */
    public RemoteControl losesEachPacketOnce() {
        losesEachPacketOnce = true;
        return this;
    }

    /** The next link that discovers the services drops right after, before the app writes to it. */
    public synchronized RemoteControl dropNextLinkAfterDiscovery() {
        dropNextLinkAfterDiscovery = true;
        return this;
    }

    public RemoteControl battery(int millivolts, int percent) {
        this.millivolts = millivolts;
        this.percent = percent;
        return this;
    }

    /** The firmware image received over the air, without the 32-byte header. */
    public synchronized byte[] image() {
        return image.toByteArray();
    }

    /** The largest image packet of the last upgrade, in bytes. */
    public synchronized int largestPacket() {
        return largestPacket;
    }

    /** Hands the remote to every LE scan that is running, on the main thread. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<ScanCallback> scans = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
        // The result has no scan record, so getScanRecord() gives null, and a fixed RSSI of -50; a
        // result from a real advertisement carries the advertised data parsed into a ScanRecord.
        ScanResult result = new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos());
        Handler main = new Handler(Looper.getMainLooper());
        for (ScanCallback scan : new ArrayList<>(scans)) {
            main.post(() -> scan.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
        }
    }

    /** Answers a classic discovery that is running. */
    public void answerDiscovery() {
        if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            // Only EXTRA_DEVICE is put in, whereas Android's ACTION_FOUND always also carries
            // EXTRA_CLASS and often EXTRA_NAME and EXTRA_RSSI, so a receiver that reads those
            // finds them absent here.
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
    }

    /** The system's HID host broadcast for this remote, as Android sends it. */
    public void hidConnectionState(int state) {
        // Only EXTRA_STATE and EXTRA_DEVICE are set; Android's HID host broadcast also carries
        // EXTRA_PREVIOUS_STATE, which a receiver will not find in this intent.
        context.sendBroadcast(new Intent(HID_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /** The remote goes away: its links drop, then the HID host reports it disconnected. */
    public void goAway() {
        // 19: the remote terminated the connection
        endLinks(19);
        hidConnectionState(BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Every link drops with this status; 0 is a link that ended normally. */
    public void endLinks(int status) {
        for (BluetoothGatt gatt : openLinks()) {
            BluetoothGattCallback app = ((Link) shadowOf(gatt).getGattCallback()).app;
            deliver(gatt, () -> app.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED));
        }
        synchronized (this) {
            links.clear();
        }
    }

    /** The remote reports activity (a key pressed) on its SDK links. */
    public void reportActivity() {
        byte[] frame = new byte[20];
        frame[0] = 0x5D;
        frame[1] = 0x20;
        for (BluetoothGatt gatt : openLinks()) {
            ((Link) shadowOf(gatt).getGattCallback()).notify(sdkService, sdkNotify, frame);
        }
    }

    private synchronized List<BluetoothGatt> openLinks() {
        return new ArrayList<>(links);
    }

    /** Runs the main looper until the condition holds; false when the time runs out first. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        Link link = new Link(gatt, shadow.getGattCallback());
        for (BluetoothGattService service : services()) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadow.allowCharacteristicNotification(c);
                }
            }
        }
        shadow.setGattCallback(link);
        synchronized (this) {
            links.add(gatt);
        }
        shadow.notifyConnection(ADDRESS);
    }

    private List<BluetoothGattService> services() {
        List<BluetoothGattService> services = new ArrayList<>();
        if (parts.contains(Part.SDK_SERVICE)) {
            services.add(service(sdkService, notifying(sdkNotify), writable(sdkWrite)));
        }
        if (parts.contains(Part.BATTERY_SERVICE)) {
            services.add(service(BATTERY_SERVICE, readable(BATTERY_LEVEL, new byte[]{(byte) percent})));
        }
        if (parts.contains(Part.INFO_SERVICE)) {
            services.add(service(INFO_SERVICE, readable(SOFTWARE_REVISION, softwareRevision.getBytes())));
        }
        if (parts.contains(Part.OTA_SERVICE)) {
            services.add(parts.contains(Part.OTA_NOTIFY)
                    ? service(OTA_SERVICE, writable(OTA_CTRL), notifying(OTA_NOTIFY), writable(OTA_DATA))
                    : service(OTA_SERVICE, writable(OTA_CTRL), writable(OTA_DATA)));
        }
        return services;
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) {
            service.addCharacteristic(c);
        }
        return service;
    }

    private static BluetoothGattCharacteristic notifying(UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    private static BluetoothGattCharacteristic writable(UUID uuid) {
        return new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    private static BluetoothGattCharacteristic readable(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value);
        return c;
    }

    private void deliver(BluetoothGatt gatt, Runnable callback) {
        air.schedule(() -> {
            if (shadowOf(gatt).isClosed()) {
                return;
            }
            try {
                callback.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }, 2, TimeUnit.MILLISECONDS);
    }

    /** The remote's end of one GATT connection: the shadows call it inside the app's calls. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;
        private final Set<UUID> notifying = new HashSet<>();

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            deliver(gatt, () -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            deliver(gatt, () -> app.onServicesDiscovered(g, status));
            synchronized (RemoteControl.this) {
                if (!dropNextLinkAfterDiscovery) {
                    return;
                }
                dropNextLinkAfterDiscovery = false;
                links.remove(gatt);
            }
            deliver(gatt, () -> app.onConnectionStateChange(g, 19, BluetoothProfile.STATE_DISCONNECTED));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            synchronized (notifying) {
                if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor.getValue())) {
                    notifying.add(descriptor.getCharacteristic().getUuid());
                } else {
                    notifying.remove(descriptor.getCharacteristic().getUuid());
                }
            }
            deliver(gatt, () -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int requested, int status) {
            synchronized (RemoteControl.this) {
                mtu = Math.min(requested, 247);
            }
            int agreed = mtu;
            deliver(gatt, () -> app.onMtuChanged(g, agreed, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            deliver(gatt, () -> app.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] written = c.getValue();
            byte[] frame;
            synchronized (RemoteControl.this) {
                // Every write is cut to MTU - 3 bytes whatever its write type; on Android only a
                // write without response is held to that size, while a longer write with response
                // goes out as a long (prepared) write and reaches the peer whole. With the default
                // MTU of 23, a 30-byte frame arrives here as its first 20 bytes.
                frame = Arrays.copyOf(written, Math.min(written.length, mtu - 3));
            }
            deliver(gatt, () -> app.onCharacteristicWrite(g, c, status));
            UUID service = c.getService().getUuid();
            if (frame.length < 2 || frame[0] != 0x5C) {
                return;
            }
            if (sdkService.equals(service)) {
                answerSdk(frame);
            } else if (OTA_SERVICE.equals(service)) {
                answerOta(frame);
            }
        }

        private void answerSdk(byte[] frame) {
            byte[] reply = new byte[20];
            reply[0] = 0x5D;
            reply[1] = frame[1];
            switch (frame[1]) {
                case 0x04:
                    reply[2] = (byte) (acceptNotifyConnect ? 1 : 0);
                    break;
                case 0x02:
                    reply[2] = (byte) millivolts;
                    reply[3] = (byte) (millivolts >> 8);
                    reply[4] = (byte) percent;
                    reply[6] = (byte) (millivolts <= 2400 ? 2 : 0);
                    break;
                case 0x01:
                    System.arraycopy(version, 0, reply, 4, 16);
                    break;
                case 0x03:
                case 0x20:
                    break;
                default:
                    return;
            }
            notify(sdkService, sdkNotify, reply);
        }

        private void answerOta(byte[] frame) {
            byte[] reply;
            synchronized (RemoteControl.this) {
                switch (frame[1]) {
                    case 0x01:
                        reply = new byte[]{0x5D, 0x50};
                        break;
                    case 0x07:
                        imageLength = (frame[2] & 0xFFL) | (frame[3] & 0xFFL) << 8 | (frame[4] & 0xFFL) << 16 | (frame[5] & 0xFFL) << 24;
                        image.reset();
                        largestPacket = 0;
                        expectedPacket = 0;
                        lostPackets.clear();
                        reply = new byte[]{0x5D, 0x60, 0x07};
                        break;
                    case 0x06:
                        int counter = (frame[2] & 0xFF) | (frame[3] & 0xFF) << 8;
                        if (counter != (expectedPacket & 0xFFFF) || (losesEachPacketOnce && lostPackets.add(counter))) {
                            reply = new byte[]{0x5D, 0x61, 0x06};
                            break;
                        }
                        expectedPacket++;
                        image.write(frame, 4, frame.length - 4);
                        largestPacket = Math.max(largestPacket, frame.length - 4);
                        reply = new byte[]{0x5D, 0x60, 0x06};
                        break;
                    case 0x08:
                        reply = new byte[]{0x5D, (byte) (image.size() == imageLength ? 0x57 : 0x59)};
                        break;
                    case 0x05:
                        reply = new byte[]{0x5D, 0x55};
                        break;
                    default:
                        return;
                }
            }
            notify(OTA_SERVICE, OTA_NOTIFY, Arrays.copyOf(reply, 20));
        }

        /** Sends a notification, if the app enabled it on this link. */
        private void notify(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
            synchronized (notifying) {
                if (!notifying.contains(characteristicUuid)) {
                    return;
                }
            }
            BluetoothGattService service = gatt.getService(serviceUuid);
            BluetoothGattCharacteristic c = service.getCharacteristic(characteristicUuid);
            deliver(gatt, () -> {
                c.setValue(value);
                app.onCharacteristicChanged(gatt, c);
            });
        }
    }

    private static UUID uuid16(int value) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", value));
    }
}
