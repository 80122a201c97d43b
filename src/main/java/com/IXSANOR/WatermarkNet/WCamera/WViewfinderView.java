/*
 * Draws the overlay above a camera preview: it darkens the area around a carrier frame and a
 * barcode frame supplied by a ScaleConvert, and draws the last captured image with red crosses at
 * its four located points, or blue corner boxes with red crosshairs while no image is held. It
 * then adds rotated status text and a countdown. setParam must receive a non-null converter before
 * anything is drawn. SetImageData, ResetMe and SetCountDown change the held state and call
 * invalidate so that onDraw repaints. The Image and bitmaps held here are released with Delete or
 * recycle when they are replaced or reset.
 */
package com.IXSANOR.WatermarkNet.WCamera;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.IXSANOR.WatermarkNet.Image.Image;
import com.IXSANOR.WatermarkNet.Params.ParamsManager;
import com.IXSANOR.WatermarkNet.R;
import com.google.zxing.ResultPoint;

import java.util.Collection;
import java.util.HashSet;

public final class WViewfinderView extends View {
	private static final String TAG = "WViewfinderView";
	private static final int[] SCANNER_ALPHA = { 0, 64, 128, 192, 255, 192, 128, 64 };
	private static final long ANIMATION_DELAY = 100L;
	private static final float GESTURE_THRESHOLD_DIP = 16.0F;
	private static final int OPAQUE = 0xFF;
	private Context context = null;
	private boolean mParamsSet = false;

	private ScaleConvert mScaleConvert = null;
	private Rect mCarrierRect = null;
	private Rect mBarcodeRect = null;
	private String mMessageText = null;
	private Bitmap mPreviewBitmap = null;
	private Bitmap mBarcodeBitmap = null;
	private Image mImageData = null;
	private Point mPreviewPoints[] = null;
	/**
	 * Starts at 2, so a countdown shows until SetCountDown sets zero or less.
	 */
	private int mCountDown = 2;

	private final Paint paint;
	private final int laserColor;
	private final int resultPointColor;
	private int scannerAlpha;
	private Collection<ResultPoint> possibleResultPoints;
	private Collection<ResultPoint> lastPossibleResultPoints;

	// This constructor is used when the class is built from an XML resource.
	public WViewfinderView(Context context, AttributeSet attrs) {

		super(context, attrs);

		this.context = context;

		paint = new Paint();

		Resources resources = getResources();
		laserColor = resources.getColor(R.color.viewfinder_laser);
		resultPointColor = resources.getColor(R.color.possible_result_points);
		scannerAlpha = 0;
		possibleResultPoints = new HashSet<ResultPoint>(5);
	}

	/*
	 * 设置参数
	 */
	public void setParam(ScaleConvert pScaleConvert) {
		// A null converter only clears the flag, so onDraw draws nothing; the rects from an
		// earlier call stay stored.
		if (pScaleConvert == null) {
			mParamsSet = false;
			return;
		}
		mScaleConvert = pScaleConvert;
		mParamsSet = true;

		// The canvas rects are fetched once here, not on every draw, so a new converter needs
		// another setParam call.
		mCarrierRect = mScaleConvert.getCarrierRectInCanvas();
		mBarcodeRect = mScaleConvert.getBarcodeRectInCanvas();
	}

	/**
	 * 重置内部信息
	 */
	public void ResetMe() {
		if (mImageData != null) {
			mImageData.Delete();
			mImageData = null;
		}
		if (mPreviewBitmap != null) {
			mPreviewBitmap.recycle();
			mPreviewBitmap = null;
		}
		if (mBarcodeBitmap != null) {
			mBarcodeBitmap.recycle();
			mBarcodeBitmap = null;
		}
		mPreviewPoints = null;

		// Besides freeing the image data, this sets the message drawn lowest in the rotated text
		// column and brings back the blue corner boxes, since mPreviewBitmap is now null.
		mMessageText = "正在对焦";
		invalidate();
	}

	/**
	 * 设置本次识别传入的参数
	 * 
	 * @param pImage
	 *            Image格式的图片
	 */
	public void SetImageData(Image pImage) {
		// A null image leaves the current image, bitmap and points as they were.
		if (pImage == null) {
			return;
		}
		// The previous Image and its bitmap are freed before the new ones replace them;
		// mBarcodeBitmap is not touched here.
		if (mImageData != null) {
			mImageData.Delete();
			mImageData = null;
		}
		if (mPreviewBitmap != null) {
			mPreviewBitmap.recycle();
			mPreviewBitmap = null;
		}
		mImageData = pImage;
		mPreviewBitmap = mImageData.CreateBitmap();
		// 四个定位点
		mPreviewPoints = new Point[4];
		// Four located points taken from the image; how onDraw maps them to the canvas depends on
		// _PointType.
		mPreviewPoints[0] = new Point(mImageData.Xa, mImageData.Ya);
		mPreviewPoints[1] = new Point(mImageData.Xb, mImageData.Yb);
		mPreviewPoints[2] = new Point(mImageData.Xc, mImageData.Yc);
		mPreviewPoints[3] = new Point(mImageData.Xd, mImageData.Yd);
		invalidate();
	}

