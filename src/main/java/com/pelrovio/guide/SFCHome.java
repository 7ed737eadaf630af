/*
 * Home screen that reads saved screen sizes and builds two areas: a top grid of six tiles that
 * open other screens, and a bottom panel with four hidden round buttons that a half-circle button
 * toggles. Every click goes through one onClick switch keyed by view id. The login state is read
 * once at the end of init, and it decides whether the sixth tile opens the client area or the
 * login screen. Two popups share the btnP field: an about panel, and an update check whose
 * background thread polls a network result and reports back through the handler using arg1 codes
 * 10, 20 or 99. The back key opens an exit confirmation popup held in p.
 */
package com.pelrovio.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrovio.cover.R;
import com.pelrovio.guide.content.ClientService;
import com.pelrovio.guide.content.SFCMap;
import com.pelrovio.guide.content.SFCNews;
import com.pelrovio.guide.content.SFCQuery;
import com.pelrovio.guide.content.SFCTrack;
import com.pelrovio.login.SFCLogin;
import com.pelrovio.net.MyNet;
import com.pelrovio.tab.ClientActivity;
import com.pelrovio.tool.MyApplication;
import com.pelrovio.tool.MyConfig;
import com.pelrovio.tool.MyTool;

import org.w3c.dom.Element;

public class SFCHome extends Activity implements View.OnClickListener {
	private TextView tv_user;
	private String user_name;
	private Button btn_login;
	private LinearLayout line_content;
	private MyImageView img1, img2, img3, img4, img5, img6;
	private ImageView img_top1, img_top2, img_top3, img_top4, img_top5,
			img_top6;
	private RelativeLayout rela_content;
	/**
	 * Filled from the "display" preferences in getDisplaySize; each value is 0 if it was never
	 * stored, and then every size derived from it in init is 0 too.
	 */
	public static int width, height, contentHeight;
	/**
	 * True while the four round buttons are shown; init resets it to false and case 105 flips it
	 * after each animation.
	 */
	public static boolean romate_visible = false;
	private Animation anticlockwise, clockwise;
	/**
	 * p holds the exit popup; btnP holds whichever about or update popup was created last, so
	 * every btnP.dismiss() acts on the most recent one.
	 */
	private PopupWindow p, btnP;
	/**
	 * Set only by isLogin at the end of init, so a login made after this screen was created is not
	 * seen here.
	 */
	private boolean login = false;
	private Button btn_close, btn_cancel, btn_update;
	private LinearLayout line_down_dialog;
	private ImageView img;
	private TextView tv_info, tv;
	/**
	 * Written by the update thread from the version document; the handler reads appname and
	 * vercode, and the update button reads apkurl.
	 */
	private String vercode, appname, apkurl;
	private Element root;
	/**
	 * Created on the thread that builds the activity, so messages sent from the update thread make
	 * their view changes here: 10 means up to date, 20 means a newer version was found, and 99
	 * means a timeout or a missing tag.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 10) {
				btnP.dismiss();
				Toast.makeText(SFCHome.this, "您的DemoExpress是最新版,无需更新", Toast.LENGTH_SHORT).show();
			}
			// For 20 the popup stays open; the loading text and image are swapped for the choice
			// row, which shows the installed and the remote version side by side.
			if (msg.arg1 == 20) {
				tv.setVisibility(View.GONE);
				img.setVisibility(View.GONE);
				line_down_dialog.setVisibility(View.VISIBLE);
				tv_info.setText("当前版本: " + getVerName(SFCHome.this) + " Code: "
						+ getVerCode(SFCHome.this) + "; 发现新版本: " + appname
						+ " Code: " + vercode);
			}
			// A version document without one of the three tags also ends here, because the
			// thread's break falls through to the same 99 message.
			if (msg.arg1 == 99) {
				btnP.dismiss();
				Toast.makeText(SFCHome.this, "链接超时", Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sfc_home);
		// Must run before init, since init sizes every view from the static width and
		// contentHeight.
		getDisplaySize();
		init();
		// Registered with the same application singleton whose exit and exitCurrentAll are called
		// later in this class.
		MyApplication.getInstance().addActivity(this);
	}

	private void getDisplaySize() {
		SharedPreferences mySharedPreferences = getSharedPreferences("display",
				Activity.MODE_PRIVATE);
		// 获取屏幕尺寸
		contentHeight = mySharedPreferences.getInt("contentHeight", 0);
		width = mySharedPreferences.getInt("width", 0);
		height = mySharedPreferences.getInt("height", 0);
	}

	/**
	 * 初始化界面图片按钮
	 */
	public void init() {
		anticlockwise = AnimationUtils.loadAnimation(this,
				R.anim.rotate_anticlockwise);
		clockwise = AnimationUtils.loadAnimation(this, R.anim.rotate_clockwise);
		tv_user = (TextView) findViewById(R.id.tv_user);
		btn_login = (Button) findViewById(R.id.btn_login);
		line_content = (LinearLayout) findViewById(R.id.line_content);
		btn_login.setOnClickListener(this);
		/**
		 * 初始化界面图片按钮 6 -->整体高度的三分之二 3 -->>整体高度的三分之一
		 */
		View v_top = LayoutInflater.from(this).inflate(R.layout.guide_top, null);
		View v_bot = LayoutInflater.from(this).inflate(R.layout.guide_bottom,
				null);
		// Integer division splits the content height into two thirds and one third; for example,
		// 900 gives 600 and 300, while 901 also gives 600 and 300, one pixel short.
		LinearLayout.LayoutParams lp_top = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT, contentHeight * 2 / 3);
		LinearLayout.LayoutParams lp_bot = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT, contentHeight / 3);
		line_content.addView(v_top, lp_top);
		line_content.addView(v_bot, lp_bot);
		img_top1 = (ImageView) v_top.findViewById(R.id.img_top1);
		img_top2 = (ImageView) v_top.findViewById(R.id.img_top2);
		img_top3 = (ImageView) v_top.findViewById(R.id.img_top3);
		img_top4 = (ImageView) v_top.findViewById(R.id.img_top4);
		img_top5 = (ImageView) v_top.findViewById(R.id.img_top5);
		img_top6 = (ImageView) v_top.findViewById(R.id.img_top6);
		img_top1.setOnClickListener(this);
		img_top2.setOnClickListener(this);
		img_top3.setOnClickListener(this);
		img_top4.setOnClickListener(this);
		img_top5.setOnClickListener(this);
		img_top6.setOnClickListener(this);
		
		rela_content = (RelativeLayout) v_bot.findViewById(R.id.rela_content);
		/**
		 * 初始化有旋转角度的图片 
		 * 宽度为屏幕宽度的1/4，高度为 contentHeight / 9
		 */
		img1 = new MyImageView(this);
		img1.setImageResource(R.drawable.us1);
		// Each round button is a quarter of the width wide, and the left margins 0, width/4,
		// width/2 and 3*width/4 place the four side by side; for example, a width of 480 gives
		// 120-pixel buttons at x = 0, 120, 240 and 360.
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(width / 4, contentHeight / 9);
		lp1.setMargins(0, 0, 0, contentHeight * 2 / 9);
		img2 = new MyImageView(this);
		img2.setImageResource(R.drawable.us2);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(width / 4, contentHeight / 9);
		lp2.setMargins(width / 4, 0, 0, contentHeight * 2 / 9);
		img3 = new MyImageView(this);
		img3.setImageResource(R.drawable.us3);
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(width / 4, contentHeight / 9);
		lp3.setMargins(width / 2, 0, 0, contentHeight * 2 / 9);
		img4 = new MyImageView(this);
		img4.setImageResource(R.drawable.us4);
		RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(width / 4, contentHeight / 9);
		lp4.setMargins(width * 3 / 4, 0, 0, contentHeight * 2 / 9);
		img5 = new MyImageView(this);
		img5.setImageResource(R.drawable.semi_circle);
		img5.setScaleType(ImageView.ScaleType.FIT_XY);
		// The half circle is twice as wide as it is tall and sits at the bottom centre; for
		// example, a contentHeight of 900 gives 200 by 100.
		RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(contentHeight * 2 / 9, contentHeight / 9);
		lp5.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp5.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		img6 = new MyImageView(this);
		img6.setImageResource(R.drawable.plus);
		img6.setScaleType(ImageView.ScaleType.FIT_XY);
		// The plus icon is a square of contentHeight/15 (60 for 900) on the same bottom-centre
		// spot; it is added after the half circle, so it draws on top of it.
		RelativeLayout.LayoutParams lp6 = new RelativeLayout.LayoutParams(contentHeight / 15, contentHeight / 15);
		lp6.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp6.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		
		rela_content.addView(img1, lp1);
		rela_content.addView(img2, lp2);
		rela_content.addView(img3, lp3);
		rela_content.addView(img4, lp4);
		rela_content.addView(img5, lp5);
		rela_content.addView(img6, lp6);
		// The four buttons start hidden so that they match romate_visible = false set just below.
		img1.setVisibility(View.GONE);
		img2.setVisibility(View.GONE);
		img3.setVisibility(View.GONE);
		img4.setVisibility(View.GONE);
		romate_visible = false;
		// onClick switches on these fixed ids alongside the layout ids. img6 gets an id but no
		// click listener, so only the half circle toggles the panel.
		img1.setId(101);
		img2.setId(102);
		img3.setId(103);
		img4.setId(104);
		img5.setId(105);
		img6.setId(106);
		img1.setOnClickListener(this);
		img2.setOnClickListener(this);
		img3.setOnClickListener(this);
		img4.setOnClickListener(this);
		img5.setOnClickListener(this);
		// isLogin changes the visibility of btn_login and tv_user, so both must already be looked
		// up above.
		login = isLogin();// 判断是否已登录[放在该方法最后]
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {// 处理图片点击， 界面旋转图片
		case 101:
			initBtnP();
			break;
		case 102:
			initBtnP3();
			break;
		case 103:
			Intent intentW = new Intent();
			intentW.setAction("android.intent.action.VIEW");
			Uri urlW = Uri.parse("http://e.weibo.com/examplecourier");
			intentW.setData(urlW);
			startActivity(intentW);
			MyTool.MyAnim(this, MyConfig.ENTER_NORMAL);
			break;
		case 104:
			Intent sendIntent = new Intent("android.intent.action.SENDTO",
					Uri.parse("smsto:"));
			sendIntent
					.putExtra(
							"sms_body",
							"Hi,最近我使用DemoExpress示例快递Android手机客户端,很好用,功能很强大,推荐你试试!下载地址: https://www.demoexpress.example/mobileapp/android/DemoExpress.apk");
			startActivity(sendIntent);
			MyTool.MyAnim(this, MyConfig.ENTER_NORMAL);
			break;
		case 105:
			// When the panel is visible, it runs MyAnimation.out and turns the plus anticlockwise;
			// otherwise it runs MyAnimation.in and turns it clockwise. The flag is flipped only
			// afterwards.
			if (romate_visible) {
				MyAnimation.out(rela_content);
				img6.startAnimation(anticlockwise);
			} else {
				MyAnimation.in(rela_content);
				img6.startAnimation(clockwise);
			}
			romate_visible = (!romate_visible);
			break;
		// These two ids belong to the update popup layout; the about popup's close button has its
		// own anonymous listener.
		case R.id.btn_close:
			btnP.dismiss();
			break;
		case R.id.btn_cancel:
			btnP.dismiss();
			break;

		/**
		 * 操作测试次级页面
		 */
		case R.id.img_top1:
			Intent intent1 = new Intent(this, SFCQuery.class);
			startActivity(intent1);
			MyTool.MyAnim(this, MyConfig.ENTER_NORMAL);
			break;
		case R.id.img_top2:
			Intent intent2 = new Intent(this, SFCTrack.class);
			startActivity(intent2);
			MyTool.MyAnim(this, MyConfig.ENTER_NORMAL);
			break;
		case R.id.img_top3:
			Intent intent3 = new Intent(this, SFCMap.class);
			startActivity(intent3);
			MyTool.MyAnim(this, MyConfig.ENTER_NORMAL);
			break;
		case R.id.img_top4:
			Intent intent4 = new Intent(this, SFCNews.class);
			startActivity(intent4);
			MyTool.MyAnim(this, MyConfig.ENTER_NORMAL);
			break;
		case R.id.img_top5:
			Intent intent5 = new Intent(this, ClientService.class);
			startActivity(intent5);
			MyTool.MyAnim(this, MyConfig.ENTER_NORMAL);
			break;
		// When logged in, it opens the client screen and calls exitCurrentAll with no transition
		// animation; otherwise it goes to the login screen like btn_login does.
		case R.id.img_top6:
			if (login) {
				Intent intent6 = new Intent(this, ClientActivity.class);
				startActivity(intent6);
				MyApplication.getInstance().exitCurrentAll();
			} else {
				Intent intent7 = new Intent(this, SFCLogin.class);
				startActivity(intent7);
				MyTool.MyAnim(this, MyConfig.ENTER_NORMAL);
			}
			break;
		// The update button only becomes visible after message 20, and the thread sends that only
		// after apkurl has been read from the same document.
		case R.id.btn_update:
			btnP.dismiss();
			Intent intentBro = new Intent();
			intentBro.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse(apkurl);
			intentBro.setData(content_url);
			startActivity(intentBro);
			break;
		case R.id.btn_login:
			Intent intent = new Intent(this, SFCLogin.class);
			startActivity(intent);
			MyTool.MyAnim(this, MyConfig.ENTER_NORMAL);
			break;

		default:
			break;
		}
	}

	/**
	 * Builds a full-screen, focusable about popup centred over R.id.line and stores it in btnP.
	 * The empty BitmapDrawable background is the usual PopupWindow setting that lets outside
	 * touches and the back key dismiss it.
	 */
	private void initBtnP() {
		View popLayout = LayoutInflater.from(SFCHome.this).inflate(
				R.layout.sfc_about, null);
		btnP = new PopupWindow(popLayout, LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		btnP.setAnimationStyle(R.style.aaa);
		btnP.setBackgroundDrawable(new BitmapDrawable());
		btnP.setFocusable(true);
		btnP.showAtLocation((View) findViewById(R.id.line), Gravity.CENTER, 0, 0);
		TextView tv = (TextView) popLayout.findViewById(R.id.tvContent);
		String content = "\t示例快递提供价格经济的国际快递和邮寄服务，所有包裹的派送均与全球知名公司合作，日均处理国际包裹数万件，送达全球200多个国家。示例快递通过网站demoexpress.example提供各知名国际快递公司与各国邮政的服务和价格，是客户的“国际速递比价网”和“国际速递超市”。\n\n"
				+ "\t示例快递是全球最大电子商务平台eBay和全球最大在线支付提供商PayPal的战略合作伙伴，以专业的IT团队和高质量的操作团队为支撑，整合优质承运商资源和外贸电商的销售平台，为卖家提供一站式物流服务。\n\n"
				+ "\t示例快递主营业务：\t1 :国际快递服务\t2 :国际邮寄服务\t3 :仓储配货服务（包括中国，英国等国家的本地仓储及配送服务）\t4 :电子商务网站运费查询与包裹跟踪系统整合\t5: 国际快递价格查询与比较信息服务。";
		tv.setText(content);
		Button btn = (Button) popLayout.findViewById(R.id.btn_close);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnP.dismiss();
			}
		});
	}

	/**
	 * Builds the update popup in btnP, shows it in its loading state, starts the version download
	 * and starts a thread that waits for the result.
	 */
	private void initBtnP3() {
		View popLayout3 = LayoutInflater.from(SFCHome.this).inflate(
				R.layout.p_update, null);
		img = (ImageView) popLayout3.findViewById(R.id.img);
		tv = (TextView) popLayout3.findViewById(R.id.tv);
		line_down_dialog = (LinearLayout) popLayout3
				.findViewById(R.id.line_down_dialog);
		tv_info = (TextView) popLayout3.findViewById(R.id.tv_info);
		btn_cancel = (Button) popLayout3.findViewById(R.id.btn_cancel);
		btn_close = (Button) popLayout3.findViewById(R.id.btn_close);
		btn_update = (Button) popLayout3.findViewById(R.id.btn_update);
		btn_cancel.setOnClickListener(this);
		btn_update.setOnClickListener(this);
		btn_close.setOnClickListener(this);

		// The image's background must be an AnimationDrawable or this cast fails. It is started
		// from a pre-draw listener because the frame animation can only run once the view is
		// attached. The listener stays registered, so start is called on every draw pass, and
		// returning true lets each draw go ahead.
		final AnimationDrawable drawable = (AnimationDrawable) img
				.getBackground();
		ViewTreeObserver.OnPreDrawListener opdl = new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				drawable.start();
				return true;
			}
		};
		img.getViewTreeObserver().addOnPreDrawListener(opdl);
		btnP = new PopupWindow(popLayout3, LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		btnP.setAnimationStyle(R.style.aab);
		btnP.setFocusable(true);
		btnP.showAtLocation((View) findViewById(R.id.line), Gravity.CENTER, 0, 0);

		// Cleared before polling so the loop below only acts on what net.getRoot() returns for
		// this check.
		root = null;
		final MyNet net = new MyNet(
				"https://www.demoexpress.example/mobileapp/android/version.xml", "");
		net.getData();
		// 轮询下载结果，超时后提示链接超时
		new Thread() {
			@Override
			public void run() {
				// Polls up to ENDTIME + 1 times, 500 ms apart; if ENDTIME were 20, that is about
				// 10.5 seconds before message 99 is sent.
				int x = 0;
				Message msg;
				while (x <= MyConfig.ENDTIME) {
					root = net.getRoot();
					if (root != null) {
						// 缺少标签时按链接失败处理
						if (root.getElementsByTagName("appname").getLength() == 0
								|| root.getElementsByTagName("vercode").getLength() == 0
								|| root.getElementsByTagName("apkurl").getLength() == 0) {
							break;
						}
						appname = root.getElementsByTagName("appname").item(0)
								.getTextContent();
						vercode = root.getElementsByTagName("vercode").item(0)
								.getTextContent().trim();
						apkurl = root.getElementsByTagName("apkurl").item(0)
								.getTextContent();
						// vercode is trimmed before parsing and compared with the installed
						// versionCode. Because getVerCode returns -1 when the lookup fails, any
						// remote code of 0 or more then counts as newer.
						if (Integer.parseInt(vercode) > getVerCode(SFCHome.this)) {
							msg = new Message();
							msg.arg1 = 20;
							handler.sendMessage(msg);
						} else {
							msg = new Message();
							msg.arg1 = 10;
							handler.sendMessage(msg);
						}
						// return ends the thread without the timeout message; only the break for
						// missing tags, or running out of tries, reaches the 99 below.
						return;
					} else {
						x++;
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				msg = new Message();
				msg.arg1 = 99;
				handler.sendMessage(msg);
			};
		}.start();
	}

	/**
	 * Looks up the fixed package name "com.pelrovio.cover" rather than the context's own package,
	 * and returns -1 if that package is not found.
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
	 * Same lookup as getVerCode, but it returns the version name, or an empty string if the
	 * package is not found.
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

	/**
	 * 判断是否登录
	 */
	private boolean isLogin() {
		// Logged in means only that a "user_name" entry exists in the "h" preferences; its value
		// is not checked, so an empty name still counts.
		SharedPreferences sp = getSharedPreferences("h", Activity.MODE_PRIVATE);
		user_name = sp.getString("user_name", null);// 读取文件中用户名
		if (user_name != null) {
			btn_login.setVisibility(View.INVISIBLE);
			tv_user.setVisibility(View.VISIBLE);
			tv_user.setText("欢迎您  " + user_name);
			return true;
		} else {
			btn_login.setVisibility(View.VISIBLE);
			tv_user.setVisibility(View.INVISIBLE);
			return false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		System.out.println("--------------->我被点击了");
		// Back closes the exit popup when it is showing and otherwise opens a new one. Every key,
		// back included, returns false without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (p != null) {
				if (p.isShowing()) {
					p.dismiss();
				} else {
					prompt();
				}
			} else {
				prompt();
			}
		}
		return false;
	}

	/**
	 * Each call builds a new exit popup and replaces p. Cancel only dismisses it, while confirm
	 * dismisses it and then calls the application singleton's exit.
	 */
	public void prompt() {
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.enter);
		View popLayout = LayoutInflater.from(this).inflate(R.layout.sfc_exit,
				null);
		popLayout.setAnimation(animation);
		p = new PopupWindow(popLayout, LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		p.setBackgroundDrawable(new BitmapDrawable());
		p.showAtLocation((View) findViewById(R.id.line), Gravity.CENTER, 0, 0);
		p.setFocusable(true);
		Button confirm = (Button) popLayout.findViewById(R.id.confirm);
		Button cancel = (Button) popLayout.findViewById(R.id.cancel);
		cancel.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				p.dismiss();
			}
		});
		confirm.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				p.dismiss();
				MyApplication.getInstance().exit();
			}
		});
	}
}
