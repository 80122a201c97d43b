package com.IXSANOR.WatermarkNet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest extends AppTest {
    /** J4: a product picked from the list is queried, photographed with flash and beeps, and detected. */
    @Test
    public void pickedProductIsPhotographedAndDetected() throws Exception {
        logIn("carol", "secret3");
        params()._FlashLightMode2 = true;
        MainForm main = start(MainForm.class, null);
        click(main, R.id.btnProduct);
        Intent list = waitForStart(main);
        params()._BarCode = "130000133";
        shadowOf(main).receiveResult(list, Activity.RESULT_OK, list);
        Intent direction = waitForStart(main);
        assertEquals(Direction.class.getName(), direction.getComponent().getClassName());
        shadowOf(main).receiveResult(direction, Activity.RESULT_OK, direction);

        Camera camera = Frames.capture(main, "130000133", 240, 240, null);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(3, ShadowToneGenerator.getPlayedTones().size());
        Intent result = waitForStart(main);
        assertEquals(Result.class.getName(), result.getComponent().getClassName());
        assertEquals("Genuine", params()._Title_en);
    }

    /** J5: the scan reads the product's QR code from the first frame, then queries and detects. */
    @Test
    public void scanReadsTheCodeAndDetects() throws Exception {
        logIn("carol", "secret3");
        MainForm main = start(MainForm.class, null);
        click(main, R.id.btnScan);
        Frames.capture(main, "13000001", 256, 256, "13000001");
        assertEquals("13000001", params()._BarCode);
        Intent result = waitForStart(main);
        assertEquals(Result.class.getName(), result.getComponent().getClassName());
        assertEquals("Genuine", params()._Title_en);
    }
}
