/*
 * Tests the main screen's start-up and buttons against the test server. A freshly registered
 * account logs in and loads the banner, and a wrong password shows the failure alert. A minimum
 * version above the app's own leads to the download page. With no stored account, the sign-in
 * screen opens first. Each button opens its screen, and back asks before finishing. storeAccount
 * registers a unique user through OkHttpUtil and puts its name and password into ParamsManager,
 * where the screen reads them.
 */
package com.IXSANOR.WatermarkNet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.IXSANOR.WatermarkNet.Functions.OkHttpUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MainFormTest extends AppTest {
    /** Registers a new user on the server and stores it as the app's account. */
    private static void storeAccount() {
        // nanoTime makes the name differ on each call, so registrations on the same server do not
        // collide; the name is also passed as the third argument.
        String name = "u" + System.nanoTime();
        // A status of 0 in the server's JSON reply counts as success; otherwise the test stops
        // here.
        assertTrue(OkHttpUtil.WS_RegistUser(name, "0123456789abcdef", name).contains("\"status\":0"));
        params()._LoginName = name;
        params()._Password = "0123456789abcdef";
    }

    @Test
    public void storedAccountLogsInAndShowsTheBanner() {
        storeAccount();
        // The banner list is set before start(), so the screen fetches it during its own start-up.
        params()._BannerImgUrl = new String[]{"https://api.app-server.example/images/banner1.jpg"};
        MainForm main = start(MainForm.class, null);
        ImageView banner = (ImageView) main.findViewById(R.id.banner);
        // The server's banner is 640 x 200; the layout's image is not. It may arrive during start().
        waitFor(() -> params()._LoginSucceed && ((BitmapDrawable) banner.getDrawable()).getBitmap().getHeight() == 200);
        // A successful login leaves a non-empty token behind.
        assertFalse(params()._Token.isEmpty());
        // No dialog is left showing once the login has finished.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The fetched banner is also kept on the sdcard under its own file name.
        assertTrue(new File("/sdcard/Watermark/Image/banner1.jpg").exists());
    }

    @Test
    public void badPasswordShowsTheFailure() {
        storeAccount();
        // Same account, with a different password of the same length.
        params()._Password = "fedcba9876543210";
        MainForm main = start(MainForm.class, null);
        // Passing null waits for the first alert to appear.
        AlertDialog failed = waitForAlert(null);
        assertEquals(main.getString(R.string.main_ConnectFailed), shadowOf(failed).getTitle().toString());
        assertEquals("用户名或密码错误", shadowOf(failed).getMessage().toString());
        assertFalse(params()._LoginSucceed);
    }

    @Test
    public void outdatedAppMustDownload() {
        params()._LoginName = "nobody";
        params()._Password = "0123456789abcdef";
        // Both version bounds are one above the app's version, so the app is below the minimum.
        params()._VersionMin = params()._VersionMax = params()._Version + 1;
        params()._UpgradeURL = "https://api.app-server.example/web/download.html";
        MainForm main = start(MainForm.class, null);
        AlertDialog required = waitForAlert(null);
        assertTrue(shadowOf(required).getMessage().toString().endsWith(main.getString(R.string.main_low)));
        // The negative button is the one that leads to the download page, as the VIEW intent below
        // shows.
        required.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent download = waitForStart(main);
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(params()._UpgradeURL, download.getDataString());
    }

    @Test
    public void noAccountSignsInFirstThenLogsIn() {
        ActivityController<MainForm> controller = Robolectric.buildActivity(MainForm.class).setup();
        // Without a stored account, MobileForm is started for a result, with the layout id as the
        // request code.
        IntentForResult signIn = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(MobileForm.class.getName(), signIn.intent.getComponent().getClassName());
        assertEquals(R.layout.emailmobile, signIn.requestCode);
        // What MobileForm leaves behind after a sign-in.
        storeAccount();
        // With an account stored and _FirstOpen true, resuming the screen is what makes it log in.
        params()._FirstOpen = true;
        controller.pause().resume();
        waitFor(() -> params()._LoginSucceed);
    }

    @Test
    public void buttonsOpenTheirScreens() {
        MainForm main = start(MainForm.class, null);
        // Drains whatever start() launched, so the loop sees only the intents started by the
        // buttons.
        shadowOf(main).getNextStartedActivity();
        int[] buttons = {R.id.btnProduct, R.id.btnFavorite, R.id.btnHistory, R.id.btnNews, R.id.btnSetting, R.id.btnUser, R.id.btnAbout};
        Class<?>[] screens = {ProductList.class, ProductList.class, HistoryList.class, NewsList.class, SettingForm.class, MobileForm.class, About.class};
        for (int i = 0; i < buttons.length; i++) {
            click(main, buttons[i]);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // The first two buttons both open ProductList and are told apart only by this extra.
            if (i < 2) {
                // ProductList needs "buttonName"; "buttonFavorite" selects the favourites.
                assertEquals(i == 1, started.getStringExtra("buttonName").equals("buttonFavorite"));
            }
        }
        // Once a password is stored, the user button opens UserForm instead of MobileForm.
        params()._Password = "0123456789abcdef";
        click(main, R.id.btnUser);
        assertEquals(UserForm.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backAsksToExit() {
        MainForm main = start(MainForm.class, null);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.main_exit), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Finishing may be posted rather than immediate, so it is polled.
        waitFor(main::isFinishing);
    }
}
