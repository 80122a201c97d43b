/*
 * Locates four corner registration marks in a captured image, uses their coordinates to undo
 * perspective or curved distortion, and supplies resampling, cropping, brightness and correlation
 * helpers. The two FindPoints overloads write the corners into the Image's Xa..Yd fields. They
 * take every threshold from the ParamsManager object reached through the stored Context, and write
 * found flags, QR text and tilt hints back into it. ImageCorrect, ImageCorrect_Radian and
 * RadianCorrect read those corner fields, so a successful FindPoints must come first. ImageCorr2
 * scores a new image against a base at up to four rotations through Rect20_Corr2, LumiCorrect,
 * CutImagetoByte and Corr2, and failures come back as false, null or 0 with the reason left in
 * errorMsg.
 */
package com.IXSANOR.WatermarkNet.Image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.IXSANOR.WatermarkNet.Params.ParamsManager;
import com.IXSANOR.WatermarkNet.WCamera.RGBLuminanceSource;
import com.IXSANOR.WatermarkNet.WCamera.ScaleConvert;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.util.ArrayList;
import java.util.Hashtable;

// 图像基本处理类
public class ImageFix {
	private static final String TAG = "ImageFix";

	/**
	 * Text of the latest failure. Most public methods empty it on entry, and helpers such as
	 * CutImagetoByte and LumiCorrect empty it too, so it must be read right after the call that
	 * failed. ResizeImage, QRCode, the resampling methods and the interpolation helpers never
	 * touch it.
	 */
	private String errorMsg = "";

	/**
	 * Passed to ParamsManager.get and ScaleConvert.get on every lookup; those objects supply all
	 * tuning values and receive the status flags written during FindPoints.
	 */
	private Context context = null;

	public ImageFix(Context context) {
		this.context = context;
	}

	/**
	 * Returns the message left by the most recent failing call, or an empty string if a later call
	 * has reset it.
	 */
	public String GetErrorMsg() {
		return errorMsg;
	}

