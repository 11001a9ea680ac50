/*
 * Shows one employee's contact card, identified by the "Id" intent extra, and lets the user call,
 * text, mail or edit that employee. Data comes first from the local employee database. When no row
 * is found, a GetEmployee request is sent on an AsyncTask registered in AsyncTaskPool, and its
 * parsed result fills the same views. Phone numbers and the email address are stored as button
 * tags during binding, and onClick reads them back. The layout and data are only set up when
 * Utility.authTicket returns true.
 */
package com.valmefen.gyoa.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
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

public class ContactDetail extends Activity implements OnClickListener {

	private TextView labTitle = null;
	private Button btnBack = null;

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

	private String employeeId = null;
	private Employee employee = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// 添加到页面管理器
		Utility.addAct(this);

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// When the ticket check fails nothing below runs, so the views stay unset and no lookup
		// happens.
		if (Utility.authTicket(this)) {
			setContentView(R.layout.contact_detail);

			getParameters();
			initView();
			bindData();
		}
	}

	/**
	 * Reads the employee id; a missing extra shows an alert whose button closes the screen.
	 */
	private void getParameters() {
		Intent intent = this.getIntent();
		employeeId = intent.getStringExtra("Id");
		if (employeeId == null) {
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
			dlgBuilder.setTitle(getString(R.string.alert_title));
			dlgBuilder.setMessage(getString(R.string.alert_ParameterErr));
			dlgBuilder.setNeutralButton(getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							ContactDetail.this.finish();
						}
					});
			dlgBuilder.create().show();
		}
	}

	private void initView() {
		labTitle = (TextView) findViewById(R.id.labTitle);
		labTitle.setText(R.string.contactdetail_title);
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);

		labName = (TextView) findViewById(R.id.labName);
		labDept = (TextView) findViewById(R.id.labDept);
		labMobile = (TextView) findViewById(R.id.labMobile);

		btnCall = (Button) findViewById(R.id.btnCall);
		btnCall.setOnClickListener(this);
		btnSMS = (Button) findViewById(R.id.btnSMS);
		btnSMS.setOnClickListener(this);
		btnEdit = (Button) findViewById(R.id.btnEdit);
		btnEdit.setOnClickListener(this);

		btnOffice = (Button) findViewById(R.id.btnOffice);
		btnOffice.setOnClickListener(this);
		btnFax = (Button) findViewById(R.id.btnFax);
		btnFax.setOnClickListener(this);
		btnHome = (Button) findViewById(R.id.btnHome);
		btnHome.setOnClickListener(this);
		btnOrganName = (Button) findViewById(R.id.btnOrganName);
		btnEmail = (Button) findViewById(R.id.btnEmail);
		btnEmail.setOnClickListener(this);

	}

	/**
	 * The local lookup comes first, and the database is closed right after this single read. A
	 * null result falls back to fetching the employee from the server.
	 */
	private void bindData() {
		DBEmployee db = new DBEmployee(this);
		Employee empl = db.getEmployee(employeeId);
		db.close();
		if (empl != null) {
			labName.setText(empl.RealName);
			labDept.setText(empl.DeptName);
			labMobile.setText(getString(R.string.contactdetail_mobile)
					+ empl.MobilePhone);

			// Call and SMS are hidden for an empty mobile number, but their tags are still set to
			// the empty string, which onClick also treats as no number.
			if (empl.MobilePhone.length() <= 0) {
				btnCall.setVisibility(View.GONE);
				btnSMS.setVisibility(View.GONE);
			}
			btnCall.setTag(empl.MobilePhone);
			btnSMS.setTag(empl.MobilePhone);

			btnOffice.setText(getString(R.string.contactdetail_office)
					+ empl.OfficePhone);
			btnOffice.setTag(empl.OfficePhone);
			btnFax.setText(getString(R.string.contactdetail_fax) + empl.Fax);
			btnFax.setTag(empl.Fax);
			btnHome.setText(getString(R.string.contactdetail_home)
					+ empl.HomePhone);
			btnHome.setTag(empl.HomePhone);
			// The organisation button gets text but no tag and no click listener, so it is display
			// only.
			btnOrganName.setText(getString(R.string.contacts_menu_organName)
					+ empl.OrganName);

			btnEmail.setText(getString(R.string.contactdetail_email)
					+ empl.Email);
			btnEmail.setTag(empl.Email);

		} else {
			GetEmpl();
		}

	}

	/**
	 * Does the same binding as bindData but uses the employee parsed from the server response.
	 * Null here means the server gave nothing usable, and the alert then closes the screen.
	 */
	private void bindDataByNetWork() {
		Employee empl = this.employee;
		if (empl != null) {
			labName.setText(empl.RealName);
			labDept.setText(empl.DeptName);
			labMobile.setText(getString(R.string.contactdetail_mobile)
					+ empl.MobilePhone);

			if (empl.MobilePhone.length() <= 0) {
				btnCall.setVisibility(View.GONE);
				btnSMS.setVisibility(View.GONE);
			}
			btnCall.setTag(empl.MobilePhone);
			btnSMS.setTag(empl.MobilePhone);

			btnOffice.setText(getString(R.string.contactdetail_office)
					+ empl.OfficePhone);
			btnOffice.setTag(empl.OfficePhone);
			btnFax.setText(getString(R.string.contactdetail_fax) + empl.Fax);
			btnFax.setTag(empl.Fax);
			btnHome.setText(getString(R.string.contactdetail_home)
					+ empl.HomePhone);
			btnHome.setTag(empl.HomePhone);
			btnOrganName.setText(getString(R.string.contacts_menu_organName)
					+ empl.OrganName);

			btnEmail.setText(getString(R.string.contactdetail_email)
					+ empl.Email);
			btnEmail.setTag(empl.Email);

		} else {
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
			dlgBuilder.setTitle(getString(R.string.alert_title));
			dlgBuilder.setMessage(getString(R.string.contactdetail_notfound));
			dlgBuilder.setNeutralButton(getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							ContactDetail.this.finish();
						}
					});
			dlgBuilder.create().show();
		}

	}

	/**
	 * Holds the current server request, if any; GetEmpl checks its status to avoid starting a
	 * second one.
	 */
	AsyncTaskGetEmpls taskGetEmpls = null;

	private void GetEmpl() {
		// A request still RUNNING makes this call a no-op, so repeated lookups while one is in
		// flight do not pile up.
		if (taskGetEmpls != null
				&& taskGetEmpls.getStatus().equals(AsyncTask.Status.RUNNING)) {
			Utility.println("taskGetEmpls is busy");
			return;
		}

		// The wait dialog is dismissed either in onPostExecute or right here when the pool refuses
		// the task.
		Utility.showWaitDialog(this, R.string.alert_waitForDownload, false);
		// 构建请求
		RequestPacket request = new RequestPacket();
		request.serviceNameSpace = Utility.getServiceNameSpace(this);
		request.servicePath = "/UserInterFace.asmx";
		request.action = "GetEmployee";
		request.addArgument("authCode", Utility.getTicket(this).AuthCode);
		request.addArgument("userId", this.employeeId);

		// addTask returns null when the pool is full or already holds a task with the same hash;
		// the task then never executes.
		taskGetEmpls = (AsyncTaskGetEmpls) AsyncTaskPool
				.addTask(new AsyncTaskGetEmpls());
		if (taskGetEmpls != null)
			taskGetEmpls.execute(request);
		else
			Utility.cancelWaitDialog();
	}

	class AsyncTaskGetEmpls extends AsyncTask<RequestPacket, Void, Message> {
		@Override
		protected Message doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];
			final Message msg = new Message();

			TransServer server = new TransServer(
					Utility.getHttpServerHost(ContactDetail.this));
			server.request(request, new ResponseHandler() {
				public void onError(Object source, RequestPacket request,
						Exception e) {
					// Only an exception whose class is exactly ServerException maps to the
					// server-error message; every other exception, subclasses included, maps to
					// the network-error message.
					System.out.println(request.action + " onError");
					// 记录异常信息，稍后提示
					if (e.getClass().equals(ServerException.class))
						msg.arg1 = R.string.alert_ServerErr;
					else
						msg.arg1 = R.string.alert_NetWorkErr;
				}

				public void onReceive(Object source, RequestPacket request,
						String response) {
					// A body of at most two characters is treated as an error code and mapped by
					// ErrorCode.getError to a message resource, so a one- or two-character reply
					// never counts as data.
					if (response.length() <= 2)
						// 错误码
						msg.arg1 = ErrorCode.getError(response);
					else {
						msg.arg2 = 200;
						Bundle data = new Bundle();
						data.putString("Response", response);
						msg.setData(data);
					}
				}
			});
			return msg;
		}

		@Override
		protected void onPostExecute(Message msg) {
			// A cancelled task skips binding, the toast and dialog dismissal; its pool entry is
			// removed in onCancelled instead.
			if (isCancelled()) {
				Utility.println(this.toString() + " had call cancel.");
				return;
			}
			if (msg.arg2 == 200) {
				employee = Employee.parse(msg.getData().getString("Response"));
				bindDataByNetWork();
			} else
				Utility.showToast(ContactDetail.this,
						getString(msg.arg1), Toast.LENGTH_SHORT);
			// Dismissing the dialog and releasing the pool slot happen on both the success and
			// error paths.
			Utility.cancelWaitDialog();
			AsyncTaskPool.finishTask(this);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Frees the pool slot so a later GetEmpl can register a new task.
			AsyncTaskPool.cancelTask(this);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCall:
		case R.id.btnOffice:
		case R.id.btnFax:
		case R.id.btnHome:
			// All four phone buttons share this path. The tag holds the raw number set in
			// bindData; empty, or no tag when nothing was bound, means no call.
			String mobile = (String) v.getTag();
			if (mobile != null && mobile.length() > 0) {
				Uri uri = Uri.parse("tel:" + mobile);
				startActivity(new Intent(Intent.ACTION_CALL, uri));
			}
			break;
		case R.id.btnSMS:
			// SMS opens a compose screen addressed to the mobile number through ACTION_SENDTO
			// rather than sending a message directly.
			mobile = (String) v.getTag();
			if (mobile != null && mobile.length() > 0) {
				Uri uri = Uri.parse("smsto:" + mobile);
				Intent it = new Intent(Intent.ACTION_SENDTO, uri);
				startActivity(it);
			}
			break;
		case R.id.btnEdit:
			// The editor receives the same id, and this screen finishes, so going back from the
			// editor does not return to the detail shown before the edit.
			Intent intent = new Intent(this, ContactEdit.class);
			intent.putExtra("Id", employeeId);
			startActivity(intent);
			finish();
			break;
		case R.id.btnEmail:
			// Opens a mail composer addressed to the stored email; an empty address does nothing.
			String email = (String) v.getTag();
			if (email != null && email.length() > 0) {
				Uri uri = Uri.parse("mailto:" + email);
				startActivity(new Intent(Intent.ACTION_SENDTO, uri));
			}
			break;

		case R.id.btnBack:
			this.finish();
			break;
		}
	}

}
