/*
 * Builds every cell as a centred TextView of fixed size. SetFocus stores a single selected index
 * and triggers a redraw, so getView can decide which cell gets the focus background.
 */
package com.pelrovio.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * 顶部标签栏: 每个标题一格(width x height像素), 选中的一格使用focusResId背景
 */
public class ImageAdapter extends BaseAdapter {
	private Context context;
	private String[] titles;
	private int width, height, focusResId;
	/**
	 * -1 matches no position, so no cell is highlighted until SetFocus is called.
	 */
	private int focus = -1;

	public ImageAdapter(Context context, String[] titles, int width, int height, int focusResId) {
		this.context = context;
		this.titles = titles;
		this.width = width;
		this.height = height;
		this.focusResId = focusResId;
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public Object getItem(int position) {
		return titles[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled TextView when the list offers one, which is why every attribute below
		// is set again.
		TextView tv = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		tv.setLayoutParams(new AbsListView.LayoutParams(width, height));
		tv.setGravity(Gravity.CENTER);
		tv.setText(titles[position]);
		if (position == focus) {
			tv.setBackgroundResource(focusResId);
		} else {
			// Clearing with 0 matters for recycled views, which would otherwise keep the highlight
			// of the cell they last showed.
			tv.setBackgroundResource(0);
		}
		return tv;
	}

	// 选中第id格, 其余格清除背景
	public void SetFocus(int id) {
		focus = id;
		notifyDataSetChanged();
	}
}
