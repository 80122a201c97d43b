/*
 * Shows the saved pictures and details of one camera session. All input comes from settings read
 * through ParamsManager.get(this): language, product and factory names, a capture timestamp string
 * and a picture count. onCreate runs once and does everything: it localises the labels, formats
 * the timestamp, then decodes numbered bitmap files from a fixed folder into up to ten image
 * views. A missing file changes the summary text instead of clearing any image. The back button
 * closes the screen with RESULT_CANCELED.
 */
package com.IXSANOR.WatermarkNet;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.IXSANOR.WatermarkNet.Params.ParamsManager;

import java.io.File;

public class HistoryResult extends Activity implements OnClickListener {

    private static final String TAG = HistoryResult.class.getSimpleName();
    private Button buttonCancel;
    private TextView title, item01, item02, item04;
    /**
     * imgPic1 to imgPic10 receive pictures 1 to 10 in order. The loop below maps index i to
     * imgPic(i+1).
     */
    private ImageView imgPic, imgPic1, imgPic2, imgPic3, imgPic4, imgPic5, imgPic6, imgPic7, imgPic8, imgPic9, imgPic10;
    private TextView textProduct, textFactory, textMsg, textTime, textImg;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 禁用横屏
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); // 自定义标题栏，须在setContentView之前调用
        setContentView(R.layout.historyresult);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_left);
        title = (TextView) findViewById(R.id.titleTextView);

        item01 = (TextView) findViewById(R.id.textView01);
        item02 = (TextView) findViewById(R.id.textView02);
        item04 = (TextView) findViewById(R.id.textView04);
        // Labels are replaced only for "en". For every other language the layout's own text stays.
        if (ParamsManager.get(this)._Language.equalsIgnoreCase("en")) {
            title.setText("Result");
            item01.setText("Name: ");
            item02.setText("Production plant: ");
            item04.setText("Test time: ");
        }


        title.setText(R.string.result_pic);
        buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonCancel.setText(R.string.button_back);
        buttonCancel.setOnClickListener(this);

        // 获取控件类
        imgPic = (ImageView) findViewById(R.id.dirc_1);
        imgPic1 = (ImageView) findViewById(R.id.img_1);
        imgPic2 = (ImageView) findViewById(R.id.img_2);
        imgPic3 = (ImageView) findViewById(R.id.img_3);
        imgPic4 = (ImageView) findViewById(R.id.img_4);
        imgPic5 = (ImageView) findViewById(R.id.img_5);
        imgPic6 = (ImageView) findViewById(R.id.img_6);
        imgPic7 = (ImageView) findViewById(R.id.img_7);
        imgPic8 = (ImageView) findViewById(R.id.img_8);
        imgPic9 = (ImageView) findViewById(R.id.img_9);
        imgPic10 = (ImageView) findViewById(R.id.img_10);

        textProduct = (TextView) findViewById(R.id.textproduct);
        textFactory = (TextView) findViewById(R.id.textfactory);
        textMsg = (TextView) findViewById(R.id.textViewBlank1);
        textTime = (TextView) findViewById(R.id.texttime);
        textImg = (TextView) findViewById(R.id.textImg);
        // A language other than "zh" or "en" leaves both fields with their layout text.
        if (ParamsManager.get(this)._Language.equalsIgnoreCase("zh")) {
            textProduct.setText(ParamsManager.get(this)._ProductName);
            textFactory.setText(ParamsManager.get(this)._FactoryName);
        } else if (ParamsManager.get(this)._Language.equalsIgnoreCase("en")) {
            textProduct.setText(ParamsManager.get(this)._ProductNameEn);
            textFactory.setText(ParamsManager.get(this)._FactoryNameEn);
        }
        // _CameraTime must hold at least 12 characters, or substring throws
        // StringIndexOutOfBoundsException and onCreate fails. Characters 0–3, 4–5, 6–7, 8–9 and
        // 10–11 become "YYYY-MM-DD  hh:mm", with two spaces before the time.
        String year = ParamsManager.get(this)._CameraTime.substring(0, 4);
        String month = ParamsManager.get(this)._CameraTime.substring(4, 6);
        String day = ParamsManager.get(this)._CameraTime.substring(6, 8);
        String hour = ParamsManager.get(this)._CameraTime.substring(8, 10);
        String minute = ParamsManager.get(this)._CameraTime.substring(10, 12);
        String time = String.format("%s-%s-%s  %s:%s", year, month, day, hour, minute);
        textTime.setText(time);

        // Stays empty when the language is neither "zh" nor "en". The summary then shows nothing
        // unless a file is missing below.
        String msg = "";
        if (ParamsManager.get(this)._Language.equalsIgnoreCase("zh")) {
            msg = String.format("已拍摄图片，共%d张", ParamsManager.get(this)._TakeCount);
        } else if (ParamsManager.get(this)._Language.equalsIgnoreCase("en")) {
            msg = String.format("Image，total:%d", ParamsManager.get(this)._TakeCount);
        }
        textImg.setText(msg);

        // Runs _TakeCount times. A count of zero or less skips the loop and leaves every image
        // view as laid out.
        for (int i = 0; i < ParamsManager.get(this)._TakeCount; i++) {
            // Files are numbered from 1. With _TakeCount 3, the loop reads <_CameraTime>.1.bmp,
            // .2.bmp and .3.bmp from /sdcard/Watermark/CameraImage/.
            String MyPath = String.format(("/sdcard/Watermark/CameraImage/" + ParamsManager.get(this)._CameraTime + ".%d.bmp"), i + 1);
            Log.e(TAG, "文件打开路径为：" + MyPath);
            if (new File(MyPath).exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(MyPath);
                // Only indices 0–9 have a view. An eleventh or later file is still decoded, but it
                // is not shown.
                if (i == 0) imgPic1.setImageBitmap(myBitmap);
                if (i == 1) imgPic2.setImageBitmap(myBitmap);
                if (i == 2) imgPic3.setImageBitmap(myBitmap);
                if (i == 3) imgPic4.setImageBitmap(myBitmap);
                if (i == 4) imgPic5.setImageBitmap(myBitmap);
                if (i == 5) imgPic6.setImageBitmap(myBitmap);
                if (i == 6) imgPic7.setImageBitmap(myBitmap);
                if (i == 7) imgPic8.setImageBitmap(myBitmap);
                if (i == 8) imgPic9.setImageBitmap(myBitmap);
                if (i == 9) imgPic10.setImageBitmap(myBitmap);
            } else if (ParamsManager.get(this)._Language.equalsIgnoreCase("en")) {
                textImg.setText(String.format("Image，total:%d，not found!", ParamsManager.get(this)._TakeCount));
            } else {
                textImg.setText(String.format("已拍摄图片，共%d张，但无法找到！", ParamsManager.get(this)._TakeCount));
            }


        }
    }

    @Override
    public void onClick(View v) {
        if (v == buttonCancel) {
            // The caller gets back the same Intent that started this screen, with no extra data.
            setResult(RESULT_CANCELED, getIntent());
            finish();
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out); // 退出动画
        }
    }
}
