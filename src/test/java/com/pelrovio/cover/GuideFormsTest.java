/*
 * Exercises the price-query and registration forms, the country picker with its side bar, the
 * dialog and popup helpers and the pull-to-refresh list under Robolectric. Screens are reached
 * through the home, open and next helpers of DeviceJobsTest. Results are read from what the
 * shadows record: the latest toast, alert dialog and popup window. Each validation test clicks the
 * submit button again after every change, so the order of the expected toasts mirrors the order in
 * which the screen checks its fields. The private helpers click, type, pick a dialog item and send
 * single touch events.
 */
package com.pelrovio.cover;

import static com.pelrovio.cover.DeviceJobsTest.home;
import static com.pelrovio.cover.DeviceJobsTest.next;
import static com.pelrovio.cover.DeviceJobsTest.open;
import static com.pelrovio.cover.TestSupport.popup;
import static com.pelrovio.cover.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrovio.dialog.DialogCommon;
import com.pelrovio.dialog.MyPopu;
import com.pelrovio.guide.content.SFCQuery;
import com.pelrovio.login.SFCLogin;
import com.pelrovio.login.SFCRegister;
import com.pelrovio.myview.MyListView;
import com.pelrovio.myview.MySideBar;
import com.pelrovio.save.CountryList;
import com.pelrovio.sfc_query.detail.Query;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GuideFormsTest {

	/**
	 * Returns the newest toast's text without resetting the toast first, so a click that shows no
	 * toast returns the previous message; each step therefore expects a message that differs from
	 * the one before.
	 */
	private static String click(View v) {
		v.performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	private static void set(View root, int id, String s) {
		((EditText) root.findViewById(id)).setText(s);
	}

	/**
	 * The opener must show an AlertDialog list; the item is clicked in the latest dialog, and the
	 * main looper is idled so work the click posts to the main thread has run before the caller
	 * reads the screen.
	 */
	private static void choose(View opener, int item) {
		opener.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touch(View v, int action, float y) {
		// The event is placed at x 5 and the given y, with a down time of 0 and the current uptime
		// as its event time; recycle returns it to the MotionEvent pool after dispatch.
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 5, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void queryInputStopsWithItsToasts() {
		SFCQuery q = open(home(null), R.id.img_top1, SFCQuery.class);
		View root = q.getWindow().getDecorView(), calc = q.findViewById(R.id.btn_calculate);
		assertEquals("请选择包裹投寄中心", click(calc));
		// Item index 2 of the cities dialog is the entry that later yields division_id "14".
		choose(q.findViewById(R.id.line_cities), 2);
		assertEquals("上海分公司", text(root, R.id.tv_city));
		assertEquals("请选择目的国家", click(calc));
		// Position 1 of lvcountry is the second row of the common list, asserted below to be the
		// United Kingdom.
		q.findViewById(R.id.line_countries).performClick();
		((ListView) popup().getContentView().findViewById(R.id.lvcountry)).performItemClick(null, 1, 0);
		assertEquals("United Kingdom ( 英国 )", text(root, R.id.tv_country));
		assertEquals("请输入包裹重量", click(calc));
		set(root, R.id.et1, "abc");
		assertEquals("包裹重量输入有误，请重新输入", click(calc));
		set(root, R.id.et1, "1.5");
		// With only the weight set, the still-empty length fails as bad input rather than as a
		// missing value.
		assertEquals("长度输入有误，请重新输入", click(calc));
		// Each row holds weight, length, width and height; the first has a zero width and the
		// second a negative weight, so both hit the greater-than-zero check.
		String[][] bad = { { "1.5", "10", "0", "5" }, { "-1", "10", "8", "5" } };
		for (String[] b : bad) {
			int[] ids = { R.id.et1, R.id.et2, R.id.et3, R.id.et4 };
			for (int i = 0; i < 4; i++) {
				set(root, ids[i], b[i]);
			}
			assertEquals("重量,长,宽,高都必须大于0,请重新输入", click(calc));
			// A null from next means the calculate click started no screen.
			assertNull(next(q));
		}
		set(root, R.id.et1, "1.5");
		calc.performClick();
		assertEquals(Query.class.getName(), next(q).getComponent().getClassName());
		assertEquals("14", SFCQuery.division_id);
		assertEquals("United Kingdom", SFCQuery.en_country);
		// The weight is stored with two decimals ("1.5" becomes "1.50"), while the title keeps the
		// weight as typed.
		assertEquals("1.50", SFCQuery.weight);
		assertEquals("价格查询>>>国家:英国 ,重量:1.5KG", SFCQuery.tv_title);
	}

	@Test
	public void countryPickerListsCommonThenAllAndSideBarJumps() {
		SFCQuery q = open(home(null), R.id.img_top1, SFCQuery.class);
		q.findViewById(R.id.line_countries).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View v = popup().getContentView();
		ListView lv = v.findViewById(R.id.lvcountry);
		// Nine common countries head the list, followed by every entry of CountryList.countryList.
		assertEquals(9 + CountryList.countryList.size(), lv.getAdapter().getCount());
		// Position 0 starts the common section and position 9 starts the full list; both show a
		// section header in tv0.
		View first = lv.getAdapter().getView(0, null, lv), all = lv.getAdapter().getView(9, null, lv);
		assertEquals("常用列表", text(first, R.id.tv0));
		assertEquals("United States Of America ( 美国 )", text(first, R.id.tv1));
		assertEquals("A", text(all, R.id.tv0));
		assertEquals("Afghanistan ( 阿富汗 )", text(all, R.id.tv1));
		// The row right after a section start hides its header.
		assertEquals(View.GONE, lv.getAdapter().getView(10, null, lv).findViewById(R.id.tv0).getVisibility());
		MySideBar bar = v.findViewById(R.id.sideBar);
		TextView letter = v.findViewById(R.id.tv00);
		// The touch positions below are fractions of the bar's height, so the bar must already be
		// laid out.
		assertTrue(bar.getHeight() > 0);
		// A y of 3.5/27 of the height falls in the middle of slot index 3 of 27 equal slots, which
		// the bar reports as "C".
		touch(bar, MotionEvent.ACTION_DOWN, bar.getHeight() * 3.5f / 27);
		assertEquals("C", letter.getText().toString());
		assertEquals(View.VISIBLE, letter.getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		// Cambodia is entry 12 of countryList, so its list position is 9 + 12 = 21, and touching
		// "C" scrolls it to the top.
		int cambodia = 9 + 12;
		assertEquals("Cambodia", CountryList.countryList.get(12).enName);
		assertEquals(cambodia, lv.getFirstVisiblePosition());
		// Slot index 24 of 27 shows "X", but the list stays at Cambodia.
		touch(bar, MotionEvent.ACTION_MOVE, bar.getHeight() * 24.5f / 27);
		assertEquals("X", letter.getText().toString());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(cambodia, lv.getFirstVisiblePosition());
		touch(bar, MotionEvent.ACTION_UP, 0);
		assertEquals(View.INVISIBLE, letter.getVisibility());
		// Clicking a row of the full list closes the popup and sets both the shown country and
		// SFCQuery.en_country.
		lv.performItemClick(null, cambodia, 0);
		assertFalse(popup().isShowing());
		assertEquals("Cambodia ( 柬埔寨 )", text(q.getWindow().getDecorView(), R.id.tv_country));
		assertEquals("Cambodia", SFCQuery.en_country);
	}

	@Test
	public void registerFormStopsWithItsToastsAndTermsTickTheBox() {
		SFCRegister r = open(open(home(null), R.id.btn_login, SFCLogin.class), R.id.btn_register, SFCRegister.class);
		View root = r.getWindow().getDecorView(), reg = r.findViewById(R.id.btn_register);
		int[] ids = { R.id.et1, R.id.et2, R.id.et3, R.id.et4, R.id.et5, R.id.et6 };
		String[] values = { "alice01", "secret1", "secret1", "13800000000", "a@mail.example", "示例路1号" };
		String[] empty = { "请输入用户名", "请输入密码", "请确认密码", "请输入电话号码", "请输入电子邮件", "请输入街道地址" };
		// Each round clicks while the next field is still empty, expects that field's message, and
		// then fills it in.
		for (int i = 0; i < ids.length; i++) {
			assertEquals(empty[i], click(reg));
			set(root, ids[i], values[i]);
		}
		// "alice" has 5 characters and the second name has 21; both fail the length check, and the
		// field is cleared.
		for (String name : new String[] { "alice", "alice0123456789012345" }) {
			set(root, R.id.et1, name);
			assertEquals("用户名长度输入有误", click(reg));
			assertEquals("", text(root, R.id.et1));
		}
		set(root, R.id.et1, "alice01");
		set(root, R.id.et3, "secret2");
		assertEquals("两次密码输入不一致,请检查", click(reg));
		set(root, R.id.et3, "secret1");
		// With every text field valid, the province is checked next.
		assertEquals("请选择区域", click(reg));
		choose(r.findViewById(R.id.line_pro_click), 0);
		assertEquals("北京", text(root, R.id.tv_province));
		// The terms check box starts unticked; confirming the terms popup closes it and ticks the
		// box.
		assertEquals("请阅读云帆服务条款", click(reg));
		r.findViewById(R.id.tv_load_service).performClick();
		popup().getContentView().findViewById(R.id.btn_confirm).performClick();
		assertFalse(popup().isShowing());
		assertTrue(((CheckBox) r.findViewById(R.id.check_sfc)).isChecked());
	}

	@Test
	public void dialogHelpersShowConfirmAndCancel() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		boolean[] confirmed = { false };
		DialogCommon d = new DialogCommon(a, R.drawable.info, "提示", "确定删除?", v -> confirmed[0] = true);
		d.show();
		assertEquals("提示", text(d.getWindow().getDecorView(), R.id.dialog_title));
		assertEquals("确定删除?", text(d.getWindow().getDecorView(), R.id.dialog_msg));
		ImageView img = d.findViewById(R.id.dialog_img);
		assertEquals(R.drawable.info, shadowOf(img.getDrawable()).getCreatedFromResId());
		d.findViewById(R.id.btn_confirm).performClick();
		// The confirm listener runs but leaves the dialog showing; only cancel dismisses it.
		assertTrue(confirmed[0] && d.isShowing());
		d.findViewById(R.id.btn_cancel).performClick();
		assertFalse(d.isShowing());
		View anchor = new View(a);
		a.setContentView(anchor);
		// MyPopu shows at construction, anchored on a view that has been set as content, with the
		// given width of 200; getV is the inflated layout.
		MyPopu p = new MyPopu(a, anchor, R.layout.sfc_exit, R.anim.enter, 200, 300);
		assertTrue(p.getP().isShowing());
		assertFalse(p.getP().isAboveAnchor());
		assertEquals(200, p.getP().getWidth());
		assertTrue(p.getV().findViewById(R.id.confirm) != null);
	}

	@Test
	public void listViewHeaderOffsetAndPullToRefresh() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		MyListView lv = new MyListView(a, null);
		lv.setAdapter(new ArrayAdapter<String>(a, android.R.layout.simple_list_item_1, new String[] { "r0", "r1" }));
		a.setContentView(lv);
		shadowOf(Looper.getMainLooper()).idle();
		// MyListView puts a header row at position 0, so the adapter's first item "r0" sits at
		// position 1 and the header is not enabled.
		assertEquals("r0", lv.getItemAtPosition(1));
		assertFalse(lv.getAdapter().isEnabled(0));
		int[] refreshed = { 0 };
		lv.setonRefreshListener(() -> refreshed[0]++);
		// h is 50 dp in pixels. A drag of h does not refresh, while a drag of 3h does, so exactly
		// one refresh is counted.
		float h = 50 * a.getResources().getDisplayMetrics().density;
		TextView header = (TextView) lv.getChildAt(0);
		for (float pull : new float[] { h, 3 * h }) {
			touch(lv, MotionEvent.ACTION_DOWN, 10);
			touch(lv, MotionEvent.ACTION_MOVE, 10 + pull);
			touch(lv, MotionEvent.ACTION_UP, 10 + pull);
		}
		assertEquals(1, refreshed[0]);
		// The header keeps its refreshing text until onRefreshComplete resets it to the pull text.
		assertEquals("正在刷新...", header.getText().toString());
		lv.onRefreshComplete();
		assertEquals("下拉刷新", header.getText().toString());
	}
}
