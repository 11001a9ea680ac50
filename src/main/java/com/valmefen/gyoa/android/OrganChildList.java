/*
 * Shows the child organizations of the firm code passed in the intent. They are fetched from the
 * server's GetFirm action by an AsyncTaskOrgan taken from AsyncTaskPool, then bound through
 * OrganAdapter. loadData starts the request and puts the header row into its loading state;
 * onPostExecute either stores the parsed list and calls bindListView, or shows the error and
 * restores the header. Tapping a row opens OrganEmployeeList when the firm has no sub-firms, or
 * another OrganChildList one level down, and forwards the employee-selection extras either way.
 * The header row, the refresh button and the refresh menu item all go through refresh.
 */
package com.valmefen.gyoa.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valmefen.gyoa.entity.ErrorCode;
import com.valmefen.gyoa.entity.Firm;
import com.valmefen.gyoa.trans.RequestPacket;
import com.valmefen.gyoa.trans.ResponseHandler;
import com.valmefen.gyoa.trans.ServerException;
import com.valmefen.gyoa.trans.TransServer;

import java.util.ArrayList;

public class OrganChildList extends Activity implements OnClickListener {
	// 每次从服务器加载的记录数
	private static final int PAGE_SIZE = 10;
	// 状态描述
	private TextView labTitle = null;// 标题栏
	private Button btnBack = null;// 返回按钮
	private Button btnRefresh = null;

	/**
	 * Stays null until the first successful load: initView attaches a separate, empty adapter, and
	 * bindListView later creates this one and swaps it in.
	 */
	private OrganAdapter adapter = null;// 数据适配器

	// 列表控件
	private ListView list = null;
	private ProgressBar progHeader = null;

	private View refresh_header = null;
	private ProgressBar progress_refresh = null;
	private TextView loading_msg_refresh = null;

	// 数据列表
	private ArrayList<Firm> organList = null;

	/**
	 * Reset together with haveMore by refresh; the request built in loadData sends neither of
	 * them.
	 */
	private int pageIndex = 1;

	private boolean haveMore = true;

	// 上级单位组织码
	private String FirmCode = "";

	// 是否用于选择收件人、抄送人、知会人
	private boolean selectEmployee = false;
	private String title = null;
	private String defaultSelected = null;

