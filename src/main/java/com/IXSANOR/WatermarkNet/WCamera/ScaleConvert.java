/*
 * Singleton that sizes the carrier frame and barcode strip inside the camera preview, and converts
 * points and rectangles between preview and canvas coordinates. SetParams must run first: it turns
 * canvas and carrier to landscape, asks getViewScale what fraction of the preview the carrier may
 * fill, centres a carrier rectangle padded by the locator-point size, and places the barcode strip
 * under it. The getters and Rect/Point converters then read those stored sizes, so before
 * SetParams their ratios come from zero dimensions. ParamsManager supplies the view scale,
 * point-size fraction, work mode and test flag.
 */
package com.IXSANOR.WatermarkNet.WCamera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.IXSANOR.WatermarkNet.Params.ParamsManager;

public final class ScaleConvert {
    /**
     * Shared instance, created lazily by get.
     */
    private static ScaleConvert scaleConvert = null;
    private static final String TAG = "ScaleConvert";
    /**
     * Replaced on every get call; each ParamsManager lookup in this class uses it.
     */
    private static Context context = null;
    /** 预览时候图像宽度 */
    private int mPreviewWidth = 0;
    /** 预览时候图像高度 */
    private int mPreviewHeight = 0;
    /** 系统编辑图像大小宽度 */
    private int mCanvasWidth = 0;
    /** 系统编辑图像大小高度 */
    private int mCanvasHeight = 0;
    /** 水印图像的大小 宽度 */
    private int mCarrierWidth = 0;
    /** 水印图像的大小 高度 */
    private int mCarrierHeight = 0;
    /** 水印图像画区域（在图像矩形内部），当前使用 */
    private Rect mCarrierRectInPreview = null;
    /** 水印图像画区域在画布上的位置 */
    private Rect mCarrierRectInCanvas = null;
    /** 条码自动识别的区域 */
    private Rect mBarcodeRect = null;
    /** 定位点的大小 */
    private int mPointSizeInCanvas = 0;
    /**
     * Locator-point size in preview pixels; half of it pads each side of the carrier rectangle.
     */
    private int mPointSizeInPreview = 0;

    private ScaleConvert() {

    }

    /**
     * The context is overwritten even when the instance already exists, so later ParamsManager
     * reads use the most recent caller's context.
     */
    public static ScaleConvert get(Context context) {
        ScaleConvert.context = context;
        if (scaleConvert == null) {
            scaleConvert = new ScaleConvert();
        }
        return scaleConvert;
    }

