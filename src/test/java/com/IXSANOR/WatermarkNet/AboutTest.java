/*
 * Robolectric tests of the About screen and the feedback form, run against the local AppServer
 * that AppTest resets before each test. The first test follows each button of About to the dialog
 * or screen it opens. The second sends feedback and then checks that an answer arriving after the
 * form is closed shows nothing.
 */
package com.IXSANOR.WatermarkNet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class AboutTest extends AppTest {
    @Test
    public void aboutShowsVersionLegalPrivacyAndFeedback() {
        About about = start(About.class, null);
        assertEquals("1.0", ((TextView) about.findViewById(R.id.l_txtversion)).getText().toString());
        click(about, R.id.buttonLegal);
        assertEquals("法律声明", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        click(about, R.id.buttonPrivate);
        // The privacy button opens the web page screen, and it passes the page through _ProductURL
        // rather than the intent.
        assertEquals(AdverWebForm.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        assertTrue(params()._ProductURL.endsWith("privacy_policy.html"));
        click(about, R.id.buttonFeedback);
        IntentForResult feedback = shadowOf(about).getNextStartedActivityForResult();
        assertEquals(FeedbackForm.class.getName(), feedback.intent.getComponent().getClassName());
        // Feedback is started for a result, with the form's layout id as its request code.
        assertEquals(R.layout.feedbackform, feedback.requestCode);
    }

    @Test
    public void feedbackReachesTheServer() {
        FeedbackForm form = start(FeedbackForm.class, null);
        ((EditText) form.findViewById(R.id.contactnum)).setText("13800138000");
        ((EditText) form.findViewById(R.id.contactcontent)).setText("The scan is slow");
        click(form, R.id.commit_btn);
        AlertDialog done = (AlertDialog) waitForDialog(null);
        assertTrue(AppServer.log().stream().anyMatch(l -> l.endsWith("from 13800138000: The scan is slow")));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // Leaving before the answer comes: the answer shows nothing on the closed screen.
        FeedbackForm left = start(FeedbackForm.class, null);
        ((EditText) left.findViewById(R.id.contactcontent)).setText("Never mind");
        // performClick is called directly, without click's idle, so Cancel is pressed before any
        // queued work on the main looper runs.
        left.findViewById(R.id.commit_btn).performClick();
        left.findViewById(R.id.buttonCancel).performClick();
        waitFor(() -> AppServer.log().stream().anyMatch(l -> l.endsWith("Never mind")));
        // After the server has logged the feedback, the looper runs for one more second so that a
        // late answer has time to show a dialog.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        // The latest dialog is still the one from the first submission, so the closed form showed
        // nothing.
        assertSame(done, ShadowDialog.getLatestDialog());
    }
}
