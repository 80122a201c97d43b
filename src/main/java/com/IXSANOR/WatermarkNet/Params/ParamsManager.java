/*
 * Holds, in one shared instance, the app's device data, account, settings, product data, detection
 * parameters and the state and result of the current capture, all as public fields that the
 * screens read and write directly. get(Context) creates the instance, and the first call that
 * brings a Context reads the device ID, model and version code. LoadParams and SaveParams move
 * twelve account and setting fields to and from SharedPreferences. CheckTokenAndLogin and
 * GetDetailInfo fill the account from server replies, and ResultRecord and DeleteRecord keep the
 * LogInfo table keyed by _CameraTime. Images live under /sdcard/Watermark/Image/, and
 * CheckAndDownload downloads them only when they are missing.
 */
package com.IXSANOR.WatermarkNet.Params;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.IXSANOR.WatermarkNet.Functions.MyDatabaseHelper;
import com.IXSANOR.WatermarkNet.Functions.OkHttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * The one process-wide store of settings, account and the state of the current check.
 * get(Context) returns the same instance for any argument, null included.
 */
public class ParamsManager {
    private static final String TAG = "ParamsManager";
    private static final String PREFS = "WatermarkNet";
    /**
     * checkFile, download and saveBitmap all build their paths by appending a bare file name to
     * this folder, so the names passed to them must not hold a path.
     */
    private static final String IMAGE_DIR = "/sdcard/Watermark/Image/";
    // Images named without a URL (logos kept in the database) are fetched from here.
    private static final String IMAGE_URL = "https://api.app-server.example/images/";
    private static ParamsManager instance = null;
    /**
     * Set once by init and never replaced; it stays null while get has only been given null, and
     * every method that uses it (prefs, isApkInstalled, ResultRecord, DeleteRecord) needs it set.
     */
    private Context context = null;

    // 设备与版本
    public String _IMEI = "";
    public String _Model = "";
    public int _Version = 0;
    public int _VersionMin = 0;
    public int _VersionMax = 0;
    public String _UpgradeURL = "";
    public String[] _BannerImgUrl = new String[0];
    public String _Language = "zh";
    public String _ErrorMessage = "";
    public String _Longitude = "";
    public String _Latitude = "";
    public String _Address = "";
    public boolean _TestStatus = false;

    // 账号
    public String _Token = "";
    public String _LoginName = "";
    public String _Username = "";
    public String _Password = "";
    public boolean _Remember = true;
    public boolean _LoginSucceed = false;
    public boolean _FirstOpen = true;
    public String _Name = "";
    public int _Gender = 0;
    public String _Mail = "";
    public String _Mobile = "";
    public String _UserGroupName = "";
    public int _Score = 0;
    public int _ScoreListID = 0;
    public String _ScoreRedeemAddress = "";
    public int _ScoreRedeemThreshold = 0;
    public String _PhotoFileName = "";
    public String _WXOpenID = "";
    public String _WXCode = "";
    public boolean _LoginByWeChat = false;
    public String _QQOpenID = "";
    public String _AccessToken = "";

    // 设置
    public int _MaxCountDown = 3;
    public boolean _FlashLightMode1 = false;
    public boolean _FlashLightMode2 = false;
    public boolean _Voice = true;
    public boolean _Direction = true;
    public boolean _OutCam = false;
    public boolean _FirstOpenOutCam = false;
    public boolean _FirstOpenVIP = true;

    // 产品
    public String _BarCode = "";
    public String _ProductName = "";
    public String _ProductNameEn = "";
    public String _FactoryName = "";
    public String _FactoryNameEn = "";
    public String _ProductDate = "";
    public String _ProductPrice = "";
    public String _ProductURL = "";
    public String _ProductLogo = "";
    public String _AdvertURL = "";
    public String _CodeNum = "";
    public String _ManualURL = "";
    public int _ZorD = 0;

