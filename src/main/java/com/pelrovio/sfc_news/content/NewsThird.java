/*
 * Shows a paged list of question-and-answer items, fetched twelve per page from a web service, and
 * handles paging and refresh the same way as the news list. A background parseNews thread parses
 * the XML "info" items into listTemp for appended pages or listOriginal for a refresh, then
 * signals handler, which updates list on the UI thread. Reaching the bottom loads the next page,
 * pulling down reloads page one, and tapping a row opens NewsDetail with the question and answer.
 * The flags bool and complete allow only one scroll request at a time and none after an empty
 * page.
 */
package com.pelrovio.sfc_news.content;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrovio.adapter.Base64Coder;
import com.pelrovio.bean.NewsAnswerBean;
import com.pelrovio.cover.R;
import com.pelrovio.myview.MyListView;
import com.pelrovio.tool.MyConfig;
import com.pelrovio.tool.MyTool;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NewsThird extends Activity implements AdapterView.OnItemClickListener, MyListView.OnRefreshListener, AbsListView.OnScrollListener{

	private MyListView listView;
	private ListAdapter adapter;
	private LinearLayout line_loading;
	private ImageView img_loading;
	private AnimationDrawable loadingAnimation;
	private View rootView;
	private LinearLayout lineFootLoading;
	private TextView tvNoMore;
	
	private ArrayList<String> array;
	/**
	 * Becomes true once a request returns zero items; onScroll then stops paging until a refresh
	 * resets it.
	 */
	private boolean complete;
	
	//以下均为当前页面的数据
	private int currentPage;
	/**
	 * Controls scroll loading: false until the first page is shown, false while a page request is
	 * running, and true again after a result or a failure.
	 */
	private boolean bool;
	private ArrayList<NewsAnswerBean> list;// 总共列表
	/**
	 * Cleared before each append request, because case 10 appends its whole content to list.
	 */
	private ArrayList<NewsAnswerBean> listTemp;// 记录每次滚动时的临时列表
	private ArrayList<NewsAnswerBean> listOriginal;// 下拉刷新时使用
	
	public NewsThird(){
		complete = false;
		adapter=new ListAdapter();
		currentPage = 1;
		bool = false;
		list = new ArrayList<NewsAnswerBean>();
		listTemp = new ArrayList<NewsAnswerBean>();
		listOriginal = new ArrayList<NewsAnswerBean>();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_first);
		init();
	}
	
	/**
	 * Uses the same layout and footer setup as the news list. The list stays hidden behind the
	 * loading animation until page 1, requested with state 0, arrives.
	 */
	public void init() {
		listView = (MyListView) findViewById(R.id.mytrade);
		listView.setOnScrollListener(this);
		rootView = LayoutInflater.from(this).inflate(R.layout.list_foot_view, null);
		lineFootLoading = (LinearLayout) rootView.findViewById(R.id.lineFootLoading);
		tvNoMore = (TextView) rootView.findViewById(R.id.tvNoMore);
		listView.addFooterView(rootView);
		listView.setonRefreshListener(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setVisibility(View.GONE);
		line_loading = (LinearLayout)this.findViewById(R.id.line_loading);
		img_loading = (ImageView) this.findViewById(R.id.img_loading);
		loadingAnimation = (AnimationDrawable) img_loading.getBackground();
		// Because the listener is never removed, the animation's start() runs before each draw
		// pass.
		ViewTreeObserver.OnPreDrawListener opdl = new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				loadingAnimation.start();
				return true;
			}
		};
		img_loading.getViewTreeObserver().addOnPreDrawListener(opdl);
		listTemp.clear();
		parseNews(1, 0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions map to list indices minus one, so position 1 selects list.get(0). Positions
		// past list.size(), such as the footer, do nothing.
		if(position<=list.size())
		{
			array=new ArrayList<String>();
			array.add(list.get(position-1).question);
			array.add(list.get(position-1).answer);
			Intent intent=new Intent(this,NewsDetail.class);
			// The detail screen gets the question as the first element and the answer as the
			// second, under key "A".
			intent.putStringArrayListExtra("A", array);
			this.startActivity(intent);
			MyTool.MyAnim(this, MyConfig.ENTER_NORMAL);
		}
	}
	
	@Override
	public void onRefresh() {
		// Starts over from page 1. The current rows stay visible until case 12 replaces them with
		// listOriginal.
		complete=false;
		bool=true;
		currentPage=1;
		listOriginal.clear();
		parseNews(currentPage, 1);
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
		// True when the bottom row is showing, e.g. 10 + 6 == 16. The bool and complete checks
		// keep a single request in flight and stop loading after the last page.
		if((firstVisibleItem + visibleItemCount == totalItemCount) && bool && !complete){
			bool=false;
			currentPage++;
			listTemp.clear();
			parseNews(currentPage, 0);
		}
	}

	/**
	 * Reads list directly for every row, so changes to list must happen on the UI thread before
	 * notifyDataSetChanged.
	 */
	public class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row is inflated fresh and shows only the question text.
			View v = LayoutInflater.from(NewsThird.this).inflate(R.layout.news_item_third, null);
			TextView tv_question = (TextView)v.findViewById(R.id.tv_question);
			tv_question.setText(list.get(position).question);
			return v;
		}
	}
	
	/**
	 * 咨询及回答
	 * @param page
	 */
	public void parseNews(final int page,final int state){
		// The request takes only the page number, with no category. The state argument picks the
		// target buffer and the result code: 0 gives listTemp and 10, 1 gives listOriginal and 12.
		// No info elements gives 11, and any exception gives MSG_FAILED with arg2 = state.
		new Thread() {
			public void run() {
				try {
					URL dataUrl = new URL("https://www.newsservice.example/news-list/get-faq/page/" + page
							+ "/pageSize/12/detail/1");
					HttpURLConnection httpURLConnection = (HttpURLConnection) dataUrl.openConnection();
					InputStream is = httpURLConnection.getInputStream();
					DocumentBuilderFactory documentBuilderFactory = MyTool.newDocumentBuilderFactory();
					DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
					Document doc = documentBuilder.parse(is);
					Element docElement = doc.getDocumentElement();
					NodeList items = docElement.getElementsByTagName("info");
					if(items.getLength()==0){
						Message msg = new Message();
						msg.arg1 = 11;
						handler.sendMessage(msg);
					}
					else{
						if(state==0){
							for (int i = 0; i < items.getLength(); i++) {
								NewsAnswerBean newsDataBean = new NewsAnswerBean();
								Element element = (Element) items.item(i);
								// Both answer and question are decoded with
								// Base64Coder.decodeString. If either child is missing, item(0) is
								// null and the resulting exception leads to MSG_FAILED.
								newsDataBean.answer = Base64Coder.decodeString(element.getElementsByTagName("answer").item(0).getTextContent());
								newsDataBean.question = Base64Coder.decodeString(element.getElementsByTagName("question").item(0).getTextContent());
								listTemp.add(newsDataBean);
							}
							Message msg = new Message();
							msg.arg1 = 10;
							handler.sendMessage(msg);
						}
						else if(state==1){
							for (int i = 0; i < items.getLength(); i++) {
								NewsAnswerBean newsDataBean = new NewsAnswerBean();
								Element element = (Element) items.item(i);
								newsDataBean.answer = Base64Coder.decodeString(element.getElementsByTagName("answer").item(0).getTextContent());
								newsDataBean.question = Base64Coder.decodeString(element.getElementsByTagName("question").item(0).getTextContent());
								listOriginal.add(newsDataBean);
							}
							Message msg = new Message();
							msg.arg1 = 12;
							handler.sendMessage(msg);
						}
					}
				} 
				catch (Exception e) {
					e.printStackTrace();
					Message msg = new Message();
					msg.arg1 = MyConfig.MSG_FAILED;
					msg.arg2 = state;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	/**
	 * Runs on the main thread that created the activity, so it is the only place that changes list
	 * and the views after loading.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.arg1)
			{
			case 10:
				line_loading.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				// Adds the new page to the end of list and re-arms scroll loading.
				list.addAll(listTemp);
				adapter.notifyDataSetChanged();
				bool = true;
				break;
			case 11:
				// Ends paging: complete blocks onScroll, the footer shows the "no more" text, and
				// an active pull-to-refresh is closed.
				Toast.makeText(NewsThird.this, "没有更多新闻", Toast.LENGTH_SHORT).show();
				line_loading.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				listView.onRefreshComplete();
				complete=true;
				lineFootLoading.setVisibility(View.GONE);
				tvNoMore.setVisibility(View.VISIBLE);
				break;
			case 12:
				// Swaps in the refreshed first page, clears complete and restores the footer's
				// loading row.
				listView.onRefreshComplete();
				list.clear();
				list.addAll(listOriginal);
				adapter.notifyDataSetChanged();
				complete=false;
				lineFootLoading.setVisibility(View.VISIBLE);
				tvNoMore.setVisibility(View.GONE);
				break;
			case MyConfig.MSG_FAILED:
				Toast.makeText(NewsThird.this, "网络连接超时", Toast.LENGTH_SHORT).show();
				line_loading.setVisibility(View.GONE);
				// Refresh failures (arg2 == 1) only close the refresh header. A scroll failure on
				// page 4 resets currentPage to 3 and sets bool, so page 4 is requested again on
				// the next scroll.
				if(msg.arg2==1){
					listView.onRefreshComplete();
				}
				else if(currentPage>1){// 滚到底部时重新获取这一页
					currentPage--;
					bool=true;
				}
				break;
			}
		}
	};

}
