/*
 * Runs the sign-in screen. It offers phone number plus SMS code, one-tap device login, WeChat and
 * QQ login, and a hand-off to LoginForm for account-and-password login. Each network call runs on
 * its own worker thread and posts its reply through SendMessage to the handler, which switches on
 * negative message codes and updates the views on the main thread. Login replies pass through
 * GetDetailInfo, which copies the returned credentials into the shared ParamsManager object; the
 * handler then saves them and finishes the activity with a result. The captcha Key and the resend
 * countdown in time are fields shared by the click handlers, the worker threads and the handler.
 */
package com.IXSANOR.WatermarkNet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.IXSANOR.WatermarkNet.Functions.BaseUiListener;
import com.IXSANOR.WatermarkNet.Functions.CaptchaData;
import com.IXSANOR.WatermarkNet.Functions.OkHttpUtil;
import com.IXSANOR.WatermarkNet.Params.ParamsManager;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Every successful login path calls setResult with getIntent(), finishes, and plays the same
 * left-slide animation, so the screen that started this one learns the outcome through its result.
 */
public class MobileForm extends Activity implements View.OnClickListener{
	private final static String TAG = MobileForm.class.getSimpleName();
	/**
	 * Length in seconds of the SMS resend countdown; time is put back to this value whenever a
	 * countdown ends.
	 */
	private static final int timeValue = 120;
	private Button buttonuserlogin;
	private Button buttonQQ;
	private Button buttonWeChat;
	private Button buttonFresh;
	private EditText inputPhoneEt;
	private EditText inputCodeEt;
	private EditText inputCCodeEt;//验证码框
    private Button buttonRequestCode;//获取验证码按钮
    private TextView title;
    private Button buttonCommit;
    private GifImageView imgPic_captcha;//显示图片验证码
    /**
     * Key of the picture captcha currently shown; every -2 message replaces it, and it is sent
     * with the phone number and the typed picture code when an SMS code is requested.
     */
    private String Key="";
    
