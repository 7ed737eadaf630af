/*
 * Starts the app as a launcher would and prints what the home screen shows. It starts the portal
 * replacement, launches SFCWelcome, waits until it finishes and follows it to SFCHome. It then
 * prints each tile's label with its pixel size, and either the login button's text or the user
 * greeting.
 */
package com.pelrovio.cover;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelrovio.guide.SFCHome;
import com.pelrovio.guide.SFCWelcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start example: `mvn -B test -Dtest=StartApp` starts the app from its launcher and prints the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		System.out.println("portal replacement: https proxy on port " + TestSupport.portal().httpsPort());
		SFCWelcome welcome = TestSupport.launch(SFCWelcome.class, null);
		TestSupport.waitFor(welcome::isFinishing);
		SFCHome home = TestSupport.follow(welcome, SFCHome.class);
		System.out.println("home screen:");
		int[] tiles = { R.id.img_top1, R.id.img_top2, R.id.img_top3, R.id.img_top4, R.id.img_top5, R.id.img_top6 };
		for (int id : tiles) {
			View tile = home.findViewById(id);
			// The tile's label is the second child of the tile's parent.
			TextView label = (TextView) ((ViewGroup) tile.getParent()).getChildAt(1);
			System.out.println("  tile " + label.getText() + ": " + tile.getWidth() + "x" + tile.getHeight() + " px");
		}
		Button login = home.findViewById(R.id.btn_login);
		TextView user = home.findViewById(R.id.tv_user);
		System.out.println(login.getVisibility() == View.VISIBLE ? "  button: " + login.getText() : "  " + user.getText());
	}
}
