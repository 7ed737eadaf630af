/*
 * Assembles one text block of office names and addresses from string resources and shows it; extra
 * "SFC" selects which offices are included.
 */
package com.pelrovio.sfc_map.content;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelrovio.cover.R;
import com.pelrovio.tool.MyConfig;
import com.pelrovio.tool.MyTool;

/**
 * Stand-in for the map screen (no map renderer): shows the office names and addresses,
 * SFC 0 all offices, 1 head office, 2 深圳, 3 广州, 4 上海
 */
public class AddressInfoMap extends Activity {
	/**
	 * Each row is an office name followed by its two address lines; row k is shown when SFC equals
	 * k + 1.
	 */
	private int[][] offices = {
			{ R.string.address_business_center, R.string.address_sz_b1, R.string.address_sz_b2 },
			{ R.string.address_sz_office, R.string.address_sz_a1, R.string.address_sz_a2 },
			{ R.string.address_gz_office, R.string.address_gz_a1, R.string.address_gz_a2 },
			{ R.string.address_sh_office, R.string.address_sh_a1, R.string.address_sh_a2 } };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.address_info_map);
		int position = getIntent().getIntExtra("SFC", 0);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < offices.length; i++) {
			// SFC 0 selects every row and SFC 3 selects only offices[2]; any value outside 0 to 4
			// matches nothing and leaves the text empty.
			if (position == 0 || position == i + 1) {
				for (int id : offices[i]) {
					sb.append(getString(id)).append("\n");
				}
				// A blank line separates offices; trim removes the trailing ones after the last
				// office.
				sb.append("\n");
			}
		}
		((TextView) findViewById(R.id.tv1)).setText(sb.toString().trim());
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				MyTool.MyAnim(AddressInfoMap.this, MyConfig.EXIT_NORMAL);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			MyTool.MyAnim(this, MyConfig.EXIT_NORMAL);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