    // 检测参数
    public int _ImageWidth;
    public int _ImageHeight;
    public boolean _IsGray;
    public int _MSize;
    public double _ViewScale;
    public double _BWThreshold;
    public double _TemplateMinVal;
    public double _TemplateMaxVal;
    public int _PointType;
    public double _FPV2_Msize;
    public double _FPV2_ViewScaleInit = 0;
    public double _FPV2_ViewScaleZoomStep = 0;
    public int _FPV2_ViewScaleZoomCount = 0;
    public double _FPV2_ViewScaleInit2nd = 0;
    public double _FPV2_ViewScaleZoomStep2nd = 0;
    public int _FPV2_ViewScaleZoomCount2nd = 0;
    public int _FPV2_FixWidth = 0;
    public int _FPV2_FixHeight = 0;
    public int[] _Points_Image_XY = new int[8];
    public int _FPV2_CutWidth2nd = 0;
    public int _FPV2_CutHeight2nd = 0;
    public int _FPV2_SearchArea2nd = 0;
    public double _FPV2_PointBinaryParam = 0.0;
    public String[] _FindPointsImageAddress = new String[4];
    public int _TakeCount = 3;
    public int _FlashOn = 0;
    public String _CompareImageAddress = "";
    public double _A_O = 0;
    public double _R_O = 0;
    public double _H_O = 0;
    public int _F_13 = 0;
    public int _F_24 = 0;
    public double _T_R1 = 0;
    public double _T_R2 = 0;
    public double _T_R3 = 0;
    public double _T_R4 = 0;
    public boolean _LimitVertical = false;
    public int _LimitX = 0;
    public int _LimitY = 0;
    public int _FaculaPixelValue = 0;
    public double _FaculaThreshold = 0;
    public boolean _LimitFacula = false;

    // 拍摄与检测状态
    public int _WorkMode = 2;
    public String _CameraTime = "";
    public String _CameraMessage = "";
    public int _CurCountPic = 0;
    /**
     * One row per captured frame, each of eight ints; it starts with no rows, so ResultRecord
     * writes only the count until a capture fills it.
     */
    public int[][] _coordinate = new int[0][8];
    public String[] _FileList = new String[0];
    public boolean _FirstImage = true;
    public boolean _IsFind = false;
    public boolean _Find1 = false;
    public boolean _Find2 = false;
    public boolean _Find3 = false;
    public boolean _Find4 = false;
    public int _NotFoundPointNum = 0;
    public boolean _QRCodeNotFound = false;
    public boolean _LeftArrow = false;
    public boolean _RightArrow = false;
    public boolean _UpArrow = false;
    public boolean _DownArrow = false;
    public boolean _Clockwise = false;
    public boolean _AntiClockwise = false;
    public String _DebugStr = "";
    public String _WrongImage = "";
    public boolean _CorrError = false;

    // 检测结果
    public boolean _IsSent = false;
    public int _ResultIs = 0;
    public String _DetMsg = "";
    public String _DetMsgEn = "";
    public String _Title = "";
    public String _Title_en = "";
    public String _TitleColor = "";
    public int _HisPosition = -100;

    {
        // Every new instance starts with the common layout's detection values, because the
        // detection fields have no initial values of their own.
        CommonLayout();
    }

    /**
     * The common label layout (a square area, grey, point type 1): until a product is queried (a
     * scan reads its code from the first frame) the locating points are searched for with it.
     */
    public void CommonLayout() {
        // Only these ten fields are reset; the _FPV2_ViewScale*, cut and limit fields keep
        // whatever a product query last set.
        _ImageWidth = 240;
        _ImageHeight = 240;
        _IsGray = true;
        _MSize = 15;
        _ViewScale = 0.6;
        _BWThreshold = 0.3;
        _TemplateMinVal = 0.16;
        _TemplateMaxVal = 0.84;
        _PointType = 1;
        _FPV2_Msize = 0.3;
    }

