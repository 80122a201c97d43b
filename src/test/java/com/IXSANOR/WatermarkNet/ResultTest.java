/*
 * Tests the Result and Direction screens for a stored check of 13000018. The @Before method signs
 * in, saves frames and fills the ParamsManager fields that Result reads. toggle() clicks the
 * favourite button and waits for its label to flip, and favourite() asks the server for the same
 * state, so each toggle is checked on both sides. Other tests cover the web button, which dials a
 * number or opens a page depending on _ProductURL, as well as the photo viewer and deleting the
 * record.
 */
package com.IXSANOR.WatermarkNet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.IXSANOR.WatermarkNet.Functions.OkHttpUtil;
import com.IXSANOR.WatermarkNet.Params.ParamsManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The result of a check of 13000018 just sent: call or website, favourite, photos, delete. */
@RunWith(RobolectricTestRunner.class)
public class ResultTest extends AppTest {
    /**
     * Runs before each test; the product URL holds a phone number here, and callOrWebsiteAndPhotos
     * later swaps in a web address.
     */
    @Before
    public void checked() throws Exception {
        logIn("checker", "secret");
        saveFrames("13000018", 0);
        ParamsManager pm = params();
        pm._BarCode = "13000018";
        pm._ProductNameEn = "Jin salt products";
        pm._ProductURL = "13800138000";
        pm._Title_en = "Genuine";
        pm._TitleColor = "00A000";
        pm._DetMsg = "正品";
        pm._DetMsgEn = "Genuine product";
        pm._IsSent = true;
    }

    private static void toggle(Activity screen, String now) {
        Button favourite = (Button) screen.findViewById(R.id.buttonFresh);
        // First waits for the label opposite to the wanted one, so the click comes after the
        // screen has loaded its current state; then it waits for the wanted label.
        waitFor(() -> favourite.getText().toString().equals(now.equals("已收藏") ? "未收藏" : "已收藏"));
        favourite.performClick();
        waitFor(() -> favourite.getText().toString().equals(now));
    }

    private static boolean favourite() throws Exception {
        // The server's JSON reply carries the answer as the boolean field data.
        return new JSONObject(OkHttpUtil.WS_IsFavorited()).getBoolean("data");
    }

    @Test
    public void favouriteTogglesAndDeleteRemovesTheRecord() throws Exception {
        Result result = start(Result.class, new Intent());
        assertEquals("Genuine", ((TextView) result.findViewById(R.id.textResStr)).getText().toString());
        // The test device speaks English.
        assertEquals("Genuine product", ((TextView) result.findViewById(R.id.textViewBlank1)).getText().toString());
        // Toggled on and then off again, so the product ends the test as not a favourite on the
        // server.
        toggle(result, "已收藏");
        assertTrue(favourite());
        toggle(result, "未收藏");
        assertFalse(favourite());

        start(HistoryList.class, new Intent());
        assertEquals(1, HistoryList.ShowStr.length);
        click(result, R.id.btnDel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(result).getResultCode());
        start(HistoryList.class, new Intent());
        // With no record left, ShowStr is null rather than an empty array.
        assertNull(HistoryList.ShowStr);
    }

    @Test
    public void callOrWebsiteAndPhotos() {
        Result result = start(Result.class, new Intent());
        click(result, R.id.btnWeb);
        // A URL made only of digits makes the button place a call, with tel: added in front.
        Intent call = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800138000", call.getDataString());

        click(result, R.id.btnPic);
        HistoryResult photos = start(HistoryResult.class, shadowOf(result).getNextStartedActivity());
        // The three saved frames give a total of three images.
        assertEquals("Image，total:3", ((TextView) photos.findViewById(R.id.textImg)).getText().toString());
        for (int id : new int[]{R.id.img_1, R.id.img_2, R.id.img_3}) {
            assertNotNull(((BitmapDrawable) ((ImageView) photos.findViewById(id)).getDrawable()).getBitmap());
        }

        // With a web address instead, the same button opens AdverWebForm.
        params()._ProductURL = "https://api.app-server.example/web/13000018.html";
        result = start(Result.class, new Intent());
        click(result, R.id.btnWeb);
        assertEquals(AdverWebForm.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void directionShowsTheManualAndTogglesFavourite() throws Exception {
        params()._ManualURL = params().CheckAndDownload("https://api.app-server.example/images/13000018_manual.jpg");
        Direction direction = start(Direction.class, new Intent());
        assertEquals(440, ((BitmapDrawable) ((ImageView) direction.findViewById(R.id.dirc_1)).getDrawable()).getBitmap().getWidth());
        toggle(direction, "已收藏");
        assertTrue(favourite());
        click(direction, R.id.buttonNext);
        assertEquals(Activity.RESULT_OK, shadowOf(direction).getResultCode());
    }
}
