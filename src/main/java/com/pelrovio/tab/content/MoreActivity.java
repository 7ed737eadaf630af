/*
 * Builds the "More" screen: five rows open account management, return to the guide screen, open
 * client service, check for an app update, or exit the application. The update check polls a
 * remote version document on a worker thread, compares its version code with the installed
 * package's, and posts integer codes in msg.arg1 to a main-thread Handler. The Handler drives a
 * full-screen popup: newer version found (20), no update (10), download progress (40), download
 * finished (50), install (30) and timeout (99). The version fields, apkurl and the byte counters
 * are shared between those worker threads and the Handler.
 */
package com.pelrovio.tab.content;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrovio.cover.R;
import com.pelrovio.guide.SFCHome;
import com.pelrovio.guide.content.ClientService;
import com.pelrovio.net.MyNet;
import com.pelrovio.sfc_user.content.UserManage;
import com.pelrovio.tool.MyApplication;
import com.pelrovio.tool.MyConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.w3c.dom.Element;

public class MoreActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Rows of the more layout; init registers this activity as their click listener.
	 */
	private LinearLayout line1, line2, line3, line4, line5;
	private PopupWindow mPopupWindow;

	/**
	 * Views of the update popup, looked up again from a fresh inflation each time popuShow runs,
	 * so they stay null until the update row has been tapped once.
	 */
	private Button btn_update, btn_cancel, btn_close, btn_backgrounder;
	private PopupWindow updatePopup;
	private ImageView img;
	private TextView tv, tv_info, tv_count,tv_pro;
	private LinearLayout line_down_dialog;
	private FrameLayout fram_pro;
	private ProgressBar pro;

	private Element root;
	/**
	 * Filled by the version-check thread; apkurl is later read by the btn_update and
	 * btn_backgrounder branches, so those buttons rely on a finished check.
	 */
	private String appname = "", vercode = "";
	/**
	 * Bytes received so far and the server-reported total, written by the download thread and read
	 * by the Handler to compute the percentage.
	 */
	private long count = 0;
	private String apkurl = "";
	private long length = 0;

	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * views that the worker threads must not.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 10) {
				updatePopup.dismiss();
				Toast.makeText(MoreActivity.this, "您的SFC是最新版,无需更新",
						Toast.LENGTH_SHORT).show();
			}
			if (msg.arg1 == 20) {
				tv.setVisibility(View.GONE);
				img.setVisibility(View.GONE);
				line_down_dialog.setVisibility(View.VISIBLE);
				tv_info.setText("当前版本: " + getVerName(MoreActivity.this)
						+ " Code: " + getVerCode(MoreActivity.this)
						+ "; 发现新版本: " + appname + " Code: " + vercode);
			}
			if (msg.arg1 == 30) {
				updatePopup.dismiss();
				update();
			}
			if (msg.arg1 == 40) {
				// Example: count 2048 of length 8192 gives 0.25 × 100 = 25, matching the progress
				// bar's maximum of 100 set in init.
				int percent = (int) ((count / (double) length) * 100);
				if(tv_count.getVisibility()==View.VISIBLE){
					tv_count.setText("已下载 "+ percent + " % ");
				}else{
					tv_count.setVisibility(View.VISIBLE);
					tv_count.setText("已下载 "+ percent + " % ");
				}
				// The inline progress frame only becomes visible after btn_backgrounder is
				// pressed, so a plain popup download shows progress in tv_count alone.
				if(fram_pro.getVisibility()==View.VISIBLE){
					pro.setProgress(percent);
					tv_pro.setText(percent + " % ");
				}
			}
			// The frame is hidden rather than removed, so a later download can show it again.
			if(msg.arg1 == 50){
				tv_count.setText("已完成");
				if(fram_pro.getVisibility()==View.VISIBLE){
					fram_pro.setVisibility(View.INVISIBLE);
				}
			}
			if (msg.arg1 == 99) {
				updatePopup.dismiss();
				Toast.makeText(MoreActivity.this, "链接超时", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.more);

		init();

	}

	public void init() {
		fram_pro=(FrameLayout)findViewById(R.id.fram_pro);
		tv_pro=(TextView)findViewById(R.id.tv_pro);
		pro=(ProgressBar)findViewById(R.id.pro);
		line1 = (LinearLayout) findViewById(R.id.line1);
		line2 = (LinearLayout) findViewById(R.id.line2);
		line3 = (LinearLayout) findViewById(R.id.line3);
		line4 = (LinearLayout) findViewById(R.id.line4);
		line5 = (LinearLayout) findViewById(R.id.line5);
		// Range 0–100 so the percentage from the Handler can be passed to setProgress directly.
		pro.setMax(100);
		
		line1.setOnClickListener(this);
		line2.setOnClickListener(this);
		line3.setOnClickListener(this);
		line4.setOnClickListener(this);
		line5.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Handles both the screen rows and the update popup's buttons, which popuShow also routes
		// here.
		switch (v.getId()) {
		case R.id.line1:
			Intent intent = new Intent(MoreActivity.this, UserManage.class);
			startActivity(intent);
			break;
		case R.id.line2:
			Intent intent1 = new Intent(MoreActivity.this, SFCHome.class);
			startActivity(intent1);
			// Unlike the other rows, this one also closes this screen after starting the guide.
			MoreActivity.this.finish();
			break;
		case R.id.line3:
			Intent intentClientService = new Intent(MoreActivity.this,
					ClientService.class);
			startActivity(intentClientService);
			break;
		case R.id.line4:
			// The popup and version check start only when a connected network exists; otherwise a
			// toast asks the user to check the network.
			if (internetAccessful()) {
				popuShow();
			} else {
				Toast.makeText(MoreActivity.this, "请检查您的网络设置",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btn_close:
			updatePopup.dismiss();
			break;
		case R.id.btn_cancel:
			updatePopup.dismiss();
			break;
		case R.id.line5:
			MyApplication.getInstance().exit();
			break;
		case R.id.btn_update:
			// Hands apkurl to whichever app handles a VIEW intent instead of downloading in-app.
			updatePopup.dismiss();

			Intent intentBro = new Intent();
			intentBro.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse(apkurl);
			intentBro.setData(content_url);
			startActivity(intentBro);
			break;
		case R.id.btn_backgrounder:
			updatePopup.dismiss();
			// The frame is shown before download starts so the first progress messages already
			// update the bar.
			fram_pro.setVisibility(View.VISIBLE);
			download();
			break;
		}
	}

	/**
	 * Returns -1 when the package is not found, so any parsed remote code of 0 or more then counts
	 * as newer.
	 */
	private int getVerCode(Context context) {
		int verCode = -1;
		try {
			verCode = context.getPackageManager().getPackageInfo(
					"com.pelrovio.cover", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return verCode;
	}

	/**
	 * Returns an empty string when the package is not found.
	 */
	private String getVerName(Context context) {
		String verName = "";
		try {
			verName = context.getPackageManager().getPackageInfo(
					"com.pelrovio.cover", 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return verName;

	}

	private void update() {
		// Installs the same external-storage file that download writes, so it must run after the
		// 50 message.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(Environment
				.getExternalStorageDirectory(), "SFC.apk")),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	// 后台下载apk到SD卡: 40下载中, 50完成, 30安装
	private void download() {
		// Streams apkurl into SFC.apk in external storage root on a background thread, reporting
		// through the Handler: 40 per chunk, then 50 and 30.
		new Thread() {
			@Override
			public void run() {
				try {
					URLConnection conn = new URL(apkurl).openConnection();
					length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "SFC.apk"));
					byte[] buffer = new byte[4096];
					int n;
					// Reset so a second download's percentage starts from zero instead of adding
					// to the previous total.
					count = 0;
					while ((n = is.read(buffer)) != -1) {
						fos.write(buffer, 0, n);
						count += n;
						Message msg = new Message();
						msg.arg1 = 40;
						// A message is posted after every chunk of up to 4096 bytes, so the
						// progress text refreshes on each read.
						handler.sendMessage(msg);
					}
					fos.close();
					is.close();
					// 50 is posted before 30, so the finished text is set before the Handler
					// starts the installer.
					Message msg = new Message();
					msg.arg1 = 50;
					handler.sendMessage(msg);
					msg = new Message();
					msg.arg1 = 30;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Inflates the update popup, shows it with a spinner animation, and starts a thread that polls
	 * the network result; the outcome arrives in the Handler as 10, 20 or 99.
	 */
	private void popuShow() {
		Animation animation = AnimationUtils.loadAnimation(MoreActivity.this,
				R.anim.menuenter);
		final View v = LayoutInflater.from(this).inflate(R.layout.p_update,
				null);
		img = (ImageView) v.findViewById(R.id.img);
		tv = (TextView) v.findViewById(R.id.tv);
		btn_backgrounder = (Button) v.findViewById(R.id.btn_backgrounder);
		tv_count = (TextView) v.findViewById(R.id.tv_count);
		line_down_dialog = (LinearLayout) v
				.findViewById(R.id.line_down_dialog);
		tv_info = (TextView) v.findViewById(R.id.tv_info);
		btn_cancel = (Button) v.findViewById(R.id.btn_cancel);
		btn_close = (Button) v.findViewById(R.id.btn_close);
		btn_update = (Button) v.findViewById(R.id.btn_update);
		btn_cancel.setOnClickListener(this);
		btn_update.setOnClickListener(this);
		btn_close.setOnClickListener(this);
		btn_backgrounder.setOnClickListener(this);

		ViewTreeObserver.OnPreDrawListener opdl;
		// Starting from a pre-draw callback ensures the drawable is attached when start() runs;
		// the listener stays registered and calls start on every draw pass.
		final AnimationDrawable frameAnimation = (AnimationDrawable) img
				.getBackground();
		opdl = new ViewTreeObserver.OnPreDrawListener() {

			public boolean onPreDraw() {
				frameAnimation.start();
				return true;
			}
		};
		img.getViewTreeObserver().addOnPreDrawListener(opdl);
		v.setAnimation(animation);
		updatePopup = new PopupWindow(v, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		updatePopup.setOutsideTouchable(false);
		updatePopup.setBackgroundDrawable(new BitmapDrawable());
		updatePopup.showAtLocation((View) findViewById(R.id.line), Gravity.CENTER, 0,
				0);

		// Cleared so a document from an earlier check is not seen as a fresh result.
		root = null;
		final MyNet net = new MyNet(
				"https://updates.example/mobileapp/android/version.xml", "");
		net.getData();
		new Thread() {
			@Override
			public void run() {
				// This local counter shadows the byte-count field and only counts polling
				// attempts.
				int count = 0;
				// Polls ENDTIME + 1 times at 500 ms intervals; example: ENDTIME 20 allows 21
				// attempts, about 10.5 seconds, before the timeout message.
				while (count <= MyConfig.ENDTIME) {
					root = net.getRoot();
					if (root != null) {
						// 缺少标签时按链接失败处理
						if (root.getElementsByTagName("appname").getLength() == 0
								|| root.getElementsByTagName("vercode").getLength() == 0
								|| root.getElementsByTagName("apkurl").getLength() == 0) {
							break;
						}
						appname = root.getElementsByTagName("appname").item(0).getTextContent();
						vercode = root.getElementsByTagName("vercode").item(0).getTextContent().trim();
						apkurl = root.getElementsByTagName("apkurl").item(0).getTextContent();
						
						// 20 keeps the popup open and swaps in the download dialog with both
						// versions; 10 dismisses it with a "no update needed" toast.
						if (Integer.parseInt(vercode) > getVerCode(MoreActivity.this)) {//有更新
							Message msg = new Message();
							msg.arg1 = 20;
							handler.sendMessage(msg);
						} else {
							Message msg = new Message();
							msg.arg1 = 10;
							handler.sendMessage(msg);
						}

						// Returning skips the timeout message below; the missing-tag break above
						// does not, so it ends in 99.
						return;
					} else {
						count++;
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// 链接超时
				Message msg = new Message();
				msg.arg1 = 99;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * False when no active network exists (null info) or it is not connected.
	 */
	private boolean internetAccessful() {
		ConnectivityManager connManager = (ConnectivityManager) MoreActivity.this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkIno = connManager.getActiveNetworkInfo();
		return networkIno != null && networkIno.isConnected();
	}

	// 软按键监听

	private int menuKeyState = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {

		// Only the MENU key is handled; every key returns false, so default key handling still
		// runs.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			Animation animation = AnimationUtils.loadAnimation(
					MoreActivity.this, R.anim.menuenter);
			// Reset so the first key event reaching the new popup only arms the listener instead
			// of dismissing it.
			menuKeyState = 0;
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// 菜单布局
			View v = inflater.inflate(R.layout.gridview, null);
			mPopupWindow = new PopupWindow(v, LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.setFocusable(true);
			// 设定背景图片
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			// 指定位置 指定x，y
			mPopupWindow.showAtLocation((View) findViewById(R.id.line), Gravity.BOTTOM,
					0, 0);

			GridView gv = (GridView) v.findViewById(R.id.gridView1);
			gv.setAdapter(new BodyAdapter());
			gv.setOnItemClickListener(this);

			v.setAnimation(animation);

			v.setFocusableInTouchMode(true);
			// A MENU event dismisses the popup only once menuKeyState is 1, i.e. after an earlier
			// event has armed it.
			v.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_MENU
							&& mPopupWindow.isShowing() && menuKeyState == 1) {
						mPopupWindow.dismiss();
					} else {
						menuKeyState = 1;
					}
					return false;
				}
			});
		}
		return false;
	}

	/**
	 * Backs the menu grid; titles and icons are parallel arrays, so both must keep the same length
	 * as getCount uses icons.
	 */
	private class BodyAdapter extends BaseAdapter {
		private String[] titles = { "账号管理", "回到向导页面", "取消", "退出" };
		private int[] icons = { R.drawable.b1, R.drawable.b2, R.drawable.b3,
				R.drawable.b4 };

		@Override
		public int getCount() {

			return icons.length;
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
			// Inflates a new item for every position and ignores convertView; the RelativeLayout
			// inside the inflated item is what gets returned.
			View v = LayoutInflater.from(MoreActivity.this).inflate(
					R.layout.item, null);
			RelativeLayout rl = (RelativeLayout) v
					.findViewById(R.id.RelativeLayout1);

			ImageView iv = (ImageView) v.findViewById(R.id.imageView1);
			TextView tv = (TextView) v.findViewById(R.id.textView1);

			iv.setImageResource(icons[position]);
			tv.setText(titles[position]);

			return rl;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Dismissed first, so position 2 ("取消") only closes the menu; 0, 1 and 3 repeat the line1,
		// line2 and line5 actions.
		mPopupWindow.dismiss();
		if (position == 0) {
			Intent intent = new Intent(MoreActivity.this, UserManage.class);
			startActivity(intent);
		}
		if (position == 1) {
			Intent intent = new Intent(MoreActivity.this, SFCHome.class);
			startActivity(intent);
			MoreActivity.this.finish();
		}
		if (position == 3) {
			MyApplication.getInstance().exit();
		}
	}

}
