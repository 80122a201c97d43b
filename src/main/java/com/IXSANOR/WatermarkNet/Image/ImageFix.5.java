package com.IXSANOR.WatermarkNet.Image;
import android.util.Log;

public class ImageFix {

    private static final String TAG;

    // 双三次内插
    public Image ImageBicubic(Image srcImg)
    {
        long CurrentTime = System.currentTimeMillis();

        if( srcImg == null )
            return null;

        int srcW = srcImg.Width;
        int srcH = srcImg.Height;

        // Integer halving drops an odd last row or column, so a 5x3 source becomes 2x1. A
        // 1-pixel-wide source gives a width of 0.
        int desW = srcW / 2;
        int desH = srcH / 2;

        Image pImage = new Image();
        if( !pImage.Allocate(desW, desH) )
            return null;

        // The gray flag must be copied here because the loop below writes the same value to R, G
        // and B only for gray input.
        if( srcImg.IsGray() )
            pImage.SetAsGray();

        for( int j = 0; j < desH; j ++ ) {

            double V = j / 0.5;
            int y = (int) V;
            double v = V - y;

            int dst = j * desW;

            for( int i = 0; i < desW; i ++ ) {

                double U = i / 0.5;
                int x = (int) U;
                double u = U - x;

                // The returned value packs the channels as 0xRRGGBB, each already clamped to
                // 0..255.
                int RGB = interpolate(srcImg, x, y, u, v, srcW, srcH);
                int R = ( RGB >> 16 ) & 0xff;
                int G = ( RGB >> 8 ) & 0xff;
                int B = RGB & 0xff;

                // Gray images use only the R result for all three channels, so G and B of the
                // source are never read for the output.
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
     * Computes a 4x4 bicubic sample around (x + u, y + v) and returns it packed as 0xRRGGBB.
     */
    private int interpolate(Image srcImg, int x, int y, double u, double v, int srcW, int srcH) {

        int[][] R = new int[4][4];
        int[][] G = new int[4][4];
        int[][] B = new int[4][4];

        int[] px = new int[4];
        int[] py = new int[4];

        // The window covers source columns x-1..x+2 and rows y-1..y+2. Out-of-range neighbours are
        // clamped to the image border below.
        px[0] = x - 1;	px[1] = x;	 px[2] = x + 1;	px[3] = x + 2;
        py[0] = y - 1;	py[1] = y;	 py[2] = y + 1;	py[3] = y + 2;

        // Only px[0], px[2] and px[3] are clamped (and the same for py). x and y themselves must
        // already lie inside the image.
        if( px[0] < 0 ) px[0] = 0;
        if( py[0] < 0 ) py[0] = 0;
        if( px[2] > srcW - 1 ) px[2] = srcW - 1;
        if( py[2] > srcH - 1 ) py[2] = srcH - 1;
        if( px[3] > srcW - 1 ) px[3] = srcW - 1;
        if( py[3] > srcH - 1 ) py[3] = srcH - 1;

        for( int j = 0; j < 4; j ++ ) {

            // Source planes are row-major, so a pixel sits at row * srcW + column.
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

        // Kernel distances from the sample point to the four taps are 1+u, u, 1-u and 2-u. With u
        // = 0 the weights are 0, 1, 0, 0.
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

        // The first pass collapses each of the four columns vertically using yf. The next lines
        // blend those four column sums horizontally using xf.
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

        // The cubic kernel has negative lobes, so a sum can fall below 0 or exceed 255 at sharp
        // edges. Clamping keeps the value inside one 8-bit channel before packing.
        if( R1 < 0 ) R1 = 0;
        else if( R1 > 255 ) R1 = 255;

        if( G1 < 0 ) G1 = 0;
        else if( G1 > 255 ) G1 = 255;

        if( B1 < 0 ) B1 = 0;
        else if( B1 > 255 ) B1 = 255;

        return (R1 << 16) | (G1 << 8) | B1;
    }

    /**
     * Cubic convolution kernel with a = -1. It gives 1 at distance 0 and 0 at distances 1 and 2,
     * so integer sample points are reproduced exactly. It returns 0 beyond distance 2.
     */
    private double sinx_x(double x)  // sinX/X 插值核
    {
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
    public Image ImageZoomIn2X(Image srcImg)
    {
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
        SrcXCoor[0] = 0; SrcXCoor[SrcXCoor.length - 1] = SrcWidth - 1;
        for( int i = 0; i < SrcWidth; i ++ ) SrcXCoor[i + 1] = i;
        SrcYCoor[0] = 0; SrcYCoor[SrcYCoor.length - 1] = SrcHeight - 1;
        for( int i = 0; i < SrcHeight; i ++ ) SrcYCoor[i + 1] = i;

        if( srcImg.IsGray() )
        {  // 处理灰度图像
            int Index;
            int Index1, Index2, Index3, Index4;
            double[] SrcR = new double[4];
            // Intermediate rows have full source height but halved width. The second pass indexes
            // this buffer with DesWidth as its row stride.
            double[] Result = new double[SrcHeight * DesWidth];
            // 1. 宽度方向插值
            for( int y = 0; y < SrcHeight; y ++ ) {
                int DesIndex = y * DesWidth;
                int SrcIndex = y * SrcWidth;
                // Steps by 2 while a pair remains, so an odd last column is dropped. SrcWidth = 5
                // writes outputs 0 and 1 only.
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

            // Set only after writing all three planes, which hold identical values in this branch.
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
        if (!image.Allocate(desWidth, desHeight))
            return null;

        double dy, dx;
        // 遍历新图像采点
        for (int y = 0; y < desHeight; ++y)
        {
            dy = 1.0 * y * (srcImg.Height - 1) / (desHeight - 1);
            double scaleX = (srcImg.Width - 1) * 1.0 / (desWidth - 1);
            for (int x = 0; x < desWidth; ++x)
            {
                int index = y * desWidth + x;
                dx = x * scaleX;
                image.R[index] = Interp2(srcImg.R, srcImg.Width, srcImg.Height, dx, dy);
                // For gray sources only R is interpolated and then copied, which saves two of the
                // three samplings.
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
        // Counter walks the planes linearly, so the i/j order does not matter. It ends at Width *
        // Height.
        for (int i = 0; i < srcImg.Width; ++i)
        {
            for (int j = 0; j < srcImg.Height; ++j, ++Counter)
            {
                TotalColor += Image.Byte2Int(srcImg.R[Counter]);
                if (!srcImg.IsGray())
                    TotalColor += Image.Byte2Int(srcImg.G[Counter]) + Image.Byte2Int(srcImg.B[Counter]);
            }
        }
        // The division is done in long arithmetic, so the fraction is dropped before conversion to
        // double. Totals of 7 over 2 pixels give 3.0. An empty image makes Counter 0 and throws
        // ArithmeticException.
        double Gray = !srcImg.IsGray() ? TotalColor / Counter / 3 : TotalColor / Counter;
        long endTime = System.currentTimeMillis();
        Log.e(TAG, String.format("亮度计算结束，耗时%dms", endTime-startTime));
        return Gray;
    }

    // 取点插值函数
    private byte Interp2(byte[] image, int w, int h, double srcX, double srcY)
    {
        // 计算取点坐标
        double sy1 = Math.floor(srcY);
        int y1 = (int)sy1;
        int y2 = y1 + 1;
        double sx1 = Math.floor(srcX);
        int x1 = (int)sx1;
        int x2 = x1 + 1;

        if (y1 < 0) y1 = 0;
        if (y1 >= h) y1 = h - 1;
        // At the last row or column, y2 and x2 collapse onto y1 and x1, so the two taps read the
        // same pixel.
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
     * Bilinear sample of three planes at once, returned as {R, G, B}. The index and weight
     * arithmetic is shared across channels.
     */
    private byte[] Interp2(byte[] image1, byte[] image2, byte[] image3, int w, int h, double srcX, double srcY)
    {
        int x1 = (int)Math.floor(srcX);
        int x2 = x1 + 1;
        int y1 = (int)Math.floor(srcY);
        int y2 = y1 + 1;

        if (x1 < 0) x1 = 0;
        // If x1 falls past the edge it moves to w - 2, so x1 and x2 stay a distinct adjacent pair.
        // This requires w and h of at least 2.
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

}
