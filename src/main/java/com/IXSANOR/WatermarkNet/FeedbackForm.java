/*
 * Collects a contact number and feedback text and submits them to the service through
 * OkHttpUtil.WS_UserFeedback on a worker thread. The raw reply is posted through SendMessage to
 * the handler, which decodes it with ParamsManager's GetDetailInfo_Common on the main thread. On
 * success a dialog thanks the user and its OK button closes the form with RESULT_OK; on failure
 * the form stays open so the user can edit and resubmit. The back button closes it with
 * RESULT_CANCELED.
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
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.IXSANOR.WatermarkNet.Functions.OkHttpUtil;
import com.IXSANOR.WatermarkNet.Params.ParamsManager;

import java.util.ArrayList;

public class FeedbackForm extends Activity  implements android.view.View.OnClickListener {
	private EditText inputPhoneEt;
	private EditText inputContentEt;
	private Button buttonCommit;

	private Button buttonCancel;
	private TextView title;

	private final static String TAG = FeedbackForm.class.getSimpleName();  
	protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); //声明使用自定义标题  
        setContentView(R.layout.feedbackform); 

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);			//设置竖屏
        // requestWindowFeature has to precede setContentView, since Android rejects feature
        // requests once content is added, and setFeatureInt must follow it, which fixes the order
        // of these calls.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.titlebar_left);  
        
        buttonCancel = (Button) findViewById(R.id.buttonCancel);
        title = (TextView)this.findViewById(R.id.titleTextView);
        
        inputPhoneEt = (EditText) findViewById(R.id.contactnum);
        inputContentEt = (EditText) findViewById(R.id.contactcontent);
     
        buttonCommit = (Button) findViewById(R.id.commit_btn);
        
        
        title.setText(R.string.about_buttonFeedback);

     	buttonCancel.setText(R.string.button_back);
     	
     	buttonCommit.setText(R.string.submit);
        if (ParamsManager.get(FeedbackForm.this)._Mobile!="") 
        {
        	inputPhoneEt.setText(ParamsManager.get(FeedbackForm.this)._Mobile);
        }
        this.buttonCommit.setOnClickListener(this);
        this.buttonCancel.setOnClickListener(this);
    } 
	@Override
	public void onClick(View v) {
		if (v == buttonCancel) {
			Intent intent1 = getIntent();
			setResult(RESULT_CANCELED, intent1);
			finish();

			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		} else if (v == buttonCommit) {
			// Neither field is checked locally; both are read when the worker thread runs, and the
			// service's reply decides the outcome.
			new Thread(new Runnable() {
				@Override
				public void run() {
					String s = OkHttpUtil.WS_UserFeedback(inputPhoneEt.getText().toString(),inputContentEt.getText().toString());
					SendMessage(R.id.msg_common, s);
				}
			}).start();
		}
	}

	private void SendMessage(int what, Object obj) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;

		handler.sendMessage(msg);
	}

	/**
	 * Runs on the main thread's looper; element 0 of the decoded reply is a status string where 0
	 * means success, and element 1 is the text shown when it does not.
	 */
	private Handler handler = new Handler() {

    	public void handleMessage(android.os.Message msg) {
    		if (isFinishing()) return; // the user has left; no dialog on a closed screen
    		switch (msg.what) { 
    			case R.id.msg_common: 
    			//提交反馈后返回处理结果
					try
					{
						ArrayList<String> ar = ParamsManager.get(FeedbackForm.this).GetDetailInfo_Common((String) msg.obj);
						String result = ar.get(0);

						if (Integer.parseInt(result) == 0) {
							new AlertDialog.Builder(FeedbackForm.this)      //获取当前界面
									.setTitle(R.string.about_buttonFeedback)
									.setMessage("提交成功，谢谢您的支持！如有必要，我们会尽快与您联系！")
									.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
										// Only dismissing the success dialog through OK closes the
										// form and reports RESULT_OK.
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent intent1 = getIntent();
											setResult(RESULT_OK, intent1);
											finish();

											overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
										}

									}).show();
						}
						else {
							new AlertDialog.Builder(FeedbackForm.this)      //获取当前界面
									.setTitle(R.string.main_Attention)
									.setMessage("提交失败！\n" + ar.get(1))
									.setPositiveButton(R.string.button_ok, null)
									.show();
						}
					}
					catch(Exception e){
						// Covers a null or unparsable reply and a non-numeric status; with no
						// exception message, a generic connection error text is shown.
						String result = e.getMessage();
						if (null == result)
							result = "发生错误,无法连接";

						//错误提示
						new AlertDialog.Builder(FeedbackForm.this)      //获取当前界面
								.setTitle(R.string.button_error)
								.setMessage(result)
								.setPositiveButton(R.string.button_ok, null)
								.show();
					}
					break;
				default:
					super.handleMessage(msg);
    		}
		}
	};
}
