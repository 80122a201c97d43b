/*
 * Shows a grid of products and returns the chosen product's barcode to the calling activity
 * through ParamsManager, finishing with RESULT_OK. Product data lives in static parallel arrays
 * that LoadParams fills from the ProductListInfo table, or from three built-in entries when the
 * table is empty or unreadable. PrintList splits the arrays by InfoType: favorites mode shows only
 * type 10, normal mode shows every other type. A download thread can be started from onCreate or
 * the refresh button, and the handler reacts to its start, success and failure message codes. On
 * success it saves the arrays back to the table and rebuilds both the grid and the search
 * autocomplete.
 */
package com.IXSANOR.WatermarkNet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.IXSANOR.WatermarkNet.Functions.ImageAdapter;
import com.IXSANOR.WatermarkNet.Functions.MyDatabaseHelper;
import com.IXSANOR.WatermarkNet.Functions.SearchAdapter;
import com.IXSANOR.WatermarkNet.Params.ParamsManager;

import java.util.Locale;

public class ProductList extends Activity implements View.OnClickListener {
	private Button buttonCancel,buttonFresh;	
	private TextView titleTextView;
	private ProgressDialog progressDialog = null; 
	
	private static final String TAG = ProductList.class.getSimpleName() ;	//调试用TAG
	public SearchAdapter adapter=null; // 需要自动完成的数据(内容)
	
	private AutoCompleteTextView actv ; 
	private Boolean buttonFavorite = false;	//是否是点击收藏按钮进入本界面
	
	//参数定义
	public static int InfoType[];	//软件包类型(10-收藏列表中的产品)
    public static String	arr[];  //产品名称
    public static String	bar[];  //产品条码
    public static String	factory[];  //产品厂商
    public static String	logo[];  //产品图标
    
    //英文支持
    public static String	arr_en[];  //产品名称
    public static String	factory_en[];  //产品厂商

    /**
     * Must equal the number of entries whose InfoType is not 10, because PrintList sizes its
     * arrays from this count rather than counting again.
     */
    public static int numNot10 = 0; //类型不为10的产品数量
    
