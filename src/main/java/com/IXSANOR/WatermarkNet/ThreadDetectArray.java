/*
 * Runs on its own thread to turn a batch of captured images into one upload for server-side
 * detection. run loads each listed bmp or jpg file and applies the four corner points stored for
 * its index in ParamsManager. It corrects and resizes the image and, when a compare image is
 * usable, scores it by correlation. It then appends the pixels to a .dat file behind a 12-byte
 * little-endian header. The dat file is zipped and sent, GetDetailInfo turns the JSON reply into
 * status and message and copies result fields into ParamsManager, and each outcome is sent to the
 * calling form picked by flag.
 */
package com.IXSANOR.WatermarkNet;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.IXSANOR.WatermarkNet.Functions.OkHttpUtil;
import com.IXSANOR.WatermarkNet.Image.Image;
import com.IXSANOR.WatermarkNet.Image.ImageFix;
import com.IXSANOR.WatermarkNet.Params.ParamsManager;
import com.IXSANOR.WatermarkNet.WCamera.ScaleConvert;
import com.IXSANOR.WatermarkNet.Zip.XZip;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Thread can be started only once, so each batch needs a new instance; every field that run
 * reads is set by the constructor before start.
 */
public class ThreadDetectArray extends Thread   //多个图像检测
{
	public Activity workForm=null;		   //工作窗体
	/**
	 * Each entry needs a slash and a dot, and its index also selects the row of
	 * ParamsManager._coordinate, so that array needs at least as many rows as this list.
	 */
	public  String[]  fileList=null;//需要检测的文件列表

	/**
	 * flag picks the cast for workForm: 1 sends messages to MainForm, 2 to HistoryList, and any
	 * other value sends none.
	 */
	ThreadDetectArray(Activity workForm, String[] fileList, int flag, Context context)
	{
		this.workForm = workForm;
		this.fileList = fileList;
		this.flag = flag;
		this.context = context;
	}

