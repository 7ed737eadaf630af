/*
 * Shows six affair categories; tapping one opens AffarisStatus with the row's index as the "S"
 * extra, from 0 for tv1 to 5 for tv6.
 */
package com.pelrovio.tab.content;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelrovio.cover.R;
import com.pelrovio.sfc_affairs.content.AffarisStatus;
import com.pelrovio.tool.MyConfig;
import com.pelrovio.tool.MyTool;

/**
 * 客户事务分页: 六类事务, 每行以 S(0-5) 打开 AffarisStatus
 */
public class AffairsActivity extends Activity implements View.OnClickListener {
	/**
	 * The array position is the value sent as S, so reordering it changes which category each row
	 * opens.
	 */
	private int[] ids = { R.id.tv1, R.id.tv2, R.id.tv3, R.id.tv4, R.id.tv5, R.id.tv6 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.affairs_home);
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// Ids are distinct, so at most one AffarisStatus is started per click.
		for (int i = 0; i < ids.length; i++) {
			if (v.getId() == ids[i]) {
				Intent intent = new Intent(this, AffarisStatus.class);
				intent.putExtra("S", i);
				startActivity(intent);
				MyTool.MyAnim(this, MyConfig.ENTER_NORMAL);
			}
		}
	}
}
