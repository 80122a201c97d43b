/*
 * Queries product information on a worker thread and stores the reply in ParamsManager: product
 * text, file addresses from CheckAndDownload and many image-matching parameters. The flag chooses
 * the receiving form: 1 casts workForm to MainForm, 2 to HistoryList, and any other value sends
 * nothing. run sends a start message, parses the WS_GetProductInfo reply with GetDetailInfo, logs
 * in once and retries on status 10. It then sends an end message or a failure message carrying a
 * two-item list of status and message. GetDetailInfo sends the progress message after storing
 * every field.
 */
package com.IXSANOR.WatermarkNet;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.IXSANOR.WatermarkNet.Functions.OkHttpUtil;
import com.IXSANOR.WatermarkNet.Params.ParamsManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ThreadQueyBarcode extends Thread
{
    private static final String TAG = ThreadQueyBarcode.class.getSimpleName();
    //工作窗口
    public Activity workForm= null;
    /**
     * Selects the receiving form; the constructor overwrites this default of 1.
     */
    private int flag = 1;
    private Context context = null;
    //初始化
    ThreadQueyBarcode(Activity workForm,int flag,Context context )
    {
        this.workForm = workForm;
        this.flag = flag;
        this.context = context;
    }
    @Override
    public void run()
    {
        try
        {
            //通知开始查询
            if(flag == 1)
            {
                ((MainForm)workForm).SendMessage(R.id.msg_quey_barcode_start,"正在查询产品信息");
            }
            // The two checks are independent ifs; the flag and the Activity type must agree
            // because each branch casts workForm without checking.
            if(flag == 2)
                ((HistoryList)workForm).SendMessage(R.id.msg_quey_barcode_start,"正在查询产品信息");

            //查询产品信息
            ArrayList<String> DetailQueyResult= GetDetailInfo(OkHttpUtil.WS_GetProductInfo( ));
            //未登录,执行登录
            if (Integer.parseInt(DetailQueyResult.get(0)) == 10) {
                int loginResult = ParamsManager.get(context).CheckTokenAndLogin();
                // A failed re-login ends the query with the login's error message.
                if (loginResult != 0)
                    throw new Exception(ParamsManager.get(context)._ErrorMessage);
                // The retried reply replaces the first one; a second status 10 is not retried and
                // falls into the failure branch below.
                DetailQueyResult= GetDetailInfo(OkHttpUtil.WS_GetProductInfo());
            }
            //登录完成，判断状态
            if (Integer.parseInt(DetailQueyResult.get(0)) != 0)
            {
                // Failure sends the server's own [status, message] list; a null list from a JSON
                // error never gets here because get(0) throws first and the catch sends its own
                // list.
                if (flag == 1)
                    ((MainForm)workForm).SendMessage(R.id.msg_quey_barcode_end_failed,DetailQueyResult);
                if (flag == 2)
                    ((HistoryList)workForm).SendMessage(R.id.msg_quey_barcode_end_failed,DetailQueyResult);
            }
            else
            {
                // Success carries an empty string; the product data itself travels through
                // ParamsManager, filled by GetDetailInfo.
                if (flag == 1)
                    ((MainForm)workForm).SendMessage(R.id.msg_quey_barcode_end,"");
                if (flag == 2)
                    ((HistoryList)workForm).SendMessage(R.id.msg_quey_barcode_end,"");
            }
        }
        catch(Exception ex)
        {
            String errorMessage=ex.getMessage();
            // A null or empty exception message becomes a fixed connection-error text so the form
            // always gets a reason.
            if(errorMessage==null||errorMessage.equals(""))
                errorMessage="发生错误,无法连接";
            Log.i(TAG, errorMessage);

            // -1 as the status marks a local failure and keeps the list shape GetDetailInfo
            // builds, status first and message second.
            if (flag == 1)
                ((MainForm)workForm).SendMessage(R.id.msg_quey_barcode_end_failed,new ArrayList<String>(Arrays.asList("-1",errorMessage)));
            if (flag == 2)
                ((HistoryList)workForm).SendMessage(R.id.msg_quey_barcode_end_failed,new ArrayList<String>(Arrays.asList("-1",errorMessage)));
        }
    }
    //解析二维码详细数据
    private ArrayList<String> GetDetailInfo(String json)
    {
        // Any JSONException, even after the list is built, ends at the final return null, so
        // callers get either a full [status, message] list or null.
        ArrayList<String> strInfoList=null;
        try
        {
            JSONObject WSdata = new  JSONObject(json);
            // status and message must both exist or getString throws; a non-numeric status makes
            // Integer.parseInt throw NumberFormatException, which this method does not catch.
            String status= WSdata.getString("status");
            String message=WSdata.getString("message");
            strInfoList=new ArrayList<String>();
            strInfoList.add(status);
            strInfoList.add(message);
            if(Integer.parseInt(status)==0)
            {
                // Nested objects are read as strings and parsed again; a missing product or image
                // throws before any ParamsManager field is changed.
                JSONObject dataObj=new JSONObject(WSdata.getString("data"));
                JSONObject productObj=new JSONObject(dataObj.getString("product"));
                JSONObject imageObj=new JSONObject(dataObj.getString("image"));
                //文字描述
                ParamsManager.get(context)._ProductName=productObj.getString("pname");
                ParamsManager.get(context)._FactoryName=productObj.getString("pfactory");
                ParamsManager.get(context)._ProductDate=productObj.getString("pdate");
                // A fixed unit character is appended to the price text.
                ParamsManager.get(context)._ProductPrice=productObj.getString("pprice")+"元";
                ParamsManager.get(context)._ProductURL=productObj.getString("purl");
                //保存logo
                String outLogoAddress=  ParamsManager.get(context).CheckAndDownload(productObj.getString("plogo"));
                ParamsManager.get(context)._ProductLogo=outLogoAddress;
                //保存使用说明
                String outManual=ParamsManager.get(context).CheckAndDownload(productObj.getString("manualURL"));
                ParamsManager.get(context)._ManualURL=outManual;
                //编码
                ParamsManager.get(context)._CodeNum=productObj.getString("codeNum");
                ParamsManager.get(context)._AdvertURL=productObj.getString("advertURL");
                ParamsManager.get(context)._ProductNameEn=productObj.getString("pnameEn");
                ParamsManager.get(context)._FactoryNameEn=productObj.getString("pfactoryEn");

                //图像信息
                //图像尺寸
                ParamsManager.get(context)._ImageWidth=imageObj.optInt("imageWidth");
                ParamsManager.get(context)._ImageHeight=imageObj.optInt("imageHeight");
                //取缩放后的黑白图像开关
                ParamsManager.get(context)._IsGray=imageObj.optBoolean("isGray");
                //回路的样本尺寸
                ParamsManager.get(context)._MSize=imageObj.optInt("msize");
                // The sample size is scaled to three quarters and rounded: 40 becomes 30, 15
                // becomes 11 (from 11.25), and 10 becomes 8 (7.5 rounds up).
                ParamsManager.get(context)._MSize=(int)Math.round((1.0*ParamsManager.get(context)._MSize*0.75));
                //显示图片时的缩放比例
                ParamsManager.get(context)._ViewScale=imageObj.optDouble("viewScale");
                //二值化的百分比阈值
                ParamsManager.get(context)._BWThreshold=imageObj.optDouble("bwthreshold");
                //模板匹配的最小值阈值
                ParamsManager.get(context)._TemplateMinVal=imageObj.optDouble("templateMinVal");
                //模板匹配的最大值阈值
                ParamsManager.get(context)._TemplateMaxVal=imageObj.optDouble("templateMaxVal");
                //寻找点的函数开关
                ParamsManager.get(context)._PointType=imageObj.optInt("pointType");
                //寻找四个标准点（模板）的第一次寻找的参数设置
                ParamsManager.get(context)._FPV2_Msize=imageObj.optDouble("fpv2_Msize");
                ParamsManager.get(context)._FPV2_ViewScaleInit=imageObj.optDouble("fpv2_ViewScaleInit");
                ParamsManager.get(context)._FPV2_ViewScaleZoomStep=imageObj.optDouble("fpv2_ViewScaleZoomStep");
                ParamsManager.get(context)._FPV2_ViewScaleZoomCount=imageObj.optInt("fpv2_ViewScaleZoomCount");
                //寻找四个标准点（模板）的第二次寻找的参数设置
                ParamsManager.get(context)._FPV2_ViewScaleInit2nd=imageObj.optDouble("fpv2_ViewScaleInit2nd");
                ParamsManager.get(context)._FPV2_ViewScaleZoomStep2nd=imageObj.optDouble("fpv2_ViewScaleZoomStep2nd");
                ParamsManager.get(context)._FPV2_ViewScaleZoomCount2nd=imageObj.optInt("fpv2_ViewScaleZoomCount2nd");
                //寻找四个标准点（模板）的第二次寻找的裁剪的宽高参数设置
                ParamsManager.get(context)._FPV2_FixWidth=imageObj.optInt("fpv2_FixWidth");
                ParamsManager.get(context)._FPV2_FixHeight=imageObj.optInt("fpv2_FixHeight");
                //快速模板寻找成功后的第一次定位点的坐标信息
                ParamsManager.get(context)._Points_Image_XY=new int[8];
                ParamsManager.get(context)._Points_Image_XY[0]=imageObj.optInt("fpv2_Image1_PointX");
                ParamsManager.get(context)._Points_Image_XY[1]=imageObj.optInt("fpv2_Image1_PointY");
                ParamsManager.get(context)._Points_Image_XY[2]=imageObj.optInt("fpv2_Image2_PointX");
                ParamsManager.get(context)._Points_Image_XY[3]=imageObj.optInt("fpv2_Image2_PointY");
                ParamsManager.get(context)._Points_Image_XY[4]=imageObj.optInt("fpv2_Image3_PointX");
                ParamsManager.get(context)._Points_Image_XY[5]=imageObj.optInt("fpv2_Image3_PointY");
                ParamsManager.get(context)._Points_Image_XY[6]=imageObj.optInt("fpv2_Image4_PointX");
                ParamsManager.get(context)._Points_Image_XY[7]=imageObj.optInt("fpv2_Image4_PointY");
                ParamsManager.get(context)._FPV2_CutWidth2nd=imageObj.optInt("fpv2_CutWidth2nd");
                ParamsManager.get(context)._FPV2_CutHeight2nd=imageObj.optInt("fpv2_CutHeight2nd");
                ParamsManager.get(context)._FPV2_SearchArea2nd=imageObj.optInt("fpv2_SearchArea2nd");
                // Unlike the other optDouble fields, a missing or non-finite value here is
                // replaced by 0.0 instead of staying NaN.
                Double fpv2_PointBinaryParam=imageObj.optDouble("fpv2_PointBinaryParam");
                if(fpv2_PointBinaryParam.isNaN()||fpv2_PointBinaryParam.isInfinite())
                    ParamsManager.get(context)._FPV2_PointBinaryParam=0.0;
                else
                    ParamsManager.get(context)._FPV2_PointBinaryParam=fpv2_PointBinaryParam;
                //寻找四个标准点（模板）的图片地址及路径拼接
                ParamsManager.get(context)._FindPointsImageAddress=new String[4];
                String findPointsImageAddress1= ParamsManager.get(context).CheckAndDownload(imageObj.getString("fpv2_Image1_URL").replace("null",""));
                ParamsManager.get(context)._FindPointsImageAddress[0]=findPointsImageAddress1;
                String findPointsImageAddress2= ParamsManager.get(context).CheckAndDownload(imageObj.getString("fpv2_Image2_URL").replace("null",""));
                ParamsManager.get(context)._FindPointsImageAddress[1]=findPointsImageAddress2;
                String findPointsImageAddress3= ParamsManager.get(context).CheckAndDownload(imageObj.getString("fpv2_Image3_URL").replace("null",""));
                ParamsManager.get(context)._FindPointsImageAddress[2]=findPointsImageAddress3;
                String findPointsImageAddress4= ParamsManager.get(context).CheckAndDownload(imageObj.getString("fpv2_Image4_URL").replace("null",""));
                ParamsManager.get(context)._FindPointsImageAddress[3]=findPointsImageAddress4;

                ParamsManager.get(context)._TakeCount=imageObj.optInt("takeCount");
                // A missing or zero takeCount falls back to 3.
                if(ParamsManager.get(context)._TakeCount==0)
                    ParamsManager.get(context)._TakeCount=3;
                //打开闪光灯
                ParamsManager.get(context)._FlashOn=imageObj.optInt("flashOn");

                //明确使用的对比地址及路径拼接
                String outDetectImageAddress=ParamsManager.get(context).CheckAndDownload(imageObj.getString("imageName"));
                ParamsManager.get(context)._CompareImageAddress=outDetectImageAddress;
                //图像坐标偏移(像素)
                ParamsManager.get(context)._A_O=imageObj.optDouble("a_O");
                ParamsManager.get(context)._R_O=imageObj.optDouble("r_O");
                ParamsManager.get(context)._H_O=imageObj.optDouble("h_O");
                //列间隔数
                ParamsManager.get(context)._F_13=imageObj.optInt("f_13");
                ParamsManager.get(context)._F_24=imageObj.optInt("f_24");
                //圆点检查的半径
                ParamsManager.get(context)._T_R1=imageObj.optDouble("t_R1");
                ParamsManager.get(context)._T_R2=imageObj.optDouble("t_R2");
                ParamsManager.get(context)._T_R3=imageObj.optDouble("t_R3");
                ParamsManager.get(context)._T_R4=imageObj.optDouble("t_R4");
                //数据的筛选参数
                //是否做筛选
                ParamsManager.get(context)._LimitVertical=imageObj.optBoolean("limitVertical");
                //行容差
                ParamsManager.get(context)._LimitX=imageObj.optInt("limitX");
                //行容差
                ParamsManager.get(context)._LimitY=imageObj.optInt("limitY");
                //光斑检测的最大的像素值
                ParamsManager.get(context)._FaculaPixelValue=imageObj.optInt("faculaPixelValue");
                //光斑检测的百分比阈值
                ParamsManager.get(context)._FaculaThreshold=imageObj.optDouble("faculaThreshold");
                ParamsManager.get(context)._LimitFacula=false;
                // Spot limiting is cleared first and turned on only when both the pixel value and
                // the threshold are nonzero, e.g. 250 with 0.05 enables it, 250 with 0 does not.
                if(ParamsManager.get(context)._FaculaPixelValue!=0&&ParamsManager.get(context)._FaculaThreshold!=0.0)
                    ParamsManager.get(context)._LimitFacula=true;

                // The progress message goes out only on status 0, after every field and download
                // above has finished.
                if (flag == 1)
                    ((MainForm)workForm).SendMessage(R.id.msg_set_progress_message,null);
                if (flag == 2)
                    ((HistoryList)workForm).SendMessage(R.id.msg_set_progress_message,null);
            }
            return strInfoList;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
