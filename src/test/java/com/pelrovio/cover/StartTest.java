/*
 * Checks the start-up path: SFCWelcome stores the display size and opens SFCHome with all tiles
 * laid out, and SFCHome greets a saved user.
 */
package com.pelrovio.cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.pelrovio.guide.SFCHome;
import com.pelrovio.guide.SFCWelcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void welcomeStoresDisplayAndOpensHome() {
		SFCWelcome welcome = TestSupport.launch(SFCWelcome.class, null);
		TestSupport.waitFor(welcome::isFinishing);
		Context c = RuntimeEnvironment.getApplication();
		// The welcome screen stores the content height and width under the "display" preferences
		// before it finishes.
		assertTrue(c.getSharedPreferences("display", 0).getInt("contentHeight", 0) > 0);
		assertTrue(c.getSharedPreferences("display", 0).getInt("width", 0) > 0);
		SFCHome home = TestSupport.follow(welcome, SFCHome.class);
		int[] tiles = { R.id.img_top1, R.id.img_top2, R.id.img_top3, R.id.img_top4, R.id.img_top5, R.id.img_top6 };
		for (int id : tiles) {
			assertTrue(home.findViewById(id).getHeight() > 0);
		}
		// With no saved user, the login button is visible.
		assertEquals(View.VISIBLE, home.findViewById(R.id.btn_login).getVisibility());
	}

	@Test
	public void homeGreetsTheSavedUser() {
		Context c = RuntimeEnvironment.getApplication();
		// The test seeds the display values the welcome screen would have stored, then launches
		// SFCHome directly.
		c.getSharedPreferences("display", 0).edit().putInt("contentHeight", 400).putInt("width", 320).commit();
		// A user_name saved in preferences "h" makes home greet that user and hide the login
		// button.
		c.getSharedPreferences("h", 0).edit().putString("user_name", "alice01").commit();
		SFCHome home = TestSupport.launch(SFCHome.class, null);
		TextView user = home.findViewById(R.id.tv_user);
		assertEquals("欢迎您  alice01", user.getText().toString());
		assertEquals(View.INVISIBLE, home.findViewById(R.id.btn_login).getVisibility());
	}
}
