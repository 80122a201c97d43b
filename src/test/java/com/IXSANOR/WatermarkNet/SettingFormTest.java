/*
 * Drives the settings screen through its save, cancel, back-key and clear-files paths. change()
 * moves four controls away from their defaults. Each test then leaves the screen in one way, and
 * assertSavedAfterRestart re-creates the app and reloads the stored parameters, so a value only
 * counts as saved if it survives that reload. The expected values are picked so every field
 * differs between the saved and unsaved cases.
 */
package com.IXSANOR.WatermarkNet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingFormTest extends AppTest {
    /**
     * Sets values that each differ from the defaults the restart check expects when nothing was
     * saved: countdown 7 instead of 3, flash mode on instead of off, and voice and direction off
     * instead of on.
     */
    private static void change(SettingForm form) {
        ((SeekBar) form.findViewById(R.id.seekBarMaxCountDown)).setProgress(7);
        ((ToggleButton) form.findViewById(R.id.toggleButtonFlashMode1)).setChecked(true);
        ((ToggleButton) form.findViewById(R.id.toggleButtonVoice)).setChecked(false);
        ((ToggleButton) form.findViewById(R.id.toggleButtonDirection)).setChecked(false);
    }

    /** After a restart (a fresh ParamsManager), LoadParams brings back what was saved. */
    private void assertSavedAfterRestart(boolean saved) throws Exception {
        // Re-creating the app first drops the in-memory parameters, so the asserts below read only
        // what LoadParams restores from storage.
        setUpApp();
        params().LoadParams();
        // Example: after save the values are 7, true, false, false; after cancel they are the
        // defaults 3, false, true, true.
        assertEquals(saved ? 7 : 3, params()._MaxCountDown);
        assertEquals(saved, params()._FlashLightMode1);
        assertEquals(!saved, params()._Voice);
        assertEquals(!saved, params()._Direction);
    }

    @Test
    public void saveKeepsTheSettingsOverARestart() throws Exception {
        SettingForm form = start(SettingForm.class, null);
        change(form);
        // The control with id buttonCancel is the one labelled save here, so the label is asserted
        // before clicking to pin down which button is pressed.
        Button save = (Button) form.findViewById(R.id.buttonCancel);
        assertEquals(form.getString(R.string.save), save.getText().toString());
        save.performClick();
        assertTrue(form.isFinishing());
        assertSavedAfterRestart(true);
    }

    @Test
    public void cancelKeepsNothing() throws Exception {
        SettingForm form = start(SettingForm.class, null);
        change(form);
        // Likewise the id buttonFresh carries the cancel label.
        Button cancel = (Button) form.findViewById(R.id.buttonFresh);
        assertEquals(form.getString(R.string.button_cancel), cancel.getText().toString());
        cancel.performClick();
        assertTrue(form.isFinishing());
        assertSavedAfterRestart(false);
    }

    @Test
    public void backAsksAndSaves() throws Exception {
        SettingForm form = start(SettingForm.class, null);
        change(form);
        form.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back does not close the screen at once; it opens a question, and only its positive
        // answer saves and finishes, asynchronously, hence waitFor.
        assertFalse(form.isFinishing());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(form::isFinishing);
        assertSavedAfterRestart(true);
    }

    @Test
    public void deleteAllFilesEmptiesCameraImage() throws Exception {
        // The frame file is created first so the test can watch it disappear after the clear
        // button's confirmation is accepted.
        File frame = new File("/sdcard/Watermark/CameraImage/20240101120000.1.bmp");
        assertTrue(frame.createNewFile());
        SettingForm form = start(SettingForm.class, null);
        click(form, R.id.btnClear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !frame.exists());
    }
}
