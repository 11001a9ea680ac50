/*
 * Shows the news list page by page from the GetNewsList web service, in a ListView with a
 * tap-to-refresh header and a load-more footer. loadData builds a request for the current
 * pageIndex and runs it in an AsyncTaskNews taken from AsyncTaskPool. onPostExecute merges the
 * returned page into newsList and calls bindListView, which updates the adapter, header and footer
 * and advances pageIndex. refresh resets pageIndex and haveMore so that the next reply replaces
 * the list. The taskNews field is shared state that loadData, refresh and onDestroy check to see
 * whether a load is running.
 */
package com.valmefen.gyoa.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valmefen.gyoa.entity.ErrorCode;
import com.valmefen.gyoa.entity.News;
import com.valmefen.gyoa.trans.RequestPacket;
import com.valmefen.gyoa.trans.ResponseHandler;
import com.valmefen.gyoa.trans.ServerException;
import com.valmefen.gyoa.trans.TransServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class NewsList extends Activity implements View.OnClickListener {
	/**
	 * Rows asked for per request; a reply with fewer rows than this marks the last page.
	 */
	private static final int PAGE_SIZE = 10;

	private ListView list;
	private View listFooter;

	private Button btnGetMore = null;
	private NewsAdapter adapter;
	private ArrayList<News> newsList = null;

	private View refresh_header;
	private ProgressBar progress_refresh;
	private TextView loading_msg_refresh;

	/**
	 * 1-based page that the next loadData asks for; bindListView raises it after each full page,
	 * and refresh sets it back to 1.
	 */
	private int pageIndex = 1;
	/**
	 * Cleared by onPostExecute when a page comes back short; while it is false, bindListView takes
	 * the footer out of the list.
	 */
	private boolean haveMore = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Views are set up and data is loaded only when the ticket check passes.
		if (Utility.authTicket(this)) {
			setContentView(R.layout.news);

			initView();

			loadData();
		}
	}

	private void initView() {
		list = (ListView) findViewById(R.id.ListView01);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// ListView positions count the refresh header, so the header count is subtracted
				// to get the adapter index; with one header, position 1 is item 0.
				News item = (News) adapter.getItem(position
						- list.getHeaderViewsCount());

				Intent intent = new Intent(NewsList.this, WebBrower.class);
				intent.putExtra("Id", item.NewsId);
				intent.putExtra("Title", item.Title);
				intent.putExtra("Url", item.Url);
				intent.putExtra("act", "NewsList");

				startActivity(intent);
			}
		});

		LayoutInflater inflater = getLayoutInflater();
		// The footer is added with isSelectable false, so it never reaches the item click handler
		// above; its button loads the next page.
		listFooter = inflater.inflate(R.layout.foot_more, null);
		btnGetMore = (Button) listFooter.findViewById(R.id.btnGetMore);
		btnGetMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadData();
			}
		});
		list.addFooterView(listFooter, null, false);

		TabBar.bindTabBar(this, TabBar.TAB_NEWS);

		// Header and footer are added before any setAdapter call, as older ListView versions
		// require.
		refresh_header = inflater.inflate(R.layout.refresh_header, null);
		progress_refresh = (ProgressBar) refresh_header
				.findViewById(R.id.progress_refresh);
		loading_msg_refresh = (TextView) refresh_header
				.findViewById(R.id.loading_msg_refresh);
		list.addHeaderView(refresh_header, 0, false);
		refresh_header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});

		// placeholder adapter; the real one is created in bindListView()
		list.setAdapter(new NewsAdapter(null));

		// Hidden until the first page arrives; bindListView shows it while more pages remain.
		listFooter.setVisibility(View.GONE);
	}

	/**
	 * 创建菜单
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids reuse the string resource ids, so onOptionsItemSelected switches on them; the
		// order values 0, 3, 4 and 10 set where each item sits.
		menu.add(0, R.string.optionmenu_home, 0, R.string.optionmenu_home)
				.setIcon(R.drawable.index_ico);

		menu.add(0, R.string.optionmenu_refresh, 3,
				R.string.optionmenu_refresh).setIcon(R.drawable.refresh_ico);

		menu.add(0, R.string.optionmenu_setting, 4,
				R.string.optionmenu_setting).setIcon(R.drawable.setting_ico);
		menu.add(0, R.string.optionmenu_exit, 10, R.string.optionmenu_exit)
				.setIcon(R.drawable.quit_ico);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * 菜单单击事件
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.optionmenu_home:
			// Switches the app's main tab through MainTab's static tab host and radio button.
			MainTab.tabHost.setCurrentTabByTag("tabHome");
			MainTab.tabHome.setChecked(true);
			break;
		case R.string.optionmenu_refresh:
			refresh();
			break;
		case R.string.optionmenu_setting:
			Intent intent = new Intent(this, Setting.class);
			intent.putExtra("act", "NewsList");
			startActivity(intent);
			break;
		case R.string.optionmenu_exit:
			// Exit stops the background service and clears its notifications before leaving the
			// client.
			stopService(new Intent(this, DaemonService.class));
			Utility.cancelAllNotificationMessage(this);

			Utility.exitClient(this);
			break;
		}
		return true;
	}

	private void loadData() {
		// Only one load runs at a time: while taskNews is running, a second call from the footer,
		// header or menu is dropped.
		if (null != taskNews
				&& taskNews.getStatus().equals(AsyncTask.Status.RUNNING)) {
			Utility.println("taskNews is busy");
		} else {
			loading_msg_refresh.setText(getString(R.string.alert_loading));
			progress_refresh.setVisibility(TextView.VISIBLE);

			RequestPacket request = new RequestPacket();
			request.serviceNameSpace = Utility.getServiceNameSpace(this);
			request.servicePath = "/UserInterFace.asmx";
			request.action = "GetNewsList";
			request.addArgument("authCode", Utility.getTicket(this).AuthCode);
			// Asks for all news, read and unread, one page of PAGE_SIZE items at pageIndex.
			request.addArgument("notReaded", false);
			request.addArgument("pageIndex", pageIndex);
			request.addArgument("pageSize", PAGE_SIZE);

			// The request is sent and the footer button disabled only when the pool returns a
			// task; the disabled button stops further taps from starting loads.
			taskNews = (AsyncTaskNews) AsyncTaskPool.addTask(new AsyncTaskNews());
			if (null != taskNews) {
				taskNews.execute(request);

				btnGetMore.setText(R.string.alert_loading);
				btnGetMore.setEnabled(false);
			}
		}
	}

	private void bindListView() {
		// The adapter is made on the first successful load and wraps newsList itself, so pages
		// later added to or cleared from newsList show after notifyDataSetChanged without a new
		// adapter.
		if (adapter == null) {
			adapter = new NewsAdapter(newsList);
			list.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		loading_msg_refresh
				.setText(this.getString(R.string.optionmenu_refresh));
		progress_refresh.setVisibility(TextView.GONE);

		// Example: a full page of 10 with pageIndex 2 keeps the footer and sets pageIndex to 3; a
		// page of 7 has already set haveMore false, so pageIndex stays and the footer is removed.
		if (haveMore) {
			btnGetMore.setText(R.string.footer_loadmore);
			btnGetMore.setEnabled(true);

			pageIndex += 1;
			// a refresh brings back the footer that the last page took out
			if (list.getFooterViewsCount() == 0) list.addFooterView(listFooter, null, false);
			listFooter.setVisibility(View.VISIBLE);
		} else {
			list.removeFooterView(listFooter);
		}
	}

	private void refresh() {
		// While a load runs, the refresh is ignored.
		if(taskNews != null && taskNews.getStatus().equals(AsyncTask.Status.RUNNING))
			return;
		// Resetting pageIndex to 1 makes onPostExecute clear newsList before adding the reply, and
		// resetting haveMore lets the footer come back.
		pageIndex = 1;
		haveMore = true;

		btnGetMore.setVisibility(View.VISIBLE);
		loadData();

		// Scrolls to the first item below the refresh header.
		list.setSelectionAfterHeaderView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		// Back opens the home screen instead of finishing, so this activity and its loaded list
		// stay alive behind it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent MyIntent = new Intent(Intent.ACTION_MAIN);
			MyIntent.addCategory(Intent.CATEGORY_HOME);
			startActivity(MyIntent);
			ret = true;

			Utility.println("NewsList.onKeyDown.KEYCODE_BACK");
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			Intent MyIntent = new Intent(Intent.ACTION_MAIN);
			MyIntent.addCategory(Intent.CATEGORY_HOME);
			startActivity(MyIntent);
			break;
		case R.id.btnRefresh:
			refresh();
			break;
		}
	}

	/**
	 * Last load task started, or null before the first load; loadData, refresh and onDestroy read
	 * it to see whether a load is running.
	 */
	AsyncTaskNews taskNews = null;

	/**
	 * Runs the service call off the UI thread and hands back a Message: arg2 of 200 means success,
	 * with the parsed list under key List in its data; otherwise onPostExecute passes arg1 to
	 * getString for a toast.
	 */
	class AsyncTaskNews extends
			AsyncTask<RequestPacket, Void, android.os.Message> {
		@Override
		protected Message doInBackground(RequestPacket... params) {
			RequestPacket request = params[0];
			final Message msg = new Message();

			TransServer server = new TransServer(
					Utility.getHttpServerHost(NewsList.this));
			// msg is returned right after request, so its fields are filled only if request calls
			// the handler before it returns.
			server.request(request, new ResponseHandler() {
				@Override
				public void onError(Object sender, RequestPacket request,
						Exception e) {
					System.out.println(request.action + " onError");

					// This is an exact class match: only a ServerException itself counts as a
					// server error, and any other exception, subclasses included, is reported as a
					// network error.
					if (e.getClass().equals(ServerException.class)) {
						msg.arg1 = R.string.alert_ServerErr;
					} else {
						msg.arg1 = R.string.alert_NetWorkErr;
					}
				}

				@Override
				public void onReceive(Object sender, RequestPacket request,
						String result) {
					// A reply of two characters or fewer is taken as an error code, not a list.
					if (result.length() <= 2) {
						int errorCode = ErrorCode.getError(result);
						msg.arg1 = errorCode;

					} else {
						ArrayList<News> list = News.parseArray(result);

						msg.arg2 = 200;
						Bundle data = new Bundle();
						data.putParcelableArrayList("List", list);
						msg.setData(data);
					}
				}
			});

			return msg;
		}

		@Override
		protected void onPostExecute(android.os.Message msg) {
			// A cancelled task only restores the header text and spinner; the list and page state
			// are left unchanged.
			if (isCancelled()) {
				loading_msg_refresh
						.setText(getString(R.string.optionmenu_refresh));
				progress_refresh.setVisibility(TextView.GONE);

				Utility.println(toString() + " had call cancel.");
				return;
			}

			if (msg.arg2 == 200) {
				ArrayList<News> list = msg.getData().getParcelableArrayList(
						"List");
				// A short page, such as 7 of 10, means no more pages. A full last page is found
				// one request later, when the next page returns fewer items.
				if (list.size() < PAGE_SIZE) {
					haveMore = false;
				}

				// The first page becomes newsList itself; after that, a page-1 reply from refresh
				// replaces the content, and any other page is appended.
				if (newsList == null) {
					newsList = list;
				} else {
					if (pageIndex == 1) {
						newsList.clear();
					}

					newsList.addAll(list);
				}

				bindListView();
			} else {
				// On failure pageIndex is not advanced, so the footer button re-enabled below
				// retries the same page.
				Utility.showToast(NewsList.this, getString(msg.arg1),
						Toast.LENGTH_SHORT);

				btnGetMore.setText(R.string.footer_loadmore);
				btnGetMore.setEnabled(true);

				loading_msg_refresh
						.setText(getString(R.string.optionmenu_refresh));
				progress_refresh.setVisibility(TextView.GONE);
			}

			// Returns the task to the pool on both success and failure.
			AsyncTaskPool.finishTask(this);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			// Tells the pool that this task ended by cancellation.
			AsyncTaskPool.cancelTask(this);
		}
	}

	/**
	 * Binds News items to news_listitem rows, keeping each row's looked-up views in a ViewHolder
	 * stored as the row's tag.
	 */
	protected class NewsAdapter extends BaseAdapter {
		private LayoutInflater inflater = getLayoutInflater();
		private ArrayList<News> list;

		BitmapDrawable iconReaded = null;
		BitmapDrawable iconNew = null;

		public NewsAdapter(ArrayList<News> items) {
			list = items;

			iconReaded = new BitmapDrawable(BitmapFactory.decodeResource(
					getResources(), android.R.drawable.star_off));
			iconNew = new BitmapDrawable(BitmapFactory.decodeResource(
					getResources(), android.R.drawable.star_on));
		}

		@Override
		public int getCount() {
			// A null list, as in the placeholder adapter, shows no rows.
			return (list == null) ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions past the end give null instead of throwing.
			return (position < list.size()) ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void reload(ArrayList<News> list) {
			this.list = list;
		}

		public void addItem(News item) {
			list.add(item);
		}

		public void removeItem(int position) {
			list.remove(position);
		}

		public ArrayList<News> getAllItem() {
			return this.list;
		}

		public void clear() {
			list.clear();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			News item = list.get(position);

			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.news_listitem, null);
				holder = new ViewHolder();
				holder.labTitle = (TextView) convertView
						.findViewById(R.id.labTitle);
				holder.labIntro = (TextView) convertView
						.findViewById(R.id.labIntro);
				holder.labDate = (TextView) convertView
						.findViewById(R.id.labDate);
				holder.imgReaded = (ImageView) convertView
						.findViewById(R.id.imgReaded);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.labTitle.setText(item.Title);

			holder.labIntro.setText(item.Intro);

			// The pattern M月d日 prints month and day without zero padding.
			SimpleDateFormat dateFormat = new SimpleDateFormat("M月d日");
			holder.labDate.setText(dateFormat.format(item.PublishDate));
			// Read items get the empty star and unread ones the filled star.
			holder.imgReaded.setImageResource(item.Readed ? android.R.drawable.star_off : android.R.drawable.star_on);

			return convertView;
		}

		private class ViewHolder {
			TextView labTitle;
			TextView labIntro;
			TextView labDate;
			ImageView imgReaded;
		}
	}

	@Override
	protected void onDestroy() {
		// A load still running is cancelled through the pool, so its result isn't applied after
		// the activity is gone.
		if (null != taskNews
				&& taskNews.getStatus().equals(AsyncTask.Status.RUNNING)) {
			AsyncTaskPool.cancelTask(taskNews);
		}

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Rebinds the tab bar on each return so that the news tab shows as current.
		TabBar.bindTabBar(this, TabBar.TAB_NEWS);

		super.onResume();
	}
}
