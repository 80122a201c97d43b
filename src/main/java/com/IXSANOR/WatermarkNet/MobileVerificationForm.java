/*
 * Binds a phone number to the account in two server steps, each protected by an image captcha and
 * an SMS code. onResume fetches a captcha on a worker thread, and the handler stores its Key and
 * shows the GIF. The request button checks the number and the typed captcha, then sends them with
 * Key. Its reply either fetches a fresh captcha or starts a countdown thread that ticks the button
 * label once per second. The commit button sends the number and SMS code; on success the number is
 * stored in ParamsManager and the activity finishes with RESULT_OK. Every worker thread reports
 * back only through SendMessage, so all view updates happen in handleMessage.
 */
package com.IXSANOR.WatermarkNet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.IXSANOR.WatermarkNet.Functions.CaptchaData;
import com.IXSANOR.WatermarkNet.Functions.OkHttpUtil;
import com.IXSANOR.WatermarkNet.Params.ParamsManager;

import java.io.IOException;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;

public class MobileVerificationForm extends Activity implements OnClickListener {

    private Button buttonCancel;
    private Button buttonRequestCode;
    private Button buttonCommit;
    private EditText inputPhoneEt;
    private TextView Txt;
    private TextView title;
    private EditText inputCodeEt;
    private EditText inputCCodeEt;
    private ImageView imgPic_captcha;
    private static final String TAG = MobileVerificationForm.class.getSimpleName();
    /**
     * Seconds left before the code can be requested again. The countdown thread decrements it, the
     * handler reads it for the label, -8 restores it and onDestroy zeroes it.
     */
    private int time = 120;
    /**
     * Starting value that -8 copies back into time, so every countdown runs for 120 seconds.
     */
    private final static int timeValue = 120;
    /**
     * Captcha key from the most recent -2 message; it is sent with the SMS request so the server
     * can match the typed captcha to the image shown.
     */
    private String Key = "";

