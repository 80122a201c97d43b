package com.IXSANOR.WatermarkNet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.IXSANOR.WatermarkNet.Functions.OkHttpUtil;
import com.IXSANOR.WatermarkNet.Params.MD5;
import com.IXSANOR.WatermarkNet.Params.ParamsManager;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import appserver.AppServer;

/**
 * What every test of the app needs: the server stand-in, a fresh ParamsManager and app folder,
 * and waiting for the worker threads' messages.
 */
public abstract class AppTest {
    @Before
    public void setUpApp() throws Exception {
        AppServer.start();
        // A real device always has an ANDROID_ID (ParamsManager._IMEI); Robolectric's has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c2a9d81e04b67");
        Field instance = ParamsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        deleteTree(new File("/sdcard/Watermark"));
        new File("/sdcard/Watermark/Image").mkdirs();
        new File("/sdcard/Watermark/CameraImage").mkdirs();
    }

    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    static ParamsManager params() {
        return ParamsManager.get(RuntimeEnvironment.getApplication());
    }

    /** A fresh server with one account, stored and logged in as the sign-in screens leave it. */
    static void logIn(String name, String password) throws Exception {
        AppServer.reset();
        OkHttpUtil.WS_RegistUser(name, MD5.getMD5Str(password), name);
        params()._LoginName = name;
        params()._Password = MD5.getMD5Str(password);
        params().SaveParams();
        assertEquals(0, params().CheckTokenAndLogin());
    }

    /** Runs the main looper, its clock going on 50 ms a turn, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the activity to start another one and returns that intent. */
    static Intent waitForStart(Activity activity) {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Waits for a new dialog to show and returns it. */
    static Dialog waitForDialog(Dialog before) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