	/**
	 * Marker search with synthetic templates. For each corner, a Qsize-square pattern of four
	 * solid quadrants slides over a corner window, and the position with the smallest summed
	 * distance from the expected black and white levels is taken. The four quadrant centres are
	 * then checked for contrast. The first corner that fails stops the search by throwing. After
	 * all four are found, the optional QR, bright-spot and tilt stages run in that order, and each
	 * can fail the call.
	 */
	public boolean FindPoints(Image p_imgBGR, Boolean isBinary) {
		// A null image fails before errorMsg would otherwise be cleared, and no ParamsManager flag
		// is touched in this case.
		if (p_imgBGR == null) {
			errorMsg = "传入的图像数据对象为空";
			return false;
		}
		errorMsg = "";
		Log.e(TAG, "定位程序（模板匹配）开始");
		Log.e(TAG, String.format("图像尺寸 w=%d h=%d 灰度=%b", p_imgBGR.Width, p_imgBGR.Height, p_imgBGR.IsGray()));
		long t = System.currentTimeMillis();
		// _MSize is doubled, so the template side is always even; for example, _MSize 5 gives a
		// 10-pixel template.
		int mobansize = ParamsManager.get(context)._MSize * 2;
		try {
			// Expected levels of black and white template cells on the 0..1 gray scale; each
			// window pixel's cost is its distance from one of them.
			double minVa = ParamsManager.get(context)._TemplateMinVal;//模板矩阵黑点阈值
			double maxVa = ParamsManager.get(context)._TemplateMaxVal;//模板矩阵白点阈值
			if (isBinary)//纯黑纯白
			{
				minVa = 0.0;
				maxVa = 1.0;
			}
			// Only types 1 to 4 build patterns. For any other value the four arrays keep Java's
			// default zeros, and after a match none of the quadrant checks below runs, so no
			// corner fields or found flags are written.
			int nTempTy = ParamsManager.get(context)._PointType;//模式
			Log.e(TAG, String.format("定位类型PointType=%d", nTempTy));
			Log.e(TAG, String.format("模板mobansize=%d", mobansize));
			// mobansize is already even, so the subtraction leaves it unchanged. Qsize, HalfQsize
			// and TemSize then describe a square template stored row-major; with mobansize 10 they
			// are 10, 5 and 100.
			int Qsize = mobansize - mobansize % 2;
			int HalfQsize = Qsize / 2;
			int TemSize = Qsize * Qsize;
			int[] Template0 = new int[TemSize];
			int[] Template1 = new int[TemSize];
			int[] Template2 = new int[TemSize];
			int[] Template3 = new int[TemSize];
			int i, j;
			int rt, ct, r1, r2, c1, c2;
			//模板值按 左上-右上-左下-右下 排列，模板0~3依次用于定位点1、2、3、4
			//定位点1：Ya(0,0)-Xa    定位点4：Yd(w,0)-Xd
			//定位点2：Yb(0,h)-Xb    定位点3：Yc(w,h)-Xc
			//模板0~3：0,1,1,0  /  1,0,0,1  /  0,1,1,0  /  1,0,0,1
			if (nTempTy == 1) {
				Log.e(TAG, String.format("生成匹配模板%d", nTempTy));
				// Each pass fills one pixel in each quadrant at once. r1 is in the top-left
				// quadrant and c1 is the same row shifted half a row right (top-right). r2 is the
				// same column TemSize/2 further on, which is half the rows lower (bottom-left),
				// and c2 is bottom-right. With Qsize 10, i=1 and j=2 give indices 12, 17, 62 and
				// 67.
				for (i = 0; i < Qsize / 2; i++) {
					rt = i * Qsize;
					ct = rt + TemSize / 2;
					for (j = 0; j < Qsize / 2; j++) {
						r1 = rt + j;
						c1 = r1 + Qsize / 2;
						r2 = ct + j;
						c2 = r2 + Qsize / 2;
						Template0[r1] = 0;
						Template0[c1] = 1;
						Template0[r2] = 1;
						Template0[c2] = 0;

						Template1[r1] = 1;
						Template1[c1] = 0;
						Template1[r2] = 0;
						Template1[c2] = 1;

						Template2[r1] = 0;
						Template2[c1] = 1;
						Template2[r2] = 1;
						Template2[c2] = 0;

						Template3[r1] = 1;
						Template3[c1] = 0;
						Template3[r2] = 0;
						Template3[c2] = 1;
					}
				}
			}
			//模板0~3：0,0,0,1  /  0,1,0,0  /  1,0,0,0  /  0,0,1,0
			else if (nTempTy == 2) {
				Log.e(TAG, String.format("生成匹配模板%d", nTempTy));
				for (i = 0; i < Qsize / 2; i++) {
					rt = i * Qsize;
					ct = rt + TemSize / 2;
					for (j = 0; j < Qsize / 2; j++) {
						r1 = rt + j;
						c1 = r1 + Qsize / 2;
						r2 = ct + j;
						c2 = r2 + Qsize / 2;
						Template0[r1] = 0;
						Template0[c1] = 0;
						Template0[r2] = 0;
						Template0[c2] = 1;

						Template1[r1] = 0;
						Template1[c1] = 1;
						Template1[r2] = 0;
						Template1[c2] = 0;

						Template2[r1] = 1;
						Template2[c1] = 0;
						Template2[r2] = 0;
						Template2[c2] = 0;

						Template3[r1] = 0;
						Template3[c1] = 0;
						Template3[r2] = 1;
						Template3[c2] = 0;
					}
				}
			}
			//模板0~3：1,1,1,0  /  1,0,1,1  /  0,1,1,1  /  1,1,0,1
			else if (nTempTy == 3) {
				Log.e(TAG, String.format("生成匹配模板%d", nTempTy));
				for (i = 0; i < Qsize / 2; i++) {
					rt = i * Qsize;
					ct = rt + TemSize / 2;
					for (j = 0; j < Qsize / 2; j++) {
						r1 = rt + j;
						c1 = r1 + Qsize / 2;
						r2 = ct + j;
						c2 = r2 + Qsize / 2;
						Template0[r1] = 1;
						Template0[c1] = 1;
						Template0[r2] = 1;
						Template0[c2] = 0;

						Template1[r1] = 1;
						Template1[c1] = 0;
						Template1[r2] = 1;
						Template1[c2] = 1;

						Template2[r1] = 0;
						Template2[c1] = 1;
						Template2[r2] = 1;
						Template2[c2] = 1;

						Template3[r1] = 1;
						Template3[c1] = 1;
						Template3[r2] = 0;
						Template3[c2] = 1;
					}
				}
			}
			//模板0~3：1,0,0,1  /  0,1,1,0  /  1,0,0,1  /  0,1,1,0
			else if (nTempTy == 4) {
				Log.e(TAG, String.format("生成匹配模板%d", nTempTy));
				for (i = 0; i < Qsize / 2; i++) {
					rt = i * Qsize;
					ct = rt + TemSize / 2;
					for (j = 0; j < Qsize / 2; j++) {
						r1 = rt + j;
						c1 = r1 + Qsize / 2;
						r2 = ct + j;
						c2 = r2 + Qsize / 2;
						Template0[r1] = 1;
						Template0[c1] = 0;
						Template0[r2] = 0;
						Template0[c2] = 1;

						Template1[r1] = 0;
						Template1[c1] = 1;
						Template1[r2] = 1;
						Template1[c2] = 0;

						Template2[r1] = 1;
						Template2[c1] = 0;
						Template2[r2] = 0;
						Template2[c2] = 1;

						Template3[r1] = 0;
						Template3[c1] = 1;
						Template3[r2] = 1;
						Template3[c2] = 0;
					}
				}
			}
			Log.e(TAG, String.format("模板参数 Size=%d 0-Val=%3.2f 1-Val=%3.2f", Qsize, minVa, maxVa));
			// The row count (PointSize) and the column count (mobansize1) of the corner window
			// come from the same preview size, so each window is square.
			int PointSize = ScaleConvert.get(context).getPointSizeInPreview();
			int mobansize1 = ScaleConvert.get(context).getPointSizeInPreview();
			// _IsFind is cleared here and set true only on entering the QR, bright-spot or tilt
			// stage. After a failure it is therefore true only when all four marks were found.
			// With none of those stages enabled it stays false even on success.
			ParamsManager.get(context)._IsFind = false;
			// Corners are visited in the order top-left, bottom-left, bottom-right, top-right,
			// using Template0 to Template3. Each window has inclusive bounds, is mobansize1
			// columns wide and PointSize rows high, and is anchored to its image corner.
			for (int k = 1; k <= 4; k++) {
				int startX;
				int startY;
				int rightX;
				int bottomY;
				int[] Template = null;
				switch (k) {
					case 1:
						Template = Template0;
						startX = 0;
						startY = 0;
						rightX = mobansize1 - 1;
						bottomY = PointSize - 1;
						break;
					case 2:
						Template = Template1;
						startX = 0;
						startY = p_imgBGR.Height - PointSize;
						rightX = mobansize1 - 1;
						bottomY = p_imgBGR.Height - 1;
						break;
					case 3:
						Template = Template2;
						startX = p_imgBGR.Width - mobansize1;
						startY = p_imgBGR.Height - PointSize;
						rightX = p_imgBGR.Width - 1;
						bottomY = p_imgBGR.Height - 1;
						break;
					default:
						Template = Template3;
						startX = p_imgBGR.Width - mobansize1;
						startY = 0;
						rightX = p_imgBGR.Width - 1;
						bottomY = PointSize - 1;
						break;
				}
				int Tx = 0;
				int Ty = 0;
				// pixel_8bit_list keeps each window pixel's level: 0..1 gray, or 0/1 when
				// binarised. pixel_0 and pixel_1 keep its distance from the black and white
				// levels, so the sliding match below only adds precomputed costs.
				double[] pixel_8bit_list = new double[mobansize1 * PointSize];
				double[] pixel_0 = new double[mobansize1 * PointSize];
				double[] pixel_1 = new double[mobansize1 * PointSize];
				double meanGray;
				double gray0;
				int r0, g0, b0;
				double rgbsum = 0;
				int rgbCount = 0;
				// Binary mode needs the window mean first. This pass averages gray over the whole
				// window, and the next pass marks a pixel white when it reaches mean +
				// _FPV2_PointBinaryParam/255. With a mean of 0.40 and a parameter of 25.5, the
				// cut-off is 0.50.
				if (isBinary) {
					for (Ty = startY; Ty <= bottomY; Ty++) {
						int tid = Ty * p_imgBGR.Width + startX;
						for (Tx = startX; Tx <= rightX; Tx++, tid++) {
							// Gray images keep their value in R only. Colour pixels are reduced
							// with the common 0.299/0.587/0.114 luma weights after each channel is
							// scaled to 0..1.
							if (p_imgBGR.IsGray()) {
								gray0 = Image.Byte2Int(p_imgBGR.R[tid]) / 255.0;
							} else {
								r0 = Image.Byte2Int(p_imgBGR.R[tid]);// 得到转换为无符号8位数的灰度
								g0 = Image.Byte2Int(p_imgBGR.G[tid]);// 得到转换为无符号8位数的灰度
								b0 = Image.Byte2Int(p_imgBGR.B[tid]);// 得到转换为无符号8位数的灰度
								gray0 = (r0 / 255.0) * 0.299 + (g0 / 255.0) * 0.587 + (b0 / 255.0) * 0.114;
							}
							rgbsum += gray0;
							rgbCount++;
						}
					}
					meanGray = rgbsum / rgbCount;
				} else
					meanGray = 0;
				// ID walks the window row by row across both loops, so pixel (Tx, Ty) lands at
				// (Ty-startY)*mobansize1 + (Tx-startX), the layout the match loop indexes with.
				int ID = 0;
				for (Ty = startY; Ty <= bottomY; Ty++) {
					int tid = Ty * p_imgBGR.Width + startX;
					for (Tx = startX; Tx <= rightX; Tx++, tid++, ID++) {
						if (p_imgBGR.IsGray()) {
							gray0 = Image.Byte2Int(p_imgBGR.R[tid]) / 255.0;
						} else {
							r0 = Image.Byte2Int(p_imgBGR.R[tid]);// 得到转换为无符号8位数的灰度
							g0 = Image.Byte2Int(p_imgBGR.G[tid]);// 得到转换为无符号8位数的灰度
							b0 = Image.Byte2Int(p_imgBGR.B[tid]);// 得到转换为无符号8位数的灰度
							gray0 = (r0 / 255.0) * 0.299 + (g0 / 255.0) * 0.587 + (b0 / 255.0) * 0.114;
						}
						if (isBinary) {
							if (gray0 >= meanGray + ParamsManager.get(context)._FPV2_PointBinaryParam / 255.0)
								pixel_8bit_list[ID] = 1.0;
							else
								pixel_8bit_list[ID] = 0.0;
						} else
							pixel_8bit_list[ID] = gray0;
						pixel_0[ID] = Math.abs(pixel_8bit_list[ID] - minVa);
						pixel_1[ID] = Math.abs(pixel_8bit_list[ID] - maxVa);
					}
				}
				// minn starts at Double.MAX_VALUE so the first position under the limit always
				// becomes the best; FindSP records that at least one qualified.
				double minn = Double.MAX_VALUE;
				double mismatch;
				int pX, pY;
				int mx2 = 0;
				int my2 = 0;
				boolean FindSP = false;
				// Each pixel adds between 0 and 1 when both levels lie in 0..1, so a position is
				// accepted only if its mean cost is at most one half. With Qsize 10 the limit is
				// 50.
				double maxMismatch = 0.5 * Qsize * Qsize;//点数比例控制
				//从中间往左上截取模板点进行匹配比较
				for (pY = HalfQsize; pY <= PointSize - HalfQsize; pY++) {
					for (pX = HalfQsize; pX <= mobansize1 - HalfQsize; pX++) {
						int TID = 0;// 模板内的序号
						mismatch = 0;
						for (i = 0; i < Qsize; i++) {
							// ID restarts at the window index of template row i while TID keeps
							// counting through the template, so template cell (i, j) is compared
							// with window pixel (pY-HalfQsize+i, pX-HalfQsize+j). A cell of 0 adds
							// the distance from black, and a cell of 1 adds the distance from
							// white.
							ID = (pY - HalfQsize + i) * mobansize1 + pX - HalfQsize;
							for (j = 0; j < Qsize; j++, ID++, TID++) {
								if (Template[TID] == 0)// 0是指黑点
								{
									mismatch += pixel_0[ID];
								} else {
									mismatch += pixel_1[ID];
								}
							}
						}
						// Only positions under the cost limit compete. The strict < keeps the
						// first of equal minima in top-to-bottom, left-to-right scan order.
						if (mismatch <= maxMismatch)// 记录位置
						{
							if (mismatch < minn) {
								minn = mismatch;
								mx2 = pX;
								my2 = pY;
								FindSP = true;
							}
						}
					}
				}
				// heise is the brightness gap the quadrant checks demand. In binary mode the
				// levels are only 0 or 1, so 0.99 accepts a gap only when one side is white and
				// the other black.
				double heise = ParamsManager.get(context)._BWThreshold * (maxVa - minVa);//黑白点阈值
				if (isBinary) {
					heise = 0.99;
				}
				if (FindSP == true) {
					//记录找到的四边的坐标，分别记录
					if (nTempTy == 1 || nTempTy == 4)//设定点类型不同，取点方式不同
					{
						double indA, indB, indC, indD;
						// One sample is taken from the middle of each quadrant, HalfQsize/2 pixels
						// from the centre. That division is on ints, so Math.round changes
						// nothing. indA is top-left, indB top-right, indC bottom-left and indD
						// bottom-right. With HalfQsize 5 the samples sit at mx2±2, my2±2.
						indA = pixel_8bit_list[(my2 - Math.round(HalfQsize / 2)) * mobansize1 + mx2 - Math.round(HalfQsize / 2)];
						indB = pixel_8bit_list[(my2 - Math.round(HalfQsize / 2)) * mobansize1 + mx2 + Math.round(HalfQsize / 2)];
						indC = pixel_8bit_list[(my2 + Math.round(HalfQsize / 2)) * mobansize1 + mx2 - Math.round(HalfQsize / 2)];
						indD = pixel_8bit_list[(my2 + Math.round(HalfQsize / 2)) * mobansize1 + mx2 + Math.round(HalfQsize / 2)];
						// Type 4's marks are type 1's mirrored left to right, so its quadrants are
						// swapped to meet the same checks.
						if (nTempTy == 4) {
							double swap = indA; indA = indB; indB = swap;
							swap = indC; indC = indD; indD = swap;
						}
						// For types 1 and 4, corners 1 and 3 expect the top-right and bottom-left
						// samples to be brighter than the other two, and corners 2 and 4 expect
						// the opposite. This matches the 0,1,1,0 and 1,0,0,1 patterns.
						switch (k) {
							case 1://左上
								if ((indC - indA > heise) && (indC - indD > heise) && (indB - indD > heise) && (indB - indA > heise)) {
									// The top-left window starts at the image origin, so window
									// coordinates are already image coordinates.
									p_imgBGR.Xa = mx2;
									p_imgBGR.Ya = my2;
									ParamsManager.get(context)._Find1 = true;
									Log.e(TAG, String.format("找到定位点1：Xa=%d Ya=%d", p_imgBGR.Xa, p_imgBGR.Ya));
								} else {
									// On a failed contrast check, the corner is parked at the
									// image's own corner and its found flag is cleared. The throw
									// then ends the whole search, so later corners are not
									// examined.
									p_imgBGR.Xa = 0;
									p_imgBGR.Ya = 0;
									ParamsManager.get(context)._Find1 = false;
									throw new Exception("黑点判断失败，无法找到定位点1");
								}
								break;
							case 2://左下
								if ((indA - indC > heise) && (indA - indB > heise) && (indD - indB > heise) && (indD - indC > heise)) {
									p_imgBGR.Xb = mx2;
									// Window rows become image rows by adding the window top,
									// Height-PointSize, and subtracting one. With Height 480,
									// PointSize 100 and my2 50, this gives 429.
									p_imgBGR.Yb = my2 + p_imgBGR.Height - PointSize - 1;
									ParamsManager.get(context)._Find2 = true;
									Log.e(TAG, String.format("找到定位点2：Xb=%d Yb=%d", p_imgBGR.Xb, p_imgBGR.Yb));
								} else {
									p_imgBGR.Xb = 0;
									p_imgBGR.Yb = p_imgBGR.Height - 1;
									ParamsManager.get(context)._Find2 = false;
									throw new Exception("黑点判断失败，无法找到定位点2");
								}
								break;
							case 3://右下
								if ((indC - indA > heise) && (indC - indD > heise) && (indB - indD > heise) && (indB - indA > heise)) {
									// Columns get the same shift using the window's left edge,
									// Width-mobansize1. With Width 640, mobansize1 100 and mx2 40,
									// the result is 579.
									p_imgBGR.Xc = mx2 + p_imgBGR.Width - mobansize1 - 1;
									p_imgBGR.Yc = my2 + p_imgBGR.Height - PointSize - 1;
									ParamsManager.get(context)._Find3 = true;
									Log.e(TAG, String.format("找到定位点3：Xc=%d Yc=%d", p_imgBGR.Xc, p_imgBGR.Yc));
								} else {
									p_imgBGR.Xc = p_imgBGR.Width - 1;
									p_imgBGR.Yc = p_imgBGR.Height - 1;
									ParamsManager.get(context)._Find3 = false;
									throw new Exception("黑点判断失败，无法找到定位点3");
								}
								break;
							case 4://右上
								if ((indA - indC > heise) && (indA - indB > heise) && (indD - indB > heise) && (indD - indC > heise)) {
									p_imgBGR.Xd = mx2 + p_imgBGR.Width - mobansize1 - 1;
									p_imgBGR.Yd = my2;
									ParamsManager.get(context)._Find4 = true;
									Log.e(TAG, String.format("找到定位点4：Xd=%d Yd=%d", p_imgBGR.Xd, p_imgBGR.Yd));
								} else {
									p_imgBGR.Xd = p_imgBGR.Width - 1;
									p_imgBGR.Yd = 0;
									ParamsManager.get(context)._Find4 = false;
									throw new Exception("黑点判断失败，无法找到定位点4");
								}
								break;
							default:
								break;
						}
					} else if (nTempTy == 2) {
						double indA, indB, indC, indD;
						indA = pixel_8bit_list[(my2 - Math.round(HalfQsize / 2)) * mobansize1 + mx2 - Math.round(HalfQsize / 2)];
						indB = pixel_8bit_list[(my2 - Math.round(HalfQsize / 2)) * mobansize1 + mx2 + Math.round(HalfQsize / 2)];
						indC = pixel_8bit_list[(my2 + Math.round(HalfQsize / 2)) * mobansize1 + mx2 - Math.round(HalfQsize / 2)];
						indD = pixel_8bit_list[(my2 + Math.round(HalfQsize / 2)) * mobansize1 + mx2 + Math.round(HalfQsize / 2)];
						Log.e(TAG, String.format("heise=%f", heise));
						// Type 2 patterns have a single white quadrant, so each corner requires
						// that one sample to exceed all three others by heise: indD for corner 1,
						// indB for 2, indA for 3 and indC for 4.
						switch (k) {
							case 1://左上
								if ((indD - indB > heise) && (indD - indA > heise) && (indD - indC > heise)) {
									p_imgBGR.Xa = mx2;
									p_imgBGR.Ya = my2;
									ParamsManager.get(context)._Find1 = true;
									Log.e(TAG, String.format("找到定位点1：Xa=%d Ya=%d", p_imgBGR.Xa, p_imgBGR.Ya));
								} else {
									p_imgBGR.Xa = 0;
									p_imgBGR.Ya = 0;
									ParamsManager.get(context)._Find1 = false;
									throw new Exception("黑点判断失败，无法找到定位点1");
								}
								break;
							case 2://左下
								if ((indB - indA > heise) && (indB - indC > heise) && (indB - indD > heise)) {
									p_imgBGR.Xb = mx2;
									p_imgBGR.Yb = my2 + p_imgBGR.Height - PointSize - 1;
									ParamsManager.get(context)._Find2 = true;
									Log.e(TAG, String.format("找到定位点2：Xb=%d Yb=%d", p_imgBGR.Xb, p_imgBGR.Yb));
								} else {
									p_imgBGR.Xb = 0;
									p_imgBGR.Yb = p_imgBGR.Height - 1;
									ParamsManager.get(context)._Find2 = false;
									throw new Exception("黑点判断失败，无法找到定位点2");
								}
								break;
							case 3://右下
								if ((indA - indC > heise) && (indA - indD > heise) && (indA - indB > heise)) {
									p_imgBGR.Xc = mx2 + p_imgBGR.Width - mobansize1 - 1;
									p_imgBGR.Yc = my2 + p_imgBGR.Height - PointSize - 1;
									ParamsManager.get(context)._Find3 = true;
									Log.e(TAG, String.format("找到定位点3：Xc=%d Yc=%d", p_imgBGR.Xc, p_imgBGR.Yc));
								} else {
									p_imgBGR.Xc = p_imgBGR.Width - 1;
									p_imgBGR.Yc = p_imgBGR.Height - 1;
									ParamsManager.get(context)._Find3 = false;
									throw new Exception("黑点判断失败，无法找到定位点3");
								}
								break;
							case 4://右上
								if ((indC - indD > heise) && (indC - indB > heise) && (indC - indA > heise)) {
									p_imgBGR.Xd = mx2 + p_imgBGR.Width - mobansize1 - 1;
									p_imgBGR.Yd = my2;
									ParamsManager.get(context)._Find4 = true;
									Log.e(TAG, String.format("找到定位点4：Xd=%d Yd=%d", p_imgBGR.Xd, p_imgBGR.Yd));
								} else {
									p_imgBGR.Xd = p_imgBGR.Width - 1;
									p_imgBGR.Yd = 0;
									ParamsManager.get(context)._Find4 = false;
									throw new Exception("黑点判断失败，无法找到定位点4");
								}
								break;
							default:
								break;
						}
					} else if (nTempTy == 3) {
						double indA, indB, indC, indD;
						indA = pixel_8bit_list[(my2 - Math.round(HalfQsize / 2)) * mobansize1 + mx2 - Math.round(HalfQsize / 2)];
						indB = pixel_8bit_list[(my2 - Math.round(HalfQsize / 2)) * mobansize1 + mx2 + Math.round(HalfQsize / 2)];
						indC = pixel_8bit_list[(my2 + Math.round(HalfQsize / 2)) * mobansize1 + mx2 - Math.round(HalfQsize / 2)];
						indD = pixel_8bit_list[(my2 + Math.round(HalfQsize / 2)) * mobansize1 + mx2 + Math.round(HalfQsize / 2)];
						Log.e(TAG, String.format("heise=%f", heise));
						// Type 3 patterns have a single black quadrant, so each check requires the
						// other three samples to exceed it: indD is the dark one for corner 1,
						// indB for 2, indA for 3 and indC for 4.
						switch (k) {
							case 1://左上
								if ((indB - indD > heise) && (indA - indD > heise) && (indC - indD > heise)) {
									p_imgBGR.Xa = mx2;
									p_imgBGR.Ya = my2;
									ParamsManager.get(context)._Find1 = true;
									Log.e(TAG, String.format("找到定位点1：Xa=%d Ya=%d", p_imgBGR.Xa, p_imgBGR.Ya));
								} else {
									p_imgBGR.Xa = 0;
									p_imgBGR.Ya = 0;
									ParamsManager.get(context)._Find1 = false;
									throw new Exception("黑点判断失败，无法找到定位点1");
								}
								break;
							case 2://左下
								if ((indA - indB > heise) && (indC - indB > heise) && (indD - indB > heise)) {
									p_imgBGR.Xb = mx2;
									p_imgBGR.Yb = my2 + p_imgBGR.Height - PointSize - 1;
									ParamsManager.get(context)._Find2 = true;
									Log.e(TAG, String.format("找到定位点2：Xb=%d Yb=%d", p_imgBGR.Xb, p_imgBGR.Yb));
								} else {
									p_imgBGR.Xb = 0;
									p_imgBGR.Yb = p_imgBGR.Height - 1;
									ParamsManager.get(context)._Find2 = false;
									throw new Exception("黑点判断失败，无法找到定位点2");
								}
								break;
							case 3://右下
								if ((indC - indA > heise) && (indD - indA > heise) && (indB - indA > heise)) {
									p_imgBGR.Xc = mx2 + p_imgBGR.Width - mobansize1 - 1;
									p_imgBGR.Yc = my2 + p_imgBGR.Height - PointSize - 1;
									ParamsManager.get(context)._Find3 = true;
									Log.e(TAG, String.format("找到定位点3：Xc=%d Yc=%d", p_imgBGR.Xc, p_imgBGR.Yc));
								} else {
									p_imgBGR.Xc = p_imgBGR.Width - 1;
									p_imgBGR.Yc = p_imgBGR.Height - 1;
									ParamsManager.get(context)._Find3 = false;
									throw new Exception("黑点判断失败，无法找到定位点3");
								}
								break;
							case 4://右上
								if ((indD - indC > heise) && (indB - indC > heise) && (indA - indC > heise)) {
									p_imgBGR.Xd = mx2 + p_imgBGR.Width - mobansize1 - 1;
									p_imgBGR.Yd = my2;
									ParamsManager.get(context)._Find4 = true;
									Log.e(TAG, String.format("找到定位点4：Xd=%d Yd=%d", p_imgBGR.Xd, p_imgBGR.Yd));
								} else {
									p_imgBGR.Xd = p_imgBGR.Width - 1;
									p_imgBGR.Yd = 0;
									ParamsManager.get(context)._Find4 = false;
									throw new Exception("黑点判断失败，无法找到定位点4");
								}
								break;
							default:
								break;
						}
					}
				} else {
					// No position stayed under the cost limit, so this corner counts as missing
					// and the search stops here.
					throw new Exception(String.format("无法找到定位点%d", k));
				}
			}
			//二维码识别
			if (ParamsManager.get(context)._WorkMode == 3) {
				if (ParamsManager.get(context)._FirstImage) {
					ParamsManager.get(context)._IsFind = true;
					//放大图像
					Image tmpimg1 = ResizeImage(p_imgBGR, p_imgBGR.Width * 2, p_imgBGR.Height * 2);
					//二维码解析
					String result = QRCode(tmpimg1);
					if (result == null) {
						throw new Exception("找到定位点,但未识别到二维码！");
					} else {
						ParamsManager.get(context)._BarCode = result;
					}
				}
			}
			//光斑限制
			if (ParamsManager.get(context)._LimitFacula == true) {
				// The bright-spot box spans the outermost marks: left = min(Xa, Xb), top = min(Ya,
				// Yd), right = max(Xc, Xd), bottom = max(Yb, Yc).
				ParamsManager.get(context)._IsFind = true;
				int left, top, right, bottom;
				if (p_imgBGR.Xa < p_imgBGR.Xb) {
					left = p_imgBGR.Xa;
				} else {
					left = p_imgBGR.Xb;
				}
				if (p_imgBGR.Ya < p_imgBGR.Yd) {
					top = p_imgBGR.Ya;
				} else {
					top = p_imgBGR.Yd;
				}
				if (p_imgBGR.Xc > p_imgBGR.Xd) {
					right = p_imgBGR.Xc;
				} else {
					right = p_imgBGR.Xd;
				}
				if (p_imgBGR.Yb > p_imgBGR.Yc) {
					bottom = p_imgBGR.Yb;
				} else {
					bottom = p_imgBGR.Yc;
				}
				Rect cutrect = new Rect(left, top, right, bottom);
				// Only the R channel inside the box is examined; a pixel counts as bright when it
				// is above _FaculaPixelValue.
				byte[] tmp = CutImagetoByte(p_imgBGR, cutrect);
				int count = 0;
				for (i = 0; i < tmp.length; i++) {
					if (Byte2Int(tmp[i]) > ParamsManager.get(context)._FaculaPixelValue) {//统计亮像素数量
						count++;
					}
				}
				// countr is the number of bright pixels per ten thousand of box area, with the
				// area taken as (right-left)*(bottom-top). For example, 300 bright pixels in a 400
				// by 300 box give 25.
				double countr = count * 10000.0d / (right - left) / (bottom - top);
				Log.e(TAG, String.format("光斑点数量：%d，百分比(万分之一)：%f", count, countr));
				ParamsManager.get(context)._CameraMessage = String.format("光斑点数量：%d，百分比(万分之一)：%f", count, countr);
				// Reaching _FaculaThreshold fails the call; the count text stays in _CameraMessage
				// either way.
				if (countr >= ParamsManager.get(context)._FaculaThreshold) {
					throw new Exception("拍摄图像有光斑");
				}
			}
			//垂直检测
			if (ParamsManager.get(context)._LimitVertical == true) {
				ParamsManager.get(context)._IsFind = true;
				// Each difference compares two marks that share an edge. dL1 is the x of top-left
				// minus bottom-left and dR1 is bottom-right minus top-right. dT1 is the y of
				// top-left minus top-right and dB1 is bottom-right minus bottom-left. An untilted
				// shot keeps all four near zero.
				int dL1 = p_imgBGR.Xa - p_imgBGR.Xb;//左边，如果两个定位点没有偏差，那么应该一样大
				int dB1 = p_imgBGR.Yc - p_imgBGR.Yb;
				int dR1 = p_imgBGR.Xc - p_imgBGR.Xd;
				int dT1 = p_imgBGR.Ya - p_imgBGR.Yd;
				// All six direction hints are cleared first, so none survives from an earlier
				// frame.
				ParamsManager.get(context)._LeftArrow = false;
				ParamsManager.get(context)._DownArrow = false;
				ParamsManager.get(context)._UpArrow = false;
				ParamsManager.get(context)._RightArrow = false;
				ParamsManager.get(context)._AntiClockwise = false;
				ParamsManager.get(context)._Clockwise = false;

				// Limits are compared with absolute values, and hints are set only when one is
				// exceeded; several hints may be set together before the call fails. For example,
				// Ya 20, Yd 35, Yb 400 and Yc 385 give dT1 = -15 and dB1 = -15, which sets
				// _RightArrow.
				if (Math.abs(dL1) > ParamsManager.get(context)._LimitX
						|| Math.abs(dB1) > ParamsManager.get(context)._LimitY
						|| Math.abs(dR1) > ParamsManager.get(context)._LimitX
						|| Math.abs(dT1) > ParamsManager.get(context)._LimitY) {
					// Both horizontal-edge differences negative sets _RightArrow, and both
					// positive sets _LeftArrow. Both vertical-edge differences negative sets
					// _DownArrow, and both positive sets _UpArrow.
					if (dB1 < 0 && dT1 < 0) {
						ParamsManager.get(context)._RightArrow = true;
					}
					if (dB1 > 0 && dT1 > 0) {
						ParamsManager.get(context)._LeftArrow = true;
					}
					if (dL1 < 0 && dR1 < 0) {
						ParamsManager.get(context)._DownArrow = true;
					}
					if (dL1 > 0 && dR1 > 0) {
						ParamsManager.get(context)._UpArrow = true;
					}
					// Opposite signs on the two horizontal-edge differences, or on the two
					// vertical-edge differences, are read as rotation rather than shift.
					if ((dB1 > 0 && dT1 < 0)
							|| (dL1 > 0 && dR1 < 0)) {
						ParamsManager.get(context)._Clockwise = true;
					}
					if ((dB1 < 0 && dT1 > 0)
							|| (dL1 < 0 && dR1 > 0)) {
						ParamsManager.get(context)._AntiClockwise = true;
					}
					throw new Exception("拍摄有倾角，未严格正拍");
				}
			}
			t = System.currentTimeMillis() - t;
			Log.e(TAG, String.format("定位程序（模板匹配）结束，耗时%dms", t));
			// Asks the runtime to reclaim the per-corner arrays; it is only a request.
			System.gc();
			return true;
		} catch (Exception e) {
			t = System.currentTimeMillis() - t;
			Log.e(TAG, String.format("定位程序（模板匹配）结束，发生错误，耗时%dms", t));
			errorMsg = "寻找定位点时发生错误！" + e.getMessage();
			System.gc();
			return false;
		}
	}

