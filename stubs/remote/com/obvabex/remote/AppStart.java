/*
 * The start: Robolectric, the app's host here, launches MainActivity with the four permissions
 * granted and the remote control stand-in in range, and prints what the screen shows. It is no
 * test and asserts nothing. Lines read from standard input play the user's taps, one a line:
 *   scan | tap N (row N of the list) | file PATH (picked in the file picker) | 16 | 48 | upgrade
 *   | away (the remote goes away) | back
 * After each, the screen is printed once it has settled. End of input ends the app.
 */
package com.obvabex.remote;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obvabex.ota.MainActivity;
import com.obvabex.ota.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        installFilePicker(app);
        RemoteControl remote = new RemoteControl(app);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        System.out.println(screen(activity));

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        boolean finished = false;
        while (!finished && (line = input.readLine()) != null) {
            String[] words = line.trim().split("\\s+", 2);
            switch (words[0]) {
                case "scan":
                    activity.findViewById(R.id.btn_start).performClick();
                    remote.advertise();
                    remote.advertise();
                    break;
                case "tap":
                    ListView list = activity.findViewById(R.id.lv_device_list);
                    int row = words.length > 1 ? Integer.parseInt(words[1]) : 0;
                    if (row < list.getAdapter().getCount()) {
                        list.getAdapter().getView(row, null, list).findViewById(R.id.ll_found_device).performClick();
                    }
                    break;
                case "file":
                    activity.findViewById(R.id.btn_xuanze_wenjian).performClick();
                    Intent picker = shadowOf(activity).getNextStartedActivity();
                    File file = new File(words.length > 1 ? words[1] : "");
                    if (picker != null && !file.isFile()) {
                        System.out.println("(no such file: " + file + ")");
                        continue;
                    }
                    if (picker != null) {
                        Intent picked = new Intent().setData(pick(activity, file));
                        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked);
                    }
                    break;
                case "16":
                    ((RadioButton) activity.findViewById(R.id.radioButton1)).setChecked(true);
                    break;
                case "48":
                    ((RadioButton) activity.findViewById(R.id.radioButton2)).setChecked(true);
                    break;
                case "upgrade":
                    View upgrade = activity.findViewById(R.id.btn_qingqiu_update);
                    if (!upgrade.isClickable()) {
                        System.out.println("(the upgrade button is not clickable now)");
                        continue;
                    }
                    upgrade.performClick();
                    break;
                case "away":
                    remote.goAway();
                    break;
                case "back":
                    activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    finished = activity.isFinishing();
                    break;
                default:
                    System.out.println("? scan | tap N | file PATH | 16 | 48 | upgrade | away | back");
                    continue;
            }
            settle(activity);
            System.out.println(screen(activity));
        }
        if (finished) {
            System.out.println("(the app has finished)");
        }
        controller.pause().stop().destroy();
    }

    /** A file manager that answers ACTION_GET_CONTENT, so the select-file button can open it. */
    public static void installFilePicker(Application app) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "files";
        info.activityInfo.name = "files.Picker";
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** What that file manager hands back for a picked file: a content URI that serves its bytes. */
    public static Uri pick(Activity activity, File file) {
        // Only opening this URI's stream is answered here; under CATEGORY_OPENABLE a real document
        // provider also answers a query on the URI for OpenableColumns such as the display name
        // and size.
        Uri uri = Uri.parse("content://files.documents/document/" + Uri.encode(file.getName()));
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }

    /** Waits until the screen has not changed for two seconds (at most a minute). */
    private static void settle(Activity activity) {
        String[] last = {screen(activity)};
        long[] since = {System.currentTimeMillis()};
        RemoteControl.waitFor(() -> {
            String now = screen(activity);
            if (!now.equals(last[0])) {
                last[0] = now;
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] > 2000;
        }, 60000);
    }

    private static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("---------------- screen ----------------\n");
        out.append("[").append(text(activity, R.id.btn_start)).append("] [")
                .append(text(activity, R.id.btn_xuanze_wenjian)).append("] [")
                .append(text(activity, R.id.btn_qingqiu_update)).append("]\n");
        for (int id : new int[]{R.id.radioButton1, R.id.radioButton2}) {
            RadioButton radio = activity.findViewById(id);
            out.append(radio.isChecked() ? "(*) " : "( ) ").append(radio.getText()).append("   ");
        }
        out.append("\nstatus:   ").append(text(activity, R.id.tv_device_status));
        out.append("\nbattery:  ").append(text(activity, R.id.tv_battery_info));
        out.append("\nversion:  ").append(text(activity, R.id.tv_deviceversion_info));
        out.append("\nfile:     ").append(text(activity, R.id.tv_userfilePath));
        ProgressBar bar = activity.findViewById(R.id.progress_bar_h);
        out.append("\nprogress: ").append(text(activity, R.id.tv_progress)).append(" (bar ").append(bar.getProgress()).append("/")
                .append(bar.getMax()).append(")");
        out.append("\ndevices:");
        ListView list = activity.findViewById(R.id.lv_device_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.append("\n  ").append(i).append(": ").append(((TextView) row.findViewById(R.id.tv_device_name)).getText());
        }
        if (ShadowToast.getLatestToast() != null) {
            out.append("\ntoast:    ").append(ShadowToast.getTextOfLatestToast());
        }
        return out.toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
