package com.IXSANOR.WatermarkNet.Image;
import android.util.Log;

public class ImageFix {

    private String errorMsg = "";

    private static final String TAG;

    //图像校正
    public Image ImageCorrect_Radian(Image image, int Width, int Height) {

        errorMsg = "";

        Image image0 = null;
        try {

            Log.e(TAG, "图像校正开始");
            Log.e(TAG, String.format("图像尺寸 w=%d h=%d 灰度=%b 目标尺寸 w=%d h=%d", image.Width, image.Height, image.IsGray(), Width, Height));

            long lTime1 = System.currentTimeMillis();

            int NewHeight = image.Yb - image.Ya, NewHeight1 = image.Yc - image.Yd, NewWidth = image.Xd - image.Xa,
                    NewWidth1 = image.Xc - image.Xb;

            image0 = new Image();
            if (!image0.Allocate(Width, Height)) {
                throw new Exception("内存空间不足！");
            }
            if (image.IsGray()) {
                image0.SetAsGray();
            }

            int Xa = image.Xa, Xb = image.Xb, Xc = image.Xc, Xd = image.Xd,
                    Ya = image.Ya, Yb = image.Yb, Yc = image.Yc, Yd = image.Yd;

            // Slopes of the four quadrilateral edges, a-b, b-c, d-c and a-d. An edge with equal X
            // at both ends divides by zero and gives an infinite slope.
            double a1 = 1.0 * (Ya - Yb) / (Xa - Xb), a2 = 1.0 * (Yb - Yc) / (Xb - Xc), a3 = 1.0 * (Yd - Yc) / (Xd - Xc),
                    a4 = 1.0 * (Ya - Yd) / (Xa - Xd);
            // 四条边上等分点的透视比例
            double Xf1 = ((Ya - Yc) / a3 + Xc - Xa) / ((Yb - Yc) / a3 + Xc - Xb);
            double Xf2 = ((Yd - Yb) / a1 + Xb - Xd) / ((Yc - Yb) / a1 + Xb - Xc);
            double Xf3 = ((Xb - Xd) * a4 + Yd - Yb) / ((Xc - Xd) * a4 + Yd - Yc);
            double Xf4 = ((Xa - Xc) * a2 + Yc - Ya) / (a2 * (Xd - Xc) + Yc - Yd);

            double C[] = new double[Height], D[] = new double[Height], E[] = new double[Height], F[] = new double[Height];
            // Rows 0 and Height-1 are pinned to the corners exactly, and the loop skips them, so
            // s1 is never computed with m = 0. Height must be at least 2, or the two writes land
            // in the same slot and the last one wins.
            C[0] = Xa;
            D[0] = Ya;
            E[0] = Xd;
            F[0] = Yd;
            C[Height - 1] = Xb;
            D[Height - 1] = Yb;
            E[Height - 1] = Xc;
            F[Height - 1] = Yc;
            for (int m = 1; m < Height - 1; m++) {
                // s1 is how far the cut point on the a-b edge sits from b relative to a. For
                // example, with Xf1 = 1, Height = 5 and m = 1, s1 = 3, so C[1] = (3*Xa + Xb)/4, a
                // quarter of the way from a.
                double s1 = (Height - m - 1) / (Xf1 * m);
                double s2 = (Height - m - 1) / (m * Xf2);
                C[m] = (Xa * s1 + Xb) / (s1 + 1.0);
                D[m] = (Yb + s1 * Ya) / (s1 + 1.0);
                E[m] = (Xc + Xd * s2) / (s2 + 1.0);
                F[m] = (Yc + s2 * Yd) / (s2 + 1.0);
            }

            // Same scheme for the columns: G/H run along b-c and I/J along a-d. Width must be at
            // least 2 for the same reason.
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
                    // Row m is the line through (C,D) and (E,F). b holds its slope, and a is
                    // turned into the negated intercept, so the line is y = b*x - a.
                    b = a = (D[m] - F[m]) / (C[m] - E[m]);
                    a = a * E[m] - F[m];
                    for (int k = 0; k < Width; k++) {
                        double x, y;
                        if (Math.abs(G[k] - I[k]) < 1e-4) {
                            x = I[k];
                            y = -a + b * x;
                        } else {
                            double c = ((J[k] - H[k]) / (I[k] - G[k]));
                            // Intersection of row line m with column line k, found by solving the
                            // two line equations for x.
                            x = (H[k] + a - G[k] * c) / (b - c);
                            y = -a + b * x;
                        }
                        byte Color = Interp2(image.R, image.Width, image.Height, x, y);
                        image0.R[p0] = Color;
                        image0.G[p0] = Color;
                        // Output is written row-major, so p0 equals m*Width + k.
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
            // The large temporary coordinate arrays are released before returning.
            System.gc();

        } catch (Exception e) {
            e.printStackTrace();
            System.gc();
            // On any failure, including a failed allocation, errorMsg carries the reason and the
            // caller gets null.
            errorMsg = "校正图像时发生错误！" + e.getMessage();
            return null;
        }
        return image0;
    }

    //弧度校正
    public Image RadianCorrect(Image image, double Radian, double Width, double Height, int method) {
        errorMsg = "";

        Image image0 = null;
        try {

            Log.e(TAG, "弧度校正开始");
            int NewWidth = image.Width;
            int NewHeight = image.Height;
            Log.e(TAG, String.format("弧度校正图像尺寸 w=%d h=%d 灰度=%b 目标尺寸 w=%d h=%d", image.Width, image.Height, image.IsGray(), NewWidth, NewHeight));

            long lTime1 = System.currentTimeMillis();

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
                // t spreads the rows symmetrically about the middle row. With NewHeight = 5, (i +
                // 1 - 3) runs from -2 to 2, so t runs from -theta to theta.
                t[i] = theta * 2.0 / (NewHeight - 1) * (i + 1 - (NewHeight + 1) / 2);
                for (int j = 0; j < NewWidth; j++) {
                    // Projected position of row i on the arc, scaled so that the rows at ±theta
                    // keep the same factor.
                    x[i * NewWidth + j] = Math.sin(t[i]) * radius * (radius + arlength - Math.cos(theta) * radius) / (radius + arlength - Math.cos(t[i]) * radius);
                    yOffset[j] = ((image.Width - 1) / (NewWidth - 1)) * (j + 1 - (NewWidth + 1) / 2);
                    // Horizontal positions are stretched by the ratio of the distance at the edge
                    // angle to the distance at angle t.
                    y[i * NewWidth + j] = yOffset[j] * Math.sqrt(Math.pow(radius + arlength - Math.cos(theta) * radius, 2.0) + Math.pow(x[i * NewWidth + j], 2.0))
                            / Math.sqrt(Math.pow(radius * Math.sin(t[i]), 2.0) + Math.pow(radius + arlength - Math.cos(t[i]) * radius, 2.0));
                }
            }

            // 记录距离原图四个角点最近的新坐标
            double xmax1 = 1e9;
            double ymin1 = 1e9;
            double ymax1 = 1e9;
            double xmin1 = 1e9;

            int xmax1_m = 0;
            int ymin1_m = 0;
            int ymax1_m = 0;
            int xmin1_m = 0;
            int xmax1_n = 0;
            int ymin1_n = 0;
            int ymax1_n = 0;
            int xmin1_n = 0;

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
                        // Each column is normalised so that its first row maps to 1 and its last
                        // row to image.Height. The result is then clamped to the valid source
                        // range below.
                        x1[ind] = (x[ind] - x[n]) * (image.Height - 1) / (x[(NewHeight - 1) * NewWidth + n] - x[n]) + 1.0;
                        // Columns are normalised against the first and last column of row 0.
                        y1[ind] = (y[ind] - y[0]) * (image.Width - 1) / (y[NewWidth - 1] - y[0]) + 1.0;

                        if (y1[ind] < 0) {
                            y1[ind] = 0;
                        } else if (y1[ind] > image.Width - 1)
                            y1[ind] = image.Width - 1;

                        if (x1[ind] < 0) {
                            x1[ind] = 0;
                        } else if (x1[ind] > image.Height - 1)
                            x1[ind] = image.Height - 1;

                        int xxx = (int) (Math.round(x1[ind]));
                        int yyy = (int) (Math.round(y1[ind]));

                        // Interp2new takes the column coordinate first and the row coordinate
                        // second, so y1 is passed before x1.
                        byte Color = Interp2new(image.R, image.Width, image.Height, y1[ind], x1[ind]);
                        image0.R[p0] = Color;
                        image0.G[p0] = Color;
                        image0.B[p0++] = Color;

                        // Manhattan distance from this sample's source pixel to each stored source
                        // corner a to d.
                        double xmax2 = Math.abs(yyy - image.Xa) + Math.abs(xxx - image.Ya);
                        double ymin2 = Math.abs(yyy - image.Xb) + Math.abs(xxx - image.Yb);
                        double ymax2 = Math.abs(yyy - image.Xc) + Math.abs(xxx - image.Yc);
                        double xmin2 = Math.abs(yyy - image.Xd) + Math.abs(xxx - image.Yd);

                        // Strict < keeps the first pixel in row-major order when distances tie.
                        if (xmax2 < xmax1) {
                            xmax1 = xmax2;
                            xmax1_m = m;
                            xmax1_n = n;
                        }
                        if (ymin2 < ymin1) {
                            ymin1 = ymin2;
                            ymin1_m = m;
                            ymin1_n = n;
                        }
                        if (ymax2 < ymax1) {
                            ymax1 = ymax2;
                            ymax1_m = m;
                            ymax1_n = n;
                        }
                        if (xmin2 < xmin1) {
                            xmin1 = xmin2;
                            xmin1_m = m;
                            xmin1_n = n;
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

                        int xxx = (int) (Math.round(x1[ind]));
                        int yyy = (int) (Math.round(y1[ind]));

                        byte[] Color = Interp2new(image.R, image.G, image.B, image.Width, image.Height, y1[ind], x1[ind]);
                        image0.R[p0] = Color[0];
                        image0.G[p0] = Color[1];
                        image0.B[p0++] = Color[2];

                        double xmax2 = Math.abs(yyy - image.Xa) + Math.abs(xxx - image.Ya);
                        double ymin2 = Math.abs(yyy - image.Xb) + Math.abs(xxx - image.Yb);
                        double ymax2 = Math.abs(yyy - image.Xc) + Math.abs(xxx - image.Yc);
                        double xmin2 = Math.abs(yyy - image.Xd) + Math.abs(xxx - image.Yd);

                        if (xmax2 < xmax1) {
                            xmax1 = xmax2;
                            xmax1_m = m;
                            xmax1_n = n;
                        }
                        if (ymin2 < ymin1) {
                            ymin1 = ymin2;
                            ymin1_m = m;
                            ymin1_n = n;
                        }
                        if (ymax2 < ymax1) {
                            ymax1 = ymax2;
                            ymax1_m = m;
                            ymax1_n = n;
                        }
                        if (xmin2 < xmin1) {
                            xmin1 = xmin2;
                            xmin1_m = m;
                            xmin1_n = n;
                        }

                    }
                }
            }

