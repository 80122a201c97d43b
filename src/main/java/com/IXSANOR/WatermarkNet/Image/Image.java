/*
 * Holds an image as three separate byte planes plus four locating points, and converts it to and
 * from the forms the app uses. Decoded files come in; BMP files, raw plane streams and Android
 * bitmaps go out. Allocate clears every plane and the gray flag, so a loaded image is always
 * colour, and callers mark it gray with SetAsGray or RGBtoGray. Methods that can fail return false
 * or null and leave a message for GetErrorMsg. Rotation builds a new image and moves the points
 * along with the pixels.
 */
package com.IXSANOR.WatermarkNet.Image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// 图像数据：R、G、B 三个平面，按行存放，每个平面 Width*Height 字节
public class Image {
    private static final String TAG = "Image";

    public byte[] R = null;
    public byte[] G = null;
    public byte[] B = null;
    public int Width = 0;
    public int Height = 0;
    // 四个定位点：a 左上，b 左下，c 右下，d 右上
    public int Xa, Ya, Xb, Yb, Xc, Yc, Xd, Yd;

    // 灰度图像只有 R 平面有效（ImageFix 对灰度图只读 R）
    private boolean isGray = false;
    /**
     * Set when an allocation, load or save fails; loads and saves clear it first.
     */
    private String errorMsg = "";

    public String GetErrorMsg() {
        return errorMsg;
    }

    // 分配三个清零的平面，图像置为彩色
    public boolean Allocate(int w, int h) {
        // Delete drops the old planes before the new ones are requested and resets the gray flag.
        Delete();
        try {
            R = new byte[w * h];
            G = new byte[w * h];
            B = new byte[w * h];
        } catch (OutOfMemoryError | NegativeArraySizeException e) {
            Delete();
            errorMsg = "内存空间不足！";
            return false;
        }
        Width = w;
        Height = h;
        return true;
    }

    // 释放图像数据
    public void Delete() {
        R = G = B = null;
        Width = Height = 0;
        isGray = false;
    }

    public void SetAsGray() {
        isGray = true;
    }

    public boolean IsGray() {
        return isGray;
    }

    // 原地转为灰度：亮度 0.299R+0.587G+0.114B 写入 R（G、B 同值），并置为灰度
    public void RGBtoGray() {
        if (isGray || R == null) return;
        for (int i = 0; i < R.length; i++) {
            // Weights are in thousandths, and +500 rounds to the nearest value: pure red 255 gives
            // (76245+500)/1000 = 76.
            int y = (Byte2Int(R[i]) * 299 + Byte2Int(G[i]) * 587 + Byte2Int(B[i]) * 114 + 500) / 1000;
            R[i] = G[i] = B[i] = (byte) y;
        }
        isGray = true;
    }

    public boolean LoadJpeg(String path) {
        return LoadFile(path);
    }

    public boolean LoadBmp(String path) {
        return LoadFile(path);
    }

    // 用 BitmapFactory 解码文件，得到彩色图像
    private boolean LoadFile(String path) {
        errorMsg = "";
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            errorMsg = "无法解码图像文件：" + path;
            Log.e(TAG, errorMsg);
            return false;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (!Allocate(w, h)) {
            bitmap.recycle();
            return false;
        }
        // getPixels returns packed ARGB ints; the byte casts below keep only the low 8 bits of
        // each shift, so alpha is dropped.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        bitmap.recycle();
        for (int i = 0; i < pixels.length; i++) {
            R[i] = (byte) (pixels[i] >> 16);
            G[i] = (byte) (pixels[i] >> 8);
            B[i] = (byte) pixels[i];
        }
        return true;
    }

