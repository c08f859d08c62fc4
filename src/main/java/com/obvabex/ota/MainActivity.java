/*
 * Runs a screen for Bluetooth LE firmware upgrades: the user scans for devices, taps one to
 * connect, picks an upgrade file, then starts the upgrade. KwScanner reports found devices, which
 * fill MyAdapter's list. A tapped row asks OtaManager to connect, then clears the list and stops
 * the scan. OtaManager sends connection status, version, battery, progress and the result back
 * through the OnOtaUpgardeListener callbacks, which update the text views and progress bar. The
 * managers are built only after the four permissions are granted, so several callers check them
 * for null first. The chosen file path waits in otapath until the upgrade button passes it to
 * OtaManager.
 */
package com.obvabex.ota;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obvabex.KwScanner;
import com.obvabex.OnBleScannerListener;
import com.obvabex.ota.listener.OnOtaUpgardeListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends Activity implements OnOtaUpgardeListener, View.OnClickListener, OnBleScannerListener, MyAdapter.OnItemClickListener {
    /**
     * Request code that links the picker result in onActivityResult back to the request made by
     * openFile.
     */
    private static final int SELECT_FILE_REQ = 1;
    private OtaManager otaManager = null;
    private KwScanner kwScanner = null;
    private TextView tv_progress,tv_deviceversion_info,tv_battery_info,tv_userfilePath,tv_device_status;
    private ProgressBar progressbar;
    private RadioGroup radioGroup;
    private ListView lv_device_list;
    private MyAdapter myAdapter;
    /**
     * Status values checked in onDeviceConnectStatus; any other status leaves the upgrade button
     * and the status text unchanged.
     */
    public static final int GATT_DISCONNECTED = 0;
    public static final int GATT_CONNECTING = 1;
    public static final int GATT_CONNECTED = 5;
    public static final int GATT_CONNECT_EXCEPTION = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        initData();
    }

    /**
     * Creates the OtaManager singleton and the scanner, and registers this activity with both,
     * only when all four permissions are already granted. Otherwise it requests them under code
     * 100, and onRequestPermissionsResult calls it again once all are granted. Until then
     * otaManager and kwScanner stay null.
     */
    private void initData() {

        //需要判断如下权限，没有权限则申请，有权限则可以正常使用
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            // getInstance returns the existing instance if there is one, and OtaManager ignores a
            // listener that is already registered, so running this branch a second time adds no
            // duplicate callbacks.
            otaManager = OtaManager.getInstance(this);
            otaManager.registerOnOtaUpgardeListener(this);
            kwScanner=new KwScanner(this);
            kwScanner.registerOnBleScannerListener(this);
        }else{
            ActivityCompat.requestPermissions(this, new String[]{
                    android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 100);
        }
    }

    /***
     * 选择OTA升级bin文件
     */
    public void openFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        //检测是否有文件管理器
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, SELECT_FILE_REQ);
        } else {
            Toast.makeText(this, "not find out fileManager", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Path of the chosen upgrade file; while it is empty the upgrade button only shows a prompt to
     * choose a file.
     */
    String otapath="";

    /**
     * 获取bin文件的路径地址
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a null intent leaves otapath and the displayed path as they were.
        if (resultCode == RESULT_OK) {
            if (data != null) {
                LogUtils.v("onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
                if (requestCode == SELECT_FILE_REQ) {
                    Uri uri = data.getData();
                    LogUtils.v("onActivityResult uri=" + uri.getScheme());
                    // A file URI's path is kept as-is and later handed unchanged to startUpgrade. A
                    // content URI, which the system picker returns, has no file path: its bytes are
                    // copied into the cache and that copy's path is kept.
                    String path = uri.getPath();
                    if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                        // Every pick writes to the same cache file name, so only the most recently
                        // chosen file is kept there.
                        File copy = new File(getCacheDir(), "ota.bin");
                        try (InputStream in = getContentResolver().openInputStream(uri);
                             OutputStream out = new FileOutputStream(copy)) {
                            byte[] buf = new byte[4096];
                            // Copies in 4096-byte chunks until read returns -1 at end of stream.
                            for (int n; (n = in.read(buf)) > 0; ) {
                                out.write(buf, 0, n);
                            }
                            // path switches to the copy only after the whole copy succeeds; after
                            // an IOException it stays as uri.getPath(), the path part of the
                            // content URI.
                            path = copy.getPath();
                        } catch (IOException e) {
                            LogUtils.v("onActivityResult copy failed " + e);
                        }
                    }
                    otapath=path;
                    tv_userfilePath.setText(path);
                    LogUtils.v("onActivityResult path:" + path);
                }

            }
        }
    }


    boolean isupdating=false;

    //权限赋予结果回调处理
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only when every permission asked for is granted does initData build the managers. A
        // denial leaves them null, so a permanent denial is not asked again in a loop. The
        // coarse-location request from onClick uses the same code, so it also lands here.
        boolean granted = grantResults.length > 0;
        // The &= keeps the flag false once any result is denied, and an empty result array starts
        // false and stays false.
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if ((requestCode == 100) && granted) {
            initData();
        }
    }

    @Override
    protected void onDestroy() {
        // Calls OtaManager.destroy, which releases the lower manager and clears the singleton so a
        // later getInstance builds a fresh one.
        super.onDestroy();
        if(otaManager!=null){
            otaManager.destroy();
        }
    }

    Button startOta,selectBtn,btn_start;
    /**
     * Runs before initData, so a radio choice can arrive while otaManager is still null; the
     * listener then returns early and that choice is not applied.
     */
    private void initView() {
        startOta=findViewById(R.id.btn_qingqiu_update);
        startOta.setOnClickListener(this);

        selectBtn=findViewById(R.id.btn_xuanze_wenjian);
        selectBtn.setOnClickListener(this);

        btn_start=findViewById(R.id.btn_start);
        btn_start.setOnClickListener(this);



        tv_progress=findViewById(R.id.tv_progress);
        tv_deviceversion_info=findViewById(R.id.tv_deviceversion_info);
        tv_battery_info=findViewById(R.id.tv_battery_info);
        tv_device_status=findViewById(R.id.tv_device_status);
        tv_userfilePath=findViewById(R.id.tv_userfilePath);

        progressbar=findViewById(R.id.progress_bar_h);
        progressbar.setProgress(0);

        lv_device_list=findViewById(R.id.lv_device_list);
        // The adapter calls onItemPosition on this activity when a device row is tapped.
        myAdapter=new MyAdapter(this);
        myAdapter.registerOnItemClickListener(this);
        lv_device_list.setAdapter(myAdapter);

        radioGroup=findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if(otaManager==null){
                return;
            }
            // radioButton1 maps to setSize(false) and any other button to setSize(true).
            if(checkedId==R.id.radioButton1){
                otaManager.setSize(false);
            }else{
                otaManager.setSize(true);
            }
        });

    }

    @Override
    public void onSuccess(int progress, BluetoothDevice device) {
        // The progress text and bar keep their last values after a success.
        Toast.makeText(MainActivity.this,"升级成功",Toast.LENGTH_SHORT).show();
        isupdating=false;

    }

    @Override
    public void onError(int errorCode, BluetoothDevice device) {
        // The progress text resets to 0% here, but the progress bar keeps its last position.
        Toast.makeText(MainActivity.this,"升级失败",Toast.LENGTH_SHORT).show();
        isupdating=false;
        tv_progress.setText(0+"%");
    }

    @Override
    public void onProgressChanged(int progress, BluetoothDevice device) {
        // The same value becomes the percent label and the bar position.
        tv_progress.setText(progress+"%");
        progressbar.setProgress(progress);

    }

    @Override
    public void onVersionInfo(byte[] bytes, BluetoothDevice bluetoothDevice) {

        // Each byte is written as a space followed by two uppercase hex digits; for example, the
        // bytes 0x01 and 0xA2 give " 01 A2".
        StringBuffer buffer = new StringBuffer();
        for(byte b:bytes){
            buffer.append(String.format(" %02X",b));
        }
        // This callback posts its view update through runOnUiThread, whereas the other callbacks
        // set views directly.
        runOnUiThread( ()->{
                    tv_deviceversion_info.setText(buffer.toString());
        });

    }

    @Override
    public void onProcessStateChanged(int state, BluetoothDevice device) {

    }

    @Override
    public void onBatteryInfo(int battery, int percentage, BluetoothDevice device) {
        // battery and percentage are shown first; when percentage is 2400 or less the text is
        // replaced with the low-battery message, so 2300 shows only that message and 2500 shows
        // both numbers.
        tv_battery_info.setText(" battery="+battery+" percentage="+percentage);
        if(percentage<=2400){
            tv_battery_info.setText("电量过低");
        }

    }

    @Override
    public void onDeviceConnectStatus(int status, BluetoothDevice bluetoothDevice) {
        // Only the connected state makes the upgrade button clickable; the disconnected,
        // connecting and exception states disable it. A null device shows an empty name before the
        // status word.
        if(status==GATT_DISCONNECTED){
            startOta.setClickable(false);
            tv_device_status.setText(((bluetoothDevice!=null)?bluetoothDevice.getName():"")+",断开");
        }else if(status==GATT_CONNECTED){
            startOta.setClickable(true);
            tv_device_status.setText(((bluetoothDevice!=null)?bluetoothDevice.getName():"")+",连接");

        }else if(status==GATT_CONNECT_EXCEPTION){
            startOta.setClickable(false);
            tv_device_status.setText(((bluetoothDevice!=null)?bluetoothDevice.getName():"")+",异常");

        } else if(status==GATT_CONNECTING){
            startOta.setClickable(false);
            tv_device_status.setText(((bluetoothDevice!=null)?bluetoothDevice.getName():"")+"，连接中");

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back releases OtaManager and finishes. onDestroy then calls destroy again, which only
        // resets the singleton because the lower manager is already null.
        if(keyCode== KeyEvent.KEYCODE_BACK){
            if(otaManager!=null){
                otaManager.destroy();
            }
            finish();
            return false;
        }
        return super.onKeyDown(keyCode,event);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_qingqiu_update:
                // A null or empty otapath only prompts for a file. When a path is set, coarse
                // location is checked again; if it is missing it is requested under code 100, and
                // the user has to press the button again after granting.
                if(otapath!=null && !otapath.isEmpty()){
                    if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
                    } else if (otaManager != null) {
                        otaManager.startUpgrade(otapath);
                        // The button stays disabled after starting; the success and error
                        // callbacks do not re-enable it, and only a later GATT_CONNECTED status
                        // makes it clickable again.
                        startOta.setClickable(false);
                    }
                }
                else{
                    Toast.makeText(MainActivity.this,"请选择升级文件",Toast.LENGTH_SHORT).show();
                }
               break;
            case R.id.btn_xuanze_wenjian:
                openFile();
                break;
            case R.id.btn_start:
                // Without the permissions the managers are not built, and the button does nothing.
                if (kwScanner != null) {
                    kwScanner.startDisconvery(1);
                }
                break;
        }
    }

    @Override
    public void onBleDiscoveryFinished() {

    }

    @Override
    public void onBleDeviceFound(BluetoothDevice device) {
        LogUtils.v("MAIN nBleDeviceFound = " +device.getName());
        // The adapter skips a device whose address is already listed, so repeated scan reports of
        // one device add only one row.
        myAdapter.addDeviceNotifyChange( device);
    }

    @Override
    public void onItemPosition(BluetoothDevice bleDevice, int position) {
        // Connects to the tapped device, then empties the list and stops scanning; the connection
        // state is shown later when onDeviceConnectStatus arrives.
        otaManager.requestGattConnect(bleDevice);
        myAdapter.clearData();
        kwScanner.stopScan();
    }
}