    // 重新设置所有参数
    public void SetParams(int previewWidth, int previewHeight, int canvasWidth,
                          int canvasHeight, int carrierWidth, int carrierHeight) {
        mPreviewWidth = previewWidth;
        mPreviewHeight = previewHeight;
        mCanvasWidth = canvasWidth;
        mCanvasHeight = canvasHeight;

        // Keeps the carrier's longer side as its width so its aspect ratio is at least 1; 300x400
        // is stored as 400x300.
        if (carrierWidth > carrierHeight) {
            mCarrierWidth = carrierWidth;
            mCarrierHeight = carrierHeight;
        } else {
            mCarrierWidth = carrierHeight;
            mCarrierHeight = carrierWidth;
        }


        // Only the canvas is forced to landscape; the preview sizes are kept exactly as given.
        if (mCanvasWidth < mCanvasHeight) {
            int temp = mCanvasWidth;
            mCanvasWidth = mCanvasHeight;
            mCanvasHeight = temp;
        }

        Log.e(TAG, String.format("预览帧 w=%d h=%d 屏幕 w=%d h=%d 水印图 w=%d,h=%d",mPreviewWidth, mPreviewHeight, mCanvasWidth, mCanvasHeight, mCarrierWidth, mCarrierHeight));
        // 计算出对应的预览区域
        int preWidth, preHeight; // 表示缩放以后矩形的宽与高
        // 判断如果宽比较长，则判断以屏幕高度为基准，否则直接以屏幕宽度为基准
        // Every mode places the carrier in the whole preview frame.
        Rect previewRect = new Rect(0, 0, mPreviewWidth, mPreviewHeight);

        double previewWHRatio = (previewRect.width() * 1.0) / previewRect.height();
        double carrierWHRatio = (mCarrierWidth * 1.0) / mCarrierHeight;
        double rcCarrierScale = getViewScale();
        String info = String.format("viewScale=%f,_ViewScale=%f", rcCarrierScale,
                ParamsManager.get(context)._ViewScale);
        Log.e(TAG, info);
        if (ParamsManager.get(context)._TestStatus) {
            ParamsManager.get(context).SaveTXT(info, "result.txt", true);
        }
        // Picks the limiting axis: if the preview is relatively wider than the carrier, height is
        // scaled first and width follows the carrier ratio, otherwise the reverse. Preview
        // 1280x720 (1.78) against carrier 400x300 (1.33) at scale 0.6 gives height 432 and width
        // 576.
        if (previewWHRatio >= carrierWHRatio) {
            int rcCarrierHeight = (int) (mPreviewHeight * rcCarrierScale);// 计算水印编辑图像显示矩形高度
            Log.e(TAG, String.format("rcCarrierHeight%d", rcCarrierHeight));
            int rcCarrierWidth = (int) (rcCarrierHeight * carrierWHRatio);// 计算水印编辑图像显示矩形宽度
            preWidth = rcCarrierWidth;
            preHeight = rcCarrierHeight;
        } else {
            int rcCarrierWidth = (int) (mPreviewWidth * rcCarrierScale);// 计算水印编辑图像显示矩形宽度
            Log.e(TAG, String.format("rcCarrierWidth%d", rcCarrierWidth));
            int rcCarrierHeight = (int) (rcCarrierWidth / carrierWHRatio);// 计算水印编辑图像显示矩形高度
            preWidth = rcCarrierWidth;
            preHeight = rcCarrierHeight;
        }

// 定位点大小默认按照边框大小的40%来实现
        double pointSizeScale = 0.40;
        // Only a positive value overrides the 40% default.
        if (ParamsManager.get(context)._FPV2_Msize > 0.0) {
            pointSizeScale = ParamsManager.get(context)._FPV2_Msize;
        }

// 定位框直接投影到屏幕
        mPointSizeInPreview = (int) (Math.min(preHeight, preWidth) * pointSizeScale);
        // Centred rectangle grown by half the point size on each side. Continuing 1280x720 with
        // 576x432 and point size 172: left 640-288-86=266, top 360-216-86=58, right 1014, bottom
        // 662.
        Rect rectPreviewScreenRect = new Rect(mPreviewWidth / 2 - preWidth / 2 - mPointSizeInPreview / 2,
                mPreviewHeight / 2 - preHeight / 2 - mPointSizeInPreview / 2, mPreviewWidth
                / 2 + preWidth / 2 + mPointSizeInPreview / 2, mPreviewHeight / 2
                + preHeight / 2 + mPointSizeInPreview / 2);
        // 获取预览框，水印编辑图像区域在预览帧的位置
        mCarrierRectInPreview = rectPreviewScreenRect;
        Log.e(TAG, String.format("水印拍摄区域 L=%d R=%d T=%d B=%d W=%d H=%d",
                mCarrierRectInPreview.left, mCarrierRectInPreview.right, mCarrierRectInPreview.top,
                mCarrierRectInPreview.bottom, mCarrierRectInPreview.width(),
                mCarrierRectInPreview.height()));
        Log.e(TAG, String.format("其中定位框大小 %d", mPointSizeInPreview));

        // Stored once here; getCarrierRectInCanvas recomputes the same mapping instead of
        // returning this field.
        mCarrierRectInCanvas = RectPreview2Canvas(mCarrierRectInPreview);// 获取编辑图像显示区域
        Log.e(TAG, String.format("绘图区域 L=%d R=%d T=%d B=%d W=%d H=%d", mCarrierRectInCanvas.left,
                mCarrierRectInCanvas.right, mCarrierRectInCanvas.top, mCarrierRectInCanvas.bottom,
                mCarrierRectInCanvas.width(), mCarrierRectInCanvas.height()));
        // 获得条码扫描区域
        if (ParamsManager.get(context)._WorkMode == 1) {
            // Strip as wide as the carrier rectangle, starting at its bottom edge and one fifth of
            // the preview height tall (144 for a 720 preview).
            mBarcodeRect = new Rect(mCarrierRectInPreview.left, // 横坐标为预览框的左侧
                    mCarrierRectInPreview.bottom, // 纵坐标为预览框的最下端往下1/5区域
                    mCarrierRectInPreview.right, mCarrierRectInPreview.bottom
                    + mPreviewHeight / 5);
            Log.e(TAG, String.format("条码区域 L=%d R=%d T=%d B=%d W=%d H=%d", mBarcodeRect.left,
                    mBarcodeRect.right, mBarcodeRect.top, mBarcodeRect.bottom,
                    mBarcodeRect.width(), mBarcodeRect.height()));

        } else { // 其他模式不需要扫描区域
            // Outside mode 1 the strip is kept as a 2-pixel-high band, so getBarcodeRect never
            // returns null after SetParams.
            mBarcodeRect = new Rect(mCarrierRectInPreview.left, // 横坐标为预览框的左侧
                    mCarrierRectInPreview.bottom, // 纵坐标为预览框的最下端
                    mCarrierRectInPreview.right, mCarrierRectInPreview.bottom
                    + 2);
        }
    }

    /** 获得预览图像大小 */
    public int getPreviewWidth() {
        return mPreviewWidth;
    }

    public int getPreviewHeight() {
        return mPreviewHeight;
    }

    /** 得到系统编辑图像大小 */
    public int getCanvasWidth() {
        return mCanvasWidth;
    }

    public int getCanvasHeight() {
        return mCanvasHeight;
    }

    /** 得到水印图像的大小 */
    public int getCarrierWidth() {
        return mCarrierWidth;
    }

    public int getCarrierHeight() {
        return mCarrierHeight;
    }

    /** 水印矩形框 */
    public Rect getCarrierRect() {
        return mCarrierRectInPreview;
    }

