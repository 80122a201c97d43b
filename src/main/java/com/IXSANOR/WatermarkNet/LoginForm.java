/*
 * Handles sign-in with a username and password, plus a WeChat registration path that runs when
 * another screen sets _LoginByWeChat and this one resumes. All state lives in the settings object
 * from ParamsManager.get(this), which the form reads, changes and persists with SaveParams.
 * onCreate records the system language and wires the views. onResume refills the fields, applies
 * language-specific text and runs the WeChat call with its retry. Typed logins are stored and
 * hashed locally, then the form finishes with RESULT_OK. GetDetailInfo turns a server JSON reply
 * into [status, message] and copies credentials into the settings when status is 0.
 */
package com.IXSANOR.WatermarkNet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;

import com.IXSANOR.WatermarkNet.Functions.OkHttpUtil;
import com.IXSANOR.WatermarkNet.Params.MD5;
import com.IXSANOR.WatermarkNet.Params.ParamsManager;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginForm extends Activity implements OnClickListener {
    private static final String TAG = LoginForm.class.getSimpleName();

    private TextView textViewBlank2, textViewBlank3;
    private Button buttonCancel, buttonLogin, buttonRegist;
    private EditText editUserName, editPassword;
    private CheckBox checkBox;

    private TextView title;

    // 登录窗口显示内容
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "执行onCreate内容");
        // This runs before super.onCreate, so the language is set before anything else on this
        // screen reads it. getLanguage returns only the language code, so a Chinese locale of any
        // region gives "zh". The later "zh"/"en" comparisons depend on this value.
        ParamsManager.get(this)._Language = Locale.getDefault().getLanguage().toLowerCase();
        Log.e(TAG, "系统语言：" + ParamsManager.get(this)._Language);

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); // 自定义标题栏，须在setContentView之前调用
        setContentView(R.layout.userloginform);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 禁用横屏
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
        try {
            textViewBlank2 = (TextView) findViewById(R.id.textViewBlank2);
            textViewBlank3 = (TextView) findViewById(R.id.textViewBlank3);
            buttonLogin = (Button) findViewById(R.id.btnLogin);
            buttonRegist = (Button) findViewById(R.id.btnRegist);
            editUserName = (EditText) findViewById(R.id.edtUserName);
            editPassword = (EditText) findViewById(R.id.edtPassword);
            checkBox = (CheckBox) findViewById(R.id.checkBox1);
            buttonCancel = (Button) findViewById(R.id.buttonCancel);
            title = (TextView) findViewById(R.id.titleTextView);
        } catch (Exception ex) {
            String s = ex.getMessage();
            new AlertDialog.Builder(LoginForm.this).setTitle("初始化控件时发生错误").setMessage(s).setPositiveButton("确定", null).show();
            finish();
        }

        // 控件显示内容
        checkBox.setVisibility(View.INVISIBLE);
        title.setText(R.string.userlogin);
        buttonCancel.setText(R.string.button_back);
        buttonRegist.setText(R.string.userregist);


        // 按钮监听
        buttonLogin.setOnClickListener(this);
        buttonRegist.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);


        // 复选框监听
        checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each change is saved at once rather than on login.
                ParamsManager.get(LoginForm.this)._Remember = checkBox.isChecked();
                Log.e(TAG, String.format("记住用户名和密码：%b", ParamsManager.get(LoginForm.this)._Remember));
                ParamsManager.get(LoginForm.this).SaveParams();
            }
        });
    }


    // 窗口加载事件
    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "执行onResume内容");
        // This runs on every return to the foreground, so typed text is replaced by the stored
        // values. After a login through this form, _Password holds the hashed value.
        editUserName.setText(ParamsManager.get(this)._Username); // 设置用户名
        editPassword.setText(ParamsManager.get(this)._Password); // 设置密码
        // When the stored flag differs from the current state, setChecked fires the listener
        // above, which saves the settings again.
        checkBox.setChecked(ParamsManager.get(this)._Remember); // 赋予CheckBox

        //根据当前语言环境，显示字符串信息
        if (ParamsManager.get(this)._Language.equalsIgnoreCase("zh")) {
            textViewBlank2.setText("用户名：");
            textViewBlank3.setText("密　码：");
            checkBox.setText("记住用户名和密码");
            buttonRegist.setText("");
            buttonLogin.setText("登　录");
        } else if (ParamsManager.get(this)._Language.equalsIgnoreCase("en")) {
            textViewBlank2.setText("User Name:");
            textViewBlank3.setText("Password :");
            checkBox.setText("Remember Password");
            buttonRegist.setText("");
            buttonLogin.setText("Sign in");
        }
        // Registration is switched off: the button's text is cleared and it is disabled, and its
        // click branch does nothing.
        buttonRegist.setEnabled(false); //按钮失效

        // 如果通过微信界面回调过来
        if (ParamsManager.get(this)._LoginByWeChat) {
            Log.e(TAG, "微信注册登录");
            // The flag is cleared before the network call, so a failed attempt is not repeated on
            // the next resume.
            ParamsManager.get(this)._LoginByWeChat = false; //重置过来
            try {
                String Result = OkHttpUtil.WS_RegistUserByWeChat();
                ArrayList<String> ResultList = GetDetailInfo(Result, "wechat");
                // Status 10 means log in again. CheckTokenAndLogin must return 0, and then the
                // registration is retried exactly once. A second 10 falls into the error branch
                // below.
                if (Integer.parseInt(ResultList.get(0)) == 10) //重新登录
                {
                    if (ParamsManager.get(this).CheckTokenAndLogin() != 0)
                        throw new Exception("登录失败！");
                    Result = OkHttpUtil.WS_RegistUserByWeChat();
                    ResultList = GetDetailInfo(Result, "wechat");
                }
                if (Integer.parseInt(ResultList.get(0)) == 0)
                    ParamsManager.get(this).SaveParams(); //确认无误后，保存当前的状态
                else {
                    // The screen closes when the error has been read.
                    new AlertDialog.Builder(this).setTitle(R.string.button_error).setMessage(ResultList.get(1)).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
                    return;
                }

                // A successful WeChat registration also closes the form, but with RESULT_CANCELED,
                // unlike the RESULT_OK of a typed login.
                ParamsManager.get(this)._FirstOpen = true; //重新登录，主窗口变为初始化状态，需要重新进行加载
                setResult(RESULT_CANCELED, getIntent());
                finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out); // 退出动画
            } catch (Exception ex) {
                // This catches a failed token check, a non-numeric status, and the
                // RuntimeException from GetDetailInfo on bad JSON. When the exception has no
                // message, a fixed Chinese text is shown.
                String s = ex.getMessage();
                if (s == null) s = "发生错误,无法连接"; //当返回字符串为空时候
                new AlertDialog.Builder(this).setTitle(R.string.button_error).setMessage(s).setPositiveButton(R.string.button_ok, null).show();
            }

        }
    }

    // 窗口跳转
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "requestCode:" + requestCode);
        Log.e(TAG, "resultCode:" + resultCode);
        // Only a result that came back with request code R.layout.registform and RESULT_OK is
        // acted on. Any other result leaves this form open.
        if (requestCode == R.layout.registform && resultCode == Activity.RESULT_OK) {
            Log.e(TAG, "注册后登录");
            ParamsManager.get(this)._FirstOpen = true; // 注册后，需要再次登录刷新页面
            setResult(RESULT_OK, getIntent());
            finish();
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out); // 退出动画
        }
    }

    @Override
    public void onClick(View v) {
        if (v == buttonLogin) {
            // Both fields must be non-empty. Each check shows its own message and returns before
            // anything is stored.
            String username = editUserName.getText().toString();
            String password = editPassword.getText().toString();
            Log.e(TAG, "普通点击按钮登录");
            // =============================================================== 检查用户名和密码是否为空
            if (username.length() == 0) {
                new AlertDialog.Builder(this).setTitle(R.string.button_error).setMessage(R.string.settingform_EnterUserName)
                        .setPositiveButton(R.string.button_ok, null).show();
                return;
            }


            if (password.length() == 0) {
                new AlertDialog.Builder(this).setTitle(R.string.button_error).setMessage(R.string.settingform_EnterPassword)
                        .setPositiveButton(R.string.button_ok, null).show();
                return;
            }

            // =============================================================== MD5 加密
            String enteredPassword = password;
            String passwordToSave = enteredPassword;
            // The form is prefilled with the stored value, so submitting that value unchanged
            // (ignoring case) keeps it as is. Any other text is hashed with MD5. For example, a
            // stored hash re-submitted is saved unchanged, while newly typed text is replaced by
            // its hash.
            if (enteredPassword.compareToIgnoreCase(ParamsManager.get(this)._Password) != 0) //比对旧密码
            {
                try {
                    passwordToSave = MD5.getMD5Str(enteredPassword);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            password = passwordToSave;
            // =============================================================== MD5 加密结束

            // =============================================================== 赋予账号密码，并存储
            ParamsManager.get(this)._LoginName = username;
            ParamsManager.get(this)._Username = username;
            ParamsManager.get(this)._Password = password;
            ParamsManager.get(this).SaveParams();
            // =============================================================== 赋予账号密码，并存储

            ParamsManager.get(this)._FirstOpen = true; //恢复初始状态
            setResult(RESULT_OK, getIntent());
            finish();
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out); // 退出动画
            //将输入法键盘收起
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);


        } else if (v == buttonRegist) {
            // 注册按钮已禁用，不做处理
        } else if (v == buttonCancel) {
            setResult(RESULT_CANCELED, getIntent());
            finish();
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out); // 退出动画
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {

            // Camera and D-pad center fall through to break and then reach super.onKeyDown.
            case KeyEvent.KEYCODE_CAMERA:

            case KeyEvent.KEYCODE_DPAD_CENTER:

                break;
            // Back only shows the exit dialog. Returning false here skips super.onKeyDown.
            case KeyEvent.KEYCODE_BACK: // 按下后退键，提示用户是否退出
                new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.button_ask).setMessage(R.string.main_exit)
                        .setPositiveButton(R.string.button_exit, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // 点击退出按钮，退出应用程序
                                ParamsManager.get(LoginForm.this)._FirstOpen = true;
                                Intent i = new Intent(Intent.ACTION_MAIN);
                                i.addCategory(Intent.CATEGORY_HOME);
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i); // 调用系统的“Home” 系统默认返回到桌面页面.
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // 点击取消按钮， 取消对话框，什么都不做
                    }
                }).show();

                // 不交给系统处理，避免窗口在对话框弹出时被直接关闭
                return false;
            // Search and Home return false without passing the key to super.onKeyDown.
            case KeyEvent.KEYCODE_SEARCH:

                return false;
            case KeyEvent.KEYCODE_MENU:
                // Menu opens the options menu and returns true, which marks the key as handled.
                openOptionsMenu();

                return true;
            case KeyEvent.KEYCODE_HOME:

                return false;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * @param result 服务器返回结果
     * @param lx     注册类型
     */
    private ArrayList<String> GetDetailInfo(String result, String lx) {
        try {
            JSONObject jObject = new JSONObject(result);
            String status = jObject.getString("status");
            String message = jObject.getString("message");

            // "data" must be a JSON object given as a string. It is parsed before status is
            // checked, so a reply without it throws even when it reports an error.
            JSONObject jdata = new JSONObject(jObject.getString("data"));

            ArrayList<String> ResultList = new ArrayList<String>();
            ResultList.add(status);
            ResultList.add(message);

            // A non-numeric status throws NumberFormatException, which is not caught here and
            // reaches the caller. Credentials are written only for status 0, and they are kept in
            // memory until the caller saves.
            if (Integer.parseInt(status) == 0) {
                if (lx.equalsIgnoreCase("uuid") || lx.equalsIgnoreCase("qq")) {
                    ParamsManager.get(this)._Username = jdata.getString("loginName");
                    ParamsManager.get(this)._Password = jdata.getString("password");

                    // Only the uuid and qq types clear the stored mobile number.
                    ParamsManager.get(this)._Mobile = ""; //清空手机号
                } else if (lx.equalsIgnoreCase("wechat")) {
                    ParamsManager.get(this)._Username = jdata.getString("loginName");
                    // For WeChat, loginName is stored both as the username and as _WXOpenID.
                    ParamsManager.get(this)._WXOpenID = jdata.getString("loginName");
                    ParamsManager.get(this)._Password = jdata.getString("password");
                } else if (lx.equalsIgnoreCase("mobile")) {
                    ParamsManager.get(this)._Username = jdata.getString("loginName");
                    ParamsManager.get(this)._Password = jdata.getString("password");
                }
            }
            return ResultList;
        } catch (JSONException e) {
            e.printStackTrace();
            // The caller's catch shows the parser's message.
            throw new RuntimeException(e.getMessage(), e);
        }
    }


}