	//数据库
	public static MyDatabaseHelper _DbHelper;		//定义数据库操作

	
	protected void onCreate(Bundle savedInstanceState) {
		

    	// Created before LoadParams, which reads through this helper.
    	_DbHelper = new MyDatabaseHelper(this);
    	
    	// Lowercased language code; SetActvAdapter and the search click handler act only on "zh"
    	// or "en", so any other language leaves the autocomplete adapter unchanged.
    	ParamsManager.get(this)._Language = Locale.getDefault().getLanguage().toLowerCase();
    	Log.e(TAG, "系统语言："+ParamsManager.get(this)._Language);
		
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);//自定义标题栏
		this.setContentView(R.layout.productlist);
				
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar_both);
			
		buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(this);	
		
		buttonFresh = (Button) findViewById(R.id.buttonFresh);
		buttonFresh.setOnClickListener(this);	
		
		titleTextView = (TextView) this.findViewById(R.id.titleTextView);
						
		Intent intent = getIntent();
		// The launching intent must carry a buttonName extra; only the value "buttonFavorite", in
		// any case, selects favorites mode.
		String buttonName = intent.getStringExtra("buttonName");
		//判断是否是点击收藏按钮进入本界面
		buttonFavorite = buttonName.equalsIgnoreCase("buttonFavorite");
		//判断界面标题名称
		titleTextView.setText(R.string.productlist_VIPList);
		
		// Must run before PrintList and SetActvAdapter, which both read the static arrays it
		// fills.
		LoadParams();
		
		PrintList(buttonFavorite);
		//第一次打开VIP 或者通过点击收藏按钮进入
		if (ParamsManager.get(this)._FirstOpenVIP || buttonFavorite ){
			//改为false，之后不再因首次打开而自动更新
			ParamsManager.get(this)._FirstOpenVIP = false;
			//从服务器下载产品列表
			ThreadDownloadList thd=new ThreadDownloadList(this,this);
			thd.start();
		}else{
			Toast.makeText(this, getResources().getString(R.string.productlist_toast), Toast.LENGTH_LONG).show();					
		}
		
        // actv has to be assigned here, before SetActvAdapter dereferences it.
        actv = (AutoCompleteTextView) findViewById(R.id.actv); 
    	//自动完成产品的过滤器
    	SetActvAdapter();
		
    	buttonCancel.setText(R.string.button_back);			
		buttonFresh.setText(R.string.productlist_Refresh);			
		actv.setHint(R.string.productlist_SearchtheProduction);	
	}
	
	//自动完成产品的过滤器
	private void SetActvAdapter(){
    	
    	// Chinese names feed the suggestions for "zh", English names for "en"; the same choice
    	// must be repeated in the click handler so Query searches the array the suggestion came
    	// from.
    	if (ParamsManager.get(ProductList.this)._Language.equalsIgnoreCase("zh")){
    		//中文版
    		adapter = new SearchAdapter<String>(this,
            		android.R.layout.simple_dropdown_item_1line, arr,-1); 
    	}else if (ParamsManager.get(ProductList.this)._Language.equalsIgnoreCase("en")){
    		//英文版
    		adapter = new SearchAdapter<String>(this,
            		android.R.layout.simple_dropdown_item_1line, arr_en,-1); 
    	}
		actv.setThreshold(1); // 自动完成触发字数设置，最小1个字
		actv.setAdapter(adapter); 

		// 监听事件
		actv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Query searches the full arr or arr_en, not the filtered grid arrays, so the
				// index maps straight into bar; for arr {A, B, C} and text "b", Query returns 1
				// and bar[1] becomes the barcode.
				int position = 0;
				String str = actv.getText().toString();
				if (ParamsManager.get(ProductList.this)._Language.equalsIgnoreCase("zh")){
		    		//中文版
					position = Query(str,arr);
		    	}else if (ParamsManager.get(ProductList.this)._Language.equalsIgnoreCase("en")){
		    		//英文版
					position = Query(str,arr_en);
		    	}
				Log.e(TAG, String.format("选择产品："+"%d  "+str,position));
				ParamsManager.get(ProductList.this)._BarCode = bar[position];
				Intent intent = getIntent();
				setResult(RESULT_OK,intent);
				finish();              
			}
		});
    	
	}
	
	//布置界面，打印VIP列表
	private void PrintList(Boolean buttonFavorite){
			
		GridView gridview;

		// With the three default products (all type 1, numNot10 = 3), normal mode gets listSize 3
		// and favorites mode gets 3 - 3 = 0.
		int listSize = numNot10;
		if (buttonFavorite){
			//收藏模式下，只显示类型为10的产品
			listSize = arr.length - numNot10;
		}
		String []arrTemp = new String[listSize];
		String []barTemp = new String[listSize];
		String []factoryTemp = new String[listSize];
		String []logoTemp = new String[listSize];
		String []arrTemp_en = new String[listSize];
		String []factoryTemp_en = new String[listSize];
		int []InfoTypeTemp = new int[listSize];
    	int index=0;
    	// index advances only when a row is copied, so the temporary arrays stay packed from
    	// position 0 with no gaps.
    	for(int i=0;i<arr.length;i++){
    		if (buttonFavorite){
    			//收藏模式，只放入类型为10的产品
    			if (InfoType[i]!=10){
    				continue;
    			}
    			
    			
    			arrTemp[index] = arr[i];
    			barTemp[index] = bar[i];
        		factoryTemp[index] = factory[i];
        		logoTemp[index] = logo[i];
        		arrTemp_en[index] = arr_en[i];
        		factoryTemp_en[index] = factory_en[i];
        		InfoTypeTemp[index++] = InfoType[i];    			
    			
    		}else{
    			//非收藏模式，跳过类型为10的产品
    			if (InfoType[i]==10){
    				continue;
    			}
    			
    			arrTemp[index] = arr[i];
    			barTemp[index] = bar[i];
        		factoryTemp[index] = factory[i];
        		logoTemp[index] = logo[i];
        		arrTemp_en[index] = arr_en[i];
        		factoryTemp_en[index] = factory_en[i];
        		InfoTypeTemp[index++] = InfoType[i];    	
    		}
    		
    	}
    	
    	gridview = (GridView) findViewById(R.id.gridview);
		gridview.setAdapter(new ImageAdapter(this, arrTemp,arrTemp_en,logoTemp));
		
		// position indexes the filtered barTemp, not bar, because the grid was built from the
		// filtered arrays.
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					
					Log.e(TAG, String.format("点击了第%d个按钮", position + 1));
					ParamsManager.get(ProductList.this)._BarCode = barTemp[position];
					Intent intent = getIntent();
					setResult(RESULT_OK,intent);
					finish(); 
			}
		});		
	}
	

	/**
	 * Linear, case-insensitive search that returns the first matching index, or -1 when no element
	 * equals name.
	 */
	private int Query(String name,String []arr){
		for(int i=0;i<arr.length;i++){
			if (arr[i].equalsIgnoreCase(name)){
				return i;
			}
		}
		
		//没有找到
		return -1;
		
	}	

	public void onClick(View v) {        	
		if (v==buttonCancel){
			Intent intent = getIntent();
			setResult(RESULT_CANCELED,intent);
			finish();
			// Called after finish so the exit uses these slide animations instead of the default
			// transition.
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);			
			return;
		}else if (v==buttonFresh){
			// Each press starts a separate download thread.
			ThreadDownloadList thd=new ThreadDownloadList(this,ProductList.this);
			thd.start();
		}
		
	}
	
	
	
	/**
	 * Built-in fallback: three products, all InfoType 1, so numNot10 is 3 and none appear in
	 * favorites mode; the English arrays copy the Chinese values.
	 */
	private void LoadDefaultParams(){
		numNot10=3;	//类型不为10的产品数量
	    arr = new String[3];  //产品名称
	    bar = new String[3];  //产品条码
	    factory = new String[3];  //产品厂商
	    logo = new String[3];  //产品图标
	    
	    //英文支持
	    arr_en = new String[3];  //产品名称
	    factory_en = new String[3];  //产品厂商
	    
	    InfoType = new int[3];
	    
	    arr[0] = "慧眼识真演示图";
	    arr[1] = "晋盐系列产品";
	    arr[2] = "出境货物合格凭证";
	    bar[0] = "130000133";
	    bar[1] = "13000018";
	    bar[2] = "13000001";
	    factory[0] = "环印防伪";
	    factory[1] = "山西盐业";
	    factory[2] = "江苏省出入境检验检疫局";
	    logo[0] = "aaa2427f1e27875421cb294976cc75de.jpg";
	    logo[1] = "d06ba97ab7662d7306a5ecfc5fb75757.jpg";
	    logo[2] = "13b4d8168f376558f4413b0f59b8a1bd.jpg";
	    InfoType[0] = 1;
	    InfoType[1] = 1;
	    InfoType[2] = 1;
	    
	    for(int i=0;i<arr.length;i++){
	    	//英文版
	    	arr_en[i] = arr[i];
	    	factory_en[i] = factory[i];
		}
			
	}
	
	//获取参数
	public boolean LoadParams(){			    	
		
    	try{
    		Cursor cursor = _DbHelper.getReadableDatabase().rawQuery(  
                     "select * from ProductListInfo ", null);  
             // An empty table is treated as a first run: the defaults are loaded and then written
             // so the next read finds rows.
             if(cursor.getCount() == 0){
             	cursor.close();
             	//不存在查询记录，表明是第一次运行    
                 	Log.e(TAG, "参数文件不存在，写入默认参数");
     		    	//读取默认参数    
             	LoadDefaultParams();
             	return SaveParams();
             }else{
         		//读取参数
     			//创建字符串数组
             	int listSize = cursor.getCount();
             	Log.e(TAG, String.format("创建数组大小：%d",listSize));

             	arr = new String[listSize];
             	bar = new String[listSize];
        		factory = new String[listSize];
        		logo = new String[listSize];
        		
        		arr_en = new String[listSize];
        		factory_en = new String[listSize];
        		
        		InfoType = new int[listSize];
        		
        		// Reset before counting, since the arrays are being rebuilt from scratch.
        		numNot10 = 0;
        		int index=0;
         		// Rows are copied in cursor order, so the array order is the table's query order.
         		while (cursor.moveToNext()) {
        			arr[index] = cursor.getString(cursor.getColumnIndex("Arr"));	
        			bar[index] = cursor.getString(cursor.getColumnIndex("Bar"));	
        			factory[index] = cursor.getString(cursor.getColumnIndex("Factory"));	
        			logo[index] = cursor.getString(cursor.getColumnIndex("Logo"));
        			
        			arr_en[index] = cursor.getString(cursor.getColumnIndex("Arr_en"));	
        			factory_en[index] = cursor.getString(cursor.getColumnIndex("Factory_en"));
        			
        			InfoType[index] = cursor.getInt(cursor.getColumnIndex("InfoType"));   
        			
        			if (InfoType[index] != 10 ){
        				//统计类型不为10的产品
        				numNot10++;        				
        			}
        			
        			
        			index++;
        		}
         		cursor.close();
         		// SQLiteOpenHelper reopens the database on the next getReadableDatabase call, so
         		// later SaveParams calls still work after this close.
         		_DbHelper.close();
    			return true;
             }
    			
    		
    	}catch (Exception e) {
        	Log.e(TAG,e.getMessage());
        	e.printStackTrace();
        	//读取默认参数
	       	LoadDefaultParams();
	       	//然后重新写入
	    	SaveParams();
	    	return false;
    	}		
    }

	//保存参数
	public boolean SaveParams(){	

	    	
	    	//写入新的参数		
	    	try{
	    		//每次重写写入数据
	    		//先删除以前的参数
	            _DbHelper.getReadableDatabase().execSQL("Delete from ProductListInfo");
	            for(int i=0;i<arr.length;i++){
	            	 // Values are bound in column order, with InfoType converted to a string for
	            	 // the bind array.
	            	 _DbHelper.getReadableDatabase().execSQL("insert into ProductListInfo(Arr,Bar,Factory,Logo,Arr_en,Factory_en,InfoType) values(?,?,?,?,?,?,?)", new String[] {arr[i],bar[i],factory[i],logo[i],arr_en[i],factory_en[i],Integer.toString(InfoType[i])});
	                Log.e(TAG, "参数文件不存在，写入默认参数");
	            }
				_DbHelper.close();
				return true;
	    			
	    		
	    	}catch (Exception e) {
	        	Log.e(TAG,e.getMessage());
	        	e.printStackTrace();
		    	return false;
	    	}		
	    	
	    	
	    }
	    	
	

	
	/**
	 * Public so other objects can post to this activity; a Handler created without a Looper
	 * argument handles messages on the thread that built the activity.
	 */
	public void SendMessage(int what,Object obj){        
		Message msg=new Message();
		msg.what=what;
		msg.obj = obj;
        handler.sendMessage(msg);     
    }
	
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
        	
        	switch(msg.what)
            {    
        		case R.id.msg_downloadlist_start://正在下载

        			// A new dialog is built for each start message; the end cases dismiss
        			// whichever dialog was stored last.
        			progressDialog = new ProgressDialog(ProductList.this);
        			progressDialog.setIcon(R.drawable.icon);
        			progressDialog.setMessage( getResources().getString(R.string.msg_progressdialogtitle) );
        			progressDialog.setTitle( getResources().getString(R.string.productlist_update) );	
                    progressDialog.setCancelable(true);  
                    progressDialog.setCanceledOnTouchOutside(false); //设置在点击Dialog外是否取消Dialog进度条  
                    progressDialog.setIndeterminate(false);	                    	    
                    progressDialog.show();
        			
        		break;
        		
                // Order matters: the refreshed arrays are saved first, then the grid and the
                // autocomplete are rebuilt from them.
                case R.id.msg_downloadlist_end_SUCCEED: //从服务器获取软件包信息，成功
                	   	//先关闭进度框
                	if(progressDialog != null){
                	progressDialog.dismiss();
                	}
                	//保存到数据库
                	SaveParams();
                	//界面更新
                	PrintList(buttonFavorite);
                	
                	//自动完成产品的过滤器
                	SetActvAdapter();
                	
                	Toast.makeText(ProductList.this, getResources().getString(R.string.productlist_updated), Toast.LENGTH_SHORT).show(); 
                break;
                
                case R.id.msg_downloadlist_end_FAILED: //从服务器获取软件包信息，失败
                	   	//先关闭进度框
                	if(progressDialog != null){
                	progressDialog.dismiss();
                	}
                	// On failure, msg.obj is expected to carry the error text that the alert
                	// dialog shows.
                	String str=(String)msg.obj;
                	
        	        new AlertDialog.Builder(ProductList.this).setTitle(R.string.productList_UpdatedFailed) //标题
        			.setMessage(str)//内容
        			.setPositiveButton(R.string.button_ok,null)//确定
        			.show();//显示
                	
                break;

                default:
                    super.handleMessage(msg);
                break;

            } 

        }
    };	
	
	

}
