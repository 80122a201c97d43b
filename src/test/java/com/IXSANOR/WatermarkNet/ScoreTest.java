/*
 * Tests the score screens against the test server. check() uploads one packed capture of 13000018,
 * after which alice's UserForm shows a score of 5. ScoreList then shows one row with +5, and
 * ScoreDetails shows an old score of 0 and a new one of 5. The redeem test checks that ScoreRedeem
 * fills in the stored mobile number and that a six-character code is sent to it. AppServer is
 * reached directly to set the next captcha and to read the last code sent.
 */
package com.IXSANOR.WatermarkNet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.IXSANOR.WatermarkNet.Functions.OkHttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ScoreTest extends AppTest {
    /** One check of product 13000018 uploaded as ThreadDetectArray packs it: the server adds its 5 points. */
    private static void check() throws Exception {
        File zip = new File("/sdcard/Watermark/check.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("check.dat"));
            // A 12-byte little-endian header of 1, 640 and 480, followed by 320 x 240 zero bytes,
            // since ByteBuffer starts out zero-filled.
            out.write(ByteBuffer.allocate(12 + 320 * 240).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(640).putInt(480).array());
        }
        params()._BarCode = "13000018";
        // The upload is made for the product in _BarCode, which is set just above.
        OkHttpUtil.WS_WatermarkDetect(zip);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void scoreListShowsTheChecksAndOpensTheirDetails() throws Exception {
        logIn("alice", "secret1");
        check();
        UserForm form = start(UserForm.class, null);
        // The score appears after the screen has loaded it, so the text is polled.
        waitFor(() -> text(form, R.id.Score_content).equals("5"));
        click(form, R.id.Score);
        ScoreList list = start(ScoreList.class, waitForStart(form));
        assertEquals("5", text(list, R.id.Scores));
        ListView rows = (ListView) list.findViewById(R.id.listscore1);
        // The adapter is set only once the server has answered.
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
        // Row views exist only after populateItems, and the reads below need row 0.
        shadowOf(rows).populateItems();
        assertEquals("+5", ((TextView) rows.getChildAt(0).findViewById(R.id.changeScore)).getText().toString());
        assertEquals("检测晋盐系列产品", ((TextView) rows.getChildAt(0).findViewById(R.id.reason)).getText().toString());

        shadowOf(rows).performItemClick(0);
        ScoreDetails details = start(ScoreDetails.class, waitForStart(list));
        waitFor(() -> text(details, R.id.textchange).equals("+5"));
        assertEquals("0", text(details, R.id.textold));
        assertEquals("5", text(details, R.id.textnew));
        assertEquals("检测晋盐系列产品", text(details, R.id.textreason));
    }

    @Test
    public void redeemSendsAnSmsCodeToTheStoredNumber() {
        params()._Mobile = "13912345678";
        AppServer.nextCaptcha("1234");
        ScoreRedeem redeem = start(ScoreRedeem.class, new Intent());
        assertEquals("13912345678", ((EditText) redeem.findViewById(R.id.login_input_phone_et)).getText().toString());
        // The server answers nothing meanwhile: the screen waits for no request.
        synchronized (AppServer.class) {
            click(redeem, R.id.login_request_code_btn);
        }
        // The button turns disabled once the code request has gone out.
        waitFor(() -> !redeem.findViewById(R.id.login_request_code_btn).isEnabled());
        // The code sent is six characters long, a different length from the captcha given to
        // nextCaptcha.
        assertEquals(6, AppServer.lastCode("13912345678").length());
    }
}
