/*
 * Implements a registration screen that collects account fields and a province → city → district
 * choice, then registers and logs the user in. Picking a province or city starts a worker thread
 * that POSTs a small XML body, fills `twon_list` or `district_list`, and sends a numbered message
 * to `handler`, which shows, hides or fills the lower rows on the main thread. The register button
 * validates the form, shows the loading popup and sends the registration XML through
 * `MyTool.getData` to `handler`. On success `handler` reads `user_code` from `MyTool.root` and
 * starts a login request answered by `handler_loading`. A successful login stores the code in
 * preferences and the token and key in SQLite, then opens `ClientActivity`.
 */
package com.pelrovio.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrovio.adapter.Base64Coder;
import com.pelrovio.adapter.DBAdapter;
import com.pelrovio.bean.ProvinceBean;
import com.pelrovio.cover.R;
import com.pelrovio.save.CountryList;
import com.pelrovio.tab.ClientActivity;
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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

/**
 * Acts as the single click listener for the back button, register button, the three region rows
 * and the terms link, dispatching on view id.
 */
public class SFCRegister extends Activity implements OnClickListener{
	/**
	 * Terms popup from `prompt`; a new one is built on every tap.
	 */
	private PopupWindow p;
	private CheckBox check_sfc;
	private TextView tv_load_service;
	/**
	 * From the validation messages and XML tags: user name, password, password confirmation,
	 * phone, e-mail and street address, in that order.
	 */
	private EditText et1,et2,et3,et4,et5,et6;
	private Button btn_back,btn_register;
	/**
	 * Display names parallel to `CountryList.provinceList`, so a dialog index `which` is also the
	 * list index.
	 */
	private String[] strs; 
	/**
	 * Built from `twon_list` only when message 10 arrives, so it stays null until a province has
	 * yielded cities.
	 */
	private String[] strs_town; 
	private String[] strs_district; 
	private TextView tv_province;
	private TextView tv_town;
	private TextView tv_district;
	private LinearLayout line_keyboard;
	/**
	 * Whichever region dialog is currently open; each builder listener dismisses it through this
	 * shared field.
	 */
	private AlertDialog d;
	private LinearLayout line_pro_click,line_town_click,line_dis_click,line_town,line_district;
	/**
	 * Loading popup, null until the first `popuShow`; `onKeyDown` checks null before `isShowing`.
	 */
	private PopupWindow p1=null;
	private String user_token,user_key,str_user_code="";
	private View v_dis,v_town;
	/**
	 * Checked item per dialog; -1 opens the list with nothing checked, and cities and districts
	 * reset to 0 when a new list loads.
	 */
	private int d_select=-1,d_twon_select=-1,d_district_select=-1;
	private final String myUrl="https://www.regionapp.example/user/register-mobile/select-city";
    private final String myUrl_district="https://www.regionapp.example/user/register-mobile/select-diss";
	private TextView tv;
	private DBAdapter dbAdapter;
	private SQLiteDatabase db;
	/**
	 * Filled on worker threads and read on the main thread only after the completion message,
	 * which is sent once every entry has been added.
	 */
	private ArrayList<ProvinceBean> twon_list,district_list;
	/**
	 * Empty until chosen; an empty value is sent as-is in the register XML for levels that were
	 * never shown.
	 */
	private String regoin_id="",regoin_town_id="",region_district_id="";
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sfc_register);
		init();
	}
	/**
	 * Receives region-list results (arg1 10 or 20 for cities, 11 or 21 for districts) and register
	 * responses; the checks are independent ifs, so one message can trigger several branches.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler= new Handler(){
		@Override
		public void handleMessage(Message msg) {
				// A failed region fetch also carries arg1 20 or 21, so the toast appears and the
				// affected rows collapse in the same pass.
				if(msg.arg2==MyConfig.MSG_FAILED){
					MyTool.ToastShow(SFCRegister.this, "网络连接超时");
				}
				// No cities means no districts either, so both rows and their divider views are
				// hidden.
				if(msg.arg1==20){
					line_town.setVisibility(View.GONE);
					v_town.setVisibility(View.GONE);
					line_district.setVisibility(View.GONE);
					v_dis.setVisibility(View.GONE);
				}
				if(msg.arg1==21){
					line_district.setVisibility(View.GONE);
					v_dis.setVisibility(View.GONE);
				}
				// Cities arrived: the first city is preselected and its districts are requested
				// right away. For example, province P gives cities [X, Y], the row shows X, and
				// X's districts load without a tap.
				if(msg.arg1==10){
					line_town.setVisibility(View.VISIBLE);
					v_town.setVisibility(View.VISIBLE);
					strs_town=new String[twon_list.size()];
					for(int i=0;i<strs_town.length;i++){
						strs_town[i]=twon_list.get(i).cn_name;
					}
					// Preselecting keeps `regoin_town_id` non-empty even if the user never opens
					// the city dialog.
					d_twon_select=0;
					tv_town.setText(strs_town[0]);
					regoin_town_id=twon_list.get(0).region_id;
					// A fresh list is required because `postDistrict` only appends.
					district_list=new ArrayList<ProvinceBean>();
					getDistricData();
				}
				if(msg.arg1==11){
					line_district.setVisibility(View.VISIBLE);
					v_dis.setVisibility(View.VISIBLE);
					strs_district=new String[district_list.size()];
					for(int i=0;i<strs_district.length;i++){
						strs_district[i]=district_list.get(i).cn_name;
					}
					// The first district is preselected the same way as the first city.
					d_district_select=0;
					tv_district.setText(strs_district[0]);
					region_district_id=district_list.get(0).region_id;
				}
				if(msg.arg1==MyConfig.MSG_FAILED){
					p1.dismiss();
					MyTool.ToastShow(SFCRegister.this, "注册失败,连接超时");
					return;
				}
				// The server's error text travels in the message bundle under key "SFC" and is
				// appended to the failure toast.
				if (msg.what==MyConfig.MSG_FAILED_CONTENT) {
					p1.dismiss();
					String errorMsg=msg.getData().getString("SFC");
					MyTool.ToastShow(SFCRegister.this, "注册失败,"+errorMsg);
					return;
				}
				// The loading popup stays open and only its text changes, because `tv` was bound
				// in `popuShow` before the request. Login then uses the returned `user_code` and
				// the password still in `et2`.
				if(msg.arg1==MyConfig.MSG_SUCCESS){
					tv.setText("注册成功,正在登陆...");
					if(MyTool.root!=null){
						str_user_code=MyTool.root.getElementsByTagName("user_code").item(0).getTextContent();
						MyTool.getData("https://www.regionapp.example/mobile-login/login-new", writeLoadingXml(), handler_loading);
					}
					return;
				}
			}
	};
	@SuppressLint("HandlerLeak")
	private Handler handler_loading= new Handler(){
	@Override
	public void handleMessage(Message msg) {
			// Dismissed first so the popup closes on every outcome.
			p1.dismiss();
			if(msg.arg1==MyConfig.MSG_FAILED){
				MyTool.ToastShow(SFCRegister.this, "登陆失败,连接超时");
				return;
			}
			if (msg.what==MyConfig.MSG_FAILED_CONTENT) {
				String errorMsg=msg.getData().getString("SFC");
				MyTool.ToastShow(SFCRegister.this, "登陆失败,"+errorMsg);
				return;
			}
			if(msg.arg1==MyConfig.MSG_SUCCESS){
				// Token and key come from the shared parsed response in `MyTool.root`, which is
				// filled by the login call.
				user_token=MyTool.root.getElementsByTagName("user_token").item(0).getTextContent();
				user_key=MyTool.root.getElementsByTagName("user_key").item(0).getTextContent();
				// Preferences and the database row are written before `ClientActivity` starts;
				// `exitCurrentAll` runs after `finish`.
				saveUserMessage(str_user_code);
				insertDB(db,"table_user", user_token, user_key, str_user_code);
				Intent intent=new Intent(SFCRegister.this, ClientActivity.class);
				startActivity(intent);
				finish();
				MyApplication.getInstance().exitCurrentAll();
				return;
			}
		}
};
	/**
	 * Opens the user database once for the activity's lifetime; `onDestroy` closes the helper.
	 * Province names are copied from `CountryList.provinceList` in list order.
	 */
	private void init() {
		dbAdapter=new DBAdapter(this, "user.db",null, 1);
		db=dbAdapter.getWritableDatabase();
		strs =new String[CountryList.provinceList.size()];  
		for(int i=0;i<strs.length;i++){
			strs[i]=CountryList.provinceList.get(i).cn_name;
		}
		line_keyboard=(LinearLayout) findViewById(R.id.line_keyboard);
		check_sfc=(CheckBox) findViewById(R.id.check_sfc);
		tv_load_service=(TextView) findViewById(R.id.tv_load_service);
		tv_province = (TextView) findViewById(R.id.tv_province);
		tv_town = (TextView) findViewById(R.id.tv_town);
		tv_district = (TextView) findViewById(R.id.tv_district);
		btn_back=(Button) findViewById(R.id.back);
		btn_register=(Button) findViewById(R.id.btn_register);
		et1=(EditText) findViewById(R.id.et1);
		et2=(EditText) findViewById(R.id.et2);
		et3=(EditText) findViewById(R.id.et3);
		et4=(EditText) findViewById(R.id.et4);
		et5=(EditText) findViewById(R.id.et5);
		et6=(EditText) findViewById(R.id.et6);
		line_district=(LinearLayout) findViewById(R.id.line_district);
		line_dis_click=(LinearLayout) findViewById(R.id.line_dis_click);
		line_town=(LinearLayout) findViewById(R.id.line_town);
		line_town_click=(LinearLayout) findViewById(R.id.line_town_click);
		line_pro_click=(LinearLayout) findViewById(R.id.line_pro_click);
		v_dis=findViewById(R.id.v_dis);
		v_town=findViewById(R.id.v_town);
		btn_back.setOnClickListener(this);
		btn_register.setOnClickListener(this);
		line_dis_click.setOnClickListener(this);
		line_pro_click.setOnClickListener(this);
		line_town_click.setOnClickListener(this);
		tv_load_service.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The back key path in `onKeyDown` mirrors the `back` button: finish plus the exit
		// animation.
		switch(v.getId()){
		case R.id.back:
			finish();
			MyTool.MyAnim(this, MyConfig.EXIT_NORMAL);
			break;
		case R.id.line_pro_click:
			d_show();
			break;
		case R.id.line_town_click:
			d_town_show();
			break;
		case R.id.line_dis_click:
			d_district_show();
			break;
		case R.id.tv_load_service:
			prompt();
			break;
		case R.id.btn_register:
			MyTool.hideKeyboard(SFCRegister.this, line_keyboard);
			// Checks run in order and `break` leaves the switch at the first failure, so only one
			// toast shows per tap.
			if(et1.getText().toString().equals("")){
				Toast.makeText(this,"请输入用户名",Toast.LENGTH_SHORT).show();
				break;
			}
			if(et2.getText().toString().equals("")){
				Toast.makeText(this,"请输入密码",Toast.LENGTH_SHORT).show();
				break;
			}
			if(et3.getText().toString().equals("")){
				Toast.makeText(this,"请确认密码",Toast.LENGTH_SHORT).show();
				break;
			}if(et4.getText().toString().equals("")){
				Toast.makeText(this,"请输入电话号码",Toast.LENGTH_SHORT).show();
				break;
			}if(et5.getText().toString().equals("")){
				Toast.makeText(this,"请输入电子邮件",Toast.LENGTH_SHORT).show();
				break;
			}if(et6.getText().toString().equals("")){
				Toast.makeText(this,"请输入街道地址",Toast.LENGTH_SHORT).show();
				break;
			}
			
			// The user name must be 6 to 20 characters inclusive. A 5-character name is rejected
			// and the field is cleared, but the password fields are kept.
			if(et1.getText().toString().length()>20 || et1.getText().toString().length()<6){
				Toast.makeText(SFCRegister.this,"用户名长度输入有误",Toast.LENGTH_SHORT).show();
				et1.setText("");
				break;
			}
			if(!et2.getText().toString().equals(et3.getText().toString())){
				Toast.makeText(this,"两次密码输入不一致,请检查",Toast.LENGTH_SHORT).show();
				break;
			}
			// The province row still showing its placeholder text means no province was picked.
			if(tv_province.getText().toString().equals("请选择")){
				Toast.makeText(this,"请选择区域",Toast.LENGTH_SHORT).show();
				break;
			}
			// Ticking the box by hand or through the terms popup's confirm button both satisfy
			// this check.
			if(!check_sfc.isChecked()){
				Toast.makeText(this,"请阅读云帆服务条款",Toast.LENGTH_SHORT).show();
				break;
			}
			// Clears ids left from an earlier choice. For example, pick province A and city X,
			// then province B with no cities: message 20 hides the rows, but `regoin_town_id`
			// would still be X without this reset.
			if(v_town.getVisibility()!=View.VISIBLE){
				regoin_town_id="";
				region_district_id="";
			}
			// City shown but district row hidden: only the district id is stale.
			if(v_town.getVisibility()==View.VISIBLE && v_dis.getVisibility()!=View.VISIBLE){
				region_district_id="";
			}
			// Must come before the request, because the success branch writes to `tv` and the
			// failure branches dismiss `p1`, both created here.
			popuShow();
			MyTool.getData("https://www.regionapp.example/user/register-mobile/register-new", writeRegisterXml(), handler);
			break;
		}
	}
	/**
	 * 显示服务条款
	 */
	public void prompt() {
		// Full-screen popup anchored on the root `line` view; its confirm button ticks the
		// agreement box and closes it.
		View v=LayoutInflater.from(this).
				inflate(R.layout.regist_popu, null);
		p=new PopupWindow(v, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		p.setFocusable(true);
		p.setBackgroundDrawable(new BitmapDrawable());
		p.showAtLocation((View) findViewById(R.id.line), Gravity.CENTER, 0, 0);
		Button btn1=(Button) v.findViewById(R.id.btn_confirm);
		btn1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				check_sfc.setChecked(true);
				p.dismiss();
			}
		});
	}
	/**
	 * 省份信息列表
	 */
	private void d_show() {
	  AlertDialog.Builder ab=new AlertDialog.Builder(this);
	  ab.setIcon(0);
	  // Reopens with the last province checked. Choosing one resets `twon_list` before `getData`
	  // because `post` appends into it.
	  ab.setSingleChoiceItems(strs, d_select, new android.content.DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			tv_province.setText(strs[which]);
			d_select=which;
			// Region id is taken from the bean at the same index as the displayed name.
			regoin_id=CountryList.provinceList.get(which).region_id;
			twon_list=new ArrayList<ProvinceBean>();
			getData();
			d.dismiss();
		}
	  });
	  d=ab.create();
	  d.show();
	}
	private void d_town_show() {
		  AlertDialog.Builder ab=new AlertDialog.Builder(this);
		  ab.setIcon(0);
		  // Reachable only after message 10 made the city row visible, which is also when
		  // `strs_town` is built.
		  ab.setSingleChoiceItems(strs_town, d_twon_select, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				tv_town.setText(strs_town[which]);
				d_twon_select=which;
				regoin_town_id=twon_list.get(which).region_id;
				// Changing city refetches districts into a new list, replacing the previous city's
				// entries.
				district_list=new ArrayList<ProvinceBean>();
				getDistricData();
				d.dismiss();
			}
		  });
		  d=ab.create();
		  d.show();
		}
	private void d_district_show() {
		  AlertDialog.Builder ab=new AlertDialog.Builder(this);
		  ab.setIcon(0);
		  // Leaf level: selecting only records the id and triggers no request.
		  ab.setSingleChoiceItems(strs_district, d_district_select, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				tv_district.setText(strs_district[which]);
				d_district_select=which;
				region_district_id=district_list.get(which).region_id;
				d.dismiss();
			}
		  });
		  d=ab.create();
		  d.show();
		}
	/**
	 * The request runs on a new thread, so the network call stays off the main thread; results
	 * come back only through `handler`.
	 */
	private void getData(){
		new Thread(){
			@Override
			public void run(){
				post(writeXml());
			}
		}.start();
	}
	/**
	 * Body is `<root><province>id</province></root>` using the current `regoin_id`.
	 */
	private String writeXml() {
		XmlSerializer serializer = Xml.newSerializer();  
        StringWriter writer = new StringWriter();  
        try  
        {  
            serializer.setOutput(writer);  
            serializer.startDocument("UTF-8", true); 
            serializer.startTag("", "root");  
            serializer.startTag("", "province");  
            serializer.text(regoin_id);  
            serializer.endTag("", "province");
            serializer.endTag("", "root");  
            serializer.endDocument();  
            return writer.toString();  
        }  
        catch (Exception e)  
        {  
            throw new RuntimeException(e);  
        }  
	}

	/**
	 * POSTs the XML, parses the reply, and decodes each `key` element's `cn_name` and `region_id`
	 * from Base64 into a bean appended to `twon_list`.
	 */
	private void post(String xml){
	  try {
		  URL url=new URL(myUrl);
		  HttpURLConnection httpUrlConnection=(HttpURLConnection) url.openConnection();
		  httpUrlConnection.setDoOutput(true);
		  httpUrlConnection.setDoInput(true);
		  httpUrlConnection.setRequestMethod("POST");
		  OutputStream os=httpUrlConnection.getOutputStream();
		  PrintWriter p=new PrintWriter(os);
		  p.println(xml);
		  p.flush();
		  p.close();
		  os.close();
		  InputStream is=httpUrlConnection.getInputStream();
		  DocumentBuilderFactory documentBuilderFactory=MyTool.newDocumentBuilderFactory();
		  DocumentBuilder documentBuilder=documentBuilderFactory.newDocumentBuilder();
		  Document doc=documentBuilder.parse(is);
		  NodeList nodeList= doc.getDocumentElement().getElementsByTagName("key");
		  // Zero `key` elements is reported as message 20, the same as having no cities.
		  if(nodeList.getLength()!=0){
		  for(int i=0;i<nodeList.getLength();i++){
		  ProvinceBean bean=new ProvinceBean();
		  Element element=(Element) nodeList.item(i);
		  bean.cn_name=Base64Coder.decodeString(element.getElementsByTagName("cn_name").item(0).getTextContent());
		  bean.region_id=Base64Coder.decodeString(element.getElementsByTagName("region_id").item(0).getTextContent());
		  twon_list.add(bean);
		  }
		  // Sent after the loop so the main thread sees the complete list.
		  Message msg=new Message();
		  msg.arg1=10;
		  handler.sendMessage(msg);
		  is.close();
		  }else{
			Message msg=new Message();
			msg.arg1=20;
			handler.sendMessage(msg);
		    is.close();
		  }
	 } catch (Exception e) {
		// 市列表取不到时同无市: 收起市、区两行
		Message msg=new Message();
		msg.arg1=20;
		msg.arg2=MyConfig.MSG_FAILED;
		handler.sendMessage(msg);
	 }
	}
	/**
	 * 获取区信息列表
	 */
	private void getDistricData(){
		new Thread(){
			@Override
			public void run(){
				postDistrict(writeDistrictXml());
			}
		}.start();
	}
	/**
	 * Same shape as `writeXml`, but sends `regoin_town_id` inside a `city` tag.
	 */
	private String writeDistrictXml() {
		XmlSerializer serializer = Xml.newSerializer();  
        StringWriter writer = new StringWriter();  
        try  
        {  
            serializer.setOutput(writer);  
            serializer.startDocument("UTF-8", true); 
            serializer.startTag("", "root");  
            serializer.startTag("", "city");  
            serializer.text(regoin_town_id);  
            serializer.endTag("", "city");
            serializer.endTag("", "root");  
            serializer.endDocument();  
            return writer.toString();  
        }  
        catch (Exception e)  
        {  
            throw new RuntimeException(e);  
        }  
	}
	/**
	 * Mirrors `post`, filling `district_list` and answering with 11 when entries are found or 21
	 * when none are.
	 */
	private void postDistrict(String xml){
		  try {
			  URL url=new URL(myUrl_district);
			  HttpURLConnection httpUrlConnection=(HttpURLConnection) url.openConnection();
			  httpUrlConnection.setDoOutput(true);
			  httpUrlConnection.setDoInput(true);
			  httpUrlConnection.setRequestMethod("POST");
			  OutputStream os=httpUrlConnection.getOutputStream();
			  PrintWriter p=new PrintWriter(os);
			  p.println(xml);
			  p.flush();
			  p.close();
			  os.close();
			  InputStream is=httpUrlConnection.getInputStream();
			  DocumentBuilderFactory documentBuilderFactory=MyTool.newDocumentBuilderFactory();
			  DocumentBuilder documentBuilder=documentBuilderFactory.newDocumentBuilder();
			  Document doc=documentBuilder.parse(is);
			  NodeList nodeList= doc.getDocumentElement().getElementsByTagName("key");
			  if(nodeList.getLength()!=0){
			  for(int i=0;i<nodeList.getLength();i++){
			  ProvinceBean bean=new ProvinceBean();
			  Element element=(Element) nodeList.item(i);
			  bean.cn_name=Base64Coder.decodeString(element.getElementsByTagName("cn_name").item(0).getTextContent());
			  bean.region_id=Base64Coder.decodeString(element.getElementsByTagName("region_id").item(0).getTextContent());
			  district_list.add(bean);
			  }
			  Message msg=new Message();
			  msg.arg1=11;
			  handler.sendMessage(msg);
			  is.close();
			  }else{
				  Message msg=new Message();
				  msg.arg1=21;
				  handler.sendMessage(msg);
				  is.close();
			  }
		 } catch (Exception e) {
			  // Failure collapses only the district row; the city row and its selection stay.
			  Message msg=new Message();
			  msg.arg1=21;
			  msg.arg2=MyConfig.MSG_FAILED;
			  handler.sendMessage(msg);
		 }
		}
	/**
	 * 生成注册请求的xml
	 * */
	private String writeRegisterXml() {
		XmlSerializer serializer = Xml.newSerializer();  
        StringWriter writer = new StringWriter();  
        try  
        {  
            serializer.setOutput(writer);  
            serializer.startDocument("UTF-8", true);  
            serializer.startTag("", "root");  
            serializer.startTag("", "user_name");  
            serializer.text(et1.getText().toString());  
            serializer.endTag("", "user_name");
            
            serializer.startTag("", "password");  
            serializer.text(et2.getText().toString());  
            serializer.endTag("", "password");
            
            serializer.startTag("", "confirm");  
            serializer.text(et3.getText().toString());  
            serializer.endTag("", "confirm");
            
            serializer.startTag("", "tel");  
            serializer.text(et4.getText().toString());  
            serializer.endTag("", "tel");
            
            serializer.startTag("", "e-mail");  
            serializer.text(et5.getText().toString());  
            serializer.endTag("", "e-mail");
            
            serializer.startTag("", "province");  
            serializer.text(regoin_id);  
            serializer.endTag("", "province");  
            
            // May be empty when the province had no cities, because `onClick` clears it in that
            // case.
            serializer.startTag("", "city");  
            serializer.text(regoin_town_id);  
            serializer.endTag("", "city");            
            
            serializer.startTag("", "area");  
            serializer.text(region_district_id);  
            serializer.endTag("", "area");
            
            serializer.startTag("", "address");  
            serializer.text(et6.getText().toString());  
            serializer.endTag("", "address");
            
            serializer.startTag("", "agree");  
            serializer.text("Y");  
            serializer.endTag("", "agree");  
            
            
            serializer.endTag("", "root");  
            serializer.endDocument();  
            return writer.toString();  
        }  
        catch (Exception e)  
        {  
            throw new RuntimeException(e);  
        }  
	}
   /**
    * 提交注册信息时显示
    * **/
    public void popuShow() {
	View v=LayoutInflater.from(this).
			inflate(R.layout.popu_loading_text, null);
	ImageView img=(ImageView) v.findViewById(R.id.img);
	tv=(TextView) v.findViewById(R.id.tv);
	// The animation comes from the image's background drawable and starts from a pre-draw listener
	// once the view is drawn. The listener returns true so drawing continues.
	final AnimationDrawable animation = (AnimationDrawable) img.getBackground();
	OnPreDrawListener opdl=new OnPreDrawListener() {
		@Override
		public boolean onPreDraw() {
			animation.start();
			return true;
		}
	};
	img.getViewTreeObserver().addOnPreDrawListener(opdl);
	// Full-screen and non-dismissable by outside touches; it closes only from a handler branch.
	p1=new PopupWindow(v, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	p1.setOutsideTouchable(false);
	p1.showAtLocation((View) findViewById(R.id.line), Gravity.CENTER, 0, 0);
    }
    /**
     * 注册成功后，保存用户信息
     * **/
    public void saveUserMessage(String user_name){
  	  SharedPreferences sharedPreferences=getSharedPreferences("h", MODE_PRIVATE);
  	  Editor editor=sharedPreferences.edit();
  	  editor.putString("user_name", user_name);
  	  editor.commit();
    }
    /**
     * Inserts a new row on each call with no check for an existing user.
     */
    public void insertDB(SQLiteDatabase db,String table,String user_token,String user_key,String user_name){
		  ContentValues values=new ContentValues();
		  values.put("user_token", user_token);
		  values.put("user_key", user_key);
		  values.put("user_name", user_name);
		  db.insert(table, null, values);
	  }
    /**
     * Login body: the returned user code, the password typed at registration, and a fixed `ip`
     * value inside an `xml` root.
     */
    private String writeLoadingXml() {
		XmlSerializer serializer = Xml.newSerializer();  
        StringWriter writer = new StringWriter();  
        try  
        {  
            serializer.setOutput(writer);  
            serializer.startDocument("UTF-8", true);  
            serializer.startTag("", "xml");  
            
            serializer.startTag("", "userCode");  
            serializer.text(str_user_code);  
            serializer.endTag("", "userCode");  
            
            serializer.startTag("", "password");  
            serializer.text(et2.getText().toString());  
            serializer.endTag("", "password");  
            
            serializer.startTag("", "ip");  
            serializer.text("192.168.1.1");  
            serializer.endTag("", "ip");  
            
            serializer.endTag("", "xml");  
            serializer.endDocument();  
            return writer.toString();  
        }  
        catch (Exception e)  
        {  
            throw new RuntimeException(e);  
        }  
	}
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		    // 加载弹窗显示时屏蔽返回键
		    boolean flag = true;
			// Back is swallowed while the loading popup is showing, so the screen can't close
			// mid-request. Otherwise it finishes with the exit animation and returns true.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if(p1!=null && p1.isShowing()){
					return true;
				}else{
					finish();
					MyTool.MyAnim(this, MyConfig.EXIT_NORMAL);
				}
			} else {
				flag = super.onKeyDown(keyCode, event);
			}
			return flag;
		}

	@Override
	protected void onDestroy(){
		// Closing the helper also releases `db`, which was opened through it in `init`.
		super.onDestroy();
		if(dbAdapter!=null){
			dbAdapter.close();
		}
	}
}
