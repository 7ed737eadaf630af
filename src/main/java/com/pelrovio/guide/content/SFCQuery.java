/*
 * An Android screen for a price query: the user picks a parcel posting center and a destination
 * country, then enters weight, length, width and height. The calculate handler checks the network
 * and each input in turn. It writes the formatted values, the center's division id and the country
 * into public static fields before it starts the Query activity. Those fields outlive this
 * instance. Countries are picked in a full-screen popup list: nine fixed common rows come first,
 * then every CountryList entry, so the adapter and the click handler both offset by 9.
 */
package com.pelrovio.guide.content;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrovio.cover.R;
import com.pelrovio.myview.MySideBar;
import com.pelrovio.save.CountryList;
import com.pelrovio.sfc_query.detail.Query;
import com.pelrovio.tool.MyConfig;
import com.pelrovio.tool.MyTool;

import java.text.DecimalFormat;

/**
 * 价格查询Home页
 */
public class SFCQuery extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	private TextView tv_city, tv_country;				// 包裹投寄中心、目的国家
	private Button btn_back;							// 前退按钮
	private Button btn_calculate;						// 计算按钮
	private EditText et1, et2, et3, et4;				// 重量，长，宽，高
	private LinearLayout line_cities;					// 包裹投寄中心按钮
	private LinearLayout line_countries;				// 目的国家按钮
	private PopupWindow countryPopup;					// 目的国家指示器
	private AlertDialog cityDialog;		       			// 包裹投寄中心对话框
	private LinearLayout line_keyboard;					// 软键盘

	/**
	 * Each holds a value formatted to two decimals, or "F" when the input was zero or negative, as
	 * set by parseDouble in onClick.
	 */
	public static String weight = "", length = "", width = "", height = "";	// 重量，长，宽，高

	/**
	 * Stays "" until a center is chosen in d_show, which sets "1", "2" or "14" by list index.
	 */
	public static String division_id = "";		// division_id--包裹投寄中心
	public static String en_country = "";		// 英文 目的国家
	public static String tv_title = "";			// 查询结果页标题



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.query_home);
		init();
	}
	/**
	 * English names copied from CountryList in the same order, so index i here matches CountryList
	 * entry i; the adapter reads it at position - 9.
	 */
	private String[] en_cuntries = null;
	/**
	 * Must run after setContentView, because every findViewById here looks in the query_home
	 * layout.
	 */
	private void init() {
		en_cuntries = new String[CountryList.countryList.size()];
		for (int i = 0; i < en_cuntries.length; i++) {
			en_cuntries[i] = CountryList.countryList.get(i).enName;
		}

		line_keyboard = (LinearLayout) findViewById(R.id.line_keyboard);
		tv_city = (TextView) findViewById(R.id.tv_city);
		tv_country = (TextView) findViewById(R.id.tv_country);
		btn_back = (Button) findViewById(R.id.back);
		btn_calculate = (Button) findViewById(R.id.btn_calculate);
		et1 = (EditText) findViewById(R.id.et1);
		et2 = (EditText) findViewById(R.id.et2);
		et3 = (EditText) findViewById(R.id.et3);
		et4 = (EditText) findViewById(R.id.et4);
		line_cities = (LinearLayout) findViewById(R.id.line_cities);
		line_countries = (LinearLayout) findViewById(R.id.line_countries);

		btn_back.setOnClickListener(this);
		line_countries.setOnClickListener(this);
		line_cities.setOnClickListener(this);
		btn_calculate.setOnClickListener(this);
	}


	/**
	 * The order matters: d_show maps index 0/1/2 to division ids, and onClick finds the checked
	 * index by matching the label against these strings.
	 */
	private final String[] strs = { "深圳分公司", "广州分公司", "上海分公司" };		// 包裹投寄中心
	/**
	 * -1 opens the single-choice dialog with nothing checked.
	 */
	private int d_select = -1;							// 对话框选择

	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			MyTool.MyAnim(this, MyConfig.EXIT_NORMAL);
			break;
		case R.id.line_cities:
			// Rebuilds d_select from the shown label so the dialog reopens with the current center
			// checked; the "请选择" placeholder gives -1.
			if (tv_city.getText().toString().equals("请选择")) {
				d_select = -1;
			} else {
				for (int i = 0; i < strs.length; i++) {
					if (strs[i].equals(tv_city.getText().toString())) {
						d_select = i;
					}
				}
			}
			d_show();
			break;
		case R.id.line_countries:
			p_show();
			break;
		case R.id.btn_calculate:
			// Checks stop at the first failure: network, center, country, empty weight, then
			// parsing of each field; each failure shows its toast and break skips the rest.
			if (!internetAccessful()) {
				dialogInternet();
				break;
			}
			if (tv_city.getText().toString().equals("请选择")) {
				Toast.makeText(this, "请选择包裹投寄中心", Toast.LENGTH_SHORT).show();
				break;
			}
			if (tv_country.getText().toString().equals("请选择")) {
				Toast.makeText(this, "请选择目的国家", Toast.LENGTH_SHORT).show();
				break;
			}
			// Only weight gets an emptiness check; an empty length, width or height reaches
			// Double.parseDouble(""), which throws NumberFormatException and shows that field's
			// error toast.
			if (et1.getText().toString().equals("")) {
				Toast.makeText(this, "请输入包裹重量", Toast.LENGTH_SHORT).show();
				break;
			} else {
				try {
					weight = parseDouble(et1.getText().toString());
				} catch (Exception e) {
					Toast.makeText(this, "包裹重量输入有误，请重新输入", Toast.LENGTH_SHORT).show();
					break;
				}
			}
			try {
				length = parseDouble(et2.getText().toString());
			} catch (Exception e) {
				Toast.makeText(this, "长度输入有误，请重新输入", Toast.LENGTH_SHORT).show();
				break;
			}
			try {
				width = parseDouble(et3.getText().toString());
			} catch (Exception e) {
				Toast.makeText(this, "宽度输入有误，请重新输入", Toast.LENGTH_SHORT).show();
				break;
			}
			try {
				height = parseDouble(et4.getText().toString());
			} catch (Exception e) {
				Toast.makeText(this, "高度输入有误，请重新输入", Toast.LENGTH_SHORT).show();
				break;
			}
			// parseDouble does not throw for zero or negative input but returns "F", so that case
			// is caught here; e.g. weight "1.5" gives "1.50" while length "0" gives "F" and shows
			// the toast.
			if (!(weight.equals("F")) && !(length.equals("F")) && !(width.equals("F")) && !(height.equals("F"))) {
				// Uses the raw weight text, not the formatted value, and cn_country from the last
				// popup pick.
				tv_title = "价格查询>>>国家:" + cn_country + " ,重量:" + et1.getText().toString() + "KG";
				Intent intent = new Intent(this, Query.class);
				startActivity(intent);
				MyTool.MyAnim(this, MyConfig.ENTER_NORMAL);
				MyTool.hideKeyboard(this, line_keyboard);
			} else {
				Toast.makeText(this, "重量,长,宽,高都必须大于0,请重新输入", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}



	// 目的国家指示器，点击弹出第一级目录列表，右侧带快速索引
	public void p_show() {
		// A new popup is built on each call, and countryPopup is replaced so the item click
		// listener dismisses the current one.
		Animation animation1 = AnimationUtils.loadAnimation(this, R.anim.menuenter);
		View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popu_country, null);
		countryPopup = new PopupWindow(v, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		countryPopup.setOutsideTouchable(false);
		countryPopup.setFocusable(true);
		countryPopup.setBackgroundDrawable(new BitmapDrawable());
		countryPopup.showAtLocation((View) findViewById(R.id.line), Gravity.CENTER, 0, 0);
		v.setAnimation(animation1);
		v.setFocusableInTouchMode(true);
		// 菜单项
		ListView listView = (ListView) v.findViewById(R.id.lvcountry);
		TextView tv00 = (TextView) v.findViewById(R.id.tv00);// 第一个字母指示器
		MySideBar sideBar = (MySideBar) v.findViewById(R.id.sideBar);// 右侧快速搜索条
		// Rows 0–8 are the common list and rows 9 and up are the country list.
		listView.setAdapter(new CountryAdapter(SFCQuery.this, en_cuntries));// 静态添加列表项
		sideBar.setListView(listView);
		sideBar.setTextView(tv00);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				countryPopup.dismiss();
				// Positions 0–8 read the three parallel constant arrays; later positions index
				// CountryList at position - 9, e.g. position 9 is its first entry.
				if (position < 9) {
					tv_country.setText(str_constantly[position]);
					cn_country = str_cn_constantly[position];
					en_country = str_en_constantly[position];
				} else {
					tv_country.setText(CountryList.countryList.get(position - 9).enName + " ( "
							+ CountryList.countryList.get(position - 9).cnName + " )");
					cn_country = CountryList.countryList.get(position - 9).cnName;
					en_country = CountryList.countryList.get(position - 9).enName;
				}
			}
		});

	}

	private class CountryAdapter extends BaseAdapter implements SectionIndexer {

		private Context mContext;
		private String[] en_cuntries;

		public CountryAdapter(Context mContext, String[] en_cuntries) {
			this.mContext = mContext;
			this.en_cuntries = en_cuntries;
		}

		@Override
		public int getCount() {
			// The 9 extra rows are the common list, so the count assumes en_cuntries is as long as
			// CountryList.
			return en_cuntries.length + 9;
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
			// A new row view is inflated on every call; convertView is not reused.
			View view = LayoutInflater.from(mContext).inflate(R.layout.popu_country_item, null);
			TextView tv0 = (TextView) view.findViewById(R.id.tv0);
			TextView tv1 = (TextView) view.findViewById(R.id.tv1);
			// The tv0 header shows only at the start of a group: "常用列表" at row 0, the first letter
			// at row 9, and after that only when a name's first letter differs from the previous
			// name's.
			if (position <= 8) {
				if (position == 0) {
					tv0.setVisibility(View.VISIBLE);
					tv0.setText("常用列表");
				} else {
					tv0.setVisibility(View.GONE);
				}
				tv1.setText(str_constantly[position]);
			} else {
				String countryName = en_cuntries[position - 9];
				// substring(0, 1) needs every country name to be non-empty.
				String catalog = countryName.substring(0, 1).toUpperCase();// 首字母作为分组标题
				if (position == 9) {
					tv0.setVisibility(View.VISIBLE);
					tv0.setText(catalog);
				} else {
					String lastCatalog = en_cuntries[position - 10].substring(0, 1)
							.toUpperCase();
					if (catalog.equals(lastCatalog)) {
						tv0.setVisibility(View.GONE);
					} else {
						tv0.setVisibility(View.VISIBLE);
						tv0.setText(catalog);
					}
				}
				tv1.setText(CountryList.countryList.get(position - 9).enName + " ( "
						+ CountryList.countryList.get(position - 9).cnName + " )");
			}

			return view;
		}

		@Override
		public int getPositionForSection(int section) {
			if (section != '#') {
				for (int i = 0; i < en_cuntries.length; i++) {
					String l = en_cuntries[i].substring(0, 1).toUpperCase();// 首字符转大写
					char firstChar = l.toUpperCase().charAt(0);
					if (firstChar == section) {
						return (i + 9);
					}
				}
				return -1;
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		@Override
		public Object[] getSections() {
			return null;
		}
	}

	// 静态数据
	private final String[] str_constantly = { "United States Of America ( 美国 )",
			"United Kingdom ( 英国 )", "Canada ( 加拿大 )", "Germany ( 德国 )", "Spain ( 西班牙 )",
			"France ( 法国 )", "Italy ( 意大利 )", "Australia ( 澳大利亚 )", "Japan ( 日本 )" };
	/**
	 * Parallel to str_constantly and str_cn_constantly: the same index names the same country in
	 * all three, and all nine entries line up with the adapter's offset of 9.
	 */
	private final String[] str_en_constantly = { "United States Of America", "United Kingdom",
			"Canada", "Germany", "Spain", "France", "Italy", "Australia", "Japan" };
	private final String[] str_cn_constantly = { "美国", "英国", "加拿大", "德国", "西班牙", "法国", "意大利",
			"澳大利亚", "日本" };
	/**
	 * Set only by the country popup's click listener.
	 */
	private String cn_country = "";


	// 包裹投寄中心
	private void d_show() {
		// Builds a new dialog each time; the item listener dismisses cityDialog, which is assigned
		// by create() before show(), so it points at the shown dialog.
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setIcon(0);
		ab.setSingleChoiceItems(strs, d_select, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cityDialog.dismiss();
				// Maps the picked index to a division id, e.g. which = 2 (上海分公司) gives "14"; the
				// label is then copied from strs.
				switch (which) {
				case 0:
					division_id = "1";
					break;
				case 1:
					division_id = "2";
					break;
				case 2:
					division_id = "14";
					break;
				}
				tv_city.setText(strs[which]);
			}
		});
		cityDialog = ab.create();
		cityDialog.show();
	}

	// 小数点后两位数
	private String parseDouble(String str) {
		String s = "";
		Double dou = Double.parseDouble(str);
		if (dou <= 0) {
			s = "F";
		} else {
			DecimalFormat df = new DecimalFormat("#.00");
			s = df.format(dou);
		}
		return s;
	}

	// 判断是否有效连接互联网
	private boolean internetAccessful() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// No active network, or one that is not connected, counts as offline.
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return false;
		}
		return true;
	}
	// 提示设置无线网连接
	private void dialogInternet() {
		AlertDialog.Builder ab = new AlertDialog.Builder(SFCQuery.this);
		ab.setTitle("提示");
		ab.setIcon(R.drawable.info);
		ab.setMessage("系统检测到您的手机没有联网是否设置无线网络");
		// The positive button, labelled cancel, has no listener and only closes the dialog; the
		// neutral button opens the wireless settings screen.
		ab.setPositiveButton("取消", null);
		ab.setNeutralButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
			}
		});
		AlertDialog dialog = ab.create();
		dialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen with the same exit animation as the back button and returns true
		// to consume the key; other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			MyTool.MyAnim(this, MyConfig.EXIT_NORMAL);
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}


}