    /**
     * 功    能：定位点查找（模板匹配），在图像的四个角上分别用定位点模板寻找定位点
     * 注意事项：只有灰度图像会被取样，非灰度图像的搜索区域保持为0
     * @param image 输入图像
     * @param flag 1、3=整张模板缩放后匹配，定位点1确定的放缩比例由其余定位点沿用；2=模板裁剪后按放缩比例区间搜索
     * @param p_times 放缩比例的取值次数
     * @param p 放缩比例的起始值
     * @param interval_p 放缩比例的公差
     * @param is_binary 是否对图像和模板做二值化处理
     * @return 定位是否成功
     */
    public boolean FindPoints(Image image,int flag,int p_times, double p, double interval_p, Boolean is_binary)//寻找定位点
    {
        // A null image fails immediately, before any template file is read.
        if(image == null) {
            errorMsg = "传入的图像数据对象为空";
            return false;
        }

        // The four template images are loaded before timing starts. Each file name is joined to a
        // fixed directory prefix, and an empty or missing name aborts with false.
        ArrayList<Image> image_map = new ArrayList<>();//定位点模板图像（4个）
        //读取定位图片
        for (int i=0; i<4; i++) {
            String fix_image_fname = ParamsManager.get(context)._FindPointsImageAddress[i];//图像名字
            if(fix_image_fname.equalsIgnoreCase("") || !ParamsManager.get(context).checkFile(fix_image_fname))//不存在文件
            {
                errorMsg = "不存在图片";
                Log.e(TAG, "不存在图片");
                return false;
            }

            Image fix_image = new Image();
            fix_image.LoadJpeg("/sdcard/Watermark/Image/" + fix_image_fname);//加载图像
            image_map.add(fix_image);
        }

        /////////////////////////////////////////////////////////////////////////////////
        errorMsg = "";
        Log.e(TAG, "定位程序（模板匹配）开始");
        Log.e(TAG, String.format("图像尺寸 w=%d h=%d 灰度=%b",image.Width,image.Height,image.IsGray()));

        /////////////////////////////////////////////////////////////////////////////////
        long startDate = System.currentTimeMillis();//开始计时
        try {
            //放缩比例归一化系数
            double scale_ratio_p2  = image.Width * 1.0 / ParamsManager.get(context)._FPV2_FixWidth;

            //模板图像尺寸（模板为正方形，宽高均取高度）
            int image_source_w = image_map.get(0).Height;
            int image_source_h = image_map.get(0).Height;
            // These offsets place the mode-2 crops. Each corner keeps the block of its template
            // that faces the image centre: bottom-right for corner 1, top-right for 2, top-left
            // for 3 and bottom-left for 4. With a side of 100 and a cut width of 40 the offset is
            // 60, so a right-hand crop spans columns 60..99.
            int image_source_w43 = image_source_w - ParamsManager.get(context)._FPV2_CutWidth2nd;
            int image_source_h43 = image_source_h - ParamsManager.get(context)._FPV2_CutHeight2nd;

            //图像每个角上搜索区域的边长
            int point_size;
            // Modes 1 and 3 take the window side from the preview point size. Other modes use a
            // fraction of half the shorter image side, falling back to 0.4 when _FPV2_Msize is NaN
            // or not positive. A 1280 by 960 image with ratio 0.4 gives 192.
            if(flag == 1 || flag == 3) {
                point_size = ScaleConvert.get(context).getPointSizeInPreview();
            }
            else {
                double m_ratio = ParamsManager.get(context)._FPV2_Msize;
                if(Double.isNaN(m_ratio) || m_ratio <= 0.0)
                    m_ratio = 0.4;
                point_size = (int) (Math.min(image.Height, image.Width) * 1.0 / 2.0 * m_ratio);
            }

            ParamsManager.get(context)._IsFind = false;
            // These three live outside the corner loop so that, in modes 1 and 3, the ratio chosen
            // at corner 1 carries over to the other corners. min is reset for each corner, so mode
            // 2 refreshes them at every corner that produces a match.
            double best_scale_ratio = 0;
            int best_p = 0;
            int best_msize = 0;

            //开始遍历
            for (int i = 1; i <= 4; i++) {//分别于四个定位点处匹配

                //搜索区域：1=左上，2=左下，3=右下，4=右上
                int start_read_h;
                int end_read_h;
                int start_read_w;
                int end_read_w;
                // Each window is point_size square with inclusive bounds at its corner, in the
                // same corner order as the other overload.
                if (i == 1)
                {
                    start_read_h = 0;
                    end_read_h = point_size - 1;
                    start_read_w = 0;
                    end_read_w = point_size - 1;
                }
                else if (i == 2)
                {
                    start_read_h = image.Height - point_size;
                    end_read_h = image.Height - 1;
                    start_read_w = 0;
                    end_read_w = point_size - 1;
                }
                else if (i == 3)
                {
                    start_read_h = image.Height - point_size;
                    end_read_h = image.Height - 1;
                    start_read_w = image.Width - point_size;
                    end_read_w = image.Width - 1;
                }
                else if (i == 4)
                {
                    start_read_h = 0;
                    end_read_h = point_size - 1;
                    start_read_w = image.Width - point_size;
                    end_read_w = image.Width - 1;
                }
                else
                {
                    start_read_h = 0;
                    end_read_h = 0;
                    start_read_w = 0;
                    end_read_w = 0;
                }

                // Window pixels in row-major order with row length point_size, the stride the
                // match loop uses when it reads them.
                double image_source[] = new double [point_size * point_size];//1 基准数组

                //从目标原图取搜索区域的数据
                if(image.IsGray()) {
                    // Binary window pixels become 255 or 0 using mean + _FPV2_PointBinaryParam in
                    // 0..255 units. The binarised template uses the same scale, so squared
                    // differences stay comparable.
                    if (is_binary)//需要二值化操作
                    {
                        //取全部像素平均值
                        int counted = 0;
                        double countSum = 0;
                        for(int h=start_read_h; h<=end_read_h; h++)
                            for(int w=start_read_w; w<=end_read_w; w++) {
                                countSum += Image.Byte2Int(image.R[image.Width * h + w]);
                                counted++;
                            }
                        double mean1 = countSum / counted;
                        int imag_h = 0;
                        for(int h=start_read_h; h<=end_read_h; h++)
                            for(int w=start_read_w; w<=end_read_w; w++)
                            {
                                if (Image.Byte2Int(image.R[image.Width * h + w]) > mean1 + ParamsManager.get(context)._FPV2_PointBinaryParam) {
                                    image_source[imag_h++] = 255;
                                } else {
                                    image_source[imag_h++] = 0;
                                }
                            }
                    }
                    else
                    {
                        //原图像素拷贝
                        int imag_h = 0;
                        for(int h=start_read_h; h<=end_read_h; h++)
                            for(int w=start_read_w; w<=end_read_w; w++)
                                image_source[imag_h++] = Image.Byte2Int(image.R[image.Width * h + w]);
                    }
                }

                double scale_ratio = 0;
                // In modes 1 and 3, corners 2 to 4 reuse corner 1's ratio. Setting the parameter
                // p_times to 1 makes their scale loop run only once.
                if((flag == 1 || flag == 3) && i != 1) {
                    //沿用定位点1的最佳放缩比例，只匹配一次
                    scale_ratio = best_scale_ratio;
                    p_times = 1;
                }

                double min = Double.MAX_VALUE;   //假定起初以最大的差异作为标准
                int foundI = -1;//找到定位点的行
                int foundJ = -1;//找到定位点的列
                boolean is_find = false;//找到标志

                for(int p2 = 0; p2 < p_times; p2++) //计算全部放缩
                {
                    // In modes 1 and 3, corner 1 tries p, p+interval_p and so on, scaled by
                    // scale_ratio_p2. Mode 2 tries the same series unscaled at every corner. For
                    // example, p 0.8, interval 0.1 and p_times 5 give 0.8 to 1.2.
                    if((flag == 1 || flag == 3) && i == 1)//先在缩放图片中寻找定位点
                        scale_ratio = (p + p2 * interval_p) * scale_ratio_p2;//缩放比例归一化
                    if(flag == 2)//直接通过搜索寻找定位点
                        scale_ratio = p + p2 * interval_p;

                    // The template side is the crop height (mode 2) or the full template height
                    // (modes 1 and 3) times the ratio, truncated. A 100-pixel template at ratio
                    // 1.25 becomes 125.
                    int image_h;//模板边长
                    if(flag != 1 && flag != 3)
                        image_h = (int) (ParamsManager.get(context)._FPV2_CutHeight2nd * scale_ratio);
                    else
                        image_h = (int) (image_source_h * scale_ratio);

                    //模板的量化矩阵
                    int template_size = image_h * image_h;
                    double[] q_unit = new double[template_size];
                    Image template;
                    if (i == 1) {
                        if(flag != 1 && flag != 3)
                            template = ResizeImage(CutImage(image_map.get(0), new Rect(image_source_w43, image_source_h43, image_source_w - 1, image_source_h - 1)), image_h, image_h);
                        else
                            template = ResizeImage(image_map.get(0), image_h, image_h);
                    }
                    else if (i == 2) {
                        if(flag != 1 && flag != 3)
                            template = ResizeImage(CutImage(image_map.get(1), new Rect(image_source_w43, 0, image_source_w - 1, image_source_h - image_source_h43 - 1)), image_h, image_h);
                        else
                            template = ResizeImage(image_map.get(1), image_h, image_h);
                    }
                    else if (i == 3) {
                        if(flag != 1 && flag != 3)
                            template = ResizeImage(CutImage(image_map.get(2), new Rect(0, 0, image_source_w - image_source_w43 - 1, image_source_h - image_source_h43 - 1)), image_h, image_h);
                        else
                            template = ResizeImage(image_map.get(2), image_h, image_h);
                    }
                    else if (i == 4) {
                        if(flag != 1 && flag != 3)
                            template = ResizeImage(CutImage(image_map.get(3), new Rect(0, image_source_h43, image_source_w - image_source_w43 - 1, image_source_h - 1)), image_h, image_h);
                        else
                            template = ResizeImage(image_map.get(3), image_h, image_h);
                    }
                    else {
                        template = null;
                    }

                    // Only R of the resized template is read. It has exactly image_h*image_h
                    // pixels, which matches template_size.
                    if (!is_binary)
                    {
                        for(int k = 0; k < template_size; k++)
                            q_unit[k] = Image.Byte2Int(template.R[k]);
                    }
                    else
                    {
                        //模板二值化，门限为模板像素平均值
                        double countSum = 0;
                        for(int k = 0; k < template_size; k++)
                            countSum += Image.Byte2Int(template.R[k]);
                        double mean2 = countSum / template_size;
                        for(int k = 0; k < template_size; k++) {
                            if (Image.Byte2Int(template.R[k]) > ParamsManager.get(context)._FPV2_PointBinaryParam + mean2) {
                                q_unit[k] = 255;
                            } else {
                                q_unit[k] = 0;
                            }
                        }
                    }

                    //在搜索区域内逐点移动模板，取均方差最小的位置
                    double min_tmp = Double.MAX_VALUE;
                    // Every position where the template fits wholly inside the window is tried. If
                    // the template is wider than the window, search_end is negative, nothing runs,
                    // and that scale contributes no candidate.
                    int search_end = point_size - image_h;
                    for(int i2 = 0; i2 <= search_end; i2++) //纵向
                    {
                        for(int j2 = 0; j2 <= search_end; j2++) //横向
                        {
                            double match_distance_r = 0; //量化值
                            int k = 0;
                            for(int r = 0; r < image_h; r++){
                                for(int c = 0; c < image_h; c++){
                                    // The score is the mean squared gray difference over all k =
                                    // image_h² pixels, so templates of different scales compete on
                                    // the same per-pixel measure.
                                    double out = image_source[(i2 + r) * point_size + (j2 + c)] - q_unit[k];
                                    match_distance_r += out * out;
                                    k++;
                                }
                            }
                            match_distance_r /= k;//均值

                            // min_tmp is this scale's best and feeds only the log line. min,
                            // foundI, foundJ and the best_ values track the best over all scales
                            // of this corner, and ties keep the earlier one.
                            if(match_distance_r < min_tmp)
                                min_tmp = match_distance_r;
                            if(match_distance_r < min){//量化方差值越小越好
                                foundI = i2;
                                foundJ = j2;
                                best_msize = image_h;
                                min = match_distance_r;
                                best_p = p2;
                                best_scale_ratio = scale_ratio;
                                is_find = true;
                            }
                        }
                    }

                    String testResult = String.format("定点%d的缩放p结果：Time%d,flag%d,foundI%d,foundJ%d,minTmp=%.7f,p=%d,scale_ratio=%.3f,H20=%d,msize=%d",
                            i,flag,i,foundI,foundJ,min_tmp,p2,scale_ratio,point_size,image_h);
                    Log.e(TAG, testResult);
                    // In test status each per-scale line is also appended to result.txt through
                    // ParamsManager.
                    if (ParamsManager.get(context)._TestStatus) {
                        ParamsManager.get(context).SaveTXT(testResult,"result.txt",true);
                    }
                }

                //黑点判断，并把定位点坐标换算到整张图像中
                double threshold = ParamsManager.get(context)._BWThreshold * 255.0 * 255.0;
                // Eight values, one (x, y) pair per corner in template pixels. In modes 2 and 3
                // they are scaled by the chosen ratio and added to the match position.
                int[] points_xy = ParamsManager.get(context)._Points_Image_XY;
                // is_find stays false only when no scale produced any position, for example when
                // every template was larger than the window.
                if (!is_find)
                    throw new Exception(String.format("无法找到定位点%d", i));

                // Corner 1's window starts at the origin, so foundJ and foundI are already image
                // coordinates.
                if (i == 1) {
                    if(!(min < threshold)) {
                        image.Xa = 0;
                        image.Ya = 0;
                        ParamsManager.get(context)._Find1 = false;
                        throw new Exception("黑点判断失败，无法找到定位点1");
                    }
                    // Mode 1 reports the match's top-left. Mode 2 subtracts the crop origin from
                    // the configured point before scaling, and mode 3 scales the point unchanged.
                    // With points_xy[0] 80, crop offset 60, ratio 1.0 and foundJ 12, mode 2 gives
                    // Xa 32.
                    if (flag == 1) {
                        image.Xa = foundJ;
                        image.Ya = foundI;
                    }
                    else if (flag == 2) {
                        image.Xa = (int) ((points_xy[0] - image_source_w43) * best_scale_ratio) + foundJ;
                        image.Ya = (int) ((points_xy[1] - image_source_h43) * best_scale_ratio) + foundI;
                    }
                    else if (flag == 3) {
                        image.Xa = (int) (points_xy[0] * best_scale_ratio) + foundJ;
                        image.Ya = (int) (points_xy[1] * best_scale_ratio) + foundI;
                    }
                    String pointResult = String.format("定位点1:Time%d,foundJ=%d,foundI=%d,best_msize=%d,best_scale_ratio=%.3f,X=%d,Y=%d",
                            flag,foundJ,foundI,best_msize,best_scale_ratio,image.Xa,image.Ya);
                    Log.e(TAG,pointResult);
                    if(ParamsManager.get(context)._TestStatus) ParamsManager.get(context).SaveTXT(pointResult,"result.txt",true);
                    ParamsManager.get(context)._Find1 = true;
                }
                else if (i == 2) {
                    if(!(min < threshold)) {
                        image.Xb = 0;
                        image.Yb = image.Height - 1;
                        ParamsManager.get(context)._Find2 = false;
                        throw new Exception("黑点判断失败，无法找到定位点2");
                    }
                    // Mode 1 places the bottom-left mark one row below the matched template, at
                    // the window top (Height-point_size) plus foundI plus the template side. Modes
                    // 2 and 3 add the scaled configured y instead. There is no crop offset in y
                    // because this corner's crop starts at row 0.
                    if (flag == 1) {
                        image.Xb = foundJ;
                        image.Yb = foundI + image.Height - point_size + best_msize;
                    }
                    else if (flag == 2) {
                        image.Xb = (int) ((points_xy[2] - image_source_w43) * best_scale_ratio) + foundJ;
                        image.Yb = foundI + image.Height - point_size + (int) (points_xy[3] * best_scale_ratio);
                    }
                    else if (flag == 3) {
                        image.Xb = (int) (points_xy[2] * best_scale_ratio) + foundJ;
                        image.Yb = foundI + image.Height - point_size + (int) (points_xy[3] * best_scale_ratio);
                    }
                    String pointResult = String.format("定位点2:Time%d,foundJ=%d,foundI=%d,best_msize=%d,best_scale_ratio=%.3f,X=%d,Y=%d",
                            flag,foundJ,foundI,best_msize,best_scale_ratio,image.Xb,image.Yb);
                    Log.e(TAG,pointResult);
                    if(ParamsManager.get(context)._TestStatus) ParamsManager.get(context).SaveTXT(pointResult,"result.txt",true);
                    ParamsManager.get(context)._Find2 = true;
                }
                else if (i == 3) {
                    if(!(min < threshold)) {
                        image.Xc = image.Width - 1;
                        image.Yc = image.Height - 1;
                        ParamsManager.get(context)._Find3 = false;
                        throw new Exception("黑点判断失败，无法找到定位点3");
                    }
                    // Mode 1 adds both offsets, giving the point just past the template's
                    // bottom-right. Modes 2 and 3 share one formula because this corner's crop
                    // starts at (0, 0).
                    if (flag == 1) {
                        image.Xc = foundJ + image.Width - point_size + best_msize;
                        image.Yc = foundI + image.Height - point_size + best_msize;
                    }
                    else if (flag == 2 || flag == 3) {
                        image.Xc = foundJ + image.Width - point_size + (int) (points_xy[4] * best_scale_ratio);
                        image.Yc = foundI + image.Height - point_size + (int) (points_xy[5] * best_scale_ratio);
                    }
                    String pointResult = String.format("定位点3:Time%d,foundJ=%d,foundI=%d,best_msize=%d,best_scale_ratio=%.3f,X=%d,Y=%d",
                            flag,foundJ,foundI,best_msize,best_scale_ratio,image.Xc,image.Yc);
                    Log.e(TAG,pointResult);
                    if(ParamsManager.get(context)._TestStatus) ParamsManager.get(context).SaveTXT(pointResult,"result.txt",true);
                    ParamsManager.get(context)._Find3 = true;
                }
                else if (i == 4) {
                    if(!(min < threshold)) {
                        image.Xd = image.Width - 1;
                        image.Yd = 0;
                        ParamsManager.get(context)._Find4 = false;
                        throw new Exception("黑点判断失败，无法找到定位点4");
                    }
                    // Mode 1 puts the top-right mark one column past the template's right edge. In
                    // mode 2 this corner's crop starts at row h43, so that offset is removed from
                    // y before scaling.
                    if (flag == 1) {
                        image.Xd = foundJ + image.Width - point_size + best_msize;
                        image.Yd = foundI;
                    }
                    else if (flag == 2) {
                        image.Xd = foundJ + image.Width - point_size + (int) (points_xy[6] * best_scale_ratio);
                        image.Yd = (int) ((points_xy[7] - image_source_h43) * best_scale_ratio) + foundI;
                    }
                    else if (flag == 3) {
                        image.Xd = foundJ + image.Width - point_size + (int) (points_xy[6] * best_scale_ratio);
                        image.Yd = (int) (points_xy[7] * best_scale_ratio) + foundI;
                    }
                    String pointResult = String.format("定位点4:Time%d,foundJ=%d,foundI=%d,best_msize=%d,best_scale_ratio=%.3f,X=%d,Y=%d",
                            flag,foundJ,foundI,best_msize,best_scale_ratio,image.Xd,image.Yd);
                    Log.e(TAG,pointResult);
                    if(ParamsManager.get(context)._TestStatus) ParamsManager.get(context).SaveTXT(pointResult,"result.txt",true);
                    ParamsManager.get(context)._Find4 = true;
                }

                String testResult = String.format("++++++++++++++++++Time%d,flag%d,best_scale_ratio=%.3f,(start_p + best_p * interval_p)=%.2f,best_p=%d,best_msize=%d,min=%f\n",
                        flag,i,best_scale_ratio,p + best_p * interval_p,best_p,best_msize,min);
                Log.e(TAG,testResult);
                if(ParamsManager.get(context)._TestStatus) ParamsManager.get(context).SaveTXT(testResult,"result.txt",true);
            }
            long endDate = System.currentTimeMillis();//结束计时

            Log.e(TAG,String.format("定位程序（模板匹配）结束，耗时%dms",(endDate-startDate)));
            System.gc();
            return true;

        }catch (Exception ex){
            long endDate = System.currentTimeMillis();//结束计时
            Log.e(TAG,String.format("定位程序（模板匹配）结束，发生错误，耗时%dms",(endDate-startDate)));
            // Any throw ends the search and the method falls through to return false; in test
            // status the message is also appended to result.txt.
            errorMsg = "寻找定位点时发生错误！" + ex.getMessage();
            if(ParamsManager.get(context)._TestStatus) ParamsManager.get(context).SaveTXT(errorMsg,"result.txt",true);
        }
        System.gc();
        return false;
    }

