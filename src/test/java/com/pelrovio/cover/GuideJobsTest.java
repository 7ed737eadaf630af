/*
 * Drives the screens that talk to the portal replacement end to end: tracking, price queries, the
 * news pages and both update checks. Screens are reached by launching SFCHome, clicking a tile and
 * starting the recorded intent through TestSupport.follow. The app loads on worker threads, so
 * every check goes through TestSupport.waitFor until the screen shows its result. failOffline
 * points the proxy at a closed port for a single step and always restores it, so each failure path
 * must show the timeout toast and end its loading state. The expected values are those the tests
 * assume the server returns.
 */
package com.pelrovio.cover;

import static com.pelrovio.cover.TestSupport.popup;
import static com.pelrovio.cover.TestSupport.header;
import static com.pelrovio.cover.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrovio.guide.SFCHome;
import com.pelrovio.guide.content.SFCNews;
import com.pelrovio.guide.content.SFCQuery;
import com.pelrovio.guide.content.SFCTrack;
import com.pelrovio.sfc_news.content.NewsDetail;
import com.pelrovio.sfc_query.detail.Query;
import com.pelrovio.sfc_query.detail.QueryDetailDetail;
import com.pelrovio.sfc_track.content.TrackDetail;
import com.pelrovio.tab.ClientActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class GuideJobsTest {
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		// portal starts the server only on its first call, so every setUp gets the same instance.
		server = TestSupport.portal();
	}

	@Test
	public void trackListsEventsBaseInfoAndSavesTheNumber() {
		SFCTrack track = open(R.id.img_top2, SFCTrack.class);
		((EditText) track.findViewById(R.id.et1)).setText("RR123456785CN");
		track.findViewById(R.id.btn_track).performClick();
		// The detail screen is started only after the worker has answered, so the test waits for
		// the intent before following it.
		TrackDetail detail = followWhenStarted(track, TrackDetail.class);
		ListView events = detail.findViewById(R.id.myList);
		assertEquals(3, events.getAdapter().getCount());
		// Row 1 holds the time, the event and the place, in that order.
		assertEquals(List.of("2013-05-05 21:10", "离开国际互换局", "广州"), cells(events, 1));
		detail.findViewById(R.id.line_base_info).performClick();
		View info = popup().getContentView();
		assertEquals("SP1305000101", text(info, R.id.tv1));
		assertEquals("0.52", text(info, R.id.tv2));
		assertEquals("United States Of America", text(info, R.id.tv3));
		// A successful query saves its number in the track screen's history list.
		ListView history = track.findViewById(R.id.listView);
		assertEquals(1, history.getAdapter().getCount());
		// a history row queries its number again and is not saved twice
		history.performItemClick(null, 0, 0);
		followWhenStarted(track, TrackDetail.class);
		assertEquals(1, history.getAdapter().getCount());
		// A freshly launched SFCTrack still lists the number, so the history outlives the activity
		// that saved it.
		SFCTrack again = TestSupport.launch(SFCTrack.class, null);
		ListView saved = again.findViewById(R.id.listView);
		assertEquals(1, saved.getAdapter().getCount());
		assertEquals("RR123456785CN", text(saved.getAdapter().getView(0, null, saved), R.id.tv));
	}

	@Test
	public void unknownTrackingNumberShowsTheServerMessage() {
		SFCTrack track = TestSupport.launch(SFCTrack.class, null);
		((EditText) track.findViewById(R.id.et1)).setText("XX000000000CN");
		track.findViewById(R.id.btn_track).performClick();
		TestSupport.waitFor(() -> "没有此号的跟踪信息".equals(ShadowToast.getTextOfLatestToast()));
		// An unknown number shows the server's message, starts no screen and saves nothing to the
		// history.
		assertNull(shadowOf(track).getNextStartedActivity());
		assertEquals(0, ((ListView) track.findViewById(R.id.listView)).getAdapter().getCount());
	}

	@Test
	public void priceQueryListsFeesAndOpensARow() throws Exception {
		// The query uses 2 kg and a 10 cm cube; the volume weight of 10*10*10/5000 = 0.2 kg is
		// below 2, so the actual weight is charged.
		SFCQuery query = fillQuery("2", "10");
		Query result = TestSupport.follow(query, Query.class);
		assertEquals("价格查询>>>国家:美国 ,重量:2KG", text(result.getWindow().getDecorView(), R.id.tv_icon));
		ListView rows = rows(result);
		assertEquals(2, rows.getAdapter().getCount());
		// EMS 60+75*2 = 210, fuel 12% 25.2; DHL 90+98*2 = 286, fuel 18.5% 52.91 (shown whole)
		assertEquals(List.of("EMS国际快递", "5-8天", "235", " >> "), cells(rows, 0));
		assertEquals(List.of("DHL国际快递", "3-5天", "338", " >> "), cells(rows, 1));
		rows.performItemClick(null, 0, 0);
		QueryDetailDetail detail = TestSupport.follow(result, QueryDetailDetail.class);
		int[] ids = { R.id.tv1, R.id.tv2, R.id.tv3, R.id.tv4, R.id.tv5, R.id.tv6, R.id.tv7, R.id.tv8 };
		// The detail shows name, code, base fee 210, fuel 25 (25.2 shown whole), time, two flags
		// and a total of 235 (210 + 25.2, shown whole).
		String[] want = { "EMS国际快递", "EMS", "210", "25", "5-8天", "是", "是", "235" };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(want[i], text(detail.getWindow().getDecorView(), ids[i]));
		}
		// The one-element array lets the lambda hand the opened screen to the condition. Offline,
		// the result tab must still hide coverLine after the timeout toast.
		Query[] offline = new Query[1];
		failOffline(() -> offline[0] = TestSupport.follow(fillQuery("2", "10"), Query.class),
				() -> TestSupport.currentTab(offline[0]).findViewById(R.id.coverLine).getVisibility() == View.GONE);
	}

	@Test
	public void priceIsChargedOnVolumeWeightWhenLarger() {
		Query result = TestSupport.follow(fillQuery("2", "30"), Query.class);
		// 30*30*30/5000 = 5.4 kg, also for products whose is_weight is 否
		((GridView) result.findViewById(R.id.gridView)).performItemClick(null, 1, 1);
		ListView rows = rows(result);
		assertEquals(List.of("中国邮政挂号小包", "10-20天", "494", " >> "), cells(rows, 0));
		assertEquals(List.of("中国邮政平邮小包", "15-30天", "432", " >> "), cells(rows, 1));
	}

	@Test
	public void newsPagesRefreshesAndOpensDetails() {
		SFCNews news = open(R.id.img_top4, SFCNews.class);
		ListView list = newsList(news);
		TestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE);
		// The first page has 12 entries, and position 1, just below the header, holds the newest
		// entry, "13".
		assertEquals(12, entries(list));
		assertEquals("公司新闻 13", text(list.getAdapter().getView(1, null, list), R.id.news_title));
		scrollToEnd(list);
		// Scrolling to the end loads the next page, which here adds one entry.
		TestSupport.waitFor(() -> entries(list) == 13);
		assertEquals("公司新闻 1", text(list.getAdapter().getView(13, null, list), R.id.news_title));
		// A second scroll to the end finds no more news, shows the toast and makes the tvNoMore
		// footer visible.
		scrollToEnd(list);
		TestSupport.waitFor(() -> "没有更多新闻".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, list.findViewById(R.id.tvNoMore).getVisibility());
		list.setSelection(0);
		TestSupport.layout(list);
		// The pull needs the list at its top and laid out; the refresh reloads the first 12
		// entries and hides the footer again.
		TestSupport.pull(list);
		TestSupport.waitFor(() -> entries(list) == 12);
		assertEquals(View.GONE, list.findViewById(R.id.tvNoMore).getVisibility());
		list.performItemClick(null, 2, 2);
		NewsDetail detail = TestSupport.follow(news, NewsDetail.class);
		assertEquals("公司新闻 12", text(detail.getWindow().getDecorView(), R.id.tv1));
		assertEquals("新闻内容 12", text(detail.getWindow().getDecorView(), R.id.tv2));
		((GridView) news.findViewById(R.id.gridView)).performItemClick(null, 2, 2);
		ListView faq = newsList(news);
		TestSupport.waitFor(() -> entries(faq) == 3);
		faq.performItemClick(null, 2, 2);
		detail = TestSupport.follow(news, NewsDetail.class);
		assertEquals("运费如何计算?", text(detail.getWindow().getDecorView(), R.id.tv1));
		assertEquals("按实际重量与体积重量(长*宽*高/5000)中较大者计费。", text(detail.getWindow().getDecorView(), R.id.tv2));
	}

	@Test
	public void newsPagesEndTheirLoadingOnFailureOrNoNews() throws Exception {
		SFCNews[] opened = new SFCNews[1];
		// The first load fails while offline and must hide the loading panel; tab 0 is then
		// clicked again online.
		failOffline(() -> opened[0] = open(R.id.img_top4, SFCNews.class), () -> loadingGone(opened[0]));
		SFCNews news = opened[0];
		GridView tabs = news.findViewById(R.id.gridView);
		tabs.performItemClick(null, 0, 0);
		ListView list = newsList(news);
		TestSupport.waitFor(() -> entries(list) == 12);
		// An offline next-page load only has to show the toast.
		failOffline(() -> scrollToEnd(list), () -> true);
		list.setSelection(0);
		scrollToEnd(list);
		TestSupport.waitFor(() -> entries(list) == 13);
		TestSupport.idle();
		list.setSelection(0);
		TestSupport.layout(list);
		// An offline pull must return the header to its pull text.
		failOffline(() -> TestSupport.pull(list), () -> "下拉刷新".equals(header(list)));
		failOffline(() -> tabs.performItemClick(null, 2, 2), () -> loadingGone(news));
		tabs.performItemClick(null, 2, 2);
		ListView faq = newsList(news);
		TestSupport.waitFor(() -> entries(faq) == 3);
		TestSupport.idle();
		failOffline(() -> TestSupport.pull(faq), () -> "下拉刷新".equals(header(faq)));
		// a category without news
		tabs.performItemClick(null, 3, 3);
		ListView none = newsList(news);
		TestSupport.waitFor(() -> none.getVisibility() == View.VISIBLE);
		// Pulling a category that has no entries still resets the header.
		TestSupport.pull(none);
		TestSupport.waitFor(() -> "下拉刷新".equals(header(none)));
	}

	// runs a step with the network down until its failure is told and shown
	private static void failOffline(Runnable step, BooleanSupplier shown) throws Exception {
		// The finally block restores the proxy even when the wait times out; without it, every
		// later test would run offline.
		try {
			TestSupport.offline();
			// The reset keeps a toast from an earlier step from satisfying the wait.
			ShadowToast.reset();
			step.run();
			TestSupport.waitFor(() -> "网络连接超时".equals(ShadowToast.getTextOfLatestToast()) && shown.getAsBoolean());
		} finally {
			TestSupport.online();
		}
	}

	private static boolean loadingGone(ActivityGroup news) {
		return TestSupport.currentTab(news).findViewById(R.id.line_loading).getVisibility() == View.GONE;
	}

	@Test
	public void homeUpdateCheckTellsUpToDateOrShowsTheNewVersion() {
		SFCHome home = TestSupport.launch(SFCHome.class, null);
		home.findViewById(105).performClick();
		home.findViewById(102).performClick();
		// With the server at the app's own version, the check only shows a toast and opens no
		// popup.
		TestSupport.waitFor(() -> "您的DemoExpress是最新版,无需更新".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(popup().isShowing());
		// Version 2 makes the check show the popup's download section.
		server.setVersion(2);
		try {
			home.findViewById(102).performClick();
			View p = popup().getContentView();
			TestSupport.waitFor(() -> p.findViewById(R.id.line_down_dialog).getVisibility() == View.VISIBLE);
			assertEquals("当前版本: 1.0 Code: 1; 发现新版本: 示例快递 1.1 Code: 2", text(p, R.id.tv_info));
			// a version file that ends its number with a newline
			server.setVersion("2\n");
			home.findViewById(102).performClick();
			View q = popup().getContentView();
			TestSupport.waitFor(() -> q.findViewById(R.id.line_down_dialog).getVisibility() == View.VISIBLE);
			assertEquals("当前版本: 1.0 Code: 1; 发现新版本: 示例快递 1.1 Code: 2", text(q, R.id.tv_info));
		} finally {
			// The version is reset to 1 even on failure, because the server is shared by later
			// tests.
			server.setVersion(1);
		}
	}

	@Test
	public void moreUpdateCheckDownloadsInTheBackgroundAndInstalls() throws Exception {
		ClientActivity client = TestSupport.login("demo001", "demo123");
		((GridView) client.findViewById(R.id.myGrid)).performItemClick(null, 4, 4);
		Activity more = TestSupport.currentTab(client);
		more.findViewById(R.id.line4).performClick();
		TestSupport.waitFor(() -> "您的SFC是最新版,无需更新".equals(ShadowToast.getTextOfLatestToast()));
		server.setVersion("2\n");
		try {
			more.findViewById(R.id.line4).performClick();
			View p = popup().getContentView();
			TestSupport.waitFor(() -> p.findViewById(R.id.line_down_dialog).getVisibility() == View.VISIBLE);
			assertTrue(text(p, R.id.tv_info).endsWith("发现新版本: 示例快递 1.1 Code: 2"));
			// A background download shows fram_pro and, once the file is written, starts the
			// install intent.
			p.findViewById(R.id.btn_backgrounder).performClick();
			assertEquals(View.VISIBLE, more.findViewById(R.id.fram_pro).getVisibility());
			TestSupport.waitFor(() -> shadowOf(more).peekNextStartedActivity() != null);
		} finally {
			server.setVersion(1);
		}
		// The intent views the saved SFC.apk in external storage with the package-archive MIME
		// type.
		Intent install = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(Environment.getExternalStorageDirectory(), "SFC.apk");
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
		byte[] served;
		// The served file is fetched straight from the portal replacement through the proxy, and
		// its bytes must equal the saved file.
		try (InputStream in = new URL("https://www.shipping-portal.example/mobileapp/android/app.apk").openStream()) {
			served = in.readAllBytes();
		}
		assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
		// The popup shows the finished count and fram_pro is hidden again.
		assertEquals("已完成", text(popup().getContentView(), R.id.tv_count));
		assertEquals(View.INVISIBLE, more.findViewById(R.id.fram_pro).getVisibility());
	}

	// SFCHome, a tile click, the screen it opens
	private static <T extends Activity> T open(int tile, Class<T> type) {
		SFCHome home = TestSupport.launch(SFCHome.class, null);
		home.findViewById(tile).performClick();
		return TestSupport.follow(home, type);
	}

	private static <T extends Activity> T followWhenStarted(Activity from, Class<T> type) {
		// The screen is started from a worker's answer, so the test first waits until an intent
		// has been recorded.
		TestSupport.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return TestSupport.follow(from, type);
	}

	// SFCQuery: 深圳分公司, United States Of America from the popup, the weight, a cube of the side
	private static SFCQuery fillQuery(String weight, String side) {
		SFCQuery query = open(R.id.img_top1, SFCQuery.class);
		query.findViewById(R.id.line_cities).performClick();
		// Item 0 of the cities dialog and position 0 of the country popup pick the first entries.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		query.findViewById(R.id.line_countries).performClick();
		View popup = popup().getContentView();
		((ListView) popup.findViewById(R.id.lvcountry)).performItemClick(null, 0, 0);
		((EditText) query.findViewById(R.id.et1)).setText(weight);
		for (int id : new int[] { R.id.et2, R.id.et3, R.id.et4 }) {
			((EditText) query.findViewById(id)).setText(side);
		}
		query.findViewById(R.id.btn_calculate).performClick();
		return query;
	}

	// the price rows once the cover is gone (all rows parsed)
	private static ListView rows(ActivityGroup result) {
		Activity tab = TestSupport.currentTab(result);
		// Rows are read only after coverLine is gone, so the list is complete.
		TestSupport.waitFor(() -> tab.findViewById(R.id.coverLine).getVisibility() == View.GONE);
		return tab.findViewById(R.id.myList);
	}

	private static ListView newsList(ActivityGroup news) {
		return TestSupport.currentTab(news).findViewById(R.id.mytrade);
	}

	// news rows without the pull header and the footer
	private static int entries(ListView list) {
		// The header and the footer are always counted by the adapter, so two rows are subtracted.
		return list.getAdapter().getCount() - 2;
	}

	private static List<String> cells(AdapterView<ListAdapter> list, int position) {
		// The cells are the texts of line_contain's children in order; every child must be a
		// TextView.
		ViewGroup row = list.getAdapter().getView(position, null, list).findViewById(R.id.line_contain);
		List<String> l = new ArrayList<>();
		for (int i = 0; i < row.getChildCount(); i++) {
			l.add(((TextView) row.getChildAt(i)).getText().toString());
		}
		return l;
	}


	private static void scrollToEnd(ListView list) {
		// Selecting the last row and laying the list out brings the footer into view, which the
		// tests use to trigger the next-page load.
		list.setSelection(list.getAdapter().getCount() - 1);
		TestSupport.layout(list);
	}
}