            // The output pixel that sampled closest to each source corner becomes that corner in
            // the new image. n is the column, so it becomes X, and m is the row, so it becomes Y.
            image0.Xa = xmax1_n;
            image0.Ya = xmax1_m;
            image0.Xb = ymin1_n;
            image0.Yb = ymin1_m;
            image0.Xc = ymax1_n;
            image0.Yc = ymax1_m;
            image0.Xd = xmin1_n;
            image0.Yd = xmin1_m;

            long lTime2 = System.currentTimeMillis();
            long spend = (lTime2 - lTime1);
            Log.e(TAG, String.format("弧度校正结束，耗时%dms", spend));
            // Releases the six full-size coordinate arrays.
            System.gc();

        } catch (Exception e) {
            e.printStackTrace();
            System.gc();
            // Any exception leaves errorMsg set and returns null.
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

        int h, w;

        // Halving is done with integer division, so odd sizes round down.
        if (ratio == 0.5) {
            h = cx / 2;
            w = cy / 2;
        } else {
            h = (int) (cx * ratio);
            w = (int) (cy * ratio);
        }

        Image image0 = new Image();
        // If allocation fails, null is returned without setting errorMsg.
        if (!image0.Allocate(h, w)) {
            return null;
        }

        for (int i = 0; i < w; i++) {
            // Source row index, truncated toward zero.
            int y = (int) ((i / ratio));
            for (int j = 0; j < h; j++) {
                int x = (int) ((j / ratio));

                image0.R[i * h + j] = image.R[x + cx * y];
                // For gray images only R is copied, and G and B are left as allocated. SetAsGray
                // is applied after the loop.
                if (!image.IsGray()) {
                    image0.G[i * h + j] = image.G[x + cx * y];
                    image0.B[i * h + j] = image.B[x + cx * y];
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

}