	/**
	 * Kept so loadData can refuse a second request while one is running, and so onDestroy can
	 * cancel it.
	 */
	AsyncTaskOrgan taskOrgan = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// When the ticket check fails nothing else is set up, so the views, adapter and task stay
		// null.
		if (Utility.authTicket(this)) {
			setContentView(R.layout.organchildlist);

			// Parameters are read before initView and loadData because the request uses FirmCode
			// and row taps forward the selection extras.
			getParameters();
			initView();

			loadData();

			// The activity is registered with Utility under this name only in selection mode.
			if (selectEmployee)
				Utility.addAct("OrganChildList", this);
		}
	}

	private void getParameters() {
		Intent from = this.getIntent();
		// Missing extras leave FirmCode, defaultSelected and title null, while SelectEmployee
		// falls back to false.
		FirmCode = from.getStringExtra("firmcode");
		selectEmployee = from.getBooleanExtra("SelectEmployee", false);
		defaultSelected = from.getStringExtra("DefaultSelected");
		title = from.getStringExtra("Title");
	}

	/**
	 * initialize all the views
	 */
	private void initView() {
		this.labTitle = (TextView) this.findViewById(R.id.labTitle);
		// The title starts with a count of 0 and is rewritten by bindListView with the loaded row
		// count.
		this.labTitle.setText(Utility.format(
				getString(R.string.contacts_organ_title), 0));
		// 获得返回button
		this.btnBack = (Button) this.findViewById(R.id.btnBack);
		this.btnBack.setOnClickListener(this);

		this.btnRefresh = (Button) this.findViewById(R.id.btnRefresh);
		this.btnRefresh.setOnClickListener(this);

		// 实例化ListView、加入到ViewRoot
		this.list = (ListView) this.findViewById(R.id.ListView01);
		this.list
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// ListView positions include the header row, so the header count is
						// subtracted; with the single refresh header, tapping position 1 gives
						// list index 0.
						Firm item = (Firm) adapter.getItem(position
								- list.getHeaderViewsCount());
						// A HasSubFirm of 0 leads to the employee list keyed by Qydm; any other
						// value drills down one level keyed by FirmCode.
						if (item.HasSubFirm == 0) {
							// 如果没有下级组织，则进入部门员工列表
							Intent intent = new Intent(OrganChildList.this,
									OrganEmployeeList.class);
							intent.putExtra("organId", item.Qydm);
							intent.putExtra("SelectEmployee", selectEmployee);
							intent.putExtra("Title",
									getString(R.string.office_detail_selectempl));
							intent.putExtra("DefaultSelected", defaultSelected);
							startActivity(intent);
						} else {
							// 如果有下级组织，则进入下级组织列表
							Intent intent = new Intent(OrganChildList.this,
									OrganChildList.class);
							intent.putExtra("firmcode", item.FirmCode);
							intent.putExtra("SelectEmployee", selectEmployee);
							intent.putExtra("Title",
									getString(R.string.office_detail_selectempl));
							intent.putExtra("DefaultSelected", defaultSelected);
							startActivity(intent);
						}
					}
				});

		progHeader = (ProgressBar) findViewById(R.id.progHeader);

		refresh_header = getLayoutInflater().inflate(R.layout.refresh_header,
				null);
		progress_refresh = (ProgressBar) refresh_header
				.findViewById(R.id.progress_refresh);
		loading_msg_refresh = (TextView) refresh_header
				.findViewById(R.id.loading_msg_refresh);
		// The header is added as not selectable, so taps on it skip onItemClick and reach only its
		// own click listener; it is added before setAdapter.
		list.addHeaderView(refresh_header, 0, false);

		refresh_header.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		// 设置适配器
		this.list.setAdapter(new OrganAdapter(null));
	}

	/**
	 * create option menu
	 * 
	 * @param menu
	 * @return boolean
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 增加首页菜单
		menu.add(0, R.string.optionmenu_home, 0, R.string.optionmenu_home)
				.setIcon(R.drawable.index_ico);

		// 增加刷新菜单
		menu.add(0, R.string.optionmenu_refresh, 3, R.string.optionmenu_refresh)
				.setIcon(R.drawable.refresh_ico);

		// 增加设置菜单
		menu.add(0, R.string.optionmenu_setting, 4, R.string.optionmenu_setting)
				.setIcon(R.drawable.setting_ico);

		// 增加退出菜单
		menu.add(0, R.string.optionmenu_exit, 10, R.string.optionmenu_exit)
				.setIcon(R.drawable.quit_ico);
		// Item ids reuse the string resource ids that onOptionsItemSelected switches on; the order
		// values 0, 3, 4 and 10 put home first and exit last.
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * call menu item select event
	 * 
	 * @param item
	 * @return boolean
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, including ids not listed, so the superclass handler is
		// never consulted.
		switch (item.getItemId()) {
		case R.string.optionmenu_home:
			// Home switches the tab host held in static fields of MainTab and checks its home tab
			// button.
			MainTab.tabHost.setCurrentTabByTag("tabHome");
			MainTab.tabHome.setChecked(true);
			break;
		case R.string.optionmenu_setting:
			Intent intent = new Intent(OrganChildList.this, Setting.class);
			intent.putExtra("act", "NewsList");
			this.startActivity(intent);
			break;
		case R.string.optionmenu_exit:
			// 停止后台服务
			stopService(new Intent(this, DaemonService.class));
			// 取消推送消息通知
			Utility.cancelAllNotificationMessage(OrganChildList.this);
			// 退出客户端
			Utility.exitClient(OrganChildList.this);

			break;
		case R.string.optionmenu_refresh:
			refresh();
			break;
		}

		return true;
	}

	/**
	 * Load organizations from HTTP server with multi-thread.
	 */
	private void loadData() {
		// 任务繁忙
		if (taskOrgan != null && taskOrgan.getStatus().equals(Status.RUNNING)) {
			// While a request is running this call only logs, so repeated taps cannot start
			// overlapping loads.
			Utility.println("taskForm is busy");
		} else {
			this.loading_msg_refresh.setText(getString(R.string.alert_loading));
			this.progress_refresh.setVisibility(View.VISIBLE);

			// 创建请求报文
			RequestPacket request = new RequestPacket();
			request.serviceNameSpace = Utility
					.getServiceNameSpace(OrganChildList.this);
			// GetFirm is called with the login ticket's auth code and the parent firm code as
			// pcode.
			request.servicePath = "/UserInterFace.asmx";
			request.action = "GetFirm";
			request.addArgument("authCode", Utility
					.getTicket(OrganChildList.this).AuthCode);
			request.addArgument("pcode", FirmCode);

			// The task runs only when AsyncTaskPool.addTask hands it back; on null nothing is
			// executed.
			this.taskOrgan = (AsyncTaskOrgan) AsyncTaskPool
					.addTask(new AsyncTaskOrgan());
			if (this.taskOrgan != null) {
				this.taskOrgan.execute(request);
				// The header progress bar and the hidden refresh button are restored in
				// bindListView after a success, and in onPostExecute after an error.
				this.progHeader.setVisibility(View.VISIBLE);
				this.btnRefresh.setVisibility(Button.GONE);
			}
		}

	}

	/**
	 * 将组织列表绑定到列表控件
	 */
	private void bindListView() {
		// 如果listview已经实例化，则重新加载数据，否则，实例化listview对象
		if (adapter == null) {
			// The first success creates the adapter and replaces the empty placeholder from
			// initView; later loads hand the new list to the same adapter.
			adapter = new OrganAdapter(organList);
			this.list.setAdapter(adapter);
		} else {
			adapter.reload(organList);
			// reload only swaps the list reference, so notifyDataSetChanged is what makes the
			// ListView redraw its rows.
			adapter.notifyDataSetChanged();
		}

		// Restores the header row and the top bar that loadData switched into the loading state.
		this.loading_msg_refresh.setText("刷新");
		this.progress_refresh.setVisibility(View.GONE);

		this.progHeader.setVisibility(View.GONE);

		// The title shows the adapter's row count; for example, seven firms returned put 7 into
		// the formatted title.
		this.labTitle.setText(Utility.format(
				getString(R.string.contacts_organ_title), adapter.getCount()));
		this.btnRefresh.setVisibility(Button.VISIBLE);
	}

	/**
	 * The list is scrolled to the first row under the header straight away, not after the new data
	 * arrives, because loadData only starts the task.
	 */
	private void refresh() {
		// 重置分页状态
		pageIndex = 1;
		haveMore = true;

		// 从服务器中重新加载数据
		loadData();

		// 将列表置顶
		list.setSelectionAfterHeaderView();
	}

	/**
	 * called when key down
	 * 
	 * @param keyCode
	 * @param event
	 * @return boolean
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		// Back always closes this screen instead of going through the default key handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			result = true;
		} else
			result = super.onKeyDown(keyCode, event);

		return result;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnBack:
			this.finish();
			break;
		case R.id.btnRefresh:
			refresh();
		}
	}

	/**
	 * 加载服务器上的组织信息
	 * 
	 */
	class AsyncTaskOrgan extends AsyncTask<RequestPacket, Void, Message> {
		/**
		 * 该方法在线程池中执行，执行完成后，执行者线程结束
		 */
		@Override
		protected Message doInBackground(RequestPacket... args) {
			// 输入参数
			final RequestPacket request = args[0];

			// 输出参数
			final Message msg = new Message();

			// 创建服务器访问对象
			TransServer server = new TransServer(Utility
					.getHttpServerHost(OrganChildList.this));

			// 提交请求，并监听响应报文到达事件
			server.request(request, new ResponseHandler() {
				// A reply of two characters or fewer is taken as an error code, and
				// ErrorCode.getError maps it to the string resource id kept in arg1. Anything
				// longer is parsed into Firm objects and flagged with arg2 set to 200.
				@Override
				public void onReceive(Object source, RequestPacket request,
						String response) {
					// 如果是错误，则返回错误代码
					if (response.length() <= 2) {
						msg.arg1 = ErrorCode.getError(response);
					} else {
						ArrayList<Firm> result;
						result = Firm.parseArray(response);
						// 返回代码
						msg.arg2 = 200;

						// 返回数据
						Bundle data = new Bundle();
						// The list is stored under the key List, which onPostExecute reads back.
						data.putParcelableArrayList("List", result);
						msg.setData(data);
					}
				}

				@Override
				public void onError(Object source, RequestPacket request,
						Exception ex) {
					System.out
							.println(new StringBuilder(String.valueOf(request.action)).append(
									" onError").toString());
					// Only an exception whose class is exactly ServerException gets the server
					// message; subclasses and all other exceptions get the network message.
					if (ex.getClass().equals(ServerException.class))
						msg.arg1 = R.string.alert_ServerErr;
					else
						msg.arg1 = R.string.alert_NetWorkErr;
				}
			});
			// Returns whatever the handler wrote into msg; arg2 stays 0 unless onReceive parsed a
			// list.
			return msg;
		}

		/**
		 * 该方法在UI线程中执行，服务器回传数据将显示到列表框中
		 */
		@Override
		protected void onPostExecute(Message msg) {
			// A cancelled task only logs here; its pool entry is handled by onCancelled.
			if (isCancelled())
				Utility.println(toString() + " had call cancel.");
			else {
				// 正常
				if (msg.arg2 == 200) {
					// 取出组织列表
					Bundle data = msg.getData();
					// organList is replaced with the parsed list before bindListView reads it.
					organList = data.getParcelableArrayList("List");

					// 绑定数据
					bindListView();

				} else {
					// 错误代码出错，显示服务器错误信息
					Utility.showToast(OrganChildList.this,
							getString(msg.arg1), Toast.LENGTH_SHORT);
					// On error the header row and refresh button are restored here, since
					// bindListView is not called.
					loading_msg_refresh.setText("刷新");
					progress_refresh.setVisibility(View.GONE);
					progHeader.setVisibility(View.GONE);
					btnRefresh.setVisibility(Button.VISIBLE);
				}

				// 清除AsyncTaskPool中的FINISH线程
				AsyncTaskPool.finishTask(this);
			}
		}

		/**
		 * 取消后台线程
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Keeps AsyncTaskPool in step when the task is cancelled.
			AsyncTaskPool.cancelTask(this);
		}
	}

	/**
	 * Wraps a Firm list that may be null and keeps the caller's list itself, so addItem,
	 * removeItem and clear change that list.
	 */
	protected class OrganAdapter extends BaseAdapter {
		/**
		 * Taken from the enclosing activity when the adapter is constructed.
		 */
		private LayoutInflater inflater = getLayoutInflater();

		// 数据列表
		private ArrayList<Firm> list;

		public OrganAdapter(ArrayList<Firm> items) {
			list = items;
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		// 获得指定位置的项目
		@Override
		public Object getItem(int position) {
			// A position at or past the end returns null instead of throwing.
			return position < list.size() ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// The row id is just the position, so ids shift whenever rows are added or removed.
			return position;
		}

		public void reload(ArrayList<Firm> list) {
			this.list = list;
		}

		public void addItem(Firm item) {
			this.list.add(item);
		}

		public void removeItem(int position) {
			this.list.remove(position);
		}

		public ArrayList<Firm> getAllItem() {
			return list;
		}

		public void clear() {
			this.list.clear();
		}

		/**
		 * 当ListView里的项目要显示时会调用这个方法
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a new row is inflated once and its TextView is cached in a
			// ViewHolder on the tag, so a reused convertView skips findViewById.
			Firm item = list.get(position);
			ViewHolder holder = null;

			// 如果convertView为空，则重新实例化
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.organ_listitem, null);

				holder = new ViewHolder();
				holder.labFirmName = (TextView) convertView
						.findViewById(R.id.labFirmName);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 绑定数值
			holder.labFirmName.setText(item.FirmName);
			return convertView;
		}

		private class ViewHolder {
			TextView labFirmName;
		}

	}

	@Override
	protected void onDestroy() {
		// A load that is still running is handed to AsyncTaskPool.cancelTask before the activity
		// is destroyed.
		if (this.taskOrgan != null
				&& this.taskOrgan.getStatus().equals(Status.RUNNING))
			AsyncTaskPool.cancelTask(this.taskOrgan);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
