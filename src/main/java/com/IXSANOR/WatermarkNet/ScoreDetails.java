/*
 * Shows one score change, picked by _ScoreListID, which ScoreList sets before starting this
 * screen. onCreate builds the views, then a worker thread fetches the record and posts the JSON to
 * handler as msg_common. GetDetailInfo runs on the main thread inside handler, fills the views
 * from the data object and returns the status. The Back button finishes with RESULT_CANCELED.
 */
package com.IXSANOR.WatermarkNet;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.IXSANOR.WatermarkNet.Functions.OkHttpUtil;
import com.IXSANOR.WatermarkNet.Params.ParamsManager;

import org.json.JSONObject;

public class ScoreDetails extends Activity implements View.OnClickListener
{
	private Button buttonCancel;
	private TextView title;
	private TextView texttime;
	private TextView textold;
	private TextView textchange;
	private TextView textnew;
	private TextView textreason;
	private TextView texttag;
	private final static String TAG="ScoreDetails";
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
		// This call must come before setContentView; titlebar_left then fills the custom title.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.scoredetails);  
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.titlebar_left);
        
        
        buttonCancel= (Button) findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this);
        
        buttonCancel.setText(R.string.button_back);
        title= (TextView) findViewById(R.id.titleTextView);
        title.setText(R.string.ScoreList_Details);
        texttime= (TextView) findViewById(R.id.texttime);
        textold= (TextView) findViewById(R.id.textold);
        textchange= (TextView) findViewById(R.id.textchange);
        textnew= (TextView) findViewById(R.id.textnew);
        textreason= (TextView) findViewById(R.id.textreason);
        texttag=(TextView) findViewById(R.id.texttag);
        
        
        new Thread(new Runnable()
        {
			@Override
			public void run()
			{
		   		// The ID is read on the worker thread, so it must already be set when this
		   		// activity starts.
		   		String strOutPut=OkHttpUtil.WS_GetUserScoreDetail(ParamsManager.get(ScoreDetails.this)._ScoreListID);
		   		SendMessage(R.id.msg_common,strOutPut);
			}
		}).start();
    }
    /**
     * Returns -1 when the reply isn't valid JSON; otherwise it returns the status value, and
     * optInt gives 0 for a missing status. The data field is itself a JSON string that is parsed
     * again. getString throws on a missing key, the exception is caught, and the status read so
     * far is still returned.
     */
    private int GetDetailInfo(String strJson)
    {
        JSONObject jsonObject;
        int status=-1;
		try
		{
			jsonObject = new JSONObject(strJson);
            status=jsonObject.optInt("status"); 
            if(status==0)
            {
            	JSONObject data= new JSONObject(jsonObject.getString("data"));
            	texttime.setText(data.getString("dateTime"));
            	textold.setText(data.getString("oldScore"));
            	textnew.setText(data.getString("newScore"));
            	textreason.setText(data.getString("reason"));
            	texttag.setText(data.getString("id"));
            	// The sign picks colour and format: 5 shows "+5" in red, -3 shows "-3" in green,
            	// and 0 or a missing changeScore shows "0" in black.
            	int cha=data.optInt("changeScore");
            	
            	if(cha>0)
            	{
            		textchange.setTextColor(Color.RED);
            		textchange.setText("+"+cha);
            	}
            	else if(cha<0)
            	{
            		textchange.setTextColor(Color.GREEN);
            		textchange.setText(""+cha);
            	}
            	else
            	{
            		textchange.setTextColor(Color.BLACK);
            		textchange.setText(""+cha);
            	}
            		
            }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
        return status;
    }
	
    /**
     * The handler is bound to the main thread, so GetDetailInfo can set views from here.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
	            case R.id.msg_common:
	            	try
	            	{
	            		// A failure leaves the views at their layout defaults and shows the
	            		// server's message, or that the network failed.
	            		if (GetDetailInfo((String)msg.obj) != 0)
	            			Toast.makeText(ScoreDetails.this, ParamsManager.get(ScoreDetails.this).GetDetailInfo_Common((String)msg.obj).get(1), Toast.LENGTH_LONG).show();
	            	}
	            	catch (Exception e)
	            	{
	            	}
	            	break;

	            default:
	                super.handleMessage(msg);
            }
        }
    };
   
    private void SendMessage(int what, Object obj)
    {
        Message message = new Message();
        message.what = what;
        message.obj = obj;
        handler.sendMessage(message);
    }
    @Override
	public void onClick(View v)
    {
    	// Back returns RESULT_CANCELED with the original intent and slides out.
    	if(v==buttonCancel)
        {
        	setResult(Activity.RESULT_CANCELED,getIntent());
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }
}
