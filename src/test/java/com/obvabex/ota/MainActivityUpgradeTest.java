/*
 * Drives firmware choice and upgrade from the main screen against the simulated remote. code and
 * image, also used by ObvabexManagerTest, build an OTA image whose header size can be made to
 * disagree with the code; choose runs the file-picker flow and hands back a chosen file. Each
 * upgrade test connects, chooses an image, taps the upgrade button and waits for a toast, then
 * checks the progress, the bytes the remote holds and its largest packet: 48 bytes by default, 16
 * with radioButton1. Error codes from the OTA listener let failing cases check which one came: 7
 * for a bad image, 2 without the OTA service, 3 without its notify characteristic.
 */
package com.obvabex.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ClipDescription;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import com.obvabex.ota.listener.OnOtaUpgardeListener;
import com.obvabex.remote.AppStart;
import com.obvabex.remote.RemoteControl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Jobs 5, 6 and 7: choosing the firmware, upgrading from the screen, the packet size. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityUpgradeTest extends ScreenTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Error codes reported to the OtaManager listener registered in launch, in order.
     */
    private final List<Integer> errors = new CopyOnWriteArrayList<>();

    /** An OTA image: a 32-byte header whose bytes 28..31 hold codeSize little-endian, then the code. */
    public static byte[] code(int length) {
        // Byte i is i*7+3 cut to a byte, so neighbouring bytes differ and a shifted or lost packet
        // changes the result; byte 40 is 283, stored as 27.
        byte[] code = new byte[length];
        for (int i = 0; i < length; i++) {
            code[i] = (byte) (i * 7 + 3);
        }
        return code;
    }

    public static File image(File dir, int codeSize, byte[] code) throws IOException {
        byte[] header = new byte[32];
        // codeSize is stored little-endian in bytes 28 to 31: 1000, that is 0x3E8, gives E8 03 00
        // 00.
        header[28] = (byte) codeSize;
        header[29] = (byte) (codeSize >> 8);
        header[30] = (byte) (codeSize >> 16);
        header[31] = (byte) (codeSize >> 24);
        // Header and code go into one new file in the given folder.
        File file = File.createTempFile("firmware", ".bin", dir);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header);
            out.write(code);
        }
        return file;
    }

    @Override
    void launch() {
        super.launch();
        // Registered on this activity's OtaManager once the screen is up, to collect error codes.
        OtaManager.getInstance(activity).registerOnOtaUpgardeListener(new OnOtaUpgardeListener() {
            public void onSuccess(int progress, BluetoothDevice device) { }
            public void onError(int errorCode, BluetoothDevice device) {
                errors.add(errorCode);
            }
            public void onProcessStateChanged(int state, BluetoothDevice device) { }
            public void onProgressChanged(int progress, BluetoothDevice device) { }
            public void onVersionInfo(byte[] bytes, BluetoothDevice bluetoothDevice) { }
            public void onBatteryInfo(int battery, int percentage, BluetoothDevice device) { }
            public void onDeviceConnectStatus(int status, BluetoothDevice bluetoothDevice) { }
        });
    }

    private void connect() {
        launch();
        scanAndTap();
        // Waits until the screen shows connected and the version has been read, so the upgrade
        // starts on a ready link.
        assertTrue(RemoteControl.waitFor(() -> text(R.id.tv_device_status).equals("RC-100,连接")
                && !text(R.id.tv_deviceversion_info).isEmpty(), 10000));
    }

    private void choose(File file) {
        // Without this call the screen finds no file manager, as the first test shows.
        AppStart.installFilePicker(app);
        activity.findViewById(R.id.btn_xuanze_wenjian).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertTrue(ClipDescription.compareMimeTypes("application/octet-stream", picker.getType()));
        // The result comes back as if the user had picked the file.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(AppStart.pick(activity, file)));
    }

    private boolean toast(String text) {
        // Polls the latest toast for up to 20 s, so only the last toast shown counts.
        return RemoteControl.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 20000);
    }

    private void upgradesWithPackets(int packetSize) throws IOException {
        upgradesWithPackets(packetSize, code(1000));
    }

    private void upgradesWithPackets(int packetSize, byte[] code) throws IOException {
        choose(image(folder.getRoot(), code.length, code));
        activity.findViewById(R.id.btn_qingqiu_update).performClick();
        assertTrue(toast("升级成功"));
        // After success the screen shows 100% and the progress bar is full.
        assertEquals("100%", text(R.id.tv_progress));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progress_bar_h)).getProgress());
        assertArrayEquals(code, remote.image());
        assertEquals(packetSize, remote.largestPacket());
    }

    @Test
    public void theChosenFilesPathIsShownAndWithoutAFileManagerAToastSaysSo() throws IOException {
        launch();
        activity.findViewById(R.id.btn_xuanze_wenjian).performClick();
        // With no file manager the button only shows a toast.
        assertEquals("not find out fileManager", ShadowToast.getTextOfLatestToast());

        File file = image(folder.getRoot(), 4, code(4));
        choose(file);
        // The chosen file is copied to activity.otapath, whose path is shown and whose bytes must
        // equal the original's.
        assertEquals(activity.otapath, text(R.id.tv_userfilePath));
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(activity.otapath).toPath()));
    }

    @Test
    public void theUpgradeSendsTheImageIn48BytePackets() throws IOException {
        connect();
        upgradesWithPackets(48);
    }

    @Test
    public void radioButton1SendsTheImageIn16BytePackets() throws IOException {
        connect();
        ((RadioButton) activity.findViewById(R.id.radioButton1)).setChecked(true);
        upgradesWithPackets(16);
    }

    @Test
    public void packetsThatFailAreSentAgainEachTime() throws IOException {
        // Each packet is lost once and must be sent again; 960 code bytes make 60 packets of 16.
        remote.losesEachPacketOnce();
        connect();
        ((RadioButton) activity.findViewById(R.id.radioButton1)).setChecked(true);
        upgradesWithPackets(16, code(960));
    }

    @Test
    public void aLinkThatDropsRightAfterDiscoveryCrashesNothing() throws IOException {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions escaping on any thread are collected instead; the previous handler is put
        // back in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            connect();
            choose(image(folder.getRoot(), 1000, code(1000)));
            // The next link the upgrade opens drops right after service discovery.
            remote.dropNextLinkAfterDiscovery();
            activity.findViewById(R.id.btn_qingqiu_update).performClick();
            RemoteControl.waitFor(() -> false, 1000);
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void withoutAFileOrWithAFileThatIsNoImageTheUpgradeFails() throws IOException {
        connect();
        activity.findViewById(R.id.btn_qingqiu_update).performClick();
        // With no file chosen the upgrade only toasts; no error code is reported, as errors later
        // holds just 7.
        assertEquals("请选择升级文件", ShadowToast.getTextOfLatestToast());

        // The header claims 1001 bytes but 1000 follow, so the upgrade fails with error 7 and
        // progress stays 0%.
        choose(image(folder.getRoot(), 1001, code(1000)));
        activity.findViewById(R.id.btn_qingqiu_update).performClick();
        assertTrue(toast("升级失败"));
        assertEquals(Arrays.asList(7), errors);
        assertEquals("0%", text(R.id.tv_progress));
    }

    /**
     * Removes one part of the remote's GATT layout, connects, and expects the upgrade to fail with
     * exactly the given error.
     */
    private void failsWithout(RemoteControl.Part part, int error) throws IOException {
        remote.without(part);
        connect();
        choose(image(folder.getRoot(), 1000, code(1000)));
        activity.findViewById(R.id.btn_qingqiu_update).performClick();
        assertTrue(toast("升级失败"));
        assertEquals(Arrays.asList(error), errors);
    }

    @Test
    public void aRemoteWithoutTheOtaServiceFails() throws IOException {
        failsWithout(RemoteControl.Part.OTA_SERVICE, 2);
    }

    @Test
    public void aRemoteWithoutTheOtaNotifyCharacteristicFails() throws IOException {
        failsWithout(RemoteControl.Part.OTA_NOTIFY, 3);
    }
}