    /**
     * Sorts arr ascending in place and returns the same array. Each pass scans from the end toward
     * i+1 for a strictly smaller value and swaps it into slot i. [3, 1, 2] becomes [1, 3, 2] after
     * the first pass and [1, 2, 3] after the second. Equal values can change their relative order.
     */
    private double[] selectSort(double[] arr) {
        int N = arr.length;
        for (int i = 0; i < N; i++) {
            int min = i;//声明一个变量，作为最小元素的索引（默认为i）
            for (int j = N - 1; j > i; j--) {
                if (arr[j] < arr[min]) {
                    //由于j记录着最小值，因此 将j赋值给min，交换索引数据
                    min = j;
                }
            }
            //将最小元素的索引和无序元素最前面的索引进行交换
            double t = arr[i];
            arr[i] = arr[min];
            arr[min] = t;
        }
        return arr;
    }

    // 计算灰度值超过 255*bound 的像素比例
    // bound: 0~1
    public double PercentBW(Image image, double bound) {
        if (image == null) {
            errorMsg="传入的图像数据对象为空";
            return 0;
        }
        errorMsg="";

        int w = image.Width;
        int h = image.Height;
        Log.e(TAG, String.format("图像尺寸 w=%d h=%d 灰度=%b",
                image.Width, image.Height, image.IsGray()));
        try {
            int i, j;
            int num_bw = 0;
            if (image.IsGray()) {
                for (i = 0; i < h; i++) {
                    for (j = 0; j < w; j++) {
                        if (Image.Byte2Int(image.R[i * w + j]) > 255 * bound) {
                            num_bw = num_bw + 1;
                        }
                    }
                }
            } else {
            }
            return (double) num_bw / (w * h);
        } catch (Exception e) {
            errorMsg+=e.getMessage();
            return 0;
        }
    }

    // 图像校正
    // 按四个角点 (Xa,Ya)、(Xb,Yb)、(Xc,Yc)、(Xd,Yd) 把图像透视校正为 (ww*2)x(hh*2) 的网格，再缩小为1/2
    public Image ImageCorrect(Image image, int ww, int hh) {
        errorMsg="";

        try {
            Log.e(TAG, "图像校正开始");
            Log.e(TAG, String.format("图像尺寸 w=%d h=%d 灰度=%b 目标尺寸 w=%d h=%d", image.Width, image.Height, image.IsGray(), ww, hh));
            long time1 = System.currentTimeMillis();
            int x1, y1, x4, y4, x3, y3, x2, y2;
            int i, j;
            // The grid is twice the requested size, and the result is then halved.
            int w = ww * 2;
            int h = hh * 2;
            Image imageOut = new Image();
            if (!imageOut.Allocate(w, h)) {
                throw new Exception("内存空间不足！");
            }
            // The gray flag is copied so the gray branch below can write one value into all three
            // channels.
            if (image.IsGray()) {
                imageOut.SetAsGray();
            }
            x1 = image.Xa;
            x2 = image.Xb;
            x3 = image.Xc;
            x4 = image.Xd;
            y1 = image.Ya;
            y2 = image.Yb;
            y3 = image.Yc;
            y4 = image.Yd;
            // 四条边的斜率
            double n1 = ((double) (y1 - y2) * 1 / (x1 - x2));
            double n2 = ((double) (y4 - y3) * 1 / (x4 - x3));
            double n3 = ((double) (y1 - y4) * 1 / (x1 - x4));
            double n4 = ((double) (y2 - y3) * 1 / (x2 - x3));
            // 各条边上网格点分布的透视比例系数
            double kLeft = ((y1 - y3) / n2 + x3 - x1) / ((y2 - y3) / n2 + x3 - x2);
            double kUp = ((x2 - x4) * n3 + y4 - y2) / (n3 * (x3 - x4) + y4 - y3);
            double kRight = ((y4 - y2) / n1 + x2 - x4) / ((y3 - y2) / n1 + x2 - x3);
            double kDown = ((x1 - x3) * n4 + y3 - y1) / (n4 * (x4 - x3) + y3 - y4);
            double[] lefx = new double[h], rigx = new double[h];
            double[] lefy = new double[h], rigy = new double[h];
            double b1p, x2p, y2p, n1p, n2p;
            // The end points of the four point lists are the marks themselves; only the inner
            // entries are interpolated.
            lefx[0] = x1;
            lefy[0] = y1;
            rigx[0] = x4;
            rigy[0] = y4;
            lefx[h - 1] = x2;
            lefy[h - 1] = y2;
            rigx[h - 1] = x3;
            rigy[h - 1] = y3;
            // _DebugStr only grows, so each call appends these progress lines to what earlier
            // calls left.
            ParamsManager.get(context)._DebugStr += "计算左右两条边上的网格点\n";
            // Point i divides A–B according to p = (h-i-1)/(kLeft*i). With kLeft 1 this is linear:
            // h 5 and i 1 give p 3, so the point is (3*A + B)/4, a quarter of the way. kLeft 2
            // gives p 1.5, moving the point to 40 percent. The D–C edge works the same way with
            // kRight.
            for (i = 1; i < h - 1; i++) {
                double p = 1.0 * (h - i - 1) / (kLeft * i);
                double q = 1.0 * (h - i - 1) / (i * kRight);
                lefx[i] = (x1 * p + x2) / (p + 1.0);
                lefy[i] = (y2 + y1 * p) / (p + 1.0);
                rigx[i] = (x3 + x4 * q) / (q + 1.0);
                rigy[i] = (y3 + y4 * q) / (q + 1.0);
                String.format("n1=%.2f,n3=%.2f,x2=%d,y2=%d,x3=%d,y3=%d\n", p, q, x2, y2, x3, y3);
            }
            // upx/upy run from B to C and dox/doy from A to D. Column j therefore links a point on
            // the A–D side to the matching point on the B–C side, and the output's corners are A
            // top-left, D top-right, B bottom-left and C bottom-right.
            double[] upx = new double[w], upy = new double[w];
            double[] dox = new double[w], doy = new double[w];
            upx[0] = x2;
            upy[0] = y2;
            dox[0] = x1;
            doy[0] = y1;
            upx[w - 1] = x3;
            upy[w - 1] = y3;
            dox[w - 1] = x4;
            doy[w - 1] = y4;
            ParamsManager.get(context)._DebugStr += "计算上下两条边上的网格点\n";
            for (j = 1; j < w - 1; j++) {
                double p = 1.0 * (w - j - 1) / (kUp * j);
                double q = 1.0 * (w - j - 1) / (j * kDown);
                upx[j] = (x3 + x2 * p) / (p + 1.0);
                upy[j] = (y3 + y2 * p) / (p + 1.0);
                dox[j] = (x1 * q + x4) / (q + 1.0);
                doy[j] = (y4 + y1 * q) / (q + 1.0);
                String.format("n2=%.2f,n4=%.2f,x3=%d,y3=%d,x4=%d,y4=%d\n", p, q, x3, y3, x4, y4);
            }
            ParamsManager.get(context)._DebugStr += "计算所有的网格点\n";
            byte[] data2 = null;
            byte data1 = 0;
            int index1 = 0;
            if (image.IsGray()) {
                for (j = 0; j < h; j++) {
                    // 当前行的直线 y = n1p * x - b1p
                    n1p = (lefy[j] - rigy[j]) / (lefx[j] - rigx[j]);
                    b1p = rigx[j] * n1p - rigy[j];
                    for (i = 0; i < w; i++) {
                        // A column within 0.0001 of vertical has no usable slope, so its x is
                        // taken directly and y is read from the row line.
                        if (Math.abs(dox[i] - upx[i]) < 0.0001) {
                            x2p = dox[i];
                            y2p = n1p * x2p - b1p;
                        } else {
                            n2p = (doy[i] - upy[i]) / (dox[i] - upx[i]);
                            // Solves n1p*x - b1p = upy + n2p*(x - upx) for x.
                            x2p = (upy[i] + b1p - upx[i] * n2p) / (n1p - n2p);
                            y2p = n1p * x2p - b1p;
                        }
                        // Bilinear sample of the source at the crossing. Output is written row by
                        // row, so index1 runs from 0 to w*h-1.
                        data1 = Interp2(image.R, image.Width, image.Height, x2p, y2p);
                        imageOut.R[index1] = data1;
                        imageOut.G[index1] = data1;
                        imageOut.B[index1] = data1;
                        index1++;
                    }
                }
            } else {
                for (j = 0; j < h; j++) {
                    // 当前行的直线 y = n1p * x - b1p
                    n1p = (lefy[j] - rigy[j]) / (lefx[j] - rigx[j]);
                    b1p = rigx[j] * n1p - rigy[j];
                    for (i = 0; i < w; i++) {
                        if (Math.abs(dox[i] - upx[i]) < 0.0001) {
                            x2p = dox[i];
                            y2p = n1p * x2p - b1p;
                        } else {
                            n2p = (doy[i] - upy[i]) / (dox[i] - upx[i]);
                            x2p = (upy[i] + b1p - upx[i] * n2p) / (n1p - n2p);
                            y2p = n1p * x2p - b1p;
                        }
                        data2 = Interp2(image.R, image.G, image.B,
                                image.Width, image.Height, x2p, y2p);
                        imageOut.R[index1] = data2[0];
                        imageOut.G[index1] = data2[1];
                        imageOut.B[index1] = data2[2];
                        index1++;
                    }
                }
            }
            ParamsManager.get(context)._DebugStr += "计算所有的网格点结束\n";
            ParamsManager.get(context)._DebugStr += "图像缩放\n";
            // ImageZoomOut2X averages the doubled grid with 1,3,3,1 weights in each direction, so
            // ww 500 means a 1000-column grid and a 500-column result. The grid image is then
            // passed to Delete.
            Image image2 = ImageZoomOut2X(imageOut);
            imageOut.Delete();

            long time2 = System.currentTimeMillis();
            Log.e(TAG, String.format("图像校正结束，耗时%dms", time2 - time1));
            System.gc();
            return image2;
        } catch (Exception e) {
            // A null image also throws inside the try and ends here. Unlike most methods, this one
            // appends to errorMsg rather than replacing it.
            e.printStackTrace();
            System.gc();
            errorMsg+="校正图像时发生错误！"+e.getMessage();
            return null;
        }
    }


