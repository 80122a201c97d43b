/*
 * Runs the splash screen: it prepares the app folder, loads saved parameters, fetches platform
 * info, asks for permissions, starts location updates and then opens MainForm. onCreate stops with
 * a dialog if the parameters fail to load. Otherwise, a saved password leads straight to a
 * background fetch, while an empty one first shows the privacy dialog, whose enter button starts
 * the same fetch. The reply comes back through handler, which stores the info in ParamsManager and
 * calls getPersimmions. That reaches NextStep either directly or through
 * onRequestPermissionsResult, and NextStep starts location and replaces this activity with
 * MainForm after 3000 ms.
 */
package com.IXSANOR.WatermarkNet;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.IXSANOR.WatermarkNet.Functions.MyLocationListener;
import com.IXSANOR.WatermarkNet.Functions.OkHttpUtil;
import com.IXSANOR.WatermarkNet.Params.ParamsManager;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Welcome extends Activity {
    private static final String TAG = Welcome.class.getSimpleName();

    /**
     * Milliseconds that NextStep waits before opening MainForm.
     */
    private final int SPLASH_DISPLAY_LENGHT = 3000;
    private ImageView image = null;
    public LocationClient mLocationClient = null;
    /**
     * Built when the activity is constructed, with this activity passed in; it is registered with
     * the location client only in NextStep.
     */
    private MyLocationListener myListener = new MyLocationListener(this);


    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult does not check it and
     * goes on for any code.
     */
    private final int SDK_PERMISSION_REQUEST = 127;
    private String permissionInfo;

    private Handler handler;

    {
        // The no-argument Handler binds to the Looper of the thread constructing the activity,
        // which is the main thread, so messages sent from the worker thread are handled where
        // Toast and view calls are allowed.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what != R.id.msg_common) {
                    super.handleMessage(msg);
                    return;
                }
                try {
                    // A null or non-JSON reply throws, which is caught below; the next step still
                    // follows.
                    JSONObject object = new JSONObject((String) msg.obj);
                    int status = object.optInt("status");
                    // Any status other than 0 shows the server's message and goes on without the
                    // platform info.
                    if (status == 0) {
                        // The data field is itself a JSON string and is parsed again here. The
                        // fields read below must all be present, because getString and
                        // getJSONArray throw on a missing key, while optInt falls back to 0.
                        JSONObject dataRecord = new JSONObject(object.getString("data"));
                        ParamsManager.get(Welcome.this)._UpgradeURL = dataRecord.getString("downloadURL");
                        // The value is read but not stored; a missing "introduceURL" still throws
                        // and ends the parsing here.
                        dataRecord.getString("introduceURL");
                        ParamsManager.get(Welcome.this)._VersionMin = dataRecord.optInt("versionMin");
                        ParamsManager.get(Welcome.this)._VersionMax = dataRecord.optInt("versionMax");
                        JSONArray banners = dataRecord.getJSONArray("banners");
                        int bannerlen = banners.length();
                        // The banner array is replaced by one sized to this reply, so a reply with
                        // no banners leaves an empty array.
                        ParamsManager.get(Welcome.this)._BannerImgUrl = new String[bannerlen];
                        for (int i = 0; i < bannerlen; i++) {
                            ParamsManager.get(Welcome.this)._BannerImgUrl[i] = banners.get(i).toString();
                            Log.e(TAG,"banners_URL：" + banners.get(i).toString());
                        }
                    } else {
                        Toast.makeText(Welcome.this, object.optString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception exx) {
                    exx.printStackTrace();
                }
                // Permissions are requested whether or not the platform info came.
                getPersimmions();
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The language is set before anything else so that NextStep can pick the matching splash
        // image.
        ParamsManager.get(this)._Language = Locale.getDefault().getLanguage().toLowerCase();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        try {
            // A .nomedia file tells Android's media scanner to skip its folder, which keeps the
            // app's images out of gallery apps. The parent folders are created first so that
            // createNewFile can succeed when the folder does not yet exist.
            File f = new File("/sdcard/Watermark/.nomedia");
            if (!f.exists()) {
                File dir = new File(f.getParentFile().getAbsolutePath());
                dir.mkdirs();
                f.createNewFile();
            }
        } catch (Exception exx) {
            exx.printStackTrace();
        }

        // If loading fails, the dialog offers only finishing.
        if (!ParamsManager.get(Welcome.this).LoadParams()) {
            new AlertDialog.Builder(Welcome.this)
                    .setIcon(R.drawable.icon)
                    .setTitle(R.string.main_param)
                    .setMessage(ParamsManager.get(Welcome.this).GetErrorMessage())
                    .setPositiveButton(R.string.button_ok, new AlertDialog.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {Welcome.this.finish(); }

                    }).show();
            return;
        }
        // A non-empty saved password skips the privacy dialog and fetches platform info at once;
        // the network call runs off the main thread, and its reply is posted back through
        // SendMessage.
        if(!ParamsManager.get(Welcome.this)._Password.equalsIgnoreCase("")) {
            new Thread(new Runnable() {
                public void run() {
                    String value = OkHttpUtil.WS_GetPlatformInfo();
                    SendMessage(R.id.msg_common, value);
                }
            }).start();
        }else{


            // With no saved password, nothing more happens until the user answers the privacy
            // dialog.
            showPrivacy();
        }
    }



    private void showPrivacy(){

        final PrivacyDialog personDialog = new PrivacyDialog(this);
        TextView tv_content=(TextView) personDialog.findViewById(R.id.tv_privacy_tips);
        TextView tv_exit=(TextView) personDialog.findViewById(R.id.btn_exit);
        TextView tv_enter=(TextView) personDialog.findViewById(R.id.btn_enter);
        personDialog.show();



        String str = getResources().getString(R.string.privacy_tips);
        String str1 = getResources().getString(R.string.privacy_tips_key1);
        String str2 = getResources().getString(R.string.privacy_tips_key2);
        // Both key phrases must occur in privacy_tips; otherwise indexOf returns -1, and setSpan
        // throws for the resulting range.
        int index1 = str.indexOf(str1);
        int index2 = str.indexOf(str2);
        SpannableString ss = new SpannableString(str);
        ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.colorBlue));
        // Each key phrase gets a blue colour, an 18 dip size and a click handler over the range
        // from its index to its index plus its length; for example, a 4-character key at index 10
        // spans 10 to 14.
        ss.setSpan(span, index1,index1 +  str1.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ForegroundColorSpan span1 = new ForegroundColorSpan(getResources().getColor(R.color.colorBlue));
        ss.setSpan(span1,index2,index2 +str2.length() ,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        ss.setSpan(new AbsoluteSizeSpan(18, true) ,index1,index1+str1.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ss.setSpan(new AbsoluteSizeSpan(18, true) ,index2,index2 +str2.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {


                // The page address is stored in ParamsManager before AdverWebForm starts; the two
                // click handlers differ only in which page they store.
                ParamsManager.get(Welcome.this)._ProductURL = "https://res.vendor-site.example/static-page/user_agreement.html";
                final Intent newwebView = new Intent(Welcome.this, AdverWebForm.class);
                startActivity(newwebView);  // 跳转

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false); //去除超链接的下划线
            }
        },index1,index1+str1.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        ss.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {


                ParamsManager.get(Welcome.this)._ProductURL = "https://res.vendor-site.example/static-page/privacy_policy.html";
                final Intent newwebView = new Intent(Welcome.this, AdverWebForm.class);
                startActivity(newwebView);  // 跳转


            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false); //去除超链接的下划线
            }
        },index2,index2 +str2.length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        //设置点击高亮颜色为透明
        tv_content.setHighlightColor(Color.TRANSPARENT);
        //将含有超链接的字符串转换为可点击的状态
        tv_content.setMovementMethod(LinkMovementMethod.getInstance());
        tv_content.setText(ss);

        Display defaultDisplay = this.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = personDialog.getWindow().getAttributes();
        // The dialog is sized to 80% of the screen width; on a 1080-pixel-wide display that is 864
        // pixels, truncated by the int cast.
        params.width = (int) (defaultDisplay.getWidth() * 0.8);
        personDialog.getWindow().setAttributes(params);

        tv_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                personDialog.dismiss();
                // Declining ends the activity without fetching info or asking for permissions.
                Welcome.this.finish();
            }
        });

        tv_enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting closes the dialog and starts the same fetch that onCreate runs for a
                // saved password, which leads on to the handler and the permission step.
                personDialog.dismiss();
                // 读取平台信息
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String value = OkHttpUtil.WS_GetPlatformInfo();
                        SendMessage(R.id.msg_common, value);
                    }
                }).start();

            }
        });


    }

    /**
     * Wraps the type and payload in a Message and queues it on handler, so the worker thread's
     * reply is processed on the main thread.
     */
    private void SendMessage(int type, Object obj) {
        Message msg = new Message();
        msg.what = type;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    /**
     * Only configures the client created in NextStep, so it must run after that; mLocationClient
     * is null before then. Any exception is only logged, and NextStep goes on to start the client.
     */
    private void location_start() {
        try {
            LocationClientOption option = new LocationClientOption();
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式：高精度
            option.setIsNeedAddress(true);//设置需要地址信息
            option.setCoorType("GCJ02");//设置返回经纬度坐标类型
            // Location is requested every 1000 ms; the WiFi cache below lasts 5 * 60 * 1000 =
            // 300000 ms, which is five minutes.
            option.setScanSpan(1000);//设置发起定位请求的间隔，单位ms
            option.setOpenGps(true);//设置使用gps
            option.setLocationNotify(true);//设置当GPS有效时按照1S/1次频率输出GPS结果
            option.setIgnoreKillProcess(false);//设置stop时是否杀死定位进程
            option.SetIgnoreCacheException(false);//设置是否收集Crash信息
            option.setWifiCacheTimeOut(5 * 60 * 1000);//WiFi缓存有效期
            option.setEnableSimulateGps(false);//设置是否需要过滤GPS仿真结果
            mLocationClient.setLocOption(option);

        } catch (Exception exx) {
            Log.e(TAG, "发生错误！" + exx.getMessage());
        }
    }


    @TargetApi(23)
    private void getPersimmions() {
        // Below API 23, permissions are granted at install time, so the flow goes straight to
        // NextStep.
        if (Build.VERSION.SDK_INT >= 23) {
            ArrayList<String> permissions = new ArrayList<String>();
            // 定位权限
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            // 相机和存储权限
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            // Only missing permissions are requested; when all four are already held, NextStep
            // runs at once instead of waiting for a result callback.
            if (permissions.size() > 0) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), SDK_PERMISSION_REQUEST);
            } else {
                NextStep();
            }
        } else {
            NextStep();
        }
    }

    @TargetApi(23)
    private boolean addPermission(ArrayList<String> permissionsList, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) { // 如果应用没有获得对应权限,则添加到列表中,准备批量申请
            if (shouldShowRequestPermissionRationale(permission)) {
                return true;
            } else {
                permissionsList.add(permission);
                return false;
            }

        } else {
            return true;
        }
    }

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // NextStep runs whatever grantResults hold, so the splash goes on even if the user denies
        // every permission.
        NextStep();
    }

    private void NextStep() {
        // -----------location config ------------
        mLocationClient = new LocationClient(getApplicationContext());
        //声明LocationClient类
        mLocationClient.registerLocationListener(myListener);
        //注册监听函数
        location_start();
        //设置相关参数
        mLocationClient.start();
        //开启定位
        // 闪屏效果
        image = (ImageView) this.findViewById(R.id.image1);
        AnimationSet animationSet = new AnimationSet(true);
        // The alpha goes from 1.0 to 1.0, so the image stays fully opaque for the 1000 ms run.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0F, 1.0F);
        alphaAnimation.setDuration(1000);
        animationSet.addAnimation(alphaAnimation);
        image.startAnimation(animationSet);

        // Languages other than en and zh keep whatever image the layout sets.
        if (ParamsManager.get(Welcome.this)._Language.equalsIgnoreCase("en")) {
            image.setImageResource(R.drawable.welcome_1_en);
        }
        else if (ParamsManager.get(Welcome.this)._Language.equalsIgnoreCase("zh")) {
            image.setImageResource(R.drawable.welcome_1);
        }

        // This Handler is created on the main thread, so MainForm starts there after 3000 ms;
        // finishing afterwards removes the splash from the back stack, so Back does not return to
        // it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Welcome.this, MainForm.class);
                Welcome.this.startActivity(intent);
                Welcome.this.finish();
            }
        }, SPLASH_DISPLAY_LENGHT);
    }
}
