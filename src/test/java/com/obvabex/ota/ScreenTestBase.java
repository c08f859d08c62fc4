/*
 * Shared setup for Robolectric screen tests of MainActivity: each test starts with the permissions
 * granted and a RemoteControl in range, calls launch() itself, then drives the screen with
 * scanAndTap() and polls the status text with statusIs().
 */
package com.obvabex.ota;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.ListView;
import android.widget.TextView;

import com.obvabex.DeviceOtaManager;
import com.obvabex.remote.RemoteControl;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app's screen with its permissions granted and the remote in range, and the user's taps. */
abstract class ScreenTestBase {
    final Application app = RuntimeEnvironment.getApplication();
    RemoteControl remote;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void open() {
        shadowOf(app).grantPermissions(MainActivityOpenTest.PERMISSIONS);
        remote = new RemoteControl(app);
    }

    @After
    public void close() {
        // Needs launch() to have run in the test, since controller is only set there.
        controller.pause().stop().destroy();
        // isBigData is static, so a value one test changed would carry over into the next test;
        // every test therefore starts from true.
        DeviceOtaManager.isBigData = true;
    }

    void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    ListView list() {
        return activity.findViewById(R.id.lv_device_list);
    }

    void scanAndTap() {
        activity.findViewById(R.id.btn_start).performClick();
        remote.advertise();
        // Fails the test unless exactly one device row appears within five seconds; the tap below
        // then goes to row 0.
        assertTrue(RemoteControl.waitFor(() -> list().getAdapter().getCount() == 1, 5000));
        list().getAdapter().getView(0, null, list()).findViewById(R.id.ll_found_device).performClick();
    }

    boolean statusIs(String status) {
        return RemoteControl.waitFor(() -> text(R.id.tv_device_status).equals(status), 10000);
    }
}
