/*
 * Lists the notification messages held in DaemonService.messageList and opens the matching detail
 * screen when one is tapped. The adapter wraps that shared list directly. bindListView runs from
 * onCreate, onResume and the refresh button, each time making a new adapter and putting the
 * message count in the title. When the list is empty, the service's message notification is
 * cancelled. Types 1, 2, 6 and 8 have row titles and detail screens; taps on other types are
 * ignored.
 */
package com.valmefen.gyoa.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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

import com.valmefen.gyoa.entity.NotifyMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class NotifyList extends Activity implements View.OnClickListener {
	private ListView list;
	private View listFooter;

	private TextView labTitle = null;
	private Button btnBack = null;
	private Button btnRefresh = null;
	private Button btnGetMore = null;

	private ProgressBar progHeader;

	private NotifyAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Content is set up and loaded only when the ticket check passes.
		if (Utility.authTicket(this)) {
			setContentView(R.layout.notifylist);
			initView();
			loadData();
		}
	}

	private void initView() {
		labTitle = (TextView) findViewById(R.id.labTitle);
		labTitle.setText(Utility
				.format(getString(R.string.notify_title), 0));
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);
		btnBack.setVisibility(Button.VISIBLE);
		btnRefresh = (Button) findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(this);

		list = (ListView) findViewById(R.id.ListView01);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// Subtracts any header views from the list position to get the adapter index.
				NotifyMessage msg = (NotifyMessage) adapter.getItem(position
						- list.getHeaderViewsCount());

				Intent intent = null;
				
				Utility.println("Type:" + msg.Type);
				
				String title = "";
				switch (msg.Type) {
				case 6: // new SMS
					title = getString(R.string.main_notify_news);
					intent = new Intent(NotifyList.this,
							SMSDetail.class);
					// Content is split at its first space and all after it is passed on, so it
					// must contain at least one space. For example, "a b c" passes "b c".
					String[] cont = msg.Content.split(" ", 2);
					intent.putExtra("Content", cont[1]);
					break;
				case 8: // notice
					title = getString(R.string.main_notify_news);
					intent = new Intent(NotifyList.this, NewsDetail.class);
					break;
				case 1: // document to handle
					title = getString(R.string.main_notify_doc);
					intent = new Intent(NotifyList.this, OfficeDetail.class);
					break;
				case 2: // document exchange
					title = getString(R.string.main_notify_docex);
					intent = new Intent(NotifyList.this, DocExDetail.class);
					break;
				default:
					// no screen shows this type
					return;
				}

				// Every screen opened gets the bracketed type title, the notification id, and the
				// target id under both Id and TargetId.
				intent.putExtra("Title", "[" + title + "] ");
				intent.putExtra("NotificationId", msg.NotifyId);
				intent.putExtra("Id", msg.TargetId);
				intent.putExtra("TargetId", msg.TargetId);
				
				startActivity(intent);
			}
		});
	}

	/**
	 * Loading only rebinds the list DaemonService already holds; no request is made here.
	 */
	private void loadData() {
		bindListView();
	}

	private void bindListView() {
		// A new adapter is made over the shared list on each call, so changes the service made
		// since the last bind are shown.
		adapter = new NotifyAdapter(DaemonService.messageList);
		list.setAdapter(adapter);
		
		labTitle.setText(Utility
				.format(getString(R.string.notify_title), adapter.getCount()));

		// With no messages left, the service's message notification is removed.
		if(DaemonService.messageList.size() <= 0) {
			Utility.cancelNotification(this, DaemonService.MESSAGE_NOTIFYID);
		}
	}

	private void refresh() {
		loadData();

		list.setSelectionAfterHeaderView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		// Back finishes this screen and returns to the one that opened it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnRefresh:
			refresh();
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Rebinding on resume picks up messages that arrived, or were removed, while another
		// screen was in front.
		bindListView();

		super.onResume();
	}

	/**
	 * Binds NotifyMessage items into the news_listitem row layout, with the row title chosen by
	 * message type and the content and creation date below it.
	 */
	protected class NotifyAdapter extends BaseAdapter {
		private LayoutInflater inflater = getLayoutInflater();
		private ArrayList<NotifyMessage> list;

		BitmapDrawable iconReaded = null;
		BitmapDrawable iconNew = null;

		public NotifyAdapter(ArrayList<NotifyMessage> items) {
			list = items;

			iconReaded = new BitmapDrawable(BitmapFactory.decodeResource(
					getResources(), android.R.drawable.star_off));
			iconNew = new BitmapDrawable(BitmapFactory.decodeResource(
					getResources(), android.R.drawable.star_on));
		}

		@Override
		public int getCount() {
			// A null list shows no rows.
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

		public void reload(ArrayList<NotifyMessage> list) {
			this.list = list;
		}

		public void addItem(NotifyMessage item) {
			list.add(item);
		}

		public void removeItem(int position) {
			list.remove(position);
		}

		public ArrayList<NotifyMessage> getAllItem() {
			return this.list;
		}

		public void clear() {
			list.clear();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			NotifyMessage item = list.get(position);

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

			// The title names the kind of reminder for the four types the tap handler opens.
			switch (item.Type) {
			case 1:
				holder.labTitle.setText("办文办事提醒");
				break;
			case 2:
				holder.labTitle.setText("文件交换提醒");
				break;
			case 6:
				holder.labTitle.setText("新短信提醒");
				break;
			case 8:
				holder.labTitle.setText("通知公告提醒");
				break;
			}

			holder.labIntro.setText(item.Content);
			// Dates print as month and day, for example 3月5日 for 5 March.
			SimpleDateFormat dateFormat = new SimpleDateFormat("M月d日");
			holder.labDate.setText(dateFormat.format(item.CreateDate));

			return convertView;
		}

		private class ViewHolder {
			TextView labTitle;
			TextView labIntro;
			TextView labDate;
			ImageView imgReaded;
		}
	}
}
