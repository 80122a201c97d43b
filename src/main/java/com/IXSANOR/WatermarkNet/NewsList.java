/*
 * Shows a web page in a WebView, with a back button and a refresh button in a custom title bar.
 * init turns on JavaScript, zoom and wide viewport, and routes every link tap through loadurl.
 * loadurl posts message 0 to show a spinner dialog and then loads the link in the same view. The
 * chrome client posts message 1 at 100% progress to hide the spinner. handler is assigned only
 * after init and the first loadUrl, so the callbacks that use it rely on running after onCreate
 * returns.
 */
package com.IXSANOR.WatermarkNet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

public class NewsList extends Activity implements OnClickListener {

    private WebView webView;

    /**
     * The spinner dialog is reused for every load: shown on message 0, hidden on message 1, and
     * dismissed only in onDestroy.
     */
    private ProgressDialog pd;
    private Handler handler;
    private Button buttonCancel;
    private Button buttonFresh;
    private TextView title;
    /**
     * The title feature is requested before setContentView, as Android requires, and the title
     * layout is set after it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 强制为竖屏
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.webform);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_both);
        this.webView = (WebView) findViewById(R.id.myWebView);
        init();
        // This page is loaded directly rather than through loadurl, so message 0 is never sent and
        // no spinner appears for the first page.
        webView.loadUrl("http://www.company.example/apple_expo.html");
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 判断当前线程是否被中断
                if (!Thread.currentThread().isInterrupted()) {
                    switch (msg.what) {
                        case 0: // 表示开始装载URL
                            NewsList.this.pd.show();
                            break;
                        case 1:// 表示URL装载完毕
                            // hide rather than dismiss keeps the same dialog usable for the next
                            // link load.
                            NewsList.this.pd.hide();
                            break;
                    }

                }
                super.handleMessage(msg);
            }
        };
        buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this);
        buttonFresh = (Button) findViewById(R.id.buttonFresh);
        buttonFresh.setOnClickListener(this);
        title = (TextView) findViewById(R.id.titleTextView);
        title.setText(R.string.MainTab_news);
        buttonCancel.setText(R.string.button_back);
        buttonFresh.setText(R.string.web_Refresh);
    }

    public void init() {

        this.webView.getSettings().setJavaScriptEnabled(true);// 允许执行时使用JS脚本

        this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        this.webView.getSettings().setBuiltInZoomControls(true);

        this.webView.getSettings().setUseWideViewPort(true);

        this.webView.setWebViewClient(new WebViewClient() {
            // Returning true tells the WebView the app is handling the link; loadurl then opens it
            // in this same view, so navigation stays inside the activity.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                loadurl(view, url);
                return true;
            }
        });

        this.webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) { // 表示URL装载的进度，装载完毕以后将不在显示进度条
                // Only full completion posts a message; partial progress values are ignored.
                if (progress == 100) {
                    handler.sendEmptyMessage(1); // 通过handler对象发出一条消息，其中的数字为消息的标识
                }
                super.onProgressChanged(view, progress);
            }
        });

        this.pd = new ProgressDialog(this);

        this.pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        this.pd.setMessage(getResources().getString(R.string.loading));
    }

    public void loadurl(final WebView view, final String url) {// 新建线程从网络上加载URL
        // view.loadUrl runs on the UI thread, as WebView requires.
        view.post(new Runnable() {// 采用匿名内部类的形势进行编码
            public void run() {
                NewsList.this.handler.sendEmptyMessage(0);// 装载URL之前首先发送一条消息
                view.loadUrl(url);// 重新装载制定URL
            }
        });
    }

    /**
     * Back works like the back button. Camera and D-pad center fall through to the default
     * handling, search and home report the key as not consumed, and menu opens the options menu.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                break;
            case KeyEvent.KEYCODE_BACK:
                setResult(Activity.RESULT_CANCELED, getIntent());
                finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_HOME:
                return false;
            case KeyEvent.KEYCODE_MENU:
                openOptionsMenu();
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }




    @Override
    public void onClick(View v) {
        if (v == buttonCancel) {
            setResult(Activity.RESULT_CANCELED, getIntent());
            finish();
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        } else if (v == buttonFresh) {
            // Reloads whatever page the WebView is currently showing.
            webView.reload();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy so its window does not outlive the
        // activity.
        pd.dismiss();
        super.onDestroy();
    }
}
