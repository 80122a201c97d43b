/*
 * Shows two images side by side for comparison. One is a reference image from a fixed folder,
 * named by ParamsManager's _CompareImageAddress; the other is read from the full path in
 * _WrongImage. A missing file gives its view a null bitmap, which leaves the view empty. The
 * caller learns the choice from the result code: RESULT_OK means try again, RESULT_CANCELED means
 * go back.
 */
package com.IXSANOR.WatermarkNet;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.IXSANOR.WatermarkNet.Params.ParamsManager;

import java.io.File;

public class CorrError extends Activity implements View.OnClickListener {
	private static final String TAG = "CorrError";
	
	private TextView title,textImg,textImg1,textImg2,textImg3,textImg4,textImg5,textProduct,textFactory,textPrice,textMsg,textTime;
	private ImageView imgPic,imgPic0;
	private Button buttonNext,buttonCancel;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.correrror);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_both);
		
		buttonNext= (Button)findViewById(R.id.buttonFresh);
		buttonCancel= (Button)findViewById(R.id.buttonCancel);
		buttonNext.setOnClickListener(this);
		buttonCancel.setOnClickListener(this);
		buttonNext.setText(R.string.result_TryAgain);
		buttonCancel.setText(R.string.button_back);
		
		title = (TextView)findViewById(R.id.titleTextView);
		title.setText(R.string.pointwrong);
		imgPic0 = (ImageView)findViewById(R.id.dirc_0);
		imgPic = (ImageView)findViewById(R.id.dirc_1);
		Bitmap nBitmap;
		// With _CompareImageAddress set to "a.jpg" the path becomes
		// "/sdcard/Watermark/Image/a.jpg"; _WrongImage below is used as a whole path with no
		// folder prefix.
		String ImagePath="/sdcard/Watermark/Image/"+ParamsManager.get(this)._CompareImageAddress,ImagePathCompare;
		ImagePathCompare = ImagePath;
		File image=new File(ImagePath);
		
		// The exists check covers only missing files; decodeFile still returns null for a file it
		// cannot decode, and setImageBitmap(null) then shows nothing.
		if(image.exists()){
			nBitmap = BitmapFactory.decodeFile(ImagePathCompare);
		}
		else{
			nBitmap = null;
		}
		imgPic0.setImageBitmap(nBitmap);
		
		ImagePath=ParamsManager.get(this)._WrongImage;
		ImagePathCompare=ImagePath;
		image=new File(ImagePath);
		if(image.exists()){
			nBitmap = BitmapFactory.decodeFile(ImagePathCompare);
		}
		else{
			nBitmap = null;
		}
		imgPic.setImageBitmap(nBitmap);
		
	}

	@Override
	public void onClick(View v) {
		if(v == buttonNext){
			// This branch finishes without overriding the transition, so only the back button gets
			// the slide animation.
			setResult(RESULT_OK, getIntent());
			finish();
		} else if(v == buttonCancel){
			setResult(RESULT_CANCELED, getIntent());
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out); 
		}
	}
}
