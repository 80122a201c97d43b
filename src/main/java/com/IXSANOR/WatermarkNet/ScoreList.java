/*
 * Lists the user's score history and opens ScoreDetails for a tapped row. onResume shows the
 * cached _Score and starts ThreadDownloadScoreList with this activity. Download progress reaches
 * handler as start, success and failure message codes through the public SendMessage. On success,
 * PrintList attaches an ImageScoreListAdapter and a click listener that maps the row position to
 * an entry of the static ID array.
 */
package com.IXSANOR.WatermarkNet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.IXSANOR.WatermarkNet.Functions.ImageScoreListAdapter;
import com.IXSANOR.WatermarkNet.Params.ParamsManager;

public class ScoreList extends Activity  implements View.OnClickListener
{
	private Button buttonCancel;
	private Button buttonRules;
	private Button buttonRedeem;
	private TextView title;
	private TextView Scores;
	private ArrayAdapter<String> arrayAdapter;
	private ListView listScore;
	private ProgressDialog progressDialog = null;
    /**
     * These arrays are public static and so shared across classes. The row click reads ID by list
     * position, so ID needs an entry for every row the list shows.
     */
    public static int[] ChangeScore,ID;
    public static String[] DateTime,Reason;
	private static  final String TAG="ScoreList";
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	Log.e(TAG, "执行onCreate内容");
        super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.scorelist);        
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.titlebar_both);
       
        listScore=(ListView) findViewById(R.id.listscore1);
        buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this);
        buttonRules= (Button) findViewById(R.id.buttonFresh);
        buttonRules.setOnClickListener(this);
        buttonRedeem= (Button) findViewById(R.id.btnRedeem);
        buttonRedeem.setOnClickListener(this);
      
        title = (TextView) findViewById(R.id.titleTextView);
        title.setText(R.string.ScoreList_My);
        Scores = (TextView) findViewById(R.id.Scores);
        
        buttonRules.setText(R.string.ScoreList_Rules);
        buttonCancel.setText(R.string.button_back);
        buttonRedeem.setText(R.string.ScoreList_Ex);
        // Both extra buttons start disabled and invisible, so taps can't reach their onClick
        // branches unless other code turns them back on.
        buttonRedeem.setEnabled(false);
        buttonRedeem.setVisibility(View.INVISIBLE);
        buttonRules.setEnabled(false);
        buttonRules.setVisibility(View.INVISIBLE);
        
    }
    @Override
    protected void onResume()
    {
    	Log.e(TAG, "执行onResume内容");
        super.onResume();
		// This runs on every return to the screen, such as coming back from ScoreDetails, so the
		// score text is refreshed and the list is downloaded again each time.
		Scores.setText(""+ParamsManager.get(this)._Score);
        new ThreadDownloadScoreList(ScoreList.this,ScoreList.this).start();
    }
    private void PrintList()
    {
 		ImageScoreListAdapter arrayAdapter=new ImageScoreListAdapter(this);
		listScore.setAdapter(arrayAdapter);
		// Rows that can't take focus let taps reach the item click listener.
		listScore.setItemsCanFocus(false);
		listScore.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listScore.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				Log.e(TAG, "进入积分查看界面");
				// _ScoreListID is set before ScoreDetails starts, because that screen reads it in
				// onCreate. R.layout.historylist serves only as a request code.
				ParamsManager.get(ScoreList.this)._ScoreListID=ID[position];
				Intent intent = new Intent(ScoreList.this, ScoreDetails.class);
				startActivityForResult(intent, R.layout.historylist); 
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
    }

    /**
     * SendMessage is public so code outside the activity can post the download messages, which are
     * then handled on the main thread.
     */
    public void SendMessage(int what, Object obj)
    {
        Message message = new Message();
        message.what = what;
        message.obj = obj;
        handler.sendMessage(message);
    }
	private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case R.id.msg_downloadlist_start:
        			// A new dialog is built for each start message. Back can cancel it, but a
        			// touch outside it cannot.
        			progressDialog = new ProgressDialog(ScoreList.this);
        			progressDialog.setIcon(R.drawable.icon);
        			progressDialog.setMessage(getResources().getString(R.string.msg_progressdialogtitle));
        			progressDialog.setTitle(getResources().getString(R.string.productlist_update));
        			progressDialog.setCancelable(true);
        			progressDialog.setCanceledOnTouchOutside(false);
        			progressDialog.setIndeterminate(false);
        			progressDialog.show();
                	break;
                case R.id.msg_downloadlist_end_SUCCEED:
                	// The null check covers an end message that arrives with no earlier start
                	// message.
                	if(progressDialog != null)
                	{
                	    progressDialog.dismiss();
                	}
                	PrintList();
                	Toast.makeText(ScoreList.this,getResources().getString(R.string.productlist_updated), Toast.LENGTH_SHORT).show();
                	break;
                case R.id.msg_downloadlist_end_FAILED:
                	if(progressDialog != null)
                	{
                	    progressDialog.dismiss();
                	}
                    String strMsg2=(String) msg.obj;
                	// Clearing the adapter empties the list before the error dialog shows the text
                	// carried in msg.obj.
                	listScore.setAdapter(null);
	            	new AlertDialog.Builder(ScoreList.this).setTitle(R.string.productList_UpdatedFailed).setMessage(strMsg2).setPositiveButton(R.string.button_ok, null).show();
                	break;
                default:
                    super.handleMessage(msg);
            }            
        }
    };
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// HOME and SEARCH return false without reaching super, and MENU is consumed after opening
    	// the menu. BACK finishes with RESULT_CANCELED and then falls through to super.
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
        if(v==buttonCancel)
        {
        	setResult(Activity.RESULT_CANCELED,getIntent());
    		finish();
    		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
        else if(v==buttonRules)
        {
        	// This overwrites the shared _ProductURL, the same field Result reads for its website
        	// button, before the web view opens.
        	ParamsManager.get(this)._ProductURL=ParamsManager.get(this)._ScoreRedeemAddress;
        	startActivity(new Intent(ScoreList.this, AdverWebForm.class)); 
        }
        else if(v==buttonRedeem)
        {
        	// The notice shows only when a mobile number is stored and the score is below
        	// _ScoreRedeemThreshold; in every other case the tap does nothing here.
        	if(!ParamsManager.get(this)._Mobile.equalsIgnoreCase("")&&ParamsManager.get(this)._Score<ParamsManager.get(this)._ScoreRedeemThreshold)
        		new AlertDialog.Builder(this).setTitle(R.string.main_Attention).setMessage(R.string.cannotredeem).setNegativeButton(R.string.button_ok, null).show();
        }
        else
        {
        	// Offers to open MobileVerificationForm with request code 10. onActivityResult below
        	// is empty, so that result is not acted on.
        	new AlertDialog.Builder(ScoreList.this).setTitle(R.string.button_ask).setMessage(R.string.Mobile_need).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
        	{
        		public void onClick(DialogInterface dialog, int which)
        		{
    				Intent intent = new Intent(ScoreList.this, MobileVerificationForm.class);
    				startActivityForResult(intent, 10);
        		}
        	}).setNegativeButton(R.string.button_cancel, null).show();
        }
    }
    /**
     * Returns from ScoreDetails or MobileVerificationForm do nothing here; onResume still reloads
     * the list afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

	
}
