/*
 * Shows the stored mobile number read-only and asks the server to send an SMS verification code to
 * it. A click on the request button starts a worker thread that fetches a captcha, sends the SMS
 * request, and after a status of 10 logs in again and resends once. The thread posts the result or
 * exception to the handler as message -6. After a successful send the handler disables the button
 * and starts a countdown thread that posts -9 each second and -8 at the end. The countdown thread
 * and the handler share the field time, and onDestroy zeroes it so the countdown stops.
 */
package com.IXSANOR.WatermarkNet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.IXSANOR.WatermarkNet.Functions.CaptchaData;
import com.IXSANOR.WatermarkNet.Functions.OkHttpUtil;
import com.IXSANOR.WatermarkNet.Params.ParamsManager;

import java.util.ArrayList;

public class ScoreRedeem extends Activity implements View.OnClickListener
{
	private static final String TAG = "ScoreRedeem";
	// 获取验证码等待时间值
	private static final int timeValue = 120;
	/**
	 * Seconds left before another code may be requested; the countdown thread decrements it and
	 * the -8 message resets it to timeValue.
	 */
	private int time = timeValue;

	private TextView Txt;

	private EditText inputPhoneEt;
	private EditText inputCodeEt;
	// 获取验证码
	private Button buttonRequestCode;
	// 提交验证码
	private Button buttonCommit;

	// 添加返回按钮(左上角)
	private Button buttonCancel;

	private TextView title;

	private String Key = "";

