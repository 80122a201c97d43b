/*
 * Shows and edits the signed-in user's profile: avatar, name, gender, mobile, email, WeChat and QQ
 * bindings, score and password. Each edit runs an OkHttpUtil server call on a new background
 * thread, and that thread passes the raw reply to the main-thread handler through SendMessage,
 * with a negative code that names the operation. The handler parses the reply with
 * GetDetailInfo_Common (item 0 is a status where 0 means success, item 1 is a message), updates
 * the shared ParamsManager fields and then calls SetContent. SetContent fetches user info the same
 * way under code 0, and that branch copies ParamsManager's fields into the views, so the screen
 * always shows ParamsManager state and never the dialog input directly.
 */
package com.IXSANOR.WatermarkNet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.IXSANOR.WatermarkNet.Functions.BaseUiListener;
import com.IXSANOR.WatermarkNet.Functions.OkHttpUtil;
import com.IXSANOR.WatermarkNet.Params.MD5;
import com.IXSANOR.WatermarkNet.Params.ParamsManager;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Also acts as the click listener for the two buttons and every profile row, and onClick tells
 * them apart by reference comparison.
 */
public class UserForm extends Activity implements View.OnClickListener {
    private Button buttonCancel;
    private Button buttonQuit;
    /**
     * Each row has a label view (*_text) and, for most rows, a value view (*_content) that the
     * code-0 branch of the handler fills.
     */
    private TextView Photo_text;
    private TextView Username_text;
    private TextView Username_content;
    private TextView Name_text;
    private TextView Name_content;
    private TextView Gender_text;
    private TextView Gender_content;
    private TextView Mobile_text;
    private TextView Mobile_content;
    private TextView Mail_text;
    private TextView Mail_content;
    private TextView title;
    private TextView Wechat_text;
    private TextView Wechat_content;
    private TextView QQ_text;
    private TextView QQ_content;
    private TextView Score_text;
    private TextView Score_content;
    private TextView Password_text;
    private TextView UserGroupName_text;
    private TextView UserGroupName_content;
    /**
     * Clickable row containers. The row that is tapped picks the branch in onClick.
     */
    private LinearLayout Photo;
    private LinearLayout Username;
    private LinearLayout Name;
    private LinearLayout Gender;
    private LinearLayout Mobile;
    private LinearLayout Mail;
    private LinearLayout Wechat;
    private LinearLayout QQ;
    private LinearLayout Score;
    private LinearLayout Password;
    private LinearLayout UserGroupName;
    /**
     * Receives the avatar, either decoded from the saved photo file or the default profile icon.
     */
    private ImageView Photo_img;
    /**
     * Put in front of the server message when a password change fails. Nothing in this class
     * assigns it after initialisation.
     */
    private String ErrorMessage="";
    /**
     * Created only when the user starts a WeChat binding from the Wechat row.
     */
    private IWXAPI api;
    /**
     * Created in the QQ branch of onClick and used again in onActivityResult for request code
     * 10100, so that branch depends on the QQ row having been tapped first.
     */
    private Tencent mTencent;
    /**
     * Callback that mTencent.login reports to. The binding request itself is sent from
     * onActivityResult and not from this listener.
     */
    private BaseUiListener listener=new BaseUiListener(this);
    private static final String TAG = UserForm.class.getSimpleName();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, and setFeatureInt after it, or the
        // custom title bar is not applied.
        super.onCreate(savedInstanceState);
        //自定义标题
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        //Activity的默认 Layout
        setContentView(R.layout.userform);
        //锁定屏幕为竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //自定义标题布局
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
        // Looks up every view once. If a lookup or cast throws, an error dialog is shown and the
        // activity is finished.
        try {
            buttonCancel = (Button)findViewById(R.id.buttonCancel);
            buttonQuit = (Button)findViewById(R.id.btnQuit);
            title = (TextView)findViewById(R.id.titleTextView);
            Photo_text = (TextView) findViewById(R.id.Photo_text);
            Username_text = (TextView) findViewById(R.id.Username_text);
            Username_content = (TextView) findViewById(R.id.Username_content);
            Name_text = (TextView) findViewById(R.id.Name_text);
            Name_content = (TextView) findViewById(R.id.Name_content);
            Gender_text = (TextView) findViewById(R.id.Gender_text);
            Gender_content = (TextView) findViewById(R.id.Gender_content);
            Mobile_text = (TextView) findViewById(R.id.Mobile_text);
            Mobile_content = (TextView) findViewById(R.id.Mobile_content);
            Mail_text = (TextView) findViewById(R.id.Mail_text);
            Mail_content = (TextView) findViewById(R.id.Mail_content);
            Wechat_text = (TextView) findViewById(R.id.Wechat_text);
            Wechat_content = (TextView) findViewById(R.id.Wechat_content);
            QQ_text = (TextView) findViewById(R.id.QQ_text);
            QQ_content = (TextView) findViewById(R.id.QQ_content);
            Score_text = (TextView) findViewById(R.id.Score_text);
            Score_content = (TextView) findViewById(R.id.Score_content);
            Password_text = (TextView) findViewById(R.id.Password_text);
            UserGroupName_text = (TextView) findViewById(R.id.UserGroupName_text);
            UserGroupName_content = (TextView) findViewById(R.id.UserGroupName_content);
            Photo = (LinearLayout)findViewById(R.id.Photo);
            Username = (LinearLayout)findViewById(R.id.Username);
            Name = (LinearLayout)findViewById(R.id.Name);
            Gender = (LinearLayout)findViewById(R.id.Gender);
            Mobile = (LinearLayout)findViewById(R.id.Mobile);
            Mail = (LinearLayout)findViewById(R.id.Mail);
            Wechat = (LinearLayout)findViewById(R.id.Wechat);
            QQ = (LinearLayout)findViewById(R.id.QQ);
            Score = (LinearLayout)findViewById(R.id.Score);
            UserGroupName = (LinearLayout)findViewById(R.id.UserGroupName);
            Password = (LinearLayout)findViewById(R.id.Password);
            Photo_img=(ImageView) findViewById(R.id.Photo_img);
            buttonCancel.setText(R.string.button_back);
            buttonQuit.setText(R.string.button_Signout);
            title.setText(R.string.userInfo);
        } catch (Exception e) {
            String err=e.getMessage();
            new AlertDialog.Builder(UserForm.this)
                    .setTitle("初始化控件时发生错误")
                    .setMessage(err)
                    .setPositiveButton(R.string.button_ok, null)
                    .show();
            finish();
        }
        // Registers the activity as listener for each tappable row. UserGroupName is looked up but
        // gets no listener, so it is display-only.
        buttonCancel.setOnClickListener(this);
        buttonQuit.setOnClickListener(this);
        Photo.setOnClickListener(this);
        Username.setOnClickListener(this);
        Name.setOnClickListener(this);
        Gender.setOnClickListener(this);
        Mobile.setOnClickListener(this);
        Mail.setOnClickListener(this);
        Wechat.setOnClickListener(this);
        QQ.setOnClickListener(this);
        Score.setOnClickListener(this);
        Password.setOnClickListener(this);
    }

    @Override
    protected void onResume(){
        // Data is loaded here rather than in onCreate, so the profile is fetched again each time
        // the screen returns to the foreground, including after the sub-screens for mobile binding
        // return.
        super.onResume();
        Log.e(TAG, "执行onResume内容");
        SetContent();
        // The flag is cleared before the thread starts, so one set of the flag leads to exactly
        // one binding request. The reply arrives in the handler as code -9.
        if (ParamsManager.get(this)._LoginByWeChat){
            Log.e(TAG, "微信绑定");
            ParamsManager.get(this)._LoginByWeChat=false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String tmpTxt = OkHttpUtil.WS_BindingWechat();//回复
                    SendMessage(-9, tmpTxt);
                }
            }).start();
        }
    }

    /**
     * Fetches the full user record off the main thread and hands the reply to the handler as code
     * 0, which parses it into ParamsManager and redraws every field. Each handler branch ends by
     * calling this, so after any edit the view shows the server's state.
     */
    private void SetContent() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String tmpTxt=OkHttpUtil.WS_GetUserInfo();//回复
                SendMessage(0, tmpTxt);
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 comes from the Photo row's image picker. The chosen URI is opened through
        // the ContentResolver, and try-with-resources closes the stream once decoding finishes.
        if (requestCode == 1 && resultCode == RESULT_OK) { //相册头像设置
            Uri uri = data.getData();
            Log.e("uri", uri.toString());
            ContentResolver cr = this.getContentResolver();
            try (InputStream in = cr.openInputStream(uri)) {
                // decodeStream returns null when the content is not a decodable image, and
                // zoomBitmapAndSave then returns without uploading.
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                //上传
                zoomBitmapAndSave(bitmap);
            } catch (IOException e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                Log.e("Exception", e.getMessage(),e);
            }
        } else if (requestCode == 10 && resultCode == RESULT_OK) { //积分记录返回
            SetContent();
        } else if (requestCode == 11 && resultCode == RESULT_OK) { //邮件绑定
            SetContent();
        } else if (requestCode == 10100 && resultCode == 0) { //QQ登录返回
            mTencent.onActivityResult(requestCode, resultCode, data);
            mTencent.logout(getApplicationContext());
            Log.e(TAG, "QQ绑定操作");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String tmpTxt = OkHttpUtil.WS_BindingQQ();//回复
                    SendMessage(-8, tmpTxt);
                }
            }).start();

        }
        // Called for every request code, after the branches above have run.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Signing out clears the stored username, password and mobile and saves them. _FirstOpen
        // is set only after SaveParams has run. The activity then finishes with RESULT_CANCELED,
        // like the back button.
        if (v == buttonQuit) {
            ParamsManager.get(this)._Username ="";
            ParamsManager.get(this)._Password="";
            ParamsManager.get(this)._Mobile="";
            ParamsManager.get(this).SaveParams();
            ParamsManager.get(this)._FirstOpen=true;
            setResult(RESULT_CANCELED, getIntent());
            finish();
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        } else if (v == buttonCancel) {
            setResult(RESULT_CANCELED, getIntent());
            finish();
            overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
        } else if (v == Photo) { //头像
            Intent getImage = new Intent();
            getImage.setType("image/*");
            getImage.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(getImage, 1);

        } else if (v == Username) {

        } else if (v == Name) { //姓名
            //获取自定义布局
            LayoutInflater inflater = LayoutInflater.from(this);
            // dialog1 provides the single text field for the new name.
            final View dialog_view = inflater.inflate(R.layout.dialog1, null);
            final EditText editTextName=(EditText)dialog_view.findViewById(R.id.editTextName);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("姓名:"); //设置标题
            builder.setIcon(R.drawable.icon);
            builder.setView(dialog_view);
            builder.setPositiveButton(R.string.button_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The name is sent from a worker thread. The typed text is appended
                            // after "~" so that the handler can store it in ParamsManager if the
                            // server reports success (code -7).
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    String tmpTxt = OkHttpUtil.WS_Update_Name(editTextName.getText().toString());
                                    SendMessage(-7, tmpTxt + "~" + editTextName.getText().toString());
                                }
                            }).start();
                        }
                    });
            builder.setNegativeButton(R.string.button_cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });
            builder.show();
        } else if (v == Gender) { //性别
            // Keeps the gender from before the dialog opened. Picking an item writes straight into
            // ParamsManager._Gender, so this copy is what Cancel restores and what the handler
            // restores after a failed update.
            final int mSingleChoiceID=ParamsManager.get(this)._Gender;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The item index is the stored gender code: 0 unknown, 1 male, 2 female, the same
            // mapping the code-0 branch uses to display it.
            final String items[] = {"未知","男","女"};
            builder.setIcon(R.drawable.icon);
            builder.setTitle("性别");
            builder.setSingleChoiceItems(items, ParamsManager.get(this)._Gender, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Log.e(TAG, "执行内容"+which);
                    ParamsManager.get(UserForm.this)._Gender=which; //设置选中项
                }
            });
            builder.setPositiveButton(R.string.button_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Sends the currently selected gender, with the previous value
                                // after "~". For example, changing from 1 to 2 posts "reply~1"
                                // under code -6.
                                String tmpTxt = OkHttpUtil.WS_Update_Gender(ParamsManager.get(UserForm.this)._Gender);
                                SendMessage(-6, tmpTxt + "~" + mSingleChoiceID);
                            }
                        }).start();
                    }
                });
            builder.setNegativeButton(R.string.button_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ParamsManager.get(UserForm.this)._Gender=mSingleChoiceID;
                        return;
                    }
                });
            builder.create().show();
        } else if (v == Mobile) { //Mobile_content
            // An empty mobile field means no number is bound, so the verification screen opens.
            // Otherwise the tap offers to unbind.
            if (Mobile_content.getText().toString().equalsIgnoreCase("")) {
                Intent MobileBindingIntent = new Intent(this, MobileVerificationForm.class);
                // The request code passed here is a layout resource id. The refresh after this
                // screen comes from onResume, which runs when the activity returns.
                startActivityForResult(MobileBindingIntent, R.layout.email);
            } else {
                //解绑操作
                new AlertDialog.Builder(this)
                        .setTitle(R.string.main_Attention)
                        .setCancelable(false)
                        .setMessage("解除手机号码绑定？")
                        .setPositiveButton(R.string.button_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Unbinding runs off the main thread. Code -5 clears
                                                // the local mobile number only if the server reports
                                                // success.
                                                String tmpTxt = OkHttpUtil.WS_UnBindingMobile();
                                                SendMessage(-5, tmpTxt);
                                            }
                                        }).start();
                                    }
                                }
                        )
                        .setNegativeButton(R.string.button_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        return;
                                    }
                                }
                        )
                        .show();
            }
        } else if (v == Mail) { //Mail_content
            // Same pattern as the mobile row. An empty email opens EmailVerificationForm with
            // request code 11, which onActivityResult answers with a refresh.
            if (Mail_content.getText().toString().equalsIgnoreCase("")) {
                Intent EmailBindingIntent = new Intent(this, EmailVerificationForm.class);
                startActivityForResult(EmailBindingIntent, 11);
            } else {
                //解绑操作
                new AlertDialog.Builder(this)
                        .setTitle(R.string.main_Attention)
                        .setCancelable(false)
                        .setMessage("解除邮箱绑定？")
                        .setPositiveButton(R.string.button_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Code -4 clears the local email only when the
                                                // server reports success.
                                                String tmpTxt = OkHttpUtil.WS_UnBindingEmail();
                                                SendMessage(-4, tmpTxt);
                                            }
                                        }).start();
                                    }
                                }
                        )
                        .setNegativeButton(R.string.button_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        return;
                                    }
                                }
                        )
                        .show();
            }
        } else if (v == Wechat) { //Wechat_content
            Log.e(TAG, "点击buttonWeChat");
            // The row text reads "未绑定" (not bound) exactly when the code-0 branch found no WeChat
            // open ID, so this decides between binding and unbinding.
            if (Wechat_content.getText().toString().equalsIgnoreCase("未绑定")) {
                if (!ParamsManager.get(UserForm.this).isApkInstalled("com.tencent.mm")) {  // 检测手机是否安装微信
                    new AlertDialog.Builder(UserForm.this)
                            .setTitle(R.string.main_Attention)
                            .setMessage("未检测到手机安装微信")
                            .setPositiveButton(R.string.button_ok, null)
                            .show();
                } else {
                    // Starts WeChat authorisation for user info. Nothing here waits for the
                    // result; the binding call is made in onResume once
                    // ParamsManager._LoginByWeChat has been set.
                    api = WXAPIFactory.createWXAPI(UserForm.this, "YOUR_WX_APP_ID", true);
                    api.registerApp("YOUR_WX_APP_ID");
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "wechat_sdk_demo_test";
                    api.sendReq(req);
                }
            } else {
                new AlertDialog.Builder(UserForm.this)
                        .setTitle(R.string.main_Attention)
                        .setCancelable(false)
                        .setMessage("解除微信绑定？")
                        .setPositiveButton(R.string.button_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The local WeChat code and open ID are cleared before the
                                        // server is asked to unbind, so the redraw after code -3
                                        // shows the row as not bound whatever the server answered.
                                        ParamsManager.get(UserForm.this)._WXCode="";
                                        ParamsManager.get(UserForm.this)._WXOpenID="";
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                String tmpTxt = OkHttpUtil.WS_UnBindingWechat();
                                                SendMessage(-3, tmpTxt);
                                            }
                                        }).start();
                                    }
                                }
                        )
                        .setNegativeButton(R.string.button_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        return;
                                    }
                                }
                        )
                        .show();
            }
            // Runs as soon as the tap is handled, before any dialog choice or authorisation
            // completes.
            SetContent();
        } else if (v == QQ) {
            Log.e(TAG, "点击buttonQQ");
            final String mAppid = "YOUR_QQ_APP_ID";
            // The QQ row follows the WeChat logic: "未绑定" means start a binding, otherwise offer to
            // unbind.
            if (QQ_content.getText().toString().equalsIgnoreCase("未绑定")) {
                if (!ParamsManager.get(UserForm.this).isApkInstalled("com.tencent.mobileqq")) {  // 检测手机是否安装QQ
                    new AlertDialog.Builder(UserForm.this)
                            .setTitle(R.string.main_Attention)
                            .setMessage("未检测到手机安装QQ")
                            .setPositiveButton(R.string.button_ok, null)
                            .show();
                } else {
                    mTencent = Tencent.createInstance(mAppid, this.getApplicationContext());
                    // Login is started only when no QQ session is active. An already valid session
                    // is reported as a binding error instead.
                    if (!mTencent.isSessionValid()) {
                        mTencent.login(UserForm.this, "get_simple_userinfo", listener);
                    } else {
                        Toast.makeText(UserForm.this, "QQ绑定过程中发生错误", Toast.LENGTH_LONG).show();
                    }
                }
            }else{
                new AlertDialog.Builder(UserForm.this)
                        .setTitle(R.string.main_Attention)
                        .setCancelable(false)
                        .setMessage("解除QQ绑定？")
                        .setPositiveButton(R.string.button_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The QQ open ID is cleared locally first, and the server
                                        // reply is handled as code -2.
                                        ParamsManager.get(UserForm.this)._QQOpenID="";
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                String tmpTxt = OkHttpUtil.WS_UnBindingQQ();
                                                SendMessage(-2, tmpTxt);
                                            }
                                        }).start();
                                    }
                                }
                        )
                        .setNegativeButton(R.string.button_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        return;
                                    }
                                }
                        )
                        .show();
            }
        }else if (v == Score) { //Score_content
            // The score list uses request code 10, and onActivityResult refreshes the profile when
            // it returns RESULT_OK.
            Intent ScoreListIntent = new Intent(this, ScoreList.class);
            startActivityForResult(ScoreListIntent, 10);
        } else if (v == Password) { //修改密码
            //获取自定义布局
            LayoutInflater inflater = LayoutInflater.from(this);
            // dialog3 holds three fields: the old password, the new password and the new password
            // repeated.
            final View dialog_view = inflater.inflate(R.layout.dialog3, null);
            final EditText editOld=(EditText)dialog_view.findViewById(R.id.editOld);
            final EditText editNew=(EditText)dialog_view.findViewById(R.id.editNew);
            final EditText editAgain=(EditText)dialog_view.findViewById(R.id.editAgain);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("密码:"); //设置标题
            builder.setIcon(R.drawable.icon);
            builder.setView(dialog_view);
            builder.setPositiveButton(R.string.button_ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The checks run in order: the two new entries must match, then the
                            // new one must be at least 6 characters. For example, "abc" typed
                            // twice passes the first check and fails the second. Either failure
                            // shows a notice, and nothing is sent.
                            if (!editNew.getText().toString().equals(editAgain.getText().toString())){
                                new AlertDialog.Builder(UserForm.this)
                                        .setTitle(R.string.main_Attention)
                                        .setMessage("两次密码不一致！")
                                        .setPositiveButton(R.string.button_ok, null)
                                        .show();
                            } else if (editNew.getText().toString().length()<6){
                                new AlertDialog.Builder(UserForm.this)
                                        .setTitle(R.string.main_Attention)
                                        .setMessage("密码长度不足6位！")
                                        .setPositiveButton(R.string.button_ok, null)
                                        .show();
                            } else {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Only MD5 digests of the old and new passwords go to the
                                        // server. The plain new password rides along after "~" so
                                        // that code -1 can hash it and save it as the stored
                                        // credential.
                                        String tmpTxt = OkHttpUtil.WS_Update_Password(MD5.getMD5Str(editOld.getText().toString()),MD5.getMD5Str(editNew.getText().toString()));
                                        SendMessage(-1, tmpTxt + "~" + editNew.getText().toString());
                                    }
                                }).start();
                            }
                        }
                    });
            builder.setNegativeButton(R.string.button_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });
            builder.show();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Camera and D-pad centre keys get no special handling and fall through to the default
        // handler.
        if ((keyCode == KeyEvent.KEYCODE_CAMERA) || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) { /* 拍照、确定 */ }
        else if (keyCode == KeyEvent.KEYCODE_BACK) { // 键盘返回
            // Back finishes with RESULT_CANCELED, and the key is then also passed to the default
            // handler.
            setResult(RESULT_CANCELED, getIntent());
            this.finish();
        }else if(keyCode == KeyEvent.KEYCODE_SEARCH  || keyCode == KeyEvent.KEYCODE_HOME) { /* 搜索、Home，放弃 */
            // Returning false leaves Search and Home unhandled by this activity.
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) { // 菜单
            // Menu is consumed here and does not reach the default handler.
            this.openOptionsMenu();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Scales the picked image through ParamsManager, saves it as tmpPhoto.jpg and uploads that
     * file on a worker thread, with the reply handled as code -10.
     */
    private void zoomBitmapAndSave(Bitmap bm) {
        // A null bitmap, such as a failed decode, ends the method with no save or upload.
        if (bm == null) {
            return;
        }
        Bitmap bitmap = ParamsManager.get(UserForm.this).zoomBitmap(bm);
        String strFileName = "tmpPhoto.jpg";
        ParamsManager.get(UserForm.this).saveBitmap(bitmap, strFileName);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The upload path is built here separately from saveBitmap, so the directory and
                // file name must match where saveBitmap writes tmpPhoto.jpg.
                String filePath=("/sdcard/Watermark/Image/"+"tmpPhoto.jpg");
                String tmpTxt = OkHttpUtil.WS_Update_avatar(filePath);
                SendMessage(-10, tmpTxt);
            }
        }).start();
    }

    /**
     * Worker threads use this to pass a server reply to the main-thread handler. nID selects the
     * handler branch, and content is the reply text, sometimes followed by "~" and extra data.
     */
    private void SendMessage(int nID, Object content) {
        Message message = new Message();
        message.what = nID;
        message.obj = content;
        handler.sendMessage(message);
    }

    /**
     * Created as a field with no Looper argument, so it is bound to the thread that constructs the
     * activity, and every view update below runs there. Each branch parses a reply from one
     * operation, and most end with SetContent so that the screen reloads from the server.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -10:
                    try {
                        String tmpTxt=(String)msg.obj;
                        ArrayList<String> list= ParamsManager.get(UserForm.this).GetDetailInfo_Common(tmpTxt);
                        // On a successful upload, _PhotoFileName is pointed at tmpPhoto.jpg, so
                        // the refresh that follows decodes the new avatar from disk.
                        if (Integer.parseInt(list.get(0)) == 0) { //成功
                            ParamsManager.get(UserForm.this)._PhotoFileName = "tmpPhoto.jpg";
                        } else {
                            Toast.makeText(UserForm.this, list.get(1), Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception e){
                        e.printStackTrace();
                        Log.i(TAG, "发生错误：" + e);
                    }
                    SetContent();
                    break;
                case -9: //微信绑定结果
                    try {
                        String tmpTxt = (String) msg.obj;
                        ArrayList<String> list = ParamsManager.get(UserForm.this).GetDetailInfo_Common(tmpTxt);
                        // On WeChat binding failure, the local code and open ID are cleared so the
                        // row shows not bound again. Any non-empty server message is shown for
                        // both outcomes.
                        if (Integer.parseInt(list.get(0)) == 0) {
                            //成功
                        } else {
                            ParamsManager.get(UserForm.this)._WXOpenID = "";
                            ParamsManager.get(UserForm.this)._WXCode = "";
                        }
                        if (!list.get(1).equalsIgnoreCase("")) {
                            new AlertDialog.Builder(UserForm.this)
                                    .setTitle(R.string.main_Attention)
                                    .setMessage(list.get(1))
                                    .setPositiveButton(R.string.button_ok, null)
                                    .show();
                        }
                    } catch (Exception e) {
                        String strException = e.getMessage();
                        if (strException == null) {
                            strException = "发生错误,无法连接";
                        }
                        new AlertDialog.Builder(UserForm.this)
                                .setTitle(R.string.button_error)
                                .setMessage(strException)
                                .setPositiveButton(R.string.button_ok, null)
                                .show();
                        // A parse or status error leaves the branch without refreshing. The dialog
                        // shows the exception text, or a generic connection message when the
                        // exception has none.
                        break;
                    }
                    SetContent();
                    break;
                case -8: //QQ绑定结果
                    try {
                        String tmpTxt = (String) msg.obj;
                        ArrayList<String> list = ParamsManager.get(UserForm.this).GetDetailInfo_Common(tmpTxt);
                        // On QQ binding failure, the local open ID is cleared. As with code -9,
                        // the server message is shown whenever it is non-empty, and an exception
                        // skips the refresh.
                        if (Integer.parseInt(list.get(0)) == 0) {
                            //成功
                        } else {
                            ParamsManager.get(UserForm.this)._QQOpenID = "";
                        }
                        if (!list.get(1).equalsIgnoreCase("")) {
                            new AlertDialog.Builder(UserForm.this)
                                    .setTitle(R.string.main_Attention)
                                    .setMessage(list.get(1))
                                    .setPositiveButton(R.string.button_ok, null)
                                    .show();
                        }
                    } catch (Exception e) {
                        String strException = e.getMessage();
                        if (strException == null) {
                            strException = "发生错误,无法连接";
                        }
                        new AlertDialog.Builder(UserForm.this)
                                .setTitle(R.string.button_error)
                                .setMessage(strException)
                                .setPositiveButton(R.string.button_ok, null)
                                .show();
                        break;
                    }
                    SetContent();
                    break;
                case -7: //姓名
                    String tmpTxt = (String) msg.obj;
                    // A limit of 2 splits only at the first "~", so any further tildes stay in the
                    // name. For example, "r~Li~Ming" gives ["r", "Li~Ming"].
                    String[] ary=tmpTxt.split("~", 2);
                    ArrayList<String> list= ParamsManager.get(UserForm.this).GetDetailInfo_Common(ary[0]);
                    if (Integer.parseInt(list.get(0))==0){ //成功
                        ParamsManager.get(UserForm.this)._Name=ary[1];
                    } else {
                        Toast.makeText(getApplicationContext(), list.get(1), Toast.LENGTH_LONG).show();
                    }
                    SetContent();
                    break;
                case -6: //性别
                    tmpTxt = (String) msg.obj;
                    // ary[1] is the gender from before the dialog. Success keeps the new choice,
                    // while failure shows the message and writes the old value back. For example,
                    // "reply~1" restores 1 after a failed change to 2.
                    ary=tmpTxt.split("~");
                    list=ParamsManager.get(UserForm.this).GetDetailInfo_Common(ary[0]);
                    if (Integer.parseInt(list.get(0))==0) { //成功
                        Toast.makeText(getApplicationContext(), list.get(1), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), list.get(1), Toast.LENGTH_LONG).show();
                        ParamsManager.get(UserForm.this)._Gender=Integer.parseInt(ary[1]);
                    }
                    SetContent();
                    break;
                case -5: //解除手机号码绑定
                    list = ParamsManager.get(UserForm.this).GetDetailInfo_Common((String) msg.obj);
                    // The local mobile number is cleared only on a server status of 0. Either way,
                    // the refresh reloads the server's view of the field.
                    if (Integer.parseInt(list.get(0)) == 0) {
                        ParamsManager.get(UserForm.this)._Mobile = "";
                        Toast.makeText(UserForm.this, "解绑操作成功！", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(UserForm.this, "解绑操作失败！" + list.get(1), Toast.LENGTH_LONG).show();
                    }
                    SetContent();
                    break;
                case -4: //解绑邮箱
                    list = ParamsManager.get(UserForm.this).GetDetailInfo_Common((String) msg.obj);
                    // Same handling as mobile unbinding, applied to the email field.
                    if (Integer.parseInt(list.get(0)) == 0) {
                        ParamsManager.get(UserForm.this)._Mail = "";
                        Toast.makeText(UserForm.this, "解绑操作成功！", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(UserForm.this, "解绑操作失败！" + list.get(1), Toast.LENGTH_LONG).show();
                    }
                    SetContent();
                    break;
                case -3: //解除微信绑定
                    try {
                        list = ParamsManager.get(UserForm.this).GetDetailInfo_Common((String) msg.obj);
                        // On failure, the WeChat code and open ID are cleared again and the server
                        // message is shown. Unlike codes -9 and -8, an exception here still
                        // reaches SetContent.
                        if (Integer.parseInt(list.get(0)) == 0) {
                            //成功
                        } else {
                            ParamsManager.get(UserForm.this)._WXCode = "";
                            ParamsManager.get(UserForm.this)._WXOpenID = "";
                            Toast.makeText(UserForm.this, "解绑操作失败！" + list.get(1), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        String strException = e.getMessage();
                        if (strException == null) {
                            strException = "发生错误,无法连接";
                        }
                        new AlertDialog.Builder(UserForm.this)
                                .setTitle(R.string.button_error)
                                .setMessage(strException)
                                .setPositiveButton(R.string.button_ok, null)
                                .show();
                    }
                    SetContent();
                    break;
                case -2: //解除QQ绑定
                    try {
                        list = ParamsManager.get(UserForm.this).GetDetailInfo_Common((String) msg.obj);
                        // On failure, the QQ open ID is cleared and a toast is shown. The server
                        // message also appears in a dialog whenever it is non-empty, so a failure
                        // shows it twice.
                        if (Integer.parseInt(list.get(0)) == 0) {
                            //成功
                        } else {
                            ParamsManager.get(UserForm.this)._QQOpenID = "";
                            Toast.makeText(UserForm.this, "解绑操作失败！" + list.get(1), Toast.LENGTH_LONG).show();
                        }
                        if (!list.get(1).equalsIgnoreCase("")) {
                            new AlertDialog.Builder(UserForm.this)
                                    .setTitle(R.string.main_Attention)
                                    .setMessage(list.get(1))
                                    .setPositiveButton(R.string.button_ok, null)
                                    .show();
                        }
                    } catch (Exception e) {
                        String strException = e.getMessage();
                        if (strException == null) {
                            strException = "发生错误,无法连接";
                        }
                        new AlertDialog.Builder(UserForm.this)
                                .setTitle(R.string.button_error)
                                .setMessage(strException)
                                .setPositiveButton(R.string.button_ok, null)
                                .show();
                    }
                    SetContent();
                    break;
                case -1: //密码
                    tmpTxt = (String) msg.obj;
                    // ary[1] is the plain new password. On success it is hashed with the same MD5
                    // helper used for the request and saved through SaveParams, so later logins
                    // use the new credential.
                    ary=tmpTxt.split("~", 2);
                    list=ParamsManager.get(UserForm.this).GetDetailInfo_Common(ary[0]);
                    if (Integer.parseInt(list.get(0))==0){ //成功
                        ParamsManager.get(UserForm.this)._Password= MD5.getMD5Str(ary[1]); //保存密码
                        ParamsManager.get(UserForm.this).SaveParams(); //更新参数
                        Toast.makeText(UserForm.this, "密码修改成功！", Toast.LENGTH_LONG).show();
                    } else {
                        new AlertDialog.Builder(UserForm.this)
                                .setTitle(R.string.main_Attention)
                                .setMessage(ErrorMessage + list.get(1))
                                .setPositiveButton(R.string.button_ok, null)
                                .show();
                    }
                    SetContent();
                    break;
                case 0: //设置内容
                    tmpTxt = (String) msg.obj;
                    // GetDetailInfo fills ParamsManager from the user-info reply. Every view below
                    // then reads from ParamsManager, not from the reply text.
                    ParamsManager.get(UserForm.this).GetDetailInfo(tmpTxt);
                    String strUserName=ParamsManager.get(UserForm.this)._Username;
                    // Usernames longer than 12 characters are cut for display. For example, a
                    // 15-character name shows its first 12 characters followed by "...".
                    if (strUserName.length()>12) {
                        strUserName = ParamsManager.get(UserForm.this)._Username.substring(0, 12) + "...";
                    }
                    Username_content.setText(strUserName);
                    Name_content.setText(ParamsManager.get(UserForm.this)._Name); //Name
                    String strGender="未知";
                    // A gender code outside 0 to 2 leaves the initial "未知" (unknown) text.
                    switch (ParamsManager.get(UserForm.this)._Gender) { //Gender
                        case 0: strGender="未知"; break;
                        case 1: strGender="男"; break;
                        case 2: strGender="女"; break;
                    }
                    Gender_content.setText(strGender); //Gender
                    Mail_content.setText(ParamsManager.get(UserForm.this)._Mail); //Mail
                    Mobile_content.setText(ParamsManager.get(UserForm.this)._Mobile); //Mobile
                    UserGroupName_content.setText(ParamsManager.get(UserForm.this)._UserGroupName); //UserGroupName
                    Score_content.setText(ParamsManager.get(UserForm.this)._Score + ""); //Score
                    String strContent="";
                    // An empty open ID means not bound. The row text set here is what the WeChat
                    // and QQ taps in onClick test to choose between binding and unbinding.
                    if ((ParamsManager.get(UserForm.this)._WXOpenID.equalsIgnoreCase("")) || (ParamsManager.get(UserForm.this)._WXOpenID==null))  {
                        strContent="未绑定";
                    } else {
                        strContent="已绑定";
                    }
                    Wechat_content.setText(strContent);
                    if ((ParamsManager.get(UserForm.this)._QQOpenID.equalsIgnoreCase("")) || (ParamsManager.get(UserForm.this)._QQOpenID==null))  {
                        strContent="未绑定";
                    } else {
                        strContent="已绑定";
                    }
                    QQ_content.setText(strContent);
                    //设置头像
                    final String strFileName=("/sdcard/Watermark/Image/"+ParamsManager.get(UserForm.this)._PhotoFileName);
                    // decodeFile returns null when the file is missing or unreadable, and the
                    // default profile icon is shown instead.
                    Bitmap bmp = BitmapFactory.decodeFile(strFileName);
                    if (bmp!=null){
                        bmp=ParamsManager.get(UserForm.this).zoomBitmap(bmp);
                        Photo_img.setImageBitmap(bmp); //Photo
                    } else {
                        Photo_img.setImageResource(R.drawable.icon_profile);
                    }
                    break;
                default:
                    // Codes not listed above go to the default Handler behaviour.
                    super.handleMessage(msg);
                    break;
            }
        }
    };
}
