/*
 * Logs in on a worker thread and tells a MainForm the outcome through SendMessage. After
 * CheckTokenAndLogin, JugVersion compares the version fields in ParamsManager to choose among
 * success, suggested update, required update and failure.
 */
package com.IXSANOR.WatermarkNet;

import android.content.Context;
import android.util.Log;

import com.IXSANOR.WatermarkNet.Params.ParamsManager;

import java.util.Locale;

public class ThreadLogin extends Thread
{
    private  static final String TAG = "ThreadLogin";
    //工作窗口
    private MainForm workForm= null;
    private Context context= null;

    //初始化
    ThreadLogin(MainForm workForm,Context context)
    {
        this.workForm = workForm;
        this.context = context;
    }
    @Override
    public void run()
    {
        // Set first so the catch block can pick a zh or en fallback text.
        ParamsManager.get(context)._Language= Locale.getDefault().getLanguage().toLowerCase();
        try
        {
            workForm.SendMessage(R.id.msg_login_start,null);

            int loginResult= ParamsManager.get(context).CheckTokenAndLogin();
            // Any nonzero result is a failure; the version check only decides which failure
            // message the form gets.
            if(loginResult!=0)
            {
                int versionJug= JugVersion();
                if(versionJug!=0)
                    workForm.SendMessage(R.id.msg_login_end_UPDATE_REQ,ParamsManager.get(context)._ErrorMessage);
                else
                    workForm.SendMessage(R.id.msg_login_end_FAILED,ParamsManager.get(context)._ErrorMessage);
                return;
            }
            int versionJug= JugVersion();
            // JugVersion gives 1 or -1 for any version below the maximum, so both lead to the
            // update suggestion.
            if(versionJug==0)
                workForm.SendMessage(R.id.msg_login_end_SUCCEED,"");
            else
                workForm.SendMessage(R.id.msg_login_end_UPDATE_ASK,"建议下载最新版软件");
        }
        catch (Exception ex)
        {
            String errorMessage=ex.getMessage();
            Log.e(TAG,"发生错误,无法连接："+errorMessage);
            if(errorMessage==null)
            {
                // With no exception message and a language other than zh or en, errorMessage stays
                // null and null is sent.
                if(ParamsManager.get(context)._Language.equalsIgnoreCase("zh"))
                    errorMessage="无法连接网络，多次登录无效可重启手机尝试";
                else if(ParamsManager.get(context)._Language.equalsIgnoreCase("en"))
                    errorMessage="Network Connection Failed,Please Try again!";
            }
            else
                errorMessage="发生错误,无法连接："+errorMessage;
            workForm.SendMessage(R.id.msg_login_end_FAILED,errorMessage);
        }
    }
    //判断版本号
    private int JugVersion()
    {
        // Returns 0 when the current version is at or above the maximum, 1 when it lies in [min,
        // max), and -1 below min; e.g. max 7, min 3: current 5 gives 1, current 2 gives -1.
        int mVersion_Current= ParamsManager.get(context)._Version;
        int mVersion_Max= ParamsManager.get(context)._VersionMax;
        int mVersion_Min= ParamsManager.get(context)._VersionMin;
        int mResult=-1;
        if(mVersion_Current>=mVersion_Max)
            mResult=0;
        if(mVersion_Current<mVersion_Max&&mVersion_Current>=mVersion_Min)
            mResult=1;
        Log.e(TAG,String.format("当前版本%d,Max版本%d,Min版本%d,判断%d",mVersion_Current,mVersion_Max,mVersion_Min,mResult));
        return mResult;
    }
}