	@Override
	public void run() 
	{
		int i;
		String msg = "";
		Image image = null;
		BufferedOutputStream outDat = null;    //输出流
		try 
		{
			Log.i(TAG, "批量检测开始");
			long t0 = System.currentTimeMillis ();	//开始时间

			// A null or empty list goes straight to the outer catch, where both paths are still
			// null, so no file deletion is tried.
			if(fileList==null) throw new Exception("文件列表为空"); 
			if(fileList.length==0) throw new Exception("文件列表为空"); 
			
			// Reset at the start, so a true value reflects only this batch's correlation check.
			ParamsManager.get(context)._CorrError=false;			//图像定位错误表示为false

			// The dat and zip names share the IMEI and camera time and differ only by extension,
			// so a second batch with the same camera time writes over the same files.
			ThreadDetectArray.this.sendFileName = ParamsManager.get(context)._IMEI + "_" + ParamsManager.get(context)._CameraTime + ".dat";//要发送的文件
			ThreadDetectArray.this.sendFilePath = "/sdcard/Watermark/CameraImage/" + ThreadDetectArray.this.sendFileName;/// 要发送的文件路径名

			ThreadDetectArray.this.sendFileNameZip = ParamsManager.get(context)._IMEI + "_" + ParamsManager.get(context)._CameraTime + ".zip";    //打包过后的文件名
			ThreadDetectArray.this.sendFilePathZip = "/sdcard/Watermark/CameraImage/" + ThreadDetectArray.this.sendFileNameZip;//打包后的文件路径名

			// Opened before any image is read; from here on any exception leaves the outer catch
			// to close it and remove the files.
			outDat= new BufferedOutputStream(new FileOutputStream(ThreadDetectArray.this.sendFilePath));     //dat文件输出流

			ImageFix ifix = new ImageFix(context);
	 
			if (flag==1) ((MainForm) workForm).SendMessage(R.id.msg_detect_array_start, "正在处理图像，请稍候");

			if (flag==2) ((HistoryList) workForm).SendMessage(R.id.msg_detect_array_start, "正在处理图像，请稍候");
			//写文件head : 数目   图像宽度  图像高度

			ByteBuffer header = ByteBuffer.allocate(12);

			// Header layout is count, preview width, preview height, four bytes each; for 3 files
			// at 640x480 the bytes are 03 00 00 00 80 02 00 00 E0 01 00 00.
			header.order(ByteOrder.LITTLE_ENDIAN); //注意这里应该设置为小端对齐
			header.putInt(fileList.length); //写入文件数目，4
			header.putInt(ScaleConvert.get(context).getPreviewWidth());    //写入图像宽度   4
			header.putInt(ScaleConvert.get(context).getPreviewHeight());	//	写入图像高度     4
			outDat.write(header.array());

			// A row is replaced by the array ImageCorr2 returns when a compare image loads, and
			// its fifth entry is read as a rotation angle; otherwise the row keeps its zeros.
			double [][] groupSum = new double [fileList.length][4]; //每副图像的与对比图像的相关性
			double [] groupSumLumi = new double [fileList.length];
		    
			for(i=0;i<fileList.length; i++) 
			{
				long t1 = System.currentTimeMillis (); //时间
				Log.i(TAG, String.format ("开始处理第%d个文件，共%d个",i+1,fileList.length)+fileList[i]);
				// For "/x/img.jpg" this gives filename "img" and ext "jpg"; a path with no slash
				// or no dot aborts the whole batch.
				int slashIndex = fileList[i].lastIndexOf("/");
				int dotIndex = fileList[i].lastIndexOf(".");
				if(slashIndex==-1 || dotIndex==-1) 
				{
					msg = "读取文件"+fileList[i]+"错误";
					throw new Exception(msg); 					
				}
				String filename = fileList[i].substring(slashIndex+1, dotIndex);
				String ext = fileList[i].substring(dotIndex+1);                    //后缀名
				Log.i(TAG, "读取文件：" + fileList[i]);
				// The extension match ignores case, so "JPG" loads as jpeg; any other extension
				// aborts the batch.
				if(ext.compareToIgnoreCase("bmp")==0) 
				{
					image=new Image();					 					
					if(!image.LoadBmp(fileList[i])) 
					{
						msg ="读取文件"+fileList[i]+"错误\n"+image.GetErrorMsg();
						throw new Exception(msg); 
					}
				}else 	if(ext.compareToIgnoreCase("jpg")==0) 
				{
					image = new Image();
					if(!image.LoadJpeg(fileList[i]))
					{
						msg ="读取文件"+fileList[i]+"错误\n"+image.GetErrorMsg();
						throw new Exception(msg); 
					}

				}else 
				{
					//不支持的后缀名
					image = new Image();
					msg ="读取文件"+fileList[i]+"错误\n"+image.GetErrorMsg();
					throw new Exception(msg);
				}
				
				
				// Row i holds corners A to D as X,Y pairs, and the correction calls below read
				// them from the image.
				image.Xa = ParamsManager.get(context)._coordinate[i][0];
				image.Ya = ParamsManager.get(context)._coordinate[i][1];
				image.Xb = ParamsManager.get(context)._coordinate[i][2];
				image.Yb = ParamsManager.get(context)._coordinate[i][3];
				image.Xc = ParamsManager.get(context)._coordinate[i][4];
				image.Yc = ParamsManager.get(context)._coordinate[i][5];
				image.Xd = ParamsManager.get(context)._coordinate[i][6];
				image.Yd = ParamsManager.get(context)._coordinate[i][7];
				//预处理
				Image imageCorrect = new Image();
				// A failed allocation aborts with an out-of-memory message; in both branches below
				// this image is then replaced by the result of ImageCorrect.
				if (!imageCorrect.Allocate(ParamsManager.get(context)._ImageWidth,ParamsManager.get(context)._ImageHeight))
				{
					throw new Exception("内存空间不足！");
				}

				imageCorrect.SetAsGray();        //置为灰度图
				// The curvature correction runs only when all three parameters are above zero, and
				// it happens before the perspective correction.
				if(ParamsManager.get(context)._A_O > 0 && ParamsManager.get(context)._R_O >0 && ParamsManager.get(context)._H_O >0)
				{
					Log.i(TAG, "弧度参数均大于0，进行弧度校正");

					image = ifix.RadianCorrect(image,1.7,3,10, i);
					Log.i(TAG,String.format("进行图像校正（缩放为 w=%d h=%d)",ParamsManager.get(context)._ImageWidth,ParamsManager.get(context)._ImageHeight));

					ParamsManager.get(context)._DebugStr = ParamsManager.get(context)._DebugStr + "正在进行图像校正\n";

					imageCorrect = ifix.ImageCorrect(image,ParamsManager.get(context)._ImageWidth,ParamsManager.get(context)._ImageHeight);
					ParamsManager.get(context)._DebugStr = ParamsManager.get(context)._DebugStr + "图像校正结束\n";
				}
				else
				{
					Log.i(TAG,String.format("进行图像校正（缩放为 w=%d h=%d)",ParamsManager.get(context)._ImageWidth,ParamsManager.get(context)._ImageHeight));

					imageCorrect= ifix.ImageCorrect(image,ParamsManager.get(context)._ImageWidth,ParamsManager.get(context)._ImageHeight); //图像校正
				}

				// A corrected copy is written beside the source, for example "/x/img.jpg.fix.bmp".
				imageCorrect.SaveBmp(fileList[i] + ".fix.bmp");

				// The compare image needs a non-empty name and a passing checkFile, and it is
				// loaded from /sdcard/Watermark/Image/; if that load fails, row i keeps its zeros
				// for the batch check after the loop.
				if( ParamsManager.get(context)._CompareImageAddress.equalsIgnoreCase("") == false && ParamsManager.get(context).checkFile(ParamsManager.get(context)._CompareImageAddress)) //有对比图片
				{
					Log.i(TAG, "存在对比图片，进行相关性验证判断定位是否准确");
					Image tempCompareImage = new Image();
					if (tempCompareImage.LoadJpeg("/sdcard/Watermark/Image/" + ParamsManager.get(context)._CompareImageAddress))
					{
						groupSum[i] = ifix.ImageCorr2(tempCompareImage,imageCorrect);   //计算复相关系数
						Log.i(TAG,String.format("相关系数（原始）为%f,%f,%f,%f,%f",groupSum[i][0],groupSum[i][1],groupSum[i][2],groupSum[i][3],groupSum[i][4]));
						// Only a positive angle rotates the image, and imageCorrect takes the
						// rotated result, so the rotated pixels are the ones written to the dat
						// file.
						if(groupSum[i][4]>0) //如果角度大于0
						{
							image.RotateImage((int) groupSum[i][4]);
							imageCorrect = imageCorrect.RotateImage((int) groupSum[i][4]);
						}

						//任一相关系数小于阈值，认为定位发生错误
						if(groupSum[i][0]<ParamsManager.get(context)._T_R1 || groupSum[i][1]<ParamsManager.get(context)._T_R2 || groupSum[i][2]<ParamsManager.get(context)._T_R3 || groupSum[i][3]<ParamsManager.get(context)._T_R4)
						{
							// This per-image check only saves the failing image for inspection;
							// _WrongImage ends up naming the last failing image of the batch, and
							// the failure itself is decided after the loop.
							imageCorrect.SaveBmp(fileList[i] + ".fixwrong.bmp");
							ParamsManager.get(context)._WrongImage = fileList[i] + ".fixwrong.bmp";                        //最差图像名
						}
					}
				}
				else
				{
					Log.i(TAG, "不存在对比图片");
				}

				// Images are appended in list order right after the header, one per count entry.
				imageCorrect.SaveFile(outDat); //存入数据文件

				groupSumLumi[i] = ifix.ImageLuminance(imageCorrect);
				
				long t2 = System.currentTimeMillis (); //时间
				Log.i(TAG,String.format("第%d个文件处理完成，耗时%dms",i+1 ,t2-t1));
			}
			// Closed and set to null before zipping, so the zip reads the complete data and the
			// outer catch does not close the stream a second time.
			outDat.close();
			outDat = null;
			long t3 = System.currentTimeMillis (); //时间
			// The average cannot divide by zero, because the checks at the top reject an empty
			// list.
			Log.i(TAG,String.format("批量处理结束，总共耗时%dms，平均每个耗时%dms"  ,t3-t0,(t3-t0)/fileList.length));
			//文件数据已经生成，压缩，方便传输
			
			XZip.ZipFolder(ThreadDetectArray.this.sendFilePath, ThreadDetectArray.this.sendFilePathZip);


			String  corZero="";
			String  LumiZero="";
			for(i=0;i<fileList.length;i++) 
			{

				if( ParamsManager.get(context)._CompareImageAddress.equalsIgnoreCase("") == false && ParamsManager.get(context).checkFile(ParamsManager.get(context)._CompareImageAddress)) //有对比图片
				{

					 corZero = corZero + String.format("相关系数为:%f,%f,%f,%f,%f\n",groupSum[i][0],groupSum[i][1],groupSum[i][2],groupSum[i][3],groupSum[i][4]);
				}

				LumiZero =  LumiZero +String.format("亮度：%f",groupSumLumi[i]);
				
			}
			
			// The batch fails as a whole: with every threshold at 0.5, a row of (0.9, 0.8, 0.4,
			// 0.7) counts, sets _CorrError and throws to the outer catch, which deletes both files
			// before any upload.
			if( ParamsManager.get(context)._CompareImageAddress.equalsIgnoreCase("") == false && ParamsManager.get(context).checkFile(ParamsManager.get(context)._CompareImageAddress)) //有对比图片 共同判断图像是否合格
			{
				int judgment = 0;   //相关性低于阈值的图像数
				for (i = 0; i < fileList.length; i++)
				{
					if (groupSum[i][0] < ParamsManager.get(context)._T_R1 || groupSum[i][1] < ParamsManager.get(context)._T_R2 || groupSum[i][2] < ParamsManager.get(context)._T_R3 || groupSum[i][3] < ParamsManager.get(context)._T_R4)
					{
						judgment++;
					}
				}
				if (judgment != 0)
				{
					ParamsManager.get(context)._CorrError = true;
					throw new Exception("图像定位错误");
				}
			}

			long t5 = System.currentTimeMillis (); //发送文件开始时间

			// Upload failures are handled here rather than in the outer catch, so the check is
			// recorded for a later resend.
			try
			{
				File fileSend = new File(ThreadDetectArray.this.sendFilePathZip);						        //向服务端上传的文件

				//上传文件

				long size = fileSend.length ();
				// For example, 2560 bytes gives 2.50KB.
				double sizeKB = (double)size/1024;
				Log.i(TAG,String.format ("大小为：%fKB",sizeKB));

				// Only zh and en set a size text; for any other language msg keeps its earlier
				// value, which is empty at this point.
				if(ParamsManager.get(context)._Language.equalsIgnoreCase("zh"))
				{
					msg = String.format ("文件大小为：%.2fKB",sizeKB);   //将文件大小告知给用户
				}

				if(ParamsManager.get(context)._Language.equalsIgnoreCase("en"))
				{
					msg = String.format("File length:%.2fKB", sizeKB);
				}


				if (flag==1)
				{
					((MainForm) workForm).SendMessage(R.id.msg_show_message, msg);
				}
				if (flag==2)
				{
					((HistoryList) workForm).SendMessage(R.id.msg_show_message, msg);
				}



				int code = -1;//code =10 时， token过期

				//上传文件

				String resultDetect = OkHttpUtil.WS_WatermarkDetect(fileSend);
				ArrayList <String> resultDetectArray = GetDetailInfo(resultDetect);


				// A null list from GetDetailInfo or a non-numeric status throws here and lands in
				// the catch below.
				code = Integer.parseInt(resultDetectArray.get(0));

				// Code 10 means an expired token. After a successful login the upload is tried
				// once more; if login fails, the catch below records the check for a resend,
				// tells the form and deletes the zip and dat files.
				if(code==10)  //token过期，需登录
				{
					if (ParamsManager.get(context).CheckTokenAndLogin () ==0)
					{
						resultDetect = OkHttpUtil.WS_WatermarkDetect(fileSend);

						resultDetectArray = GetDetailInfo(resultDetect);
					}else throw new Exception(ParamsManager.get(context)._ErrorMessage);	//如果返回值不为0，登录账号出错								
				}

				// Read again after a possible retry; a second code 10, like any other non-zero
				// code, is treated as a failure.
				code = Integer.parseInt(resultDetectArray.get(0));

				if(code==0)				//  服务器端成功
				{
					ParamsManager.get(context)._IsSent = true;          //已发送
					if (flag==1)
					{
						((MainForm) workForm).SendMessage(R.id.msg_detect_array_DETECT_SUCCEED, null);
					}
					if(flag==2)
					{
						((HistoryList) workForm).SendMessage(R.id.msg_detect_array_DETECT_SUCCEED, null);
					}
				}else
				{
					//发送文件没有成功
					ParamsManager.get(context)._IsSent = false;          //未发送
					// _IsSent is set before ResultRecord so the stored record is marked unsent and
					// can be sent again from history.
					ParamsManager.get(context).ResultRecord();
					if (flag==1)
					{
						((MainForm) workForm).SendMessage(R.id.msg_detect_array_DETECT_ERROR, "检测发生错误");
					}
					if(flag==2)
					{
						((HistoryList) workForm).SendMessage(R.id.msg_detect_array_DETECT_ERROR, "检测发生错误");
					}

				}
				//删除压缩后的文件

				fileSend = new File(ThreadDetectArray.this.sendFilePathZip);
				// Both temporary files are removed after any server answer, whether it reports
				// success or not.
				if(fileSend.exists() && fileSend.isFile())
				{
					fileSend.delete();      //zip文件
				}

				fileSend = new File(ThreadDetectArray.this.sendFilePath);
				if(fileSend.exists() && fileSend.isFile())
				{
					fileSend.delete();      //dat文件
				}
			}catch(Exception e)
			{
				//发送过程出错
				ParamsManager.get(context)._IsSent = false;
				ParamsManager.get(context).ResultRecord();
				String message = e.getMessage();

				if(ParamsManager.get(context)._Language.equalsIgnoreCase("zh"))
				{
					// The resend hint is appended to the exception text, and only for zh and en.
					message = message + "连接超时，您可在检测历史中点击重新发送！";
				}

				if(ParamsManager.get(context)._Language.equalsIgnoreCase("en"))
				{
					message = message + "Time out! Enter History Tab to Send it again.";
				}

				Log.i(TAG, "发生错误1："+message);

				if (flag==1)
					((MainForm) workForm).SendMessage(R.id.msg_detect_array_DETECT_ERROR, message);
				if (flag==2)
					((HistoryList) workForm).SendMessage(R.id.msg_detect_array_DETECT_ERROR, message);

				File fileSend = new File(ThreadDetectArray.this.sendFilePathZip);
				if(fileSend.exists() && fileSend.isFile())
				{
					fileSend.delete();      //zip文件
				}
				fileSend = new File(ThreadDetectArray.this.sendFilePath);
				if(fileSend.exists() && fileSend.isFile())
				{
					fileSend.delete();      //dat文件
				}
				// Returning here skips the transfer-time log below; the outer catch does not run.
				return;
			}
			long t6 = System.currentTimeMillis (); //发送文件耗时
			Log.i(TAG,String.format ("文件传输结束，总共耗时%dms",t6-t5));  

		}catch(Exception e)
		{
			// Reached for an empty list, load, correction or correlation failures and zip errors;
			// nothing is recorded for resend on this path.
			String s = e.getMessage();
			Log.i(TAG,"发生错误2："+s);

			if (flag==1) 
				((MainForm) workForm).SendMessage(R.id.msg_detect_array_DETECT_ERROR, s);
			if (flag==2) 
				((HistoryList) workForm).SendMessage(R.id.msg_detect_array_DETECT_ERROR, s);
			
			// outDat is non-null only if the failure came before the close after the loop.
			if (outDat!=null)
				try {
					outDat.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

			//文件列表为空时路径尚未生成
			if (ThreadDetectArray.this.sendFilePathZip != null)
			{
				File fileSend = new File(ThreadDetectArray.this.sendFilePathZip);
				if(fileSend.exists() && fileSend.isFile())
				{
					fileSend.delete();      //zip文件
				}
			}
			if (ThreadDetectArray.this.sendFilePath != null)
			{
				File fileSend = new File(ThreadDetectArray.this.sendFilePath);
				if(fileSend.exists() && fileSend.isFile())
				{
					fileSend.delete();      //dat文件
				}
			}



		}
	}

	
	/**
	 * Stays at 1 only until the constructor overwrites it.
	 */
	private int flag=1;  			//1-MainForm调用，2-HistoryList调用
	private  Context context = null;//activity的上下文
	public String sendFileName=null;	//要发送的文件
	public String sendFilePath=null;	//要发送的文件路径名
	public String sendFileNameZip=null;
	public String sendFilePathZip=null;
		
    /** 根据返回的JSON对象，获取详细数据**/
    private ArrayList<String> GetDetailInfo(String  jsonStr){
        String status = null;
        String message = null;

        try {
            JSONObject response = new JSONObject(jsonStr);
            status = response.getString("status");
            message = response.getString("message");
	        ArrayList<String> result = new ArrayList<String>();
	        result.add(status);
	        result.add(message);
	        if (Integer.parseInt(result.get(0)) == 0) 		//如果服务器返回标志0，无错误
            {
                // "data" is fetched as a string and then parsed again as its own JSON object.
                JSONObject data = new JSONObject(response.getString("data"));

				ParamsManager.get(context)._ResultIs = data.optInt("result3");
				ParamsManager.get(context)._DetMsg=data.getString("resultMessage")+"\n"+data.getString("resultMessageInner");
				ParamsManager.get(context)._DetMsgEn=data.getString("resultMessageEn");
				ParamsManager.get(context)._Title=data.getString("resultTitle");
				ParamsManager.get(context)._Title_en = data.getString("resultTitleEn");
				ParamsManager.get(context)._TitleColor = data.getString("resultTitleColor");
            }

            return result;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static final String TAG = ThreadDetectArray.class.getSimpleName ();   //TAG用

}