	/**
	 * 设置倒计时
	 * 
	 * @param pSeconds
	 *            剩余秒数
	 */
	public void SetCountDown(int pSeconds) {
		mCountDown = pSeconds;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Also keeps onDraw from reading mCarrierRect before setParam has stored it.
		if (!mParamsSet) {
			return;
		}

		// 设置整体背景
		paint.setStyle(Style.FILL);
		paint.setColor(Color.argb(150, 0, 0, 0));

		// Three dark bands lie left of, right of and above the carrier; the fourth lies below the
		// barcode rect and spans only its width.
		canvas.drawRect(new Rect(0, 0, mCarrierRect.left, canvas.getHeight()),
				paint);
		canvas.drawRect(new Rect(mCarrierRect.right, 0, canvas.getWidth(),
				canvas.getHeight()), paint);
		canvas.drawRect(new Rect(mCarrierRect.left, 0, mCarrierRect.right,
				mCarrierRect.top), paint);
		canvas.drawRect(new Rect(mBarcodeRect.left, mBarcodeRect.bottom,
				mBarcodeRect.right, canvas.getHeight()), paint);

		// 画出截取出来的图片信息
		if (mPreviewBitmap != null) {
			// 计算等比例缩放后高度
			int iw = mPreviewBitmap.getWidth();
			int ih = mPreviewBitmap.getHeight();
			int ow = mCarrierRect.width();
			// Height that keeps the bitmap's aspect ratio at the carrier's width, e.g. a 400x300
			// bitmap in an 800-wide carrier gives oh = 600, so both coefficients are 2.0 (they can
			// differ slightly because oh is truncated).
			int oh = (int) (mPreviewBitmap.getHeight() * 1.0 / mPreviewBitmap
					.getWidth() * mCarrierRect.width());
			double lfCoefw = ow * 1.0 / iw;
			double lfCoefh = oh * 1.0 / ih;

			// 点类型 6：按等比例缩放绘制
			if (ParamsManager.get(context)._PointType == 6) {
				Rect src = new Rect(0, 0, iw, ih);
				Rect dst = new Rect(mCarrierRect.left,//左上右下
						mCarrierRect.top //
						, mCarrierRect.right
						, mCarrierRect.top + oh
						);
				canvas.drawBitmap(mPreviewBitmap, src, dst, null);				
			}
			else {
				canvas.drawBitmap(
						mPreviewBitmap,
						new Rect(0, 0, mPreviewBitmap.getWidth(), mPreviewBitmap
								.getHeight()),
						mCarrierRect, null);
			}


			// 画出4个角标记
			if (mPreviewPoints != null) {
				paint.setStyle(Style.STROKE);
				paint.setStrokeWidth(2);
				paint.setColor(Color.RED);
				for (int i = 0; i < mPreviewPoints.length; i++) {

					Point tmpPoint;
					// Type 6 treats points as bitmap pixels: scale, round with +0.5, and offset by
					// the carrier's canvas corner, e.g. (100,50) at coefficients 2.0 with carrier
					// at (40,60) gives (240,160). Other types treat points as relative to the
					// carrier in preview coordinates and map them through the converter.
					if (ParamsManager.get(context)._PointType == 6) {
						tmpPoint = new Point(
								mCarrierRect.left + (int) (lfCoefw
										* mPreviewPoints[i].x + 0.5),
								mCarrierRect.top + (int) (lfCoefh
										* mPreviewPoints[i].y + 0.5));
					}
					else {
						tmpPoint = new Point(
							(mScaleConvert.getCarrierRect().left
									+ mPreviewPoints[i].x),
							(mScaleConvert.getCarrierRect().top
									+ mPreviewPoints[i].y));
						tmpPoint = mScaleConvert.PointPreview2Canvas(tmpPoint);
					}
					// Two diagonals give an X spanning 8 pixels each way.
					canvas.drawLine(tmpPoint.x - 4, tmpPoint.y - 4,
							tmpPoint.x + 4, tmpPoint.y + 4, paint);
					canvas.drawLine(tmpPoint.x - 4, tmpPoint.y + 4,
							tmpPoint.x + 4, tmpPoint.y - 4, paint);
				}
			}
		}

		// 然后画两个空框
		if (mCarrierRect != null && mBarcodeRect != null) {
			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(2);
			paint.setColor(Color.BLACK);

			canvas.drawRect(mCarrierRect, paint);
			canvas.drawRect(mBarcodeRect, paint);

			// 如果没有找到点，就画出4个蓝框吧
			if (mPreviewBitmap == null) {
				paint.setColor(Color.BLUE);
				// Box size and carrier rect are in preview coordinates, so each box is built there
				// and then converted; the order is top-left, bottom-left, bottom-right, top-right.
				int pointSize = mScaleConvert.getPointSizeInPreview();
				Rect tmpRect = mScaleConvert.getCarrierRect();
				Rect rect1 = new Rect(tmpRect.left, tmpRect.top, tmpRect.left
						+ pointSize, tmpRect.top + pointSize);
				Rect rect2 = new Rect(tmpRect.left, tmpRect.bottom - pointSize,
						tmpRect.left + pointSize, tmpRect.bottom);
				Rect rect3 = new Rect(tmpRect.right - pointSize, tmpRect.bottom
						- pointSize, tmpRect.right, tmpRect.bottom);
				Rect rect4 = new Rect(tmpRect.right - pointSize, tmpRect.top,
						tmpRect.right, tmpRect.top + pointSize);
				rect1 = mScaleConvert.RectPreview2Canvas(rect1);
				rect2 = mScaleConvert.RectPreview2Canvas(rect2);
				rect3 = mScaleConvert.RectPreview2Canvas(rect3);
				rect4 = mScaleConvert.RectPreview2Canvas(rect4);
				canvas.drawRect(rect1, paint);
				canvas.drawRect(rect2, paint);
				canvas.drawRect(rect3, paint);
				canvas.drawRect(rect4, paint);

				// 在蓝框中心画十字
				paint.setColor(Color.RED);
				Point tmpPoint1;// 中心点
				tmpPoint1 = new Point(rect1.centerX(), rect1.centerY());
				// Crosshair arms reach 8 pixels from each box centre.
				canvas.drawLine(tmpPoint1.x - 8, tmpPoint1.y, tmpPoint1.x + 8,
						tmpPoint1.y, paint);
				canvas.drawLine(tmpPoint1.x, tmpPoint1.y - 8, tmpPoint1.x,
						tmpPoint1.y + 8, paint);

				tmpPoint1 = new Point(rect2.centerX(), rect2.centerY());
				canvas.drawLine(tmpPoint1.x - 8, tmpPoint1.y, tmpPoint1.x + 8,
						tmpPoint1.y, paint);
				canvas.drawLine(tmpPoint1.x, tmpPoint1.y - 8, tmpPoint1.x,
						tmpPoint1.y + 8, paint);

				tmpPoint1 = new Point(rect3.centerX(), rect3.centerY());
				canvas.drawLine(tmpPoint1.x - 8, tmpPoint1.y, tmpPoint1.x + 8,
						tmpPoint1.y, paint);
				canvas.drawLine(tmpPoint1.x, tmpPoint1.y - 8, tmpPoint1.x,
						tmpPoint1.y + 8, paint);

				tmpPoint1 = new Point(rect4.centerX(), rect4.centerY());
				canvas.drawLine(tmpPoint1.x - 8, tmpPoint1.y, tmpPoint1.x + 8,
						tmpPoint1.y, paint);
				canvas.drawLine(tmpPoint1.x, tmpPoint1.y - 8, tmpPoint1.x,
						tmpPoint1.y + 8, paint);
			}

		}

		// 画一段文字
		paint.setStyle(Style.FILL);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.GREEN);
		paint.setStrokeWidth(1);
		// 16 dp in pixels, rounded, e.g. density 2.0 gives 32.
		int textsize = (int) (16 * getContext().getResources()
				.getDisplayMetrics().density + 0.5f); // sp
		paint.setTextSize(1.0f * textsize);
		String str = "请将定位点置于四个蓝框内"
				+ String.format("(%d/%d)", ParamsManager.get(context)._CurCountPic, ParamsManager.get(context)._TakeCount);
		// The canvas stays rotated for the rest of onDraw, including the countdown, because the
		// rotation is never undone.
		canvas.rotate(-90, mCarrierRect.centerX(), mCarrierRect.centerY());
		canvas.drawText(str, mCarrierRect.centerX(),
				-(canvas.getWidth() / 2 - canvas.getHeight() / 2) + 50, paint);

