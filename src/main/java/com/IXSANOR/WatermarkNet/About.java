/*
 * Shows an about screen in a portrait window with a custom title bar, filling in four buttons, the
 * title and the app version name. A single click handler tells the buttons apart and does one of
 * four things. It opens a dialog with the legal text, closes the screen with a canceled result, or
 * opens the feedback form expecting a result. Or it stores a privacy page address in the shared
 * ParamsManager fields and then opens the web view activity that reads it.
 */
package com.IXSANOR.WatermarkNet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.IXSANOR.WatermarkNet.Params.ParamsManager;

public class About extends Activity implements View.OnClickListener {
	private static final String TAG = "About";
	private Button buttonLegal, buttonCancel, buttonFeedback, buttonPrivate;
	private TextView title,version;
	@Override
	public void onCreate(Bundle icicle) {
		
		super.onCreate(icicle);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The custom title feature must be requested before setContentView, or the window throws;
		// setFeatureInt below then installs the title layout that holds titleTextView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.about);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
		
		buttonLegal = (Button)findViewById(R.id.buttonLegal);
		buttonCancel = (Button)findViewById(R.id.buttonCancel);
		buttonFeedback = (Button)findViewById(R.id.buttonFeedback);
		buttonPrivate = (Button)findViewById(R.id.buttonPrivate);

		buttonLegal.setOnClickListener(this);
		buttonCancel.setOnClickListener(this);
		buttonFeedback.setOnClickListener(this);
		buttonPrivate.setOnClickListener(this);

		buttonLegal.setText(R.string.about_buttonLegal);
		buttonCancel.setText(R.string.button_back);
		buttonFeedback.setText(R.string.about_buttonFeedback);
		buttonPrivate.setText(R.string.about_buttonPrivate);
		
		title = (TextView)findViewById(R.id.titleTextView);
		title.setText(R.string.about);
		
		version = (TextView)findViewById(R.id.l_txtversion);
		version.setText(ParamsManager.getAppVersionName(this));
	}

	@Override
	public void onClick(View v) {
		// All four buttons register this same listener, so the branch is chosen by comparing the
		// clicked view with the stored fields; a click from any other view does nothing.
		if (v == buttonLegal) {//点击了 《法律声明》
			new AlertDialog.Builder(this)
			.setTitle("法律声明")
			.setMessage(
					new StringBuilder()
					.append("1.“慧眼识真”防伪软件由示例公司设计研发，具有多项发明专利和软件著作权。本软件的一切知识产权，以及相关的所有信息内容等均受知识产权法律法规的保护。不得对“慧眼识真”防伪软件进行反向工程、反向汇编、反向编译等修改行为，非经示例公司授权发布的其他任何由本软件衍生的软件产品均属非法。")
					.append("\n")
					.append("2.使用“慧眼识真”防伪软件对商品进行真伪鉴别的查询结果，由于用户拍摄或使用方法不当造成的损失，示例公司不承担任何责任。")
					.append("\n")
					.append("3.在发生商品真伪争议时，本软件不是唯一的鉴别方法，并不得替代或对抗具有合法资质的鉴定机构就产品真伪所出具的鉴定结果。")
					.append("\n")
					.append("4.使用“慧眼识真”防伪软件涉及到互联网服务和移动通信服务，可能会受到各个环节不稳定因素的影响，存在不可抗力。计算机病毒、黑客攻击、不可抗力导致的系统瘫痪、用户所及其他任何网络、技术、通信线路等原因造成的服务中断或不能满足用户要求的风险，对由非软件本身的原因造成的风险，示例公司不承担任何责任。")
					.append("\n")
					.append("5.如果您从未经示例公司授权的第三方获取本软件或与本软件名称相同的安装程序，“慧眼识真”无法保证该软件能够正常使用，并对因此给您造成的损失不予负责。")
					.toString()
					)
					.setPositiveButton("确定", null).show();
		}else if (v == buttonCancel) {
			setResult(RESULT_CANCELED, getIntent());
			finish();
			// Called right after finish so the slide animation replaces the default closing
			// transition.
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out); 
		}else if(v == buttonFeedback){
			// The layout resource ID doubles as the request code, so whoever handles the result
			// must match on that value.
			startActivityForResult(new Intent(this, FeedbackForm.class), R.layout.feedbackform);//跳转到意见反馈
		
		}else if(v == buttonPrivate){
			// AdverWebForm reads this field in its onCreate, so it has to be set before that
			// activity starts.
			ParamsManager.get(this)._ProductURL = "https://policy.example/static-page/privacy_policy.html";
			startActivity(new Intent(this, AdverWebForm.class));
		}
	}
}
