/*
 * Robolectric tests launch the home activity with preset shared preferences. They click its tiles,
 * its menu and the back key, then check which activity each action starts, what popups and dialogs
 * appear and which numbers get dialed. For the track-history and account screens, helpers first
 * seed tables in "user.db" through DBAdapter, and afterwards read the rows back in _id order to
 * check edits and deletions. After many clicks the main looper is idled so that posted work, such
 * as dialog handlers, list refreshes and delayed menu hiding, runs before the asserts. Preferences
 * and the database persist across launches within one test, so each test seeds whatever it reads.
 */
package com.pelrovio.cover;

import static com.pelrovio.cover.TestSupport.popup;
import static com.pelrovio.cover.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelrovio.adapter.DBAdapter;
import com.pelrovio.guide.SFCHome;
import com.pelrovio.guide.content.ClientService;
import com.pelrovio.guide.content.SFCMap;
import com.pelrovio.guide.content.SFCNews;
import com.pelrovio.guide.content.SFCQuery;
import com.pelrovio.guide.content.SFCTrack;
import com.pelrovio.login.SFCLogin;
import com.pelrovio.sfc_map.content.AddressInfoMap;
import com.pelrovio.sfc_track.content.MybarcodeActivity;
import com.pelrovio.sfc_user.content.UserManage;
import com.pelrovio.tab.ClientActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

	/**
	 * Writes the display preferences "contentHeight" (400) and "width" (320) before launching.
	 * With a non-null user it also stores "user_name" in preferences "h", which sends tile six to
	 * ClientActivity instead of SFCLogin. A null user leaves any earlier value in place.
	 */
	static SFCHome home(String user) {
		Context c = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the values are stored before the activity reads them
		// during launch.
		c.getSharedPreferences("display", 0).edit().putInt("contentHeight", 400).putInt("width", 320).commit();
		if (user != null) {
			c.getSharedPreferences("h", 0).edit().putString("user_name", user).commit();
		}
		return TestSupport.launch(SFCHome.class, null);
	}

	/**
	 * Clicks the view and hands the source activity to TestSupport.follow to get the started
	 * activity as the requested type.
	 */
	static <T extends Activity> T open(Activity from, int id, Class<T> type) {
		from.findViewById(id).performClick();
		return TestSupport.follow(from, type);
	}

	/**
	 * Robolectric removes each started intent from its queue when read, so consecutive calls
	 * return successive intents, and null once none are left.
	 */
	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Consumes the next started intent, so it must follow the click that dials and come before any
	 * other next() call.
	 */
	static void assertDial(Activity a, String tel) {
		Intent i = next(a);
		assertEquals(Intent.ACTION_DIAL, i.getAction());
		assertEquals(tel, i.getDataString());
	}

	/**
	 * Clicks list entry item (zero-based) in the newest choice dialog, presses the positive
	 * button, then idles the looper so the dial intent is started before it is read.
	 */
	static void pick(int item) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(item);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void homeTilesOpenTheirScreensByLoginState() {
		// Without a stored user the six tiles map to the six screens by index, with the last one
		// reaching SFCLogin.
		SFCHome home = home(null);
		int[] tiles = { R.id.img_top1, R.id.img_top2, R.id.img_top3, R.id.img_top4, R.id.img_top5, R.id.img_top6 };
		Class<?>[] screens = { SFCQuery.class, SFCTrack.class, SFCMap.class, SFCNews.class, ClientService.class,
				SFCLogin.class };
		for (int i = 0; i < tiles.length; i++) {
			home.findViewById(tiles[i]).performClick();
			assertEquals(screens[i].getName(), next(home).getComponent().getClassName());
		}
		// A second home instance sees the stored user, so tile six opens ClientActivity and also
		// finishes home.
		home = home("alice01");
		home.findViewById(R.id.img_top6).performClick();
		assertEquals(ClientActivity.class.getName(), next(home).getComponent().getClassName());
		assertTrue(home.isFinishing());
	}

	@Test
	public void homeMenuOpensAboutWeiboShareAndCloses() {
		SFCHome home = home(null);
		// The menu button and its items use the plain ids 105 and 101 to 104, not resource ids.
		View menu = home.findViewById(105);
		menu.performClick();
		for (int id = 101; id <= 104; id++) {
			assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
		}
		home.findViewById(101).performClick();
		PopupWindow about = popup();
		assertTrue(text(about.getContentView(), R.id.tvContent).contains("国际速递比价网"));
		about.getContentView().findViewById(R.id.btn_close).performClick();
		assertFalse(about.isShowing());
		home.findViewById(103).performClick();
		Intent weibo = next(home);
		assertEquals(Intent.ACTION_VIEW, weibo.getAction());
		assertEquals("http://e.weibo.com/examplecourier", weibo.getDataString());
		home.findViewById(104).performClick();
		Intent share = next(home);
		assertEquals(Intent.ACTION_SENDTO, share.getAction());
		assertEquals("smsto:", share.getDataString());
		assertTrue(share.getStringExtra("sms_body").contains("DemoExpress.apk"));
		// Clicking the menu while it is open does not hide the items at once; they are gone only
		// after the two-second idle below.
		menu.performClick();
		assertEquals(View.VISIBLE, home.findViewById(101).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		for (int id = 101; id <= 104; id++) {
			assertEquals(View.GONE, home.findViewById(id).getVisibility());
		}
		// The first home's menu is reopened before a second home starts. The second home's menu
		// must still be showing after two seconds, so neither open state nor a pending hide
		// carries over between instances.
		menu.performClick();
		SFCHome second = home(null);
		second.findViewById(105).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, second.findViewById(104).getVisibility());
	}

	@Test
	public void homeBackAsksThenExits() {
		SFCHome home = home(null);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The back key alternates: the first press shows the exit popup and the next press
		// dismisses it.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		PopupWindow ask = popup();
		assertTrue(ask.isShowing());
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(ask.isShowing());
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		ask = popup();
		ask.getContentView().findViewById(R.id.cancel).performClick();
		assertFalse(ask.isShowing());
		// After a cancel, the next back press builds a new popup object rather than reshowing the
		// old one, hence assertNotSame.
		home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertNotSame(ask, popup());
		popup().getContentView().findViewById(R.id.confirm).performClick();
		assertTrue(home.isFinishing());
		// Confirming both finishes the activity and kills the process, which ShadowProcess
		// records.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void officesSectionsContactsDialingAndMaps() {
		SFCMap map = open(home(null), R.id.img_top3, SFCMap.class);
		View line1 = map.findViewById(R.id.line1), line2 = map.findViewById(R.id.line2);
		// The sections behave like an accordion: opening line2 collapses line1, and a second click
		// on line_root2 collapses line2.
		map.findViewById(R.id.line_root1).performClick();
		assertEquals(View.VISIBLE, line1.getVisibility());
		map.findViewById(R.id.line_root2).performClick();
		assertEquals(View.VISIBLE, line2.getVisibility());
		assertEquals(View.GONE, line1.getVisibility());
		map.findViewById(R.id.line_root2).performClick();
		assertEquals(View.GONE, line2.getVisibility());

		map.findViewById(R.id.btn_b1).performClick();
		View v = popup().getContentView();
		assertEquals(map.getString(R.string.address_sz_office), text(v, R.id.tv_title));
		assertEquals(map.getString(R.string.address_sz_a1), text(v, R.id.tv1));
		assertEquals("075500000001", text(v, R.id.tv3));
		// An office with one number dials straight away, without a choice dialog.
		v.findViewById(R.id.p_line_dial).performClick();
		assertDial(map, "tel:075500000001");
		map.findViewById(R.id.btn_c1).performClick();
		// This office lists several numbers, so dialing opens a choice dialog, and pick(1) selects
		// the second entry.
		popup().getContentView().findViewById(R.id.p_line_dial).performClick();
		pick(1);
		assertDial(map, "tel:02000000007");
		map.findViewById(R.id.btn_a1).performClick();
		v = popup().getContentView();
		// In one popup, p_line4 dials directly while p_line2 first offers a choice, where index 3
		// picks the fourth number.
		v.findViewById(R.id.p_line4).performClick();
		assertDial(map, "tel:075500000010");
		v.findViewById(R.id.p_line2).performClick();
		pick(3);
		assertDial(map, "tel:075500000005");
		map.findViewById(R.id.btn_d2).performClick();
		assertEquals(map.getString(R.string.address_sh_d_a), text(popup().getContentView(), R.id.tv2));

		// Button i must start AddressInfoMap with extra "SFC" equal to i. Index 0 (line_map) shows
		// every office name. Any other index shows only names[i - 1]; for example, i = 2 (btn_b4)
		// expects address_sz_office only.
		int[] buttons = { R.id.line_map, R.id.btn_a2, R.id.btn_b4, R.id.btn_c3, R.id.btn_d3 };
		int[] names = { R.string.address_business_center, R.string.address_sz_office, R.string.address_gz_office,
				R.string.address_sh_office };
		for (int i = 0; i < buttons.length; i++) {
			AddressInfoMap m = open(map, buttons[i], AddressInfoMap.class);
			assertEquals(i, m.getIntent().getIntExtra("SFC", -1));
			String shown = text(m.getWindow().getDecorView(), R.id.tv1);
			for (int j = 0; j < names.length; j++) {
				assertEquals(i == 0 || i == j + 1, shown.contains(m.getString(names[j])));
			}
		}
	}

	@Test
	public void customerServiceDials() {
		ClientService s = open(home(null), R.id.img_top5, ClientService.class);
		s.findViewById(R.id.btn_dial).performClick();
		assertDial(s, "tel:4000000000");
	}

	/**
	 * Opens "user.db" at version 1, empties the table and inserts each value as its own row.
	 * Insertion order gives rising _id values, and rows() relies on that order. Callers may ignore
	 * the returned handle, since reseeding alone is the effect they need.
	 */
	static SQLiteDatabase db(String table, String column, String... rows) {
		SQLiteDatabase db = new DBAdapter(RuntimeEnvironment.getApplication(), "user.db", null, 1).getWritableDatabase();
		db.delete(table, null, null);
		for (String r : rows) {
			db.execSQL("INSERT INTO " + table + " (" + column + ") VALUES (?)", new Object[] { r });
		}
		return db;
	}

	/**
	 * Returns the column values joined by single spaces in _id order, and an empty string when the
	 * table is empty.
	 */
	static String rows(SQLiteDatabase db, String table, String column) {
		Cursor c = db.query(table, new String[] { column }, null, null, null, null, "_id");
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			sb.append(c.getString(0)).append(' ');
		}
		c.close();
		return sb.toString().trim();
	}

	/**
	 * Accepts the newest confirmation dialog, then idles so the deletion and list refresh finish
	 * before rows() reads the table.
	 */
	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void trackHistoryRefusesEmptyDeletesChosenScansAndClears() throws Exception {
		SQLiteDatabase db = db("table_track", "track_num", "RR123456785CN", "LX987654321CN", "AB000000001CN");
		// The static scan result is read into et1 when SFCTrack resumes, as later steps show, so
		// it is cleared first to keep an older value from prefilling the field.
		MybarcodeActivity.strResult = "";
		SFCHome home = home(null);
		home.findViewById(R.id.img_top2).performClick();
		// Built through a controller from the home intent so the test can later drive pause and
		// resume directly.
		ActivityController<SFCTrack> c = Robolectric.buildActivity(SFCTrack.class, next(home)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		SFCTrack t = c.get();
		t.findViewById(R.id.btn_track).performClick();
		assertEquals("请输入订单跟踪号", ShadowToast.getTextOfLatestToast());
		ListView lv = t.findViewById(R.id.listView);
		assertEquals(3, lv.getCount());
		t.findViewById(R.id.lineEdit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("取消", text(t.getWindow().getDecorView(), R.id.tvEdit));
		// Marks only the second seeded row; the delete button sits in the list's footer, which is
		// why it is found through the ListView.
		lv.getChildAt(1).findViewById(R.id.checkBox).performClick();
		lv.findViewById(R.id.tv_delete).performClick();
		confirm();
		assertEquals("RR123456785CN AB000000001CN", rows(db, "table_track", "track_num"));
		assertEquals(2, lv.getCount());
		// Deleting ends edit mode, so edit is toggled on again before select-all.
		t.findViewById(R.id.lineEdit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		lv.findViewById(R.id.tv_selectall).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		lv.findViewById(R.id.tv_delete).performClick();
		confirm();
		assertEquals("", rows(db, "table_track", "track_num"));
		assertEquals(0, lv.getCount());
		// With no rows left, the empty-state view shows and the edit label returns to its normal
		// text.
		assertEquals(View.VISIBLE, t.findViewById(R.id.tv_noinfo).getVisibility());
		assertEquals("编辑", text(t.getWindow().getDecorView(), R.id.tvEdit));

		set(t, R.id.et1, "typed");
		// Opening the scanner clears et1, so the text typed just before it does not survive.
		MybarcodeActivity scan = open(t, R.id.btn_scan, MybarcodeActivity.class);
		assertEquals("", text(t.getWindow().getDecorView(), R.id.et1));
		// The private camera field is read reflectively to get the preview size the frame must
		// match.
		Camera camera = ReflectionHelpers.getField(scan, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix m = new QRCodeWriter().encode("LX987654321CN", BarcodeFormat.QR_CODE, size.width, size.height);
		// An NV21 frame is a full-size luminance plane followed by half that many chroma bytes,
		// which stay zero. A 320x240 preview, for example, gives 76800 luminance bytes in a
		// 115200-byte buffer. Dark modules become 0 and light ones 255.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				nv21[y * size.width + x] = (byte) (m.get(x, y) ? 0 : 255);
			}
		}
		// Decoding the delivered frame makes the scanner finish, and the next resume of the track
		// screen copies the result into et1.
		shadowOf(camera).invokePreviewCallback(nv21);
		assertTrue(scan.isFinishing());
		c.pause().resume();
		assertEquals("LX987654321CN", text(t.getWindow().getDecorView(), R.id.et1));
		set(t, R.id.et1, "RR123456785CN");
		c.pause().resume();
		assertEquals("RR123456785CN", text(t.getWindow().getDecorView(), R.id.et1));

		db("table_track", "track_num", "RR123456785CN", "LX987654321CN");
		SFCTrack fresh = TestSupport.launch(SFCTrack.class, null);
		// Clearing empties both table and list without a confirmation dialog.
		fresh.findViewById(R.id.btn_clear).performClick();
		assertEquals("", rows(db, "table_track", "track_num"));
		assertEquals(0, ((ListView) fresh.findViewById(R.id.listView)).getCount());

		// a row tapped in edit mode while another number is typed: both are kept, edit mode ends
		TestSupport.portal();
		db("table_track", "track_num", "RR123456785CN");
		SFCTrack typed = TestSupport.launch(SFCTrack.class, null);
		set(typed, R.id.et1, "LX987654321CN");
		typed.findViewById(R.id.lineEdit).performClick();
		ListView history = typed.findViewById(R.id.listView);
		history.performItemClick(null, 0, 0);
		TestSupport.waitFor(() -> shadowOf(typed).peekNextStartedActivity() != null);
		TestSupport.layout(history);
		// The typed number is appended after the existing row, so it gets the larger _id.
		assertEquals("RR123456785CN LX987654321CN", rows(db, "table_track", "track_num"));
		assertEquals(2, history.getCount());
		assertEquals("编辑", text(typed.getWindow().getDecorView(), R.id.tvEdit));
	}

	static void set(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	/**
	 * Idling after setSelection lets the list lay out and rebuild the rows at the new position.
	 */
	static void scrollTo(ListView lv, int position) {
		lv.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Edit mode of the track history and the accounts with more rows than fit on screen. */
	@Test
	public void editedListsKeepMarksOfRebuiltRowsAndSelectAllMarksEveryRow() {
		// Ten rows are more than fit on screen, so scrolling to the end and back rebuilds row 0's
		// view. Its mark must therefore be kept outside the recycled row views.
		String[] many = { "R01", "R02", "R03", "R04", "R05", "R06", "R07", "R08", "R09", "R10" };
		SQLiteDatabase db = db("table_track", "track_num", many);
		SFCTrack t = TestSupport.launch(SFCTrack.class, null);
		ListView lv = t.findViewById(R.id.listView);
		t.findViewById(R.id.lineEdit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		lv.getChildAt(0).findViewById(R.id.checkBox).performClick();
		scrollTo(lv, many.length);
		scrollTo(lv, 0);
		assertTrue(((CheckBox) lv.getChildAt(0).findViewById(R.id.checkBox)).isChecked());
		// the footer row itself, as a tap or a d-pad press beside its buttons reports it
		lv.performItemClick(null, many.length, 0);
		// Position many.length, one past the last data row, is the footer holding the select-all
		// and delete buttons.
		scrollTo(lv, many.length);
		// Select-all must mark rows that were never laid out, since the table ends up empty.
		lv.findViewById(R.id.tv_selectall).performClick();
		lv.findViewById(R.id.tv_delete).performClick();
		confirm();
		assertEquals("", rows(db, "table_track", "track_num"));

		db("table_user", "user_name", many);
		UserManage um = TestSupport.launch(UserManage.class, null);
		lv = um.findViewById(R.id.account_list);
		um.findViewById(R.id.btn_edit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		lv.getChildAt(0).findViewById(R.id.checkBox).performClick();
		scrollTo(lv, many.length);
		scrollTo(lv, 0);
		assertTrue(((CheckBox) lv.getChildAt(0).findViewById(R.id.checkBox)).isChecked());
		scrollTo(lv, many.length);
		lv.findViewById(R.id.tv_selectall).performClick();
		lv.findViewById(R.id.tv_delete).performClick();
		confirm();
		assertEquals("", rows(db, "table_user", "user_name"));
	}

	@Test
	public void accountsListedSwitchedDeletedThenBackOpensGuide() {
		SQLiteDatabase db = db("table_user", "user_name", "alice01", "bob0002", "carol03");
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("h", 0).edit().putString("user_name", "bob0002").commit();
		UserManage um = TestSupport.launch(UserManage.class, null);
		ListView lv = um.findViewById(R.id.account_list);
		// Three account rows plus the footer make four children. Only the row of the stored user
		// ("bob0002", index 1) shows the selected image.
		assertEquals(4, lv.getChildCount());
		for (int i = 0; i < 3; i++) {
			ImageView mark = lv.getChildAt(i).findViewById(R.id.img_select);
			assertEquals(i == 1 ? R.drawable.user_select : R.drawable.user_unselect,
					shadowOf(mark.getDrawable()).getCreatedFromResId());
		}
		// Tapping a row outside edit mode stores that name as the current user, opens
		// ClientActivity and finishes the screen.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertEquals("alice01", app.getSharedPreferences("h", 0).getString("user_name", null));
		assertEquals(ClientActivity.class.getName(), next(um).getComponent().getClassName());
		assertTrue(um.isFinishing());

		um = TestSupport.launch(UserManage.class, null);
		lv = um.findViewById(R.id.account_list);
		um.findViewById(R.id.btn_edit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		lv.getChildAt(2).findViewById(R.id.checkBox).performClick();
		lv.findViewById(R.id.tv_delete).performClick();
		confirm();
		// Deleting an account other than the current one leaves the stored user unchanged.
		assertEquals("alice01 bob0002", rows(db, "table_user", "user_name"));
		assertEquals("alice01", app.getSharedPreferences("h", 0).getString("user_name", null));
		um.findViewById(R.id.btn_edit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		lv.findViewById(R.id.tv_selectall).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		lv.findViewById(R.id.tv_delete).performClick();
		confirm();
		assertEquals("", rows(db, "table_user", "user_name"));
		// Deleting every account removes the stored user key entirely; the one remaining list item
		// is the footer.
		assertFalse(app.getSharedPreferences("h", 0).contains("user_name"));
		assertEquals(1, lv.getCount());
		// With no accounts left, back leads to SFCHome and finishes this screen.
		um.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(SFCHome.class.getName(), next(um).getComponent().getClassName());
		assertTrue(um.isFinishing());
	}
}