    /**
     * Synchronized so that two threads can't each create an instance. The device fields are read
     * only once: the first call that passes a Context runs init, and later calls change nothing
     * whatever Context they pass. The application context is kept in preference to the given one,
     * so an Activity passed here is not held for the life of the process.
     */
    public static synchronized ParamsManager get(Context context) {
        if (instance == null) {
            instance = new ParamsManager();
        }
        if (instance.context == null && context != null) {
            instance.init(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    // 设备信息，只在首次得到Context时读取
    private void init(Context ctx) {
        context = ctx;
        // The device's ANDROID_ID goes into _IMEI; a null answer becomes "" so the field is never
        // null.
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        _IMEI = id == null ? "" : id;
        _Model = Build.MODEL == null ? "" : Build.MODEL;
        try {
            // If the package can't be found, _Version keeps 0 and only a log line records the
            // failure.
            _Version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "版本号读取失败");
        }
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean isPhoneNumberValid(String number) {
        // Optional "+", a digit, 4 to 18 digits or hyphens, then a digit, so 6 to 20 characters
        // after the plus: "010-12345678" passes, "12345" is too short.
        return number != null && number.matches("^\\+?[0-9][0-9-]{4,18}[0-9]$");
    }

    public static boolean mobileNumVerify(String number) {
        // Exactly 11 digits starting with 1 and then 3 to 9: "13800138000" passes and
        // "12800138000" fails.
        return number != null && number.matches("^1[3-9][0-9]{9}$");
    }

    public boolean mailAddressVerify(String mail) {
        return mail != null && mail.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    }

    public boolean isApkInstalled(String pkg) {
        try {
            // The package counts as installed exactly when the PackageManager returns its info
            // instead of throwing.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The defaults match the fields' initial values, so a first run with no saved file leaves them
     * as they were. Any failure, such as a key stored with another type, stops the reading part
     * way: fields read before it keep their new values, and the rest keep their old ones.
     */
    public boolean LoadParams() {
        try {
            SharedPreferences sp = prefs();
            _LoginName = sp.getString("LoginName", "");
            _Username = sp.getString("Username", "");
            _Password = sp.getString("Password", "");
            _Mobile = sp.getString("Mobile", "");
            _WXOpenID = sp.getString("WXOpenID", "");
            _Remember = sp.getBoolean("Remember", true);
            _MaxCountDown = sp.getInt("MaxCountDown", 3);
            _FlashLightMode1 = sp.getBoolean("FlashLightMode1", false);
            _FlashLightMode2 = sp.getBoolean("FlashLightMode2", false);
            _Voice = sp.getBoolean("Voice", true);
            _Direction = sp.getBoolean("Direction", true);
            _OutCam = sp.getBoolean("OutCam", false);
            return true;
        } catch (Exception e) {
            _ErrorMessage = "参数读取失败：" + e.getMessage();
            return false;
        }
    }

    public String GetErrorMessage() {
        return _ErrorMessage;
    }

    public void SaveParams() {
        // Writes the same twelve keys that LoadParams reads; commit writes synchronously, and its
        // success flag is ignored.
        prefs().edit()
                .putString("LoginName", _LoginName)
                .putString("Username", _Username)
                .putString("Password", _Password)
                .putString("Mobile", _Mobile)
                .putString("WXOpenID", _WXOpenID)
                .putBoolean("Remember", _Remember)
                .putInt("MaxCountDown", _MaxCountDown)
                .putBoolean("FlashLightMode1", _FlashLightMode1)
                .putBoolean("FlashLightMode2", _FlashLightMode2)
                .putBoolean("Voice", _Voice)
                .putBoolean("Direction", _Direction)
                .putBoolean("OutCam", _OutCam)
                .commit();
    }

    /**
     * Logs in with the stored account; the login-token header becomes _Token. Returns the
     * server's status, 0 when logged in; otherwise _ErrorMessage says why.
     */
    public int CheckTokenAndLogin() throws Exception {
        // reply holds the reply body first and the login-token header second; null means the
        // request itself failed.
        ArrayList<String> reply = OkHttpUtil.WS_Login();
        if (reply == null) {
            _ErrorMessage = "Network Connection Failed";
            return -1;
        }
        ArrayList<String> info = GetDetailInfo_Common(reply.get(0));
        // parseInt throws on a status that is not a number, and that exception goes to the caller.
        int status = Integer.parseInt(info.get(0));
        // Logged in only with status 0 and a token. For example, a body with status "3" and
        // message "x" returns 3 with _ErrorMessage "x", while status 0 without a token returns -1,
        // so 0 always means _Token was set.
        if (status == 0 && reply.get(1) != null) {
            _Token = reply.get(1);
            return 0;
        }
        _ErrorMessage = info.get(1);
        return status == 0 ? -1 : status;
    }

    /**
     * [status, message] of a server reply; ["-1", reason] when the reply is missing or not JSON.
     */
    public ArrayList<String> GetDetailInfo_Common(String json) {
        ArrayList<String> list = new ArrayList<String>();
        try {
            JSONObject object = new JSONObject(json);
            // getString throws when status is missing, so such a reply counts as failed; optString
            // gives "" for a missing message.
            list.add(object.getString("status"));
            list.add(object.optString("message"));
        } catch (Exception e) {
            // clear keeps the list at exactly the two failure entries, whichever step threw.
            list.clear();
            list.add("-1");
            list.add("Network Connection Failed");
        }
        return list;
    }

    /**
     * Fills the account fields from the get_me reply.
     */
    public void GetDetailInfo(String json) {
        try {
            // If the reply or its data value can't be parsed, the exception is caught below before
            // any account field is touched.
            JSONObject data = new JSONObject(new JSONObject(json).getString("data"));
            _Username = data.optString("loginName");
            _Name = data.optString("name");
            _Gender = data.optInt("gender");
            _Mail = data.optString("email");
            _Mobile = data.optString("mobile");
            _UserGroupName = data.optString("userGroupName");
            _Score = data.optInt("score");
            _WXOpenID = data.optString("wxOpenId");
            _QQOpenID = data.optString("qqOpenId");
            // UserForm shows _PhotoFileName from /sdcard/Watermark/Image/: the server's avatar once
            // it is there, otherwise the photo UserForm saved and uploaded stays.
            String avatar = data.optString("avatar");
            // "/upload/u/abc.jpg" gives "abc.jpg"; an address without "/" is kept whole, because
            // lastIndexOf returns -1 and the substring starts at 0.
            String name = avatar.substring(avatar.lastIndexOf('/') + 1);
            if (checkFile(name)) {
                _PhotoFileName = name;
            }
        } catch (Exception e) {
            Log.e(TAG, "用户信息解析失败：" + e.getMessage());
        }
    }

    public boolean checkFile(String name) {
        return new File(IMAGE_DIR + name).exists();
    }

    /**
     * Downloads an image into /sdcard/Watermark/Image/ unless it is there already, and returns
     * its file name; "" for an empty address.
     */
    public String CheckAndDownload(String address) {
        if (address == null || address.equals("")) {
            return "";
        }
        // "logo/p1.png" gives the file name "p1.png"; without "://" it is fetched from the image
        // server's address followed by "logo/p1.png".
        String name = address.substring(address.lastIndexOf('/') + 1);
        if (!checkFile(name)) {
            download(address.contains("://") ? address : IMAGE_URL + address, name);
        }
        // The name is returned even when the download failed, so callers then find no file under
        // it.
        return name;
    }

    public void loadRmoteImage(String name) {
        // Downloads unconditionally, replacing any file of that name.
        download(IMAGE_URL + name, name);
    }

    private void download(String url, String name) {
        File file = new File(IMAGE_DIR + name);
        // Creates the image folder on first use, otherwise FileOutputStream would fail.
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            Log.e(TAG, "下载失败：" + url + " " + e.getMessage());
            // Removes a partly written file so that checkFile won't later report a truncated image
            // as present.
            file.delete();
        }
    }

    public static <T> T[] concatAll(T[] first, T[]... rest) {
        // The total length is summed first: ["a"], ["b","c"] and [] give 1+2+0 = 3, and the result
        // is ["a","b","c"].
        int length = first.length;
        for (T[] array : rest) {
            length += array.length;
        }
        // copyOf keeps the runtime element type of first and copies its elements, so only the
        // other arrays need copying after it.
        T[] result = Arrays.copyOf(first, length);
        int offset = first.length;
        for (T[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    public void SaveTXT(String text, String fileName, boolean append) {
        // append true adds to the end of the file under /sdcard/Watermark/, false replaces it; a
        // failure is only logged.
        try (FileWriter writer = new FileWriter("/sdcard/Watermark/" + fileName, append)) {
            writer.write(text);
        } catch (Exception e) {
            Log.e(TAG, "写入失败：" + e.getMessage());
        }
    }

    public void delAllFile(String dirPath) {
        File[] files = new File(dirPath).listFiles();
        // A missing path or a plain file lists as null, so nothing is deleted.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // A subfolder is emptied first because File.delete fails on a folder that still
                // has entries; dirPath itself is kept.
                delAllFile(file.getPath());
            }
            file.delete();
        }
    }

    /**
     * Stores the current check in LogInfo, replacing an earlier record of the same capture.
     */
    public void ResultRecord() {
        // The count, then the eight point coordinates of each frame.
        StringBuilder coordinates = new StringBuilder(Integer.toString(_TakeCount));
        // Each row adds its eight values, so _TakeCount 3 with three rows gives "3" followed by 24
        // comma-separated numbers; the count is _TakeCount, not the number of rows.
        for (int[] frame : _coordinate) {
            for (int value : frame) {
                coordinates.append(',').append(value);
            }
        }
        ContentValues values = new ContentValues();
        values.put("CameraTime", _CameraTime);
        values.put("ResultIs", _ResultIs);
        values.put("ProductName", _ProductName);
        values.put("FactoryName", _FactoryName);
        values.put("ProductNameEn", _ProductNameEn);
        values.put("FactoryNameEn", _FactoryNameEn);
        values.put("ProductPrice", _ProductPrice);
        values.put("ProductURL", _ProductURL);
        values.put("TakeCount", _TakeCount);
        values.put("Coordinates", coordinates.toString());
        // Stored as the text "true" or "false", not as a number.
        values.put("IsSent", Boolean.toString(_IsSent));
        values.put("BarCode", _BarCode);
        values.put("DetMsg", _DetMsg);
        values.put("DetMsgEn", _DetMsgEn);
        values.put("ProductLogo", _ProductLogo);
        values.put("TitleColor", _TitleColor);
        values.put("Title", _Title);
        values.put("TitleEn", _Title_en);
        values.put("Address", _Address);
        MyDatabaseHelper helper = new MyDatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Deleting first by _CameraTime makes a second save of the same capture replace the record
        // instead of adding a copy.
        db.delete("LogInfo", "CameraTime=?", new String[]{_CameraTime});
        db.insert("LogInfo", null, values);
        helper.close();
    }

    /**
     * Deletes the record of the capture on screen.
     */
    public void DeleteRecord() {
        MyDatabaseHelper helper = new MyDatabaseHelper(context);
        // Removes every LogInfo row whose CameraTime equals _CameraTime.
        helper.getWritableDatabase().delete("LogInfo", "CameraTime=?", new String[]{_CameraTime});
        helper.close();
    }

    public Bitmap zoomBitmap(Bitmap bitmap) {
        // Always 160 by 160 with filtering, whatever the source's aspect ratio.
        return Bitmap.createScaledBitmap(bitmap, 160, 160, true);
    }

    public void saveBitmap(Bitmap bitmap, String fileName) {
        File file = new File(IMAGE_DIR + fileName);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // Always JPEG at quality 90, whatever extension fileName has; a failure is only
            // logged.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            Log.e(TAG, "保存失败：" + e.getMessage());
        }
    }
}
