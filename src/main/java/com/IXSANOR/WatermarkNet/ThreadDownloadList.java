/*
 * Runs on its own thread to download the product list and fill the static arrays of ProductList,
 * reporting start, success or failure through workForm.SendMessage. run checks the login token,
 * requests the list and parses it with GetDetailInfo. A status of 10 leads to one re-login and one
 * repeated request, and any other non-zero status ends as FAILED. GetDetailInfo reads the
 * platform, group, test and favorite arrays of the reply and joins them in that order into
 * parallel arrays. Favorites sit at the tail and are marked with InfoType 10.
 */
package com.IXSANOR.WatermarkNet;

import android.content.Context;
import android.util.Log;

import com.IXSANOR.WatermarkNet.Functions.OkHttpUtil;
import com.IXSANOR.WatermarkNet.Params.ParamsManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThreadDownloadList extends Thread
{
    private static final String TAG = ThreadDownloadList.class.getSimpleName();//日志输出标志
    
    /**
     * Receives every progress message; it must be non-null before start, because run uses it
     * first.
     */
    public ProductList workForm=null;
    
    private Context context=null;
    
    /**
     * The context is passed to ParamsManager.get for login and for the logo downloads.
     */
    ThreadDownloadList(ProductList productList,Context context)
    {   //初始化
	workForm=productList;
	
	this.context=context;
    }
    
    @Override
    public void run()
    {
	// The outer catch only sees what escapes the inner block: a failure of the start message or of
	// the inner catch's own SendMessage.
	try
	{   //发送提示
	    workForm.SendMessage(R.id.msg_downloadlist_start, null);
	    
	    try
	    {   //组合账号信息
		String CDKey=ParamsManager.get(context)._Username+"|"+ParamsManager.get(context)._Password+"|"+ParamsManager.get(context)._Mobile;
		//检查令牌并登录
		if (ParamsManager.get(context).CheckTokenAndLogin()!=0) {
		    
		    // The stored _ErrorMessage is appended so the failure text carries the login error.
		    throw new Exception("登录失败，请重试！"+ParamsManager.get(context)._ErrorMessage);
		}
		
		//获取产品列表
		String str=OkHttpUtil.WS_GetProfessionalList();
		
		// On status 0 GetDetailInfo also fills the ProductList arrays.
		ArrayList<String> retArr=GetDetailInfo(str);
		
		// Status 10 means re-login is required; it gets one retry. If that re-login fails, the
		// download ends as FAILED.
		if (Integer.parseInt(retArr.get(0))==10)
		{   //需要重新登录
		    if (ParamsManager.get(context).CheckTokenAndLogin()!=0)
		    {
			throw new Exception("登录失败，请重试！"+ParamsManager.get(context)._ErrorMessage);
		    }
		    
		    //登录成功
		    str=OkHttpUtil.WS_GetProfessionalList();
		    
		    retArr=GetDetailInfo(str);
		}
		
		// A non-zero status other than 10 is reported as FAILED with the server's message.
		if (Integer.parseInt(retArr.get(0))==0)
		{
		    // Sent only after GetDetailInfo has replaced all ProductList arrays.
		    workForm.SendMessage(R.id.msg_downloadlist_end_SUCCEED, null);
		}
		else throw new Exception(retArr.get(1));
				
	    }catch(Exception ex)
	    {   //获取失败
		
		    // This message may be null; unlike the outer catch, no fallback text is substituted
		    // here.
		    String message=ex.getMessage();
		
		    Log.i(TAG, "发生错误："+message);
		    
		    workForm.SendMessage(R.id.msg_downloadlist_end_FAILED, message);
	    }	 
        }
	catch(Exception ex)
	{   //无法连接网络，多次不成功提示。
	    String message=ex.getMessage();
	    
	    Log.i(TAG, "发生错误无法连接："+message);
	    
	    if (message==null)
		message="无法连接网络，多次登录无效可重启手机尝试";
	    
	    workForm.SendMessage(R.id.msg_downloadlist_end_FAILED, message);
	}
    }
    
    /**
     * 解析返回的JSON，返回[status, message]；成功时填充ProductList的各列表
     * @param str 服务器返回的JSON字符串
     * @return 状态和消息，解析失败返回null
     */
    private ArrayList<String> GetDetailInfo(String str)
	{
		// Returns [status, message] for any parsed reply. For status 0 it also replaces the static
		// ProductList arrays before returning.
		JSONObject jsonObject;
		try {
                        jsonObject = new JSONObject(str);
		        //获取校验信息正确
		        String status=jsonObject.getString("status");

                        String message=jsonObject.getString("message");

		        // Index 0 holds the status and index 1 the message, the layout run reads.
		        ArrayList<String> retArr=new ArrayList<String>();

		        retArr.add(status);
                        retArr.add(message);

                        // Only status 0 reads data, so a non-zero status leaves the ProductList
                        // arrays as they were. The data value is read as a string and parsed again
                        // as an object.
                        if (Integer.parseInt(status)==0)
                        {
                            JSONObject dataObj=new JSONObject(jsonObject.getString("data"));

			    // This order fixes the order of the merged arrays: platform, group, test, then
			    // favorite last.
			    JSONArray jsonArr[]={
				    
			    dataObj.getJSONArray("platform"),   //平台
			    dataObj.getJSONArray("group"),	     //分组
			    dataObj.getJSONArray("test"),       //测试
			    dataObj.getJSONArray("favorite")    //收藏
			    
			    };

                            // For example, category lengths 3, 2, 1 and 4 give a total of 10.
                            int jsonlengthSum=0;
                          
                            //总个数累加求和
			    for (int i=0;i<jsonArr.length;i++){
				
				jsonlengthSum+=jsonArr[i].length();
			    }
			    
                            Log.i(TAG, String.format("返回的属性个数：%d", jsonlengthSum));
			    
                            // Allocated at the total length; all but InfoType are replaced by the
                            // concatAll results below.
                            ProductList.arr=new String[jsonlengthSum];
                            ProductList.bar=new String[jsonlengthSum];
                            ProductList.factory=new String[jsonlengthSum];
                            ProductList.logo=new String[jsonlengthSum];
                            
                            ProductList.arr_en=new String[jsonlengthSum];
                            ProductList.factory_en=new String[jsonlengthSum];

                            // Entries start at 0; only the favorite positions are set to 10.
                            ProductList.InfoType=new int[jsonlengthSum];
			    
                            //收藏的是在最后
                            int arrayCount=jsonArr[3].length();
                            
                            // With the example lengths, numNot10 is 10 - 4 = 6, the count of
                            // entries before the favorites.
                            ProductList.numNot10=jsonlengthSum-arrayCount;
                            
                            //收藏的设置标记
                           for (int i=0;i<arrayCount;i++)
                            {
                                // With the example, i = 0..3 marks indices 6..9, the favorite
                                // tail.
                                ProductList.InfoType[i+jsonlengthSum-arrayCount]=10;		       
                            }
                           
                           ArrayList<String []> barArr=new ArrayList<String []>();
                           ArrayList<String []> arrArr=new ArrayList<String []>();
                           ArrayList<String []> factoryArr=new ArrayList<String []>();
                           ArrayList<String []> arrEnArr=new ArrayList<String []>();
                           ArrayList<String []> factoryEnArr=new ArrayList<String []>();
                           ArrayList<String []> logoArr=new ArrayList<String []>();
                           
                            // Within each category index j of every per-field array refers to the
                            // same item.
                            for (int i=0;i<jsonArr.length;i++){//4类共同处理
                                int arraylength=jsonArr[i].length();
                                
                                String []barA=new String[arraylength];
                                String []arrA=new String[arraylength];
                                String []factoryA=new String[arraylength];
                                String []arrEnA=new String[arraylength];
                                String []factoryEnA=new String[arraylength];
                                String []logoA=new String[arraylength];
                                
                                for (int j=0;j<arraylength;j++)
                                {
                                    // Each element is reparsed from its string form; a missing
                                    // field throws JSONException and fails the whole download.
                                    JSONObject CodeObject=new JSONObject(jsonArr[i].get(j).toString());
				    
                                    barA[j]=CodeObject.getString("pcode");
                                    arrA[j]=CodeObject.getString("pname");
                                    factoryA[j]=CodeObject.getString("pfactory");
                                    arrEnA[j]=CodeObject.getString("pnameEn");
                                    factoryEnA[j]=CodeObject.getString("pfactoryEn");
                                    // Stores the result of CheckAndDownload for the plogo value,
                                    // not plogo itself. It is called once per item on this
                                    // download thread.
                                    logoA[j]=ParamsManager.get(context).CheckAndDownload(CodeObject.getString("plogo"));
                                }    
                                
                                barArr.add(barA);
                                arrArr.add(arrA);
                                factoryArr.add(factoryA);
                                arrEnArr.add(arrEnA);
                                factoryEnArr.add(factoryEnA);
                                logoArr.add(logoA);
                            }
                            
                            //数组合并
                            ProductList.bar=ParamsManager.get(context).concatAll(barArr.get(0),barArr.get(1),barArr.get(2),barArr.get(3));
                            // Every field gets its arrays in the same category order, so one index
                            // picks the same item in bar, arr, factory, logo, the English arrays
                            // and InfoType.
                            ProductList.arr=ParamsManager.get(context).concatAll(arrArr.get(0),arrArr.get(1),arrArr.get(2),arrArr.get(3));
                            ProductList.factory=ParamsManager.get(context).concatAll(factoryArr.get(0),factoryArr.get(1),factoryArr.get(2),factoryArr.get(3));
                            ProductList.logo=ParamsManager.get(context).concatAll(logoArr.get(0),logoArr.get(1),logoArr.get(2),logoArr.get(3));
                            
                            ProductList.arr_en=ParamsManager.get(context).concatAll(arrEnArr.get(0),arrEnArr.get(1),arrEnArr.get(2),arrEnArr.get(3));
                            ProductList.factory_en=ParamsManager.get(context).concatAll(factoryEnArr.get(0),factoryEnArr.get(1),factoryEnArr.get(2),factoryEnArr.get(3));
                            
                        }
			
			return retArr;
			
		    } catch (JSONException e) {
			  // Any missing key or malformed JSON fails the whole download with the parser's
			  // message rather than a partial list.
			  e.printStackTrace();
			  // Rethrown unchecked because the method declares no checked exception; run's inner
			  // catch turns it into a FAILED message.
			  throw new RuntimeException(e.getMessage(), e);
		    }       
    }
}
