/*
 * Turns an Android Bitmap into the one-byte grey levels that zxing reads. The luminance of every
 * pixel is computed once in the constructor, and rows or the whole matrix are served from that one
 * array.
 */
package com.IXSANOR.WatermarkNet.WCamera;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

// 从 Bitmap 的像素取亮度，供 zxing 识别二维码
public final class RGBLuminanceSource extends LuminanceSource {
    /**
     * Row-major, one byte per pixel, with pixel (x, y) at y*width+x.
     */
    private final byte[] luminances;

    public RGBLuminanceSource(Bitmap bitmap) {
        super(bitmap.getWidth(), bitmap.getHeight());
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        luminances = new byte[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is ignored; pure green 0xFF00FF00 gives (0+510+0)>>2 = 127.
            int r = (pixels[i] >> 16) & 0xff;
            int g = (pixels[i] >> 8) & 0xff;
            int b = pixels[i] & 0xff;
            // 亮度近似 (R + 2G + B) / 4
            luminances[i] = (byte) ((r + (g << 1) + b) >> 2);
        }
    }

    @Override
    public byte[] getRow(int y, byte[] row) {
        int width = getWidth();
        if (row == null || row.length < width) {
            row = new byte[width];
        }
        // Row y starts at y*width in the row-major array.
        System.arraycopy(luminances, y * width, row, 0, width);
        return row;
    }

    @Override
    public byte[] getMatrix() {
        // Returns the internal array itself, so a caller changing it changes the source.
        return luminances;
    }
}
