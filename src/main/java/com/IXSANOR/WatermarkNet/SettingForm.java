/*
 * Edits the app settings held by the object returned by ParamsManager.get: countdown seconds on a
 * seek bar, two flash modes, voice, direction and outer camera toggles. onCreate records the
 * system language and binds the views. onResume loads the stored values into the widgets and picks
 * Chinese or English labels. The save button and the save choice of the back-key dialog copy the
 * widgets back into the parameters and call SaveParams. Cancel leaves without writing. A clear
 * button deletes the files in a directory after confirmation.
 */
package com.IXSANOR.WatermarkNet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.IXSANOR.WatermarkNet.Params.ParamsManager;

import java.util.Locale;

public class SettingForm extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
    private static final String TAG = SettingForm.class.getSimpleName();
    private SeekBar seekBarMaxCountDown;
    private TextView textViewMaxCountDown;
    private TextView textViewBlank4;
    private TextView textViewBlank5;
    private TextView textViewBlank6;
    private TextView textViewBlank7;
    private TextView textViewBlank8;
    private TextView textViewBlank9;
    private TextView textViewBlank10;
    private TextView textViewBlank11;
    private ToggleButton toggleButtonFlashMode1;
    private ToggleButton toggleButtonFlashMode2;
    private ToggleButton toggleButtonVoice;
    private ToggleButton toggleButtonDirection;
    private ToggleButton toggleButtonOutCam;
    //删除所有文件
    private Button buttonClear;
    // 保存按钮
    private Button buttonSave;
    // 取消按钮
    private Button buttonCancel;

    private TextView title;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
	Log.e(TAG, "执行onCreate内容");	

	//获取系统语言
	ParamsManager.get(this)._Language = Locale.getDefault().getLanguage().toLowerCase();

	// _Language is the lowercased language code of the default locale; onResume compares it
	// case-insensitively with zh and en.
	String language = ParamsManager.get(this)._Language;

	Log.e(TAG, "系统语言：" + language);

	super.onCreate(savedInstanceState);

	// The custom title must be requested before setContentView, and the title layout is set after
	// it.
	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	setContentView(R.layout.settingform);
	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	// 设置自定义窗口标题
	// 注意：在setContentView()之后调用
	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_both);

	// A failed lookup or cast shows a dialog with the exception message and finishes the activity.
	try
	{
	    seekBarMaxCountDown = (SeekBar) findViewById(R.id.seekBarMaxCountDown);
	    textViewMaxCountDown = (TextView) findViewById(R.id.textViewMaxCountDown);

	    textViewBlank4 = (TextView) findViewById(R.id.textViewBlank4);
	    textViewBlank5 = (TextView) findViewById(R.id.textViewBlank5);
	    textViewBlank6 = (TextView) findViewById(R.id.textViewBlank6);
	    textViewBlank7 = (TextView) findViewById(R.id.textViewBlank7);
	    textViewBlank8 = (TextView) findViewById(R.id.textViewBlank8);
	    textViewBlank9 = (TextView) findViewById(R.id.textViewBlank9);
	    textViewBlank10 = (TextView) findViewById(R.id.textViewBlank10);
	    textViewBlank11 = (TextView) findViewById(R.id.textViewBlank11);

	    toggleButtonFlashMode1 = (ToggleButton) findViewById(R.id.toggleButtonFlashMode1);
	    toggleButtonFlashMode2 = (ToggleButton) findViewById(R.id.toggleButtonFlashMode2);
	    toggleButtonVoice = (ToggleButton) findViewById(R.id.toggleButtonVoice);
	    toggleButtonDirection = (ToggleButton) findViewById(R.id.toggleButtonDirection);
	    toggleButtonOutCam = (ToggleButton) findViewById(R.id.toggleButtonOutCam);
	    buttonClear = (Button) findViewById(R.id.btnClear);
	    // buttonSave and buttonCancel are the two buttons of the titlebar_both title. Their roles
	    // in onClick are set by these field assignments, not by the view ids.
	    buttonSave = (Button) findViewById(R.id.buttonCancel);
	    buttonCancel = (Button) findViewById(R.id.buttonFresh);

	} catch (Exception ex)
	{
	    String message = ex.getMessage();

	    new AlertDialog.Builder(SettingForm.this).setTitle("SettingForm初始化控件时发生错误").setMessage(message).setPositiveButton("确定", null).show();

	    this.finish();
	}

	// 给buttonSave添加事件监听器
	buttonSave.setOnClickListener(this);
	// 给buttonCancel添加事件监听器
	buttonCancel.setOnClickListener(this);
	//给buttonClear添加监听器
	buttonClear.setOnClickListener(this);

	// The title TextView comes from the custom title layout, so it can only be found after
	// setFeatureInt.
	title = (TextView) this.findViewById(R.id.titleTextView);
	title.setText(R.string.MainTab_setting);

	buttonSave.setText(R.string.save);
	buttonCancel.setText(R.string.button_cancel);
    }

    // 恢复事件处理
    protected void onResume()
    {
	// Every resume reloads the widgets from the stored parameters, so toggles changed but not
	// saved before the activity was paused are overwritten.
	super.onResume();
		
	Log.e(TAG, "执行onResume内容");	

	// The listener is attached before setProgress so that the seconds label is updated from the
	// loaded value.
	seekBarMaxCountDown.setOnSeekBarChangeListener(this);

	// 从参数恢复数据
	seekBarMaxCountDown.setProgress(ParamsManager.get(this)._MaxCountDown);

	toggleButtonFlashMode1.setChecked(ParamsManager.get(this)._FlashLightMode1);
	toggleButtonFlashMode2.setChecked(ParamsManager.get(this)._FlashLightMode2);
	toggleButtonVoice.setChecked(ParamsManager.get(this)._Voice);
	toggleButtonDirection.setChecked(ParamsManager.get(this)._Direction);
	toggleButtonOutCam.setChecked(ParamsManager.get(this)._OutCam);

	// 语言包切换
	if (ParamsManager.get(this)._Language.equalsIgnoreCase("zh"))
	{
	    // Chinese labels; for any language other than zh or en the texts from the layout stay as
	    // they are.
	    textViewBlank4.setText("倒数秒数");
	    textViewBlank5.setText("闪光灯模式");
	    textViewBlank6.setText("语音提示");
	    textViewBlank7.setText("       提示语音：");
	    textViewBlank8.setText("拍摄提示");
	    textViewBlank9.setText("       提示界面：");
	    textViewBlank10.setText("       模   式   1：");
	    textViewBlank11.setText("   模  式  2：");
	    buttonClear.setText("删除所有文件");
	} else if (ParamsManager.get(this)._Language.equalsIgnoreCase("en"))
	{
	    // English labels for the same views as the Chinese branch.
	    textViewBlank4.setText("Countdown Seconds");
	    textViewBlank5.setText("Flash Mode");
	    textViewBlank6.setText("Voice prompts");
	    textViewBlank7.setText("Voice prompts:");
	    textViewBlank8.setText("Photo Tip");
	    textViewBlank9.setText("Tip Interface:");
	    textViewBlank10.setText("Mode1:");
	    textViewBlank11.setText("Mode2:");
	    buttonClear.setText("Delete All Files");
	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
	// The request code is compared with a layout id. An OK result only sets _FirstOpen in memory;
	// nothing here saves it.
	if (requestCode == R.layout.registform && resultCode == RESULT_OK)
	{   //标记是否第一次打开标志
	    ParamsManager.get(this)._FirstOpen = true;
	}
    }

    @Override
    public void onClick(View v)
    {   //先判断视图
	// Deletion runs only when the positive button of the confirmation dialog is pressed; the
	// negative button just closes the dialog.
	if (v == buttonClear)
	{
	    new AlertDialog.Builder(SettingForm.this)
	    .setTitle(R.string.button_ask)
	    .setMessage(R.string.settingform_DeleteAlltheFiles)
	    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
	    {
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
		    //删除sd卡目录下的文件
		    ParamsManager.get(SettingForm.this).delAllFile("/sdcard/Watermark/CameraImage/");

		    // The toast appears after delAllFile returns.
		    Toast.makeText(SettingForm.this, getResources().getString(R.string.del_finished), Toast.LENGTH_SHORT).show();
		}
	    }).setNegativeButton(R.string.button_cancel, null).show();
	}

	// 判断是否点击的是buttonSave按钮
	else if (v == buttonSave)
	{   //保存相关设置信息
	    // Copies each widget into its parameter; the seek bar progress is stored as _MaxCountDown,
	    // the countdown in seconds.
	    ParamsManager.get(this)._FlashLightMode1 = toggleButtonFlashMode1.isChecked();
	    ParamsManager.get(this)._FlashLightMode2 = toggleButtonFlashMode2.isChecked();
	    ParamsManager.get(this)._Voice = toggleButtonVoice.isChecked();
	    ParamsManager.get(this)._Direction = toggleButtonDirection.isChecked();
	    ParamsManager.get(this)._MaxCountDown = seekBarMaxCountDown.getProgress();
	    ParamsManager.get(this)._OutCam = toggleButtonOutCam.isChecked();

	    // SaveParams is called only after all six fields are set, so it writes the complete new
	    // state.
	    ParamsManager.get(this).SaveParams();

	    // Save, cancel and the back-key save all return RESULT_CANCELED with the launching intent,
	    // so the caller cannot tell them apart by result code.
	    setResult(RESULT_CANCELED, getIntent());
	    finish();
	    //转场动画设置(进入的Activity动画，退出的Activity动画)
	    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	// 判断是否点击的是buttonCancel按钮
	else if (v == buttonCancel)
	{   //不保存，直接返回
	    // Cancel writes nothing to the parameters and finishes without the slide animation.
	    this.setResult(RESULT_CANCELED, getIntent());

	    this.finish();
	}
    }

    /**
     * 手机返回键事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
	// Camera and D-pad center fall through to the default handling. Back and menu are consumed.
	// Home and search return false without calling the superclass.
	switch (keyCode)
	{
	case KeyEvent.KEYCODE_CAMERA:
	case KeyEvent.KEYCODE_DPAD_CENTER:
	    break;
	case KeyEvent.KEYCODE_BACK:
	{   //返回键，询问是否保存
	    // Back never finishes directly; only the dialog's save button closes the screen.
	    new AlertDialog.Builder(SettingForm.this)
	    .setIcon(R.drawable.icon)
	    .setTitle(R.string.button_ask)
	    .setMessage(R.string.ask_save)
	    .setPositiveButton(R.string.save, new DialogInterface.OnClickListener()
	    {
		public void onClick(DialogInterface dialog, int which)
		{   //保存
		    // Same writes and SaveParams as the save button, through SettingForm.this because this
		    // code runs in the dialog listener.
		    ParamsManager.get(SettingForm.this)._FlashLightMode1 = toggleButtonFlashMode1.isChecked();
		    ParamsManager.get(SettingForm.this)._FlashLightMode2 = toggleButtonFlashMode2.isChecked();
		    ParamsManager.get(SettingForm.this)._Voice = toggleButtonVoice.isChecked();
		    ParamsManager.get(SettingForm.this)._Direction = toggleButtonDirection.isChecked();
		    ParamsManager.get(SettingForm.this)._MaxCountDown = seekBarMaxCountDown.getProgress();
		    ParamsManager.get(SettingForm.this)._OutCam = toggleButtonOutCam.isChecked();
		    ParamsManager.get(SettingForm.this).SaveParams(); 

		    setResult(RESULT_CANCELED, getIntent());

		    finish();

		    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	    }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
	    {
		// Cancel in the dialog only closes it and keeps the settings screen open with its unsaved
		// values.
		public void onClick(DialogInterface dialog, int i)
		{   //取消

		}
	    }).show();
	}
	// 由对话框决定是否退出
	return true;

	case KeyEvent.KEYCODE_MENU:
	{
	    // Opens the options menu and consumes the key.
	    openOptionsMenu();
	}
	return true;
	case KeyEvent.KEYCODE_HOME:
	case KeyEvent.KEYCODE_SEARCH:
	{
	    return false;
	}
	}

	return super.onKeyDown(keyCode, event);
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
	// For example, progress 5 shows "  5 s". The log prints the stored _MaxCountDown, not the new
	// progress, so it changes only after a save.
	if (seekBar == seekBarMaxCountDown)
	{
	    textViewMaxCountDown.setText(String.format("  %d s", progress));
	    Log.e(TAG, String.format("  %d s", ParamsManager.get(this)._MaxCountDown));
	}
    }

    /**
     * Both tracking callbacks are required by the SeekBar listener interface and have no work to
     * do.
     */
    public void onStartTrackingTouch(SeekBar seekBar)
    {

    }

    public void onStopTrackingTouch(SeekBar seekBar)
    {

    }
}
