/*
 * Shows a signed-in user's account in a pager with four real pages: account summary, profile,
 * support contacts and a paged finance list, plus a bottom menu popup and a bill detail popup.
 * onCreate builds the views, reads the user name from preferences and the token and key from the
 * local user table into static fields, then starts two background threads that POST writeXml's
 * body and parse the XML reply. The threads never touch views; they post Messages whose arg1 code
 * tells handler which UI update to run on the main thread. The finance list pages through myPage,
 * appending when the footer button is tapped and rebuilding from page 1 on pull-to-refresh, and
 * financeList feeds both MyAdapter and p_show.
 */
package com.pelrovio.tab.content;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrovio.adapter.Base64Coder;
import com.pelrovio.adapter.DBAdapter;
import com.pelrovio.bean.FinanceBean;
import com.pelrovio.cover.R;
import com.pelrovio.guide.SFCHome;
import com.pelrovio.login.SFCLogin;
import com.pelrovio.myview.MyListView;
import com.pelrovio.sfc_user.content.UserManage;
import com.pelrovio.sfc_user.content.UserRecharge;
import com.pelrovio.tool.MyApplication;
import com.pelrovio.tool.MyConfig;
import com.pelrovio.tool.MyTool;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * Acts as its own listener for view clicks, menu grid item clicks and MyListView refresh, so
 * onClick, onItemClick and onRefresh all route through this instance.
 */
public class UserActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener,MyListView.OnRefreshListener{
	
	//头上的、别让他覆盖，有用
	private ImageView img_page;
	/**
	 * Left margin that centres the underline bitmap in one quarter of the screen; see init for the
	 * formula.
	 */
	private int offset;// 动画图片偏移量
	/**
	 * Starts at 1 because the pager opens on item 1, the first real page; it is the start point of
	 * the next underline animation.
	 */
	private int currIndex = 1;// 当前页卡编号
	private int bmpW = 0;// 动画图片宽度
	private int screenW = 0;// 屏幕宽度
	
	/**
	 * Holds six items, with v0 at both ends around v1 to v4, so a swipe past either real end lands
	 * on v0 and onPageSelected bounces it back.
	 */
	private ViewPager vPager;
	private View v0;
	private View v1;
	private View v2;
	private View v3;
	private View v4;
	
	/**
	 * These three are static, so they outlive this Activity and are shared by any other instance;
	 * writeXml reads all three for every request body.
	 */
	public static String currentUserName = "";// 当前用户名
	public static String user_token="";//票据
	public static String user_key="";//密钥
	
	/**
	 * Opened readable in onCreate; onDestroy closes the helper that owns it.
	 */
	private SQLiteDatabase db;
	private com.pelrovio.adapter.DBAdapter dbAdapter;
	
	/**
	 * Loading cover over the account pages; hidden once account data arrives or its request fails.
	 */
	private LinearLayout coverLine;
	private LinearLayout line_down;
	
	//0
	private TextView tv_title1;
	private TextView tv_title2;
	private TextView tv_title3;
	private TextView tv_title4;
	
	//1
	private Button btn_recharge;
	private TextView tv1;
	private TextView tv2;
	private TextView tv3;
	private TextView tv4;
	private TextView tv5;
	private TextView tv6;
	private TextView tv7;
	private TextView tv8;
	
	//2
	private TextView tv01;
	private TextView tv02;
	private TextView tv03;
	private TextView tv04;
	private TextView tv05;
	private TextView tv06;
	
	//3
	private TextView tv001;
	private TextView tv002;
	private TextView tv003;
	private TextView tv004;
	private TextView tv005;
	private TextView tv_a1;
	private TextView tv_a2;
	private TextView tv_a3;
	private TextView tv_a4;
	
	//4
	private LinearLayout v4_coverLine;
	private ImageView v4_img;
	private AnimationDrawable v4_a;
	private TextView v4_tv1;
	private TextView v4_tv2;
	private TextView v4_tv3;
	private TextView v4_tv4;
	
	/**
	 * Made visible only when the server reports no finance data while financeList is still empty.
	 */
	private LinearLayout v4_line_nothing;
	
	private MyListView v4_myList;
	/**
	 * Reads the financeList field on every call, so swapping in a new list and notifying is enough
	 * to change what it shows.
	 */
	private MyAdapter adapter;
	/**
	 * Footer button under the finance list, created in code with id 123, which onClick matches to
	 * load the next page.
	 */
	private Button btn1;
	
	/**
	 * Rows shown by MyAdapter and p_show; appended to on load-more and replaced wholesale on
	 * refresh.
	 */
	private ArrayList<FinanceBean> financeList;
	/**
	 * Refresh buffer: onRefresh creates a new one, the worker fills it in mode 1, and message 103
	 * swaps it into financeList.
	 */
	private ArrayList<FinanceBean> financeList1;
	/**
	 * Nineteen account strings in the order getData adds them, with empty ones replaced by 暂无; the
	 * handler and onClick read them by index, e.g. 15 telephone, 16 mobilePhone, 18 spareMobile.
	 */
	private ArrayList<String> list;
	private ArrayList<View> listViews;
	
