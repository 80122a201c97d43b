/*
 * Covers the launch screen's branches: the first run shows the privacy dialog, whose accept leads
 * to MainForm and whose exit finishes with nothing started; a stored Password preference skips the
 * dialog; missing platform info or a stopped server still reach MainForm; and the dialog's links
 * open the web form. The platform test edits AppServer's catalogue through reflection and restores
 * it in a finally block before stopping the server kept in the system properties.
 */
package com.IXSANOR.WatermarkNet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest extends AppTest {
    /**
     * Granting these four permissions up front keeps permission requests out of the flow under
     * test.
     */
    private void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void firstRunAgreesAndReachesMainForm() {
        grantPermissions();
        Welcome welcome = start(Welcome.class, new Intent(Intent.ACTION_MAIN));
        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy instanceof PrivacyDialog);
        privacy.findViewById(R.id.btn_enter).performClick();

        // Agreeing leads to MainForm, and Welcome closes itself.
        Intent next = waitForStart(welcome);
        assertEquals(MainForm.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        // The platform info came from the server.
        assertTrue(params()._UpgradeURL.startsWith("https://"));
        // The fetched range must be consistent and at least one banner image must be listed.
        assertTrue(params()._VersionMax >= params()._VersionMin);
        assertTrue(params()._BannerImgUrl.length > 0);
    }

    @Test
    public void firstRunExitFinishes() {
        Welcome welcome = start(Welcome.class, new Intent(Intent.ACTION_MAIN));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_exit).performClick();
        assertTrue(welcome.isFinishing());
        // Exit must start no other screen.
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    private void storePassword() {
        grantPermissions();
        // A stored Password preference marks the launch as a later run; commit writes it before
        // Welcome starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("WatermarkNet", 0).edit()
                .putString("Password", "0123456789abcdef").commit();
    }

    @Test
    public void laterRunSkipsTheDialog() {
        storePassword();
        Welcome welcome = start(Welcome.class, new Intent(Intent.ACTION_MAIN));
        // No dialog at all was shown on this run.
        assertNull(ShadowDialog.getLatestDialog());
        Intent next = waitForStart(welcome);
        assertEquals(MainForm.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void noPlatformInfoStillReachesMainForm() throws Exception {
        storePassword();
        // The server does not know the platform: its message shows.
        Field field = AppServer.class.getDeclaredField("catalogue");
        field.setAccessible(true);
        Object catalogue = field.get(null);
        field = catalogue.getClass().getDeclaredField("platforms");
        field.setAccessible(true);
        JSONObject platforms = (JSONObject) field.get(catalogue);
        // The removed value is kept so the finally block can put it back even if an assertion
        // fails, leaving the catalogue intact for later tests.
        Object android = platforms.remove("ANDROID");
        try {
            Welcome welcome = start(Welcome.class, new Intent(Intent.ACTION_MAIN));
            assertEquals(MainForm.class.getName(), waitForStart(welcome).getComponent().getClassName());
            assertEquals("未知平台：ANDROID", ShadowToast.getTextOfLatestToast());
        } finally {
            platforms.put("ANDROID", android);
        }
        // No server at all (the next test starts a new one).
        ((HttpServer) System.getProperties().remove("appserver.running")).stop(0);
        Welcome welcome = start(Welcome.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(MainForm.class.getName(), waitForStart(welcome).getComponent().getClassName());
    }

    @Test
    public void privacyLinksOpenTheirPages() {
        Welcome welcome = start(Welcome.class, new Intent(Intent.ACTION_MAIN));
        TextView tips = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_privacy_tips);
        // Collects every clickable span in the tips text; exactly two are expected.
        ClickableSpan[] links = ((Spanned) tips.getText()).getSpans(0, tips.getText().length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // The second link points the product address at the privacy policy page and opens the web
        // form, while Welcome stays open.
        links[1].onClick(tips);
        Intent page = shadowOf(welcome).getNextStartedActivity();
        assertEquals(AdverWebForm.class.getName(), page.getComponent().getClassName());
        assertTrue(params()._ProductURL.endsWith("privacy_policy.html"));
        assertFalse(welcome.isFinishing());
    }
}