    public Rect getBarcodeRect() {
        return mBarcodeRect;
    }

    /** 获得预览图像上定位框的大小 */
    public int getPointSizeInPreview() {
        return mPointSizeInPreview;
    }

    /** 获得模式下区域图像相对预存图像的缩放尺度 */
    private double getViewScale() {
        // Upper bound applied after every path below.
        double maxViewScale = 0.90;
        double scale = 0;
        // 小尺寸画布使用较大的缩放比
        if ((mCanvasWidth <= 960)
                && (mCanvasHeight <= 540)) {
            scale = ParamsManager.get(context)._ViewScale * 0.90;
        } else {
            scale = ParamsManager.get(context)._ViewScale * 0.85;
        }
        // A zero configured scale falls back to twice the carrier width over the preview width:
        // carrier 400 on preview 1280 gives 0.625.
        if (scale == 0) {// 比例为0时按水印宽度重新计算
            // Floating-point division, so a carrier narrower than half the preview width still
            // gives its fraction.
            scale = (mCarrierWidth * 2.0) / mPreviewWidth;
        }
        // Caps the fallback too, so any carrier wider than 45% of the preview ends at 0.90.
        if (scale > maxViewScale) {// 缩放上限为90%
            scale = maxViewScale;
        }

        return scale;

    }

    // 获取定位点在画布上的大小
    public int getPointSizeInCanvas() {
        return mPointSizeInCanvas;
    }

    // 获取水印图像矩形框在画布上的位置和大小
    public Rect getCarrierRectInCanvas() {
        // Builds a new Rect from the current preview rectangle on every call.
        return RectPreview2Canvas(mCarrierRectInPreview);
    }

    // 获取条码扫描区域在画布上的位置和大小
    public Rect getBarcodeRectInCanvas() {
        // Returns null only if SetParams has not yet built the barcode rectangle.
        return RectPreview2Canvas(mBarcodeRect);
    }


    /**
     * Inverse of PointPreview2Canvas, scaling each axis by preview/canvas and rounding by adding
     * 0.5 before truncation, which rounds correctly for non-negative coordinates.
     */
    public Point PointCanvas2Preview(Point point) {
        double xscale = (mPreviewWidth*1.0f)/mCanvasWidth;
        double yscale = (mPreviewHeight*1.0f)/mCanvasHeight;
        return new Point((int)(point.x*xscale+0.5), (int)(point.y*yscale+0.5));
    }

    /**
     * Scales with the stored preview and canvas sizes, exactly as the one-argument overload does.
     */
    public Point PointPreview2Canvas(Point point,int previewWidth,int previewHeight) {
        double xscale = (mCanvasWidth*1.0f)/mPreviewWidth;
        double yscale = (mCanvasHeight*1.0f)/mPreviewHeight;
        return new Point((int)(point.x*xscale+0.5), (int)(point.y*yscale+0.5));
    }
    
    /**
     * Maps from a sub-region of size partWidth x partHeight to an explicit target size,
     * independent of the stored sizes; zero part sizes make the divisions infinite or NaN.
     */
    public Point PointPreviewParti2Canvas(Point point, int partWidth,int partHeight, int canvasWidth,int canvasHeight) {
        double xscale = (canvasWidth*1.0f)/partWidth;
        double yscale = (canvasHeight*1.0f)/partHeight;
        return new Point((int)(point.x*xscale+0.5), (int)(point.y*yscale+0.5));
    }

    public Point PointPreview2Canvas(Point point) {
        double xscale = (mCanvasWidth*1.0f)/mPreviewWidth;
        double yscale = (mCanvasHeight*1.0f)/mPreviewHeight;
        return new Point((int)(point.x*xscale+0.5), (int)(point.y*yscale+0.5));
    }

    /**
     * Null passes through; otherwise each edge is scaled separately, so width and height round
     * independently of the edges.
     */
    public Rect RectCanvas2Preview(Rect rect) {
        if (rect == null)
            return null;

        double xscale = (mPreviewWidth*1.0f)/mCanvasWidth;
        double yscale = (mPreviewHeight*1.0f)/mCanvasHeight;

        int left = rect.left;
        int right = rect.right;
        int bottom = rect.bottom;
        int top = rect.top;
        return new Rect((int)(left*xscale+0.5), (int)(top*yscale+0.5), (int)(right*xscale+0.5), (int)(bottom*yscale+0.5));
    }

    /**
     * Preview 1280x720 to canvas 1920x1080 scales both axes by 1.5: left 266 becomes 399 and top
     * 58 becomes 87.
     */
    public Rect RectPreview2Canvas(Rect rect) {
        if (rect == null)
            return null;

        double xscale = (mCanvasWidth*1.0f)/mPreviewWidth;
        double yscale = (mCanvasHeight*1.0f)/mPreviewHeight;

        int left = rect.left;
        int right = rect.right;
        int bottom = rect.bottom;
        int top = rect.top;

        return new Rect((int)(left*xscale+0.5), (int)(top*yscale+0.5), (int)(right*xscale+0.5), (int)(bottom*yscale+0.5));
    }

}
