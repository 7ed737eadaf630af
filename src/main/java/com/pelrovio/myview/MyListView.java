/*
 * A drag from the top of the list grows the row-0 header and switches between PULL and RELEASE.
 * Releasing in RELEASE moves to REFRESHING, which ignores further pulls and keeps the header open
 * until the caller runs onRefreshComplete.
 */
package com.pelrovio.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新列表: 第一行是刷新提示头, 下拉超过其高度后松开即调用onRefresh
 */
public class MyListView extends ListView {
	private static final int DONE = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;

	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener refreshListener;
	private TextView header;
	private int headerHeight;
	private int state = DONE;
	private boolean recording = false;
	private float startY;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The threshold is 50 dp converted to pixels, e.g. 100 px at density 2.
		headerHeight = (int) (50 * context.getResources().getDisplayMetrics().density);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setText("下拉刷新");
		setHeaderHeight(0);
		addHeaderView(header, null, false);
	}

	private void setHeaderHeight(int h) {
		header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			recording = getFirstVisiblePosition() == 0;
			startY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag that starts mid-list begins recording once the top is reached, measuring from
			// that point rather than from the first touch.
			if (!recording && getFirstVisiblePosition() == 0) {
				recording = true;
				startY = ev.getY();
			}
			if (recording && state != REFRESHING) {
				// 拉动距离减半, 手感更稳
				int dy = (int) ((ev.getY() - startY) / 2);
				if (dy > 0) {
					// With a 100 px threshold, a 250 px drag gives dy 125 and RELEASE, while a 150
					// px drag gives dy 75 and PULL.
					state = dy >= headerHeight ? RELEASE : PULL;
					header.setText(state == RELEASE ? "松开刷新" : "下拉刷新");
					setHeaderHeight(dy);
				} else if (state != DONE) {
					state = DONE;
					setHeaderHeight(0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			recording = false;
			// CANCEL never starts a refresh; it falls to the next branch, which collapses the
			// header unless a refresh is running.
			if (state == RELEASE && ev.getAction() == MotionEvent.ACTION_UP) {
				state = REFRESHING;
				header.setText("正在刷新...");
				setHeaderHeight(headerHeight);
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (state != REFRESHING) {
				state = DONE;
				setHeaderHeight(0);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	// 刷新完成, 收起提示头
	public void onRefreshComplete() {
		state = DONE;
		header.setText("下拉刷新");
		setHeaderHeight(0);
	}
}
