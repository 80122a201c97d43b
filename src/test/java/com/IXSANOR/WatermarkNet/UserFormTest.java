/*
 * Exercises the account screen for a signed-in user: display of the stored profile, avatar upload,
 * name, gender and password changes, binding and unbinding of mobile, email, WeChat and QQ, and
 * sign-out. Before each test logIn creates the session, and the form is built through a controller
 * and waited on until its user name field shows the account, so each test starts with the profile
 * already fetched. Results are checked on the form's text fields, the stored parameters and, where
 * shown, the server's user info. Dialogs are looked up relative to the previous one so a stale
 * dialog is not mistaken for the answer.
 */
package com.IXSANOR.WatermarkNet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.IXSANOR.WatermarkNet.Functions.OkHttpUtil;
import com.IXSANOR.WatermarkNet.Params.MD5;
import com.IXSANOR.WatermarkNet.wxapi.WXEntryActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class UserFormTest extends AppTest {
    /**
     * Kept so tests that leave the form for another screen can pause and resume it around the
     * result.
     */
    private ActivityController<UserForm> controller;
    private UserForm form;

    @Before
    public void openUserForm() throws Exception {
        logIn("alice", "secret1");
        controller = Robolectric.buildActivity(UserForm.class).setup();
        form = controller.get();
        // The profile arrives asynchronously; the user-name field showing alice is the sign the
        // load finished.
        waitFor(() -> text(R.id.Username_content).equals("alice"));
    }

    private String text(int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    /** Answers OK to the question that shows after the dialog before (null: any). */
    private static void confirm(Dialog before) {
        ((AlertDialog) waitForDialog(before)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Waits for the server's answer to a binding, shown in a dialog, and returns that dialog. */
    private static Dialog bound(String message) {
        // null accepts any newly shown dialog; the message is compared whole.
        Dialog answer = waitForDialog(null);
        assertEquals(message, shadowOf((AlertDialog) answer).getMessage().toString());
        return answer;
    }

    /** The child screen's answer reaches UserForm, which then resumes. */
    private void returnFrom(Intent started, Activity child) {
        // Pausing before and resuming after delivering the result follows the order the platform
        // uses when a child screen finishes.
        controller.pause();
        // The child's own result code and data are forwarded unchanged, so whatever the child
        // reported is what UserForm sees.
        shadowOf(form).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        controller.resume();
    }

    @Test
    public void showsTheAccount() {
        // A fresh account shows defaults: unknown gender, ordinary user group, zero score, and
        // WeChat and QQ unbound.
        assertEquals("alice", text(R.id.Name_content));
        assertEquals("未知", text(R.id.Gender_content));
        assertEquals("普通用户", text(R.id.UserGroupName_content));
        assertEquals("0", text(R.id.Score_content));
        assertEquals("未绑定", text(R.id.Wechat_content));
        assertEquals("未绑定", text(R.id.QQ_content));
    }

    @Test
    public void avatarFromTheGalleryIsZoomedSavedAndUploaded() throws Exception {
        click(form, R.id.Photo);
        // The photo button asks for content with ACTION_GET_CONTENT; the reply below hands back a
        // file URI as a gallery would.
        Intent pick = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A 400 by 300 solid red picture makes the later checks simple: after zooming, the saved
        // temporary image is 160 wide, and the pixel at (80, 80) is still strongly red.
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        File file = new File("/sdcard/Watermark/photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        // The upload is confirmed through the server's user info naming the avatar file.
        waitFor(() -> OkHttpUtil.WS_GetUserInfo().contains("avatar_1_1.jpg"));
        assertEquals(160, BitmapFactory.decodeFile("/sdcard/Watermark/Image/tmpPhoto.jpg").getWidth());
        ImageView shown = (ImageView) form.findViewById(R.id.Photo_img);
        // Waiting on the width of 160 ends only once the processed bitmap is displayed, not any
        // earlier drawable.
        waitFor(() -> shown.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() == 160);
        assertTrue(Color.red(((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(80, 80)) > 200);
    }

    @Test
    public void nameIsChanged() {
        click(form, R.id.Name);
        // The latest dialog is the one the name button just opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextName)).setText("Alice Liddell");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(R.id.Name_content).equals("Alice Liddell"));
    }

    @Test
    public void genderIsChanged() {
        click(form, R.id.Gender);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item index 2 ends up as the value 2 in the server's user info and the label 女 on screen.
        shadowOf(dialog).clickOnItem(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(R.id.Gender_content).equals("女"));
        assertTrue(OkHttpUtil.WS_GetUserInfo().contains("\"gender\":2"));
    }

    /**
     * Fills the three fields and presses OK, returning the dialog so the caller can wait for the
     * reply shown after it.
     */
    private AlertDialog changePassword(String old, String password, String again) {
        click(form, R.id.Password);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editOld)).setText(old);
        ((EditText) dialog.findViewById(R.id.editNew)).setText(password);
        ((EditText) dialog.findViewById(R.id.editAgain)).setText(again);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void passwordIsChangedAfterAMismatchAShortOneAndAWrongOldOne() throws Exception {
        // Three failures in order: the two new passwords differ, the new one has 3 characters
        // where at least 6 are needed, and the old one is wrong; the last message is matched by
        // its ending only.
        AlertDialog asked = changePassword("secret1", "secret2", "secret3");
        assertEquals("两次密码不一致！", shadowOf((AlertDialog) waitForDialog(asked)).getMessage().toString());
        asked = changePassword("secret1", "abc", "abc");
        assertEquals("密码长度不足6位！", shadowOf((AlertDialog) waitForDialog(asked)).getMessage().toString());
        asked = changePassword("secret9", "secret2", "secret2");
        assertTrue(shadowOf((AlertDialog) waitForDialog(asked)).getMessage().toString().endsWith("原密码错误"));
        // After all three failures the stored hash is still that of the first password.
        assertEquals(MD5.getMD5Str("secret1"), params()._Password);

        changePassword("secret1", "secret2", "secret2");
        // The change is asynchronous; the stored hash switching to the new password marks its end,
        // and a fresh token check then proves the server accepts it.
        waitFor(() -> params()._Password.equals(MD5.getMD5Str("secret2")));
        assertEquals(0, params().CheckTokenAndLogin());
    }

    /** Fills the binding screen (captcha and code read from the server's log) and submits. */
    private static void verify(Activity verify, String address) {
        // One flow serves mobile and email binding: the address goes in the phone field, and the
        // captcha and code come from AppServer's log keyed by that address.
        waitForCaptcha(verify);
        ((EditText) verify.findViewById(R.id.login_input_phone_et)).setText(address);
        ((EditText) verify.findViewById(R.id.login_input_captcha_code)).setText(AppServer.lastCaptcha());
        click(verify, R.id.login_request_code_btn);
        waitFor(() -> AppServer.lastCode(address) != null);
        ((EditText) verify.findViewById(R.id.login_input_code_et)).setText(AppServer.lastCode(address));
        click(verify, R.id.login_commit_btn);
        waitFor(verify::isFinishing);
    }

    @Test
    public void mobileIsBoundAndUnbound() {
        click(form, R.id.Mobile);
        Intent started = shadowOf(form).getNextStartedActivity();
        MobileVerificationForm verify = start(MobileVerificationForm.class, started);
        verify(verify, "13912345678");
        // The verification screen itself stores the mobile number and leaves the mail empty.
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        assertEquals("13912345678", params()._Mobile);
        assertEquals("", params()._Mail);

        // UserForm only refreshes its fields after the result reaches it.
        returnFrom(started, verify);
        waitFor(() -> text(R.id.Mobile_content).equals("13912345678"));
        click(form, R.id.Mobile);
        // A second click on a bound item asks before unbinding; confirm accepts that question.
        confirm(null);
        waitFor(() -> text(R.id.Mobile_content).equals(""));
        assertEquals("", params()._Mobile);
    }

    @Test
    public void emailIsBoundAndUnbound() {
        click(form, R.id.Mail);
        Intent started = shadowOf(form).getNextStartedActivity();
        EmailVerificationForm verify = start(EmailVerificationForm.class, started);
        // A text field, so the keyboard shows.
        EditText address = (EditText) verify.findViewById(R.id.login_input_phone_et);
        // Masking with TYPE_MASK_CLASS compares only the input class, so variation flags such as
        // an email variant do not affect the check.
        assertEquals(InputType.TYPE_CLASS_TEXT, address.getInputType() & InputType.TYPE_MASK_CLASS);
        verify(verify, "alice@example.org");
        returnFrom(started, verify);
        waitFor(() -> text(R.id.Mail_content).equals("alice@example.org"));
        click(form, R.id.Mail);
        confirm(null);
        waitFor(() -> text(R.id.Mail_content).equals(""));
    }

    @Test
    public void wechatIsBoundAndUnbound() {
        install("com.tencent.mm");
        click(form, R.id.Wechat);
        // The WeChat screen is driven with the intent the form started and finishes right after
        // handling it.
        WXEntryActivity answer = Robolectric.buildActivity(WXEntryActivity.class, waitForStart(form)).create().get();
        assertTrue(answer.isFinishing());
        // Pausing and resuming lets the form react to the WeChat answer it has just received.
        controller.pause().resume();
        Dialog reply = bound("微信绑定成功");
        waitFor(() -> text(R.id.Wechat_content).equals("已绑定"));
        assertNotEquals("", params()._WXOpenID);

        click(form, R.id.Wechat);
        // Passing the earlier success dialog makes confirm wait for the unbind question instead of
        // returning that dialog.
        confirm(reply);
        waitFor(() -> text(R.id.Wechat_content).equals("未绑定"));
    }

    @Test
    public void qqIsBoundAndUnbound() {
        install("com.tencent.mobileqq");
        click(form, R.id.QQ);
        // The QQ screen's result is delivered back with code 0 and no data.
        shadowOf(form).receiveResult(waitForStart(form), 0, null);
        Dialog reply = bound("QQ绑定成功");
        waitFor(() -> text(R.id.QQ_content).equals("已绑定"));
        assertNotEquals("", params()._QQOpenID);

        click(form, R.id.QQ);
        confirm(reply);
        waitFor(() -> text(R.id.QQ_content).equals("未绑定"));
    }

    @Test
    public void signOutForgetsThePassword() {
        click(form, R.id.btnQuit);
        assertTrue(form.isFinishing());
        // The default "x" makes a missing key fail the check, so the stored password must really
        // be an empty string.
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("WatermarkNet", 0).getString("Password", "x"));
        assertEquals("", params()._Password);
    }
}