	/**
	 * 响应处理 handler机制
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// -9 is a countdown tick: the button shows the current value of time.
			if (msg.what == -9)
			{
				buttonRequestCode.setText("  重新发送(" + time + ")  ");

			} else if (msg.what == -8)
			{
				// -8 marks the end of the countdown, so the next successful send counts down from
				// 120 again.
				buttonRequestCode.setText("  获取验证码  ");
				buttonRequestCode.setEnabled(true);

				time = timeValue;
			} else if (msg.what == -6)
			{
				// -6 carries either the worker's Exception or its parsed reply list [status,
				// message].
				try
				{
					if (msg.obj instanceof Exception)
					{
						// Rethrows a worker exception so it reaches the same error dialog as a
						// reply that fails to parse.
						throw (Exception) msg.obj;
					}
					ArrayList<String> retArr = (ArrayList<String>) msg.obj;

					// A non-zero status shows the server message and leaves the button enabled.
					if (Integer.parseInt(retArr.get(0)) != 0)
					{
						new AlertDialog.Builder(ScoreRedeem.this).setTitle(R.string.main_Attention).setMessage("验证码发送失败！\n" + retArr.get(1)).setPositiveButton(R.string.button_ok, null).show();

						return;
					}

					Toast.makeText(getApplicationContext(), "验证码已经发送,请耐心等待1-2分钟", Toast.LENGTH_LONG).show();

				} catch (Exception ex)
				{
					String message = ex.getMessage();
					if (message == null)
					{
						// Some exceptions carry no message, so a fixed connection error text is
						// shown instead.
						message = "发生错误,无法连接";
					}

					new AlertDialog.Builder(ScoreRedeem.this).setTitle(R.string.button_error).setMessage(message).setPositiveButton(R.string.button_ok, null).show();

					return;
				}

				// The button is disabled only after a successful send. Every failure path returns
				// first, so the user can retry at once. A second reply to an earlier tap starts no
				// second countdown.
				if (!buttonRequestCode.isEnabled())
				{
					return;
				}
				buttonRequestCode.setEnabled(false);
				buttonRequestCode.setText("  重新发送(" + time + ")  ");

				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// With time at 120, ticks are posted for 120 down to 1, one per second;
						// after the last sleep time reaches 0 and the loop ends.
						while (time > 0)
						{
							handler.sendEmptyMessage(-9);
							// onDestroy may set time to 0 from the main thread while this loop
							// runs.
							if (time <= 0)
							{
								break;
							}
							try
							{
								Thread.sleep(1000);
							} catch (InterruptedException e)
							{
								e.printStackTrace();
							}
							time--;
						}

						// Sent even when onDestroy stopped the loop; the handler then re-enables
						// the button and resets time.
						handler.sendEmptyMessage(-8);

					}
				}).start();
			}

		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The custom title must be requested before setContentView and filled in after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.emailmobile);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);

		buttonCancel = (Button) this.findViewById(R.id.buttonCancel);

		title = (TextView) this.findViewById(R.id.titleTextView);

		Txt = (TextView) findViewById(R.id.login_txt);

		inputPhoneEt = (EditText) findViewById(R.id.login_input_phone_et);
		inputCodeEt = (EditText) findViewById(R.id.login_input_code_et);

		buttonRequestCode = (Button) findViewById(R.id.login_request_code_btn);
		buttonCommit = (Button) findViewById(R.id.login_commit_btn);

		title.setText(R.string.Mobile_confirm);
		Txt.setText("请输入手机号码，然后获取验证码\n（软件会自动尝试读取短信验证码）");
		buttonCancel.setText(R.string.button_back);
		buttonCommit.setText(R.string.submit);

		inputPhoneEt.setHint("请输入手机号码");
	
		inputPhoneEt.setInputType(InputType.TYPE_CLASS_PHONE);

		// The number comes from the stored parameters, and the field is disabled, so only that
		// number can receive the code.
		inputPhoneEt.setText(ParamsManager.get(this)._Mobile);

		inputPhoneEt.setEnabled(false);
		
		buttonRequestCode.setOnClickListener(this);
		buttonCommit.setOnClickListener(this);
		buttonCancel.setOnClickListener(this);

	}

	@Override
	public void onClick(View v)
	{
		String phoneNum = inputPhoneEt.getText().toString();
		inputCodeEt.getText().toString();

		if (v == buttonRequestCode)
		{   //发送验证码
			// An invalid number shows a dialog and no request is made.
			if (!ParamsManager.get(this).mobileNumVerify(phoneNum))
			{
				new AlertDialog.Builder(ScoreRedeem.this).setTitle(R.string.main_Attention).setMessage("手机号码不合法！").setPositiveButton(R.string.button_ok, null).show();

				return;
			}

			// A final copy lets the anonymous Runnable use the number.
			final String number = phoneNum;
			// The requests run on a worker thread; the handler shows their outcome (-6).
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					int code = 0;
					Object outcome;

					try
					{ 
						//获取验证码
						CaptchaData mCaptchaData = OkHttpUtil.WS_Captcha();
						
						//发送短信验证码
						String str = OkHttpUtil.WS_Send_Sms_ValidateCode(number, mCaptchaData.Key_CaptchaData, "1234");

						ArrayList<String> retArr = ParamsManager.get(ScoreRedeem.this).GetDetailInfo_Common(str);

						// A reply whose first entry is not an integer throws here and is shown by the
						// error dialog.
						code = Integer.parseInt(retArr.get(0));

						// Status 10 asks for a new login; after one successful re-login the SMS
						// request is sent once more with the same captcha key.
						if (code == 10)
						{   //需要重新登录
							if (ParamsManager.get(ScoreRedeem.this).CheckTokenAndLogin() != 0)
							{
								throw new Exception("登录失败！");
							}

							str = OkHttpUtil.WS_Send_Sms_ValidateCode(number, mCaptchaData.Key_CaptchaData, "1234");

							retArr = ParamsManager.get(ScoreRedeem.this).GetDetailInfo_Common(str);
						}
						outcome = retArr;
					} catch (Exception ex)
					{
						outcome = ex;
					}
					// Posts the outcome to the handler, which runs it on the main thread.
					handler.obtainMessage(-6, outcome).sendToTarget();
				}
			}).start();
		}

		else if (v == buttonCancel)
		{   //返回主界面
			// Back returns RESULT_CANCELED with the launching intent and slides out to the left.
			setResult(RESULT_CANCELED, getIntent());
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}

		else if (v == buttonCommit)
		{
		}

	}

	@Override
	protected void onDestroy()
	{
		time = 0; // ends the countdown thread
		super.onDestroy();
	}

}
