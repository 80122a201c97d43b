/*
 * Tests the history screen with records stored through ParamsManager.ResultRecord. record() writes
 * one record, blanks the fields it was built from, and opens HistoryList. A sent record opens
 * Result with the re-check button disabled. An unsent one is resent under the signed-in account,
 * then lists as sent, and the refresh button with its confirmation empties the camera image
 * folder. Without a sign-in, or for an unknown product, the resend shows the server's message in
 * an alert.
 */
package com.IXSANOR.WatermarkNet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The history lists the checks; a sent one opens Result, an unsent one is sent again. */
@RunWith(RobolectricTestRunner.class)
public class HistoryListTest extends AppTest {
    /**
     * Set by record(); clickRecord() and the tests act on the history opened there.
     */
    private HistoryList history;

    /**
     * Stores a saved capture of the product as ThreadDetectArray or Result does, forgets it as a
     * later run would, and opens the history.
     */
    private void record(String pcode, boolean sent) {
        // Frames are always those of 13000018, even for the 99999999 record, so every record has
        // saved frames.
        saveFrames("13000018", 0);
        params()._BarCode = pcode;
        params()._ProductNameEn = "Jin salt products";
        params()._Title_en = "Genuine";
        params()._IsSent = sent;
        // ResultRecord stores whatever the fields hold at this moment, so they must all be set
        // first.
        params().ResultRecord();
        // Blanked afterwards, so anything Result later shows has to come from the stored record
        // rather than from leftovers.
        params()._ProductNameEn = params()._Title_en = "";
        params()._coordinate = new int[0][8];
        params()._Language = "en";  // as the main screen sets it
        history = start(HistoryList.class, new Intent());
    }

    private void clickRecord() {
        ListView list = (ListView) history.findViewById(R.id.list4);
        // Robolectric creates no row views until the list is populated, and the click needs row 0
        // to exist.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
    }

    @Test
    public void sentRecordOpensItsResult() {
        record("13000018", true);
        assertTrue(HistoryList.ShowStr[0].endsWith("\nSent"));
        clickRecord();
        Intent next = waitForStart(history);
        assertEquals(Result.class.getName(), next.getComponent().getClassName());
        Result result = start(Result.class, next);
        assertEquals("Jin salt products", ((TextView) result.findViewById(R.id.textproduct)).getText().toString());
        assertEquals("Genuine", ((TextView) result.findViewById(R.id.textResStr)).getText().toString());
        assertFalse(result.findViewById(R.id.btnReCamera).isEnabled());
    }

    @Test
    public void unsentRecordIsSentAgainAndFilesCleared() throws Exception {
        logIn("checker", "secret");
        record("13000018", false);
        assertTrue(HistoryList.ShowStr[0].endsWith("Click to Send Again!"));
        clickRecord();
        Intent next = waitForStart(history);
        // Resending switches to work mode 3, the same mode DetectTest sets for detection.
        assertEquals(3, params()._WorkMode);
        assertEquals(Result.class.getName(), next.getComponent().getClassName());
        start(Result.class, next);
        assertEquals("Genuine", params()._Title_en);
        start(HistoryList.class, new Intent());
        assertEquals(1, HistoryList.ShowStr.length);
        assertTrue(HistoryList.ShowStr[0].endsWith("\nSent"));

        // This is the history opened by record(), not the one started just above; its refresh
        // first asks for confirmation.
        click(history, R.id.buttonFresh);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The files may be deleted after the click returns, so the folder is polled until it is
        // empty.
        waitFor(() -> new File("/sdcard/Watermark/CameraImage").list().length == 0);
    }

    @Test
    public void resendShowsTheLoginFailureAndTheServerMessage() throws Exception {
        record("99999999", false);
        clickRecord();
        // No logIn has run in this test yet, so the resend fails at sign-in and the alert shows
        // the server's reply.
        assertEquals("用户名或密码错误", shadowOf(waitForAlert(null)).getMessage().toString());

        logIn("checker", "secret");
        // Kept so that the next waitForAlert waits for a newer alert than this one.
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        clickRecord();
        // Once signed in, the resend gets as far as the product lookup, which does not know
        // 99999999.
        assertEquals("未找到该产品：99999999", shadowOf(waitForAlert(failed)).getMessage().toString());
    }
}
