/*
 * Runs the app's main menu and its camera capture in one activity. Menu buttons open other screens
 * or start a check. StartCapture resets the per-check state in ParamsManager, switches to the
 * landscape camera view and opens the camera once the preview surface exists. Each preview frame
 * is cropped and searched for the four locating points. Once the points stay found through a
 * countdown, the frame is saved as a BMP with its points, until _TakeCount frames are held; then
 * ThreadQueyBarcode or ThreadDetectArray is started, and results come back as messages to the
 * handler, which shows progress, dialogs and the next screen.
 */
package com.IXSANOR.WatermarkNet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.IXSANOR.WatermarkNet.Image.Image;
import com.IXSANOR.WatermarkNet.Image.ImageFix;
import com.IXSANOR.WatermarkNet.Params.ParamsManager;
import com.IXSANOR.WatermarkNet.WCamera.ScaleConvert;
import com.IXSANOR.WatermarkNet.WCamera.WViewfinderView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Main screen and camera screen: logs in, leads to every other screen, and takes the frames of a
 * check (the product's four locating points found in each) before they are sent for detection.
 */
public class MainForm extends Activity implements View.OnClickListener, SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = MainForm.class.getSimpleName();
    /**
     * Message code for the banner download; it is negative, while the other cases use R.id values,
     * which are positive resource ids.
     */
    private static final int msg_Banner = -1;

    private ProgressDialog progressDialog = null;
    private View mainMenu;
    private ImageView banner;
    private SurfaceView previewView;
    private WViewfinderView viewfinderView;
    private Button btnProduct, btnFavorite, btnScan, btnHistory, btnNews, btnSetting, btnUser, btnAbout;

    private Camera camera = null;
    /**
     * True from StartCapture until every frame is taken or the user backs out; preview frames are
     * ignored while it is false, and StartCamera will not open the camera without it.
     */
    private boolean capturing = false;
    /**
     * Tracks the preview surface, since the camera can display into it only between surfaceCreated
     * and surfaceDestroyed.
     */
    private boolean surfaceReady = false;
    private ImageFix imageFix;
    // Uptime at which the frame in front of the camera is taken; 0 while no points are found.
    private long takeAt = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ParamsManager.get(this)._Language = Locale.getDefault().getLanguage().toLowerCase();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainform);
        mainMenu = findViewById(R.id.main_menu);
        banner = (ImageView) findViewById(R.id.banner);
        previewView = (SurfaceView) findViewById(R.id.preview_view);
        viewfinderView = (WViewfinderView) findViewById(R.id.viewfinder_view);
        previewView.getHolder().addCallback(this);
        btnProduct = (Button) findViewById(R.id.btnProduct);
        btnFavorite = (Button) findViewById(R.id.btnFavorite);
        btnScan = (Button) findViewById(R.id.btnScan);
        btnHistory = (Button) findViewById(R.id.btnHistory);
        btnNews = (Button) findViewById(R.id.btnNews);
        btnSetting = (Button) findViewById(R.id.btnSetting);
        btnUser = (Button) findViewById(R.id.btnUser);
        btnAbout = (Button) findViewById(R.id.btnAbout);
        for (Button button : new Button[]{btnProduct, btnFavorite, btnScan, btnHistory, btnNews, btnSetting, btnUser, btnAbout}) {
            button.setOnClickListener(this);
        }
        imageFix = new ImageFix(this);
        // The activity starts on the portrait menu; the camera views stay hidden until a capture
        // begins.
        ShowCamera(false);

        // Only the first banner URL is used; the download runs off the main thread and comes back
        // as a msg_Banner message, which the handler reads as a file name.
        final String[] banners = ParamsManager.get(this)._BannerImgUrl;
        if (banners.length > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SendMessage(msg_Banner, ParamsManager.get(MainForm.this).CheckAndDownload(banners[0]));
                }
            }).start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 首次打开或账号变化后登录
        if (ParamsManager.get(this)._FirstOpen) {
            // The flag is cleared before acting, so later resumes skip the login until it is set
            // again.
            ParamsManager.get(this)._FirstOpen = false;
            // With no stored password the mobile/email form opens; otherwise ThreadLogin is
            // started.
            if (ParamsManager.get(this)._Password.equals("")) {
                startActivityForResult(new Intent(this, MobileForm.class), R.layout.emailmobile);
            } else {
                new ThreadLogin(this, this).start();
            }
        }
    }

    @Override
    protected void onPause() {
        StopCamera();
        super.onPause();
    }

    public void onClick(View v) {
        // Products and favourites share ProductList; the buttonName extra tells it which list to
        // show, and a chosen product comes back through onActivityResult.
        if (v == btnProduct || v == btnFavorite) {
            Intent intent = new Intent(this, ProductList.class);
            intent.putExtra("buttonName", v == btnFavorite ? "buttonFavorite" : "buttonProduct");
            startActivityForResult(intent, R.layout.productlist);
        } else if (v == btnScan) {
            // Scan mode 3 takes the frames first; the barcode query starts only after the last
            // frame, in onPreviewFrame.
            ParamsManager.get(this)._WorkMode = 3;
            ParamsManager.get(this).CommonLayout();
            StartCapture();
        } else if (v == btnHistory) {
            startActivity(new Intent(this, HistoryList.class));
        } else if (v == btnNews) {
            startActivity(new Intent(this, NewsList.class));
        } else if (v == btnSetting) {
            startActivity(new Intent(this, SettingForm.class));
        } else if (v == btnUser) {
            if (ParamsManager.get(this)._Password.equals("")) {
                startActivityForResult(new Intent(this, MobileForm.class), R.layout.emailmobile);
            } else {
                startActivity(new Intent(this, UserForm.class));
            }
        } else if (v == btnAbout) {
            startActivity(new Intent(this, About.class));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes are the layout ids of the screens started; a cancelled screen, or the
        // emailmobile form, leads to nothing here.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == R.layout.productlist) {
            // 选中产品：查询产品信息后拍摄
            ParamsManager.get(this)._WorkMode = 2;
            QueyBarcode();
        } else if (requestCode == R.layout.direction || requestCode == R.layout.result || requestCode == R.layout.correrror) {
            // 继续、重新拍摄、再试一次
            ParamsManager.get(this)._WorkMode = 2;
            StartCapture();
        }
    }

    public void SendMessage(int WhatFun, Object Msg) {
        // The handler was created with the activity, on the main thread, so background threads can
        // call this and the UI work still runs on the main thread.
        Message msg = new Message();
        msg.what = WhatFun;
        msg.obj = Msg;
        handler.sendMessage(msg);
    }

    private void ShowProgress(int title, int message) {
        ShowProgress(title, getResources().getString(message));
    }

    private void ShowProgress(int title, String message) {
        // Only one progress dialog exists at a time; each new step replaces the previous one.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setIcon(R.drawable.icon);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        // The dialog can't be cancelled, so it stays until DismissProgress or the next
        // ShowProgress.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.show();
    }

    private void DismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Opens the _UpgradeURL from ParamsManager with ACTION_VIEW.
     */
    private DialogInterface.OnClickListener upgrade = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ParamsManager.get(MainForm.this)._UpgradeURL)));
        }
    };

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msg_Banner: {
                    String name = (String) msg.obj;
                    // An empty name leaves the banner as it is.
                    if (!name.equals("")) {
                        banner.setImageBitmap(BitmapFactory.decodeFile("/sdcard/Watermark/Image/" + name));
                    }
                    break;
                }
                case R.id.msg_login_start:
                    // Reset at the start, so a failed login leaves it false; only SUCCEED and
                    // UPDATE_ASK set it to true.
                    ParamsManager.get(MainForm.this)._LoginSucceed = false;
                    ShowProgress(R.string.main_Connecting, R.string.msg_progressdialogtitle);
                    break;
                case R.id.msg_login_end_SUCCEED:
                    DismissProgress();
                    ParamsManager.get(MainForm.this)._LoginSucceed = true;
                    break;
                case R.id.msg_login_end_UPDATE_ASK:
                    DismissProgress();
                    ParamsManager.get(MainForm.this)._LoginSucceed = true;
                    new AlertDialog.Builder(MainForm.this).setTitle(R.string.main_ConnectSuccessfully)
                            .setMessage(msg.obj + "\n" + getResources().getString(R.string.main_advice))
                            .setPositiveButton(R.string.main_Later, null)
                            .setNegativeButton(R.string.main_Download, upgrade).show();
                    break;
                case R.id.msg_login_end_UPDATE_REQ:
                    DismissProgress();
                    // A required update: the dialog can't be dismissed, offers only Download, and
                    // _LoginSucceed stays false.
                    new AlertDialog.Builder(MainForm.this).setTitle(R.string.main_ConnectSuccessfully)
                            .setMessage(msg.obj + "\n" + getResources().getString(R.string.main_low))
                            .setCancelable(false)
                            .setNegativeButton(R.string.main_Download, upgrade).show();
                    break;
                case R.id.msg_login_end_FAILED:
                    DismissProgress();
                    new AlertDialog.Builder(MainForm.this).setTitle(R.string.main_ConnectFailed)
                            .setMessage((String) msg.obj).setPositiveButton(R.string.button_cancel, null).show();
                    break;
                case R.id.msg_quey_barcode_start:
                    ShowProgress(R.string.main_QueryingtheProductInformation, R.string.msg_progressdialogtitle);
                    break;
                case R.id.msg_set_progress_message:
                    ShowProgress(R.string.main_Downloading, R.string.main_DownloadingData);
                    break;
                case R.id.msg_quey_barcode_end_failed: {
                    DismissProgress();
                    // The failure payload is a list whose second entry is the message shown.
                    ArrayList<String> tempMSG = (ArrayList<String>) msg.obj;
                    new AlertDialog.Builder(MainForm.this)
                            .setTitle(R.string.main_ErrorOccurredDuringQueryingtheProductInformation)
                            .setMessage(tempMSG.get(1)).setPositiveButton(R.string.button_ok, null).show();
                    break;
                }
                case R.id.msg_quey_barcode_end:
                    DismissProgress();
                    // Mode 3 already holds its frames, so detection follows. Other modes go to the
                    // Direction screen when _Direction is set, and straight to capture otherwise.
                    if (ParamsManager.get(MainForm.this)._WorkMode == 3) {
                        // 扫码模式：帧已拍好，直接检测
                        DetectWatermark();
                    } else if (ParamsManager.get(MainForm.this)._Direction) {
                        startActivityForResult(new Intent(MainForm.this, Direction.class), R.layout.direction);
                    } else {
                        StartCapture();
                    }
                    break;
                case R.id.msg_detect_array_start:
                    ShowProgress(R.string.main_ImageProcessing, R.string.msg_progressdialogtitle);
                    break;
                case R.id.msg_show_message:
                    ShowProgress(R.string.main_SendingData, (String) msg.obj);
                    break;
                case R.id.msg_detect_array_DETECT_SUCCEED:
                    DismissProgress();
                    ParamsManager.get(MainForm.this)._HisPosition = -100;
                    // Result comes back with R.layout.result, and on RESULT_OK onActivityResult
                    // starts another capture.
                    startActivityForResult(new Intent(MainForm.this, Result.class), R.layout.result);
                    break;
                case R.id.msg_detect_array_DETECT_ERROR:
                    DismissProgress();
                    // With _CorrError set, the CorrError screen opens and its OK result restarts
                    // capture; otherwise the message is shown and _DebugStr is cleared.
                    if (ParamsManager.get(MainForm.this)._CorrError) {
                        startActivityForResult(new Intent(MainForm.this, CorrError.class), R.layout.correrror);
                    } else {
                        new AlertDialog.Builder(MainForm.this).setTitle(R.string.main_Result)
                                .setMessage((String) msg.obj).setPositiveButton(R.string.button_ok, null).show();
                        ParamsManager.get(MainForm.this)._DebugStr = "";
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    private void QueyBarcode() {
        // Clears the messages of the previous check before the query thread starts.
        ParamsManager.get(this)._CameraMessage = "";
        ParamsManager.get(this)._DetMsg = "";
        new ThreadQueyBarcode(this, 1, this).start();
    }

    private void DetectWatermark() {
        // Detection gets the frame paths that onPreviewFrame saved in _FileList.
        new ThreadDetectArray(this, ParamsManager.get(this)._FileList, 1, this).start();
    }

    // 显示相机（横屏）或菜单（竖屏）
    private void ShowCamera(boolean show) {
        // The camera view is in landscape and the menu in portrait; the menu and the camera views
        // are never shown together.
        setRequestedOrientation(show ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mainMenu.setVisibility(show ? View.GONE : View.VISIBLE);
        previewView.setVisibility(show ? View.VISIBLE : View.GONE);
        viewfinderView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Starts taking the _TakeCount frames of a new check.
     */
    private void StartCapture() {
        ParamsManager pm = ParamsManager.get(this);
        // The timestamp, to the second, prefixes every frame file of this check, as in
        // <stamp>.1.bmp and <stamp>.2.bmp.
        pm._CameraTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        pm._CurCountPic = 0;
        // One slot per frame, each holding eight ints: points a to d as x,y pairs.
        pm._coordinate = new int[pm._TakeCount][8];
        pm._FileList = new String[pm._TakeCount];
        pm._FirstImage = true;
        pm._CameraMessage = "";
        new File("/sdcard/Watermark/CameraImage/").mkdirs();
        // capturing must be true before StartCamera, which returns at once otherwise. If the
        // surface isn't ready yet, surfaceCreated opens the camera instead.
        takeAt = 0;
        capturing = true;
        viewfinderView.ResetMe();
        viewfinderView.SetCountDown(0);
        ShowCamera(true);
        if (surfaceReady) {
            StartCamera();
        }
    }

    private void StartCamera() {
        // Guards against a second open, and against a surface callback arriving when no capture is
        // under way.
        if (camera != null || !capturing) {
            return;
        }
        try {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            // 闪光灯：产品要求补光时按模式1，否则按模式2
            boolean torch = ParamsManager.get(this)._FlashOn != 0 ? ParamsManager.get(this)._FlashLightMode1 : ParamsManager.get(this)._FlashLightMode2;
            if (torch) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
            camera.setParameters(parameters);
            // Read back after setParameters, so the size is the one the camera actually uses.
            Camera.Size size = camera.getParameters().getPreviewSize();
            // ScaleConvert gets the preview, view and target image sizes; onPreviewFrame later
            // reads the preview size and the carrier rectangle from it.
            ScaleConvert.get(this).SetParams(size.width, size.height, viewfinderView.getWidth(), viewfinderView.getHeight(),
                    ParamsManager.get(this)._ImageWidth, ParamsManager.get(this)._ImageHeight);
            viewfinderView.setParam(ScaleConvert.get(this));
            camera.setPreviewDisplay(previewView.getHolder());
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            // Any failure releases what was opened and returns to the menu.
            Log.e(TAG, "相机打开失败：" + e.getMessage());
            StopCamera();
            ShowCamera(false);
        }
    }

    private void StopCamera() {
        if (camera != null) {
            // The callback is removed first, so no frame reaches onPreviewFrame for a camera being
            // released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        StartCamera();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is released along with its surface; surfaceCreated opens it again if a
        // capture is still on.
        surfaceReady = false;
        StopCamera();
    }

    /**
     * Each preview frame: cut the carrier rectangle, find the four locating points, count down
     * while they stay found, then keep the frame with its points.
     */
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (!capturing) {
            return;
        }
        ParamsManager pm = ParamsManager.get(this);
        ScaleConvert sc = ScaleConvert.get(this);
        Image image = FrameToImage(data, sc.getPreviewWidth(), sc.getPreviewHeight(), sc.getCarrierRect(), pm._IsGray);
        // Point types up to 4 use the basic search. Higher types use the scaled search, with the
        // zoom count, the initial scale, the step and a binarisation switch taken from
        // ParamsManager.
        boolean found = pm._PointType <= 4 ? imageFix.FindPoints(image, false)
                : imageFix.FindPoints(image, 1, pm._FPV2_ViewScaleZoomCount, pm._FPV2_ViewScaleInit, pm._FPV2_ViewScaleZoomStep, pm._FPV2_PointBinaryParam > 0.0);
        if (!found) {
            pm._CameraMessage = imageFix.GetErrorMsg();
            // Losing the points restarts the countdown, so they must stay found for the whole
            // _MaxCountDown seconds.
            takeAt = 0;
            viewfinderView.SetCountDown(0);
            viewfinderView.invalidate();
            return;
        }
        pm._FirstImage = false;
        long now = SystemClock.uptimeMillis();
        if (takeAt == 0) {
            // The first frame with points sets the deadline; with _MaxCountDown 0 the deadline is
            // now, and this frame is taken at once.
            takeAt = now + pm._MaxCountDown * 1000L;
        }
        if (now < takeAt) {
            // Whole seconds, rounded up: 2001 ms left gives (2001+999)/1000 = 3.
            viewfinderView.SetCountDown((int) ((takeAt - now + 999) / 1000));
            return;
        }
        // 保存本帧及其定位点
        int n = pm._CurCountPic;
        // Frames are numbered from 1, so the third frame of a check is saved as
        // <_CameraTime>.3.bmp.
        String path = "/sdcard/Watermark/CameraImage/" + pm._CameraTime + "." + (n + 1) + ".bmp";
        image.SaveBmp(path);
        pm._FileList[n] = path;
        // The points are in the coordinates of the cropped carrier image, not of the full preview
        // frame.
        pm._coordinate[n] = new int[]{image.Xa, image.Ya, image.Xb, image.Yb, image.Xc, image.Yc, image.Xd, image.Yd};
        pm._CurCountPic = n + 1;
        // Reset, so the next frame needs its own full countdown.
        takeAt = 0;
        viewfinderView.SetImageData(image);
        viewfinderView.SetCountDown(0);
        if (pm._Voice) {
            new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80).startTone(ToneGenerator.TONE_PROP_BEEP);
        }
        // After the last frame, scan mode queries the barcode first, and the query's end message
        // starts detection; other modes detect at once.
        if (pm._CurCountPic >= pm._TakeCount) {
            capturing = false;
            StopCamera();
            ShowCamera(false);
            if (pm._WorkMode == 3) {
                QueyBarcode();
            } else {
                DetectWatermark();
            }
        }
    }

    /**
     * The part of an NV21 frame inside rect as an Image; pixels outside the frame stay black.
     */
    static Image FrameToImage(byte[] data, int width, int height, Rect rect, boolean gray) {
        Image image = new Image();
        // Allocate zeroes the planes, so parts of rect that lie outside the frame stay black.
        image.Allocate(rect.width(), rect.height());
        for (int y = 0; y < rect.height(); y++) {
            int fy = rect.top + y;
            for (int x = 0; x < rect.width(); x++) {
                int fx = rect.left + x;
                if (fx < 0 || fy < 0 || fx >= width || fy >= height) {
                    continue;
                }
                int i = y * rect.width() + x;
                // NV21 begins with width*height luma bytes, one per pixel.
                int lum = data[fy * width + fx] & 0xFF;
                if (gray) {
                    image.R[i] = (byte) lum;
                    continue;
                }
                // Interleaved V,U pairs follow at half resolution, each pair shared by a 2x2
                // block: for a 640x480 frame, pixel (5,3) reads offset 307200 + 1*640 + 4 =
                // 307844.
                int uv = width * height + (fy / 2) * width + (fx & ~1);
                int v = (data[uv] & 0xFF) - 128;
                int u = (data[uv + 1] & 0xFF) - 128;
                // Full-range YUV to RGB with BT.601 weights; each result is clamped to 0..255
                // before the byte cast.
                image.R[i] = (byte) Math.max(0, Math.min(255, lum + (int) (1.402 * v)));
                image.G[i] = (byte) Math.max(0, Math.min(255, lum - (int) (0.344 * u + 0.714 * v)));
                image.B[i] = (byte) Math.max(0, Math.min(255, lum + (int) (1.772 * u)));
            }
        }
        // Gray frames fill only R, and this flag tells SaveBmp and CreateBitmap to read R for
        // every channel.
        if (gray) {
            image.SetAsGray();
        }
        return image;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // During a capture, Back only cancels it and shows the menu; otherwise it asks before
        // finishing.
        if (capturing) {
            capturing = false;
            StopCamera();
            ShowCamera(false);
            return true;
        }
        new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(R.string.button_ask)
                .setMessage(R.string.main_exit)
                .setPositiveButton(R.string.button_exit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setNegativeButton(R.string.button_cancel, null).show();
        return true;
    }
}
