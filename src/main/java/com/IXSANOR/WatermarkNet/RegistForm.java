/*
 * Registration screen: it validates the username and password fields on the UI thread, hashes the
 * password with the MD5 helper, and sends the request through OkHttpUtil on a background thread.
 * The server's JSON reply comes back through SendMessage to a Handler on the UI thread, and
 * GetDetailInfo splits it into status and message. Status 0 stores the login name and hashed
 * password in ParamsManager and finishes with RESULT_OK after the user confirms. Any other status,
 * or any parse or network exception, shows an error dialog and leaves the form open.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.IXSANOR.WatermarkNet.Functions.OkHttpUtil;
import com.IXSANOR.WatermarkNet.Params.MD5;
import com.IXSANOR.WatermarkNet.Params.ParamsManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistForm extends Activity implements View.OnClickListener {
	private Button buttonCancel,buttonRegist;	
	private EditText editUserName,editPassword,editPassword2;	
	private EditText editName;
	private TextView title;
	/**
	 * Set on the UI thread before the request thread starts; read by that thread and later by the
	 * handler, which saves it.
	 */
	private String finalPassword = "";	
	private static final String TAG = RegistForm.class.getSimpleName() ;	//调试用TAG

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);//自定义标题栏
		this.setContentView(R.layout.registform);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_both);
		// 实例化按钮、编辑框对象
        try {		
        	buttonCancel=(Button) findViewById(R.id.buttonCancel);
			// The register button reuses the title bar's buttonFresh id.
			buttonRegist=(Button) findViewById(R.id.buttonFresh);
			editUserName=(EditText) findViewById(R.id.edtUserName);
			editPassword=(EditText) findViewById(R.id.edtPassword);	
			editPassword2=(EditText) findViewById(R.id.edtPassword2);	

			editName=(EditText) findViewById(R.id.edtName);
			
        } catch (Exception error) {
			String msg = error.getMessage();
            new AlertDialog.Builder(this).setTitle("RegistForm初始化控件时发生错误").setMessage(msg).setPositiveButton("确定", null).show();
            finish();
        }
        
        // 给按钮添加事件
		buttonCancel.setOnClickListener(this);
		buttonRegist.setOnClickListener(this);
		
		
		title = (TextView) this.findViewById(R.id.titleTextView);		
		title.setText(R.string.userregist);
		
		buttonCancel.setText(R.string.button_back);			
		buttonRegist.setText(R.string.button_regist);			
	}
	
	
	//按钮点击事件处理方法
	public void onClick(View v) {
        	
		if (v==buttonRegist){		
			final String username = editUserName.getText().toString();
			final String password  = editPassword.getText().toString();//实际密码
			final String passwordAgain  = editPassword2.getText().toString();//密码确认
			
			// Checks run in order and the first failure shows a dialog and returns; a username of
			// at least 2 characters and a password of at least 5 pass.
			if (username.length()==0){
				new AlertDialog.Builder(this).setTitle("错误").setMessage("请填写用户名！").setPositiveButton("确定", null).show();			
				return;
			}else if (username.length()<2){
				new AlertDialog.Builder(this).setTitle("错误").setMessage("用户名长度小于3！").setPositiveButton("确定", null).show();			
				return;
			}else if (password.length()<5){
				new AlertDialog.Builder(this).setTitle("错误").setMessage("密码长度小于6！").setPositiveButton("确定", null).show();			
				return;
			}else if (password.length()==0){
				new AlertDialog.Builder(this).setTitle("错误").setMessage("请填写密码！").setPositiveButton("确定", null).show();			
				return;
			}	
		
			// Case-sensitive comparison, so "Abcde" and "abcde" count as different.
			if (!passwordAgain.equals(password)){
				new AlertDialog.Builder(this).setTitle("错误").setMessage("密码不一致！").setPositiveButton("确定", null).show();			
				return;
			}		
			
			
			try {
				// Hashing happens before the thread starts, so a hashing exception aborts the
				// request entirely.
				finalPassword = MD5.getMD5Str(password);
			} catch (Exception e) {			    	
				new AlertDialog.Builder(this).setTitle("错误").setMessage(e.getMessage()).setPositiveButton("确定", null).show();
				return;
			}
			//后台线程提交注册请求
			new Thread(new Runnable() { 
				public void run() {
					// The username and name fields are read when the thread runs, and only the
					// hash, not the plain password, is sent.
					String strValue = OkHttpUtil.WS_RegistUser(editUserName.getText().toString(), finalPassword,editName.getText().toString());
					// The reply string goes to the UI thread, since dialogs cannot be shown from
					// this thread.
					SendMessage(R.id.msg_common,strValue);
				} 	
			}).start();
			
		}else if (v==buttonCancel){
			
			Intent intent = getIntent();
			setResult(RESULT_CANCELED,intent);
			finish();
		}
		
	}
	

	
	private void SendMessage(int what,Object obj){        
		Message msg=new Message();
		msg.what=what;
		msg.obj = obj;
        handler.sendMessage(msg);     
    }
	
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        	try {
            switch(msg.what)
            {    
                case R.id.msg_common:
                	
                	//解析服务器返回结果
                	ArrayList<String> arr = GetDetailInfo((String)msg.obj);
                	// A status that is not numeric throws NumberFormatException, which the catch
                	// below turns into an error dialog.
                	int status = Integer.parseInt(arr.get(0));
                	// Any nonzero status is a failure, and the server's message text is shown as
                	// is.
                	if (status != 0){
                		//注册失败，直接提示错误信息
                		new AlertDialog.Builder(RegistForm.this).setTitle(R.string.button_error).setMessage(arr.get(1)).setPositiveButton(R.string.button_ok, null).show();			
                		return;
                	}
                                    	
                	//注册成功，保存用户信息
                	ParamsManager.get(RegistForm.this)._Username = editUserName.getText().toString();
                	ParamsManager.get(RegistForm.this)._LoginName = editUserName.getText().toString();
            		ParamsManager.get(RegistForm.this)._Password = finalPassword;
            		ParamsManager.get(RegistForm.this).SaveParams();
                	
                	// The activity finishes only when the user taps OK, so the success dialog
                	// stays visible until then.
                	new AlertDialog.Builder(RegistForm.this).setTitle(R.string.main_RegistSuccessfully).setMessage(R.string.main_RegistSuccessfully).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {

		                    	//跳转回调用者界面
		            			Intent intent = getIntent();
		            			setResult(RESULT_OK,intent);
		            			finish();
								
							}
						}).show();			
                	
                break;

                default:
                    super.handleMessage(msg);
            }
        	} catch (Exception e) {
				String msgline = e.getMessage();
				if (msgline == null) msgline = "发生错误,无法连接";
            	new AlertDialog.Builder(RegistForm.this).setTitle(R.string.button_error).setMessage(msgline).setPositiveButton(R.string.button_ok, null).show();			
			}

        }
    };	
    
	/**
	 * Search and Home are swallowed, Menu opens the options menu, and Back cancels and finishes;
	 * Back then still falls through to the superclass call.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_HOME) {
			return false;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {// 如果按了"menu"键，
			openOptionsMenu();// 则显示选项菜单
			return true;

		} else if (keyCode == KeyEvent.KEYCODE_BACK) {// 如果按了"back"键，

			//跳转回调用者界面
			Intent intent = getIntent();
			setResult(RESULT_CANCELED,intent);
			finish();
			
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_CAMERA)// 如果是拍摄键
		{

		}
		return super.onKeyDown(keyCode, event);
	}    
    
	//解析返回的JSON数据
	private ArrayList<String> GetDetailInfo(String strResult){
		
		try{
			JSONObject jb = new JSONObject(strResult);
			String status = jb.getString("status");					
			String message = jb.getString("message");
			
			ArrayList<String> arr = new ArrayList<String>();
			arr.add(status);
			arr.add(message);
			return arr;
		}catch(JSONException e){
			e.printStackTrace();
			throw new RuntimeException(e.getMessage(), e); // shown by the handler's catch
		}
		
		
	}	

}