    /**
     * Decodes a QR code with ZXing: the bitmap is binarised by HybridBinarizer and read by
     * QRCodeReader with a UTF-8 character-set hint. It returns the text, or null when no code is
     * found or its checksum or format check fails. Other runtime exceptions are not caught here
     * and reach the caller, and errorMsg is left unchanged.
     */
    public String QRCode(Image image) {
        Bitmap bitmap = image.CreateBitmap();
        Hashtable hints = new Hashtable();
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8"); //设置二维码内容的编码

        RGBLuminanceSource source = new RGBLuminanceSource(bitmap);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
        QRCodeReader reader = new QRCodeReader();
        try {
            Result result = reader.decode(binaryBitmap, hints);
            Log.e(TAG, "二维码识别结果为:" + result.getText());
            return result.getText();
        } catch (NotFoundException e) {
            e.printStackTrace();
            Log.e(TAG,"未识别出二维码错误");
            return null;
        } catch (ChecksumException e) {
            e.printStackTrace();
            Log.e(TAG,"二维码识别check错误");
            return null;
        } catch (FormatException e) {
            e.printStackTrace();
            Log.e(TAG,"二维码识别格式错误");
            return null;
        }
    }

    //图像校正
    public Image ImageCorrect_Radian(Image image, int Width, int Height) {

        // Builds the same edge-point grid as ImageCorrect but samples directly at Width by Height,
        // with no doubled grid and no halving. C/D hold the A–B edge, E/F the D–C edge, G/H the
        // B–C edge and I/J the A–D edge.
        errorMsg = "";

        Image image0 = null;
        try {

            Log.e(TAG, "图像校正开始");
            Log.e(TAG, String.format("图像尺寸 w=%d h=%d 灰度=%b 目标尺寸 w=%d h=%d", image.Width, image.Height, image.IsGray(), Width, Height));

            long lTime1 = System.currentTimeMillis();

            image0 = new Image();
            // A failed allocation throws, so the method returns null with the memory message.
            if (!image0.Allocate(Width, Height)) {
                throw new Exception("内存空间不足！");
            }
            if (image.IsGray()) {
                image0.SetAsGray();
            }

            int Xa = image.Xa, Xb = image.Xb, Xc = image.Xc, Xd = image.Xd,
                    Ya = image.Ya, Yb = image.Yb, Yc = image.Yc, Yd = image.Yd;

            // a1 is the slope of A–B, a2 of B–C, a3 of D–C and a4 of A–D, each computed with
            // double division.
            double a1 = 1.0 * (Ya - Yb) / (Xa - Xb), a2 = 1.0 * (Yb - Yc) / (Xb - Xc), a3 = 1.0 * (Yd - Yc) / (Xd - Xc),
                    a4 = 1.0 * (Ya - Yd) / (Xa - Xd);
            // 四条边上等分点的透视比例
            double Xf1 = ((Ya - Yc) / a3 + Xc - Xa) / ((Yb - Yc) / a3 + Xc - Xb);
            double Xf2 = ((Yd - Yb) / a1 + Xb - Xd) / ((Yc - Yb) / a1 + Xb - Xc);
            double Xf3 = ((Xb - Xd) * a4 + Yd - Yb) / ((Xc - Xd) * a4 + Yd - Yc);
            double Xf4 = ((Xa - Xc) * a2 + Yc - Ya) / (a2 * (Xd - Xc) + Yc - Yd);

            double C[] = new double[Height], D[] = new double[Height], E[] = new double[Height], F[] = new double[Height];
            C[0] = Xa;
            D[0] = Ya;
            E[0] = Xd;
            F[0] = Yd;
            C[Height - 1] = Xb;
            D[Height - 1] = Yb;
            E[Height - 1] = Xc;
            F[Height - 1] = Yc;
            // With Xf1 1 and Height 5, m 2 gives s1 1, so row 2 starts midway between A and B.
            for (int m = 1; m < Height - 1; m++) {
                double s1 = (Height - m - 1) / (Xf1 * m);
                double s2 = (Height - m - 1) / (m * Xf2);
                C[m] = (Xa * s1 + Xb) / (s1 + 1.0);
                D[m] = (Yb + s1 * Ya) / (s1 + 1.0);
                E[m] = (Xc + Xd * s2) / (s2 + 1.0);
                F[m] = (Yc + s2 * Yd) / (s2 + 1.0);
            }

            double G[] = new double[Width], H[] = new double[Width], I[] = new double[Width], J[] = new double[Width];
            G[0] = Xb;
            H[0] = Yb;
            I[0] = Xa;
            J[0] = Ya;
            G[Width - 1] = Xc;
            H[Width - 1] = Yc;
            I[Width - 1] = Xd;
            J[Width - 1] = Yd;
            for (int k = 1; k < Width - 1; k++) {
                double s1 = (Width - k - 1) / (Xf3 * k);
                double s2 = (Width - k - 1) / (k * Xf4);
                G[k] = (Xc + Xb * s1) / (s1 + 1.0);
                H[k] = (Yc + Yb * s1) / (s1 + 1.0);
                I[k] = (Xd + Xa * s2) / (s2 + 1.0);
                J[k] = (Yd + s2 * Ya) / (s2 + 1.0);
            }

            double a = 0, b = 0;
            if (image.IsGray()) {
                int p0 = 0;
                for (int m = 0; m < Height; m++) {
                    // b is the row line's slope and a becomes its offset, so the row is y = b*x -
                    // a and passes through (E[m], F[m]).
                    b = a = (D[m] - F[m]) / (C[m] - E[m]);
                    a = a * E[m] - F[m];
                    for (int k = 0; k < Width; k++) {
                        double x, y;
                        if (Math.abs(G[k] - I[k]) < 1e-4) {
                            x = I[k];
                            y = -a + b * x;
                        } else {
                            // c is the slope of column k from (G, H) to (I, J); x solves b*x - a =
                            // H + c*(x - G).
                            double c = ((J[k] - H[k]) / (I[k] - G[k]));
                            x = (H[k] + a - G[k] * c) / (b - c);
                            y = -a + b * x;
                        }
                        byte Color = Interp2(image.R, image.Width, image.Height, x, y);
                        image0.R[p0] = Color;
                        image0.G[p0] = Color;
                        image0.B[p0++] = Color;
                    }
                }
            } else {
                int p0 = 0;
                for (int m = 0; m < Height; m++) {
                    b = a = (D[m] - F[m]) / (C[m] - E[m]);
                    a = a * E[m] - F[m];
                    for (int k = 0; k < Width; k++) {
                        double x, y;
                        if (Math.abs(G[k] - I[k]) < 1e-4) {
                            x = I[k];
                            y = -a + b * x;
                        } else {
                            double c = ((J[k] - H[k]) / (I[k] - G[k]));
                            x = (H[k] + a - G[k] * c) / (b - c);
                            y = -a + b * x;
                        }
                        byte[] color = Interp2(image.R, image.G, image.B, image.Width, image.Height, x, y);
                        image0.R[p0] = color[0];
                        image0.G[p0] = color[1];
                        image0.B[p0++] = color[2];
                    }
                }
            }
            long lTime2 = System.currentTimeMillis();
            long spend = (lTime2 - lTime1);
            Log.e(TAG, String.format("图像校正结束，耗时%dms", spend));
            System.gc();

        } catch (Exception e) {
            e.printStackTrace();
            System.gc();
            errorMsg = "校正图像时发生错误！" + e.getMessage();
            return null;
        }
        // Only pixel data is filled here; no corner fields of image0 are assigned.
        return image0;
    }

    //弧度校正
    public Image RadianCorrect(Image image, double Radian, double Width, double Height, int method) {
        // Maps each output pixel to a source position on a curved model and samples it with the
        // sixteen-pixel Interp2new. It also finds where the four original marks land. The output
        // has the input's size; Radian, Width and Height are model inputs, not dimensions.
        errorMsg = "";

        Image image0 = null;
        try {

            Log.e(TAG, "弧度校正开始");
            int NewWidth = image.Width;
            int NewHeight = image.Height;
            Log.e(TAG, String.format("弧度校正图像尺寸 w=%d h=%d 灰度=%b 目标尺寸 w=%d h=%d", image.Width, image.Height, image.IsGray(), NewWidth, NewHeight));

            long lTime1 = System.currentTimeMillis();

            // All model lengths are scaled by the source height. For example, Radian 1, Width 2
            // and Height 3 on a 100-row image give radius 200, theta 0.25 and arlength 300.
            double r = Width / Radian;
            int oriHeight = image.Height;
            double radius = r * oriHeight;
            double theta = Radian / (Width * 2.0);
            double arlength = Height / Radian * oriHeight;

            double t[] = new double[NewHeight];
            double yOffset[] = new double[NewWidth];
            double x[] = new double[NewHeight * NewWidth];
            double y[] = new double[NewHeight * NewWidth];
            double x1[] = new double[NewHeight * NewWidth];
            double y1[] = new double[NewHeight * NewWidth];
            for (int i = 0; i < NewHeight; i++) {
                // t[i] spreads row angles between about -theta and theta. The (NewHeight+1)/2 term
                // uses integer division, so with 5 rows the angles are -theta, -theta/2, 0,
                // theta/2 and theta.
                t[i] = theta * 2.0 / (NewHeight - 1) * (i + 1 - (NewHeight + 1) / 2);
                for (int j = 0; j < NewWidth; j++) {
                    // x is radius*sin(t) scaled by the depth ratio
                    // (radius+arlength-radius*cos(theta)) / (radius+arlength-radius*cos(t)), as in
                    // a pinhole projection. At t = ±theta the ratio is 1.
                    x[i * NewWidth + j] = Math.sin(t[i]) * radius * (radius + arlength - Math.cos(theta) * radius) / (radius + arlength - Math.cos(t[i]) * radius);
                    // Because NewWidth equals image.Width, the integer factor is 1 for widths
                    // above 1. That leaves a column offset centred on the middle column, for
                    // example -2..2 for 5 columns.
                    yOffset[j] = ((image.Width - 1) / (NewWidth - 1)) * (j + 1 - (NewWidth + 1) / 2);
                    // y scales that offset by the ratio of two distances from the viewing point:
                    // one to the projected point and one to the arc point itself.
                    y[i * NewWidth + j] = yOffset[j] * Math.sqrt(Math.pow(radius + arlength - Math.cos(theta) * radius, 2.0) + Math.pow(x[i * NewWidth + j], 2.0))
                            / Math.sqrt(Math.pow(radius * Math.sin(t[i]), 2.0) + Math.pow(radius + arlength - Math.cos(t[i]) * radius, 2.0));
                }
            }

            // 记录距离原图四个角点最近的新坐标
            double distA = 1e9;
            double distB = 1e9;
            double distC = 1e9;
            double distD = 1e9;

            int rowA = 0;
            int rowB = 0;
            int rowC = 0;
            int rowD = 0;
            int colA = 0;
            int colB = 0;
            int colC = 0;
            int colD = 0;

            image0 = new Image();
            if (!image0.Allocate(NewWidth, NewHeight)) {
                throw new Exception("内存空间不足！");
            }
            if (image.IsGray()) {
                image0.SetAsGray();
            }
            if (image.IsGray()) {
                int p0 = 0;
                for (int m = 0; m < NewHeight; m++) {
                    for (int n = 0; n < NewWidth; n++) {
                        int ind = m * NewWidth + n;
                        // Each column's projected rows are stretched so its first row maps to 1.0
                        // and its last to Height. y uses the first row's extremes for every row,
                        // mapping onto 1.0..Width. Clamping then pulls the last row and column
                        // back to Height-1 and Width-1.
                        x1[ind] = (x[ind] - x[n]) * (image.Height - 1) / (x[(NewHeight - 1) * NewWidth + n] - x[n]) + 1.0;
                        y1[ind] = (y[ind] - y[0]) * (image.Width - 1) / (y[NewWidth - 1] - y[0]) + 1.0;

                        if (y1[ind] < 0) {
                            y1[ind] = 0;
                        } else if (y1[ind] > image.Width - 1)
                            y1[ind] = image.Width - 1;

                        if (x1[ind] < 0) {
                            x1[ind] = 0;
                        } else if (x1[ind] > image.Height - 1)
                            x1[ind] = image.Height - 1;

                        // Rounded source row and column, used only for the corner search below.
                        int srcRow = (int) (Math.round(x1[ind]));
                        int srcCol = (int) (Math.round(y1[ind]));

                        // The sample is taken at column y1 and row x1, so the arguments are in (x,
                        // y) = (column, row) order.
                        byte Color = Interp2new(image.R, image.Width, image.Height, y1[ind], x1[ind]);
                        image0.R[p0] = Color;
                        image0.G[p0] = Color;
                        image0.B[p0++] = Color;

                        // City-block distance from the rounded source point to each original mark;
                        // the output pixel with the smallest distance becomes that mark's new
                        // position.
                        double dA = Math.abs(srcCol - image.Xa) + Math.abs(srcRow - image.Ya);
                        double dB = Math.abs(srcCol - image.Xb) + Math.abs(srcRow - image.Yb);
                        double dC = Math.abs(srcCol - image.Xc) + Math.abs(srcRow - image.Yc);
                        double dD = Math.abs(srcCol - image.Xd) + Math.abs(srcRow - image.Yd);

                        if (dA < distA) {
                            distA = dA;
                            rowA = m;
                            colA = n;
                        }
                        if (dB < distB) {
                            distB = dB;
                            rowB = m;
                            colB = n;
                        }
                        if (dC < distC) {
                            distC = dC;
                            rowC = m;
                            colC = n;
                        }
                        if (dD < distD) {
                            distD = dD;
                            rowD = m;
                            colD = n;
                        }

                    }
                }
            } else {
                int p0 = 0;
                for (int m = 0; m < NewHeight; m++) {
                    for (int n = 0; n < NewWidth; n++) {
                        int ind = m * NewWidth + n;
                        x1[ind] = (x[ind] - x[n]) * (image.Height - 1) / (x[(NewHeight - 1) * NewWidth + n] - x[n]) + 1.0;
                        y1[ind] = (y[ind] - y[0]) * (image.Width - 1) / (y[NewWidth - 1] - y[0]) + 1.0;

                        if (y1[ind] < 0) {
                            y1[ind] = 0;
                        } else if (y1[ind] > image.Width - 1)
                            y1[ind] = image.Width - 1;

                        if (x1[ind] < 0) {
                            x1[ind] = 0;
                        } else if (x1[ind] > image.Height - 1)
                            x1[ind] = image.Height - 1;

                        int srcRow = (int) (Math.round(x1[ind]));
                        int srcCol = (int) (Math.round(y1[ind]));

                        byte[] Color = Interp2new(image.R, image.G, image.B, image.Width, image.Height, y1[ind], x1[ind]);
                        image0.R[p0] = Color[0];
                        image0.G[p0] = Color[1];
                        image0.B[p0++] = Color[2];

                        double dA = Math.abs(srcCol - image.Xa) + Math.abs(srcRow - image.Ya);
                        double dB = Math.abs(srcCol - image.Xb) + Math.abs(srcRow - image.Yb);
                        double dC = Math.abs(srcCol - image.Xc) + Math.abs(srcRow - image.Yc);
                        double dD = Math.abs(srcCol - image.Xd) + Math.abs(srcRow - image.Yd);

                        if (dA < distA) {
                            distA = dA;
                            rowA = m;
                            colA = n;
                        }
                        if (dB < distB) {
                            distB = dB;
                            rowB = m;
                            colB = n;
                        }
                        if (dC < distC) {
                            distC = dC;
                            rowC = m;
                            colC = n;
                        }
                        if (dD < distD) {
                            distD = dD;
                            rowD = m;
                            colD = n;
                        }

                    }
                }
            }

            // The new corner fields are in output pixel coordinates, so image0 carries located
            // corners just as its input did.
            image0.Xa = colA;
            image0.Ya = rowA;
            image0.Xb = colB;
            image0.Yb = rowB;
            image0.Xc = colC;
            image0.Yc = rowC;
            image0.Xd = colD;
            image0.Yd = rowD;

            long lTime2 = System.currentTimeMillis();
            long spend = (lTime2 - lTime1);
            Log.e(TAG, String.format("弧度校正结束，耗时%dms", spend));
            System.gc();

        } catch (Exception e) {
            e.printStackTrace();
            System.gc();
            errorMsg = "校正图像时发生错误！" + e.getMessage();
            return null;
        }
        return image0;
    }

