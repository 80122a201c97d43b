/*
 * Covers every sign-in route reached from the mobile login screen, plus the user-name form and
 * registration, against the in-process AppServer. Each route ends in assertSignedIn, which waits
 * for the screen to finish, reloads the stored parameters and requires CheckTokenAndLogin to
 * return 0, so a route passes only if it left credentials the server accepts. Captchas and SMS
 * codes are read back from AppServer's log rather than typed as constants. The controller field
 * keeps MobileForm's lifecycle so tests that hand control to another activity can pause and resume
 * it.
 */
package com.IXSANOR.WatermarkNet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.EditText;

import com.IXSANOR.WatermarkNet.Functions.OkHttpUtil;
import com.IXSANOR.WatermarkNet.Params.MD5;
import com.IXSANOR.WatermarkNet.wxapi.WXEntryActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import appserver.AppServer;

/** MobileForm, LoginForm and RegistForm: each sign-in leaves an account that logs in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTest {
    /**
     * A well-formed eleven-digit number; the SMS code sent to it is looked up by this same key.
     */
    private static final String MOBILE = "13812345678";
    private ActivityController<MobileForm> controller;

    /** Opens MobileForm as MainForm does and waits for its captcha picture. */
    private MobileForm openMobileForm() {
        // setup() runs create, start and resume, so the form is fully shown before the captcha
        // wait.
        controller = Robolectric.buildActivity(MobileForm.class).setup();
        MobileForm form = controller.get();
        waitForCaptcha(form);
        return form;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks and returns the message of the alert dialog it shows. */
    private static String alert(Activity activity, int id) {
        // Remembering the previous dialog lets waitForDialog return only one shown by this click,
        // not a stale one from an earlier step.
        Dialog before = ShadowDialog.getLatestDialog();
        click(activity, id);
        return shadowOf((AlertDialog) waitForDialog(before)).getMessage().toString();
    }

    /** The form has closed and the saved account logs in (WS_Login sends _LoginName, _Password). */
    private static void assertSignedIn(Activity form) throws Exception {
        waitFor(form::isFinishing);
        params().LoadParams();
        assertEquals(0, params().CheckTokenAndLogin());
    }

    @Test
    public void smsCodeIsRequestedWithTheCaptcha() throws Exception {
        MobileForm form = openMobileForm();
        type(form, R.id.login_input_phone_et, "12345");
        // Checks run in order: first a malformed number is refused, then a valid number without a
        // picture code.
        assertTrue(alert(form, R.id.login_request_code_btn).contains("手机号码不合法"));
        type(form, R.id.login_input_phone_et, MOBILE);
        assertTrue(alert(form, R.id.login_request_code_btn).contains("请先输入图片中数字"));

        // A wrong picture code is refused by the server, and a new picture replaces the used one.
        Drawable old = form.findViewById(R.id.login_captcha).getBackground();
        type(form, R.id.login_input_captcha_code, "x");
        assertTrue(alert(form, R.id.login_request_code_btn).contains("验证码发送失败"));
        // Compares by reference, so any new Drawable object counts as a refreshed picture.
        waitFor(() -> form.findViewById(R.id.login_captcha).getBackground() != old);

        // Setting the private countdown to 2 seconds keeps the test short: the button shows the
        // retry text with 2, then re-enables and shows its initial label again.
        Field time = MobileForm.class.getDeclaredField("time");
        time.setAccessible(true);
        time.set(form, 2);
        type(form, R.id.login_input_captcha_code, AppServer.lastCaptcha());
        Button request = form.findViewById(R.id.login_request_code_btn);
        click(form, R.id.login_request_code_btn);
        // The button is disabled while counting down, the sign the request was accepted; the code
        // must exist on the server by then.
        waitFor(() -> !request.isEnabled());
        assertNotNull(AppServer.lastCode(MOBILE));
        assertTrue(request.getText().toString().contains("重新发送(2)"));
        waitFor(request::isEnabled);
        assertTrue(request.getText().toString().contains("获取验证码"));
    }

    @Test
    public void phoneLogin() throws Exception {
        MobileForm form = openMobileForm();
        type(form, R.id.login_input_phone_et, MOBILE);
        type(form, R.id.login_input_captcha_code, AppServer.lastCaptcha());
        click(form, R.id.login_request_code_btn);
        waitFor(() -> AppServer.lastCode(MOBILE) != null);
        // A wrong code "0" must be refused with an alert before the real one is entered, so the
        // form stays open between the two attempts.
        type(form, R.id.login_input_code_et, "0");
        assertTrue(alert(form, R.id.login_commit_btn).contains("验证失败"));
        type(form, R.id.login_input_code_et, AppServer.lastCode(MOBILE));
        click(form, R.id.login_commit_btn);
        assertSignedIn(form);
        // RESULT_OK tells the caller that a login happened.
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
    }

    @Test
    public void oneTapLoginByDevice() throws Exception {
        MobileForm form = openMobileForm();
        // The id buttonFresh triggers the device-based login, which needs no typed input.
        click(form, R.id.buttonFresh);
        assertSignedIn(form);
    }

    @Test
    public void weChatAndQQNotInstalled() {
        MobileForm form = openMobileForm();
        // Without the apps installed, each button shows an alert naming the missing app and the
        // screen stays open.
        assertTrue(alert(form, R.id.btnWeChat).contains("微信"));
        assertTrue(alert(form, R.id.btnQQ).contains("QQ"));
        assertFalse(form.isFinishing());
    }

    @Test
    public void weChatLogin() throws Exception {
        // install makes the WeChat package visible to the form's check, so the click starts an
        // outside activity instead of alerting.
        install("com.tencent.mm");
        MobileForm form = openMobileForm();
        click(form, R.id.btnWeChat);
        // The started intent is fed to WXEntryActivity as if the app answered; pausing MobileForm
        // around that mirrors it being in the background, and resuming lets it pick up the result.
        Intent answer = shadowOf(form).getNextStartedActivity();
        controller.pause();
        Robolectric.buildActivity(WXEntryActivity.class, answer).create();
        controller.resume();
        assertSignedIn(form);
        // On this route the WeChat open id becomes the login name.
        assertEquals(params()._LoginName, params()._WXOpenID);
    }

    @Test
    public void qqLogin() throws Exception {
        install("com.tencent.mobileqq");
        MobileForm form = openMobileForm();
        click(form, R.id.btnQQ);
        // The QQ screen's result is delivered straight back with code 0 and no data; the checks
        // below require that a QQ open id was stored.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), 0, null);
        assertSignedIn(form);
        assertFalse(params()._QQOpenID.equals(""));
    }

    @Test
    public void userNameLogin() throws Exception {
        // The account is registered on the server up front with the hashed password, so the login
        // form's hash has something to match.
        OkHttpUtil.WS_RegistUser("bob", MD5.getMD5Str("secret1"), "");
        MobileForm form = openMobileForm();
        click(form, R.id.btnUser);
        Intent link = shadowOf(form).getNextStartedActivity();
        // The user button opens LoginForm for a result; its intent is reused both to start that
        // form and to deliver the result back.
        assertEquals(LoginForm.class.getName(), link.getComponent().getClassName());

        LoginForm login = start(LoginForm.class, link);
        // An empty user name and then an empty password are each refused with their own message
        // before the valid pair is entered.
        type(login, R.id.edtUserName, "");
        assertEquals(login.getString(R.string.settingform_EnterUserName), alert(login, R.id.btnLogin));
        type(login, R.id.edtUserName, "bob");
        type(login, R.id.edtPassword, "");
        assertEquals(login.getString(R.string.settingform_EnterPassword), alert(login, R.id.btnLogin));
        type(login, R.id.edtPassword, "secret1");
        click(login, R.id.btnLogin);
        // The password is kept hashed, not as typed.
        assertEquals(MD5.getMD5Str("secret1"), params()._Password);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // MobileForm only closes after LoginForm's OK result is delivered back to it.
        shadowOf(form).receiveResult(link, Activity.RESULT_OK, null);
        assertSignedIn(form);
    }

    @Test
    public void registration() throws Exception {
        RegistForm form = start(RegistForm.class, new Intent());
        // Submitting an empty form first gives the missing-name message; mismatched passwords then
        // give the mismatch message.
        assertTrue(alert(form, R.id.buttonFresh).contains("请填写用户名"));
        type(form, R.id.edtUserName, "alice");
        type(form, R.id.edtPassword, "secret1");
        type(form, R.id.edtPassword2, "secret2");
        assertTrue(alert(form, R.id.buttonFresh).contains("密码不一致"));
        type(form, R.id.edtPassword2, "secret1");
        assertEquals(form.getString(R.string.main_RegistSuccessfully), alert(form, R.id.buttonFresh));
        // Accepting the success dialog is what closes the form.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertSignedIn(form);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
    }
}
