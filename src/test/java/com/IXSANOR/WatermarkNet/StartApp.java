/*
 * Walks the app from launcher to main screen as a demonstration rather than a check, so there are
 * no assertions and it fails only if a step throws. Permissions are granted first so no request
 * dialog interrupts, Welcome is launched with a launcher intent, and MainForm is started from the
 * intent Welcome itself launched. The main screen is then read out as text, rendered into a PNG
 * and asked which activity it opened next.
 */
package com.IXSANOR.WatermarkNet;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start example (README): the launcher opens Welcome, the user agrees to the privacy dialog,
 * and the main screen's texts are printed and its picture written to target/MainForm.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Welcome welcome = start(Welcome.class, launch);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_enter).performClick();
        // waitForStart(welcome) yields the intent Welcome started, and MainForm is opened with
        // that intent so it sees the same extras.
        MainForm main = start(MainForm.class, waitForStart(welcome));
        waitFor(() -> true);

        System.out.println("Main screen:");
        print(main.getWindow().getDecorView());
        View root = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; ARGB_8888 keeps full colour and alpha,
        // and PNG output is lossless, so the quality of 100 has no effect.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/MainForm.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/MainForm.png");
        // peek leaves the intent queued, unlike getNextStartedActivity.
        Intent next = shadowOf((Activity) main).peekNextStartedActivity();
        if (next != null) {
            System.out.println("Then opens: " + next.getComponent().getShortClassName());
        }
    }

    /**
     * Depth-first: an invisible view ends the walk for its whole subtree, and any TextView,
     * buttons and edit fields included, prints its text indented by two spaces.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