    //最邻近插值
    public Image ImageNearNeighbor(Image image, double ratio) {
        long startTime = System.currentTimeMillis();

        if (image == null)
            return null;

        int cx = image.Width;
        int cy = image.Height;

        int newWidth, newHeight;

        if (ratio == 0.5) {
            newWidth = cx / 2;
            newHeight = cy / 2;
        } else {
            newWidth = (int) (cx * ratio);
            newHeight = (int) (cy * ratio);
        }

        Image image0 = new Image();
        if (!image0.Allocate(newWidth, newHeight)) {
            return null;
        }

        // Nearest-neighbour resample: output pixel (j, i) copies source (j/ratio, i/ratio),
        // truncated. Ratio 0.5 takes every second pixel, so output column 3 reads source column 6.
        // For gray images only R is copied before the gray flag is set. Null input or a failed
        // allocation returns null.
        for (int i = 0; i < newHeight; i++) {
            int y = (int) ((i / ratio));
            for (int j = 0; j < newWidth; j++) {
                int x = (int) ((j / ratio));

                image0.R[i * newWidth + j] = image.R[x + cx * y];
                if (!image.IsGray()) {
                    image0.G[i * newWidth + j] = image.G[x + cx * y];
                    image0.B[i * newWidth + j] = image.B[x + cx * y];
                }
            }
        }
        if (image.IsGray()) {
            image0.SetAsGray();
        }

        long endTime = System.currentTimeMillis();
        Log.e(TAG, String.format("最邻近插值结束，耗时%dms", (endTime - startTime)));
        return image0;
    }

    // 双三次内插
    public Image ImageBicubic(Image srcImg)
    {
        long CurrentTime = System.currentTimeMillis();

        if( srcImg == null )
            return null;

        int srcW = srcImg.Width;
        int srcH = srcImg.Height;

        int desW = srcW / 2;
        int desH = srcH / 2;

        Image pImage = new Image();
        if( !pImage.Allocate(desW, desH) )
            return null;

        if( srcImg.IsGray() )
            pImage.SetAsGray();

        // Halves the image with the cubic kernel. Source coordinates are exactly 2i and 2j, so u
        // and v are always 0 and the weights come out 0, 1, 0, 0. Each output pixel therefore
        // equals source pixel (2i, 2j), and gray images use the red result for all three channels.
        for( int j = 0; j < desH; j ++ ) {

            double V = j / 0.5;
            int y = (int) V;
            double v = V - y;

            int dst = j * desW;

            for( int i = 0; i < desW; i ++ ) {

                double U = i / 0.5;
                int x = (int) U;
                double u = U - x;

                int RGB = interpolate(srcImg, x, y, u, v, srcW, srcH);
                int R = ( RGB >> 16 ) & 0xff;
                int G = ( RGB >> 8 ) & 0xff;
                int B = RGB & 0xff;

                if( srcImg.IsGray() )
                {
                    pImage.R[dst + i] = pImage.G[dst + i] = pImage.B[dst + i] = (byte) R;
                }
                else
                {
                    pImage.R[dst + i] = (byte) R;
                    pImage.G[dst + i] = (byte) G;
                    pImage.B[dst + i] = (byte) B;
                }
            }
        }

        long NewCurrentTime = System.currentTimeMillis();
        Log.e(TAG, String.format("三次卷积插值结束，耗时%dms", NewCurrentTime - CurrentTime));

        return pImage;
    }

    /**
     * Gathers the 4-by-4 neighbourhood around (x, y), clamped at the borders. It weights the rows
     * by yf and then the columns by xf, clamps each channel to 0..255, and packs the result as
     * 0xRRGGBB.
     */
    private int interpolate(Image srcImg, int x, int y, double u, double v, int srcW, int srcH) {

        int[][] R = new int[4][4];
        int[][] G = new int[4][4];
        int[][] B = new int[4][4];

        int[] px = new int[4];
        int[] py = new int[4];

        px[0] = x - 1;	px[1] = x;	 px[2] = x + 1;	px[3] = x + 2;
        py[0] = y - 1;	py[1] = y;	 py[2] = y + 1;	py[3] = y + 2;

        // Only the indices that can leave the image are clamped: px[0] and py[0] below, and px[2],
        // px[3], py[2] and py[3] above. x and y themselves must already be inside.
        if( px[0] < 0 ) px[0] = 0;
        if( py[0] < 0 ) py[0] = 0;
        if( px[2] > srcW - 1 ) px[2] = srcW - 1;
        if( py[2] > srcH - 1 ) py[2] = srcH - 1;
        if( px[3] > srcW - 1 ) px[3] = srcW - 1;
        if( py[3] > srcH - 1 ) py[3] = srcH - 1;

        for( int j = 0; j < 4; j ++ ) {

            int dst = py[j] * srcW;

            for( int i = 0; i < 4; i ++ )
            {
                R[j][i] = Image.Byte2Int( srcImg.R[dst + px[i]] );
                G[j][i] = Image.Byte2Int( srcImg.G[dst + px[i]] );
                B[j][i] = Image.Byte2Int( srcImg.B[dst + px[i]] );
            }
        }

        double[] xf = new double[4];
        double[] yf = new double[4];

        xf[0] = sinx_x(u + 1);
        xf[1] = sinx_x(u);
        xf[2] = sinx_x(1 - u);
        xf[3] = sinx_x(2 - u);

        yf[0] = sinx_x(v + 1);
        yf[1] = sinx_x(v);
        yf[2] = sinx_x(1 - v);
        yf[3] = sinx_x(2 - v);

        double[] tmp1 = new double[4];
        double[] tmp2 = new double[4];
        double[] tmp3 = new double[4];

        for( int i = 0; i  <  4;  i  ++ ) {
            for( int j = 0; j < 4; j ++ )
            {
                tmp1[i] += yf[j] * R[j][i];
                tmp2[i] += yf[j] * G[j][i];
                tmp3[i] += yf[j] * B[j][i];
            }
        }

        int R1 = (int)( xf[0] * tmp1[0] + xf[1] * tmp1[1] + xf[2] * tmp1[2] + xf[3] * tmp1[3] );
        int G1 = (int)( xf[0] * tmp2[0] + xf[1] * tmp2[1] + xf[2] * tmp2[2] + xf[3] * tmp2[3] );
        int B1 = (int)( xf[0] * tmp3[0] + xf[1] * tmp3[1] + xf[2] * tmp3[2] + xf[3] * tmp3[3] );

        if( R1 < 0 ) R1 = 0;
        else if( R1 > 255 ) R1 = 255;

        if( G1 < 0 ) G1 = 0;
        else if( G1 > 255 ) G1 = 255;

        if( B1 < 0 ) B1 = 0;
        else if( B1 > 255 ) B1 = 255;

        // R occupies bits 16–23, G 8–15 and B 0–7; ImageBicubic unpacks with the same shifts.
        return (R1 << 16) | (G1 << 8) | B1;
    }

    private double sinx_x(double x)  // sinX/X 插值核
    {
        // Cubic convolution kernel with a = -1. It is 1 at 0, 0 at 1 and 2, 0.625 at 0.5 and
        // -0.125 at 1.5, so the four weights for a half-pixel offset sum to exactly 1.
        x = Math.abs(x);

        double x_x = x * x;
        double x_x_x = x_x * x;

        if( x < 1 ) // 双三次内插
            return (1 - 2 * x_x + x_x_x);
        else if( x < 2 )
            return (4 - 8 * x + 5 * x_x - x_x_x);
        else
            return 0;
    }

    // 缩小为原来的1/2
    public Image ImageZoomOut2X(Image srcImg)
    {
        // Halves the image with separable 1,3,3,1/8 smoothing. Columns are done first, into a
        // double buffer of SrcHeight rows by DesWidth columns, and then rows into the result. An
        // odd width or height drops the last column or row, and null input or a failed allocation
        // returns null.
        if( srcImg == null )
            return null;

        int SrcWidth = srcImg.Width;
        int SrcHeight = srcImg.Height;

        int DesWidth = SrcWidth / 2;
        int DesHeight = SrcHeight / 2;

        // 生成新的图像数据
        Image pImage = new Image();
        if( !pImage.Allocate(DesWidth, DesHeight) )
            return null;

        // 钟型插值函数
        double W[] = { 1.0 / 8, 3.0 / 8, 3.0 / 8, 1.0 / 8 };

        // 生成坐标索引表
        int[] SrcXCoor = new int[SrcWidth + 2];
        int[] SrcYCoor = new int[SrcHeight + 2];
        // The index tables are padded by one entry on each side, so output pixel x/2 reads source
        // columns x-1 to x+2, clamped. For x 0 they are 0, 0, 1, 2, giving (4*p0 + 3*p1 + p2)/8.
        SrcXCoor[0] = 0; SrcXCoor[SrcXCoor.length - 1] = SrcWidth - 1;
        for( int i = 0; i < SrcWidth; i ++ ) SrcXCoor[i + 1] = i;
        SrcYCoor[0] = 0; SrcYCoor[SrcYCoor.length - 1] = SrcHeight - 1;
        for( int i = 0; i < SrcHeight; i ++ ) SrcYCoor[i + 1] = i;

        if( srcImg.IsGray() )
        {  // 处理灰度图像
            int Index;
            int Index1, Index2, Index3, Index4;
            double[] SrcR = new double[4];
            double[] Result = new double[SrcHeight * DesWidth];
            // 1. 宽度方向插值
            for( int y = 0; y < SrcHeight; y ++ ) {
                int DesIndex = y * DesWidth;
                int SrcIndex = y * SrcWidth;
                // The condition x+1 < SrcWidth stops before a lone last column, and x+3 reaches at
                // most the padded final entry, which holds SrcWidth-1.
                for( int x = 0; x + 1 < SrcWidth; x += 2 ) {
                    Index = DesIndex + x / 2;
                    Index1 = SrcIndex + SrcXCoor[x];
                    Index2 = SrcIndex + SrcXCoor[x + 1];
                    Index3 = SrcIndex + SrcXCoor[x + 2];
                    Index4 = SrcIndex + SrcXCoor[x + 3];
                    // 取得图像数据
                    SrcR[0] = Image.Byte2Double(srcImg.R[Index1]);
                    SrcR[1] = Image.Byte2Double(srcImg.R[Index2]);
                    SrcR[2] = Image.Byte2Double(srcImg.R[Index3]);
                    SrcR[3] = Image.Byte2Double(srcImg.R[Index4]);
                    // 插值计算
                    Result[Index] = SrcR[0] * W[0] + SrcR[1] * W[1] + SrcR[2] * W[2] + SrcR[3] * W[3];
                }
            }
            // 2. 高度方向插值
            for( int x = 0; x < DesWidth; x ++ ) {
                for( int y = 0; y + 1 < SrcHeight; y += 2 ) {
                    // 取得图像数据
                    Index1 = SrcYCoor[y] * DesWidth + x;
                    Index2 = SrcYCoor[y + 1] * DesWidth + x;
                    Index3 = SrcYCoor[y + 2] * DesWidth + x;
                    Index4 = SrcYCoor[y + 3] * DesWidth + x;

                    Index = (y / 2) * DesWidth + x;
                    // 插值计算
                    pImage.R[Index] = (byte)( Result[Index1] * W[0] + Result[Index2] * W[1] + Result[Index3] * W[2] + Result[Index4] * W[3] );
                    pImage.G[Index] = (byte)( Result[Index1] * W[0] + Result[Index2] * W[1] + Result[Index3] * W[2] + Result[Index4] * W[3] );
                    pImage.B[Index] = (byte)( Result[Index1] * W[0] + Result[Index2] * W[1] + Result[Index3] * W[2] + Result[Index4] * W[3] );
                }
            }

            pImage.SetAsGray();
        }
        else
        {
            int Index;
            int Index1, Index2, Index3, Index4;
            double[] SrcR = new double[4];
            double[] SrcG = new double[4];
            double[] SrcB = new double[4];
            double[] ResultR = new double[SrcHeight * DesWidth];
            double[] ResultG = new double[SrcHeight * DesWidth];
            double[] ResultB = new double[SrcHeight * DesWidth];
            // 1. 宽度方向插值
            for( int y = 0; y < SrcHeight; y ++ ) {
                int DesIndex = y * DesWidth;
                int SrcIndex = y * SrcWidth;
                for( int x = 0; x + 1 < SrcWidth; x += 2 ) {
                    Index = DesIndex + x / 2;
                    Index1 = SrcIndex + SrcXCoor[x];
                    Index2 = SrcIndex + SrcXCoor[x + 1];
                    Index3 = SrcIndex + SrcXCoor[x + 2];
                    Index4 = SrcIndex + SrcXCoor[x + 3];
                    // 取得图像数据
                    SrcR[0] = Image.Byte2Double(srcImg.R[Index1]);
                    SrcR[1] = Image.Byte2Double(srcImg.R[Index2]);
                    SrcR[2] = Image.Byte2Double(srcImg.R[Index3]);
                    SrcR[3] = Image.Byte2Double(srcImg.R[Index4]);
                    SrcG[0] = Image.Byte2Double(srcImg.G[Index1]);
                    SrcG[1] = Image.Byte2Double(srcImg.G[Index2]);
                    SrcG[2] = Image.Byte2Double(srcImg.G[Index3]);
                    SrcG[3] = Image.Byte2Double(srcImg.G[Index4]);
                    SrcB[0] = Image.Byte2Double(srcImg.B[Index1]);
                    SrcB[1] = Image.Byte2Double(srcImg.B[Index2]);
                    SrcB[2] = Image.Byte2Double(srcImg.B[Index3]);
                    SrcB[3] = Image.Byte2Double(srcImg.B[Index4]);
                    // 插值计算
                    ResultR[Index] = SrcR[0] * W[0] + SrcR[1] * W[1] + SrcR[2] * W[2] + SrcR[3] * W[3];
                    ResultG[Index] = SrcG[0] * W[0] + SrcG[1] * W[1] + SrcG[2] * W[2] + SrcG[3] * W[3];
                    ResultB[Index] = SrcB[0] * W[0] + SrcB[1] * W[1] + SrcB[2] * W[2] + SrcB[3] * W[3];
                }
            }
            // 2. 高度方向插值
            for( int x = 0; x < DesWidth; x ++ ) {
                for( int y = 0; y + 1 < SrcHeight; y += 2 ) {
                    // 取得图像数据
                    Index1 = SrcYCoor[y] * DesWidth + x;
                    Index2 = SrcYCoor[y + 1] * DesWidth + x;
                    Index3 = SrcYCoor[y + 2] * DesWidth + x;
                    Index4 = SrcYCoor[y + 3] * DesWidth + x;

                    Index = (y / 2) * DesWidth + x;
                    // 插值计算
                    pImage.R[Index] = (byte)( ResultR[Index1] * W[0] + ResultR[Index2] * W[1] + ResultR[Index3] * W[2] + ResultR[Index4] * W[3] );
                    pImage.G[Index] = (byte)( ResultG[Index1] * W[0] + ResultG[Index2] * W[1] + ResultG[Index3] * W[2] + ResultG[Index4] * W[3] );
                    pImage.B[Index] = (byte)( ResultB[Index1] * W[0] + ResultB[Index2] * W[1] + ResultB[Index3] * W[2] + ResultB[Index4] * W[3] );
                }
            }
        }

        return pImage;
    }

    // 图像缩放函数
    public Image ResizeImage(Image srcImg, int desWidth, int desHeight)
    {
        // 创建新的图像结构体
        Image image = new Image();
        // Returns null when allocation fails, without touching errorMsg. The result is not marked
        // gray even for a gray source, though all three channels are filled.
        if (!image.Allocate(desWidth, desHeight))
            return null;

        double dy, dx;
        // 遍历新图像采点
        for (int y = 0; y < desHeight; ++y)
        {
            // Bilinear resize with corner-aligned sampling: output (x, y) reads source
            // (x*(W-1)/(desWidth-1), y*(H-1)/(desHeight-1)), so the first and last pixel of each
            // axis map exactly. Shrinking 100 columns to 50 steps about 2.02 source pixels per
            // output pixel.
            dy = 1.0 * y * (srcImg.Height - 1) / (desHeight - 1);
            double scaleX = (srcImg.Width - 1) * 1.0 / (desWidth - 1);
            for (int x = 0; x < desWidth; ++x)
            {
                int index = y * desWidth + x;
                dx = x * scaleX;
                image.R[index] = Interp2(srcImg.R, srcImg.Width, srcImg.Height, dx, dy);
                if (srcImg.IsGray())
                {
                    image.G[index] = image.B[index] = image.R[index];
                }
                else
                {
                    image.G[index] = Interp2(srcImg.G, srcImg.Width, srcImg.Height, dx, dy);
                    image.B[index] = Interp2(srcImg.B, srcImg.Width, srcImg.Height, dx, dy);
                }
            }
        }

        return image;
    }

