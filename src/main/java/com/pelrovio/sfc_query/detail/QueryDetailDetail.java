/*
 * Fills nine TextViews from a shared static bean, with SFCQuery.tv_title as the heading. Both
 * statics must be set before this screen starts, because nothing arrives through the Intent.
 */
package com.pelrovio.sfc_query.detail;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pelrovio.bean.DataBean;
import com.pelrovio.cover.R;
import com.pelrovio.guide.content.SFCQuery;
import com.pelrovio.tool.MyConfig;
import com.pelrovio.tool.MyTool;

/**
 * 价格查询结果的一行详情, 行数据由 QueryDetail.myBean 传入
 */
public class QueryDetailDetail extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.query_detail_p);
		// The bean is read once here, so later changes to QueryDetail.myBean do not update the
		// screen; a null field shows as empty text.
		DataBean bean = QueryDetail.myBean;
		((TextView) findViewById(R.id.tv_icon)).setText(SFCQuery.tv_title);
		((TextView) findViewById(R.id.tv1)).setText(bean.cn_name);
		((TextView) findViewById(R.id.tv2)).setText(bean.st_code);
		((TextView) findViewById(R.id.tv3)).setText(bean.baseFee);
		((TextView) findViewById(R.id.tv4)).setText(bean.gasFee);
		((TextView) findViewById(R.id.tv5)).setText(bean.costTime);
		((TextView) findViewById(R.id.tv6)).setText(bean.is_tracking);
		((TextView) findViewById(R.id.tv7)).setText(bean.is_weight);
		((TextView) findViewById(R.id.tv8)).setText(bean.total);
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				MyTool.MyAnim(QueryDetailDetail.this, MyConfig.EXIT_NORMAL);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and the close button both run finish followed by MyAnim with EXIT_NORMAL.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			MyTool.MyAnim(this, MyConfig.EXIT_NORMAL);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
