/*
 * Shows a single-choice list of phone numbers as soon as it is constructed, and opens the dialer
 * for the chosen number when the user confirms. selectedIndex carries the choice from the list
 * listener to the confirm listener.
 */
package com.pelrovio.dialog;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;

import com.pelrovio.cover.R;

public class MyDialog {
	private AlertDialog alertDialog;
	private Context context;
	private String[] strs;
	private int selectedIndex = 0;

	public MyDialog(Context context, String[] strs) {
		this.context = context;
		this.strs = strs;
		show();
	}

	private void show() {
		Builder builder = new Builder(context);
		builder.setTitle("请选择");
		builder.setIcon(R.drawable.info);
		// The initial check at 0 matches selectedIndex's starting value, so confirming without
		// touching the list dials the first entry.
		builder.setSingleChoiceItems(strs, 0, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedIndex = which;
			}
		});
		builder.setPositiveButton("确定", new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// ACTION_DIAL only fills the number into the dialer, and the user still places the
				// call.
				Intent intent = new Intent(Intent.ACTION_DIAL,
						Uri.parse("tel:" + strs[selectedIndex]));
				context.startActivity(intent);
			}
		});
		builder.setNegativeButton("取消", null);
		alertDialog = builder.create();
		alertDialog.show();
	}
}