	/**
	 * mPopupWindow is the menu grid built in onKeyDown; p is the bill detail built in p_show.
	 */
	private PopupWindow mPopupWindow,p;
	/**
	 * Anchor view below which p_show drops the bill popup.
	 */
	private View v_p;
	
	/**
	 * Page number placed in the finance request path, starting at 1; raised before a load-more
	 * request, lowered again if it fails, and reset to 1 by onRefresh.
	 */
	private int myPage=1;
	
	/**
	 * Runs on the main thread that created it and is the only route from the worker threads to the
	 * views. arg1 picks the action: 21 account data ready, 22 account state N, 101 finance state
	 * N, 102 a page to append, 103 a refreshed list, MyConfig.MSG_FAILED an exception, with arg2
	 * telling which request failed.
	 */
	private Handler handler=new Handler()
	{
		public void handleMessage(Message msg)
		{
			if(msg.arg1==21)
			{
				coverLine.setVisibility(View.GONE);
				
				// Indices follow getData's add order, not screen order: for example tv2 shows
				// index 2 userName while tv3 shows index 1 userCode.
				tv1.setText(list.get(0));
				tv2.setText(list.get(2));
				tv3.setText(list.get(1));
				tv4.setText(list.get(4));
				tv5.setText(list.get(6));
				tv6.setText(list.get(7));
				tv7.setText(list.get(13));
				tv8.setText(list.get(3));
				tv01.setText(list.get(8));
				tv02.setText(list.get(9));
				tv03.setText(list.get(10));
				tv04.setText(list.get(11));
				tv05.setText(list.get(12));
				tv06.setText(list.get(5));
				
				// The contacts page shows indices 14 to 18, name through spareMobile.
				tv001.setText(list.get(14));
				tv002.setText(list.get(15));
				tv003.setText(list.get(16));
				tv004.setText(list.get(17));
				tv005.setText(list.get(18));
			}
			
			else if(msg.arg1==22)
			{
				d_show();
			}
			
			else
			{
				if(msg.arg1==101)
				{
					v4_myList.onRefreshComplete();
					Toast.makeText(UserActivity.this, "暂无更多财务信息", Toast.LENGTH_SHORT).show();
					// When nothing was ever loaded, the empty layout appears; otherwise the footer
					// is disabled so no further pages are requested.
					if(financeList.size()==0)
					{
						v4_line_nothing.setVisibility(View.VISIBLE);
					}
					else
					{
						btn1.setText("没有更多信息");
						btn1.setClickable(false);
					}
				}
				
				if(msg.arg1==102)//102为追加加载的结果
				{
					// The first successful page also swaps the loading cover for the list, which
					// init left invisible.
					v4_coverLine.setVisibility(View.INVISIBLE);
					v4_myList.setVisibility(View.VISIBLE);
					// msg.obj is the page list built by getFinanceData in mode 0, appended after
					// the rows already shown.
					financeList.addAll((ArrayList<FinanceBean>) msg.obj);
					adapter.notifyDataSetChanged();
					btn1.setText("点击加载更多...");
           	        btn1.setClickable(true);
				}
				
				else if(msg.arg1==103)
				{
					v4_myList.onRefreshComplete();
					// The adapter reads this field on each call, so reassigning it and notifying
					// shows the refreshed rows.
					financeList=financeList1;
					adapter.notifyDataSetChanged();
					btn1.setText("点击加载更多...");
           	        btn1.setClickable(true);
				}
				
				else if(msg.arg1==MyConfig.MSG_FAILED)
				{
					Toast.makeText(UserActivity.this, "网络连接超时", Toast.LENGTH_SHORT).show();
					if(msg.arg2<0)//账户信息
					{
						coverLine.setVisibility(View.GONE);
					}
					else//财务信息
					{
						if(msg.arg2==0)//再点加载时请求同一页
						{
							// Example: myPage was 2 when a footer load failed; it drops back to 1,
							// so the next click raises it to 2 again. A failed refresh has arg2 1
							// and leaves myPage at 1.
							myPage--;
						}
						v4_coverLine.setVisibility(View.INVISIBLE);
						v4_myList.setVisibility(View.VISIBLE);
						v4_myList.onRefreshComplete();
						btn1.setText("点击加载更多...");
						btn1.setClickable(true);
					}
				}
			}
		}
	};
	
	private int menuKeyState=0;//判断菜单栏是否显示
	
