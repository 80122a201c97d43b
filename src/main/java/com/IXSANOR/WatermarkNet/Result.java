/*
 * Shows one scan result held in the shared ParamsManager object and lets the user act on it.
 * onCreate copies language-specific product, factory, message and title fields, the logo file, the
 * title colour and the formatted capture time into the views. If _IsSent is set, it records the
 * result once, then asks the server on a worker thread whether the product is a favorite. Worker
 * threads pass their JSON replies to handler through SendMessage with a message code, so the views
 * are updated on the main thread. onClick dispatches the six buttons, and each exit path finishes
 * with a result code and a slide animation.
 */
package com.IXSANOR.WatermarkNet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.IXSANOR.WatermarkNet.Functions.OkHttpUtil;
import com.IXSANOR.WatermarkNet.Params.ParamsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class Result extends Activity implements View.OnClickListener
{
	private Button buttonWeb;
	private Button buttonCancel;
	private Button buttonReCamera;
	private Button buttonPic;
	private Button buttonDel;
	private Button buttonFavorite;
	private TextView title;
	private TextView textMsg;
	private TextView item05;
	private TextView item06;
	private ImageView imgPic0;
	private TextView textProduct;
	private TextView textFactory;
	private TextView textTime;
	private TextView textAddress;
	private TextView textResStr;
	private static final String TAG="Result";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Language is set before anything else so every later zh/en branch in onCreate follows the
		// device locale. With any other language, product and factory keep their layout defaults
		// and the message falls back to _DetMsg.
		ParamsManager.get(this)._Language=Locale.getDefault().getLanguage().toLowerCase();
		super.onCreate(savedInstanceState);	
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
		// requestWindowFeature has to come before setContentView, which Android enforces with an
		// exception. setFeatureInt then fills the custom title with titlebar_both.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.result);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.titlebar_both);

        title= (TextView) findViewById(R.id.titleTextView);
        item05= (TextView) findViewById(R.id.textView05);
        item06= (TextView) findViewById(R.id.textView06);
        textResStr= (TextView) findViewById(R.id.textResStr);
		buttonWeb = (Button) findViewById(R.id.btnWeb);
		buttonPic=(Button)findViewById(R.id.btnPic);
		buttonDel=(Button)findViewById(R.id.btnDel);
		// The favorite button is looked up by the id buttonFresh, and its label text doubles as
		// the favorite state that onClick reads.
		buttonFavorite=(Button)findViewById(R.id.buttonFresh);
		buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonReCamera=(Button) findViewById(R.id.btnReCamera);
		
		buttonWeb.setOnClickListener(this);
		buttonFavorite.setOnClickListener(this);
		buttonCancel.setOnClickListener(this);
		buttonReCamera.setOnClickListener(this);
		buttonPic.setOnClickListener(this);
		buttonDel.setOnClickListener(this);
		
		imgPic0=(ImageView) findViewById(R.id.dirc_0);
		
		textProduct=(TextView) findViewById(R.id.textproduct);
		textFactory=(TextView) findViewById(R.id.textfactory);
		textAddress=(TextView) findViewById(R.id.textaddress);
		textMsg=(TextView)findViewById(R.id.textViewBlank1);
		textTime=(TextView) findViewById(R.id.texttime);
		
		if(ParamsManager.get(this)._Language.equalsIgnoreCase("zh"))
		{
			textProduct.setText(ParamsManager.get(this)._ProductName);
			textFactory.setText(ParamsManager.get(this)._FactoryName);
		}
		else if(ParamsManager.get(this)._Language.equalsIgnoreCase("en"))
		{
			textProduct.setText(ParamsManager.get(this)._ProductNameEn);
			textFactory.setText(ParamsManager.get(this)._FactoryNameEn);
		}
		
		textAddress.setText(ParamsManager.get(this)._Address);
			
		buttonCancel.setText(R.string.button_back);
		buttonPic.setText(R.string.result_pic);
		buttonDel.setText(R.string.result_del);
		// _ProductURL can hold a phone number or a web address. onClick repeats the same test, so
		// the label set here matches what a tap does.
		if(ParamsManager.isPhoneNumberValid(ParamsManager.get(this)._ProductURL))
		{
			buttonWeb.setText(R.string.phonecall);
		}
		else
		{
	        // The split is on a literal dot: "example.com" gives 2 parts and enables the website
	        // button, while "abc" or "abc." gives 1 part, because trailing empty strings are
	        // dropped, and the button is greyed out and disabled.
	        if(ParamsManager.get(this)._ProductURL.split("\\.").length>=2)
	        	buttonWeb.setText(R.string.result_Website);
	        else
	        {
	        	buttonWeb.setBackgroundResource(R.drawable.buttonlogin_bg_gray);
	        	buttonWeb.setText(R.string.NoWebsite);
	        	buttonWeb.setEnabled(false);
	        }
		}
        title.setText(R.string.result_result);
		item05.setText(R.string.result_address);
		item06.setText(R.string.result_time);
        if(ParamsManager.get(this)._Language.equalsIgnoreCase("zh"))
        {
        	textMsg.setText(ParamsManager.get(this)._DetMsg);
        }
        else if(ParamsManager.get(this)._Language.equalsIgnoreCase("en"))
        {
        	textMsg.setText(ParamsManager.get(this)._DetMsgEn);
        }
		else
		textMsg.setText(ParamsManager.get(this)._DetMsg);
		Log.e(TAG, ParamsManager.get(this)._DetMsg);

			Bitmap bmp=null;
			// The logo is read from a fixed folder on external storage. If the file is missing or
			// can't be decoded, bmp stays null and the ImageView shows nothing.
			String strFile="/sdcard/Watermark/Image/"+ParamsManager.get(this)._ProductLogo;
			File logoFile=new File(strFile);
			if(logoFile.exists())
		    {
		    	bmp=BitmapFactory.decodeFile(strFile);
		    }
	        imgPic0.setImageBitmap(bmp);
	        
	        int r=0;
	        int g=0;
	        int b=0;
	        // Only a six-character hex string is parsed: "FF8000" gives r=255, g=128, b=0. Any
	        // other length keeps black, and non-hex characters make parseInt throw.
	        if(ParamsManager.get(this)._TitleColor.length()==6)
	        {
	        	r=Integer.parseInt(ParamsManager.get(this)._TitleColor.substring(0, 2),16);
	        	g=Integer.parseInt(ParamsManager.get(this)._TitleColor.substring(2, 4),16);
	        	b=Integer.parseInt(ParamsManager.get(this)._TitleColor.substring(4, 6),16);
	        }
	        textResStr.setTextColor(Color.rgb(r, g, b));
	        if(ParamsManager.get(this)._Language.equalsIgnoreCase("en"))
	        	textResStr.setText(ParamsManager.get(this)._Title_en);
	        else if(ParamsManager.get(this)._Language.equalsIgnoreCase("zh"))
	        	textResStr.setText(ParamsManager.get(this)._Title);
	        	
	        // _ResultIs equal to 1 offers continuing to scan, and any other value offers a retry.
	        // Both labels sit on the same button, which finishes with RESULT_OK.
	        if(ParamsManager.get(this)._ResultIs==1)
	        	buttonReCamera.setText(R.string.main_CamContinue);
	        else
	        	buttonReCamera.setText(R.string.result_TryAgain);
	        	
		    
		    String strtime=ParamsManager.get(this)._CameraTime;
		    // _CameraTime needs at least 12 digits in YYYYMMDDhhmm order or substring throws. It
		    // is shown as YYYY-MM-DD  hh:mm with two spaces, and anything past index 12 is
		    // dropped.
		    strtime=String.format("%s-%s-%s  %s:%s",
		    		strtime.substring(0,4),
		    		strtime.substring(4,6),
		    		strtime.substring(6,8),
		    		strtime.substring(8,10),
		    		strtime.substring(10,12));
		    textTime.setText(strtime);
		   
	    	// A non-negative _HisPosition disables re-scan; onClick resets it to -100 when re-scan
	    	// is chosen.
	    	if(ParamsManager.get(this)._HisPosition>=0)
	    	{
				buttonReCamera.setBackgroundResource(R.drawable.buttonlogin_bg_gray);
	        	buttonReCamera.setEnabled(false);
	    	}
 
			// ResultRecord runs only when _IsSent was set before this screen opened. Clearing the
			// flag afterwards stops a later onCreate of this activity from recording the same
			// result again.
			if(ParamsManager.get(this)._IsSent == true)
			{
				ParamsManager.get(this).ResultRecord();
			}
			ParamsManager.get(this)._IsSent=false;

	        // The network call stays off the main thread, and the reply goes to the msg_common
	        // case of handler, which sets the favorite label.
	        new Thread(new Runnable()
	        {
				@Override
				public void run()
				{
			   		String strOut=OkHttpUtil.WS_IsFavorited();
			   		SendMessage(R.id.msg_common,strOut);
				}
			}).start();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// HOME and SEARCH return false without calling super, so they are not consumed here. MENU
    	// is consumed after opening the menu, and BACK finishes with RESULT_CANCELED but still
    	// falls through to super.
    	switch (keyCode)
    	{
    		case KeyEvent.KEYCODE_HOME://3
    			return false;
    		case KeyEvent.KEYCODE_MENU://82
    			openOptionsMenu();
    			return true;
    		case KeyEvent.KEYCODE_DPAD_CENTER://23
    		case KeyEvent.KEYCODE_CAMERA://27
    			break;
    		case KeyEvent.KEYCODE_BACK://4
    			setResult(Activity.RESULT_CANCELED,getIntent());
    			finish();
    			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    			break;
    		case KeyEvent.KEYCODE_SEARCH://84
    			return false;
    	}
    	return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onClick(View v)
    {
    	if(v==buttonWeb)
        {
    		if(ParamsManager.isPhoneNumberValid(ParamsManager.get(this)._ProductURL))
    		{
    				// ACTION_CALL dials at once instead of opening the dialer, which requires the
    				// CALL_PHONE permission.
    				startActivity(new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+ParamsManager.get(this)._ProductURL)));
    		}
    		else
    		{
    			if(ParamsManager.get(this)._ProductURL.split("\\.").length>=2)
    			{
    				startActivity(new Intent(Result.this, AdverWebForm.class));
    			}
    		}
        }
        else if(v==buttonCancel)
        {
        	setResult(Activity.RESULT_CANCELED,getIntent());
        	finish();
        	overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
        else if(v==buttonReCamera)
        {
        	// Setting a negative position keeps the re-scan button enabled if this screen is
        	// opened again. RESULT_OK, unlike the other exits, reports the re-scan choice to the
        	// caller.
        	ParamsManager.get(this)._HisPosition=-100;
        	setResult(Activity.RESULT_OK,getIntent());
        	finish();
        	overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
        else if(v==buttonFavorite)
        {
        	// The current label picks the action. The label set after a successful add triggers a
        	// delete; any other label triggers an add, including the layout default shown before
        	// the status reply arrives. The codes -9 and -8 route the replies to the matching
        	// handler cases.
        	if(buttonFavorite.getText().toString().equalsIgnoreCase("已收藏"))
        	{        		
        		new Thread(new Runnable()
        		{
    				@Override
    				public void run()
    				{
    					String strOut=OkHttpUtil.WS_DeleteUserFavorite();
    					SendMessage(-9,strOut);
    				}
        		}).start();;
        	}
        	else
        	{
        		new Thread(new Runnable()
        		{
    				@Override
    				public void run()
    				{
    					String strOut=OkHttpUtil.WS_AddUserFavorite();
    					SendMessage(-8,strOut);
    				}
        		}).start();;
        	}
        }
        else if(v==buttonPic)
        {
        	Intent intentActivity = new Intent(Result.this,HistoryResult.class);
			// R.layout.result is reused as the request code.
			startActivityForResult(intentActivity,R.layout.result);
        }
        else if(v==buttonDel)
        {

        	// DeleteRecord runs before finishing, and the caller gets RESULT_CANCELED just as for
        	// a plain back.
        	ParamsManager.get(this).DeleteRecord();
        	setResult(Activity.RESULT_CANCELED,getIntent());
        	finish();
        	overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }
    
	/**
	 * The handler is created on the main thread, so the no-argument Handler binds to that Looper
	 * and handleMessage runs there. Each case parses the reply with GetDetailInfo_Common: item 0
	 * is the status and item 1 the message.
	 */
	private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
	            // Add-favorite reply: status 0 switches the label, and any other status shows the
	            // server's message in a toast.
	            case -8:
	            	try
	    			{
	    	    		ArrayList<String> strList;
						strList=ParamsManager.get(Result.this).GetDetailInfo_Common((String)msg.obj);
						int status=Integer.parseInt(strList.get(0));
						if(status==0)
						{
		            		buttonFavorite.setText("已收藏");
		            		Toast.makeText(Result.this, "已添加该商品的收藏", Toast.LENGTH_LONG).show();
						}
						else
						{								
							String strMsg=strList.get(1);
							Toast.makeText(Result.this, strMsg, Toast.LENGTH_LONG).show();
						}
		 	              
					}
					catch (Exception e)
					{
						// Parse or lookup failures land here, and a null exception message is
						// replaced by a fixed connection-error text.
						String strMsg=e.getMessage();
						if(strMsg==null)
							strMsg="发生错误,无法连接";
						new AlertDialog.Builder(Result.this).setTitle(R.string.button_error).setMessage(strMsg).setPositiveButton(R.string.button_ok, null).show();
					}
	            	break;
	            // Remove-favorite reply, mirroring the add case with the opposite label.
	            case -9:
	            	try
	    			{
	    	    		ArrayList<String> strList;
						strList=ParamsManager.get(Result.this).GetDetailInfo_Common((String)msg.obj);
						int status=Integer.parseInt(strList.get(0));
						if(status==0)
						{
		            		buttonFavorite.setText("未收藏");
		            		Toast.makeText(Result.this, "已解除该商品的收藏", Toast.LENGTH_LONG).show();
						}
						else
						{								
							String strMsg=strList.get(1);
							Toast.makeText(Result.this, strMsg, Toast.LENGTH_LONG).show();
						}
		 	              
					}
					catch (Exception e)
					{
						String strMsg=e.getMessage();
						if(strMsg==null)
							strMsg="发生错误,无法连接";
						new AlertDialog.Builder(Result.this).setTitle(R.string.button_error).setMessage(strMsg).setPositiveButton(R.string.button_ok, null).show();
					}
	            	break;
	            case R.id.msg_common:
	            	try
	    			{
	    	    		ArrayList<String> strList;
						strList=ParamsManager.get(Result.this).GetDetailInfo_Common((String)msg.obj);
						int status=Integer.parseInt(strList.get(0));
						if(status==0)
						{
		            		// The raw reply is parsed again to read the top-level data flag.
		            		// optBoolean returns false when data is missing or not a boolean, so
		            		// the label then shows not favorited.
		            		JSONObject jsonObject=new JSONObject((String)msg.obj);//data
		            		if(jsonObject.optBoolean("data"))
		            			buttonFavorite.setText("已收藏");
		            		else
		            			buttonFavorite.setText("未收藏");
						}
						else
						{								
							String strMsg=strList.get(1);
							new AlertDialog.Builder(Result.this).setTitle(R.string.button_error).setMessage(strMsg).setPositiveButton(R.string.button_ok, null).show();
						}
		 	              
					}
					catch (Exception e)
					{
						String strMsg=e.getMessage();
						if(strMsg==null)
							strMsg="发生错误,无法连接";
						new AlertDialog.Builder(Result.this).setTitle(R.string.button_error).setMessage(strMsg).setPositiveButton(R.string.button_ok, null).show();
					}
	            	break;
	            default:
	                super.handleMessage(msg);
            }
        }
    };
   
    /**
     * Messages are handled in send order on the main thread, and the what code (-8, -9 or
     * msg_common) selects the handler case.
     */
    private void SendMessage(int what, Object obj)
    {
        Message message = new Message();
        message.what = what;
        message.obj = obj;
        handler.sendMessage(message);
    }
    

}
