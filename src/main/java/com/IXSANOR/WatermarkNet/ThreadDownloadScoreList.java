/*
 * Downloads the user's score detail list on a worker thread and reports to a ScoreList form
 * through SendMessage: a start message, then SUCCEED or FAILED. GetDetailInfo parses the reply of
 * WS_GetUserScoreDetailList(1, 200) into the static ID, DateTime, ChangeScore and Reason arrays of
 * ScoreList. Every instance shares these arrays.
 */
package com.IXSANOR.WatermarkNet;

import android.content.Context;
import android.util.Log;

import com.IXSANOR.WatermarkNet.Functions.OkHttpUtil;
import com.IXSANOR.WatermarkNet.Params.ParamsManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThreadDownloadScoreList extends Thread
{
    private static final String TAG = "ThreadDownloadScoreList";
    //工作窗口
    public  ScoreList workForm= null;
    private Context context= null;

    //初始化
    ThreadDownloadScoreList(ScoreList workForm,Context context)
    {
        this.workForm = workForm;
        this.context = context;
    }
    @Override
    public void run()
    {
        try
        {
            // Sent before any network call; if it throws, the outer catch reports failure and no
            // request is made.
            workForm.SendMessage(R.id.msg_downloadlist_start,null);

            try
            {
                int statusCode= 0;

                //读取积分明细列表
                statusCode=GetDetailInfo(OkHttpUtil.WS_GetUserScoreDetailList(1,200));
                // Status 10 triggers one login and one retry; any nonzero status left after that
                // fails.
                if(statusCode==10)
                {
                    //登陆
                    int loginResult= ParamsManager.get(context).CheckTokenAndLogin();
                    // Any nonzero login result aborts here, so the retry below runs only after a
                    // successful login.
                    if(loginResult!=0)
                        throw new Exception("登录失败！");
                    //重新读取积分明细列表
                    statusCode=GetDetailInfo(OkHttpUtil.WS_GetUserScoreDetailList(1,200));
                }
                if(statusCode!=0)
                    throw new Exception("获取列表信息失败！");

                //完成下载
                workForm.SendMessage(R.id.msg_downloadlist_end_SUCCEED,null);
            }
            catch(Exception ex)
            {
                // The message may be null here and is forwarded as is; only the outer handler
                // substitutes a default text.
                String errorMessage=ex.getMessage();
                Log.e(TAG,"发生错误："+errorMessage);
                workForm.SendMessage(R.id.msg_downloadlist_end_FAILED,errorMessage);
            }
        }
        catch(Exception ex)
        {
            // Reached only when the start message or the inner catch's failure report throws,
            // since the inner catch takes every exception from the request and parsing.
            String errorMessage=ex.getMessage();
            Log.e(TAG,"发生错误无法连接："+errorMessage);
            if(errorMessage==null)
                errorMessage="无法连接网络，多次登录无效可重启手机尝试";
            workForm.SendMessage(R.id.msg_downloadlist_end_FAILED,errorMessage);
        }
    }
    //解析积分明细数据
    private int GetDetailInfo(String json)
    {
        // Stays -1 when the reply is not valid JSON, which is neither 0 nor 10, so the caller
        // reports a failure.
        int statusCode =-1;
        try
        {
            JSONObject WSdata = new  JSONObject(json);
            // optInt gives 0 when status is missing, so such a reply takes the success branch;
            // getString on data then throws and the result becomes -1.
            statusCode= WSdata.optInt("status");
            if(statusCode==0)
            {
                // data is read with getString and parsed again, so it may hold either an embedded
                // object or JSON text.
                JSONObject dataObj=new JSONObject(WSdata.getString("data"));
                JSONArray ListObj=dataObj.getJSONArray("list");
                int msize=ListObj.length();
                Log.e(TAG,String.format("返回的属性个数：%d",msize));
                // The four arrays are replaced before filling, so they share length msize; an
                // empty list leaves four zero-length arrays.
                ScoreList.ID=new int[msize];
                ScoreList.DateTime=new String[msize];
                ScoreList.ChangeScore=new int[msize];
                ScoreList.Reason=new String[msize];
                for (int i=0;i<msize;i++)
                {
                    String info=ListObj.get(i).toString();
                    JSONObject scoreObj=new JSONObject(info);

                    // optInt gives 0 for a missing id or changeScore, while getString throws for a
                    // missing dateTime or reason.
                    ScoreList.ID[i]=scoreObj.optInt("id");
                    ScoreList.DateTime[i]=scoreObj.getString("dateTime");
                    ScoreList.ChangeScore[i]=scoreObj.optInt("changeScore");
                    ScoreList.Reason[i]=scoreObj.getString("reason");
                }
            }
        }
        catch (JSONException e)
        {
            // A parse error midway leaves the arrays partly filled, and the list fails.
            e.printStackTrace();
            statusCode = -1;
        }
        return statusCode;
    }
}
