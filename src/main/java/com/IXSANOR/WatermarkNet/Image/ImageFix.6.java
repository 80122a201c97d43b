package com.IXSANOR.WatermarkNet.Image;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;

import com.IXSANOR.WatermarkNet.Params.ParamsManager;

/**
 * Compares a new image against a base image by grey-level correlation of four corner squares, and
 * helps choose the rotation of the base image that matches best. Every method writes failures to
 * errorMsg and returns null or 0 instead of throwing.
 */
public class ImageFix {
    private static final String TAG;
    private Context context = null;
    private String errorMsg="";
    /**
     * 对三个通道做加权插值
     * @param Pixs  图像第一通道
     * @param Pixr  图像第二通道
     * @param Pixb  图像第三通道
     * @param imgw  图像宽
     * @param imgh  图像高
     * @param u     图像横向坐标
     * @param v     图像纵向坐标
     * @return 3×1的矩阵
     */
    private byte[] Interp2new(byte[] Pixs,byte[] Pixr,byte[] Pixb,int imgw,int imgh,double u,double v){
        // Bicubic-style 4x4 neighbourhood: rows i3,i1,i2,i4 and columns j3,j1,j2,j4 are floor-1,
        // floor, floor+1, floor+2, each clamped into the image so edge samples repeat the border
        // pixel instead of indexing outside the arrays.
        int i1 = (int)Math.floor(v);        i1 = i1<0 ? 0 : i1;
        int i2 = (int)Math.floor(v)+1;      i2 = i2>imgh-1 ? imgh-1 : i2;
        int i3 = (int)Math.floor(v)-1;      i3 = i3<0 ? 0 : i3;
        int i4 = (int)Math.floor(v)+2;      i4 = i4>imgh-1 ? imgh-1: i4;
        int j1 = (int)Math.floor(u);        j1 = j1<0 ? 0 : j1;
        int j2 = (int)Math.floor(u)+1;      j2 = j2>imgw-1 ? imgw-1: j2;
        int j3 = (int)Math.floor(u)-1;      j3 = j3<0 ? 0 : j3;
        int j4 = (int)Math.floor(u)+2;      j4 = j4>imgw-1 ? imgw-1: j4;

        byte[] p = new byte[3];

        byte Ztemp1_p = Pixs[i3*imgw + j3];
        byte Ztemp1_f = Pixs[i3*imgw + j1];
        byte Ztemp1_n = Pixs[i3*imgw + j2];
        byte Ztemp1_m = Pixs[i3*imgw + j4];
        byte Ztemp2_p = Pixs[i1*imgw + j3];
        byte Ztemp2_f = Pixs[i1*imgw + j1];
        byte Ztemp2_n = Pixs[i1*imgw + j2];
        byte Ztemp2_m = Pixs[i1*imgw + j4];
        byte Ztemp3_p = Pixs[i2*imgw + j3];
        byte Ztemp3_f = Pixs[i2*imgw + j1];
        byte Ztemp3_n = Pixs[i2*imgw + j2];
        byte Ztemp3_m = Pixs[i2*imgw + j4];
        byte Ztemp4_p = Pixs[i4*imgw + j3];
        byte Ztemp4_f = Pixs[i4*imgw + j1];
        byte Ztemp4_n = Pixs[i4*imgw + j2];
        byte Ztemp4_m = Pixs[i4*imgw + j4];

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

        // Outer columns are scaled by 0.3333*0.25 and inner columns by 0.75; with the example
        // weights the four factors sum to about 1.0, so a flat neighbourhood keeps its value only
        // while the point is interior and unclamped.
        double Y1 = Image.Byte2Double(Ztemp1_m)*du1*0.3333*0.25 + Image.Byte2Double(Ztemp1_n)*du2*0.75 +
                Image.Byte2Double(Ztemp1_f)*du3*0.75 + Image.Byte2Double(Ztemp1_p)*du4*0.3333*0.25;
        double Y2 = Image.Byte2Double(Ztemp2_m)*du1*0.3333*0.25 + Image.Byte2Double(Ztemp2_n)*du2*0.75 +
                Image.Byte2Double(Ztemp2_f)*du3*0.75 + Image.Byte2Double(Ztemp2_p)*du4*0.3333*0.25;
        double Y3 = Image.Byte2Double(Ztemp3_m)*du1*0.3333*0.25 + Image.Byte2Double(Ztemp3_n)*du2*0.75 +
                Image.Byte2Double(Ztemp3_f)*du3*0.75 + Image.Byte2Double(Ztemp3_p)*du4*0.3333*0.25;
        double Y4 = Image.Byte2Double(Ztemp4_m)*du1*0.3333*0.25 + Image.Byte2Double(Ztemp4_n)*du2*0.75 +
                Image.Byte2Double(Ztemp4_f)*du3*0.75 + Image.Byte2Double(Ztemp4_p)*du4*0.3333*0.25;
        // The same weighting is applied vertically to the four row results, using dv instead of
        // du.
        double X = Y4*dv1*0.3333*0.25 + Y3*dv2*0.75 + Y2*dv3*0.75 + Y1*dv4*0.3333*0.25;

        // Truncates toward zero and keeps only the low 8 bits, so a result above 255 or below 0
        // wraps rather than saturating.
        p[0] = (byte)(int)X;

        Ztemp1_p = Pixr[i3*imgw + j3];
        Ztemp1_f = Pixr[i3*imgw + j1];
        Ztemp1_n = Pixr[i3*imgw + j2];
        Ztemp1_m = Pixr[i3*imgw + j4];
        Ztemp2_p = Pixr[i1*imgw + j3];
        Ztemp2_f = Pixr[i1*imgw + j1];
        Ztemp2_n = Pixr[i1*imgw + j2];
        Ztemp2_m = Pixr[i1*imgw + j4];
        Ztemp3_p = Pixr[i2*imgw + j3];
        Ztemp3_f = Pixr[i2*imgw + j1];
        Ztemp3_n = Pixr[i2*imgw + j2];
        Ztemp3_m = Pixr[i2*imgw + j4];
        Ztemp4_p = Pixr[i4*imgw + j3];
        Ztemp4_f = Pixr[i4*imgw + j1];
        Ztemp4_n = Pixr[i4*imgw + j2];
        Ztemp4_m = Pixr[i4*imgw + j4];

        Y1 = Image.Byte2Double(Ztemp1_m)*du1*0.3333*0.25 + Image.Byte2Double(Ztemp1_n)*du2*0.75 +
                Image.Byte2Double(Ztemp1_f)*du3*0.75 + Image.Byte2Double(Ztemp1_p)*du4*0.3333*0.25;
        Y2 = Image.Byte2Double(Ztemp2_m)*du1*0.3333*0.25 + Image.Byte2Double(Ztemp2_n)*du2*0.75 +
                Image.Byte2Double(Ztemp2_f)*du3*0.75 + Image.Byte2Double(Ztemp2_p)*du4*0.3333*0.25;
        Y3 = Image.Byte2Double(Ztemp3_m)*du1*0.3333*0.25 + Image.Byte2Double(Ztemp3_n)*du2*0.75 +
                Image.Byte2Double(Ztemp3_f)*du3*0.75 + Image.Byte2Double(Ztemp3_p)*du4*0.3333*0.25;
        Y4 = Image.Byte2Double(Ztemp4_m)*du1*0.3333*0.25 + Image.Byte2Double(Ztemp4_n)*du2*0.75 +
                Image.Byte2Double(Ztemp4_f)*du3*0.75 + Image.Byte2Double(Ztemp4_p)*du4*0.3333*0.25;
        X = Y4*dv1*0.3333*0.25 + Y3*dv2*0.75 + Y2*dv3*0.75 + Y1*dv4*0.3333*0.25;

        p[1] = (byte)(int)X;

        Ztemp1_p = Pixb[i3*imgw + j3];
        Ztemp1_f = Pixb[i3*imgw + j1];
        Ztemp1_n = Pixb[i3*imgw + j2];
        Ztemp1_m = Pixb[i3*imgw + j4];
        Ztemp2_p = Pixb[i1*imgw + j3];
        Ztemp2_f = Pixb[i1*imgw + j1];
        Ztemp2_n = Pixb[i1*imgw + j2];
        Ztemp2_m = Pixb[i1*imgw + j4];
        Ztemp3_p = Pixb[i2*imgw + j3];
        Ztemp3_f = Pixb[i2*imgw + j1];
        Ztemp3_n = Pixb[i2*imgw + j2];
        Ztemp3_m = Pixb[i2*imgw + j4];
        Ztemp4_p = Pixb[i4*imgw + j3];
        Ztemp4_f = Pixb[i4*imgw + j1];
        Ztemp4_n = Pixb[i4*imgw + j2];
        Ztemp4_m = Pixb[i4*imgw + j4];

        Y1 = Image.Byte2Double(Ztemp1_m)*du1*0.3333*0.25 + Image.Byte2Double(Ztemp1_n)*du2*0.75 +
                Image.Byte2Double(Ztemp1_f)*du3*0.75 + Image.Byte2Double(Ztemp1_p)*du4*0.3333*0.25;
        Y2 = Image.Byte2Double(Ztemp2_m)*du1*0.3333*0.25 + Image.Byte2Double(Ztemp2_n)*du2*0.75 +
                Image.Byte2Double(Ztemp2_f)*du3*0.75 + Image.Byte2Double(Ztemp2_p)*du4*0.3333*0.25;
        Y3 = Image.Byte2Double(Ztemp3_m)*du1*0.3333*0.25 + Image.Byte2Double(Ztemp3_n)*du2*0.75 +
                Image.Byte2Double(Ztemp3_f)*du3*0.75 + Image.Byte2Double(Ztemp3_p)*du4*0.3333*0.25;
        Y4 = Image.Byte2Double(Ztemp4_m)*du1*0.3333*0.25 + Image.Byte2Double(Ztemp4_n)*du2*0.75 +
                Image.Byte2Double(Ztemp4_f)*du3*0.75 + Image.Byte2Double(Ztemp4_p)*du4*0.3333*0.25;
        X = Y4*dv1*0.3333*0.25 + Y3*dv2*0.75 + Y2*dv3*0.75 + Y1*dv4*0.3333*0.25;

        p[2] = (byte)(int)X;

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

            // A size mismatch is first resolved by resizing the new image to the base size; the
            // check is then repeated and the call fails only if the sizes still differ.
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
            //模板旋转270度
            double[] nTemp_3 = Rect20_Corr2(Pic0, PicBase.RotateImage(3));
            double[] nTemp_90 = null;
            double[] nTemp_180 = null;

            if(PicBase.Width==PicBase.Height){
                // 旋转90度
                Pic1 = PicBase.RotateImage(1);
                // 旋转180度
                Pic2 = PicBase.RotateImage(2);
                //计算相关性,旋转90度
                nTemp_90 = Rect20_Corr2(Pic0, Pic1);
                //旋转180的相关性
                nTemp_180 = Rect20_Corr2(Pic0, Pic2);
            }

            double nTemp_0_total = 0.0f;
            double nTemp_3_total = 0.0f;
            double nTemp_90_total = 0.0f;
            double nTemp_180_total = 0.0f;

            // Each candidate is scored by the sum of its four corner correlations; nTemp_90 and
            // nTemp_180 are read only in the square case, where they are non-null.
            for(int j=0;j<nTemp_0.length;j++){
                nTemp_0_total += nTemp_0[j];
                nTemp_3_total += nTemp_3[j];
                if(PicBase.Width==PicBase.Height){
                    nTemp_90_total += nTemp_90[j];
                    nTemp_180_total += nTemp_180[j];
                }
            }

            //选定最大R值
            for(int j=0;j<nTemp_0.length;j++) {
                coor[j] = nTemp_0[j];
            }
            // coor[0..3] hold the winning corner correlations and coor[4] holds its rotation code:
            // 0, 1, 2 or 3. Strict greater-than means a tie keeps the earlier candidate, in the
            // order 0, 3, 1, 2.
            coor[4] = 0.0;        //0
            if(nTemp_3_total>nTemp_0_total){
                for(int j=0;j<nTemp_3.length;j++){
                    coor[j] = nTemp_3[j];
                }
                coor[4] = 3.0;    //270
                // The running best total is carried forward so each later candidate must beat the
                // current winner, not just the unrotated score.
                nTemp_0_total = nTemp_3_total;
            }
            if(PicBase.Width==PicBase.Height){
                if(nTemp_90_total>nTemp_0_total){
                    for(int j=0;j<nTemp_90.length;j++){
                        coor[j] = nTemp_90[j];
                    }
                    coor[4] = 1.0;    //90
                    nTemp_0_total = nTemp_90_total;
                }
                if(nTemp_180_total>nTemp_0_total){
                    for(int j=0;j<nTemp_180.length;j++){
                        coor[j] = nTemp_180[j];
                    }
                    coor[4] = 2.0;    //180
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

        // Rectangles are placed using PicNew's size, and the same rectangles are cut from PicBase,
        // so both images must have equal dimensions.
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
        // arithmetic, then by 0.9. Example: means 120 and 100 turn a base value 100 into 120,
        // stored as 108. The length comes from PicNew, so PicBase must be at least as long.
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

            // Means are integer divisions. An empty array or a base mean of 0 throws
            // ArithmeticException, which is caught and returns null.
            rMu /= npix;
            rMu2 /= npix;

            byte[] rPixr = new byte[npix];
            //进行亮度修正
            for (i=0; i<npix; i++){
                int r = Byte2Int(PicBase[i]) * rMu / rMu2;
                rPixr[i] = (byte) (int) (r * 0.9);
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
                a = (double)Byte2Int(A[i]) - avgA;
                b = ((double)Byte2Int(B[i]) - avgB);
                SAB += a*b;
                a = ((double)Byte2Int(A[i]) - avgA);
                SA2 += a*a;
                b = ((double)Byte2Int(B[i]) - avgB);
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
            if (rect == null) throw new Exception("传入的截取区域为空");

            int a = rect.top;
            int b = rect.bottom;
            int c = rect.left;
            int d = rect.right;

            int i,j,k;
            // Swapped edges are put back in order, and bounds are clamped to [0, Height] and [0,
            // Width]. A bound equal to Height or Width still reads one pixel beyond the last row
            // or column, and the exception that raises returns null.
            if (c > d){ i = c; c = d; d = i; }
            if (a > b){ k = a; a = b; b = k; }
            if (a < 0) a = 0;
            if (b > srcImage.Height) b = srcImage.Height;
            if (c < 0) c = 0;
            if (d > srcImage.Width) d = srcImage.Width;

            byte[] rData = new byte[(b-a+1)*(d-c+1)];
            j = 0;
            int m;
            for (i=a; i<b+1; i++)
            {
                k = i*srcImage.Width + c;
                for (m=c; m<d+1; m++)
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

            int a = rect.top;
            int b = rect.bottom;
            int c = rect.left;
            int d = rect.right;

            int i,j,k;
            if (c > d){ i = c; c = d; d = i; }
            if (a > b){ k = a; a = b; b = k; }
            if (a < 0) a = 0;
            if (b > srcImage.Height) b = srcImage.Height;
            if (c < 0) c = 0;
            if (d > srcImage.Width) d = srcImage.Width;
            int width = (d-c+1);
            int height = (b-a+1);
            Image dstImage = new Image();
            if (!dstImage.Allocate(width, height))
                return null;
            if (srcImage.IsGray()) dstImage.SetAsGray();
            j = 0;
            int m;
            for (i=a; i<b+1; i++)
            {
                k = i*srcImage.Width + c;
                for (m=c; m<d+1; m++)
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
     * Reads a signed Java byte as an unsigned value from 0 to 255; for example, -1 becomes 255.
     */
    private static int Byte2Int(byte b){
        int r = (int)b;
        if (r<0) r = 256+r;
        return r;
    }

}
