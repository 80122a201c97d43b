/*
 * Shows the ten newest detection records from the local SQLite LogInfo table and lets the user
 * open or resend each one. onResume calls LoadParams, which fills a set of parallel arrays indexed
 * by list position, plus the static ShowStr and LogoStr, and then PrintList binds the list and its
 * click listener. A click copies that record into the object ParamsManager.get returns. A sent
 * record opens Result, while an unsent one rebuilds coordinates and file names and starts a
 * barcode query thread. Messages posted through SendMessage reach handler, which shows dialogs or
 * opens the next screen for each message id.
 */
package com.IXSANOR.WatermarkNet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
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

import com.IXSANOR.WatermarkNet.Functions.ImageListAdapter;
import com.IXSANOR.WatermarkNet.Functions.MyDatabaseHelper;
import com.IXSANOR.WatermarkNet.Params.ParamsManager;

import java.util.ArrayList;

public class HistoryList extends Activity implements View.OnClickListener {

    private final static String TAG = HistoryList.class.getSimpleName();

    /**
     * One dialog reference is tracked here. Most handler cases dismiss the old dialog before
     * creating a new one, but msg_login_start and msg_detect_array_start overwrite the reference
     * without dismissing it.
     */
    private ProgressDialog progressDialog = null;
    private Button buttonCancel;
    private Button buttonDelete;
    private TextView title;
    private ListView historyListView;

