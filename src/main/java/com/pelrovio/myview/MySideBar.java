/*
 * Splits its height into 27 equal cells, one per character. While touched, it turns the finger's y
 * into a cell index and uses that character both for the optional TextView and to ask the wrapped
 * adapter for a list position.
 */
package com.pelrovio.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

/**
 * 右侧字母索引条: 按下字母时在TextView中显示, 并把ListView跳到该字母的第一行
 */
public class MySideBar extends View {
	private static final char[] LETTERS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
	private ListView listView;
	private TextView textView;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MySideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.GRAY);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// At height 540 each cell is 20 px, and each glyph's baseline sits 16 px into its cell.
		float h = (float) getHeight() / LETTERS.length;
		paint.setTextSize(Math.min(h * 0.8f, getWidth() * 0.8f));
		for (int i = 0; i < LETTERS.length; i++) {
			canvas.drawText(String.valueOf(LETTERS[i]), getWidth() / 2f, h * (i + 1) - h * 0.2f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if (textView != null) {
				textView.setVisibility(View.INVISIBLE);
			}
			return true;
		}
		// At height 540, a touch at y 100 gives 100*27/540 = 5, which is 'E'; the clamp covers
		// touches beyond the edges, and max(height, 1) avoids dividing by zero before layout.
		int i = (int) (event.getY() * LETTERS.length / Math.max(getHeight(), 1));
		char letter = LETTERS[Math.max(0, Math.min(LETTERS.length - 1, i))];
		if (textView != null) {
			textView.setText(String.valueOf(letter));
			textView.setVisibility(View.VISIBLE);
		}
		if (listView != null) {
			ListAdapter adapter = listView.getAdapter();
			if (adapter instanceof HeaderViewListAdapter) {
				adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
			}
			if (adapter instanceof SectionIndexer) {
				int position = ((SectionIndexer) adapter).getPositionForSection(letter);
				if (position != -1) {
					// Header views shift list positions, so the wrapped adapter's position is
					// offset by the header count.
					listView.setSelection(listView.getHeaderViewsCount() + position);
				}
			}
		}
		return true;
	}
}