	/**
	 * Order matters: init must build the views before any message arrives, and setCurrentUserName
	 * then setUser must fill the static user fields before the two threads call writeXml.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user);
		
		init();
		// The helper is kept in a field so onDestroy can close it.
		dbAdapter=new DBAdapter(this, "user.db", null, 1);
		db=dbAdapter.getReadableDatabase();
		setCurrentUserName();
		setUser(db, "table_user", currentUserName);
		getData();
		// Mode 0 appends page myPage, which is 1 here, to the empty financeList.
		getFinanceData(0);
	}
	
	/**
	 * Inflates all five pages, finds their views once into fields, wires listeners, builds the
	 * finance list footer and the tab underline, then attaches the pager adapter and moves to item
	 * 1.
	 */
	private void init()
	{
		financeList=new ArrayList<FinanceBean>();
		list=new ArrayList<String>();
		listViews=new ArrayList<View>();
		
		line_down=(LinearLayout)findViewById(R.id.line_down);
		line_down.setOnClickListener(this);
		
		v_p=findViewById(R.id.v_p);
		img_page=(ImageView)findViewById(R.id.img_page);
		// Only the width is kept from the decoded bitmap; it sizes the underline offset.
		bmpW=BitmapFactory.decodeResource(getResources(), R.drawable.page_select).getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		screenW = dm.widthPixels;// 获取分辨率宽度
		
		// Example: with screenW 480 and bmpW 60, offset is (120 - 60) / 2 = 30 pixels.
		offset = (screenW / 4 - bmpW) / 2;// 计算偏移量
		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		img_page.setImageMatrix(matrix);// 将动画图片滚动到初始位置
		
		vPager=(ViewPager)findViewById(R.id.vPager);
		
		LayoutInflater mInflater =getLayoutInflater();  
		v0 = mInflater.inflate(R.layout.filter,null);
		v1 = mInflater.inflate(R.layout.user_account_info,null);
		v2= mInflater.inflate(R.layout.user_info,null);
		v3= mInflater.inflate(R.layout.user_client,null);
		v4= mInflater.inflate(R.layout.user_finance,null);
		
		listViews.add(v0);
		listViews.add(v1);
		listViews.add(v2);
		listViews.add(v3);
		listViews.add(v4);
		// v0 is added again as a sixth item so pager positions 0 and 5 are both filler.
		listViews.add(v0);
		
		coverLine=(LinearLayout)findViewById(R.id.coverLine);
		tv_title1=(TextView)findViewById(R.id.tv_title1);
		tv_title2=(TextView)findViewById(R.id.tv_title2);
		tv_title3=(TextView)findViewById(R.id.tv_title3);
		tv_title4=(TextView)findViewById(R.id.tv_title4);
		tv_title1.setOnClickListener(this);
		tv_title2.setOnClickListener(this);
		tv_title3.setOnClickListener(this);
		tv_title4.setOnClickListener(this);
		// Title 1 starts highlighted to match the starting item 1; onPageSelected keeps the
		// colours in step afterwards.
		tv_title1.setTextColor(0xffff3300);
		
		//1
		btn_recharge=(Button)v1.findViewById(R.id.btn_recharge);
		tv1=(TextView) v1.findViewById(R.id.tv1);
		tv2=(TextView) v1.findViewById(R.id.tv2);
		tv3=(TextView) v1.findViewById(R.id.tv3);
		tv4=(TextView) v1.findViewById(R.id.tv4);
		tv5=(TextView) v1.findViewById(R.id.tv5);
		tv6=(TextView) v1.findViewById(R.id.tv6);
		tv7=(TextView) v1.findViewById(R.id.tv7);
		tv8=(TextView) v1.findViewById(R.id.tv8);
		btn_recharge.setOnClickListener(this);
		
		
		//2
		tv01=(TextView) v2.findViewById(R.id.tv1);
		tv02=(TextView) v2.findViewById(R.id.tv2);
		tv03=(TextView) v2.findViewById(R.id.tv3);
		tv04=(TextView) v2.findViewById(R.id.tv4);
		tv05=(TextView) v2.findViewById(R.id.tv5);
		tv06=(TextView) v2.findViewById(R.id.tv6);
		
		
		//3		
		tv001=(TextView) v3.findViewById(R.id.tv1);
		tv002=(TextView) v3.findViewById(R.id.tv2);
		tv003=(TextView) v3.findViewById(R.id.tv3);
		tv004=(TextView) v3.findViewById(R.id.tv4);
		tv005=(TextView) v3.findViewById(R.id.tv5);
		tv_a1=(TextView) v3.findViewById(R.id.tv_a1);
		tv_a2=(TextView) v3.findViewById(R.id.tv_a2);
		tv_a3=(TextView) v3.findViewById(R.id.tv_a3);
		tv_a4=(TextView) v3.findViewById(R.id.tv_a4);
		tv_a1.setOnClickListener(this);
		tv_a2.setOnClickListener(this);
		tv_a3.setOnClickListener(this);
		tv_a4.setOnClickListener(this);
		
		//4
		v4_coverLine=(LinearLayout)v4.findViewById(R.id.coverLine);
		v4_line_nothing=(LinearLayout)v4.findViewById(R.id.line_nothing);
		v4_img=(ImageView)v4.findViewById(R.id.img);
		v4_tv1=(TextView)v4.findViewById(R.id.tv1);
		v4_tv2=(TextView)v4.findViewById(R.id.tv2);
		v4_tv3=(TextView)v4.findViewById(R.id.tv3);
		v4_tv4=(TextView)v4.findViewById(R.id.tv4);
		
		adapter=new MyAdapter();
		v4_myList=(MyListView)v4.findViewById(R.id.myList);
		
		v4_a=(AnimationDrawable)v4_img.getBackground();
		// The id 123 is the value onClick switches on to start a load-more request.
		btn1=new Button(UserActivity.this);                	
        btn1.setId(123);                
        btn1.setBackgroundResource(R.drawable.btn_no_radius_background);
        btn1.setPadding(5, 10, 5, 10);
        btn1.setText("点击加载更多");
        btn1.setOnClickListener(this);
        v4_myList.addFooterView(btn1);                
        
        v4_myList.setAdapter(adapter);
        v4_myList.setOnItemClickListener(new MyItemClick());
        v4_myList.setonRefreshListener(this);
        
        // Kept hidden until the first page arrives as message 102 or the finance request fails.
        v4_myList.setVisibility(View.INVISIBLE);
        
        //coverLine
        img=(ImageView)findViewById(R.id.img);
		
        imgAnimation=(AnimationDrawable)img.getBackground();
		
		//不在OnCreat直接调用动画，但用了监听截住Onstart，当界面渲染后调用
		ViewTreeObserver.OnPreDrawListener opdl=new  
		        ViewTreeObserver.OnPreDrawListener() {    
		       public  boolean onPreDraw() {  
		    	   imgAnimation.start();
		           return true ;    
		        }
		    };
		    // The listener is never removed, so start runs before every draw of img's tree;
		    // returning true lets each draw go ahead.
		    img.getViewTreeObserver().addOnPreDrawListener(opdl);
		
		MyPagerAdapter myAdapter=new MyPagerAdapter(listViews);
		vPager.setAdapter(myAdapter);
		vPager.setOnPageChangeListener(new MyOnPageChangeListener());
		// Item 1 is the first real page; item 0 is filler.
		vPager.setCurrentItem(1);
	}
	
