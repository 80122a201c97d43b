package com.IXSANOR.WatermarkNet.Image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.IXSANOR.WatermarkNet.Params.ParamsManager;
import com.IXSANOR.WatermarkNet.WCamera.RGBLuminanceSource;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.EncodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.util.Hashtable;

// 图像基本处理类
public class ImageFix {
    /**
     * This sorts in place in ascending order and returns the same array it was given. Because the
     * inner scan runs from the end with a strict <, equal minima resolve to the highest index.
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
        // A null image returns 0 and sets errorMsg, so the caller cannot tell this apart from "no
        // bright pixels" without checking errorMsg.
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
                        // Only the R channel is tested. The test is strict, so with bound 0.5 the
                        // threshold is 127.5 and values from 128 up count.
                        if (Image.Byte2Int(image.R[i * w + j]) > 255 * bound) {
                            num_bw = num_bw + 1;
                        }
                    }
                }
            } else {
            }
            // The int divisor is promoted to double, so a 0x0 image gives NaN rather than
            // throwing.
            return (double) num_bw / (w * h);
        } catch (Exception e) {
            errorMsg+=e.getMessage();
            return 0;
        }
    }

    // 图像校正
    // 按四个角点 (Xa,Ya)、(Xb,Yb)、(Xc,Yc)、(Xd,Yd) 把图像透视校正为 (ww*2)x(hh*2) 的网格，再放大2倍
    public Image ImageCorrect(Image image, int ww, int hh) {
        // errorMsg is cleared per call, so after a null return it holds only this call's failure
        // text.
        errorMsg="";

        try {
            Log.e(TAG, "图像校正开始");
            Log.e(TAG, String.format("图像尺寸 w=%d h=%d 灰度=%b 目标尺寸 w=%d h=%d", image.Width, image.Height, image.IsGray(), ww, hh));
            long time1 = System.currentTimeMillis();
            int x1, y1, x4, y4, x3, y3, x2, y2;
            int i, j;
            // The grid is twice the requested size, and the result is then enlarged a further 2
            // times.
            int w = ww * 2;
            int h = hh * 2;
            Image imageOut = new Image();
            if (!imageOut.Allocate(w, h)) {
                throw new Exception("内存空间不足！");
            }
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
            // The left edge runs from corner a (row 0) to corner b (row h-1), and the right edge
            // runs from d to c. Both ends are pinned exactly, and only the inner rows are
            // interpolated.
            lefx[0] = x1;
            lefy[0] = y1;
            rigx[0] = x4;
            rigy[0] = y4;
            lefx[h - 1] = x2;
            lefy[h - 1] = y2;
            rigx[h - 1] = x3;
            rigy[h - 1] = y3;
            ParamsManager.get(context)._DebugStr += "计算左右两条边上的网格点\n";
            for (i = 1; i < h - 1; i++) {
                // p is the remaining-to-covered ratio for row i, skewed by kLeft/kRight. With k=1
                // and h=5, row 1 gets p=3/1=3, so lefx=(3*x1+x2)/4, a quarter of the way from
                // corner a to corner b.
                double p = 1.0 * (h - i - 1) / (kLeft * i);
                double q = 1.0 * (h - i - 1) / (i * kRight);
                lefx[i] = (x1 * p + x2) / (p + 1.0);
                lefy[i] = (y2 + y1 * p) / (p + 1.0);
                rigx[i] = (x3 + x4 * q) / (q + 1.0);
                rigy[i] = (y3 + y4 * q) / (q + 1.0);
                String.format("n1=%.2f,n3=%.2f,x2=%d,y2=%d,x3=%d,y3=%d\n", p, q, x2, y2, x3, y3);
            }
            double[] upx = new double[w], upy = new double[w];
            double[] dox = new double[w], doy = new double[w];
            // The top grid line runs from b (column 0) to c, and the bottom one runs from a to d.
            // The inner columns use the same p-ratio weighting as the rows, with kUp and kDown.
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
                        // A column line that is almost vertical has no usable slope, so the sample
                        // x is taken straight from the column. Only the row line then gives y.
                        if (Math.abs(dox[i] - upx[i]) < 0.0001) {
                            x2p = dox[i];
                            y2p = n1p * x2p - b1p;
                        } else {
                            // This intersects the row line through lefx/rigx[j] with the column
                            // line through upx/dox[i]. The crossing is the source pixel for output
                            // (i, j).
                            n2p = (doy[i] - upy[i]) / (dox[i] - upx[i]);
                            x2p = (upy[i] + b1p - upx[i] * n2p) / (n1p - n2p);
                            y2p = n1p * x2p - b1p;
                        }
                        data1 = Interp2(image.R, image.Width, image.Height, x2p, y2p);
                        imageOut.R[index1] = data1;
                        imageOut.G[index1] = data1;
                        imageOut.B[index1] = data1;
                        // index1 advances row by row (j outer, i inner), so the output is filled
                        // in row-major order from index 0 to w*h-1.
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
            // The zoom must read imageOut before it is deleted, so Delete stays after this call.
            Image image2 = ImageZoomIn2X(imageOut);
            imageOut.Delete();

            long time2 = System.currentTimeMillis();
            Log.e(TAG, String.format("图像校正结束，耗时%dms", time2 - time1));
            System.gc();
            return image2;
        } catch (Exception e) {
            e.printStackTrace();
            System.gc();
            errorMsg+="校正图像时发生错误！"+e.getMessage();
            return null;
        }
    }

    private static final String TAG = ImageFix.class.getSimpleName();

    private Context context = null;

    private String errorMsg = "";

    /**
     * This returns the decoded text, or null when ZXing finds no code or it fails its checksum or
     * format check. Any other exception propagates to the caller.
     */
    public String QRCode(Image image) {
        Bitmap bitmap = image.CreateBitmap();
        Hashtable hints = new Hashtable();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8"); //设置二维码内容的编码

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

}
