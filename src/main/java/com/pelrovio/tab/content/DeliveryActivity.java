/*
 * Offers two pickup lists: tv1 opens DeliveryOnce and tv2 opens DeliveryFasten, each followed by
 * the enter animation.
 */
package com.pelrovio.tab.content;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pelrovio.cover.R;
import com.pelrovio.sfc_delivery.content.DeliveryFasten;
import com.pelrovio.sfc_delivery.content.DeliveryOnce;
import com.pelrovio.tool.MyConfig;
import com.pelrovio.tool.MyTool;

/**
 * 提货分页: 一次性取货与固定取货
 */
public class DeliveryActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delivery_home);
		findViewById(R.id.tv1).setOnClickListener(this);
		findViewById(R.id.tv2).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv1:
			startActivity(new Intent(this, DeliveryOnce.class));
			break;
		case R.id.tv2:
			startActivity(new Intent(this, DeliveryFasten.class));
			break;
		}
		// Runs after the switch for every click; only tv1 and tv2 have this listener, so one start
		// always comes before it.
		MyTool.MyAnim(this, MyConfig.ENTER_NORMAL);
	}
}