	@Override
	public void onClick(View v) {
		// Contact taps read list up to index 18, so they are ignored until all nineteen account
		// values are loaded.
		if(list.size()<19&&(v==tv_a1||v==tv_a2||v==tv_a3||v==tv_a4))//客服资料未载入
		{
			return;
		}
		switch(v.getId())
		{
		// Raises myPage before the request so getFinanceData asks for the next page, and disables
		// the button until a handler message re-enables it.
		case 123:
			myPage=myPage+1;
			btn1.setText("正在加载，请稍后...");
			btn1.setClickable(false);
			getFinanceData(0);
			break;
			
		case R.id.line_down:
			Intent intentX=new Intent(this,UserRecharge.class);
			startActivity(intentX);
			
			finish();
			break;
			
		// Title n shows pager item n, since item 0 is filler.
		case R.id.tv_title1:
			vPager.setCurrentItem(1);
			break;
			
		case R.id.tv_title2:
			vPager.setCurrentItem(2);
			break;
			
		case R.id.tv_title3:
			vPager.setCurrentItem(3);
			break;
			
		case R.id.tv_title4:
			vPager.setCurrentItem(4);
			break;
			
		case R.id.btn_recharge:
			Intent intent=new Intent(this,UserRecharge.class);
			startActivity(intent);
			
			finish();
			break;
			
		case R.id.tv_a1:
			// getData replaced empty values with 暂无, so this test catches a missing number.
			if(list.get(15).equals("暂无"))
			{
				Toast toast = Toast.makeText(this,"没有此号码,请核对后再拨", Toast.LENGTH_SHORT);
				toast.show();
			}
			else
			{
				Intent intent1 = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + list.get(15)));
				startActivity(intent1);
			}
			break;
		case R.id.tv_a2:
			if(list.get(16).equals("暂无"))
			{
				Toast toast = Toast.makeText(this,"没有此号码,请核对后再拨", Toast.LENGTH_SHORT);
				toast.show();
			}
			else
			{
				Intent intent2 = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + list.get(16)));
				startActivity(intent2);
			}
			break;
		case R.id.tv_a3:
			// Uses index 11, the email from the account data; if starting the mail intent throws,
			// the exception is caught and a toast shown instead.
			Intent intent3=new Intent(Intent.ACTION_SENDTO,Uri.fromParts("mailto", list.get(11), null));
			try
			{
				startActivity(intent3);
			}
			catch(Exception e)
			{
				Toast toast = Toast.makeText(this,"对不起,您的手机暂不支持此功能", Toast.LENGTH_SHORT);
				toast.show();
			}
			break;
			
		case R.id.tv_a4:
			if(list.get(18).equals("暂无"))
			{
				Toast toast = Toast.makeText(this,"没有此号码,请核对后再拨", Toast.LENGTH_SHORT);
				toast.show();
			}
			else
			{
				Intent intent4 = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + list.get(18)));
				startActivity(intent4);
			}
			break;
		}
	}
	
	
	//设置用户名
	public void setCurrentUserName()
	{
		// If user_name is absent from the preferences file h, the static name becomes null.
		SharedPreferences sp=getSharedPreferences("h",MODE_PRIVATE);
    	currentUserName=sp.getString("user_name", null);
	}
	
	//读取数据库里用户的信息
	public void setUser(SQLiteDatabase db,String table,String user_name)
	{
		// Only the first matching row is read; with no match the static token and key keep
		// whatever they held before, initially empty strings.
		Cursor cursor=db.query(table,
				new String[]{"user_token","user_key"},
				"user_name=?",
				new String[]{user_name},
				null,null,null);
		
		if(cursor.moveToFirst())
		{
			user_token=cursor.getString(cursor.getColumnIndex("user_token"));
			user_key=cursor.getString(cursor.getColumnIndex("user_key"));
		}
		
		cursor.close();

	}
	
	//得到信息
	public void getData()
	{
		// Runs the account request off the main thread and reports only through handler; list is
		// filled here and read on the main thread after message 21.
		new Thread()
		{
			public void run()
			{
				try
				{
					Message msg;
					URL url=new URL("https://www.service.example/user/index-mobile/index");
					HttpURLConnection httpUrlConnection=(HttpURLConnection)url.openConnection();
					httpUrlConnection.setDoOutput(true);
					httpUrlConnection.setDoInput(true);
					httpUrlConnection.setRequestMethod("POST");
					
					OutputStream os=httpUrlConnection.getOutputStream();
					PrintWriter p=new PrintWriter(os);
					// The body is the XML from writeXml, carrying user name, token and key.
					p.println(writeXml());
					p.flush();
					p.close();
					os.close();
					
					InputStream is=httpUrlConnection.getInputStream();
					
					DocumentBuilderFactory documentBuilderFactory=MyTool.newDocumentBuilderFactory();
					DocumentBuilder documentBuilder=documentBuilderFactory.newDocumentBuilder();
					Document doc=documentBuilder.parse(is);
					Element root=doc.getDocumentElement();
					
					// State N leads to message 22 and d_show's re-login dialog; any other value is
					// treated as success.
					if(!root.getElementsByTagName("state").item(0).getTextContent().equals("N"))
					{
						// Nineteen values are added in a fixed order that the handler and onClick
						// index into; a missing tag makes item(0) null and throws, which ends in
						// the MSG_FAILED path.
						list.add(root.getElementsByTagName("accountCategory").item(0).getTextContent());
						list.add(root.getElementsByTagName("userCode").item(0).getTextContent());
						list.add(root.getElementsByTagName("userName").item(0).getTextContent());
						list.add(root.getElementsByTagName("ubValue").item(0).getTextContent());
						list.add(root.getElementsByTagName("eventCount").item(0).getTextContent());
						list.add(root.getElementsByTagName("lastLogTime").item(0).getTextContent());
						list.add(root.getElementsByTagName("userStatus").item(0).getTextContent());
						list.add(root.getElementsByTagName("validityDate").item(0).getTextContent());
						list.add(root.getElementsByTagName("company").item(0).getTextContent());
						list.add(root.getElementsByTagName("trueName").item(0).getTextContent());
						list.add(root.getElementsByTagName("phone").item(0).getTextContent());
						list.add(root.getElementsByTagName("email").item(0).getTextContent());
						list.add(root.getElementsByTagName("address").item(0).getTextContent());
						list.add(root.getElementsByTagName("checkDate").item(0).getTextContent());
						list.add(root.getElementsByTagName("name").item(0).getTextContent());
						list.add(root.getElementsByTagName("telephone").item(0).getTextContent());
						list.add(root.getElementsByTagName("mobilePhone").item(0).getTextContent());
						// email is read from the same first tag again, so index 17 repeats index
						// 11.
						list.add(root.getElementsByTagName("email").item(0).getTextContent());
						list.add(root.getElementsByTagName("spareMobile").item(0).getTextContent());
						
						for(int i=0;i<list.size();i++)
						{
							if(list.get(i).equals(""))
							{
								list.set(i, "暂无");
							}
						}
						
						msg=new Message();
						msg.arg1=21;
						handler.sendMessage(msg);
						
						is.close();
					}
					else
					{
						msg=new Message();
						msg.arg1=22;
						handler.sendMessage(msg);
					}
				}
				catch(Exception e)
				{
					// Any failure, network or parse, is sent with arg2 -1 so the handler treats it
					// as an account failure and only removes the cover.
					Message msg=new Message();
					msg.arg1=MyConfig.MSG_FAILED;
					msg.arg2=-1;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	/**
	 * Builds the request body shared by both requests: a root element holding user_code,
	 * user_token and user_key from the static fields. Serializer errors are rethrown unchecked,
	 * and inside the worker threads they land in the MSG_FAILED path.
	 */
	public String writeXml()
	{	 
        XmlSerializer serializer=Xml.newSerializer();
        StringWriter writer=new StringWriter();
        try
        {
        	serializer.setOutput(writer);
        	// 1.开始写document
        	// serializer.startDocument(encoding, standalone)
        	// encoding：当前xml文件的字符编码
        	// standalone：是否需要依赖其他文件
        	serializer.startDocument("UTF-8",true);
        	
        	//2.写根标记
        	//serializer.startTag(namespace,name)
        	// namespace：命名空间
        	// name:标记的名字
        	serializer.startTag("", "root");
        	//3.根标记内部的元素
       
        	serializer.startTag("", "user_code");
        	serializer.text(currentUserName);
        	serializer.endTag("", "user_code");
        	
        	serializer.startTag("", "user_token");
        	serializer.text(user_token);
        	serializer.endTag("", "user_token");
        	
        	serializer.startTag("", "user_key");
        	serializer.text(user_key);
        	serializer.endTag("", "user_key");
        	
        	//2.结束根标记
            serializer.endTag("", "root");
            //1.结束文件
            serializer.endDocument();
            return writer.toString();
        }
        catch(Exception e)
        {
        	throw new RuntimeException(e);
        }
	}
	
	
	@Override
	protected void onDestroy(){
		// Closing the helper releases the database opened in onCreate.
		super.onDestroy();
		if(dbAdapter!=null)
		{
			dbAdapter.close();
		}
	}
	
	//菜单
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Each MENU press builds a new grid popup at the bottom; menuKeyState is reset so the
		// popup's key listener ignores its first key event.
		if(keyCode==KeyEvent.KEYCODE_MENU)
		{
			Animation animation = AnimationUtils.loadAnimation(this,R.anim.menuenter);
			menuKeyState=0;
			LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View v= mLayoutInflater.inflate(R.layout.gridview, null);
			mPopupWindow= new PopupWindow(v,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.setFocusable(true);
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			
			//屏幕底部向上方弹出
			mPopupWindow.showAtLocation((View) findViewById(R.id.line), Gravity.BOTTOM, 0, 0);
			
			GridView gv=(GridView)v.findViewById(R.id.gridView1);
			gv.setAdapter(new BodyAdapter());
			gv.setOnItemClickListener(this);;
			
			//开启动画
			v.setAnimation(animation);
			v.setFocusableInTouchMode(true);
			// The first key event reaching the popup view only sets menuKeyState to 1; a later
			// MENU event while the popup is showing dismisses it. Returning false leaves every
			// event for further handling.
			v.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if(keyCode==KeyEvent.KEYCODE_MENU&&mPopupWindow.isShowing()&&menuKeyState==1)
					{
						mPopupWindow.dismiss();
					}
					else
					{
						menuKeyState=1;
					}
					return false;
				}
			});
		}
		// Returns false for every key, MENU included, so default key handling still runs.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Positions follow BodyAdapter's titles: 0 opens UserManage, 1 goes to SFCHome and
		// finishes this Activity, 2 only dismisses, 3 calls MyApplication's exit.
		mPopupWindow.dismiss();
		
		//设置菜单栏每一项的跳转
		if(position==0)
		{
			Intent intent=new Intent(this,UserManage.class);
			startActivity(intent);
		}
		
		//跳转页面
		if(position==1)
		{
			Intent intent=new Intent(this,SFCHome.class);
			startActivity(intent);
			finish();
		}
		
		if(position==3)
		{
			MyApplication.getInstance().exit();
		}
	}
	
	/**
	 * Shown when the account request returns state N. The positive button closes through the ad
	 * field, assigned before show so it is set by click time, then opens SFCLogin; the negative
	 * button only closes.
	 */
	private void d_show()
	{
		AlertDialog.Builder ab=new AlertDialog.Builder(this);
		ab.setTitle("提示:");
        ab.setIcon(R.drawable.infoicon);
        ab.setMessage("尊敬的客户您的身份验证已过期,请重新登陆,谢谢");
        ab.setPositiveButton("确定", new DialogInterface.OnClickListener()
        {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				ad.dismiss();
				Intent intent=new Intent(UserActivity.this,SFCLogin.class);
				startActivity(intent);
			}
        });
        
        ab.setNegativeButton("取消", null);
        ad=ab.create();
        ad.show();
	}
	private AlertDialog ad;
	
	/**
	 * Feeds the four-item menu grid; titles and icons are parallel arrays indexed by position, and
	 * getCount uses icons' length, so both must stay the same size.
	 */
	private class BodyAdapter extends BaseAdapter
	{		
		private String[] titles={"账号管理","回到向导页面","取消","退出"};
		private int[] icons={R.drawable.b1,R.drawable.b2,R.drawable.b3,R.drawable.b4};
		
		@Override
		public int getCount() {
			return icons.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position){
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh item on every call, ignoring convertView, and returns
			// RelativeLayout1 from inside it.
			View v=LayoutInflater.from(UserActivity.this).inflate(R.layout.item, null);
			RelativeLayout rl=(RelativeLayout)v.findViewById(R.id.RelativeLayout1);
			ImageView iv=(ImageView)v.findViewById(R.id.imageView1);
			TextView tv=(TextView)v.findViewById(R.id.textView1);
			iv.setImageResource(icons[position]);
			tv.setText(titles[position]);
			return rl;
		}
	}
	
	/**
	 * Keeps title colours and the underline in step with the pager, and bounces the filler
	 * positions back to the nearest real page.
	 */
	private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * Distance between underline slots, two margins plus the bitmap, i.e. a quarter of the
		 * screen: 30 * 2 + 60 = 120 for the example in init. Computed when init creates the
		 * listener, after offset and bmpW are set.
		 */
		int one = offset * 2 + bmpW;// 编辑图片的移动距离
		
		@Override
		public void onPageSelected(int position) {
			if(position==0)
			{
				// Jumping to item 1 fires onPageSelected again, this time for the real page.
				vPager.setCurrentItem(1);
			}
			else if(position==5)
			{
				vPager.setCurrentItem(4);
			}
			else
			{
				Animation animation;
				switch (position) {
				case 1:
					tv_title1.setTextColor(0xffff3300);
					tv_title2.setTextColor(0xff0486C1);
					tv_title3.setTextColor(0xff0486C1);
					tv_title4.setTextColor(0xff0486C1);
					
					break;
					
				case 2:
					tv_title2.setTextColor(0xffff3300);
					tv_title1.setTextColor(0xff0486C1);
					tv_title3.setTextColor(0xff0486C1);
					tv_title4.setTextColor(0xff0486C1);
					
					break;
				case 3:
					tv_title3.setTextColor(0xffff3300);
					tv_title1.setTextColor(0xff0486C1);
					tv_title2.setTextColor(0xff0486C1);
					tv_title4.setTextColor(0xff0486C1);
					
					break;
				case 4:
					// Starts the finance loading animation when its page is selected.
					v4_a.start();
					
					tv_title4.setTextColor(0xffff3300);
					tv_title1.setTextColor(0xff0486C1);
					tv_title2.setTextColor(0xff0486C1);
					tv_title3.setTextColor(0xff0486C1);
					
					break;
				
				}
				// Moves from the previous slot to the new one, counted from page 1: going from
				// page 1 to 3 with one at 120 slides from 0 to 240 pixels.
				animation = new TranslateAnimation(one * (currIndex - 1), one* (position - 1), 0, 0);// 平移动画
				currIndex = position;
				animation.setFillAfter(true);// 动画终止时停留在最后一帧，不然会回到没有执行前的状态
				animation.setDuration(300);// 动画持续时间0.3秒
				img_page.startAnimation(animation);// 是用ImageView来显示动画的
			}
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

	}	
	
	/**
	 * Serves the fixed view list by position; instantiateItem adds the view and returns it as the
	 * key, and isViewFromObject compares by identity.
	 */
	public class MyPagerAdapter extends PagerAdapter {
		public List<View> mListViews;

		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}


		/**
		 * For positions 0 and 5 this removes the same v0.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));
		}


		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Adding v0 for a second filler position can throw because it already has a parent;
			// the exception is swallowed and the same view is still returned.
			try {
				((ViewPager) container).addView(mListViews.get(position), 0);
			} catch (Exception e) {
			}
			return mListViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

	}
	
	private class MyItemClick implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
		{
			// Shifts the list position down by one before p_show uses it as a financeList index.
			p_show(position-1);
		}
	}
	
	/**
	 * Builds each finance row from scratch, ignoring convertView: four centred TextViews for type,
	 * money, time and an orange arrow, added to the row's line_contain.
	 */
	private class MyAdapter extends BaseAdapter
	{
		@Override
		public int getCount() {
			return financeList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v=LayoutInflater.from(UserActivity.this).inflate(R.layout.user_finance_item,null);
			LinearLayout line_contain=(LinearLayout)v.findViewById(R.id.line_contain);
			
			TextView tv01=new TextView(UserActivity.this);
			TextView tv02=new TextView(UserActivity.this);
			TextView tv03=new TextView(UserActivity.this);
			TextView tv04=new TextView(UserActivity.this);
			
			tv01.setTextColor(Color.BLACK);
			tv01.setPadding(5, 10, 5, 10);
			tv01.setGravity(Gravity.CENTER);
			tv01.setText(financeList.get(position).type);
			
			tv02.setTextColor(Color.BLACK);
			tv02.setPadding(5, 10, 5, 10);
			tv02.setGravity(Gravity.CENTER);
			tv02.setText(financeList.get(position).money);
			
			tv03.setTextColor(Color.BLACK);
			tv03.setPadding(5, 10, 5, 10);
			tv03.setGravity(Gravity.CENTER);
			tv03.setText(financeList.get(position).time);
			
			tv04.setTextColor(Color.BLACK);
			tv04.setPadding(5, 10, 5, 10);
			tv04.setGravity(Gravity.CENTER);
			tv04.setText(" >> ");
			tv04.setTextColor(Color.argb(255, 255, 51, 0));
			
			
			// Each column takes the current width of the matching header view v4_tv1 to v4_tv4, so
			// rows line up with the headers; columns 2 to 4 get a 2 pixel left margin.
			LinearLayout.LayoutParams layoutParams1=new LinearLayout.LayoutParams(v4_tv1.getWidth(),LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams layoutParams2=new LinearLayout.LayoutParams(v4_tv2.getWidth(),LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams layoutParams3=new LinearLayout.LayoutParams(v4_tv3.getWidth(),LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams layoutParams4=new LinearLayout.LayoutParams(v4_tv4.getWidth(),LinearLayout.LayoutParams.WRAP_CONTENT);
			
			layoutParams2.setMargins(2, 0, 0, 0);
			layoutParams3.setMargins(2, 0, 0, 0);
			layoutParams4.setMargins(2, 0, 0, 0);
			
			line_contain.addView(tv01, layoutParams1);
			line_contain.addView(tv02, layoutParams2);
			line_contain.addView(tv03, layoutParams3);
			line_contain.addView(tv04, layoutParams4);
			
			return v;
		}
	}
	
	//4
	private void getFinanceData(final int mode)
	{
		// Fetches page myPage of 12 bills off the main thread. Mode 0 collects beans into a new
		// page list and posts 102 with it; any other mode adds them to financeList1, which
		// onRefresh must have created, and posts 103. State N posts 101; any exception posts
		// MSG_FAILED with arg2 set to mode.
		new Thread()
		{
			public void run()
			{
				try
				{
					final int mess;
					if(mode==0)
					{
						mess=102;
					}
					else
					{
						mess=103;
					}
					
					Message msg;
					// myPage is read when the thread runs, so the value set by onClick or
					// onRefresh just before the start is the page requested.
					URL url=new URL("https://www.service.example/billing/mobile-billing/bill/page/"+myPage+"/pageSize/12");
					HttpURLConnection httpUrlConnection=(HttpURLConnection)url.openConnection();
					httpUrlConnection.setDoOutput(true);
					httpUrlConnection.setDoInput(true);
					httpUrlConnection.setRequestMethod("POST");
					
					OutputStream os=httpUrlConnection.getOutputStream();
					PrintWriter p=new PrintWriter(os);
					p.println(writeXml());
					p.flush();
					p.close();
					os.close();
					
					InputStream is=httpUrlConnection.getInputStream();
					
					DocumentBuilderFactory documentBuilderFactory=MyTool.newDocumentBuilderFactory();
					DocumentBuilder documentBuilder=documentBuilderFactory.newDocumentBuilder();
					Document doc=documentBuilder.parse(is);
					Element root=doc.getDocumentElement();
				
					if(!root.getElementsByTagName("state").item(0).getTextContent().equals("N"))
					{
						NodeList nodeList=root.getElementsByTagName("bill");
						final ArrayList<FinanceBean> page=new ArrayList<FinanceBean>();
						for(int i=0;i<nodeList.getLength();i++)
						{
							FinanceBean bean=new FinanceBean();
							Element element=(Element)nodeList.item(i);
						
							// Every field is decoded with Base64Coder; type 1, -1 and 0 become
							// display labels, and any other value leaves bean.type as FinanceBean
							// sets it.
							String str=Base64Coder.decodeString(element.getElementsByTagName("type").item(0).getTextContent());
							if(str.equals("1"))
							{
								bean.type="入款";
							}
							else if(str.equals("-1"))
							{
								bean.type="扣款";
							}
							else if(str.equals("0"))
							{
								bean.type="暂无";
							}
							
							bean.money=Base64Coder.decodeString(element.getElementsByTagName("money").item(0).getTextContent());
							bean.current_balance=Base64Coder.decodeString(element.getElementsByTagName("current_balance").item(0).getTextContent());
							bean.remark=Base64Coder.decodeString(element.getElementsByTagName("remark").item(0).getTextContent());
							bean.time=Base64Coder.decodeString(element.getElementsByTagName("time").item(0).getTextContent());
							
							if(mode==0)
							{
								page.add(bean);
							}
							else
							{
								financeList1.add(bean);
							}
						}
						
						msg=new Message();
						msg.arg1=mess;
						// In mode 1 page stays empty, since the beans went to financeList1
						// instead.
						msg.obj=page;
						handler.sendMessage(msg);
						
						is.close();
					}
					else
					{
						msg=new Message();
						msg.arg1=101;
						handler.sendMessage(msg);
						is.close();
					}
				}
				catch(Exception e)
				{
					Message msg=new Message();
					msg.arg1=MyConfig.MSG_FAILED;
					msg.arg2=mode;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	@Override
	public void onRefresh() {
		// Restarts from page 1 into a fresh buffer, so the shown list stays until message 103
		// replaces it.
		myPage=1;
		financeList1=new ArrayList<FinanceBean>();
		getFinanceData(1);
	}
	
	private void p_show(int position)
	{
		// Shows a full-screen popup below v_p with one bill's type, money, balance, time and
		// remark, looked up in financeList by the index from MyItemClick; each call replaces p,
		// and the close button dismisses through it.
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.top_in_quick); 
		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
		View v= mLayoutInflater.inflate(R.layout.user_finance_p, null);
		p= new PopupWindow(v,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		p.setOutsideTouchable(true);
		p.setFocusable(true);
		p.setBackgroundDrawable(new BitmapDrawable());
		
		p.showAsDropDown(v_p, 0, 0);
		
		//开启动画
		v.setAnimation(animation);
		v.setFocusableInTouchMode(true);
		
		Button btn_close=(Button)v.findViewById(R.id.btn_close);
		TextView tv_icon=(TextView)v.findViewById(R.id.tv_icon);
		TextView tv1=(TextView)v.findViewById(R.id.tv1);
		TextView tv2=(TextView)v.findViewById(R.id.tv2);
		TextView tv3=(TextView)v.findViewById(R.id.tv3);
		TextView tv4=(TextView)v.findViewById(R.id.tv4);
		TextView tv5=(TextView)v.findViewById(R.id.tv5);
		
		btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				p.dismiss();
			}
		});
		
		tv_icon.setText("客户ID : "+currentUserName);
		tv1.setText(financeList.get(position).type);
		tv2.setText(financeList.get(position).money);
		tv3.setText(financeList.get(position).current_balance);
		tv4.setText(financeList.get(position).time);
		tv5.setText(financeList.get(position).remark);
	}
	
	/**
	 * Loading image on coverLine; imgAnimation is its background animation, started from init's
	 * pre-draw listener.
	 */
	private ImageView img;
	private AnimationDrawable imgAnimation;//动画imageview
}
