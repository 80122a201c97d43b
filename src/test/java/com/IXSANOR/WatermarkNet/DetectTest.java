/*
 * Drives detection from frames already saved on disk rather than from the camera. Each test signs
 * in, opens the main screen, and sets work mode 3 and product 13000018. It then saves frames and
 * starts ThreadQueyBarcode, and reads the screen the main form starts next. With good frames, the
 * verdict is followed into Result, the server log and HistoryList, and then back to the preview.
 * With wrong points, CorrError is expected and no check reaches the server.
 */
package com.IXSANOR.WatermarkNet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import appserver.AppServer;

/** Frames saved by the camera -> query -> correct, correlate, pack, upload -> Result or CorrError. */
@RunWith(RobolectricTestRunner.class)
public class DetectTest extends AppTest {
    /**
     * Shared by both tests and rebuilt before each one; it is passed to ThreadQueyBarcode as both
     * its first and third argument.
     */
    private MainForm main;

    /**
     * Runs before every test, so each test gets its own sign-in and a freshly started main screen.
     */
    @Before
    public void capture() throws Exception {
        logIn("checker", "secret");
        params()._FirstOpen = false;
        main = start(MainForm.class, new Intent());
        // Set after start(), so these are the values in place when the detection thread runs.
        params()._WorkMode = 3;
        params()._BarCode = "13000018";
    }

    @Test
    public void savedFramesReachTheVerdictAndTheHistory() {
        // The second argument is 0 here and 2 in the other test; as the two tests show, 0 leads to
        // a verdict and 2 to CorrError.
        saveFrames("13000018", 0);
        new ThreadQueyBarcode(main, 1, main).start();  // as MainForm does once a scan's frames are kept
        Intent next = waitForStart(main);
        assertEquals(Result.class.getName(), next.getComponent().getClassName());

        Result result = start(Result.class, next);
        assertEquals("Jin salt products", ((TextView) result.findViewById(R.id.textproduct)).getText().toString());
        assertEquals("Genuine", ((TextView) result.findViewById(R.id.textResStr)).getText().toString());
        assertTrue(((TextView) result.findViewById(R.id.textViewBlank1)).getText().toString().endsWith("is genuine."));
        // The newest server log line carries the verdict, which shows the check really reached the
        // server.
        assertTrue(AppServer.log().get(AppServer.log().size() - 1).contains("Genuine"));

        start(HistoryList.class, new Intent());
        // Exactly one record exists, this check, and it is marked as sent.
        assertEquals(1, HistoryList.ShowStr.length);
        assertTrue(HistoryList.ShowStr[0].endsWith("\nSent"));

        // Check again: the main screen takes new frames.
        click(result, R.id.btnReCamera);
        // Robolectric does not pass results between activities by itself, so Result's code and
        // intent are handed to the main screen here.
        shadowOf(main).receiveResult(next, shadowOf(result).getResultCode(), shadowOf(result).getResultIntent());
        assertEquals(View.VISIBLE, main.findViewById(R.id.preview_view).getVisibility());
    }

    @Test
    public void wrongPointsShowCorrErrorAndTryAgain() {
        // Log size before the check; if it is the same afterwards, the wrong points stopped the
        // upload.
        int checks = AppServer.log().size();
        saveFrames("13000018", 2);
        new ThreadQueyBarcode(main, 1, main).start();
        Intent next = waitForStart(main);
        assertEquals(CorrError.class.getName(), next.getComponent().getClassName());
        assertEquals(checks, AppServer.log().size());

        CorrError error = start(CorrError.class, next);
        assertNotNull(((BitmapDrawable) ((ImageView) error.findViewById(R.id.dirc_0)).getDrawable()).getBitmap());
        // The wrong-point picture is made from the frame file saved with index 2.
        assertTrue(params()._WrongImage.endsWith(".2.bmp.fixwrong.bmp"));
        assertNotNull(((BitmapDrawable) ((ImageView) error.findViewById(R.id.dirc_1)).getDrawable()).getBitmap());
        click(error, R.id.buttonFresh);
        assertEquals(Activity.RESULT_OK, shadowOf(error).getResultCode());
    }
}
