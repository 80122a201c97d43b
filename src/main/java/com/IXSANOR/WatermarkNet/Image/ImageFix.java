package com.IXSANOR.WatermarkNet.Image;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;

import com.IXSANOR.WatermarkNet.Params.ParamsManager;
import com.IXSANOR.WatermarkNet.WCamera.ScaleConvert;

public class ImageFix {
	private static final String TAG = "ImageFix";

	private String errorMsg = "";

	private Context context = null;

	public ImageFix(Context context) {
		this.context = context;
	}

	public String GetErrorMsg() {
		return errorMsg;
	}

	/**
	 * Locates the four corner marks by template matching inside square corner regions of the image
	 * and writes their coordinates into the Xa..Xd and Ya..Yd fields of p_imgBGR. Returns false
	 * and sets errorMsg on null input or on any failure, including a later check such as glare or
	 * tilt. The corner order is 1 top-left, 2 bottom-left, 3 bottom-right, 4 top-right. The first
	 * corner that fails stops the search, so the corners after it keep their previous values.
	 */
	public boolean FindPoints(Image p_imgBGR, Boolean nghb) {
		if (p_imgBGR == null) {
			errorMsg = "传入的图像数据对象为空";
			return false;
		}
		errorMsg = "";
		Log.e(TAG, "定位程序（模板匹配）开始");
		Log.e(TAG, String.format("图像尺寸 w=%d h=%d 灰度=%b", p_imgBGR.Width, p_imgBGR.Height, p_imgBGR.IsGray()));
		long t = System.currentTimeMillis();
		int mobansize = ParamsManager.get(context)._MSize * 2;
		try {
			double minVa = ParamsManager.get(context)._TemplateMinVal;//模板矩阵黑点阈值
			double maxVa = ParamsManager.get(context)._TemplateMaxVal;//模板矩阵白点阈值
			// In binarised mode the pixels become exactly 0 or 1, so the configured template grey
			// levels are replaced by those two values.
			if (nghb)//纯黑纯白
			{
				minVa = 0.0;
				maxVa = 1.0;
			}
			int nTempTy = ParamsManager.get(context)._PointType;//模式
			Log.e(TAG, String.format("定位类型PointType=%d", nTempTy));
			Log.e(TAG, String.format("模板mobansize=%d", mobansize));
			// _MSize * 2 is always even, so Qsize equals mobansize here. For example, _MSize 5
			// gives Qsize 10, HalfQsize 5 and TemSize 100.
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
				// Each template is split into four Qsize/2 quadrants. r1 is top-left, c1
				// top-right, r2 bottom-left and c2 bottom-right, and ct starts the lower half at
				// TemSize/2. With Qsize 10, row i=0 fills indices 0-4 and 5-9, and the lower half
				// starts at 50.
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
			// The search region is square, because both sizes come from the same call. Every
			// per-corner buffer below is laid out row-major with stride mobansize1.
			int PointSize = ScaleConvert.get(context).getPointSizeInPreview();
			int mobansize1 = ScaleConvert.get(context).getPointSizeInPreview();
			// Cleared before the search. It is set back to true only when a later check (QR,
			// glare, tilt) is reached, which means all four corners were accepted.
			ParamsManager.get(context)._IsFind = false;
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
				double[] pixel_8bit_list = new double[mobansize1 * PointSize];
				double[] pixel_0 = new double[mobansize1 * PointSize];
				double[] pixel_1 = new double[mobansize1 * PointSize];
				double pixel_8bit;
				double gray0;
				int r0, g0, b0;
				double rgbsum = 0;
				int rgbCount = 0;
				// Binarised mode first takes the mean grey of the whole corner region. Each pixel
				// is then thresholded against that mean plus _FPV2_PointBinaryParam/255, so the
				// cut-off adapts to the lighting.
				if (nghb) {
					for (Ty = startY; Ty <= bottomY; Ty++) {
						int tid = Ty * p_imgBGR.Width + startX;
						for (Tx = startX; Tx <= rightX; Tx++, tid++) {
							if (p_imgBGR.IsGray()) {
								gray0 = Image.Byte2Int(p_imgBGR.R[tid]) / 255.0;
							} else {
								r0 = Image.Byte2Int(p_imgBGR.R[tid]);// 得到转换为无符号8位数的灰度
								g0 = Image.Byte2Int(p_imgBGR.G[tid]);// 得到转换为无符号8位数的灰度
								b0 = Image.Byte2Int(p_imgBGR.B[tid]);// 得到转换为无符号8位数的灰度
								// Luminance weights 0.299/0.587/0.114 on 0..1 channels. The result
								// stays within 0..1, just like the single-channel grey path.
								gray0 = (r0 / 255.0) * 0.299 + (g0 / 255.0) * 0.587 + (b0 / 255.0) * 0.114;
							}
							rgbsum += gray0;
							rgbCount++;
						}
					}
					pixel_8bit = rgbsum / (double) rgbCount;
				} else
					pixel_8bit = 0;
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
						if (nghb) {
							if (gray0 >= pixel_8bit + ParamsManager.get(context)._FPV2_PointBinaryParam / 255.0)
								pixel_8bit_list[ID] = 1.0;
							else
								pixel_8bit_list[ID] = 0.0;
						} else
							pixel_8bit_list[ID] = gray0;
						// The per-pixel distance to the black level and to the white level is
						// precomputed once, so each candidate position only needs to add these up.
						pixel_0[ID] = Math.abs(pixel_8bit_list[ID] - minVa);
						pixel_1[ID] = Math.abs(pixel_8bit_list[ID] - maxVa);
					}
				}
				double minn = Double.MAX_VALUE;
				double kop;
				int pX, pY;
				int mx2 = 0;
				int my2 = 0;
				double xcount = (double) Qsize;
				boolean FindSP = false;
				// A position is accepted only if its total mismatch is at most half the template
				// area. For Qsize 10 that limit is 50, which in binarised mode means at most 50 of
				// the 100 pixels may disagree.
				double temp = 0.5 * xcount * xcount;//点数比例控制
				//从中间往左上截取模板点进行匹配比较
				for (pY = HalfQsize; pY <= PointSize - HalfQsize; pY++) {
					for (pX = HalfQsize; pX <= mobansize1 - HalfQsize; pX++) {
						int TID = 0;// 模板内的序号
						kop = 0;
						for (i = 0; i < Qsize; i++) {
							ID = (pY - HalfQsize + i) * mobansize1 + pX - HalfQsize;
							for (j = 0; j < Qsize; j++, ID++, TID++) {
								if (Template[TID] == 0)// 0是指黑点
								{
									kop += pixel_0[ID];
								} else {
									kop += pixel_1[ID];
								}
							}
						}
						if (kop <= temp)// 记录位置
						{
							// A strict less-than keeps the first (top-most, then left-most)
							// position among equal scores.
							if (kop < minn) {
								minn = kop;
								mx2 = pX;
								my2 = pY;
								FindSP = true;
							}
						}
					}
				}
				// The required contrast between quadrants is a fraction of the black-to-white
				// span. In binarised mode 0.99 demands a full 1 - 0 step.
				double heise = ParamsManager.get(context)._BWThreshold * (maxVa - minVa);//黑白点阈值
				if (nghb) {
					heise = 0.99;
				}
				if (FindSP == true) {
					//记录找到的四边的坐标，分别记录
					if (nTempTy == 1)//设定点类型不同，取点方式不同
					{
						double indA, indB, indC, indD;
						// The four quadrant centres are sampled at HalfQsize/2 from the match
						// centre. This is integer division, so HalfQsize 5 gives an offset of 2.
						// indA is top-left, indB top-right, indC bottom-left and indD
						// bottom-right.
						indA = pixel_8bit_list[(my2 - Math.round(HalfQsize / 2)) * mobansize1 + mx2 - Math.round(HalfQsize / 2)];
						indB = pixel_8bit_list[(my2 - Math.round(HalfQsize / 2)) * mobansize1 + mx2 + Math.round(HalfQsize / 2)];
						indC = pixel_8bit_list[(my2 + Math.round(HalfQsize / 2)) * mobansize1 + mx2 - Math.round(HalfQsize / 2)];
						indD = pixel_8bit_list[(my2 + Math.round(HalfQsize / 2)) * mobansize1 + mx2 + Math.round(HalfQsize / 2)];
						switch (k) {
							case 1://左上
								// This is a second check after the best match. The bright
								// quadrants must each exceed both dark ones by more than heise,
								// otherwise the match is rejected as not a real mark.
								if ((indC - indA > heise) && (indC - indD > heise) && (indB - indD > heise) && (indB - indA > heise)) {
									p_imgBGR.Xa = mx2;
									p_imgBGR.Ya = my2;
									ParamsManager.get(context)._Find1 = true;
									Log.e(TAG, String.format("找到定位点1：Xa=%d Ya=%d", p_imgBGR.Xa, p_imgBGR.Ya));
								} else {
									p_imgBGR.Xa = 0;
									p_imgBGR.Ya = 0;
									ParamsManager.get(context)._Find1 = false;
									// The coordinates are reset to the region corner before
									// throwing, so callers that read them after a failure see the
									// image corner rather than stale values.
									throw new Exception("黑点判断失败，无法找到定位点1");
								}
								break;
							case 2://左下
								if ((indA - indC > heise) && (indA - indB > heise) && (indD - indB > heise) && (indD - indC > heise)) {
									p_imgBGR.Xb = mx2;
									// Converts the region-local row back to image rows. The region
									// starts at Height - PointSize, and the extra -1 is part of
									// the stored value. For Height 480 and PointSize 40, my2 20
									// gives Yb 459.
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
						switch (k) {
							case 1://左上
								// Type 2 has a single bright quadrant, so it must exceed all three
								// others.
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
						switch (k) {
							case 1://左上
								// Type 3 has a single dark quadrant, so all three others must
								// exceed it.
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
					// No window scored within the mismatch limit for this corner.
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
				ParamsManager.get(context)._IsFind = true;
				int left, top, right, bottom;
				// The bounding box takes the outermost x and y among the four found corners.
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
				byte[] tmp = CutImagetoByte(p_imgBGR, cutrect);
				int count = 0;
				for (i = 0; i < tmp.length; i++) {
					// Counts pixels brighter than _FaculaPixelValue inside the marked area.
					if (Byte2Int(tmp[i]) > ParamsManager.get(context)._FaculaPixelValue) {//统计亮像素数量
						count++;
					}
				}
				// The bright-pixel share is expressed per ten thousand of the box area. For
				// example, 30 bright pixels in a 100 x 100 box gives 30.0. It is compared against
				// _FaculaThreshold, and reaching the threshold fails the call.
				double countr = ((double) count * 10000.0d / ((double) (right - left))) / (double) (bottom - top);
				Log.e(TAG, String.format("光斑点数量：%d，百分比(万分之一)：%f", count, countr));
				ParamsManager.get(context)._CameraMessage = String.format("光斑点数量：%d，百分比(万分之一)：%f", count, countr);
				if (countr >= ParamsManager.get(context)._FaculaThreshold) {
					throw new Exception("拍摄图像有光斑");
				}
			}
			//垂直检测
			if (ParamsManager.get(context)._LimitVertical == true) {
				ParamsManager.get(context)._IsFind = true;
				// In a straight-on shot, opposite corners share an x or a y, so each difference
				// would be 0. dL1 and dR1 compare x on the left and right edges, and dB1 and dT1
				// compare y on the bottom and top edges.
				int dL1 = p_imgBGR.Xa - p_imgBGR.Xb;//左边，如果两个定位点没有偏差，那么应该一样大
				int dB1 = p_imgBGR.Yc - p_imgBGR.Yb;
				int dR1 = p_imgBGR.Xc - p_imgBGR.Xd;
				int dT1 = p_imgBGR.Ya - p_imgBGR.Yd;
				// The arrow and rotation flags are cleared first, so only the flags for the
				// current image remain set.
				ParamsManager.get(context)._LeftArrow = false;
				ParamsManager.get(context)._DownArrow = false;
				ParamsManager.get(context)._UpArrow = false;
				ParamsManager.get(context)._RightArrow = false;
				ParamsManager.get(context)._AntiClockwise = false;
				ParamsManager.get(context)._Clockwise = false;

				// Any single edge beyond its limit fails the call, even when no direction flag
				// matches the sign pattern.
				if (Math.abs(dL1) > ParamsManager.get(context)._LimitX
						|| Math.abs(dB1) > ParamsManager.get(context)._LimitY
						|| Math.abs(dR1) > ParamsManager.get(context)._LimitX
						|| Math.abs(dT1) > ParamsManager.get(context)._LimitY) {
					// When both horizontal edges tilt the same way, the frame is skewed in one
					// direction and an arrow is shown. When they tilt opposite ways, the frame is
					// rotated. Several flags can be true at once.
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
			System.gc();
			return true;
		} catch (Exception e) {
			t = System.currentTimeMillis() - t;
			Log.e(TAG, String.format("定位程序（模板匹配）结束，发生错误，耗时%dms", t));
			// Every failure path above ends here with the exception message appended, and the
			// method reports false instead of throwing.
			errorMsg = "寻找定位点时发生错误！" + e.getMessage();
			System.gc();
			return false;
		}
	}
}
