/*
 * Shows one employee's contact card for the Id passed in the intent. bindData looks the employee
 * up in the local DBEmployee store and fills the views. When the lookup returns null, GetEmpl
 * queries the server's GetEmployee action through a pooled AsyncTaskGetEmpls under a wait dialog,
 * and onPostExecute parses the reply and calls bindDataByNetWork. Phone numbers and the email
 * address are stored as view tags while binding, and onClick reads them back to dial, text or
 * mail. The edit button opens ContactEdit with the same Id and closes this screen.
 */
package com.valmefen.gyoa.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.valmefen.gyoa.entity.Employee;
import com.valmefen.gyoa.entity.ErrorCode;
import com.valmefen.gyoa.sqlite.DBEmployee;
import com.valmefen.gyoa.trans.RequestPacket;
import com.valmefen.gyoa.trans.ResponseHandler;
import com.valmefen.gyoa.trans.ServerException;
import com.valmefen.gyoa.trans.TransServer;

public class OrganDetail extends Activity implements OnClickListener {
	// 状态描述
	private TextView labTitle = null;// 标题栏
	private Button btnBack = null;// 返回按钮

	// 员工信息
	private TextView labName = null;
	private TextView labDept = null;
	private TextView labMobile = null;
	private Button btnCall = null;
	private Button btnSMS = null;
	private Button btnEdit = null;
	private Button btnOffice = null;
	private Button btnFax = null;
	private Button btnHome = null;
	private Button btnOrganName = null;
	private Button btnEmail = null;

	// 员工主键及数据
	private String employeeId = null;
	/**
	 * Filled only on the server path; bindDataByNetWork shows a not-found dialog when parsing gave
	 * null.
	 */
	private Employee employee = null;

	// 从服务器获取员工信息
	AsyncTaskGetEmpls taskGetEmpls = null;