		// 显示相机提示信息
		canvas.drawText(ParamsManager.get(context)._CameraMessage, mCarrierRect.centerX(),
				-(canvas.getWidth() / 2 - canvas.getHeight() / 2) + 120, paint);
		
		// 提醒用户避开光斑
		if (ParamsManager.get(context)._CameraMessage.equalsIgnoreCase("找到定位点,请倾斜手机避开光斑！")) {
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setColor(Color.YELLOW);
			paint.setTextSize(1.4f * textsize);
			canvas.drawText("倾斜手机，避开光斑", mCarrierRect.centerX(),
					-(canvas.getWidth() / 2 - canvas.getHeight() / 2) + 240, paint);

		}

		if (mMessageText != null) {
			canvas.drawText(mMessageText, mCarrierRect.centerX(),
					-(canvas.getWidth() / 2 - canvas.getHeight() / 2) + 350,
					paint);
		}

		// 画出倒计时读秒
		if (mCountDown > 0) {
			// 画一段文字
			paint.setStyle(Style.FILL);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setColor(Color.YELLOW);
			paint.setStrokeWidth(1);
			int fTextsize = (int) (16 * getContext().getResources()
					.getDisplayMetrics().density + 0.5f); // sp
			paint.setTextSize(5.0f * fTextsize);
			canvas.drawText(String.format("%d s", mCountDown),
					canvas.getWidth() / 2, canvas.getHeight() / 2, paint);
		} else {
			// The parent's onDraw runs only when no countdown is shown.
			super.onDraw(canvas);
		}
	}
}
