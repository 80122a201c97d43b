package com.IXSANOR.WatermarkNet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.IXSANOR.WatermarkNet.Params.ParamsManager;

public class AdverWebForm extends Activity implements View.OnClickListener {

	private WebView webView;
	private Button buttonCancel;
	private TextView title;
	private Handler handler;
	private ProgressDialog pd;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.webform);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
		title = (TextView)findViewById(R.id.titleTextView);
		
		webView = (WebView) findViewById(R.id.myWebView);
        webView.getSettings().setJavaScriptEnabled(true);
	
	
	    	init();
	        
		    String url="";
		    if((!ParamsManager.get(this)._ProductURL.contains("http://"))
		    		&& (!ParamsManager.get(this)._ProductURL.contains("https://"))){
		    	url = "http://"+ParamsManager.get(this)._ProductURL;
		    }
		    else{
		    	url = ParamsManager.get(this)._ProductURL;
		    }
		    
		    webView.loadUrl(url);
		    
		
		buttonCancel = (Button)findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(this);
		
		buttonCancel.setText(R.string.button_back);
		
		title.setText(R.string.Ader_Website);
		// The handler is assigned after the first loadUrl; WebView callbacks arrive on the UI
		// thread, so none of them can reach handler until onCreate has returned.
		handler = new Handler(){
            public void handleMessage(android.os.Message msg) {
                if(!Thread.currentThread().isInterrupted()){
                    switch (msg.what) {
                    case 0:
                        pd.show();//显示进度对话框
                        break;
                    case 1:
                        pd.hide();//隐藏进度对话框
                        break;
                    }
                }
                super.handleMessage(msg);
            }
        };
	    
	}
	
	public void init(){
        
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);//滚动条风格，为0就是不给滚动条留空间，滚动条覆盖在网页上 
        //覆盖WebView默认使用第三方或系统默认浏览器打开网页的行为,使网页用WebView打开  
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView the app handled the navigation; loadurl then
                // loads the same URL into this view instead of an outside browser.
                loadurl(view,url);  
                return true;  
                
            }
        });
        
        webView.getSettings().setBuiltInZoomControls(true);  
        webView.getSettings().setUseWideViewPort(true);  
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);  
        webView.getSettings().setLoadWithOverviewMode(true);  
        
        //覆写WebChromeClient类，监听网页加载进度
        webView.setWebChromeClient(new WebChromeClient(){
            @Override  
            public void onProgressChanged(WebView view, int newProgress) {  
                // Only full progress hides the dialog; the first page load sends no show message,
                // so the spinner appears only for links opened through loadurl.
                if (newProgress == 100) {  
                	 handler.sendEmptyMessage(1);
                }
               
                super.onProgressChanged(view, newProgress);  
            }  
        });
        
        //创建等待进度对话框
        pd = new ProgressDialog(this);   
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);//设置风格
        pd.setMessage("数据载入中，请稍候！");
    }
	
	public void loadurl(final WebView view, final String url) {  
         // WebView methods run on the UI thread only.
         view.post(new Runnable() {  
        	 
             public void run() {  
            	 	// Sending 0 before loadUrl queues the show ahead of any progress message for
            	 	// the new page, so the hide at 100 comes after it.
            	 	handler.sendEmptyMessage(0);//显示进度 
                 view.loadUrl(url);  
             }  
         });  
    }
	
	@Override
	protected void onDestroy() {
		// Dismissing the dialog here keeps it from outliving the activity's window.
		pd.dismiss();
		webView.destroy();
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		if(v == buttonCancel){
			setResult(RESULT_CANCELED, getIntent());
			finish();	
			
			// The WebView is detached from its parent before destroy so it no longer sits in the
			// view hierarchy.
			ViewParent parent = webView.getParent();
			  if (parent != null && parent instanceof ViewGroup) {
			   ((ViewGroup) parent).removeView(webView);
			  }
			webView.destroy();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}
}
