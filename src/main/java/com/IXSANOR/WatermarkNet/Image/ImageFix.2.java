package com.IXSANOR.WatermarkNet.Image;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;

import com.IXSANOR.WatermarkNet.Params.ParamsManager;
import com.IXSANOR.WatermarkNet.WCamera.ScaleConvert;
import java.util.ArrayList;

public class ImageFix {
    private static final String TAG;
    private String errorMsg = "";//错误消息

    private Context context = null;//context替用变量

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
        if(image == null) {
            errorMsg = "传入的图像数据对象为空";
            return false;
        }

        ArrayList<Image> image_map = new ArrayList<>();//定位点模板图像（4个）
        //读取定位图片
        for (int i=0; i<4; i++) {
            // Four template names are needed. An empty name or a missing file fails the whole
            // search before any matching starts.
            String fix_image_fname = ParamsManager.get(context)._FindPointsImageAddress[i];//图像名字
            if(fix_image_fname.equalsIgnoreCase("") || !ParamsManager.get(context).checkFile(fix_image_fname))//不存在文件
            {
                errorMsg = "不存在图片";
                Log.e(TAG, "不存在图片");
                return false;
            }

            Image fix_image = new Image();
            // Templates are loaded from a fixed folder, and their order in the list must match
            // corners 1 to 4.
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
            // These are the sizes left after removing the 2nd-stage cut. The crop rectangles below
            // use them to keep the part of each template nearest its own corner.
            int image_source_w43 = image_source_w - ParamsManager.get(context)._FPV2_CutWidth2nd;
            int image_source_h43 = image_source_h - ParamsManager.get(context)._FPV2_CutHeight2nd;

            //图像每个角上搜索区域的边长
            int point_size;
            if(flag == 1 || flag == 3) {
                // Flag 1 and 3 take the search-area side from the preview scale. The other flags
                // use _FPV2_Msize times half the shorter image side, falling back to 0.4 when the
                // setting is missing, NaN or not positive.
                point_size = ScaleConvert.get(context).getPointSizeInPreview();
            }
            else {
                double m_ratio = ParamsManager.get(context)._FPV2_Msize;
                if(Double.isNaN(m_ratio) || m_ratio <= 0.0)
                    m_ratio = 0.4;
                point_size = (int) (Math.min(image.Height, image.Width) * 1.0 / 2.0 * m_ratio);
            }

            // This clears the shared found state before searching. It is not set back to true
            // anywhere in this method.
            ParamsManager.get(context)._IsFind = false;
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
                if (i == 1)
                {
                    start_read_h = 0;
                    end_read_h = point_size - 1;
                    start_read_w = 0;
                    end_read_w = point_size - 1;
                }
                else if (i == 2)
                {
                    // Corner 2 (bottom-left) reads the last point_size rows. point_size must not
                    // exceed the image size, or these indices go out of range.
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

                // The search area is a point_size by point_size square stored row by row. A colour
                // image never fills it, so it stays all zeros and the match runs against a black
                // area.
                double image_source[] = new double [point_size * point_size];//1 基准数组

                //从目标原图取搜索区域的数据
                if(image.IsGray()) {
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
                        // The corner is thresholded at its own mean plus _FPV2_PointBinaryParam.
                        // The template is thresholded the same way against its own mean, so both
                        // sides become 0 or 255 before comparing.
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
                // For flag 1 or 3, corners 2 to 4 reuse the best ratio found at corner 1, so
                // corner 1 must run first. p_times is overwritten with 1 for the rest of the call,
                // which means the caller's value is lost after corner 1.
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
                    // Only corner 1 with flag 1 or 3 sweeps the ratio range. The ratio is
                    // multiplied by image width over _FPV2_FixWidth, so with p=0.8 and width 1920
                    // against a fix width of 960, the template scales by 1.6.
                    if((flag == 1 || flag == 3) && i == 1)//先在缩放图片中寻找定位点
                        scale_ratio = (p + p2 * interval_p) * scale_ratio_p2;//缩放比例归一化
                    if(flag == 2)//直接通过搜索寻找定位点
                        scale_ratio = p + p2 * interval_p;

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
                    // If the scaled template is larger than the search area, search_end goes
                    // negative, no position is tried, is_find stays false and this corner throws.
                    int search_end = point_size - image_h;
                    for(int i2 = 0; i2 <= search_end; i2++) //纵向
                    {
                        for(int j2 = 0; j2 <= search_end; j2++) //横向
                        {
                            double match_distance_r = 0; //量化值
                            int k = 0;
                            for(int r = 0; r < image_h; r++){
                                for(int c = 0; c < image_h; c++){
                                    // This is the mean squared difference over the template area,
                                    // so scores stay comparable across template sizes. Pixels are
                                    // 0 to 255, so one score is at most 255*255.
                                    double out = image_source[(i2 + r) * point_size + (j2 + c)] - q_unit[k];
                                    match_distance_r += out * out;
                                    k++;
                                }
                            }
                            // k equals image_h*image_h here. A zero-size template (image_h=0)
                            // gives 0/0 = NaN, and NaN never beats min.
                            match_distance_r /= k;//均值

                            if(match_distance_r < min_tmp)
                                min_tmp = match_distance_r;
                            // min, best_scale_ratio, best_p and best_msize carry across every
                            // ratio tried at this corner. best_scale_ratio and best_msize also
                            // keep their values into later corners when nothing better is found.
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
                    if (ParamsManager.get(context)._TestStatus) {
                        ParamsManager.get(context).SaveTXT(testResult,"result.txt",true);
                    }
                }

                //黑点判断，并把定位点坐标换算到整张图像中
                double threshold = ParamsManager.get(context)._BWThreshold * 255.0 * 255.0;
                int[] points_xy = ParamsManager.get(context)._Points_Image_XY;
                // This corner tried no valid position for any ratio, for example because every
                // template was larger than the search area.
                if (!is_find)
                    throw new Exception(String.format("无法找到定位点%d", i));

                if (i == 1) {
                    // The negated test also rejects a NaN minimum. On rejection the corner is
                    // reset to its image edge, its _Find flag is cleared, and the whole search
                    // stops through the exception.
                    if(!(min < threshold)) {
                        image.Xa = 0;
                        image.Ya = 0;
                        ParamsManager.get(context)._Find1 = false;
                        throw new Exception("黑点判断失败，无法找到定位点1");
                    }
                    // For flag 1 the point is taken as the top-left of the matched window. Corners
                    // 2 to 4 add best_msize so the point lands on the template edge that faces the
                    // image corner.
                    if (flag == 1) {
                        image.Xa = foundJ;
                        image.Ya = foundI;
                    }
                    else if (flag == 2) {
                        // For flag 2 the template was cropped by image_source_w43/h43. The stored
                        // point offset in _Points_Image_XY is shifted back by that crop and scaled
                        // by the ratio.
                        image.Xa = (int) (points_xy[0] * best_scale_ratio - image_source_w43) + foundJ;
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
                    if (flag == 1) {
                        image.Xb = foundJ;
                        // The search area of corner 2 starts at Height - point_size, so the local
                        // row is moved back into full-image coordinates.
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
                    if (flag == 1) {
                        // Corner 3's area starts at Width - point_size and Height - point_size, so
                        // both the column and the row get that offset.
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
            // The search areas and templates are large arrays, so a collection is requested after
            // each run, whether it succeeds or fails.
            System.gc();
            return true;

        }catch (Exception ex){
            long endDate = System.currentTimeMillis();//结束计时
            Log.e(TAG,String.format("定位程序（模板匹配）结束，发生错误，耗时%dms",(endDate-startDate)));
            // The caller reads errorMsg for the reason. The corner coordinates already written for
            // earlier corners are left as they are.
            errorMsg = "寻找定位点时发生错误！" + ex.getMessage();
            if(ParamsManager.get(context)._TestStatus) ParamsManager.get(context).SaveTXT(errorMsg,"result.txt",true);
        }
        System.gc();
        return false;
    }
}
