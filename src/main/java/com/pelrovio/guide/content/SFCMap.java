/*
 * Lists office and delivery points in four collapsible groups; tapping a group's header row opens
 * or closes it. Each point's details show in a popup, or the point opens the map screen. Touching
 * a header swaps the arrow images through setImgFocus, and clicking it toggles the group through
 * setVisible, which keeps at most one group open. Buttons build string arrays of display text and
 * phone numbers and hand them to one of three popup builders; phone rows open the dialer, or a
 * chooser when there are several numbers. The popup field holds the most recently built popup, so
 * each close button dismisses that one.
 */
package com.pelrovio.guide.content;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrovio.cover.R;
import com.pelrovio.dialog.MyDialog;
import com.pelrovio.sfc_map.content.AddressInfoMap;
import com.pelrovio.tool.MyConfig;
import com.pelrovio.tool.MyTool;

import java.util.ArrayList;

public class SFCMap extends Activity implements View.OnClickListener,View.OnTouchListener{
	/**
	 * Set by dialDialog and read by its OK handler to dismiss the chooser; each call to dialDialog
	 * replaces it.
	 */
	private AlertDialog dialog;
	/**
	 * line1 to line4 are the groups that open and close, and line_root1 to line_root4 are their
	 * header rows; line_map opens the map at position 0.
	 */
	private LinearLayout line_map,line1,line2,line3,line4,
	line_root1,line_root2,line_root3,line_root4;
	private Button btn_back,btn_a1,btn_a2,btn_b1,btn_b2,btn_b3,btn_b4,btn_c1
					,btn_c2,btn_c3,btn_d1,btn_d2,btn_d3;
	/**
	 * Replaced by each popup builder; a close button dismisses whatever this field holds when it
	 * is tapped.
	 */
	private PopupWindow popup;
	/**
	 * Index of the checked number in the dialDialog chooser, reset to 0 each time the chooser
	 * opens.
	 */
	private int selectedIndex=0;
	private ImageView img1,img2,img3,img4;
	/**
	 * Display width in pixels, read in init; p_part_business_show sizes its popup from it.
	 */
	private int width=0;
	/**
	 * Both lists hold four entries in header order, so index 0 to 3 in setVisible and setImgFocus
	 * stands for group 1 to 4.
	 */
	private ArrayList<ImageView> list_img;
	private ArrayList<LinearLayout> list_line;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.address_info);
		init();
	}
	public void init(){
		width= getWindowManager().getDefaultDisplay().getWidth();
		list_img=new ArrayList<ImageView>();
		list_line=new ArrayList<LinearLayout>();
		line_map=(LinearLayout)findViewById(R.id.line_map);
		line1=(LinearLayout)findViewById(R.id.line1);
		line2=(LinearLayout)findViewById(R.id.line2);
		line3=(LinearLayout)findViewById(R.id.line3);
		line4=(LinearLayout)findViewById(R.id.line4);
		line_root1=(LinearLayout)findViewById(R.id.line_root1);
		line_root2=(LinearLayout)findViewById(R.id.line_root2);
		line_root3=(LinearLayout)findViewById(R.id.line_root3);
		line_root4=(LinearLayout)findViewById(R.id.line_root4);
		btn_back=(Button)findViewById(R.id.btn_back);
		btn_a1=(Button)findViewById(R.id.btn_a1);
		btn_a2=(Button)findViewById(R.id.btn_a2);
		btn_b1=(Button)findViewById(R.id.btn_b1);
		btn_b2=(Button)findViewById(R.id.btn_b2);
		btn_b3=(Button)findViewById(R.id.btn_b3);
		btn_b4=(Button)findViewById(R.id.btn_b4);
		btn_c1=(Button)findViewById(R.id.btn_c1);
		btn_c2=(Button)findViewById(R.id.btn_c2);
		btn_c3=(Button)findViewById(R.id.btn_c3);
		btn_d1=(Button)findViewById(R.id.btn_d1);
		btn_d2=(Button)findViewById(R.id.btn_d2);
		btn_d3=(Button)findViewById(R.id.btn_d3);
		img1=(ImageView)findViewById(R.id.img1);
		img2=(ImageView)findViewById(R.id.img2);
		img3=(ImageView)findViewById(R.id.img3);
		img4=(ImageView)findViewById(R.id.img4);
		// Header rows get both a click and a touch listener: the touch changes the arrow and the
		// click toggles the group.
		line_map.setOnClickListener(this);
		line_root1.setOnClickListener(this);
		line_root2.setOnClickListener(this);
		line_root3.setOnClickListener(this);
		line_root4.setOnClickListener(this);
		
		line_root1.setOnTouchListener(this);
		line_root2.setOnTouchListener(this);
		line_root3.setOnTouchListener(this);
		line_root4.setOnTouchListener(this);
		btn_back.setOnClickListener(this);
		btn_a1.setOnClickListener(this);
		btn_a2.setOnClickListener(this);
		btn_b1.setOnClickListener(this);
		btn_b2.setOnClickListener(this);
		btn_b3.setOnClickListener(this);
		btn_b4.setOnClickListener(this);
		btn_c1.setOnClickListener(this);
		btn_c2.setOnClickListener(this);
		btn_c3.setOnClickListener(this);
		btn_d1.setOnClickListener(this);
		btn_d2.setOnClickListener(this);
		btn_d3.setOnClickListener(this);
		
		// The order of these adds fixes which index each header passes to setVisible and
		// setImgFocus; position must stay within 0 to 3 or get() throws.
		list_line.add(line1);
		list_line.add(line2);
		list_line.add(line3);
		list_line.add(line4);
		list_img.add(img1);
		list_img.add(img2);
		list_img.add(img3);
		list_img.add(img4);
	}
	/**
	 * Toggles the group at position and hides every other group, so at most one is open. Opening
	 * plays top_in_quick, and closing has no animation. Example: with group 2 open, setVisible(0)
	 * shows group 0 and the loop hides group 2; a second setVisible(0) hides group 0 as well.
	 */
	private void setVisible(int position){
		if(list_line.get(position).getVisibility()==LinearLayout.VISIBLE){
			list_line.get(position).setVisibility(LinearLayout.GONE);
		}else{
			Animation animation=AnimationUtils.loadAnimation(this, R.anim.top_in_quick);
			list_line.get(position).setVisibility(LinearLayout.VISIBLE);
			list_line.get(position).setAnimation(animation);
		}
		for(int i=0;i<list_line.size();i++){
			if(i!=position){
				list_line.get(i).setVisibility(LinearLayout.GONE);
			}
		}
	}
	/**
	 * -1 resets all four arrows to down; any other position sets down1 on that arrow and down on
	 * the rest, e.g. 2 gives down, down, down1, down. A position outside 0 to 3 matches no index,
	 * so all four arrows end up down.
	 */
	private void setImgFocus(int position){
		if(position==-1){
			for(int i=0;i<list_img.size();i++){
				list_img.get(i).setImageResource(R.drawable.down);
			}
			return ;
		}
		for(int i=0;i<list_img.size();i++){
			if(i==position){
				list_img.get(i).setImageResource(R.drawable.down1);
			}else{
				list_img.get(i).setImageResource(R.drawable.down);
			}
		}
	}
	/**
	 * Highlights a header's arrow while the finger is down and resets all arrows on up or cancel.
	 * Returning false leaves the event unconsumed, so the row still sees its click and onClick
	 * toggles the group.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.line_root1:
			if(event.getAction() ==event.ACTION_DOWN){
				setImgFocus(0);
			}else if(event.getAction() ==event.ACTION_CANCEL||event.getAction() ==event.ACTION_UP){
				setImgFocus(-1);
			}
			break;
		case R.id.line_root2:
			if(event.getAction() ==event.ACTION_DOWN){
				setImgFocus(1);
			}else if(event.getAction() ==event.ACTION_CANCEL||event.getAction() ==event.ACTION_UP){
				setImgFocus(-1);
			}
			break;
		case R.id.line_root3:
			if(event.getAction() ==event.ACTION_DOWN){
				setImgFocus(2);
			}else if(event.getAction() ==event.ACTION_CANCEL||event.getAction() ==event.ACTION_UP){
				setImgFocus(-1);
			}
			break;
		case R.id.line_root4:
			if(event.getAction() ==event.ACTION_DOWN){
				setImgFocus(3);
			}else if(event.getAction() ==event.ACTION_CANCEL||event.getAction() ==event.ACTION_UP){
				setImgFocus(-1);
			}
			break;
		default:
			break;
		}
		return false;
	}
	/**
	 * A header toggles its group. A button either opens the map screen with a position from 0 to
	 * 4, or opens a popup with text arrays in the order that popup reads them.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			MyTool.MyAnim(this, MyConfig.EXIT_NORMAL);
			break;
		case R.id.line_map:
			startMapActivity(0);
			break;
		case R.id.line_root1:
			setVisible(0);
			break;
		case R.id.btn_a1:
			p_head_business_show();
			break;
		case R.id.btn_a2:
			startMapActivity(1);
			break;
		case R.id.line_root2:
			setVisible(1);
			break;
		case R.id.btn_b1:
			// The first array fills the title and then tv1 to tv4, so it needs five entries. The
			// second holds dialable numbers: one entry dials directly, and more open MyDialog.
			p_part_business_show(new String[]{
					getString(R.string.address_sz_office),
					getString(R.string.address_sz_a1),
					"100001","075500000001",
					getString(R.string.address_sz_a2)
			},new String[]{
					"075500000001"
			});
			break;
		case R.id.btn_b2:
			// The fourth display string joins several numbers with slashes, so the dialable
			// numbers are passed separately as four entries.
			p_part_business_show(new String[]{
					getString(R.string.address_business_center),
					getString(R.string.address_sz_b1),
					"100001","0755-00000002/00000003/00000004/00000005",
					getString(R.string.address_sz_b2)
			},new String[]{
					"075500000002",
					"075500000003",
					"075500000004",
					"075500000005",
			});
			break;
		case R.id.btn_b3:
			// p_delivery_show needs three strings, set on tv1, tv2 and tv3 in order.
			p_delivery_show(new String[]{
					getString(R.string.address_sz_d_t),
					getString(R.string.address_sz_d_a),
					getString(R.string.address_sz_d_s)
			});
			break;
		case R.id.btn_b4:
			startMapActivity(2);
			break;	
		case R.id.line_root3:
			setVisible(2);
			break;
		case R.id.btn_c1:
			p_part_business_show(new String[]{
					getString(R.string.address_gz_office),
					getString(R.string.address_gz_a1),
					"100002","020-00000006/00000007",
					getString(R.string.address_gz_a2)
			},new String[]{
					"02000000006",
					"02000000007",
			});
			break;
		case R.id.btn_c2:
			p_delivery_show(new String[]{
					getString(R.string.address_gz_d_t),
					getString(R.string.address_gz_d_a),
					getString(R.string.address_gz_d_s)
			});
			break;
		case R.id.btn_c3:
			startMapActivity(3);
			break;
		case R.id.line_root4:
			setVisible(3);
			break;
		case R.id.btn_d1:
			p_part_business_show(new String[]{
					getString(R.string.address_sh_office),
					getString(R.string.address_sh_a1),
					"100003","021-00000008/00000009",
					getString(R.string.address_sh_a2)
			},new String[]{
					"02100000008","02100000009"
			});
			break;
		case R.id.btn_d2:
			p_delivery_show(new String[]{
					getString(R.string.address_sh_d_t),
					getString(R.string.address_sh_d_a),
					getString(R.string.address_sh_d_s)
			});
			break;
		case R.id.btn_d3:
			startMapActivity(4);
			break;
		}
	}
	/*** head_business **/
	private void p_head_business_show(){
		// Builds a full-screen popup dropped below the view with id line. Outside touches do not
		// dismiss it, unlike the other two popups, so btn_close is the way out that this code sets
		// up.
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.center_in);
		LayoutInflater factory = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = factory.inflate(R.layout.address_head_contact_p,null);
		popup=new PopupWindow(v, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		popup.setOutsideTouchable(false);
		popup.setFocusable(true);
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.showAsDropDown(findViewById(R.id.line),0, 0);
		v.setAnimation(animation); 
		v.setFocusableInTouchMode(true);
		Button btn_close=(Button)v.findViewById(R.id.btn_close);
		LinearLayout p_line1=(LinearLayout)v.findViewById(R.id.p_line1);
		LinearLayout p_line2=(LinearLayout)v.findViewById(R.id.p_line2);
		LinearLayout p_line3=(LinearLayout)v.findViewById(R.id.p_line3);
		LinearLayout p_line4=(LinearLayout)v.findViewById(R.id.p_line4);
		Button btn_sendmsg=(Button)v.findViewById(R.id.btn_sendmsg);
		Button btn_sendmsg1=(Button)v.findViewById(R.id.btn_sendmsg1);
		// Each mail button opens a compose screen addressed to a fixed mailbox; the catch shows a
		// toast when no app handles ACTION_SENDTO.
		btn_sendmsg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SENDTO, 
						Uri.fromParts("mailto", "shipping_support@company.example", null));   
						  try{
						   startActivity(intent);   
						  }catch(Exception e){
							  Toast.makeText(SFCMap.this,"对不起,您的手机暂不支持此功能",Toast.LENGTH_SHORT).show();
						  }
			}
		});
		btn_sendmsg1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SENDTO, 
						Uri.fromParts("mailto", "marketing@company.example", null));   
						  try{
						   startActivity(intent);   
						  }catch(Exception e){
							  Toast.makeText(SFCMap.this,"对不起,您的手机暂不支持此功能",Toast.LENGTH_SHORT).show();
						  }
			}
		});
		btn_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		// p_line1 and p_line3 open the dialer with the same number.
		p_line1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:4000000000"));
				startActivity(intent); 
			}
		});
		// This row has four numbers, so it goes through dialDialog to let the user pick one.
		p_line2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String[] strs=new String[]{
						"075500000002",
						"075500000003",
						"075500000004",
						"075500000005",
				};
				dialDialog(strs);
			}
		});
		p_line3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:4000000000"));
				startActivity(intent); 
			}
		});
		p_line4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:075500000010"));
				startActivity(intent); 
			}
		});
	}
	/**
	 * Shows a single-choice list of numbers. The list handler only records the checked index, and
	 * OK dismisses the dialog and dials the entry at that index. OK handles indexes 0 to 3 only;
	 * for any other checked index it does nothing.
	 */
	private void dialDialog(final String[] strs){
		// the list opens with the first number checked
		selectedIndex=0;
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle("请选择");
		ab.setIcon(R.drawable.info);
		// The 0 here must match the reset of selectedIndex above; otherwise OK could dial a number
		// other than the one shown as checked.
		ab.setSingleChoiceItems(strs, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				selectedIndex=which;
			}
		});
		ab.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Example: checking the third entry sets selectedIndex to 2, so OK dismisses the
				// dialog through the dialog field and dials strs[2].
				if(selectedIndex==0){
					SFCMap.this.dialog.dismiss();
					Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+strs[0]));
					startActivity(intent); 
				}
				if(selectedIndex==1){
					SFCMap.this.dialog.dismiss();
					Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+strs[1]));
					startActivity(intent); 
				}
				if(selectedIndex==2){
					SFCMap.this.dialog.dismiss();
					Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+strs[2]));
					startActivity(intent); 
				}
				if(selectedIndex==3){
					SFCMap.this.dialog.dismiss();
					Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+strs[3]));
					startActivity(intent); 
				}
			}
		});
		// Cancel has no listener, so the dialog just closes and nothing is dialed.
		ab.setNegativeButton("取消", null);
		// Stored in the field so the OK handler, which runs later, can reach and dismiss it.
		dialog = ab.create();
		dialog.show();
	}
	/*** part_business **/
	private void p_part_business_show(final String[] strs,final String[] phones){
		// Shows a centered popup that closes on an outside touch. strs needs five entries: the
		// title and then tv1 to tv4. phones needs at least one entry, since the dial row reads
		// phones[0] or hands the whole array to MyDialog.
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.center_in);
		LayoutInflater factory = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = factory.inflate(R.layout.address_contact_common_p,null);
		// width*5/6 multiplies before the integer division, so a width of 720 gives 600 pixels.
		popup=new PopupWindow(v, width*5/6, LayoutParams.WRAP_CONTENT);
		popup.setOutsideTouchable(true);
		popup.setFocusable(true);
		popup.setBackgroundDrawable(new BitmapDrawable());
		// Shown centered over the window rather than dropped below the line view as the other two
		// popups are.
		popup.showAtLocation((View) findViewById(R.id.line), Gravity.CENTER, 0, 0);
		v.setAnimation(animation); 
		v.setFocusableInTouchMode(true);
		Button btn_close=(Button)v.findViewById(R.id.btn_close);
		TextView tv_title=(TextView)v.findViewById(R.id.tv_title);
		LinearLayout p_line_dial=(LinearLayout)v.findViewById(R.id.p_line_dial);
		TextView tv1=(TextView)v.findViewById(R.id.tv1);
		TextView tv2=(TextView)v.findViewById(R.id.tv2);
		TextView tv3=(TextView)v.findViewById(R.id.tv3);
		TextView tv4=(TextView)v.findViewById(R.id.tv4);
		btn_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		p_line_dial.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(phones.length==1){
					Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+phones[0]));
					startActivity(intent); 
				}else{
					new MyDialog(SFCMap.this, phones);
				}
			}
		});
		tv_title.setText(strs[0]);	
		tv1.setText(strs[1]);	
		tv2.setText(strs[2]);	
		tv3.setText(strs[3]);	
		tv4.setText(strs[4]);	
	}
	/*** delivery **/
	private void p_delivery_show(final String[] strs){
		// Full-screen popup dropped below the line view that closes on an outside touch; strs
		// needs three entries, for tv1 to tv3.
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.center_in);
		LayoutInflater factory = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = factory.inflate(R.layout.address_delivery_p,null);
		popup=new PopupWindow(v, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		popup.setOutsideTouchable(true);
		popup.setFocusable(true);
		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.showAsDropDown(findViewById(R.id.line),0, 0);
		v.setAnimation(animation); 
		v.setFocusableInTouchMode(true);
		Button btn_close=(Button)v.findViewById(R.id.btn_close);
		TextView tv1=(TextView)v.findViewById(R.id.tv1);
		TextView tv2=(TextView)v.findViewById(R.id.tv2);
		TextView tv3=(TextView)v.findViewById(R.id.tv3);
		btn_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		tv1.setText(strs[0]);
		tv2.setText(strs[1]);
		tv3.setText(strs[2]);
	}
	/**
	 * Opens AddressInfoMap with the int extra SFC set to position. Callers pass 0 for line_map and
	 * 1 to 4 for the last button of each group. MyAnim with ENTER_NORMAL runs after startActivity.
	 */
	private void startMapActivity(int position){
		Intent intent=new Intent(this,AddressInfoMap.class);
		intent.putExtra("SFC", position);
		startActivity(intent);
		MyTool.MyAnim(this, MyConfig.ENTER_NORMAL);
	}
	/**
	 * The back key finishes the screen and calls MyTool.MyAnim with MyConfig.EXIT_NORMAL, the same as btn_back. The
	 * key is still passed on to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			MyTool.MyAnim(this, MyConfig.EXIT_NORMAL);
		}
		return super.onKeyDown(keyCode, event);
	}
}