    // 图像灰色度计算
    public double ImageLuminance(Image srcImg)
    {
        long startTime = System.currentTimeMillis();

        // 当前总色度
        long TotalColor = 0;
        int Counter = 0;
        // Sums R, plus G and B for colour images, over Width*Height pixels. The outer loop
        // counting over width is harmless because Counter just walks the arrays linearly.
        for (int i = 0; i < srcImg.Width; ++i)
        {
            for (int j = 0; j < srcImg.Height; ++j, ++Counter)
            {
                TotalColor += Image.Byte2Int(srcImg.R[Counter]);
                if (!srcImg.IsGray())
                    TotalColor += Image.Byte2Int(srcImg.G[Counter]) + Image.Byte2Int(srcImg.B[Counter]);
            }
        }
        // The division is done in double arithmetic, so totals of 7 over 2 pixels give 3.5. An
        // empty image makes Counter 0 and gives NaN.
        double Gray = !srcImg.IsGray() ? (double) TotalColor / Counter / 3 : (double) TotalColor / Counter;
        long endTime = System.currentTimeMillis();
        Log.e(TAG, String.format("亮度计算结束，耗时%dms", endTime-startTime));
        return Gray;
    }

    // 取点插值函数
    private byte Interp2(byte[] image, int w, int h, double srcX, double srcY)
    {
        // 计算取点坐标
        double sy1 = Math.floor(srcY);
        // Bilinear sample at (srcX, srcY) from one channel of width w, truncated to a byte. srcX
        // 2.25 and srcY 3.5 read pixels (2,3), (3,3), (2,4) and (3,4) with weights 0.375, 0.125,
        // 0.375 and 0.125. Because dx1+dx2 and dy1+dy2 are always 1, a clamped edge where both
        // samples are the same pixel returns that pixel.
        int y1 = (int)sy1;
        int y2 = y1 + 1;
        double sx1 = Math.floor(srcX);
        int x1 = (int)sx1;
        int x2 = x1 + 1;

        if (y1 < 0) y1 = 0;
        if (y1 >= h) y1 = h - 1;
        if (y2 >= h) y2 = h - 1;

        if (x1 < 0) x1 = 0;
        if (x1 >= w) x1 = w - 1;
        if (x2 >= w) x2 = w - 1;

        // 取点
        double r1 = Image.Byte2Double(image[y1 * w + x1]);
        double r2 = Image.Byte2Double(image[y1 * w + x2]);
        double r3 = Image.Byte2Double(image[y2 * w + x1]);
        double r4 = Image.Byte2Double(image[y2 * w + x2]);
        // 插值计算
        double dx1 = srcX - x1;
        double dx2 = (x1 + 1) - srcX;
        double dy1 = srcY - y1;
        double dy2 = (y1 + 1) - srcY;
        double r = ((r4 * dx1 + r3 * dx2)  * dy1 + (r2 * dx1 + r1 * dx2)  * dy2);

        return (byte)r;
    }

    // 取点插值函数
    private byte Interp2new(byte[] image, int w, int h, double srcX, double srcY)
    {
        // Four-by-four weighted sample. Each of the sixteen pixels is weighted by the distance
        // from srcX (and srcY) to the sample on the opposite side, times 0.75 for the inner pair
        // and 0.3333*0.25 for the outer pair. When nothing is clamped, the four horizontal weights
        // sum to 0.99998 for any fraction; srcX on a whole pixel gives 0.083, 0, 0.75 and 0.167.
        double F[]=new double[4];
        // 计算取点坐标
        double sy1 = Math.floor(srcY);
        int y1 = (int)sy1;
        int y2 = y1 + 1;
        int y0 = y1 -1;
        int y3 = y1 + 2;

        double sx1 = Math.floor(srcX);
        int x1 = (int)sx1;
        int x2 = x1 + 1;
        int x0 = x1 - 1;
        int x3 = x1 + 2;

        // Each index is clamped only on the side it can leave. RadianCorrect clamps srcX and srcY
        // into the image before calling.
        if (y1 < 0) y1 = 0;
        if (y2 >= h) y2 = h - 1;

        if (x1 < 0) x1 = 0;
        if (x2 >= w) x2 = w - 1;
        if (y0 < 0) y0 = 0;
        if (y3 >= h) y3 = h - 1;
        if (x0 < 0) x0 = 0;
        if (x3 >= w) x3 = w - 1;

        // 取点
        double r1 = Image.Byte2Double(image[y1 * w + x1]);
        double r2 = Image.Byte2Double(image[y1 * w + x2]);
        double r3 = Image.Byte2Double(image[y2 * w + x1]);
        double r4 = Image.Byte2Double(image[y2 * w + x2]);

        double r01 = Image.Byte2Double(image[y0 * w + x1]);
        double r02 = Image.Byte2Double(image[y0 * w + x2]);
        double r03 = Image.Byte2Double(image[y0 * w + x3]);
        double r04 = Image.Byte2Double(image[y0 * w + x0]);

        double r11 = Image.Byte2Double(image[y1 * w + x0]);
        double r12 = Image.Byte2Double(image[y1 * w + x3]);

        double r21 = Image.Byte2Double(image[y2 * w + x0]);
        double r22 = Image.Byte2Double(image[y2 * w + x3]);

        double r31 = Image.Byte2Double(image[y3 * w + x0]);
        double r32 = Image.Byte2Double(image[y3 * w + x1]);
        double r33 = Image.Byte2Double(image[y3 * w + x2]);
        double r34 = Image.Byte2Double(image[y3 * w + x3]);


        // 插值计算
        double dx0 = srcX - x0;
        double dx1 = srcX - x1;
        double dx2 = x2 - srcX;
        double dx3 = x3 - srcX;
        double dy0 = srcY - y0;
        double dy1 = srcY - y1;
        double dy2 = y2 - srcY;
        double dy3 = y3 - srcY;

        F[0]= (r34 * dx0 * 0.3333 * 0.25 + r33 * dx1 * 0.75 + r32 * dx2 * 0.75 + dx3 * r31 * 0.3333 * 0.25) * dy0 * 0.3333 * 0.25;
        F[1]= (r22 * dx0 * 0.3333 * 0.25 + r4 * dx1 * 0.75 + r3 * dx2 * 0.75 + r21 * dx3 * 0.3333 * 0.25) * dy1 * 0.75;
        F[2]= (r12 * dx0 * 0.3333 * 0.25 + r2 * dx1 * 0.75 + r1 * dx2 * 0.75 + r11 * dx3 * 0.3333 * 0.25) * dy2 * 0.75;
        F[3]= (r03 * dx0 * 0.3333 * 0.25 + r02 * dx1 * 0.75 + r01 * dx2 * 0.75 + r04 * dx3 * 0.3333 * 0.25) * dy3 * 0.3333 * 0.25;


        double r = (F[0]+F[1]+F[2]+F[3]);

        return (byte)r;
    }

    /**
     * Bilinear sample of three channels at (srcX, srcY), using the same weights as the one-channel
     * version and returned as R, G, B bytes in a new 3-byte array.
     */
    private byte[] Interp2(byte[] image1, byte[] image2, byte[] image3, int w, int h, double srcX, double srcY)
    {
        int x1 = (int)Math.floor(srcX);
        int x2 = x1 + 1;
        int y1 = (int)Math.floor(srcY);
        int y2 = y1 + 1;

        // An x1 at or beyond the last column goes to w-2 rather than w-1, so x1 and x2 stay
        // distinct columns; dx1 and dx2 still sum to 1. Rows are handled the same way.
        if (x1 < 0) x1 = 0;
        if (x1 >= w) x1 = w - 2;
        if (x2 >= w) x2 = w - 1;
        if (y1 < 0) y1 = 0;
        if (y1 >= h) y1 = h - 2;
        if (y2 >= h) y2 = h - 1;

        byte[] res = new byte[3];

        int x11y11 = w*y1 + x1;
        int x11y12 = w*y1 + x2;
        int x12y11 = w*y2 + x1;
        int x12y12 = w*y2 + x2;

        // 插值计算
        double dx1 = srcX - x1;
        double dx2 = (x1 + 1) - srcX;
        double dy1 = srcY - y1;
        double dy2 = (y1 + 1) - srcY;
        // R插值计算
        double r1 = Image.Byte2Double(image1[x11y11]);
        double r2 = Image.Byte2Double(image1[x11y12]);
        double r3 = Image.Byte2Double(image1[x12y11]);
        double r4 = Image.Byte2Double(image1[x12y12]);
        double r = (r1 * dx2 + r2 * dx1) *dy2 + (r3 * dx2 + r4 * dx1) *dy1;

        // R插值后赋值
        res[0] = (byte)r;

        // G插值计算
        double g1 = Image.Byte2Double(image2[x11y11]);
        double g2 = Image.Byte2Double(image2[x11y12]);
        double g3 = Image.Byte2Double(image2[x12y11]);
        double g4 = Image.Byte2Double(image2[x12y12]);
        double g = (g1 * dx2 + g2 * dx1) *dy2 + (g3 * dx2 + g4 * dx1) *dy1;

        // G插值后赋值
        res[1] = (byte)g;

        // B插值计算
        double b1 = Image.Byte2Double(image3[x11y11]);
        double b2 = Image.Byte2Double(image3[x11y12]);
        double b3 = Image.Byte2Double(image3[x12y11]);
        double b4 = Image.Byte2Double(image3[x12y12]);
        double b = (b1 * dx2 + b2 * dx1) *dy2 + (b3 * dx2 + b4 * dx1) *dy1;

        // B插值后赋值
        res[2] = (byte)b;

        return res;
    }

    /**
     * 对三个通道做加权插值
     * @param pixR  图像第一通道
     * @param pixG  图像第二通道
     * @param pixB  图像第三通道
     * @param imgw  图像宽
     * @param imgh  图像高
     * @param u     图像横向坐标
     * @param v     图像纵向坐标
     * @return 3×1的矩阵
     */
    private byte[] Interp2new(byte[] pixR,byte[] pixG,byte[] pixB,int imgw,int imgh,double u,double v){
        int i1 = (int)Math.floor(v);        i1 = i1<0 ? 0 : i1;
        int i2 = (int)Math.floor(v)+1;      i2 = i2>imgh-1 ? imgh-1 : i2;
        int i3 = (int)Math.floor(v)-1;      i3 = i3<0 ? 0 : i3;
        int i4 = (int)Math.floor(v)+2;      i4 = i4>imgh-1 ? imgh-1: i4;
        int j1 = (int)Math.floor(u);        j1 = j1<0 ? 0 : j1;
        int j2 = (int)Math.floor(u)+1;      j2 = j2>imgw-1 ? imgw-1: j2;
        int j3 = (int)Math.floor(u)-1;      j3 = j3<0 ? 0 : j3;
        int j4 = (int)Math.floor(u)+2;      j4 = j4>imgw-1 ? imgw-1: j4;

        byte[] p = new byte[3];

        // Ztemp rows 1 to 4 are rows v-1, v, v+1 and v+2, and the suffixes p, f, n and m are
        // columns u-1, u, u+1 and u+2. The farthest column m is weighted by the distance from u-1,
        // and so on inward.
        byte Ztemp1_p = pixR[i3*imgw + j3];
        byte Ztemp1_f = pixR[i3*imgw + j1];
        byte Ztemp1_n = pixR[i3*imgw + j2];
        byte Ztemp1_m = pixR[i3*imgw + j4];
        byte Ztemp2_p = pixR[i1*imgw + j3];
        byte Ztemp2_f = pixR[i1*imgw + j1];
        byte Ztemp2_n = pixR[i1*imgw + j2];
        byte Ztemp2_m = pixR[i1*imgw + j4];
        byte Ztemp3_p = pixR[i2*imgw + j3];
        byte Ztemp3_f = pixR[i2*imgw + j1];
        byte Ztemp3_n = pixR[i2*imgw + j2];
        byte Ztemp3_m = pixR[i2*imgw + j4];
        byte Ztemp4_p = pixR[i4*imgw + j3];
        byte Ztemp4_f = pixR[i4*imgw + j1];
        byte Ztemp4_n = pixR[i4*imgw + j2];
        byte Ztemp4_m = pixR[i4*imgw + j4];

        //横向权重
        double du1 = u-j3;
        double du2 = u-j1;
        double du3 = j2-u;
        double du4 = j4-u;
        //纵向权重
        double dv1 = v-i3;
        double dv2 = v-i1;
        double dv3 = i2-v;
        double dv4 = i4-v;

        double Y1 = Image.Byte2Double(Ztemp1_m)*du1*0.3333*0.25 + Image.Byte2Double(Ztemp1_n)*du2*0.75 +
                Image.Byte2Double(Ztemp1_f)*du3*0.75 + Image.Byte2Double(Ztemp1_p)*du4*0.3333*0.25;
        double Y2 = Image.Byte2Double(Ztemp2_m)*du1*0.3333*0.25 + Image.Byte2Double(Ztemp2_n)*du2*0.75 +
                Image.Byte2Double(Ztemp2_f)*du3*0.75 + Image.Byte2Double(Ztemp2_p)*du4*0.3333*0.25;
        double Y3 = Image.Byte2Double(Ztemp3_m)*du1*0.3333*0.25 + Image.Byte2Double(Ztemp3_n)*du2*0.75 +
                Image.Byte2Double(Ztemp3_f)*du3*0.75 + Image.Byte2Double(Ztemp3_p)*du4*0.3333*0.25;
        double Y4 = Image.Byte2Double(Ztemp4_m)*du1*0.3333*0.25 + Image.Byte2Double(Ztemp4_n)*du2*0.75 +
                Image.Byte2Double(Ztemp4_f)*du3*0.75 + Image.Byte2Double(Ztemp4_p)*du4*0.3333*0.25;
        // Rows combine the same way: row 4 (v+2) is weighted by dv1 and row 1 (v-1) by dv4.
        double X = Y4*dv1*0.3333*0.25 + Y3*dv2*0.75 + Y2*dv3*0.75 + Y1*dv4*0.3333*0.25;

        // The cast truncates the weighted sum toward zero before narrowing to a byte.
        p[0] = (byte)X;

        Ztemp1_p = pixG[i3*imgw + j3];
        Ztemp1_f = pixG[i3*imgw + j1];
        Ztemp1_n = pixG[i3*imgw + j2];
        Ztemp1_m = pixG[i3*imgw + j4];
        Ztemp2_p = pixG[i1*imgw + j3];
        Ztemp2_f = pixG[i1*imgw + j1];
        Ztemp2_n = pixG[i1*imgw + j2];
        Ztemp2_m = pixG[i1*imgw + j4];
        Ztemp3_p = pixG[i2*imgw + j3];
        Ztemp3_f = pixG[i2*imgw + j1];
        Ztemp3_n = pixG[i2*imgw + j2];
        Ztemp3_m = pixG[i2*imgw + j4];
        Ztemp4_p = pixG[i4*imgw + j3];
        Ztemp4_f = pixG[i4*imgw + j1];
        Ztemp4_n = pixG[i4*imgw + j2];
        Ztemp4_m = pixG[i4*imgw + j4];

        Y1 = Image.Byte2Double(Ztemp1_m)*du1*0.3333*0.25 + Image.Byte2Double(Ztemp1_n)*du2*0.75 +
                Image.Byte2Double(Ztemp1_f)*du3*0.75 + Image.Byte2Double(Ztemp1_p)*du4*0.3333*0.25;
        Y2 = Image.Byte2Double(Ztemp2_m)*du1*0.3333*0.25 + Image.Byte2Double(Ztemp2_n)*du2*0.75 +
                Image.Byte2Double(Ztemp2_f)*du3*0.75 + Image.Byte2Double(Ztemp2_p)*du4*0.3333*0.25;
        Y3 = Image.Byte2Double(Ztemp3_m)*du1*0.3333*0.25 + Image.Byte2Double(Ztemp3_n)*du2*0.75 +
                Image.Byte2Double(Ztemp3_f)*du3*0.75 + Image.Byte2Double(Ztemp3_p)*du4*0.3333*0.25;
        Y4 = Image.Byte2Double(Ztemp4_m)*du1*0.3333*0.25 + Image.Byte2Double(Ztemp4_n)*du2*0.75 +
                Image.Byte2Double(Ztemp4_f)*du3*0.75 + Image.Byte2Double(Ztemp4_p)*du4*0.3333*0.25;
        X = Y4*dv1*0.3333*0.25 + Y3*dv2*0.75 + Y2*dv3*0.75 + Y1*dv4*0.3333*0.25;

        p[1] = (byte)X;

        Ztemp1_p = pixB[i3*imgw + j3];
        Ztemp1_f = pixB[i3*imgw + j1];
        Ztemp1_n = pixB[i3*imgw + j2];
        Ztemp1_m = pixB[i3*imgw + j4];
        Ztemp2_p = pixB[i1*imgw + j3];
        Ztemp2_f = pixB[i1*imgw + j1];
        Ztemp2_n = pixB[i1*imgw + j2];
        Ztemp2_m = pixB[i1*imgw + j4];
        Ztemp3_p = pixB[i2*imgw + j3];
        Ztemp3_f = pixB[i2*imgw + j1];
        Ztemp3_n = pixB[i2*imgw + j2];
        Ztemp3_m = pixB[i2*imgw + j4];
        Ztemp4_p = pixB[i4*imgw + j3];
        Ztemp4_f = pixB[i4*imgw + j1];
        Ztemp4_n = pixB[i4*imgw + j2];
        Ztemp4_m = pixB[i4*imgw + j4];

        Y1 = Image.Byte2Double(Ztemp1_m)*du1*0.3333*0.25 + Image.Byte2Double(Ztemp1_n)*du2*0.75 +
                Image.Byte2Double(Ztemp1_f)*du3*0.75 + Image.Byte2Double(Ztemp1_p)*du4*0.3333*0.25;
        Y2 = Image.Byte2Double(Ztemp2_m)*du1*0.3333*0.25 + Image.Byte2Double(Ztemp2_n)*du2*0.75 +
                Image.Byte2Double(Ztemp2_f)*du3*0.75 + Image.Byte2Double(Ztemp2_p)*du4*0.3333*0.25;
        Y3 = Image.Byte2Double(Ztemp3_m)*du1*0.3333*0.25 + Image.Byte2Double(Ztemp3_n)*du2*0.75 +
                Image.Byte2Double(Ztemp3_f)*du3*0.75 + Image.Byte2Double(Ztemp3_p)*du4*0.3333*0.25;
        Y4 = Image.Byte2Double(Ztemp4_m)*du1*0.3333*0.25 + Image.Byte2Double(Ztemp4_n)*du2*0.75 +
                Image.Byte2Double(Ztemp4_f)*du3*0.75 + Image.Byte2Double(Ztemp4_p)*du4*0.3333*0.25;
        X = Y4*dv1*0.3333*0.25 + Y3*dv2*0.75 + Y2*dv3*0.75 + Y1*dv4*0.3333*0.25;

        p[2] = (byte)X;

        return p;
    }