    /**
     * Created only when the QQ button is pressed with QQ installed; onActivityResult hands the QQ
     * login result to it.
     */
    private Tencent mTencent;
    private IWXAPI api; 
    /**
     * Receives the callbacks of mTencent.login.
     */
    private BaseUiListener listener = new BaseUiListener(this);
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // The custom title must be requested before setContentView and its layout set afterwards
        // with setFeatureInt; Android refuses requestWindowFeature once content has been added.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        this.setContentView(R.layout.emailmobile);
        this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_right);
               
        buttonQQ = (Button) findViewById(R.id.btnQQ);
        buttonWeChat = (Button) findViewById(R.id.btnWeChat);
        buttonFresh = (Button) findViewById(R.id.buttonFresh);
        title = (TextView) findViewById(R.id.titleTextView);
        buttonuserlogin = (Button) findViewById(R.id.btnUser);
        inputPhoneEt=(EditText) findViewById(R.id.login_input_phone_et);
        inputCodeEt=(EditText) findViewById(R.id.login_input_code_et); 
        inputCCodeEt=(EditText) findViewById(R.id.login_input_captcha_code); //图片验证码
        imgPic_captcha = (GifImageView) findViewById(R.id.login_captcha); 
        
        buttonRequestCode=(Button) findViewById(R.id.login_request_code_btn);
        buttonCommit=(Button) findViewById(R.id.login_commit_btn);
        title.setText(R.string.userlogin);
        buttonCommit.setText(R.string.login);
        buttonFresh.setText(R.string.auto_login);
        inputPhoneEt.setHint("请输入手机号");
        inputPhoneEt.setInputType(InputType.TYPE_CLASS_PHONE);
        
        // All six buttons share this activity as listener, and onClick tells them apart by
        // comparing the view with each field.
        buttonRequestCode.setOnClickListener(this);
        buttonCommit.setOnClickListener(this);
        buttonFresh.setOnClickListener(this);
        buttonuserlogin.setOnClickListener(this);
        buttonWeChat.setOnClickListener(this);
        buttonQQ.setOnClickListener(this);
    }
    
    /**
     * Runs on first start and on every return to the screen, for example after the WeChat app or
     * LoginForm closes, so each return fetches a fresh captcha and replaces Key.
     */
    protected void onResume() {
    	super.onResume();
    	Log.e(TAG,"执行onResume内容");
       	//刷新验证码
        new Thread(new Runnable() {  
            @Override  
            public void run() {  
     	    	//显示图片
     	    	CaptchaData captchadata = OkHttpUtil.WS_Captcha();
     	    	//显示验证码
    	       	SendMessage(-2,captchadata);
    	    	} 
		}).start();
        
       	// The flag is cleared on the main thread before the worker starts, so one setting of the
       	// flag triggers a single WeChat registration even if onResume runs again before the reply
       	// arrives.
       	if (ParamsManager.get(MobileForm.this)._LoginByWeChat){
    		Log.e(TAG,"微信注册登录");
    		ParamsManager.get(MobileForm.this)._LoginByWeChat = false;
            new Thread(new Runnable() {          
				@Override
				public void run() {
					String json = OkHttpUtil.WS_RegistUserByWeChat();
    				//提交结果
	            	SendMessage(-7,json);
				}	
			}).start();
    	}
    }
    
    public void onClick(View v) {
    	 if (v == buttonRequestCode){ //申请验证码
    		 // Checks run in order: a valid phone number first, then a non-empty picture code;
    		 // only when both pass is the SMS request sent, and its reply arrives as message -6.
    		 if (!ParamsManager.get(MobileForm.this).mobileNumVerify(inputPhoneEt.getText().toString())){
    			new AlertDialog.Builder(this)
				.setTitle(R.string.main_Attention)
				.setMessage("手机号码不合法！如您需要使用帐号密码登录，请点击登录按钮右下方的【帐号密码登录】")
				.setPositiveButton(R.string.button_ok, null).show();	    			
    		}
    		else if (inputCCodeEt.getText().toString().trim().equalsIgnoreCase("")){
    			new AlertDialog.Builder(this)
    			.setTitle(R.string.main_Attention)
    			.setMessage("请先输入图片中数字")
    			.setPositiveButton(R.string.button_ok, null).show();
    		}
    		else {
					new Thread(new Runnable() {		
						@Override
						public void run() {
							// Sends the Key of the captcha currently stored, so the typed code has
							// to match the last picture the -2 case displayed.
							String json = OkHttpUtil.WS_Send_Sms_ValidateCode(inputPhoneEt.getText().toString(), Key, inputCCodeEt.getText().toString().trim());
	    					//提交结果
	    	            	SendMessage(-6,json);
						}	
    				}).start();

    		}
		}
    	 
    	 else if (v == buttonFresh){
            //自动登录
            new Thread(new Runnable() {   
				@Override
				public void run() {
					// Device-based registration needs no input from the user; its reply arrives as
					// message -5.
					String json = OkHttpUtil.WS_RegistUserByUUID();
    				//提交结果
	            	SendMessage(-5,json);
				}	
			}).start();
    	 }
    	 
    	 else if (v == buttonCommit){ //手机号登录
            //刷新验证码
            new Thread(new Runnable() {  
                @Override  
                public void run() {  
            	//显示图片
            	CaptchaData captchadata = OkHttpUtil.WS_Captcha();
            	//显示验证码
   	           	SendMessage(-2,captchadata);
   	    	} 
   			}).start();

            //注册并且登录
            new Thread(new Runnable() {          
				@Override
				public void run() {
					String json = OkHttpUtil.WS_RegistUserByMobile(inputPhoneEt.getText().toString(),inputCodeEt.getText().toString());
    				//提交结果
	            	SendMessage(-4,json);
				}	
			}).start();
    	 }
    	 
    	 else if (v == buttonWeChat){
    		 Log.e(TAG,"点击buttonWeChat");
    		 if (!ParamsManager.get(MobileForm.this).isApkInstalled("com.tencent.mm"))
			    	new AlertDialog.Builder(MobileForm.this)
			    	.setTitle(R.string.main_Attention)
			    	.setMessage("未检测到手机安装微信")
			    	.setPositiveButton(R.string.button_ok, null).show();
			    else{
					// The WeChat answer does not come back through onActivityResult; the
					// registration is run later by onResume when ParamsManager._LoginByWeChat is
					// set.
					api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
					api.registerApp("YOUR_WECHAT_APP_ID");
					final SendAuth.Req req = new SendAuth.Req();
					req.scope = "snsapi_userinfo";
					req.state = "wechat_sdk_demo_test";
					api.sendReq(req);
			    }
    	 }
    	 
    	 else if (v == buttonQQ){
    		 Log.e(TAG,"点击buttonQQ");
    		 if (!ParamsManager.get(MobileForm.this).isApkInstalled("com.tencent.mobileqq"))
			    	new AlertDialog.Builder(MobileForm.this)
			    	.setTitle(R.string.main_Attention)
			    	.setMessage("未检测到手机安装QQ")
			    	.setPositiveButton(R.string.button_ok, null).show();
			    else{
			    	mTencent =  Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
			    	// Login starts only when no valid session exists; with a valid session this
			    	// click does nothing further.
			    	if (!mTencent.isSessionValid()) //获取token
					{
						mTencent.login(MobileForm.this,"get_simple_userinfo", listener);
					}	
			    }	
    	 }
    	 
    	 else if (v == buttonuserlogin){ //跳转到用户登录页面
    		 // The layout id userloginform doubles as the request code, and onActivityResult
    		 // checks for that same value.
    		 Intent intent = new Intent(this,LoginForm.class);
			 startActivityForResult(intent, R.layout.userloginform);
    	 }
    }
    
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {      
        Log.e(TAG,"requestCode:"+requestCode);  
        Log.e(TAG,"resultCode:"+resultCode);  
        // Two cases are handled: request code 10100 with result 0 is forwarded to mTencent and
        // then starts a QQ registration whose reply is -3, and the LoginForm request returning
        // RESULT_OK closes this screen.
        if(requestCode==10100&&resultCode==0) //QQ登录请求返回
        {	
            //登录成功 
            mTencent.onActivityResult(requestCode, resultCode, data); 
        	Log.e(TAG,"QQ注册登录");
        	new Thread(new Runnable(){
			 	public void run(){
    				//得到服务器返回来的数据
    				String json = OkHttpUtil.WS_RegistUserByQQ();
    				//提交结果
	            	SendMessage(-3,json);
			 	}
	         }).start();
        }    
        else if (requestCode==R.layout.userloginform&&resultCode == RESULT_OK){ //用户登录
    		// A successful LoginForm result closes this screen with result code 0, the same code
    		// the QQ, WeChat and device logins use.
    		ParamsManager.get(MobileForm.this)._FirstOpen = true;
    		Intent intent=getIntent();
    		MobileForm.this.setResult(0, intent);
    		MobileForm.this.finish();
    	    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    } 
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Centre and camera keys have no code of their own and reach the default handling at the
    	// end of the method.
    	if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_CAMERA){
    		
		}  
		else if (keyCode == KeyEvent.KEYCODE_BACK) {   
			// Showing the dialog does not return; the method still goes on to super.onKeyDown for
			// the back key. Choosing exit sets _FirstOpen, sends the user to the home screen and
			// then kills the whole process.
			new AlertDialog.Builder(MobileForm.this)
			.setIcon(R.drawable.icon)
			.setTitle(R.string.button_ask)
			.setMessage(R.string.main_exit)
			.setPositiveButton(R.string.button_exit,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							ParamsManager.get(MobileForm.this)._FirstOpen = true;
							Intent intent = new Intent(Intent.ACTION_MAIN);
							intent.addCategory(Intent.CATEGORY_HOME);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);

							android.os.Process
									.killProcess(android.os.Process.myPid());
						}
					})
			.setNegativeButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					}).show();
		}
		else if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_HOME){
			// Returning false leaves these keys unhandled by this activity.
			return false;
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key opens the options menu and reports the key as consumed.
			openOptionsMenu();
			return true;
		}
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Parses a reply such as
     * {"status":"0","message":"ok","data":{"loginName":"u1","password":"p1"}} into a two-item
     * list, status then message, here ["0","ok"]. Only when status parses to 0 are loginName and
     * password copied into ParamsManager, here u1 and p1; "wechat" also stores loginName as
     * _WXOpenID, and any other source copies nothing.
     */
    private ArrayList<String> GetDetailInfo(String json,String source){
		try {
			JSONObject detailinfo_jsonobject = new JSONObject(json);
			String Status = detailinfo_jsonobject.getString("status");
			String Message = detailinfo_jsonobject.getString("message");
			// The data field is read before status is checked, so a reply without data throws even
			// when it reports a failure.
			JSONObject detailinfo_data = new JSONObject(detailinfo_jsonobject.getString("data"));
	    	ArrayList<String> GetList = new ArrayList<String>();
	    	GetList.add(Status);
	    	GetList.add(Message);
	    	// A non-numeric status throws NumberFormatException, which the handler's catch turns
	    	// into an error dialog.
	    	if (Integer.parseInt(Status)==0){
	    		if (source.equalsIgnoreCase("uuid") || source.equalsIgnoreCase("qq")){
		    		ParamsManager.get(MobileForm.this)._LoginName = detailinfo_data.getString("loginName");
		    		ParamsManager.get(MobileForm.this)._Password = detailinfo_data.getString("password");	
		    	}
		    	else if (source.equalsIgnoreCase("wechat")){
		    		ParamsManager.get(MobileForm.this)._LoginName = detailinfo_data.getString("loginName");
		    		ParamsManager.get(MobileForm.this)._WXOpenID = detailinfo_data.getString("loginName");
		    		ParamsManager.get(MobileForm.this)._Password = detailinfo_data.getString("password"); 
		    	}
		    	else if (source.equalsIgnoreCase("mobile")){
		    		ParamsManager.get(MobileForm.this)._LoginName = detailinfo_data.getString("loginName");
		    		ParamsManager.get(MobileForm.this)._Password = detailinfo_data.getString("password");
		    	}
	    	}
	    	
	    	return GetList;
	    } catch (JSONException e) {  
	       e.printStackTrace();  
	       // The handler's catch shows the parser's message.
	       throw new RuntimeException(e.getMessage(), e);
	     } 
    }
    
    @Override
    protected void onDestroy() {
        time = 0; // ends the countdown thread
        super.onDestroy();
    }

    /**
     * Wraps a code and payload in a Message for the handler; worker threads call it, and
     * handleMessage runs on the main thread, because handler is created during construction of the
     * activity.
     */
    private void SendMessage(int what,Object obj){
    	Message msg = new Message();  
        msg.what = what;  
        msg.obj = obj;  
        handler.sendMessage(msg);  
    }
    
    //重新发送验证码的倒计时秒数
    private int time=timeValue; 
    /**
     * Message codes: -9 countdown tick, -8 countdown end, -7 WeChat registration, -6 SMS send, -5
     * device login, -4 phone login, -3 QQ registration, -2 new captcha. Each login reply counts as
     * success only with status 0; success saves the credentials with SaveParams, and failure shows
     * the message the server returned.
     */
    Handler handler = new Handler() {  
        public void handleMessage(Message msg) {  
        	switch (msg.what) {
        	case -9://倒计时
        		// Shows the current value of time, which the countdown thread lowers once per
        		// second.
        		buttonRequestCode.setText("  重新发送("+time+")  ");
        		break;
        	case -8://重新获取验证码
                buttonRequestCode.setText("  获取验证码  ");//重新获取验证码按钮
                buttonRequestCode.setEnabled(true);
                // Restores the full countdown so that the next successful send starts again from
                // timeValue.
                time=timeValue;
                break;
        	case -7://提交结果
	    		try {
	        		// Only the WeChat success path skips the error dialog and falls through to the
	        		// shared closing steps below.
	        		ArrayList<String> InfoList = GetDetailInfo((String)msg.obj,"wechat");
		    		if (Integer.parseInt(InfoList.get(0))==0){
		            	ParamsManager.get(MobileForm.this).SaveParams();//保存账户信息
		    		}
		    		else
		    		{
		    			new AlertDialog.Builder(MobileForm.this)
		    	    			.setTitle(R.string.button_error)
		    	    			.setMessage(InfoList.get(1))
		    	    			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
		    	    				@Override
		    	    				public void onClick(DialogInterface dialog, int which) {
		    	    					MobileForm.this.finish();
		    	    				}
		    	    			}).show();
		    			return;
		    		}
		    		// Unlike the other login results, the WeChat reply closes the activity even on
		    		// failure, once the error dialog has been read.
		    		ParamsManager.get(MobileForm.this)._FirstOpen = true;
		    		Intent intent=getIntent();
		    		MobileForm.this.setResult(0, intent);
		    		MobileForm.this.finish();
		    	    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);       		
	    		} 
	    		catch (Exception e){
	    			// Exceptions from parsing, from a bad status or from a missing reply end up
	    			// here; one without a message is shown with a generic connection error text
	    			// instead.
	    			String strInfo;
					strInfo = e.getMessage();
					if (strInfo==null)
						strInfo = "发生错误,无法连接";
					new AlertDialog.Builder(MobileForm.this)
					.setTitle(R.string.button_error)
					.setMessage(strInfo)
					.setPositiveButton(R.string.button_ok, null).show();
	    		}           	
        		break;
        	case -6://获取验证码
	        	try {
	    			// SMS replies are parsed by ParamsManager.GetDetailInfo_Common rather than
	    			// GetDetailInfo, and the code reads item 0 as the status and item 1 as the
	    			// message.
	    			ArrayList<String>InfoList = ParamsManager.get(MobileForm.this).GetDetailInfo_Common((String)msg.obj);
	    			if (Integer.parseInt(InfoList.get(0))!=0)
	    			{
	    				new AlertDialog.Builder(MobileForm.this)
				    			.setTitle(R.string.main_Attention)
				    			.setMessage("验证码发送失败！\n"+InfoList.get(1))
				    			.setPositiveButton(R.string.button_ok, null).show();
	    				// After a failed send a new captcha is fetched, so the next attempt uses a
	    				// new picture and a new Key.
	    				new Thread(new Runnable() {  
	    	                @Override  
	    	                public void run() {  
	    	            	//显示图片
	    	            	CaptchaData captchadata = OkHttpUtil.WS_Captcha();
	    	            	//显示验证码
	    	   	           	SendMessage(-2,captchadata);
	    	   	    	} 
	    	   			}).start();
	    				return;
	    			}
	    			else{
	    				// On success the code leaves the try block and goes on to start the resend
	    				// countdown below.
	    				Toast.makeText(getApplicationContext(), "验证码已经发送,请耐心等待1-2分钟", Toast.LENGTH_LONG).show();
	    			}
	    		} 
	    		catch (Exception e){
	    			String strInfo;
					strInfo = e.getMessage();
					if (strInfo==null)
						strInfo = "发生错误,无法连接";
					new AlertDialog.Builder(MobileForm.this)
					.setTitle(R.string.button_error)
					.setMessage(strInfo)
					.setPositiveButton(R.string.button_ok, null).show();
	    			return;
	    		}
	        	// The button is disabled only after a successful send; failures return earlier and
	        	// leave it enabled, with a fresh captcha requested on the -6 failure path. A second
	        	// reply to an earlier tap starts no second countdown.
	        	if (!buttonRequestCode.isEnabled()) break;
	        	buttonRequestCode.setEnabled(false);
                buttonRequestCode.setText("  重新发送("+time+")  ");
                
                // Traced from time = 120: ticks show 120, 119 and so on down to 1, one per second;
                // the loop then ends at 0 and sends -8. Setting time to 0 in onDestroy ends the
                // loop after its current sleep.
                new Thread(new Runnable() {  
                    @Override  
                    public void run() {  
                        // The loop effectively exits through this condition, because the inner
                        // check runs only while time is above zero.
                        while (true&&time>0) {  
                        	handler.sendEmptyMessage(-9);  
                            if(time<=0){  
                                break;  
                            }
                            try {  
                                Thread.sleep(1000);  
                            } catch (InterruptedException e) {  
                                e.printStackTrace();  
                            }  
                            time--;  
                        }  
                        // Sent once the loop ends, so the button is re-enabled and time is reset
                        // to timeValue (120) for the next request.
                        handler.sendEmptyMessage(-8);  
                    }  
                }).start();
                break;
        	case -5://自动登录
	    		try {
	        		// On success the device account is saved and the screen closes with result 0;
	        		// on failure the server message stays on screen and the user can try another
	        		// way.
	        		ArrayList<String> InfoList = GetDetailInfo((String)msg.obj,"uuid");
		    		if (Integer.parseInt(InfoList.get(0))==0){
		    			ParamsManager.get(MobileForm.this).SaveParams();//保存账户信息
		    			ParamsManager.get(MobileForm.this)._FirstOpen = true;
		           		Intent intent=getIntent();
		           		MobileForm.this.setResult(0, intent);
		           		MobileForm.this.finish();
		           	    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out); 
		    		}
		    		else
		    		{
		    			new AlertDialog.Builder(MobileForm.this)
		    	    			.setTitle(R.string.button_error)
		    	    			.setMessage(InfoList.get(1))
		    	    			.setPositiveButton(R.string.button_ok, null).show();
		    		}
	    		}  
	    		catch (Exception e){
	    			String strInfo;
					strInfo = e.getMessage();
					if (strInfo==null)
						strInfo = "发生错误,无法连接";
					new AlertDialog.Builder(MobileForm.this)
					.setTitle(R.string.button_error)
					.setMessage(strInfo)
					.setPositiveButton(R.string.button_ok, null).show();
	    		}
        		break;
        	case -4://手机号登录
	    		try {
	        		ArrayList<String> InfoList = GetDetailInfo((String)msg.obj,"mobile");
		    		// Phone login is the only path in this handler that sets RESULT_OK and shows a
		    		// confirmation toast before closing.
		    		if (Integer.parseInt(InfoList.get(0))==0){
		            	ParamsManager.get(MobileForm.this).SaveParams();//保存账户信息
		            	ParamsManager.get(MobileForm.this)._FirstOpen = true;
		    			Toast.makeText(getApplicationContext(), "验证通过", Toast.LENGTH_LONG).show();
		       	    	ParamsManager.get(MobileForm.this)._FirstOpen = true;
		    			Intent intent=getIntent();
		    			MobileForm.this.setResult(RESULT_OK, intent);
		    			MobileForm.this.finish();
		    		    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		    		}
		    		else
		    		{
		    			new AlertDialog.Builder(MobileForm.this)
				    			.setTitle(R.string.main_Attention)
				    			.setMessage("验证失败！\n"+
				    					InfoList.get(1))
				    			.setPositiveButton(R.string.button_ok, null).show();
		    		}
	    		}  
	    		catch (Exception e){
	    			String strInfo;
					strInfo = e.getMessage();
					if (strInfo==null)
						strInfo = "发生错误,无法连接";
					new AlertDialog.Builder(MobileForm.this)
					.setTitle(R.string.button_error)
					.setMessage(strInfo)
					.setPositiveButton(R.string.button_ok, null).show();
	    		}        		
        		break;
        	case -3://QQ标志登录
	    		try {
	        		// Handled the same way as the device login, for the reply of the QQ
	        		// registration started in onActivityResult.
	        		ArrayList<String> InfoList = GetDetailInfo((String)msg.obj,"qq");
	        		if (Integer.parseInt(InfoList.get(0))==0){
		            	ParamsManager.get(MobileForm.this).SaveParams();//保存账户信息
		            	ParamsManager.get(MobileForm.this)._FirstOpen = true;
		           		Intent intent=getIntent();
		           		MobileForm.this.setResult(0, intent);
		           		MobileForm.this.finish();
		           	    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out); 		    			
		    		}
		    		else
		    		{
		    			new AlertDialog.Builder(MobileForm.this)
		    	    			.setTitle(R.string.button_error)
		    	    			.setMessage(InfoList.get(1))
		    	    			.setPositiveButton(R.string.button_ok, null).show();
		    		}
	    		}  
	    		catch (Exception e){
	    			String strInfo;
					strInfo = e.getMessage();
					if (strInfo==null)
						strInfo = "发生错误,无法连接";
					new AlertDialog.Builder(MobileForm.this)
					.setTitle(R.string.button_error)
					.setMessage(strInfo)
					.setPositiveButton(R.string.button_ok, null).show();
	    		}
        		break;   
        	case -2://显示验证码
        		// Payload built by OkHttpUtil.WS_Captcha on a worker thread, holding the captcha
        		// key and the picture bytes.
        		CaptchaData captchadata = (CaptchaData)msg.obj;
        		// Key must be stored before any SMS request, because WS_Send_Sms_ValidateCode
        		// sends it with the typed picture code; until the first -2 message arrives Key is
        		// empty and the server refuses the request.
        		Key = captchadata.Key_CaptchaData;
		    	try {
					// The picture bytes are decoded as a GIF and set as the view background; if
					// decoding fails the exception is only printed, and Key has already been
					// replaced by then.
					final GifDrawable gifFromBytes = new GifDrawable(captchadata.Byte_CaptchaData);
					imgPic_captcha.setBackgroundDrawable(gifFromBytes);	
				} catch (IOException e) {
					e.printStackTrace();
				} 
        		break;
        	} 
        }  
    };  
}