    // 保存为 24 位 BMP（自下而上的 BGR 行，每行补齐到 4 字节）
    public boolean SaveBmp(String path) {
        errorMsg = "";
        // Each row is padded to a multiple of 4 bytes: width 5 needs 15 bytes, and (15+3)/4*4 =
        // 16.
        int rowSize = (Width * 3 + 3) / 4 * 4;
        int dataSize = rowSize * Height;
        ByteBuffer bb = ByteBuffer.allocate(54 + dataSize);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // A 14-byte file header is followed by a 40-byte info header, 54 bytes in all,
        // little-endian as BMP requires. The positive height marks rows stored bottom-up, at 24
        // bits per pixel.
        bb.put((byte) 'B').put((byte) 'M').putInt(54 + dataSize).putInt(0).putInt(54);
        bb.putInt(40).putInt(Width).putInt(Height).putShort((short) 1).putShort((short) 24);
        // No compression, then the pixel data size, horizontal and vertical resolution in pixels
        // per metre, and palette counts of 0.
        bb.putInt(0).putInt(dataSize).putInt(2835).putInt(2835).putInt(0).putInt(0);
        byte[] G1 = isGray ? R : G;
        byte[] B1 = isGray ? R : B;
        // The last image row is written first, at offset 54, to match the bottom-up order declared
        // in the header.
        for (int y = Height - 1; y >= 0; y--) {
            int p = 54 + (Height - 1 - y) * rowSize;
            for (int x = 0, i = y * Width; x < Width; x++, i++) {
                // Absolute puts leave the buffer position where it is; padding bytes keep the
                // zeros from allocate.
                bb.put(p++, B1[i]).put(p++, G1[i]).put(p++, R[i]);
            }
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(bb.array());
            return true;
        } catch (IOException e) {
            errorMsg = "保存图像文件时发生错误！" + e.getMessage();
            Log.e(TAG, errorMsg);
            return false;
        }
    }

    /**
     * 写入 .dat 数据流：紧接文件头之后逐幅写入，没有每幅的头。
     * Layout: the raw planes, row-major, Width*Height bytes each, unsigned 0..255.
     * A gray image writes one plane (R); a colour image writes R, then G, then B.
     */
    public void SaveFile(OutputStream out) throws IOException {
        // The byte count comes from Width*Height, not from the array length.
        out.write(R, 0, Width * Height);
        if (!isGray) {
            out.write(G, 0, Width * Height);
            out.write(B, 0, Width * Height);
        }
    }

    // ARGB_8888 位图（灰度图三通道都取 R）
    public Bitmap CreateBitmap() {
        int[] pixels = new int[Width * Height];
        for (int i = 0; i < pixels.length; i++) {
            int r = Byte2Int(R[i]);
            int g = isGray ? r : Byte2Int(G[i]);
            int b = isGray ? r : Byte2Int(B[i]);
            // Alpha is forced to fully opaque.
            pixels[i] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
        return Bitmap.createBitmap(pixels, Width, Height, Bitmap.Config.ARGB_8888);
    }

    /**
     * 返回顺时针旋转后的新图像：1=90度，2=180度，3=270度，其他=不旋转的副本。
     * 90/270 度时宽高互换；四个定位点随像素一起移动（保持原来的 a~d 名称）。
     */
    public Image RotateImage(int code) {
        // Quarter turns swap width and height, so a 4x3 image becomes 3x4.
        boolean swap = (code == 1 || code == 3);
        Image img = new Image();
        if (!img.Allocate(swap ? Height : Width, swap ? Width : Height)) {
            errorMsg = img.GetErrorMsg();
            return null;
        }
        img.isGray = isGray;
        for (int y = 0, i = 0; y < Height; y++) {
            for (int x = 0; x < Width; x++, i++) {
                int d;
                switch (code) {
                    // A clockwise quarter turn sends pixel (x,y) to column Height-1-y, row x of an
                    // image Height wide. In a 4x3 image, (0,0) lands at index 2, the top-right
                    // corner.
                    case 1: d = x * Height + (Height - 1 - y); break;
                    case 2: d = (Height - 1 - y) * Width + (Width - 1 - x); break;
                    case 3: d = (Width - 1 - x) * Height + y; break;
                    default: d = i; break;
                }
                img.R[d] = R[i];
                img.G[d] = G[i];
                img.B[d] = B[i];
            }
        }
        // The points go through the same mapping as the pixels, so each keeps its name while its
        // position changes.
        int[] p = {Xa, Ya, Xb, Yb, Xc, Yc, Xd, Yd};
        for (int k = 0; k < 8; k += 2) {
            int x = p[k], y = p[k + 1];
            p[k] = code == 1 ? Height - 1 - y : code == 2 ? Width - 1 - x : code == 3 ? y : x;
            p[k + 1] = code == 1 ? x : code == 2 ? Height - 1 - y : code == 3 ? Width - 1 - x : y;
        }
        img.Xa = p[0]; img.Ya = p[1]; img.Xb = p[2]; img.Yb = p[3];
        img.Xc = p[4]; img.Yc = p[5]; img.Xd = p[6]; img.Yd = p[7];
        return img;
    }

    // 无符号字节值 0~255
    public static int Byte2Int(byte b) {
        // Masking removes the sign extension, so byte -1 becomes 255.
        return b & 0xff;
    }

    public static double Byte2Double(byte b) {
        return b & 0xff;
    }
}