	/**
	 * The activity is registered with Utility before super.onCreate, so it is recorded even when
	 * the ticket check then fails.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 添加到活动列表中
		Utility.addAct(this);
		
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Utility.authTicket(this)) {
			setContentView(R.layout.contact_detail);
			// 获取用户传递的输入参数
			getParameters();

			// 初试化界面各个控件
			initView();

			bindData();
		}
	}

	/**
	 * 获得用户输入参数
	 */
	private void getParameters() {
		// Without an Id, a dialog is shown whose OK button finishes the activity.
		this.employeeId = this.getIntent().getStringExtra("Id");
		if (this.employeeId == null) {
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
			dlgBuilder.setTitle(this.getString(R.string.alert_title));
			dlgBuilder.setMessage(this.getString(R.string.alert_ParameterErr));
			dlgBuilder.setNeutralButton(this.getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							OrganDetail.this.finish();
						}
					});
			dlgBuilder.create().show();
		}
	}

	/**
	 * 初试化界面各个控件
	 */
	private void initView() {
		this.labTitle = (TextView) this.findViewById(R.id.labTitle);
		this.labTitle.setText(R.string.contactdetail_title);

		// 初始化返回按钮
		Button btnBack = (Button) this.findViewById(R.id.btnBack);
		btnBack.setVisibility(Button.VISIBLE);
		btnBack.setOnClickListener(this);

		// 初始化员工基本信息
		this.labName = (TextView) this.findViewById(R.id.labName);
		this.labDept = (TextView) this.findViewById(R.id.labDept);
		this.labMobile = (TextView) this.findViewById(R.id.labMobile);
		this.btnCall = (Button) this.findViewById(R.id.btnCall);
		this.btnCall.setOnClickListener(this);
		this.btnSMS = (Button) this.findViewById(R.id.btnSMS);
		this.btnSMS.setOnClickListener(this);
		this.btnEdit = (Button) this.findViewById(R.id.btnEdit);
		this.btnEdit.setOnClickListener(this);
		this.btnOffice = (Button) this.findViewById(R.id.btnOffice);
		this.btnOffice.setOnClickListener(this);
		this.btnFax = (Button) this.findViewById(R.id.btnFax);
		this.btnFax.setOnClickListener(this);
		this.btnHome = (Button) this.findViewById(R.id.btnHome);
		this.btnHome.setOnClickListener(this);
		// btnOrganName gets no click listener, so the organization line is display only.
		this.btnOrganName = (Button) this.findViewById(R.id.btnOrganName);
		this.btnEmail = (Button) this.findViewById(R.id.btnEmail);
		this.btnEmail.setOnClickListener(this);

	}

	/**
	 * 首先从本地获取数据，如果本地不存在，则从服务器强制获取
	 */
	private void bindData() {
		// 从本地获取员工数据
		DBEmployee db = new DBEmployee(OrganDetail.this);
		// The database is closed right after the single lookup, before any view is touched.
		Employee empl = db.getEmployee(employeeId);
		db.close();

		// A local hit binds at once without a network call; only a miss goes to the server.
		if (empl != null) {
			this.labName.setText(empl.RealName);
			this.labDept.setText(empl.DeptName);
			this.labMobile.setText(this.getString(R.string.contactdetail_mobile)
					+ empl.MobilePhone);
			// MobilePhone must be non-null here. An empty number hides both the call and SMS
			// buttons, while the other numbers stay shown even when empty.
			if (empl.MobilePhone.length() <= 0) {
				this.btnCall.setVisibility(Button.GONE);
				this.btnSMS.setVisibility(Button.GONE);
			}
			// The tags carry the raw values that onClick turns into tel, smsto and mailto URIs,
			// while the button text carries the labelled form.
			this.btnCall.setTag(empl.MobilePhone);
			this.btnSMS.setTag(empl.MobilePhone);
			this.btnOffice
					.setText(this.getString(R.string.contactdetail_office)
							+ empl.OfficePhone);
			this.btnOffice.setTag(empl.OfficePhone);
			this.btnFax.setText(this.getString(R.string.contactdetail_fax)
					+ empl.Fax);
			this.btnFax.setTag(empl.Fax);
			this.btnHome.setText(this.getString(R.string.contactdetail_home)
					+ empl.HomePhone);
			this.btnHome.setTag(empl.HomePhone);
			this.btnOrganName.setText(this
					.getString(R.string.contacts_menu_organName)
					+ empl.OrganName);
			this.btnEmail.setText(this.getString(R.string.contactdetail_email)
					+ empl.Email);
			this.btnEmail.setTag(empl.Email);
		} else {
			GetEmpl();
		}
	}

	/**
	 * 用从服务器获取的员工数据绑定界面
	 */
	private void bindDataByNetWork() {
		// Binds the same views as bindData, but from the parsed server reply; a null employee
		// shows a dialog that closes the screen.
		Employee empl = this.employee;
		if (empl != null) {
			this.labName.setText(empl.RealName);
			this.labDept.setText(empl.DeptName);
			this.labMobile.setText(this.getString(R.string.contactdetail_mobile)
					+ empl.MobilePhone);
			if (empl.MobilePhone.length() <= 0) {
				this.btnCall.setVisibility(Button.GONE);
				this.btnSMS.setVisibility(Button.GONE);
			}
			this.btnCall.setTag(empl.MobilePhone);
			this.btnSMS.setTag(empl.MobilePhone);
			this.btnOffice
					.setText(this.getString(R.string.contactdetail_office)
							+ empl.OfficePhone);
			this.btnOffice.setTag(empl.OfficePhone);
			this.btnFax.setText(this.getString(R.string.contactdetail_fax)
					+ empl.Fax);
			this.btnFax.setTag(empl.Fax);
			this.btnHome.setText(this.getString(R.string.contactdetail_home)
					+ empl.HomePhone);
			this.btnHome.setTag(empl.HomePhone);
			this.btnOrganName.setText(this
					.getString(R.string.contacts_menu_organName)
					+ empl.OrganName);
			this.btnEmail.setText(this.getString(R.string.contactdetail_email)
					+ empl.Email);
			this.btnEmail.setTag(empl.Email);
		} else {
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
			dlgBuilder.setTitle(this.getString(R.string.alert_title));
			dlgBuilder.setMessage(this.getString(R.string.contactdetail_notfound));
			dlgBuilder.setNeutralButton(this.getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							OrganDetail.this.finish();
						}
					});
			dlgBuilder.create().show();
		}
	}

	/**
	 * 后台线程加载员工信息
	 */
	private void GetEmpl() {
		// The call is ignored while an earlier request is still running.
		if (taskGetEmpls != null
				&& taskGetEmpls.getStatus().equals(Status.RUNNING))
			Utility.println("taskGetEmpls is busy");
		else {
			// The wait dialog is shown before the task is queued. It is dismissed in
			// onPostExecute, or at once when the pool returns no task.
			Utility.showWaitDialog(this, R.string.alert_waitForDownload, false);

			// 创建请求报文
			RequestPacket request = new RequestPacket();
			request.serviceNameSpace = Utility
					.getServiceNameSpace(OrganDetail.this);
			request.servicePath = "/UserInterFace.asmx";
			// GetEmployee is asked for the Id from the intent as userId, with the ticket's auth
			// code.
			request.action = "GetEmployee";
			request.addArgument("authCode", Utility.getTicket(this).AuthCode);
			request.addArgument("userId", this.employeeId);

			taskGetEmpls = (AsyncTaskGetEmpls) AsyncTaskPool
					.addTask(new AsyncTaskGetEmpls());
			if (taskGetEmpls != null) {
				taskGetEmpls.execute(request);
			} else
				Utility.cancelWaitDialog();
		}
	}

	/**
	 * 监听Button事件
	 */
	@Override
	public void onClick(View view) {
		Intent intent;
		Uri uri;
		switch (view.getId()) {
		case R.id.btnBack:
			this.finish();
			break;
		case R.id.btnCall:
		case R.id.btnOffice:
		case R.id.btnFax:
		case R.id.btnHome:
			// Office, fax and home share the call path, so each one dials the number in its own
			// tag; ACTION_CALL places the call directly instead of opening the dialer.
			String mobile = (String) view.getTag();
			// An empty tag, or none when nothing was bound, does nothing.
			if (mobile != null && mobile.length() > 0) {
				uri = Uri.parse("tel:" + mobile);
				intent = new Intent(Intent.ACTION_CALL, uri);
				this.startActivity(intent);
			}
			break;
		case R.id.btnSMS:
			mobile = (String) view.getTag();
			if (mobile != null && mobile.length() > 0) {
				// An smsto URI with ACTION_SENDTO opens a messaging app addressed to that number.
				uri = Uri.parse("smsto:" + mobile);
				Intent it = new Intent(Intent.ACTION_SENDTO, uri);
				this.startActivity(it);
			}
			break;
		case R.id.btnEdit:
			intent = new Intent(OrganDetail.this, ContactEdit.class);
			intent.putExtra("Id", employeeId);
			this.startActivity(intent);
			// This screen finishes after starting the editor, so going back from the editor skips
			// it.
			this.finish();
			break;
		case R.id.btnEmail:
			String email = (String) view.getTag();
			if (email != null && email.length() > 0) {
				uri = Uri.parse("mailto:" + email);
				intent = new Intent(Intent.ACTION_SENDTO, uri);
				this.startActivity(intent);
			}
			break;
		}
	}

	/**
	 * 加载服务器上的员工
	 * 
	 */
	class AsyncTaskGetEmpls extends AsyncTask<RequestPacket, Void, Message> {
		@Override
		protected Message doInBackground(RequestPacket... args) {
			// 输入参数
			final RequestPacket request = args[0];

			// 输出参数
			final Message msg = new Message();

			// 创建服务器访问对象
			TransServer server = new TransServer(Utility
					.getHttpServerHost(OrganDetail.this));

			// 提交请求，并监听响应报文到达事件
			server.request(request, new ResponseHandler() {
				// The same two-character error rule applies as for organizations, but a good reply
				// is passed on raw under Response and parsed later on the UI thread.
				@Override
				public void onReceive(Object source, RequestPacket request,
						String response) {
					// 如果是错误，则返回错误代码
					if (response.length() <= 2) {
						msg.arg1 = ErrorCode.getError(response);
					} else {
						// 返回代码
						msg.arg2 = 200;

						// 返回数据
						Bundle data = new Bundle();
						data.putString("Response", response);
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
					// message; everything else is reported as a network error.
					if (ex.getClass().equals(ServerException.class))
						msg.arg1 = R.string.alert_ServerErr;
					else
						msg.arg1 = R.string.alert_NetWorkErr;
				}
			});
			// arg2 is 200 only when onReceive got a reply longer than two characters.
			return msg;
		}

		/**
		 * 执行完后的动作，在主线程中执行。用于显示服务器上的员工信息
		 */
		@Override
		protected void onPostExecute(Message msg) {
			// A cancelled task only logs; the wait dialog and pool entry are not touched here.
			if (isCancelled())
				Utility.println(toString() + " had call cancel.");
			else {
				// 正常
				if (msg.arg2 == 200) {
					// 将JSON包转换为员工对象
					Bundle data = msg.getData();
					// Parsing happens here so that bindDataByNetWork finds the result in employee.
					employee = Employee.parse(data.getString("Response"));

					// 绑定数据
					bindDataByNetWork();

				} else
					// 错误代码出错，显示服务器错误信息
					Utility.showToast(OrganDetail.this,
							OrganDetail.this.getString(msg.arg1),
							Toast.LENGTH_SHORT);

				// The wait dialog is dismissed on both the success path and the error path.
				Utility.cancelWaitDialog();

				// 清除AsyncTaskPool中的FINISH线程
				AsyncTaskPool.finishTask(this);
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Keeps AsyncTaskPool in step when the task is cancelled.
			AsyncTaskPool.cancelTask(this);
		}
	}
}
