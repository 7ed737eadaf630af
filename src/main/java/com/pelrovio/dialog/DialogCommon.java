/*
 * A custom dialog with an image, title, message and two buttons, built from the common_dialog
 * layout and filled in as soon as it is constructed. The constructor sets up the window and then
 * calls init, which looks up the views and binds the arguments to them. The cancel button closes
 * the dialog itself, while the confirm button runs only the caller's listener.
 */
package com.pelrovio.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrovio.cover.R;

public class DialogCommon extends Dialog implements OnClickListener{
private TextView dialog_title;
	private TextView dialog_msg;
	private ImageView dialog_img;
	private Button btn_cancel;
	private Button btn_confirm;

	public DialogCommon(Context context,int imgResource,String dialog_title, String dialog_msg,
			android.view.View.OnClickListener listener) {
		super(context);
		// This must come before setContentView, because Android only accepts window features
		// requested before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.common_dialog);
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		init(imgResource,dialog_title, dialog_msg, listener);
	}

	public void init(int imgResource,String title, String msg, android.view.View.OnClickListener listener) {
		dialog_title = (TextView) findViewById(R.id.dialog_title);
		dialog_msg = (TextView) findViewById(R.id.dialog_msg);
		dialog_img=(ImageView) findViewById(R.id.dialog_img);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		dialog_img.setImageResource(imgResource);
		// Appending "" makes a null title show as the text "null" instead of passing null to
		// setText.
		dialog_title.setText(title + "");
		dialog_msg.setText(msg + "");
		btn_confirm.setOnClickListener(listener);
		btn_cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		cancel();
	}
}
