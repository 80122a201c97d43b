package com.IXSANOR.WatermarkNet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.IXSANOR.WatermarkNet.Functions.OkHttpUtil;
import com.IXSANOR.WatermarkNet.Image.Image;
import com.IXSANOR.WatermarkNet.Params.MD5;
import com.IXSANOR.WatermarkNet.Params.ParamsManager;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import appserver.AppServer;
import pl.droidsonroids.gif.GifDrawable;

/**
 * What every test of the app needs: a fresh server stand-in, ParamsManager and app folder,
 * and waiting for the worker threads' messages.
 */
public abstract class AppTest {
    @Before
    public void setUpApp() throws Exception {
        AppServer.start();
        AppServer.reset();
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

    /** One account on the server, stored and logged in as the sign-in screens leave it. */
    static void logIn(String name, String password) throws Exception {
        OkHttpUtil.WS_RegistUser(name, MD5.getMD5Str(password), name);
        params()._LoginName = name;
        params()._Password = MD5.getMD5Str(password);
        params().SaveParams();
        assertEquals(0, params().CheckTokenAndLogin());
    }

    /**
     * Saves three frames of a capture of the product as the camera does (24-bit BMPs with their
     * points in _coordinate): each holds the product's compare image (its label between the
     * centres of the four marks) enlarged and shifted in a light margin, the points at its corners.
     * Frame number wrong (from 1; 0 for none) gets points 40 pixels off.
     */
    static void saveFrames(String pcode, int wrong) {
        ParamsManager pm = params();
        Image label = new Image();
        label.LoadJpeg("/sdcard/Watermark/Image/" + pm.CheckAndDownload("https://api.app-server.example/images/" + pcode + "_compare.jpg"));
        pm._CameraTime = "20240102030405";
        pm._TakeCount = 3;
        pm._FileList = new String[3];
        pm._coordinate = new int[3][];
        for (int n = 0; n < 3; n++) {
            double k = 1 + 0.1 * n;
            int dx = 30 + 10 * n, dy = 20, w = (int) (k * label.Width), h = (int) (k * label.Height);
            Image frame = new Image();
            frame.Allocate(w + 2 * dx, h + 2 * dy);
            frame.SetAsGray();
            for (int y = 0; y < frame.Height; y++) {
                for (int x = 0; x < frame.Width; x++) {
                    int sx = (int) ((x - dx) / k), sy = (int) ((y - dy) / k);
                    boolean in = x >= dx && y >= dy && sx < label.Width && sy < label.Height;
                    frame.R[y * frame.Width + x] = in ? label.R[sy * label.Width + sx] : (byte) 215;
                }
            }
            pm._FileList[n] = "/sdcard/Watermark/CameraImage/" + pm._CameraTime + "." + (n + 1) + ".bmp";
            frame.SaveBmp(pm._FileList[n]);
            int e = n + 1 == wrong ? 40 : 0;
            pm._coordinate[n] = new int[]{dx + e, dy + e, dx, dy + h, dx + w, dy + h, dx + w, dy};
        }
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

    /** Waits for the form's captcha picture; from then on the form holds the captcha's key. */
    static void waitForCaptcha(Activity form) {
        waitFor(() -> form.findViewById(R.id.login_captcha).getBackground() instanceof GifDrawable);
    }

    /** Waits for a new dialog to show and returns it. */
    static Dialog waitForDialog(Dialog before) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for an alert other than the one before (null: any) that is not a progress dialog. */
    static AlertDialog waitForAlert(AlertDialog before) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Makes the package (WeChat's or QQ's) count as installed. */
    static void install(String pkg) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(pkg);
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
