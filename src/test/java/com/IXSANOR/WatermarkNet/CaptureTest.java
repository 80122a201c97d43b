package com.IXSANOR.WatermarkNet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest extends AppTest {
    /**
     * Picks the product from the list and photographs its w x h label until Result starts; the
     * camera screen asks for landscape, and the display turns before the camera comes up.
     */
    private static Camera check(ActivityController<MainForm> controller, String pcode, int w, int h) throws Exception {
        MainForm main = controller.get();
        click(main, R.id.btnProduct);
        Intent list = waitForStart(main);
        params()._BarCode = pcode;
        shadowOf(main).receiveResult(list, Activity.RESULT_OK, list);
        Intent direction = waitForStart(main);
        assertEquals(Direction.class.getName(), direction.getComponent().getClassName());
        shadowOf(main).receiveResult(direction, Activity.RESULT_OK, direction);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertSame(main, controller.get());

        Camera camera = Frames.capture(main, pcode, w, h, null);
        Intent result = waitForStart(main);
        assertEquals(Result.class.getName(), result.getComponent().getClassName());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        return camera;
    }

    /** A product picked from the list is queried, photographed in landscape with flash and beeps, and detected. */
    @Test
    public void pickedProductIsPhotographedAndDetected() throws Exception {
        logIn("carol", "secret3");
        params()._FlashLightMode2 = true;
        Camera camera = check(Robolectric.buildActivity(MainForm.class).setup(), "130000133", 240, 240);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(3, ShadowToneGenerator.getPlayedTones().size());
        assertEquals("Genuine", params()._Title_en);
    }

    /** After a check of a wider label, the scan reads the product's QR code from the first frame, then queries and detects. */
    @Test
    public void scanReadsTheCodeAndDetects() throws Exception {
        logIn("carol", "secret3");
        ActivityController<MainForm> controller = Robolectric.buildActivity(MainForm.class).setup();
        check(controller, "13000018", 320, 240);
        MainForm main = controller.get();
        click(main, R.id.btnScan);
        Frames.capture(main, "13000001", 256, 256, "13000001");
        assertEquals("13000001", params()._BarCode);
        Intent result = waitForStart(main);
        assertEquals(Result.class.getName(), result.getComponent().getClassName());
        assertEquals("Genuine", params()._Title_en);
    }
}