    /**
     * 计算两幅图像的相关性匹配值,并判断旋转方向
     * @param PicNew  新图像
     * @param PicBase 旧图像
     * @return 四角矩形区域相关性值及旋转标记
     */
    public double[] ImageCorr2(Image PicNew, Image PicBase){
        Log.e(TAG, "相关性检测程序开始");
        long ltime = System.currentTimeMillis();

        try{
            if (PicNew==null || PicBase==null){
                errorMsg = "传入的图像数据对象为空";
                Log.e(TAG, errorMsg);
                return null;
            }

            // On a size mismatch PicNew is resampled to the base size with ResizeImage. The check
            // below fails only if that resample still differs in size. Once sizes agree, the
            // message set here is cleared by the reset that follows. A null from ResizeImage
            // throws at the next check and returns null through the catch.
            if (PicNew.Width!=PicBase.Width || PicNew.Height!=PicBase.Height){
                errorMsg = "传入的图像尺寸不一致!";
                Log.e(TAG,String.format("%d,%d" + errorMsg, PicNew.Width, PicBase.Width));
                PicNew = ResizeImage(PicNew,PicBase.Width,PicBase.Height);
            }

            if (PicNew.Width!=PicBase.Width || PicNew.Height!=PicBase.Height){
                Log.e(TAG, String.format("%d,%d", PicNew.Width, PicBase.Width));
                errorMsg = "传入的图像尺寸仍不一致!";
                Log.e(TAG, errorMsg);
                return null;
            }
            errorMsg = "";
            // coor[0..3] receive the chosen candidate's four corner scores and coor[4] its
            // rotation code.
            double[] coor = new double[5];
            Image Pic0 = new Image();
            Image Pic1 = new Image();
            Image Pic2 = new Image();
            //灰度转换
            PicNew.RGBtoGray();
            PicBase.RGBtoGray();

            Pic0 = PicNew;
            //不旋转
            double[] nTemp_0 = Rect20_Corr2(Pic0, PicBase);
            //模板旋转180度（尺寸不变，任何图像都可比较）
            double[] nTemp_180 = Rect20_Corr2(Pic0, PicBase.RotateImage(2));
            double[] nTemp_90 = null;
            double[] nTemp_270 = null;

            // A 90 or 270 degree turn swaps width and height, so only a square base is compared
            // that way.
            if(PicBase.Width==PicBase.Height){
                // 旋转90度
                Pic1 = PicBase.RotateImage(1);
                // 旋转270度
                Pic2 = PicBase.RotateImage(3);
                //计算相关性,旋转90度
                nTemp_90 = Rect20_Corr2(Pic0, Pic1);
                //旋转270的相关性
                nTemp_270 = Rect20_Corr2(Pic0, Pic2);
            }

            double nTemp_0_total = 0.0f;
            double nTemp_270_total = 0.0f;
            double nTemp_90_total = 0.0f;
            double nTemp_180_total = 0.0f;

            // Each candidate is scored by the sum of its four corner correlations; nTemp_90 and
            // nTemp_270 are read only in the square case, where they are non-null.
            for(int j=0;j<nTemp_0.length;j++){
                nTemp_0_total += nTemp_0[j];
                nTemp_180_total += nTemp_180[j];
                if(PicBase.Width==PicBase.Height){
                    nTemp_90_total += nTemp_90[j];
                    nTemp_270_total += nTemp_270[j];
                }
            }

            //选定最大R值
            for(int j=0;j<nTemp_0.length;j++) {
                coor[j] = nTemp_0[j];
            }
            // coor[0..3] hold the winning corner correlations and coor[4] holds its rotation code:
            // 0, 1, 2 or 3. Strict greater-than means a tie keeps the earlier candidate, in the
            // order 0, 2, 1, 3.
            coor[4] = 0.0;        //0
            if(nTemp_180_total>nTemp_0_total){
                for(int j=0;j<nTemp_180.length;j++){
                    coor[j] = nTemp_180[j];
                }
                coor[4] = 2.0;    //180
                nTemp_0_total = nTemp_180_total;
            }
            if(PicBase.Width==PicBase.Height){
                if(nTemp_90_total>nTemp_0_total){
                    for(int j=0;j<nTemp_90.length;j++){
                        coor[j] = nTemp_90[j];
                    }
                    coor[4] = 1.0;    //90
                    nTemp_0_total = nTemp_90_total;
                }
                if(nTemp_270_total>nTemp_0_total){
                    for(int j=0;j<nTemp_270.length;j++){
                        coor[j] = nTemp_270[j];
                    }
                    coor[4] = 3.0;    //270
                }
            }
            long rtime = System.currentTimeMillis();
            Log.e(TAG, String.format("相关性检测程序结束，耗时%dms", rtime-ltime));
            System.gc();
            return coor;
        }catch (Exception e){
            errorMsg = "相关性检测程序错误！"+e.getMessage();
            return null;
        }
    }

    /**
     * 计算图片四角区域的相关性
     * @param PicNew    新图像
     * @param PicBase   旧图像
     * @return 返回四角的相关性
     */
    private double[] Rect20_Corr2(Image PicNew, Image PicBase)
    {
        //左上角
        int m = ParamsManager.get(context)._F_13;
        //左下角
        int n = ParamsManager.get(context)._F_24;
        //右下角
        int p = ParamsManager.get(context)._F_13;
        //右上角
        int q = ParamsManager.get(context)._F_24;
        //截取小图片大小
        int i_min = Math.min(ParamsManager.get(context)._ImageWidth, ParamsManager.get(context)._ImageHeight);
        //左上角
        m = m>i_min?i_min-2:m;
        //左下角
        n = n>i_min?i_min-2:n;
        //右下角
        p = p>i_min?i_min-2:p;
        //右上角
        q = q>i_min?i_min-2:q;

        // The top-left and bottom-right squares use side _F_13, and the other two use _F_24. A
        // side larger than the smaller of the configured _ImageWidth and _ImageHeight is cut to
        // that minimum less 2. Rect bounds are inclusive in CutImagetoByte, so side 20 yields a 21
        // by 21 crop of 441 bytes. Each base crop is brightness-matched before Corr2, giving c[0]
        // top-left, c[1] bottom-left, c[2] bottom-right and c[3] top-right.
        double[] c = new double[4];
        //左上角
        Rect m_rect = new Rect(0, 0, m, m);
        //左下角
        Rect n_rect = new Rect(0, PicNew.Height-n-1, n, PicNew.Height-1);
        //右下角
        Rect p_rect = new Rect(PicNew.Width-p-1, PicNew.Height-p-1, PicNew.Width-1, PicNew.Height-1);
        //右上角
        Rect q_rect = new Rect(PicNew.Width-q-1, 0, PicNew.Width-1, q);
        //输入图片截取矩形的灰度

        byte[] m_new = CutImagetoByte(PicNew,m_rect);
        byte[] n_new = CutImagetoByte(PicNew,n_rect);
        byte[] p_new = CutImagetoByte(PicNew,p_rect);
        byte[] q_new = CutImagetoByte(PicNew,q_rect);
        //模板图片截取矩形对应区域的灰度
        byte[] m_base = CutImagetoByte(PicBase,m_rect);
        m_base = LumiCorrect(m_base,m_new);
        c[0] = Corr2(m_new,m_base);
        byte[] n_base = CutImagetoByte(PicBase,n_rect);
        n_base = LumiCorrect(n_base,n_new);
        c[1] = Corr2(n_new,n_base);
        byte[] p_base = CutImagetoByte(PicBase,p_rect);
        p_base = LumiCorrect(p_base,p_new);
        c[2] = Corr2(p_new,p_base);
        byte[] q_base = CutImagetoByte(PicBase,q_rect);
        q_base = LumiCorrect(q_base,q_new);
        c[3] = Corr2(q_new,q_base);
        return c;
    }

    /**
     * 对图像进行亮度校正操作
     * @param PicBase 旧图像
     * @param PicNew  传入的图像
     * @return        校正后的图像灰度
     */
    private byte[] LumiCorrect(byte[] PicBase, byte[] PicNew){
        // Brightness correction: every base pixel is scaled by meanNew/meanBase in integer
        // arithmetic, then by 0.9, and capped at 255. Example: means 120 and 100 turn a base
        // value 100 into 120, stored as 108. The length comes from PicNew, so PicBase must be at
        // least as long.
        int npix = PicNew.length;
        long ltime = System.currentTimeMillis();

        try{
            errorMsg = "";
            if (PicNew == null) throw new Exception("参照图像为空");

            //计算整张图片的平均亮度
            int rMu = 0;
            int rMu2 = 0;
            int i=0;
            for (i=0; i<npix; i++){
                rMu += Byte2Int(PicNew[i]);
                rMu2 += Byte2Int(PicBase[i]);
            }

            // The means are integers and truncate. An empty array throws at these divisions, and
            // an all-black base makes rMu2 zero so the division below throws. Either way, null
            // comes back with a message.
            rMu /= npix;
            rMu2 /= npix;

            byte[] rPixr = new byte[npix];
            //进行亮度修正
            for (i=0; i<npix; i++){
                int r = Byte2Int(PicBase[i]) * rMu / rMu2;
                rPixr[i] = (byte) Math.min(r * 0.9, 255); // a byte holds no more
            }
            System.gc();
            //返回当前修正后的灰度数据
            return rPixr;
        }catch (Exception e)
        {
            long rtime = System.currentTimeMillis();
            Log.e(TAG, String.format("对比亮度校正结束，发生错误，耗时%dms", rtime-ltime));
            errorMsg = "对比亮度校正时发生错误！"+e.getMessage();
            return null;
        }
    }

    /**
     * 计算两个矩阵之间的相关性值
     * @param A 矩阵
     * @param B 矩阵
     * @return  相关性值
     */
    public double Corr2(byte[] A, byte[] B){
        // Pearson correlation of two byte arrays read as 0..255: covariance over the square root
        // of the two variances, giving -1..1. A = {0, 10, 20} and B = {5, 15, 25} give 200/200 =
        // 1. A constant array gives 0/0, which is NaN in double arithmetic rather than an
        // exception. A B shorter than A throws and returns 0.
        int len = A.length;
        double avgA=0,avgB=0;
        try{
            for (int i=0; i<len; i++){
                avgA += Byte2Int(A[i]);
                avgB += Byte2Int(B[i]);
            }
            avgA /= len;
            avgB /= len;
            double SAB=0,SA2=0,SB2=0;double a,b;
            for (int i=0; i<len; i++)
            {
                a = Byte2Int(A[i]) - avgA;
                b = (Byte2Int(B[i]) - avgB);
                SAB += a*b;
                a = (Byte2Int(A[i]) - avgA);
                SA2 += a*a;
                b = (Byte2Int(B[i]) - avgB);
                SB2 += b*b;
            }
            return SAB / Math.sqrt(SA2*SB2);
        }catch (Exception e){
            errorMsg = "相关性检测程序错误！"+e.getMessage();
            return 0;
        }
    }

    /**
     * 截取指定图像的一部分区域
     * @param srcImage 图像
     * @param rect 截取区域
     * @return 返回一部分区域的灰度数据
     */
    public byte[] CutImagetoByte(Image srcImage, Rect rect)
    {
        long ltime = System.currentTimeMillis();

        try{
            errorMsg = "";
            // A null rectangle returns null with a message.
            if (rect == null) throw new Exception("传入的截取区域为空");

            int top = rect.top;
            int bottom = rect.bottom;
            int left = rect.left;
            int right = rect.right;

            int i,j,k;
            // Swapped edges are put back in order, and the inclusive bounds are clamped to the
            // last row and column.
            if (left > right){ i = left; left = right; right = i; }
            if (top > bottom){ k = top; top = bottom; bottom = k; }
            if (top < 0) top = 0;
            if (bottom > srcImage.Height - 1) bottom = srcImage.Height - 1;
            if (left < 0) left = 0;
            if (right > srcImage.Width - 1) right = srcImage.Width - 1;

            // Returns the R bytes of the inclusive rectangle, row by row. Rect(10, 5, 12, 6) gives
            // 3 columns by 2 rows, which is 6 bytes.
            byte[] rData = new byte[(bottom-top+1)*(right-left+1)];
            j = 0;
            int m;
            for (i=top; i<bottom+1; i++)
            {
                k = i*srcImage.Width + left;
                for (m=left; m<right+1; m++)
                {
                    rData[j] = srcImage.R[k];
                    j++;
                    k++;
                }
            }
            return rData;
        }catch (Exception e){
            long rtime = System.currentTimeMillis();
            Log.e(TAG,String.format("截取图片数据结束，发生错误，耗时%dms" ,rtime-ltime ));
            errorMsg = "截取图片数据时发生错误！"+e.getMessage();
            return null;
        }
    }

    /**
     * 截取指定图像的一部分区域
     * @param srcImage 图像
     * @param rect 截取区域
     * @return 返回截取出的图像
     */
    public Image CutImage(Image srcImage, Rect rect)
    {
        long ltime = System.currentTimeMillis();

        try{
            errorMsg = "";
            if (rect == null) throw new Exception("传入的截取区域为空");

            int top = rect.top;
            int bottom = rect.bottom;
            int left = rect.left;
            int right = rect.right;

            int i,j,k;
            if (left > right){ i = left; left = right; right = i; }
            if (top > bottom){ k = top; top = bottom; bottom = k; }
            if (top < 0) top = 0;
            if (bottom > srcImage.Height - 1) bottom = srcImage.Height - 1;
            if (left < 0) left = 0;
            if (right > srcImage.Width - 1) right = srcImage.Width - 1;
            // Width and height are inclusive. Colour images copy all three channels, while gray
            // images copy only R and take the gray flag. A failed allocation returns null with
            // errorMsg left empty.
            int width = (right-left+1);
            int height = (bottom-top+1);
            Image dstImage = new Image();
            if (!dstImage.Allocate(width, height))
                return null;
            if (srcImage.IsGray()) dstImage.SetAsGray();
            j = 0;
            int m;
            for (i=top; i<bottom+1; i++)
            {
                k = i*srcImage.Width + left;
                for (m=left; m<right+1; m++)
                {
                    dstImage.R[j] = srcImage.R[k];
                    if (!dstImage.IsGray()){
                        dstImage.G[j] = srcImage.G[k];
                        dstImage.B[j] = srcImage.B[k];
                    }
                    j++;
                    k++;
                }
            }
            return dstImage;
        }catch (Exception e){
            long rtime = System.currentTimeMillis();
            Log.e(TAG,String.format("截取图片数据结束，发生错误，耗时%dms" ,rtime-ltime ));
            errorMsg = "截取图片数据时发生错误！"+e.getMessage();
            return null;
        }
    }

    /**
     * Maps a signed byte to 0..255: -1 becomes 255, -128 becomes 128, and non-negative values stay
     * the same.
     */
    private static int Byte2Int(byte b){
        int r = b;
        if (r<0) r = 256+r;
        return r;
    }
}
