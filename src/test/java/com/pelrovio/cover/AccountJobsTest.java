/*
 * Robolectric tests that drive the account screens through their real views against the backend
 * that TestSupport.portal prepares. They cover login, a wrong password, registration with region
 * pickers, the user pages and finance list, recharge, a stale token and network loss. Each test
 * clicks widgets by id and waits with TestSupport.waitFor for asynchronous replies. It then checks
 * text, toasts, started activities, preferences and the user database. offline and online are
 * paired in try/finally so no later test runs offline.
 */
package com.pelrovio.cover;

import static com.pelrovio.cover.TestSupport.header;
import static com.pelrovio.cover.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.pelrovio.adapter.DBAdapter;
import com.pelrovio.guide.SFCHome;
import com.pelrovio.login.SFCLogin;
import com.pelrovio.login.SFCRegister;
import com.pelrovio.myview.MyListView;
import com.pelrovio.sfc_user.content.UserRecharge;
import com.pelrovio.tab.ClientActivity;
import com.pelrovio.tab.content.UserActivity;
import com.pelrovio.tool.MyConfig;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.portal();
		// Seeds the display preferences with a content height of 400 and a width of 320 before
		// every test; commit writes them before any screen starts.
		app().getSharedPreferences("display", 0).edit().putInt("contentHeight", 400).putInt("width", 320).commit();
	}

	@Test
	public void loginFromHomeStoresOneRowPerUserAndOpensClientArea() throws Exception {
		SFCHome home = TestSupport.launch(SFCHome.class, null);
		home.findViewById(R.id.btn_login).performClick();
		SFCLogin login = TestSupport.follow(home, SFCLogin.class);
		((EditText) login.findViewById(R.id.et1)).setText("demo001");
		((EditText) login.findViewById(R.id.et2)).setText("demo123");
		login.findViewById(R.id.btn_login).performClick();
		// The login screen finishes once the server accepts the login, so this waits for the
		// reply.
		TestSupport.waitFor(login::isFinishing);
		assertTrue(TestSupport.currentTab(TestSupport.follow(login, ClientActivity.class)) instanceof UserActivity);
		assertEquals("demo001", app().getSharedPreferences("h", 0).getString("user_name", null));
		String first = UserActivity.user_token;
		// A second login must bring a new token, and table_user must still hold one row for the
		// name carrying the newest token and key. So a repeat login updates its row instead of
		// adding one.
		UserActivity user = (UserActivity) TestSupport.currentTab(TestSupport.login("demo001", "demo123"));
		waitLoaded(user);
		assertFalse(first.equals(UserActivity.user_token));
		DBAdapter h = new DBAdapter(app(), "user.db", null, 1);
		Cursor c = h.getReadableDatabase().query("table_user", new String[] { "user_token", "user_key" }, "user_name=?", new String[] { "demo001" }, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(UserActivity.user_token, c.getString(0));
		assertEquals(UserActivity.user_key, c.getString(1));
		c.close();
		h.close();
	}

	@Test
	public void wrongPasswordShowsServerReasonAndStaysOnLogin() {
		SFCLogin login = TestSupport.launch(SFCLogin.class, null);
		((EditText) login.findViewById(R.id.et1)).setText("demo001");
		// An empty password is refused locally before any request. A wrong one gets the server's
		// reason, and neither case starts an activity or stores a user name.
		login.findViewById(R.id.btn_login).performClick();
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.et2)).setText("wrong1");
		login.findViewById(R.id.btn_login).performClick();
		TestSupport.waitFor(() -> "登陆失败,用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(app().getSharedPreferences("h", 0).getString("user_name", null));
	}

	@Test
	public void registerPicksRegionsThenLogsInToClientArea() {
		// The modulo keeps at most eight digits, so a clock of 1700000012345 ms gives acct12345
		// and each run registers a fresh name.
		String name = "acct" + System.currentTimeMillis() % 100000000;
		SFCRegister reg = openRegister();
		fill(reg, name, 18);
		// The province at index 18 fills in its default district. Then the town picker's item 1
		// changes the district, and the district picker's item 1 must leave the town as chosen.
		TestSupport.waitFor(() -> "福田区".equals(text(reg, R.id.tv_district)));
		reg.findViewById(R.id.line_town_click).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TestSupport.waitFor(() -> "天河区".equals(text(reg, R.id.tv_district)));
		reg.findViewById(R.id.line_dis_click).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("广州市", text(reg, R.id.tv_town));
		reg.findViewById(R.id.tv_load_service).performClick();
		// Confirming the terms popup ticks the agreement box that registration requires.
		TestSupport.popup().getContentView().findViewById(R.id.btn_confirm).performClick();
		assertTrue(((CheckBox) reg.findViewById(R.id.check_sfc)).isChecked());
		reg.findViewById(R.id.btn_register).performClick();
		TestSupport.waitFor(reg::isFinishing);
		UserActivity user = (UserActivity) TestSupport.currentTab(TestSupport.follow(reg, ClientActivity.class));
		assertEquals(name, app().getSharedPreferences("h", 0).getString("user_name", null));
		waitLoaded(user);
		// The new account's pages show the entered name, the street placed after the chosen town
		// and district, and the phone set in fill.
		assertEquals(name, text(page(user, 1), R.id.tv3));
		assertEquals("广州市越秀区示例路8号", text(page(user, 2), R.id.tv5));
		assertEquals("13900000000", text(page(user, 2), R.id.tv3));
	}

	@Test
	public void registerRefusesShortNameAndTakenName() {
		SFCRegister reg = openRegister();
		fill(reg, "abc", 1);
		reg.findViewById(R.id.btn_register).performClick();
		// A three-letter name fails the length check and the field is emptied. A taken name first
		// meets the unticked terms check, and only once ticked reaches the server, which refuses
		// it and leaves the form open.
		assertEquals("用户名长度输入有误", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(reg, R.id.et1));
		((EditText) reg.findViewById(R.id.et1)).setText("demo001");
		reg.findViewById(R.id.btn_register).performClick();
		assertEquals("请阅读云帆服务条款", ShadowToast.getTextOfLatestToast());
		((CheckBox) reg.findViewById(R.id.check_sfc)).setChecked(true);
		reg.findViewById(R.id.btn_register).performClick();
		TestSupport.waitFor(() -> "注册失败,用户名已存在".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(reg.isFinishing());
	}

	@Test
	public void userPagesShowRecordAndFinanceListPagesWithPopup() throws Exception {
		UserActivity user = (UserActivity) TestSupport.currentTab(TestSupport.login("demo001", "demo123"));
		waitLoaded(user);
		View account = page(user, 1), info = page(user, 2), service = page(user, 3);
		assertEquals("月结客户", text(account, R.id.tv1));
		assertEquals("张三", text(account, R.id.tv2));
		assertEquals("demo001", text(account, R.id.tv3));
		assertEquals("19", text(account, R.id.tv4));
		assertEquals("1642.70", text(account, R.id.tv8));
		assertEquals("深圳示例贸易有限公司", text(info, R.id.tv1));
		assertEquals("王经理", text(service, R.id.tv1));
		assertEquals("暂无", text(service, R.id.tv5));
		service.findViewById(R.id.tv_a1).performClick();
		// A contact with a number starts a dial intent; one without a number shows a toast
		// instead.
		Intent dial = shadowOf(user).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0755-87654321", dial.getData().toString());
		service.findViewById(R.id.tv_a4).performClick();
		assertEquals("没有此号码,请核对后再拨", ShadowToast.getTextOfLatestToast());

		// The fourth title switches to the finance list, whose first page holds 12 rows.
		user.findViewById(R.id.tv_title4).performClick();
		MyListView list = page(user, 4).findViewById(R.id.myList);
		TestSupport.waitFor(() -> rows(list) == 12);
		assertEquals(View.VISIBLE, list.getVisibility());
		// For the position after the data rows the adapter returns the footer view itself, so this
		// is the list's live load-more button.
		Button more = (Button) list.getAdapter().getView(list.getCount() - 1, null, list);
		more.performClick();
		// The worker finishes before the layout pass, so the rows must reach the list through that
		// pass alone.
		TestSupport.workersDone();
		// a layout pass that moves the list without measuring it, as a page swipe does
		list.layout(0, 10, 480, 410);
		// The second page adds 2 rows (12 + 2 = 14). The next load finds nothing and disables and
		// relabels the button, and a pull reloads the first 12 rows and enables it again.
		TestSupport.waitFor(() -> rows(list) == 14);
		more.performClick();
		TestSupport.waitFor(() -> "没有更多信息".equals(more.getText().toString()));
		assertEquals("暂无更多财务信息", ShadowToast.getTextOfLatestToast());
		assertFalse(more.isClickable());
		TestSupport.pull(list);
		TestSupport.waitFor(() -> rows(list) == 12 && more.isClickable());

		// An item click opens a popup with that record's fields, and its close button dismisses
		// it.
		list.performItemClick(null, 2, 0);
		PopupWindow p = TestSupport.popup();
		View v = p.getContentView();
		assertEquals("客户ID : demo001", text(v, R.id.tv_icon));
		assertEquals("扣款", text(v, R.id.tv1));
		assertEquals("35.60", text(v, R.id.tv2));
		assertEquals("1142.70", text(v, R.id.tv3));
		assertEquals("2013-05-19 10:01:00", text(v, R.id.tv4));
		assertEquals("运费扣款 SP1305000101", text(v, R.id.tv5));
		v.findViewById(R.id.btn_close).performClick();
		assertFalse(p.isShowing());
	}

	@Test
	public void rechargeRefusesEmptyAndZeroThenShowsDepositOrder() throws Exception {
		UserActivity user = (UserActivity) TestSupport.currentTab(TestSupport.login("demo001", "demo123"));
		waitLoaded(user);
		page(user, 1).findViewById(R.id.btn_recharge).performClick();
		UserRecharge r = TestSupport.follow(user, UserRecharge.class);
		r.findViewById(R.id.btn_submit).performClick();
		assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());
		((EditText) r.findViewById(R.id.et1)).setText("0");
		r.findViewById(R.id.btn_submit).performClick();
		// Zero passes the local empty check and is refused by the server, whose reason follows
		// '提交失败,'.
		TestSupport.waitFor(() -> "提交失败,充值金额必须大于0".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) r.findViewById(R.id.et1)).setText("100");
		r.findViewById(R.id.btn_submit).performClick();
		TestSupport.waitFor(() -> !text(r, R.id.tv1).isEmpty());
		// The message argument prints the actual text if it is not DP plus 12 digits.
		assertTrue(text(r, R.id.tv1), text(r, R.id.tv1).matches("充值订单号: DP\\d{12}"));
	}

	@Test
	public void staleTokenAsksToLogInAgain() throws Exception {
		TestSupport.login("demo001", "demo123");
		// A second login straight against MyConfig.LOAD makes the server issue a new token, so the
		// one the app holds goes stale.
		HttpURLConnection c = (HttpURLConnection) new URL(MyConfig.LOAD).openConnection();
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) {
			os.write("<xml><userCode>demo001</userCode><password>demo123</password></xml>".getBytes(StandardCharsets.UTF_8));
		}
		c.getInputStream().readAllBytes();
		SFCHome home = TestSupport.launch(SFCHome.class, null);
		// Entering the client area this way reuses the stored session, so the first request meets
		// the stale token. It shows the expiry dialog and leaves the finance page on its nothing
		// line.
		home.findViewById(R.id.img_top6).performClick();
		UserActivity user = (UserActivity) TestSupport.currentTab(TestSupport.follow(home, ClientActivity.class));
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("尊敬的客户您的身份验证已过期,请重新登陆,谢谢", shadowOf(d).getMessage().toString());
		TestSupport.waitFor(() -> page(user, 4).findViewById(R.id.line_nothing).getVisibility() == View.VISIBLE);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> !d.isShowing());
		TestSupport.follow(user, SFCLogin.class);
	}

	@Test
	public void userPagesEndTheirLoadingOnFailureOrExpiry() throws Exception {
		ClientActivity client = TestSupport.login("demo001", "demo123");
		MyListView list = page((UserActivity) TestSupport.currentTab(client), 4).findViewById(R.id.myList);
		TestSupport.waitFor(() -> rows(list) == 12);
		Button more = (Button) list.getAdapter().getView(list.getCount() - 1, null, list);
		UserActivity user;
		ShadowToast.reset();
		try {
			// While offline, load-more and pull must each show one timeout toast and return a
			// clickable button and the reset header, so neither stays stuck loading.
			TestSupport.offline();
			more.performClick();
			TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 1 && more.isClickable());
			assertEquals("网络连接超时", ShadowToast.getTextOfLatestToast());
			TestSupport.pull(list);
			TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 2);
			assertEquals("下拉刷新", header(list));
			((AdapterView<?>) client.findViewById(R.id.myGrid)).performItemClick(null, 0, 0);
			// Re-tapping grid position 0 restarts UserActivity while still offline, so its pages
			// hold nothing.
			user = (UserActivity) TestSupport.currentTab(client);
			waitLoaded(user);
			// nothing loaded: a contact entry does nothing
			page(user, 3).findViewById(R.id.tv_a1).performClick();
			assertNull(shadowOf(user).getNextStartedActivity());
		} finally {
			TestSupport.online();
		}
		// Back online, the restarted pages load 12 rows again. After loginElsewhere the token is
		// stale, so a pull shows the no-more toast and resets its header.
		MyListView again = page(user, 4).findViewById(R.id.myList);
		assertEquals(View.VISIBLE, again.getVisibility());
		((Button) again.getAdapter().getView(again.getCount() - 1, null, again)).performClick();
		TestSupport.waitFor(() -> rows(again) == 12);
		loginElsewhere();
		TestSupport.pull(again);
		TestSupport.waitFor(() -> "暂无更多财务信息".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("下拉刷新", header(again));
	}

	@Test
	public void registerTellsAFailedRegionRequestAndHidesItsRow() throws Exception {
		SFCRegister reg = openRegister();
		fill(reg, "acct000001", 18);
		TestSupport.waitFor(() -> "福田区".equals(text(reg, R.id.tv_district)));
		try {
			TestSupport.offline();
			reg.findViewById(R.id.line_town_click).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			// A failed town request toasts and hides the district row but keeps the town row; a
			// failed province request then hides the town row as well.
			TestSupport.waitFor(() -> reg.findViewById(R.id.line_district).getVisibility() == View.GONE);
			assertEquals("网络连接超时", ShadowToast.getTextOfLatestToast());
			assertEquals(View.VISIBLE, reg.findViewById(R.id.line_town).getVisibility());
			reg.findViewById(R.id.line_pro_click).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			TestSupport.waitFor(() -> reg.findViewById(R.id.line_town).getVisibility() == View.GONE);
		} finally {
			TestSupport.online();
		}
	}

	// a login from another device: the app's token goes stale
	private static void loginElsewhere() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(MyConfig.LOAD).openConnection();
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) {
			os.write("<xml><userCode>demo001</userCode><password>demo123</password></xml>".getBytes(StandardCharsets.UTF_8));
		}
		c.getInputStream().readAllBytes();
	}

	private static SFCRegister openRegister() {
		SFCLogin login = TestSupport.launch(SFCLogin.class, null);
		login.findViewById(R.id.btn_register).performClick();
		return TestSupport.follow(login, SFCRegister.class);
	}

	// the form's fields, and the province at index picked in its dialog
	private static void fill(SFCRegister reg, String name, int province) {
		// Passwords match and the mail is built from the name, so only the name and province vary
		// between tests.
		String[] v = { name, "pw1234", "pw1234", "13900000000", name + "@example.com", "示例路8号" };
		int[] ids = { R.id.et1, R.id.et2, R.id.et3, R.id.et4, R.id.et5, R.id.et6 };
		for (int i = 0; i < ids.length; i++) {
			((EditText) reg.findViewById(ids[i])).setText(v[i]);
		}
		reg.findViewById(R.id.line_pro_click).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(province);
	}

	private static void waitLoaded(UserActivity user) {
		// The pages count as loaded once coverLine is GONE.
		TestSupport.waitFor(() -> user.findViewById(R.id.coverLine).getVisibility() == View.GONE);
	}

	private static View page(UserActivity user, int i) {
		android.support.v4.view.ViewPager pager = user.findViewById(R.id.vPager);
		// Pages are read from the adapter's mListViews by index rather than from the pager's
		// children, so pages off screen can be checked too.
		return ((UserActivity.MyPagerAdapter) pager.getAdapter()).mListViews.get(i);
	}

	private static int rows(MyListView list) {
		// Counts data rows only: 14 items with one header and one footer report 16, giving 14.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}
}
