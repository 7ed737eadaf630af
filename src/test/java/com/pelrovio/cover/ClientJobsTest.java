/*
 * Robolectric tests for the order, affairs and pickup tabs of the client area, run after a demo
 * login against the backend that TestSupport provides. They go from a tab's menu into list screens
 * and page them with the footer and pull refresh. They also open detail screens with their own
 * tabs. Loading must end with a toast and a reset header or footer when the network is off or a
 * list comes back empty. Several tests check that new rows reach the adapter only after the main
 * looper runs, not from the fetching worker. The helpers at the end switch tabs through an
 * ActivityGroup's myGrid, and they read rows, footers and clicks through the adapter with header
 * offsets applied.
 */
package com.pelrovio.cover;

import static com.pelrovio.cover.TestSupport.header;
import static com.pelrovio.cover.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelrovio.guide.content.SFCTrack;
import com.pelrovio.sfc_affairs.content.AffairsDetail;
import com.pelrovio.sfc_affairs.content.AffarisStatus;
import com.pelrovio.sfc_affairs.content.ClosedActivity;
import com.pelrovio.sfc_affairs.content.Detail4;
import com.pelrovio.sfc_affairs.content.Detail4Other;
import com.pelrovio.sfc_affairs.content.Detail5;
import com.pelrovio.sfc_affairs.content.DraftActivity;
import com.pelrovio.sfc_affairs.content.OpenActivity;
import com.pelrovio.sfc_affairs.content.PlaceActivity;
import com.pelrovio.sfc_affairs.content.WaitClosedActivity;
import com.pelrovio.sfc_delivery.content.DeliveryDetail;
import com.pelrovio.sfc_delivery.content.DeliveryFasten;
import com.pelrovio.sfc_delivery.content.DeliveryOnce;
import com.pelrovio.sfc_order.content.OrderGroup;
import com.pelrovio.sfc_order.content.OrderGroupContainItem;
import com.pelrovio.sfc_order.content.OrderGroupSee;
import com.pelrovio.tab.ClientActivity;
import com.pelrovio.tab.content.AffairsActivity;
import com.pelrovio.tab.content.DeliveryActivity;
import com.pelrovio.tab.content.MoreActivity;
import com.pelrovio.tab.content.OrderActivity;
import com.pelrovio.tab.content.UserActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClientJobsTest {

	@Test
	public void ordersOfAStatusPageIntoTheFourTabsOfAnOrder() throws Exception {
		// Tab 1 is the orders menu; line2 opens the orders in status 已交寄, 14 in all.
		ClientActivity client = TestSupport.login("demo001", "demo123");
		Activity orders = tab(client, 1);
		assertTrue(orders instanceof OrderActivity);
		orders.findViewById(R.id.line2).performClick();
		OrderGroup group = TestSupport.follow(orders, OrderGroup.class);
		ListView list = group.findViewById(R.id.myList);
		TestSupport.waitFor(() -> rows(list) == 12);
		assertEquals("已交寄", text(group, R.id.tv_title));
		assertEquals("( 共14条 )", text(group, R.id.tv_count));
		// The footer fetches the next page. Once the worker is done, a tap makes the list lay out
		// and take the new rows, 12 + 2 = 14, the last at index 13.
		footer(list).performClick();
		TestSupport.workersDone();
		tap(list);
		TestSupport.waitFor(() -> rows(list) == 14);
		assertEquals("SP1305000114", text(row(list, 13), R.id.tv2));
		// The first order opens OrderGroupSee. Its tabs 0 to 3 each fill from their own request,
		// so each waits on one field before its other asserts.
		click(list, 0);
		OrderGroupSee see = TestSupport.follow(group, OrderGroupSee.class);
		Activity basics = TestSupport.currentTab(see);
		TestSupport.waitFor(() -> text(basics, R.id.tv1).equals("SP1305000101"));
		assertEquals("王小明", text(basics, R.id.tv2));
		assertEquals("United States Of America", text(basics, R.id.tv3));
		assertEquals("+1-217-555-0101", text(basics, R.id.tv5));
		Activity order = tab(see, 1);
		TestSupport.waitFor(() -> text(order, R.id.tv6).equals("RR123456785CN"));
		assertEquals("已交寄", text(order, R.id.tv2));
		assertEquals("35.60", text(order, R.id.tv7));
		Activity parcels = tab(see, 2);
		TestSupport.waitFor(() -> text(parcels, R.id.tv2).equals("包裹总数:2"));
		assertEquals("包裹类型:货物/产品", text(parcels, R.id.tv1));
		assertEquals("合计申报价值:15.50", text(parcels, R.id.tv3));
		assertEquals("数据线", text(row(parcels.findViewById(R.id.myList), 1), R.id.tv3));
		Activity extras = tab(see, 3);
		TestSupport.waitFor(() -> text(extras, R.id.tv5).equals("操作信息:  共( 3 )次"));
		assertEquals("是", text(extras, R.id.tv1));
		assertEquals("满意", text(extras, R.id.tv4));
		assertEquals("已交寄", text(row(extras.findViewById(R.id.myList), 2), R.id.tv3));
	}

	@Test
	public void shippedOrdersOfferViewAndTrack() throws Exception {
		Activity orders = tab(TestSupport.login("demo001", "demo123"), 1);
		// line4 opens a shipped list of only 2 orders, so the footer finds nothing, relabels
		// itself and adds no rows.
		orders.findViewById(R.id.line4).performClick();
		OrderGroupContainItem shipped = TestSupport.follow(orders, OrderGroupContainItem.class);
		ListView list = shipped.findViewById(R.id.myList);
		TestSupport.waitFor(() -> rows(list) == 2);
		assertEquals("( 共2条 )", text(shipped, R.id.tv_count));
		TextView more = (TextView) footer(list);
		more.performClick();
		TestSupport.waitFor(() -> more.getText().toString().equals("没有更多信息"));
		assertEquals(2, rows(list));
		click(list, 0);
		// Clicking a shipped row reveals its grid. Item 0 opens the order view titled with the
		// order code, and item 1 starts SFCTrack with the code as the H extra.
		GridView grid = row(list, 0).findViewById(R.id.myGrid);
		assertEquals(View.VISIBLE, grid.getVisibility());
		grid.performItemClick(null, 0, 0);
		OrderGroupSee see = TestSupport.follow(shipped, OrderGroupSee.class);
		assertEquals("订单号--->SP1305000201", text(see, R.id.tv_icon));
		grid.performItemClick(null, 1, 0);
		Intent track = shadowOf(shipped).getNextStartedActivity();
		assertEquals(SFCTrack.class.getName(), track.getComponent().getClassName());
		assertEquals("SP1305000201", track.getStringExtra("H"));
	}

	@Test
	public void affairsListsShowTheEventsOfClassAndStatus() throws Exception {
		Activity affairs = tab(TestSupport.login("demo001", "demo123"), 2);
		assertTrue(affairs instanceof AffairsActivity);
		// A category opens AffarisStatus, where the tab index picks the screen class: 0
		// DraftActivity, 1 OpenActivity, 2 WaitClosedActivity, 3 ClosedActivity and 4
		// PlaceActivity, as firstTitle asserts.
		AffarisStatus problems = status(affairs, R.id.tv1);
		assertEquals("问题件", text(problems, R.id.tv_title));
		assertEquals("草稿: 申报价值修改", firstTitle(problems, 0, DraftActivity.class));
		assertEquals("包裹地址不详", firstTitle(problems, 1, OpenActivity.class));
		// After firstTitle the current tab is the open list; its footer adds the thirteenth row.
		ListView open = TestSupport.currentTab(problems).findViewById(R.id.myList);
		assertEquals(12, rows(open));
		footer(open).performClick();
		TestSupport.waitFor(() -> rows(open) == 13);
		assertEquals("特殊订单 已关闭", firstTitle(status(affairs, R.id.tv2), 3, ClosedActivity.class));
		assertEquals("关闭仓储 英国仓", firstTitle(status(affairs, R.id.tv5), 2, WaitClosedActivity.class));
		assertEquals("其他 归档事件", firstTitle(status(affairs, R.id.tv6), 4, PlaceActivity.class));
	}

	@Test
	public void eventTabsShowContentRepliesLogAndTakeAReply() throws Exception {
		Activity affairs = tab(TestSupport.login("demo001", "demo123"), 2);
		// The first open problem event opens AffairsDetail: tab 0 shows content and attachments,
		// tab 1 replies and tab 2 the log.
		AffairsDetail event = event(affairs, R.id.tv1, 1);
		assertEquals("包裹地址不详", text(event, R.id.tv_icon));
		Activity content = TestSupport.currentTab(event);
		TestSupport.waitFor(() -> text(content, R.id.tv6).equals("2013-05-19 09:00:00"));
		assertEquals("地址问题", text(content, R.id.tv1));
		assertEquals("问题件", text(content, R.id.tv2));
		assertEquals("打开", text(content, R.id.tv3));
		assertEquals("客服小王", text(content, R.id.tv4));
		ListAdapter attach = ((GridView) content.findViewById(R.id.grid_attach)).getAdapter();
		assertEquals("面单.jpg", text(attach.getView(0, null, null), R.id.textView1));
		Activity replies = tab(event, 1);
		ListView list = replies.findViewById(R.id.listView1);
		TestSupport.waitFor(() -> replies.findViewById(R.id.coverLine).getVisibility() != View.VISIBLE);
		int before = list.getCount();
		assertEquals("请提供完整门牌号", text(row(list, 0), R.id.tv3));
		// An empty reply is refused by toast and the popup stays open. A filled one is appended at
		// the old count under the logged-in user code.
		replies.findViewById(R.id.btn_reply).performClick();
		PopupWindow popup = TestSupport.popup();
		View p = popup.getContentView();
		p.findViewById(R.id.btn_add).performClick();
		assertEquals("回复内容不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(popup.isShowing());
		((EditText) p.findViewById(R.id.et_reply)).setText("门牌号 12 号已补充");
		p.findViewById(R.id.btn_add).performClick();
		TestSupport.waitFor(() -> list.getCount() == before + 1);
		assertEquals("门牌号 12 号已补充", text(row(list, before), R.id.tv3));
		assertEquals("demo001", text(row(list, before), R.id.tv1));
		Activity log = tab(event, 2);
		ListView logs = log.findViewById(R.id.listView1);
		TestSupport.waitFor(() -> logs.getCount() == 2);
		assertEquals("创建事件", text(row(logs, 0), R.id.tv3));
		// The second open event has no replies, so its nothing line shows until the first reply
		// arrives and hides it.
		Activity open = tab(status(affairs, R.id.tv1), 1);
		click(open.findViewById(R.id.myList), 1);
		Activity bare = tab(TestSupport.follow(open, AffairsDetail.class), 1);
		View nothing = bare.findViewById(R.id.line_nothing);
		TestSupport.waitFor(() -> bare.findViewById(R.id.coverLine).getVisibility() != View.VISIBLE);
		assertEquals(View.VISIBLE, nothing.getVisibility());
		bare.findViewById(R.id.btn_reply).performClick();
		((EditText) TestSupport.popup().getContentView().findViewById(R.id.et_reply)).setText("已确认重量");
		TestSupport.popup().getContentView().findViewById(R.id.btn_add).performClick();
		ListView only = bare.findViewById(R.id.listView1);
		TestSupport.waitFor(() -> only.getCount() == 1 && bare.findViewById(R.id.coverLine).getVisibility() != View.VISIBLE);
		assertEquals("已确认重量", text(row(only, 0), R.id.tv3));
		assertEquals(View.GONE, nothing.getVisibility());
	}

	@Test
	public void eventClassesAddProductAndStorageTabs() throws Exception {
		Activity affairs = tab(TestSupport.login("demo001", "demo123"), 2);
		// An event's tab 3 depends on its category: tv3 gives Detail4, tv4 gives Detail4Other and
		// tv5 gives Detail5.
		Activity off = tab(event(affairs, R.id.tv3, 1), 3);
		assertTrue(off instanceof Detail4);
		ListView offs = off.findViewById(R.id.myList);
		TestSupport.waitFor(() -> rows(offs) == 2);
		View first = row(offs, 0);
		assertEquals("蓝牙耳机 120 30 20", text(first, R.id.tv1) + " " + text(first, R.id.tv2) + " "
				+ text(first, R.id.tv3) + " " + text(first, R.id.tv4));
		Activity photo = tab(event(affairs, R.id.tv4, 1), 3);
		assertTrue(photo instanceof Detail4Other);
		TestSupport.waitFor(() -> text(photo, R.id.tv_time).equals("2013-05-17 14:00:00"));
		assertEquals("蓝牙耳机", text(row(photo.findViewById(R.id.myList), 0), R.id.tv1));
		Activity close = tab(event(affairs, R.id.tv5, 2), 3);
		assertTrue(close instanceof Detail5);
		TestSupport.waitFor(() -> text(close, R.id.tv1).equals("英国仓 UK-01"));
		assertEquals("120", text(close, R.id.tv2));
		assertEquals("14.80", text(close, R.id.tv3));
	}

	@Test
	public void eventTabsFillOnTheUiThreadAndEndLoadingOffline() throws Exception {
		Activity affairs = tab(TestSupport.login("demo001", "demo123"), 2);
		AffairsDetail event = event(affairs, R.id.tv1, 1), off = event(affairs, R.id.tv3, 1), photo = event(affairs, R.id.tv4, 1);
		AffairsDetail close = event(affairs, R.id.tv5, 2);
		// Each entry holds an event screen, the tab to open on it and the id of the list that tab
		// fills.
		for (Object[] t : new Object[][] {{event, 1, R.id.listView1}, {event, 2, R.id.listView1}, {event, 0, R.id.grid_attach},
				{off, 3, R.id.myList}, {photo, 3, R.id.myList}}) {
			((Activity) t[0]).<AdapterView<?>>findViewById(R.id.myGrid).performItemClick(null, (Integer) t[1], 0);
			TestSupport.workersDone();
			AbsListView list = TestSupport.currentTab((ActivityGroup) t[0]).findViewById((Integer) t[2]);
			// GridView has no header views, so for the attachments grid the expected count is
			// simply 0.
			int heads = list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0;
			// After the worker finishes but before the looper runs, the adapter holds only
			// headers, so rows are not added from the worker thread. Once idle and a layout pass
			// run, more children than headers must show.
			assertEquals(heads, list.getAdapter().getCount());
			TestSupport.idle();
			TestSupport.layout(list);
			assertTrue(list.getChildCount() > heads);
		}
		try {
			// Offline, every tab load and the reply send must end their loading with exactly one
			// timeout toast each.
			TestSupport.offline();
			Activity replies = loadFails(event, 1);
			replies.findViewById(R.id.btn_reply).performClick();
			((EditText) TestSupport.popup().getContentView().findViewById(R.id.et_reply)).setText("已补充");
			int toasts = ShadowToast.shownToastCount();
			TestSupport.popup().getContentView().findViewById(R.id.btn_add).performClick();
			TestSupport.waitFor(() -> replies.findViewById(R.id.coverLine).getVisibility() != View.VISIBLE);
			assertEquals(toasts + 1, ShadowToast.shownToastCount());
			loadFails(off, 0);
			loadFails(off, 3);
			loadFails(photo, 2);
			loadFails(photo, 3);
			loadFails(close, 3);
		} finally {
			TestSupport.online();
		}
	}

	private static Activity loadFails(ActivityGroup event, int i) {
		// Counting toasts first makes each failed load show exactly one new timeout toast.
		// coverLine leaving VISIBLE marks the end of loading.
		int toasts = ShadowToast.shownToastCount();
		Activity a = tab(event, i);
		TestSupport.waitFor(() -> a.findViewById(R.id.coverLine).getVisibility() != View.VISIBLE);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("网络连接超时", ShadowToast.getTextOfLatestToast());
		return a;
	}

	@Test
	public void pickupListsPageAndOpenTheBill() throws Exception {
		ClientActivity client = TestSupport.login("demo001", "demo123");
		// Login opens on tab 0, UserActivity; tab 4 is MoreActivity and tab 3 the pickup menu.
		assertTrue(TestSupport.currentTab(client) instanceof UserActivity);
		assertTrue(tab(client, 4) instanceof MoreActivity);
		Activity delivery = tab(client, 3);
		assertTrue(delivery instanceof DeliveryActivity);
		delivery.findViewById(R.id.tv1).performClick();
		DeliveryOnce once = TestSupport.follow(delivery, DeliveryOnce.class);
		ListView list = once.findViewById(R.id.myList);
		// The one-time pickups number 13: 12 on the first page and one more from the footer at
		// index 12, whose bill is then checked.
		TestSupport.waitFor(() -> rows(list) == 12);
		assertEquals("共( 13 )条", text(once, R.id.tv_count));
		assertEquals("取货日期: 2013-05-01, 包裹数量: 2", text(row(list, 0), R.id.tv3));
		footer(list).performClick();
		TestSupport.workersDone();
		tap(list);
		TestSupport.waitFor(() -> rows(list) == 13);
		click(list, 12);
		assertBill(once, "PK13050013", "2013-05-13", "2");
		delivery.findViewById(R.id.tv2).performClick();
		// The fixed pickups hold 2 entries, dated by weekday rather than by calendar date.
		DeliveryFasten fasten = TestSupport.follow(delivery, DeliveryFasten.class);
		ListView fixed = fasten.findViewById(R.id.myList);
		TestSupport.waitFor(() -> rows(fixed) == 2);
		assertEquals("共( 2 )条", text(fasten, R.id.tv_count));
		assertEquals("取货日期: 每周四, 包裹数量: 6", text(row(fixed, 1), R.id.tv3));
		click(fixed, 1);
		assertBill(fasten, "PF13050002", "每周四", "6");
	}

	@Test
	public void emptyListsShowTheNothingLine() throws Exception {
		ClientActivity client = TestSupport.login("demo001", "demo123");
		Activity orders = tab(client, 1);
		orders.findViewById(R.id.line5).performClick();
		// line5 leads to an order status with no orders, so the nothing line shows, the list frame
		// is hidden and a toast says so. Tab 2 of the problem category does the same for events.
		OrderGroup deleted = TestSupport.follow(orders, OrderGroup.class);
		TestSupport.waitFor(() -> deleted.findViewById(R.id.line_nothing).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, deleted.findViewById(R.id.fram_all).getVisibility());
		assertEquals("暂无信息", ShadowToast.getTextOfLatestToast());
		Activity waiting = tab(status(tab(client, 2), R.id.tv1), 2);
		TestSupport.waitFor(() -> waiting.findViewById(R.id.line_nothing).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, waiting.findViewById(R.id.fram_all).getVisibility());
		assertEquals("没有事件信息", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void affairsListsEndTheirLoadingWhenOffline() throws Exception {
		Activity affairs = tab(TestSupport.login("demo001", "demo123"), 2);
		// Pairs with tab index i, picking a category with rows on that tab: problems for tabs 0
		// and 1, tv5 for 2, tv2 for 3 and tv6 for 4.
		int[] groups = { R.id.tv1, R.id.tv1, R.id.tv5, R.id.tv2, R.id.tv6 };
		try {
			for (int i = 0; i < 5; i++) {
				AffarisStatus status = status(affairs, groups[i]);
				ListView list = tab(status, i).findViewById(R.id.myList);
				TestSupport.waitFor(() -> rows(list) > 0);
				// The network goes off only after the first page loads. Pull and footer must then
				// both fail and restore the header text and the footer label and clickability.
				TestSupport.offline();
				TestSupport.pull(list);
				footer(list).performClick();
				TestSupport.waitFor(() -> footer(list).isClickable() && header(list).equals("下拉刷新"));
				assertEquals("点击加载更多...", ((TextView) footer(list)).getText().toString());
				assertEquals("网络连接超时", ShadowToast.getTextOfLatestToast());
				// The next tab, wrapping from 4 to 0, must still end its load.
				Activity next = tab(status, (i + 1) % 5);
				TestSupport.waitFor(() -> next.findViewById(R.id.coverLine).getVisibility() == View.GONE);
				TestSupport.online();
			}
			// A failed footer load must not advance paging: once back online, the same click
			// brings exactly the thirteenth row.
			ListView open = tab(status(affairs, R.id.tv1), 1).findViewById(R.id.myList);
			TestSupport.offline();
			footer(open).performClick();
			TestSupport.waitFor(() -> footer(open).isClickable());
			TestSupport.online();
			footer(open).performClick();
			TestSupport.waitFor(() -> rows(open) == 13);
		} finally {
			TestSupport.online();
		}
	}

	@Test
	public void affairsListsTakeNewRowsOnTheUiThread() throws Exception {
		Activity affairs = tab(TestSupport.login("demo001", "demo123"), 2);
		int[][] screens = { { R.id.tv1, 0 }, { R.id.tv5, 2 }, { R.id.tv2, 3 }, { R.id.tv6, 4 } };
		for (int[] s : screens) {
			AffarisStatus status = status(affairs, s[0]);
			// For tab 0 the screen first moves to tab 1, so the click below switches from another
			// tab.
			if (s[1] == 0) {
				tab(status, 1);
			}
			((AdapterView<?>) status.findViewById(R.id.myGrid)).performItemClick(null, s[1], 0);
			ListView list = TestSupport.currentTab(status).findViewById(R.id.myList);
			TestSupport.workersDone();
			// Right after the worker is done the adapter holds no row; rows appear only once the
			// looper delivers them.
			assertEquals(0, rows(list));
			TestSupport.waitFor(() -> rows(list) > 0);
		}
		ListView open = tab(status(affairs, R.id.tv1), 1).findViewById(R.id.myList);
		TestSupport.layout(open);
		footer(open).performClick();
		TestSupport.workersDone();
		open.layout(0, 0, 480, 300); // moved by its parent without a new measure, as when a sibling changes
		TestSupport.waitFor(() -> rows(open) == 13);
	}

	@Test
	public void pullingAnEmptyAffairsListEndsTheRefresh() throws Exception {
		Activity affairs = tab(TestSupport.login("demo001", "demo123"), 2);
		for (int i = 0; i < 5; i++) {
			// Index 3 uses tv3 and the others tv2, so each of the five tabs is pulled on an empty
			// list, and the header must still return to 下拉刷新.
			ListView list = tab(status(affairs, i == 3 ? R.id.tv3 : R.id.tv2), i).findViewById(R.id.myList);
			TestSupport.pull(list);
			TestSupport.idle();
			assertEquals("下拉刷新", header(list));
		}
	}

	@Test
	public void ordersAndPickupsEndTheirLoadingWhenTheNetworkFails() throws Exception {
		ClientActivity client = TestSupport.login("demo001", "demo123");
		Activity orders = tab(client, 1), delivery = tab(client, 3);
		orders.findViewById(R.id.line2).performClick();
		OrderGroup group = TestSupport.follow(orders, OrderGroup.class);
		delivery.findViewById(R.id.tv1).performClick();
		ListView list = group.findViewById(R.id.myList);
		ListView once = TestSupport.follow(delivery, DeliveryOnce.class).findViewById(R.id.myList);
		TestSupport.waitFor(() -> rows(list) == 12 && rows(once) == 12);
		try {
			TestSupport.offline();
			// Offline, a pull and both footers must end with their labels reset. The shipped list,
			// the fixed pickups and all four order-view tabs must still drop their loading cover.
			TestSupport.pull(list);
			TestSupport.waitFor(() -> header(list).equals("下拉刷新"));
			for (ListView l : new ListView[] { list, once }) {
				TextView more = (TextView) footer(l);
				more.performClick();
				TestSupport.waitFor(more::isClickable);
				assertEquals("点击加载更多...", more.getText().toString());
			}
			assertEquals("网络连接超时", ShadowToast.getTextOfLatestToast());
			orders.findViewById(R.id.line4).performClick();
			loaded(TestSupport.follow(orders, OrderGroupContainItem.class));
			delivery.findViewById(R.id.tv2).performClick();
			loaded(TestSupport.follow(delivery, DeliveryFasten.class));
			click(list, 0);
			OrderGroupSee see = TestSupport.follow(group, OrderGroupSee.class);
			loaded(TestSupport.currentTab(see));
			for (int i = 1; i < 4; i++) {
				loaded(tab(see, i));
			}
		} finally {
			TestSupport.online();
		}
		// Back online, the same footers load the pages that failed: 14 orders and 13 pickups.
		footer(list).performClick();
		footer(once).performClick();
		TestSupport.waitFor(() -> rows(list) == 14 && rows(once) == 13);
	}

	@Test
	public void listsFillOnTheUiThreadAndEndARefreshThatFindsNothing() throws Exception {
		// test003 has more than 12 shipped orders and fixed pickups, so both lists page from 12 to
		// 13.
		ClientActivity many = TestSupport.login("test003", "test789");
		tab(many, 1).findViewById(R.id.line4).performClick();
		OrderGroupContainItem shipped = TestSupport.follow(TestSupport.currentTab(many), OrderGroupContainItem.class);
		tab(many, 3).findViewById(R.id.tv2).performClick();
		DeliveryFasten fasten = TestSupport.follow(TestSupport.currentTab(many), DeliveryFasten.class);
		for (ListView l : new ListView[] { shipped.findViewById(R.id.myList), fasten.findViewById(R.id.myList) }) {
			TestSupport.waitFor(() -> rows(l) == 12);
			footer(l).performClick();
			TestSupport.workersDone();
			tap(l);
			TestSupport.waitFor(() -> rows(l) == 13);
		}
		ClientActivity client = TestSupport.login("demo001", "demo123");
		tab(client, 3).findViewById(R.id.tv1).performClick();
		ListView once = TestSupport.follow(TestSupport.currentTab(client), DeliveryOnce.class).findViewById(R.id.myList);
		tab(client, 1).findViewById(R.id.line6).performClick();
		ListView pending = TestSupport.follow(TestSupport.currentTab(client), OrderGroup.class).findViewById(R.id.myList);
		TestSupport.waitFor(() -> rows(once) == 12 && rows(pending) == 1);
		// Logging in as test002 switches the session, so refreshing all four lists finds nothing.
		// Each must still end its refresh, and the shipped and fixed lists show their nothing
		// lines.
		TestSupport.login("test002", "test456");
		ListView[] lists = { shipped.findViewById(R.id.myList), fasten.findViewById(R.id.myList), once, pending };
		for (ListView l : lists) {
			TestSupport.pull(l);
		}
		TestSupport.waitFor(() -> Arrays.stream(lists).allMatch(l -> header(l).equals("下拉刷新")));
		assertEquals(View.VISIBLE, shipped.findViewById(R.id.line_nothing).getVisibility());
		assertEquals(View.VISIBLE, fasten.findViewById(R.id.line_nothing).getVisibility());
	}

	private static void loaded(Activity a) {
		TestSupport.waitFor(() -> a.findViewById(R.id.coverLine).getVisibility() != View.VISIBLE);
	}

	/** A tap on the first row, as while a page loads: the list lays out its rows at once. */
	private static void tap(ListView list) {
		// The list must already be laid out, or there is no first row view. x and y aim at the
		// row's centre: a 480 x 80 row at top 40 gives (240, 80).
		View first = list.getChildAt(list.getHeaderViewsCount());
		long t = SystemClock.uptimeMillis();
		float x = first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static void assertBill(Activity list, String code, String date, String number) {
		DeliveryDetail bill = TestSupport.follow(list, DeliveryDetail.class);
		TestSupport.waitFor(() -> text(bill, R.id.tv1).equals(code));
		assertEquals(date, text(bill, R.id.tv2));
		assertEquals(number, text(bill, R.id.tv3));
	}

	/**
	 * Clicks a category row on the affairs menu and returns the AffarisStatus it started.
	 */
	private static AffarisStatus status(Activity affairs, int row) {
		affairs.findViewById(row).performClick();
		return TestSupport.follow(affairs, AffarisStatus.class);
	}

	/**
	 * Also checks that a pull keeps the same first row, so a refresh reloads the first page rather
	 * than appending to it.
	 */
	private static String firstTitle(AffarisStatus status, int tab, Class<?> type) {
		Activity a = tab(status, tab);
		assertEquals(type, a.getClass());
		ListView list = a.findViewById(R.id.myList);
		TestSupport.waitFor(() -> rows(list) > 0);
		String title = text(row(list, 0), R.id.tv2);
		TestSupport.pull(list);
		TestSupport.idle();
		assertEquals(title, text(row(list, 0), R.id.tv2));
		return title;
	}

	/**
	 * Opens the first event listed on the given tab of a category.
	 */
	private static AffairsDetail event(Activity affairs, int row, int tab) {
		Activity a = tab(status(affairs, row), tab);
		ListView list = a.findViewById(R.id.myList);
		TestSupport.waitFor(() -> rows(list) > 0);
		click(list, 0);
		return TestSupport.follow(a, AffairsDetail.class);
	}

	private static Activity tab(ActivityGroup group, int i) {
		((AdapterView<?>) group.findViewById(R.id.myGrid)).performItemClick(null, i, 0);
		// idle lets the switch complete before the current tab is read.
		TestSupport.idle();
		return TestSupport.currentTab(group);
	}

	private static int rows(ListView list) {
		ListAdapter a = list.getAdapter();
		// With header or footer views the list wraps its adapter, so the wrapped count gives data
		// rows only.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter().getCount() : a.getCount();
	}

	private static View row(ListView list, int i) {
		// Data index i is shifted by the header count. A new row view is built because convertView
		// is null, while headers and footers come back as the live views.
		return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
	}

	private static View footer(ListView list) {
		// The position right after the data rows is the footer, returned as the live view, so
		// clicks on it reach the real button.
		return row(list, rows(list));
	}

	private static void click(ListView list, int i) {
		// The position passed includes headers, as a real tap would report it.
		list.performItemClick(row(list, i), i + list.getHeaderViewsCount(), 0);
	}
}
