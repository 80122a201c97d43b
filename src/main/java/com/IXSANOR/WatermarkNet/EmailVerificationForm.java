/*
 * Lets the user bind an email address by requesting a code sent to that address and then
 * submitting it. Each time the screen comes to the front a picture captcha is fetched; its Key is
 * kept and must be sent, with the digits the user typed, when requesting the email code. Every
 * network call runs on a worker thread and posts its result through SendMessage to the handler,
 * which updates the UI on the main thread. After a code is sent, a countdown thread and the
 * handler share the time field to keep the request button disabled for timeValue seconds. A
 * successful submission stores the address in ParamsManager and returns RESULT_OK.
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

public class EmailVerificationForm  extends Activity implements View.OnClickListener {
    private EditText inputEmailEt;
    private EditText inputCodeEt;

    private EditText inputCCodeEt;

    private Button buttonRequestCode;
    private Button buttonCommit;
    private ImageView imgPic_captcha;

    /**
     * 120s倒计时
     */
    private static final int timeValue = 120;
    /**
     * Seconds left in the resend countdown: decremented by the countdown thread, read by the
     * handler for the label, reset to timeValue when the countdown ends, and forced to 0 by
     * onDestroy.
     */
    private int time = timeValue;

    /**
     * Codes for the captcha and send-code replies; the countdown also posts the literal codes -9
     * for each tick and -8 when finished, and the bind reply uses R.id.msg_common.
     */
    private static final int msg_CaptchaData = -2;
    private static final int GET_CODE_M = -6;

    private Button buttonCancel;
    private TextView title;
    private TextView Txt;

    private final static String TAG = EmailVerificationForm.class.getSimpleName();
    /**
     * Key of the captcha currently shown, filled in from each captcha reply; it stays empty until
     * the first one arrives and is sent with the typed captcha digits when asking for the email
     * code.
     */
    private String Key="";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); //声明使用自定义标题
        setContentView(R.layout.email);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.titlebar_left);

        buttonCancel = (Button) findViewById(R.id.buttonCancel);
        title = (TextView)this.findViewById(R.id.titleTextView);
        Txt=(TextView)this.findViewById(R.id.login_txt);

        inputEmailEt = (EditText) findViewById(R.id.login_input_phone_et);
        inputCodeEt = (EditText) findViewById(R.id.login_input_code_et);
        buttonRequestCode = (Button) findViewById(R.id.login_request_code_btn);
        buttonCommit = (Button) findViewById(R.id.login_commit_btn);

        inputCCodeEt = (EditText) findViewById(R.id.login_input_captcha_code);
        imgPic_captcha =(ImageView)this.findViewById(R.id.login_captcha);

        title.setText("验证邮箱");
        Txt.setText("请输入邮箱地址，然后获取验证码");
        buttonCancel.setText(R.string.button_back);
        buttonCommit.setText(R.string.submit);
        inputEmailEt.setHint("请输入邮箱地址");
        // Switches the keyboard to an email layout for the address field.
        inputEmailEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);



        /**
         * 请求验证码按钮,绑定点击事件，当用户点击的时候，就去后台获取这个验证码
         */
        buttonRequestCode.setOnClickListener(this);
        buttonCommit.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);
    }

    /**
     * 每次回到界面时重新获取图形验证码
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.e(TAG, "执行onResume内容");
        // The fetch runs on a worker thread; the image and its key reach the UI through the
        // msg_CaptchaData case.
        new Thread(new Runnable() {
            @Override
            public void run() {
                CaptchaData captchaData = OkHttpUtil.WS_Captcha();
                SendMessage(msg_CaptchaData, captchaData);
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        // The address is read once here for local validation; the worker threads below read the
        // fields again when they run.
        final String email = inputEmailEt.getText().toString();
        if (v == buttonRequestCode) {  //获取验证码
            // Both checks happen before any network call: an address rejected by mailAddressVerify
            // or a blank captcha entry shows a dialog and returns without sending anything.
            if (!ParamsManager.get(this).mailAddressVerify(email)){
                new AlertDialog.Builder(this)      //获取当前界面
                        .setTitle(R.string.main_Attention)
                        .setMessage("邮箱地址不合法！")
                        .setPositiveButton(R.string.button_ok, null)
                        .show();
                return;
            }

            if (inputCCodeEt.getText().toString().trim().equalsIgnoreCase("")){
                new AlertDialog.Builder(this)      //获取当前界面
                        .setTitle(R.string.main_Attention)
                        .setMessage("请先输入图片中数字")
                        .setPositiveButton(R.string.button_ok, null)
                        .show();
                return;
            }


            //请求后台发送邮箱验证码
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Sends the address, the current captcha Key and the trimmed captcha digits;
                    // the reply goes to the GET_CODE_M case, which starts the countdown on
                    // success.
                    String s = OkHttpUtil.WS_Send_Email_ValidateCode(inputEmailEt.getText().toString(), Key ,inputCCodeEt.getText().toString().trim());
                    SendMessage(GET_CODE_M,s);

                }
            }).start();
        } else if (v == buttonCommit) {  //提交
            // Submission does no local check; the service decides whether the address and code
            // match, and the msg_common case acts on its answer.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String s = OkHttpUtil.WS_BindingEmail(inputEmailEt.getText().toString(), inputCodeEt.getText().toString());
                    SendMessage(R.id.msg_common, s);
                }
            }).start();
        } else if (v == buttonCancel) {
            Intent intent1 = this.getIntent();
            setResult(this.RESULT_CANCELED, intent1);
            this.finish();

            this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }

    }

    @Override
    protected void onDestroy() {
        // The thread's loop exits at its next check of time, after which it still posts -8 to the
        // handler.
        time = 0; // ends the countdown thread
        super.onDestroy();
    }

    private void SendMessage(int what, Object obj) {
        Message msg = new Message();
        msg.what = what;
        msg.obj = obj;

        handler.sendMessage(msg);
    }

    /**
     * Bound to the main thread's looper, so every case runs on the UI thread. Replies to the bind
     * and send-code calls go through GetDetailInfo_Common, where element 0 is a status string with
     * 0 for success and element 1 the message shown otherwise.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case R.id.msg_common:
                    //绑定邮箱后返回处理验证结果
                    try {
                        ArrayList<String> ar = ParamsManager.get(EmailVerificationForm.this).GetDetailInfo_Common((String) msg.obj);
                        String result = ar.get(0);
                        if (Integer.parseInt(result) == 0) {

                            //邮箱认证成功，把email参数保存起来
                            ParamsManager.get(EmailVerificationForm.this)._Mail = inputEmailEt.getText().toString();
                            Toast.makeText(getApplicationContext(), "验证通过", Toast.LENGTH_LONG).show();

                            // Hands the starting intent back with RESULT_OK so the caller learns
                            // the address was bound.
                            Intent intent1 = getIntent();
                            setResult(RESULT_OK, intent1);
                            finish();
                            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        } else {
                            new AlertDialog.Builder(EmailVerificationForm.this)      //获取当前界面
                                    .setTitle(R.string.main_Attention)
                                    .setMessage("验证失败！\n" + ar.get(1))
                                    .setPositiveButton(R.string.button_ok, null)
                                    .show();
                        }
                    }
                    catch(Exception e){
                        // Reached on a null or unparsable response or a non-numeric status; a null
                        // exception message falls back to a generic connection error text.
                        String result = e.getMessage();
                        if (null == result)
                            result = "发生错误,无法连接";
                        //错误提示
                        new AlertDialog.Builder(EmailVerificationForm.this)      //获取当前界面
                                .setTitle(R.string.button_error)
                                .setMessage(result)
                                .setPositiveButton(R.string.button_ok, null)
                                .show();

                    }
                    break;
                case msg_CaptchaData:
                    CaptchaData captchaData = (CaptchaData) msg.obj;
                    // The key is stored before the image is decoded, so it changes even if the GIF
                    // bytes fail to decode and the earlier picture stays on screen.
                    Key = captchaData.Key_CaptchaData;
                    try {
                        GifDrawable gifDrawable = new GifDrawable(captchaData.Byte_CaptchaData);

                        imgPic_captcha.setBackgroundDrawable(gifDrawable);
                        // This break leaves the switch on success; the one below is reached only
                        // after an IOException.
                        break;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;
                case GET_CODE_M:
                    try {
                        ArrayList<String> ar = ParamsManager.get(EmailVerificationForm.this).GetDetailInfo_Common((String) msg.obj);
                        String result = ar.get(0);

                        // On success a toast confirms and control falls through to the countdown
                        // below; on a refusal a fresh captcha and key are fetched and the method
                        // returns, leaving the button enabled.
                        if (Integer.parseInt(result) == 0) {
                            Toast.makeText(getApplicationContext(), "验证码已经发送,请耐心等待1-2分钟", Toast.LENGTH_LONG).show();
                        } else {
                            new AlertDialog.Builder(EmailVerificationForm.this)
                                    .setTitle(R.string.main_Attention)
                                    .setMessage("验证码发送失败！\n" + ar.get(1))
                                    .setPositiveButton(R.string.button_ok, null)
                                    .show();

                            Thread thread = new Thread(new Runnable() {
                               @Override
                               public void run() {
                                   CaptchaData captchaData = OkHttpUtil.WS_Captcha();
                                   SendMessage(msg_CaptchaData, captchaData);
                               }
                            });
                            thread.start();
                            return;
                        }
                    }
                    catch(Exception e){
                        String result = e.getMessage();
                        if (null == result)
                            result = "发生错误,无法连接";
                        //错误提示
                        new AlertDialog.Builder(EmailVerificationForm.this)      //获取当前界面
                                .setTitle(R.string.button_error)
                                .setMessage(result)
                                .setPositiveButton(R.string.button_ok, null)
                                .show();

                        // Exceptions also return early, so no countdown starts after a failed
                        // request.
                        return;
                    }

                    //不间断的循环，当时间到了，终止循环
                    if (!buttonRequestCode.isEnabled()) break; // a countdown already runs
                    // Disabling the button both blocks repeat taps and marks that a countdown is
                    // running, which the check above relies on.
                    buttonRequestCode.setEnabled(false);

                    buttonRequestCode.setText("  重新发送(" + time + ")  ");  //取消点击

                    // Each pass posts a tick showing the current time, sleeps a second, then
                    // decrements: starting at 120, the label shows 120 down to 1, time reaches 0
                    // after about 120 seconds, and the loop ends and posts -8. If onDestroy sets
                    // time to 0 during the sleep, the decrement takes it to -1, the loop still
                    // ends, and -8 is still posted.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (time > 0) {
                                handler.sendEmptyMessage(-9);
                                // Skips the sleep when time was zeroed after the loop condition
                                // was checked.
                                if (time <= 0) {
                                    break;
                                }
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                time--;
                            }
                            //当倒计时结束，我们告诉handler去完成我们想要做的事情
                            handler.sendEmptyMessage(-8);
                        }
                    }).start();
                    break;
                case -9:
                    //倒计时内执行，显示剩余秒数
                    buttonRequestCode.setText("  重新发送(" + time + ")  ");
                    break;
                // Restores the button and resets time to timeValue, so the next successful request
                // starts a fresh full countdown.
                case -8:
                    //倒计时结束，此时再将button设置成能点击的状态，并显示原来的文字
                    buttonRequestCode.setText("  获取验证码  ");
                    buttonRequestCode.setEnabled(true);     //该按钮可以点击
                    time = timeValue;   //重置
            }
        }

    };
}