    /**
     * requestWindowFeature has to come before setContentView, which Android requires, and
     * setFeatureInt after it, so the custom title bar can be applied.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.email);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
        buttonCancel = (Button) findViewById(R.id.buttonCancel);
        title = (TextView) findViewById(R.id.titleTextView);
        Txt = (TextView) findViewById(R.id.login_txt);
        inputPhoneEt = (EditText) findViewById(R.id.login_input_phone_et);
        inputCodeEt = (EditText) findViewById(R.id.login_input_code_et);

        buttonRequestCode = (Button) findViewById(R.id.login_request_code_btn);
        buttonCommit = (Button) findViewById(R.id.login_commit_btn);
        inputCCodeEt = (EditText) findViewById(R.id.login_input_captcha_code);
        imgPic_captcha = (ImageView) findViewById(R.id.login_captcha);

        title.setText(R.string.userInfo);
        Txt.setText("请输入手机号码，然后获取验证码\n（软件会自动尝试读取短信验证码）");
        buttonCancel.setText(R.string.button_back);
        buttonCommit.setText(R.string.submit);
        inputPhoneEt.setHint("请输入手机号码");
        inputPhoneEt.setInputType(InputType.TYPE_CLASS_PHONE);
        buttonRequestCode.setOnClickListener(this);
        buttonCommit.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);
    }

    /**
     * Runs on every resume, so returning to this screen always loads a new captcha; the network
     * call stays off the UI thread and its result arrives as message -2.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "执行onResume内容");
        // 开启子线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                CaptchaData captchaData = OkHttpUtil.WS_Captcha();
                SendMessage(-2, captchaData);
            }
        }).start();
    }

    /**
     * Branches on which view was tapped by comparing it with the stored button references.
     */
    @Override
    public void onClick(View w) {
        String phoneNum = inputPhoneEt.getText().toString();
        inputCodeEt.getText().toString();
        if (w == buttonRequestCode) {
            //判断是否是合法的手机号码
            ParamsManager.get(this);
            // On an invalid number a dialog is shown and the method returns, so no request is
            // sent.
            if (!ParamsManager.mobileNumVerify(phoneNum)) {
                new AlertDialog.Builder(this).setTitle(R.string.main_Attention).setMessage("手机号码不合法！").setPositiveButton(R.string.button_ok, null).show();
                return;
            }
            // Trimming first means a captcha field holding only spaces also counts as empty.
            if ((inputCCodeEt.getText().toString().trim()).equalsIgnoreCase("")) {
                new AlertDialog.Builder(this).setTitle(R.string.main_Attention).setMessage("请先输入图片中数字").setPositiveButton(R.string.button_ok, null).show();
                return;
            }
            // 开启子线程
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 获取结果
                    String data = OkHttpUtil.WS_Send_Sms_ValidateCode(inputPhoneEt.getText().toString(),Key,inputCCodeEt.getText().toString().trim());
                    // 给handler发消息这些消息在handler中处理
                    SendMessage(-6, data);
                }
            }).start();

        } else if (w == buttonCancel) {
            // Hands the caller back its own intent with RESULT_CANCELED.
            setResult(Activity.RESULT_CANCELED, getIntent());
            finish();
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

        } else if (w == buttonCommit) {
            // 开启子线程
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 获取结果
                    String data = OkHttpUtil.WS_BindingMobile(inputPhoneEt.getText().toString(),inputCodeEt.getText().toString());
                    // 给handler发消息这些消息在handler中处理
                    SendMessage(R.id.msg_common, data);

                }
            }).start();
        }
    }

    /**
     * Created on the main thread, so handleMessage runs there. Codes: -9 countdown tick, -8
     * countdown end, -2 captcha loaded, -6 SMS reply, R.id.msg_common binding reply.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // do your UI Operations here
            switch (msg.what) {
                case -9:
                    buttonRequestCode.setText("  重新发送(" + time + ")  ");
                    break;
                case -8:
                    buttonRequestCode.setText("  获取验证码  ");
                    buttonRequestCode.setEnabled(true);
                    // Restores the full 120 so the next countdown does not start from 0.
                    time = timeValue;
                    break;
                case -2: {
                    CaptchaData captchaData = (CaptchaData) msg.obj;
                    // Replaced with each new captcha, so the key always belongs to the image being
                    // shown.
                    Key = captchaData.Key_CaptchaData;
                    try {
                        // Builds the animated image straight from the bytes; on IOException the
                        // trace is printed and the previous image stays in place.
                        GifDrawable gifDrawable = new GifDrawable(captchaData.Byte_CaptchaData);
                        imgPic_captcha.setBackgroundDrawable(gifDrawable);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                break;
                case -6: {
                    try {

                        // The parsed list holds a numeric status at index 0, where 0 means
                        // success, and a message at index 1. A non-numeric status makes parseInt
                        // throw, and the catch below reports it.
                        ArrayList<String> resultList = ParamsManager.get(MobileVerificationForm.this).GetDetailInfo_Common((String) msg.obj);

                        if (Integer.parseInt(resultList.get(0)) != 0) {
                            // 失败
                            new AlertDialog.Builder(MobileVerificationForm.this).setTitle(R.string.main_Attention).setMessage("验证码发送失败！\n" + resultList.get(1)).setPositiveButton(R.string.button_ok, null).show();
                            //重新拿实时验证码
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    CaptchaData captchaData = OkHttpUtil.WS_Captcha();
                                    SendMessage(-2, captchaData);
                                }
                            }).start();
                            return;
                        }
                        Toast.makeText(getApplicationContext(), "验证码已经发送,请耐心等待1-2分钟", Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        String error = e.getMessage();
                        // Some exceptions have no message, so a fixed connection-error text is
                        // shown instead.
                        if (error == null) {
                            error = "发生错误,无法连接";
                        }
                        new AlertDialog.Builder(MobileVerificationForm.this).setTitle(R.string.button_error).setMessage(error).setPositiveButton(R.string.button_ok, null).show();
                        return;
                    }
                    // The button stays disabled until -8 arrives, which blocks a second send while
                    // the countdown runs; a second reply to an earlier tap starts no second one.
                    if (!buttonRequestCode.isEnabled()) break;
                    buttonRequestCode.setEnabled(false);
                    buttonRequestCode.setText("  重新发送(" + time + ")  ");
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Each pass posts -9 and then sleeps one second before decrementing.
                            // From 120 this posts labels 120 down to 1, which is 120 ticks, then
                            // exits at 0 and posts -8.
                            while (time > 0) {
                                handler.sendEmptyMessage(-9);
                                // Catches time being zeroed by onDestroy after the loop test, so
                                // the thread skips the sleep.
                                if (time <= 0) {
                                    break;
                                }
                                // 等待1000毫秒（1秒）
                                try {
                                    Thread.sleep(1000L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                time--;
                            }
                            handler.sendEmptyMessage(-8);
                        }
                    }).start();
                }
                break;
                case R.id.msg_common: {
                    try {

                        // The reply has the same status/message layout as in -6.
                        ArrayList<String> resultList = ParamsManager.get(MobileVerificationForm.this).GetDetailInfo_Common((String) msg.obj);

                        // On failure the activity stays open for another try; unlike -6, no new
                        // captcha is fetched.
                        if (Integer.parseInt(resultList.get(0)) != 0) {
                            // 失败
                            new AlertDialog.Builder(MobileVerificationForm.this).setTitle(R.string.main_Attention).setMessage("验证失败！\n" + resultList.get(1)).setPositiveButton(R.string.button_ok, null).show();
                            return;
                        }
                        // The verified phone number is stored in the _Mobile field of ParamsManager
                        // before RESULT_OK is returned to the caller.
                        ParamsManager.get(MobileVerificationForm.this)._Mobile = inputPhoneEt.getText().toString();
                        Toast.makeText(getApplicationContext(), "验证通过", Toast.LENGTH_LONG).show();
                        Intent intent = MobileVerificationForm.this.getIntent();
                        MobileVerificationForm.this.setResult(Activity.RESULT_OK, intent);
                        MobileVerificationForm.this.finish();
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    } catch (Exception e) {
                        String error = e.getMessage();
                        if (error == null) {
                            error = "发生错误,无法连接";
                        }
                        new AlertDialog.Builder(MobileVerificationForm.this).setTitle(R.string.button_error).setMessage(error).setPositiveButton(R.string.button_ok, null).show();
                        return;
                    }
                }
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Zeroing time makes the countdown's loop test fail at its next check, so that thread stops
     * within about a second and then posts -8.
     */
    @Override
    protected void onDestroy() {
        time = 0; // ends the countdown thread
        super.onDestroy();
    }

    /**
     * Wraps a code and payload in a Message and queues it to handler. It can be called from any
     * thread; messages are handled on the main thread in the order they are sent.
     */
    private void SendMessage(int msgCode, Object data) {
        Message smsg = new Message();
        smsg.what = msgCode;
        smsg.obj = data; //消息的内容
        handler.sendMessage(smsg);
    }
}