    private ArrayAdapter<String> arrayAdapter;
    /**
     * The arrays from LogID to Address are parallel: index i of each holds columns of the same
     * LogInfo row, in LogID descending order, and i is also the list position clicked in
     * PrintList. LoadParams reallocates or nulls them all together.
     */
    private int[] LogID;//记录编号
    private String[] CameraTime;//拍摄时间
    private int[] ResultIs;//识别结果
    private String[] ProductName;//产品全名
    private String[] FactoryName;//厂家全名
    private String[] ProductNameEn;//产品英文名
    private String[] FactoryNameEn;//厂家英文名
    private String[] ProductPrice;//参考价格
    private String[] ProductURL;//产品网址
    private int[] TakeCount;//拍摄数量
    private String[] Coordinates;//拍摄的相机水印图片的定位信息
    private boolean[] IsSent;//照片是否发送到服务器
    private String[] BarCode;//拍摄防伪码照片定位的二维码编号
    private String[] DetMsg;//验证结果信息
    private String[] DetMsgEn;//验证结果信息（英文）
    private String[] ProductLogo;//产品图片文件名
    private String[] TitleColor;//标题颜色
    private String[] Title;//标题
    private String[] Title_en;//标题英文
    /**
     * ShowStr and LogoStr are static, so other classes can read them without a reference to this
     * activity. LoadParams replaces ShowStr on every load but leaves LogoStr as it was when the
     * table is empty.
     */
    public static String[] ShowStr;//显示信息
    public static String[] LogoStr;//logo图片文件名
    private String[] Address;// 地址

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "执行onCreate内容");
        super.onCreate(savedInstanceState);
        //强制为竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //添加标题
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // requestWindowFeature must run before setContentView, and the custom title layout can
        // only be set after it, so these three calls must keep this order.
        setContentView(R.layout.historylist);
        //加载自定义标题栏
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_both);
        //初始化变量
        historyListView = (ListView) this.findViewById(R.id.list4);
        buttonCancel = (Button) this.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this);

        // The clear button is the view with id buttonFresh. onClick tells it apart from
        // buttonCancel by comparing references.
        buttonDelete = (Button) this.findViewById(R.id.buttonFresh);
        buttonDelete.setOnClickListener(this);
        title = (TextView) this.findViewById(R.id.titleTextView);
        title.setText(R.string.MainTab_history);
        buttonCancel.setText(R.string.button_back);
        buttonDelete.setText(R.string.clear);
    }

    @Override
    protected void onResume() {
        Log.e(TAG, "执行onResume内容");
        super.onResume();
        //检查知否已获得参数
        if (LoadParams()) {
            PrintList();
        } else {
            Log.e(TAG, String.format("无检测历史"));
            // With no rows or after a load error the adapter is removed, so no stale rows stay
            // visible or clickable.
            historyListView.setAdapter(null);
        }
    }

    /**
     * Returns true when at least one row was loaded, and false when the table is empty or any
     * exception occurs. After an exception, arrays allocated in this run may be only partly
     * filled.
     */
    public boolean LoadParams() {
        try {
            Log.e(TAG, "开始加载历史检测数据库");
            MyDatabaseHelper dbHelper = new MyDatabaseHelper(this);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // limit 0,10 skips no rows and takes at most ten, highest LogID first, so every array
            // has a length from 1 to 10 when anything is found.
            Cursor cursor = db.rawQuery("select * from LogInfo order by LogID desc limit 0,10", null);
            // On an empty table every record array and ShowStr are set to null, so rows from an
            // earlier load cannot be shown or clicked.
            if (cursor.getCount() == 0) {
                LogID = null;
                CameraTime = null;
                ResultIs = null;
                ProductName = null;
                FactoryName = null;
                ProductNameEn = null;
                FactoryNameEn = null;
                ProductPrice = null;
                ProductURL = null;
                TakeCount = null;
                Coordinates = null;
                IsSent = null;
                BarCode = null;
                ShowStr = null;
                Address = null;
                DetMsg = null;
                DetMsgEn = null;
                ProductLogo = null;
                TitleColor = null;
                Title = null;
                Title_en = null;
                cursor.close();
                dbHelper.close();
                return false;
            } else {
                // Every array is sized by the same row count, so index i stays valid for all of
                // them in the loop below.
                LogID = new int[cursor.getCount()];
                CameraTime = new String[cursor.getCount()];
                ResultIs = new int[cursor.getCount()];
                ProductName = new String[cursor.getCount()];
                FactoryName = new String[cursor.getCount()];
                ProductNameEn = new String[cursor.getCount()];
                FactoryNameEn = new String[cursor.getCount()];
                ProductPrice = new String[cursor.getCount()];
                ProductURL = new String[cursor.getCount()];
                TakeCount = new int[cursor.getCount()];
                Coordinates = new String[cursor.getCount()];
                IsSent = new boolean[cursor.getCount()];
                BarCode = new String[cursor.getCount()];
                ShowStr = new String[cursor.getCount()];
                DetMsg = new String[cursor.getCount()];
                DetMsgEn = new String[cursor.getCount()];
                ProductLogo = new String[cursor.getCount()];
                TitleColor = new String[cursor.getCount()];
                Title = new String[cursor.getCount()];
                Title_en = new String[cursor.getCount()];
                Address = new String[cursor.getCount()];

                int i = 0;
                while (cursor.moveToNext()) {
                    LogID[i] = cursor.getInt(cursor.getColumnIndex("LogID"));
                    CameraTime[i] = cursor.getString(cursor.getColumnIndex("CameraTime"));
                    ResultIs[i] = cursor.getInt(cursor.getColumnIndex("ResultIs"));
                    ProductName[i] = cursor.getString(cursor.getColumnIndex("ProductName"));
                    FactoryName[i] = cursor.getString(cursor.getColumnIndex("FactoryName"));
                    ProductNameEn[i] = cursor.getString(cursor.getColumnIndex("ProductNameEn"));
                    FactoryNameEn[i] = cursor.getString(cursor.getColumnIndex("FactoryNameEn"));
                    ProductPrice[i] = cursor.getString(cursor.getColumnIndex("ProductPrice"));
                    ProductURL[i] = cursor.getString(cursor.getColumnIndex("ProductURL"));
                    TakeCount[i] = cursor.getInt(cursor.getColumnIndex("TakeCount"));
                    Coordinates[i] = cursor.getString(cursor.getColumnIndex("Coordinates"));
                    // IsSent is stored as text. Boolean.parseBoolean gives true only for "true" in
                    // any letter case, and false for null or any other value.
                    IsSent[i] = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("IsSent")));
                    BarCode[i] = cursor.getString(cursor.getColumnIndex("BarCode"));
                    DetMsg[i] = cursor.getString(cursor.getColumnIndex("DetMsg"));
                    DetMsgEn[i] = cursor.getString(cursor.getColumnIndex("DetMsgEn"));
                    ProductLogo[i] = cursor.getString(cursor.getColumnIndex("ProductLogo"));
                    TitleColor[i] = cursor.getString(cursor.getColumnIndex("TitleColor"));
                    Title[i] = cursor.getString(cursor.getColumnIndex("Title"));
                    Title_en[i] = cursor.getString(cursor.getColumnIndex("TitleEn"));
                    Address[i] = cursor.getString(cursor.getColumnIndex("Address"));

                    //得到字符串
                    ShowStr[i] = String.format("%s    %s-%s-%s  %s:%s", ProductName[i], CameraTime[i].substring(0, 4), CameraTime[i].substring(4, 6), CameraTime[i].substring(6, 8), CameraTime[i].substring(8, 10), CameraTime[i].substring(10, 12));
                    // The line above needs a CameraTime of at least 12 characters: characters 0-3,
                    // 4-5 and 6-7 are joined with dashes, and 8-9 and 10-11 with a colon. So
                    // ABCDEFGHIJKL becomes ProductName followed by ABCD-EF-GH IJ:KL. A shorter
                    // value throws, and LoadParams returns false. The status line below is chosen
                    // by _Language: zh and en each add a second line, and any other value adds
                    // none.
                    if (IsSent[i]) {
                        if (ParamsManager.get(this)._Language.equalsIgnoreCase("zh")) {
                            ShowStr[i] = ShowStr[i] + "\n已发送";
                        }
                        if (ParamsManager.get(this)._Language.equalsIgnoreCase("en")) {
                            ShowStr[i] = ShowStr[i] + "\n" + "Sent";
                        }
                    } else {
                        if (ParamsManager.get(this)._Language.equalsIgnoreCase("zh")) {
                            ShowStr[i] = ShowStr[i] + "\n点击重新发送!";
                        }
                        if (ParamsManager.get(this)._Language.equalsIgnoreCase("en")) {
                            ShowStr[i] = ShowStr[i] + "\nClick to Send Again!";
                        }
                    }
                    i++;
                }
                // The helper is closed once the LogInfo rows are read. The logo lookup below opens
                // it again through getReadableDatabase.
                cursor.close();
                dbHelper.close();

                //追加读取logo
                if (BarCode != null) {
                    // LogoStr gets one file name per record, in the same order as the other
                    // arrays.
                    LogoStr = new String[BarCode.length];
                    for (int j = 0; j < BarCode.length; j++) {
                        // If several ProductListInfo rows share a Bar value, the last row read
                        // wins. A null BarCode becomes the text "null" through String.valueOf.
                        Cursor cursorProductList = dbHelper.getReadableDatabase().rawQuery("select * from ProductListInfo where Bar=?", new String[]{String.valueOf(BarCode[j])});
                        // When no product row matches, the fixed default file name is used as the
                        // logo.
                        if (cursorProductList.getCount() == 0) {
                            //无缓存logo，填充默认
                            LogoStr[j] = "14e9a151ebd982d028df9386f9faed03.jpg";
                        } else {
                            while (cursorProductList.moveToNext()) {
                                LogoStr[j] = cursorProductList.getString(cursorProductList.getColumnIndex("Logo"));
                            }
                        }
                        cursorProductList.close();
                        //logo文件不存在，则加载logo
                        if (!ParamsManager.get(this).checkFile(LogoStr[j])) {
                            Log.e(TAG, String.format("当前logo图片不存在，需下载"));
                            ParamsManager.get(this).loadRmoteImage(LogoStr[j]);
                        } else {
                            Log.e(TAG, String.format("当前logo图片存在，无需下载"));
                        }
                    }
                    // Closed once after the loop, because every lookup inside it used the same
                    // reopened helper.
                    dbHelper.close();
                }
                return true;
            }

        } catch (Exception e) {
            Log.e(TAG, "发生错误：" + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Must only run after LoadParams returned true, because the click listener indexes the arrays
     * directly by position and they are null after an empty load.
     */
    private void PrintList() {
        //创建一个ImageListAdapter对象
        ImageListAdapter adapter = new ImageListAdapter(this);
        //为ListView对象设置Adapter
        historyListView.setAdapter(adapter);

        // Rows keep focus away from their child views so clicks reach the list's item listener.
        // The list also runs in multiple choice mode.
        historyListView.setItemsCanFocus(false);
        // 设定ListView的选择模式，多选
        historyListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        //为ListView的选项点击事件绑定事件监听器
        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {

                // The record at position is copied field by field into the object
                // ParamsManager.get returns, so the resend steps below and any screen started next
                // can read it from there.
                ParamsManager.get(HistoryList.this)._HisPosition = LogID[position];
                ParamsManager.get(HistoryList.this)._CameraTime = CameraTime[position];
                ParamsManager.get(HistoryList.this)._ResultIs = ResultIs[position];
                ParamsManager.get(HistoryList.this)._ProductName = ProductName[position];
                ParamsManager.get(HistoryList.this)._FactoryName = FactoryName[position];
                ParamsManager.get(HistoryList.this)._ProductNameEn = ProductNameEn[position];
                ParamsManager.get(HistoryList.this)._FactoryNameEn = FactoryNameEn[position];
                ParamsManager.get(HistoryList.this)._ProductPrice = ProductPrice[position];
                ParamsManager.get(HistoryList.this)._ProductURL = ProductURL[position];
                ParamsManager.get(HistoryList.this)._TakeCount = TakeCount[position];
                // The text fields from DetMsg to Address are copied only when non-null, so a null
                // column keeps whatever value an earlier record or screen left in ParamsManager.
                if (DetMsg[position] != null) {
                    ParamsManager.get(HistoryList.this)._DetMsg = DetMsg[position];
                }
                if (DetMsgEn[position] != null) {
                    ParamsManager.get(HistoryList.this)._DetMsgEn = DetMsgEn[position];
                }
                if (ProductLogo[position] != null) {
                    ParamsManager.get(HistoryList.this)._ProductLogo = ProductLogo[position];
                }
                if (TitleColor[position] != null) {
                    ParamsManager.get(HistoryList.this)._TitleColor = TitleColor[position];
                }
                if (Title[position] != null) {
                    ParamsManager.get(HistoryList.this)._Title = Title[position];
                }
                if (Title_en[position] != null) {
                    ParamsManager.get(HistoryList.this)._Title_en = Title_en[position];
                }
                if (Address[position] != null) {
                    ParamsManager.get(HistoryList.this)._Address = Address[position];
                }
                // A sent record only needs its stored result shown, so Result is opened. An unsent
                // record goes through the barcode query and watermark detection again.
                if (IsSent[position]) {
                    Log.e(TAG, "进入结果查看界面");
                    ParamsManager.get(HistoryList.this)._BarCode = BarCode[position];
                    // The layout id R.layout.historylist is reused as the request code for this
                    // start.
                    Intent intentReport = new Intent(HistoryList.this, Result.class);
                    //转跳到结果显示
                    startActivityForResult(intentReport, R.layout.historylist);
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                } else {
                    //其他状态
                    Log.e(TAG, "重新发送图片");
                    Log.e(TAG, Coordinates[position]);
                    ParamsManager.get(HistoryList.this)._BarCode = BarCode[position];
                    // Both arrays are sized by this record's _TakeCount: one row of eight ints and
                    // one file name for each image taken.
                    ParamsManager.get(HistoryList.this)._coordinate = new int[ParamsManager.get(HistoryList.this)._TakeCount][8];
                    ParamsManager.get(HistoryList.this)._FileList = new String[ParamsManager.get(HistoryList.this)._TakeCount];

                    // Coordinates is comma-separated. For _TakeCount 2, image 0 reads fields 1 to
                    // 8 and image 1 reads fields 9 to 16, so at least 17 fields are needed.
                    String[] strArray = Coordinates[position].split(",");
                    //提取坐标，第i张图片取第1+8i到第8+8i个值
                    for (int i = 0; i < ParamsManager.get(HistoryList.this)._TakeCount; i++) {
                        for (int j = 0; j < 8; j++) {
                            // Image i gets its own eight values, fields 1+8i to 8+8i of the
                            // record; field 0 holds the count. Too few comma-separated fields
                            // throws ArrayIndexOutOfBoundsException, and a non-numeric field
                            // throws NumberFormatException; both escape the click handler.
                            ParamsManager.get(HistoryList.this)._coordinate[i][j] = Integer.parseInt(strArray[1 + i * 8 + j]);
                        }
                    }

                    //提取文件名包含路径信息
                    for (int i = 0; i < ParamsManager.get(HistoryList.this)._TakeCount; i++) {
                        // Only %d is filled by String.format. With _CameraTime X and _TakeCount 2,
                        // the list holds X.1.bmp and X.2.bmp under the camera image folder,
                        // numbered from 1 while the array index starts at 0.
                        ParamsManager.get(HistoryList.this)._FileList[i] = String.format("/sdcard/Watermark/CameraImage/" + ParamsManager.get(HistoryList.this)._CameraTime + ".%d.bmp", i + 1);
                    }

                    //在进行检测前，建立模式
                    ParamsManager.get(HistoryList.this)._WorkMode = 3;
                    // The _WorkMode 3 set just above makes the msg_quey_barcode_end case call
                    // DetectWatermark with this _FileList instead of opening Direction. _TakeCount
                    // is saved here and written back after QueyBarcode returns. QueyBarcode only
                    // starts the query thread, so the write-back happens right after the start,
                    // not after the query finishes.
                    int tempTakeCount = ParamsManager.get(HistoryList.this)._TakeCount;
                    //重新发送条码
                    QueyBarcode();
                    ParamsManager.get(HistoryList.this)._TakeCount = tempTakeCount;

                }
            }
        });
    }

    /**
     * Wraps a message id and payload into a Message and queues it on handler, so code on any
     * thread can have handleMessage run on the thread that built this activity.
     */
    public void SendMessage(int what, Object obj) {
        Message msg = new Message();
        msg.what = what;//消息Id
        msg.obj = obj;
        handler.sendMessage(msg);//发送消息
    }

    /**
     * Built with the no-argument constructor during field initialization, so it is bound to the
     * Looper of the thread that creates the activity. Each case reads msg.obj as the type it
     * expects (String, ArrayList of String or Integer), so a payload of another type throws
     * ClassCastException.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Replaces any open dialog with a non-cancelable one whose message is the String
                // in msg.obj.
                case R.id.msg_show_message: {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    String tempShowMsg = (String) msg.obj;
                    progressDialog = new ProgressDialog(HistoryList.this);
                    progressDialog.setIcon(R.drawable.icon);
                    progressDialog.setTitle(R.string.main_SendingData);
                    progressDialog.setMessage(tempShowMsg);
                    progressDialog.setCancelable(false);
                    progressDialog.setIndeterminate(false);
                    progressDialog.show();
                    break;
                }
                // Marks login as not yet succeeded and shows a dialog that back can cancel but an
                // outside touch cannot.
                case R.id.msg_login_start: {
                    ParamsManager.get(HistoryList.this)._LoginSucceed = false;
                    progressDialog = new ProgressDialog(HistoryList.this);
                    progressDialog.setIcon(R.drawable.icon);
                    progressDialog.setTitle(R.string.main_Connecting);
                    progressDialog.setMessage(getResources().getString(R.string.msg_progressdialogtitle));
                    progressDialog.setCancelable(true);//设置能够手动中止
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setIndeterminate(false);
                    progressDialog.show();
                    break;
                }
                // Dismisses the dialog and records a successful login. No further dialog is shown
                // for this case.
                case R.id.msg_login_end_SUCCEED: {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    String tempresult = (String) msg.obj;
                    tempresult += "\n" + getResources().getString(R.string.main_Clean);
                    ParamsManager.get(HistoryList.this)._LoginSucceed = true;
                    break;
                }

                // Login succeeded but an update is offered. Later just closes the dialog, and
                // Download opens _UpgradeURL through ACTION_VIEW.
                case R.id.msg_login_end_UPDATE_ASK: {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    String tempresult = (String) msg.obj;
                    tempresult += "\n";
                    ParamsManager.get(HistoryList.this)._LoginSucceed = true;
                    String tempshow = getResources().getString(R.string.main_advice);
                    new AlertDialog.Builder(HistoryList.this).setTitle(R.string.main_ConnectSuccessfully).
                            setMessage(tempresult + tempshow).setPositiveButton(R.string.main_Later, null).setNegativeButton(R.string.main_Download, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    Uri uri = Uri.parse(ParamsManager.get(HistoryList.this)._UpgradeURL);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                }

                            }).show();
                    break;
                }
                // Unlike the ask case, _LoginSucceed becomes false and the dialog offers only the
                // Download button.
                case R.id.msg_login_end_UPDATE_REQ: {
                    ParamsManager.get(HistoryList.this)._LoginSucceed = false;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    String tempresult = (String) msg.obj;
                    tempresult += "\n";
                    String tempshow = getResources().getString(R.string.main_low);
                    new AlertDialog.Builder(HistoryList.this).setTitle(R.string.main_ConnectSuccessfully).
                            setMessage(tempresult + tempshow).
                            setNegativeButton(R.string.main_Download, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    Uri uri = Uri.parse(ParamsManager.get(HistoryList.this)._UpgradeURL);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                }

                            }).show();
                    break;
                }
                // The dialog cannot be dismissed without its button. That button clears the stored
                // user name and password unless _Remember is set, saves the parameters, sets
                // _FirstOpen and finishes this activity.
                case R.id.msg_login_end_FAILED_PLATFORM: {
                    ParamsManager.get(HistoryList.this)._LoginSucceed = false;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    String tempresult = (String) msg.obj;
                    new AlertDialog.Builder(HistoryList.this).setTitle(R.string.main_ConnectFailed).setCancelable(false).setMessage(tempresult).setNegativeButton(R.string.button_exit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!ParamsManager.get(HistoryList.this)._Remember) {
                                //删除用户名和密码
                                ParamsManager.get(HistoryList.this)._Username = "";
                                ParamsManager.get(HistoryList.this)._Password = "";
                                //保存参数
                                ParamsManager.get(HistoryList.this).SaveParams();
                            }
                            ParamsManager.get(HistoryList.this)._FirstOpen = true;
                            finish();
                        }
                    }).show();
                    break;
                }
                // A plain failure: the dialog closes with Cancel and leaves _LoginSucceed
                // unchanged.
                case R.id.msg_login_end_FAILED: {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    String tempresult = (String) msg.obj;
                    new AlertDialog.Builder(HistoryList.this).setTitle(R.string.main_ConnectFailed).setMessage(tempresult).setPositiveButton(R.string.button_cancel, null).show();
                    break;
                }
                // Shown while the barcode query runs. It cannot be cancelled, so it stays until a
                // later case dismisses it.
                case R.id.msg_quey_barcode_start: {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    progressDialog = new ProgressDialog(HistoryList.this);
                    progressDialog.setIcon(R.drawable.icon);
                    progressDialog.setTitle(R.string.main_QueryingtheProductInformation);
                    progressDialog.setMessage(getResources().getString(R.string.msg_progressdialogtitle));
                    progressDialog.setCancelable(false);
                    progressDialog.setIndeterminate(false);
                    progressDialog.show();
                    break;
                }
                // Opens the image processing dialog without dismissing a previous one. The detect
                // success and error cases dismiss it.
                case R.id.msg_detect_array_start: {
                    progressDialog = new ProgressDialog(HistoryList.this);
                    progressDialog.setIcon(R.drawable.icon);
                    progressDialog.setTitle(R.string.main_ImageProcessing);
                    progressDialog.setMessage(getResources().getString(R.string.msg_progressdialogtitle));
                    progressDialog.setCancelable(false);
                    progressDialog.setIndeterminate(false);
                    progressDialog.show();
                    break;
                }

                // msg.obj is a list whose element 0 is a numeric result code and element 1 the
                // text to show. A non-numeric element 0 throws NumberFormatException.
                case R.id.msg_quey_barcode_end_failed: {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    ArrayList<String> tempMSG = (ArrayList<String>) msg.obj;

                    int ResultCode = Integer.parseInt(tempMSG.get(0));
                    // Code 2102 gets a dialog with a Verify button, and every other code gets a
                    // plain error dialog.
                    if (ResultCode == 2102) {

                        AlertDialog.Builder builder2 = new AlertDialog.Builder(HistoryList.this);
                        //设置标题
                        builder2.setTitle(R.string.main_DearUser);
                        //设置message
                        builder2.setMessage(tempMSG.get(1));
                        //设置一个"取消"的按钮
                        builder2.setPositiveButton(R.string.button_cancel, null);
                        //设置一个"校验"的按钮
                        builder2.setNegativeButton(R.string.button_verify, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Without a successful login, or with an empty user name or
                                // password, the user goes to MobileForm. Otherwise the user goes
                                // straight to MobileVerificationForm with request code 10.
                                if (!ParamsManager.get(HistoryList.this)._LoginSucceed || ParamsManager.get(HistoryList.this)._Username.equalsIgnoreCase("") || ParamsManager.get(HistoryList.this)._Username == null || ParamsManager.get(HistoryList.this)._Password.equalsIgnoreCase("") || ParamsManager.get(HistoryList.this)._Password == null) {
                                    //初始化Intent
                                    Intent intentMobileForm = new Intent(HistoryList.this, MobileForm.class);
                                    startActivityForResult(intentMobileForm, R.layout.emailmobile);
                                } else {
                                    Intent intentVerification = new Intent(HistoryList.this, MobileVerificationForm.class);
                                    startActivityForResult(intentVerification, 10);
                                }
                            }
                        });
                        builder2.show();
                    } else {
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(HistoryList.this);
                        //设置标题
                        builder2.setTitle(R.string.main_ErrorOccurredDuringQueryingtheProductInformation);
                        //设置message
                        builder2.setMessage(tempMSG.get(1));
                        //设置一个"关闭"的按钮
                        builder2.setPositiveButton(R.string.button_ok, null);
                        builder2.show();
                    }
                    break;
                }
                // msg.obj is the returned text. Any text containing anytype, in any letter case,
                // is treated as empty.
                case R.id.msg_quey_barcode_end: {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    String tempstr = (String) msg.obj;
                    if (tempstr.toLowerCase().lastIndexOf("anytype") != -1) {
                        tempstr = "";
                    }
                    //如果是模式3，则自动检测
                    if (ParamsManager.get(HistoryList.this)._WorkMode == 3) {
                        // Mode 3 comes from the resend path in PrintList, which has already filled
                        // _FileList, so detection starts at once. Other modes open Direction,
                        // first showing any non-empty text in an alert.
                        DetectWatermark(ParamsManager.get(HistoryList.this)._FileList);
                    } else {
                        //如果返回是一个空字符串，则直接进入，否则提示信息
                        if (tempstr.equals("")) {
                            Intent intentDir = new Intent(HistoryList.this, Direction.class);
                            startActivityForResult(intentDir, R.layout.direction);
                        } else {
                            new AlertDialog.Builder(HistoryList.this).setTitle(R.string.main_Attention).setMessage(tempstr).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intentDir = new Intent(HistoryList.this, Direction.class);
                                    startActivityForResult(intentDir, R.layout.direction);
                                }

                            }).show();
                        }
                    }
                    break;
                }
                // Detection succeeded, so the dialog closes and Result opens with R.layout.result
                // as the request code.
                case R.id.msg_detect_array_DETECT_SUCCEED: {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    //如果解析成功，则转跳
                    Intent intentResult = new Intent(HistoryList.this, Result.class);
                    //转跳到结果显示
                    startActivityForResult(intentResult, R.layout.result);

                    break;
                }
                // With _CorrError set the user is taken to CorrError. Otherwise the String in
                // msg.obj is shown and _DebugStr is reset to empty.
                case R.id.msg_detect_array_DETECT_ERROR: {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    String strTemp = (String) msg.obj;
                    if (ParamsManager.get(HistoryList.this)._CorrError) {
                        //转跳到纠错界面
                        Intent intentErr = new Intent(HistoryList.this, CorrError.class);
                        startActivityForResult(intentErr, R.layout.correrror);
                    } else {
                        new AlertDialog.Builder(HistoryList.this).
                                setTitle(R.string.main_Result).
                                setMessage(strTemp)
                                .setPositiveButton(R.string.button_ok, null).show();
                        ParamsManager.get(HistoryList.this)._DebugStr = "";
                    }
                    break;
                }
                // Replaces any dialog with a non-cancelable download dialog whose range
                // msg_set_progress_max later sets.
                case R.id.msg_set_progress_message: {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    progressDialog = new ProgressDialog(HistoryList.this);
                    progressDialog.setIcon(R.drawable.icon);
                    progressDialog.setTitle(R.string.main_Downloading);
                    progressDialog.setMessage(getResources().getString(R.string.main_DownloadingData));
                    progressDialog.setCancelable(false);
                    progressDialog.setIndeterminate(false);
                    progressDialog.show();
                    break;
                }
                // msg.obj must be an Integer. Progress is reset by adding its own negative: with
                // progress 37, incrementProgressBy(-37) brings it to 0 under the new max. Nothing
                // happens when no dialog exists.
                case R.id.msg_set_progress_max: {
                    if (progressDialog != null) {
                        int max = (Integer) msg.obj;
                        progressDialog.setMax(max);
                        progressDialog.incrementProgressBy(-progressDialog.getProgress());
                    }
                    break;
                }

                default:
                    // Ids not listed above go to the default Handler handling.
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Clears the previous image's messages, marks the QR code as not yet found with zero missing
     * points, then starts ThreadQueyBarcode with this activity passed twice and the constant 2.
     * Returns as soon as the thread starts.
     */
    private void QueyBarcode() {
        //清空上次条码信息
        //清空前一张图片测试信息，防止其对后续测试产生影响
        ParamsManager.get(HistoryList.this)._CameraMessage = "";
        ParamsManager.get(HistoryList.this)._DetMsg = "";
        ParamsManager.get(HistoryList.this)._FirstImage = true;
        //在检测时设置标记 字段标记找到的二维码
        ParamsManager.get(HistoryList.this)._QRCodeNotFound = true;
        ParamsManager.get(HistoryList.this)._NotFoundPointNum = 0;
        //设置条码查询监听线程
        new ThreadQueyBarcode(HistoryList.this, 2, HistoryList.this).start();
    }

    /**
     * Starts ThreadDetectArray on FileList and returns at once. handler has cases for the detect
     * start, success and error ids.
     */
    private void DetectWatermark(String[] FileList) {
        //启动后台线程检测当前解析值生成结果
        new ThreadDetectArray(HistoryList.this, FileList, 2, this).start();
    }

    //手机按键监听事件的处理函数
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets RESULT_CANCELED and finishes with the slide animation, then still falls
        // through to the default handling. Menu opens the options menu and consumes the key.
        // Search and Home return false, so they are not consumed here.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                setResult(RESULT_CANCELED, getIntent());
                finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                break;
            case KeyEvent.KEYCODE_MENU:
                openOptionsMenu();
                return true;
            case KeyEvent.KEYCODE_SEARCH:
                return false;
            case KeyEvent.KEYCODE_HOME:
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The two buttons are told apart by reference. Back finishes like the back key, and the clear
     * button acts only after OK in its confirmation dialog.
     */
    public void onClick(View v) {
        if (v == buttonCancel) {
            setResult(RESULT_CANCELED, getIntent());
            finish();
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        } else if (v == buttonDelete) {
            //询问是否删除所有文件
            new AlertDialog.Builder(HistoryList.this).setTitle(R.string.button_ask).setMessage(R.string.settingform_DeleteAlltheFiles).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    //删除文件
                    ParamsManager.get(HistoryList.this).delAllFile("/sdcard/Watermark/CameraImage/");
                    if (LoadParams()) {
                        PrintList();
                    } else {
                        Log.e(TAG, String.format("无检测历史"));
                        historyListView.setAdapter(null);
                    }

                }

            }).setNegativeButton(R.string.button_cancel, null).show();
        }

    }
}
