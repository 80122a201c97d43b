/*
 * Shows an instructions screen with a picture loaded from local storage, then lets the user
 * continue, go back, or toggle a favorite mark kept by a remote service. onCreate builds the view,
 * sizes the picture to the screen and starts a background thread that asks OkHttpUtil for the
 * current favorite state. Each network call runs on its own thread and hands its raw response to
 * SendMessage, which posts it to the handler so the reply is parsed and the button label updated
 * on the main thread. The favorite button's label doubles as the state: onClick reads it to decide
 * whether to add or remove. Continue and back end the activity with RESULT_OK or RESULT_CANCELED
 * for the caller.
 */
package com.IXSANOR.WatermarkNet;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.IXSANOR.WatermarkNet.Functions.OkHttpUtil;
import com.IXSANOR.WatermarkNet.Params.ParamsManager;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class Direction extends Activity  implements android.view.View.OnClickListener {
	private Button buttonNext;
	private TextView title;
	private TextView item01;
	private Button buttonFavorite;
	private Button buttonCancel;
	
	private ImageView imgPic;

	private final static String TAG =Direction.class.getSimpleName();  

	/**
	 * Message codes the handler switches on for the replies to adding and removing the favorite;
	 * the initial state query is posted under R.id.msg_common instead.
	 */
	private static final int msg_AddUserFavorite = -8;
	private static final int msg_DeleteUserFavorite = -9;

	public void onCreate(Bundle savedInstanceState) {
		// Records the device language, lower-cased, in the shared ParamsManager each time this
		// screen is created, before the base class sets anything up.
		ParamsManager.get(Direction.this)._Language =Locale.getDefault().getLanguage().toLowerCase();
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);			// 设置竖屏
		// A custom title must be requested before setContentView, and its layout can only be set
		// after it, which fixes the order of these three calls.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.direction);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.titlebar_both);     // 自定义标题的样式

		//外部相机模式且不是首次打开时，提示后强制关闭
		if ((ParamsManager.get(Direction.this)._OutCam) && (!ParamsManager.get(Direction.this)._FirstOpenOutCam)){
			// The dialog does not block: onCreate carries on building the screen behind it, and
			// only pressing OK ends the process through System.exit.
			new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.button_ask)
					.setMessage(R.string.outcam)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							System.exit(0);

							return;
						}

					}).show();
		}

		imgPic = (ImageView)this.findViewById(R.id.dirc_1);

		title = (TextView)this.findViewById(R.id.titleTextView);
		item01 = (TextView)this.findViewById(R.id.textViewBlank01);
		// The picture name comes from ParamsManager's _ManualURL and is read from a fixed folder
		// on external storage; decodeFile yields null if the file is absent or cannot be decoded,
		// which falls through to the bundled default image.
		String imgPath = "/sdcard/Watermark/Image/" + ParamsManager.get(Direction.this)._ManualURL;
		Bitmap bm = BitmapFactory.decodeFile(imgPath);
		if (bm!=null) {
			imgPic.setImageBitmap(bm);

			int width = getScreenWidth(Direction.this);
			int height = getScreenHeight(Direction.this);

			// 获取控件的布局对象
			ViewGroup.LayoutParams params = imgPic.getLayoutParams();

			// Strictly wider images fill the screen width; square and taller ones take half the
			// screen height, each keeping the bitmap's aspect ratio. For example, on a 1080x1920
			// screen an 800x600 bitmap becomes 1080x810, while a 600x800 one becomes 720x960. The
			// leading 1.0 makes each product a double, so it neither truncates nor overflows int
			// before rounding.
			if (bm.getWidth()>bm.getHeight()) {
				// 设置图片的宽度
				params.width = width;
				params.height = (int) Math.round(1.0 * width*bm.getHeight()/bm.getWidth());
			} else {
				params.width = (int) Math.round(1.0 * height*0.5*bm.getWidth()/bm.getHeight());
				params.height = (int) Math.round(1.0 * height*0.5);
			}

			// 重新设置图片的布局
			imgPic.setLayoutParams(params);
			imgPic.setMaxWidth(width);
			imgPic.setMaxHeight(width * 2);
		} else {
			imgPic.setImageResource(R.drawable.directionnormal);
		}

		buttonNext = (Button) findViewById(R.id.buttonNext);
		// In the layout the favorite button has the id buttonFresh.
		buttonFavorite = (Button) findViewById(R.id.buttonFresh);
		buttonCancel = (Button) findViewById(R.id.buttonCancel);

		buttonNext.setOnClickListener(this);
		buttonFavorite.setOnClickListener(this);
		buttonCancel.setOnClickListener(this);

		title.setText(R.string.main_Attention);
		buttonCancel.setText(R.string.button_back);
		buttonNext.setText(R.string.main_CamContinue);
		item01.setText(getResources().getString(R.string.direction_direction));

		// Asks the service for the current favorite state off the main thread; the reply comes
		// back through the handler as an R.id.msg_common message, where it sets the button's
		// label.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String s = OkHttpUtil.WS_IsFavorited();
				SendMessage(R.id.msg_common, s);
			}
		}).start();

	}

	/**
	 * 获取屏幕宽度
	 */
	public static int getScreenWidth(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay().getWidth();
	}

	/**
	 * 获取屏幕高度
	 */
	public static int getScreenHeight(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay().getHeight();
	}

	@Override
	public void onClick(View v) {
		if (v == buttonNext) {
			// On Android 6.0 and later, asks for the camera permission if it is not granted yet;
			// the request is not waited for, since the activity reports RESULT_OK and finishes
			// right after.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if(checkSelfPermission(Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED){
					requestPermissions(new String[]{Manifest.permission.CAMERA},1);
				}

			}
			Intent intent = this.getIntent();
			setResult(this.RESULT_OK, intent);
			this.finish();
		} else if (v == buttonCancel) {
			Intent intent = this.getIntent();
			setResult(this.RESULT_CANCELED, intent);
			this.finish();
			this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		} else if (v == buttonFavorite) {
			// The button text is the only record of the favorite state: once the handler has set
			// the favorited label, a tap removes the mark; any other text, including the layout's
			// label before the query reply arrives, adds it.
			if (buttonFavorite.getText().toString().equalsIgnoreCase("已收藏")) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						String s = OkHttpUtil.WS_DeleteUserFavorite();

						SendMessage(msg_DeleteUserFavorite, s);
					}
				}).start();
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						String s = OkHttpUtil.WS_AddUserFavorite();

						SendMessage(msg_AddUserFavorite, s);
					}
				}).start();
			}
		}
	}

	/**
	 * Packs a code and payload into a Message for the handler; it is called from worker threads,
	 * so all UI work for a reply happens on the thread that owns the handler.
	 */
	private void SendMessage(int what, Object obj) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;

		handler.sendMessage(msg);
	}

	/**
	 * Created as a field while the activity is instantiated, so it binds to the main thread's
	 * looper and runs handleMessage there. Each case feeds the raw response to
	 * GetDetailInfo_Common, whose first element is a status where 0 means success and whose second
	 * is the message shown otherwise.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case R.id.msg_common:
					//查询收藏状态后返回处理结果
					try {
						ArrayList<String> ar = ParamsManager.get(Direction.this).GetDetailInfo_Common((String) msg.obj);
						String result = ar.get(0);

						if (Integer.parseInt(result) == 0) {
							// On success the same response is parsed again as JSON; optBoolean
							// yields false when "data" is missing or not a boolean, so that case
							// reads as not favorited.
							JSONObject jsonData = new JSONObject((String) msg.obj);
							boolean data = jsonData.optBoolean("data");

							if (true == data) {
								buttonFavorite.setText("已收藏");
							} else {
								buttonFavorite.setText("未收藏");
							}
						} else {
							new AlertDialog.Builder(Direction.this)      //获取当前界面
									.setTitle(R.string.button_error)
									.setMessage(ar.get(1))
									.setPositiveButton(R.string.button_ok, null)
									.show();
						}
					}
					catch(Exception e){
						// Any failure while decoding lands here, including a non-numeric status or
						// a null response; an exception with no message gets a generic connection
						// error text instead.
						String result = e.getMessage();
							if (null==result)
								result="发生错误,无法连接" ;

							new AlertDialog.Builder(Direction.this)      //获取当前界面
									.setTitle(R.string.button_error)
									.setMessage(result)
									.setPositiveButton(R.string.button_ok, null)
									.show();
					}

					break;
				// The add and remove replies update the label and show a toast on success, but
				// report a refusal from the service only as a toast; only exceptions raise a
				// dialog.
				case msg_AddUserFavorite:
					try {
						ArrayList<String> ar = ParamsManager.get(Direction.this).GetDetailInfo_Common((String) msg.obj);
						String result = ar.get(0);

						if (Integer.parseInt(result) == 0) {
							buttonFavorite.setText("已收藏");
							Toast.makeText(Direction.this, "已添加该商品的收藏", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(Direction.this, ar.get(1), Toast.LENGTH_LONG).show();
						}
					}
					catch(Exception e){
						String result = e.getMessage();
						if (null==result)
							result="发生错误,无法连接" ;

						new AlertDialog.Builder(Direction.this)      //获取当前界面
								.setTitle(R.string.button_error)
								.setMessage(result)
								.setPositiveButton(R.string.button_ok, null)
								.show();
					}
					break;
				case msg_DeleteUserFavorite:
					try {
						ArrayList<String> ar = ParamsManager.get(Direction.this).GetDetailInfo_Common((String) msg.obj);
						String result = ar.get(0);

						if (Integer.parseInt(result) == 0) {
							buttonFavorite.setText("未收藏");
							Toast.makeText(Direction.this, "已解除该商品的收藏", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(Direction.this, ar.get(1), Toast.LENGTH_LONG).show();
						}
					}
					catch(Exception e){
						String result = e.getMessage();
						if (null==result)
							result="发生错误,无法连接" ;

						new AlertDialog.Builder(Direction.this)      //获取当前界面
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
