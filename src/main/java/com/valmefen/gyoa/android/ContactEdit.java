/*
 * Activity that shows one employee's contact fields from the local employee database, lets the
 * logged-in user edit their own entry, and sends the change to the server. onCreate checks the
 * ticket, reads the "Id" extra, wires the views, then fills the fields from DBEmployee. The save
 * button builds an "UpdateEmployee" RequestPacket and runs AsyncTaskUpdate through AsyncTaskPool.
 * The background step turns the server callback into a Message: arg1 holds an error string id, and
 * arg2 is 200 when a reply was parsed. onPostExecute writes the edited fields to the local
 * database only when the parsed result is true.
 */
package com.valmefen.gyoa.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valmefen.gyoa.entity.Employee;
import com.valmefen.gyoa.entity.ErrorCode;
import com.valmefen.gyoa.entity.StringResult;
import com.valmefen.gyoa.sqlite.DBEmployee;
import com.valmefen.gyoa.trans.RequestPacket;
import com.valmefen.gyoa.trans.ResponseHandler;
import com.valmefen.gyoa.trans.ServerException;
import com.valmefen.gyoa.trans.TransServer;

public class ContactEdit extends Activity implements View.OnClickListener {

	/**
	 * Set to the edited employee id after a successful save. It is public static, so it outlives
	 * this activity instance.
	 */
	public static String updateEmpl = null;
	private TextView labTitle = null;
	private Button btnBack = null;
	private TextView labName = null;
	private Button btnSave = null;
	private Button btnCancel = null;
	private EditText txtMobile = null;
	private EditText txtOffice = null;
	private EditText txtFax = null;
	private EditText txtHome = null;
	private EditText txtAddress = null;
	private EditText txtEmail = null;

	private String employeeId = null;
	private ProgressDialog progressDialog = null;

	/**
	 * Holds the last task started by Save. onClick checks its status to ignore a second save while
	 * one is running, and onDestroy cancels it.
	 */
	AsyncTaskUpdate taskUpdate = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Utility.addAct(this);
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// When the ticket check fails, the method returns before setContentView, so no views are
		// bound and no data is loaded.
		if (!Utility.authTicket(this)) {
			return;
		}

		this.setContentView(R.layout.contact_edit);

		// Must run before initView and bindData, because both use employeeId: initView compares it
		// with the ticket's user id, and bindData looks the record up by it.
		this.getParameters();

		this.initView();
		this.bindData();

	}

	private void getParameters() {
		employeeId = getIntent().getStringExtra("Id");
		Utility.println("edit:" + employeeId);
		// A missing "Id" extra shows an alert whose OK button finishes the activity.
		if (employeeId == null) {
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
			dlgBuilder.setTitle(this.getString(R.string.alert_title));
			dlgBuilder.setMessage(this
					.getString(R.string.alert_ParameterErr));
			dlgBuilder.setNeutralButton(this.getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							ContactEdit.this.finish();

						}
					});
			dlgBuilder.create().show();
		}
	}

	private void initView() {
		labTitle = (TextView) this.findViewById(R.id.labTitle);
		labTitle.setText(R.string.contact_edit_title);
		Button btnBack = (Button) this.findViewById(R.id.btnBack);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(this);
		labName = (TextView) this.findViewById(R.id.labName);
		btnSave = (Button) this.findViewById(R.id.btnSave);
		btnSave.setOnClickListener(this);
		btnCancel = (Button) this.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		txtMobile = (EditText) this.findViewById(R.id.txtMobile);
		txtOffice = (EditText) this.findViewById(R.id.txtOffice);
		txtFax = (EditText) this.findViewById(R.id.txtFax);
		txtHome = (EditText) this.findViewById(R.id.txtHome);
		txtAddress = (EditText) this.findViewById(R.id.txtAddress);
		txtEmail = (EditText) this.findViewById(R.id.txtEmail);

		Utility.println("ticket:" + Utility.getTicket(this).UserId);
		// Only the logged-in user may edit their own entry
		if (Utility.getTicket(this).UserId.equals(employeeId)) {
			LinearLayout pnlButton = (LinearLayout) this.findViewById(R.id.pnlButton);
			pnlButton.setVisibility(View.VISIBLE);
		} 
	}

	private void bindData() {

		DBEmployee db = new DBEmployee(this);
		Employee empl = db.getEmployee(employeeId);
		// The database is closed right after the single lookup. The returned Employee is used only
		// after that.
		db.close();

		if (empl != null) {
			labName.setText(empl.RealName);

			txtMobile.setText(empl.MobilePhone);
			txtOffice.setText(empl.OfficePhone);
			txtFax.setText(empl.Fax);
			txtHome.setText(empl.HomePhone);
			txtAddress.setText(empl.Address);
			txtEmail.setText(empl.Email);
		} else {

			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
			dlgBuilder.setTitle(this.getString(R.string.alert_title));
			dlgBuilder.setMessage(this
					.getString(R.string.contactdetail_notfound));
			dlgBuilder.setNeutralButton(this.getString(R.string.btn_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							ContactEdit.this.finish();
						}
					});
			dlgBuilder.create().show();
		}

	}

	/**
	 * Runs the update request off the UI thread. doInBackground packs the outcome into a Message,
	 * and onPostExecute acts on it on the UI thread.
	 */
	class AsyncTaskUpdate extends AsyncTask<RequestPacket, Void, Message> {

		@Override
		protected Message doInBackground(RequestPacket... args) {
			RequestPacket request = args[0];

			// msg is returned as soon as server.request returns. It therefore carries only what
			// the handler callbacks have written by then.
			final Message msg = new Message();

			TransServer server = new TransServer(Utility
					.getHttpServerHost(ContactEdit.this));
			server.request(request, new ResponseHandler() {

				@Override
				public void onError(Object source, RequestPacket request,
						Exception e) {

					System.out.println(request.action + " onError");

					// The exact class is compared, so a subclass of ServerException is reported as
					// a network error, not a server error.
					if (e.getClass().equals(ServerException.class)) {
						msg.arg1 = R.string.alert_ServerErr;
					} else {
						msg.arg1 = R.string.alert_NetWorkErr;
					}

				}

				@Override
				public void onReceive(Object source, RequestPacket request,
						String response) {
					// A reply of at most two characters is taken as an error code and mapped
					// through ErrorCode.getError into arg1. Any longer reply marks arg2 = 200 and
					// stores the StringResult.parse output under "Result".
					if (response.length() <= 2) {
						msg.arg1 = ErrorCode.getError(response);
					} else {
						msg.arg2 = 200;
						Bundle data = new Bundle();
						data.putString("Result", StringResult.parse(response));
						msg.setData(data);
					}
				}

			});

			return msg;
		}

		@Override
		protected void onPostExecute(Message msg) {
			// A cancelled task skips the wait-dialog dismissal and finishTask. Pool cleanup for
			// that case happens in onCancelled.
			if (this.isCancelled()) {
				Utility.println(this.toString() + " had call cancel.");
			} else {
				if (msg.arg2 == 200) {
					String result = msg.getData().getString("Result");

					Utility.println("Result:"+result);
					// parseBoolean is true only for "true" in any letter case. Any other result,
					// null included, shows the save-failed toast.
					if (Boolean.parseBoolean(result)) {
						Employee empl = new Employee();
						empl.UserId = employeeId;
						// The local record is rebuilt from the text boxes as they read at
						// completion time.
						empl.MobilePhone = txtMobile.getText().toString();
						empl.OfficePhone = txtOffice.getText().toString();
						empl.Fax = txtFax.getText().toString();
						empl.HomePhone = txtHome.getText().toString();
						empl.Address = txtAddress.getText().toString();
						empl.Email = txtEmail.getText().toString();
						// The index is a comma, then the pinyin index of the displayed name, then
						// the mobile number. For example, an index "ab" with mobile "123" gives
						// ",ab123".
						empl.Index = ","
								+ Utility.getPinYinIndex(labName.getText()
										.toString()) + empl.MobilePhone;
						DBEmployee db = new DBEmployee(ContactEdit.this);
						db.update(empl);
						db.close();
						updateEmpl = employeeId;
						Utility.showToast(ContactEdit.this,
								R.string.alert_save_success, Toast.LENGTH_SHORT);
					}else{
						Utility.showToast(ContactEdit.this,
								R.string.alert_save_fail, Toast.LENGTH_SHORT);
					}
				} else {
					// This path uses arg1, which holds the string resource id set by onError or by
					// the short-reply branch.
					Utility.showToast(ContactEdit.this,
							getString(msg.arg1), Toast.LENGTH_SHORT);
				}
				// On every completion that was not cancelled, the wait dialog is dismissed and the
				// task is released from the pool.
				Utility.cancelWaitDialog();
				AsyncTaskPool.finishTask(this);
			}

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			AsyncTaskPool.cancelTask(this);
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnSave:
			// A save pressed while the previous task is RUNNING is only logged, and no second
			// request starts.
			if (taskUpdate != null
					&& taskUpdate.getStatus().equals(AsyncTask.Status.RUNNING)) {
				Utility.println("taskNews is busy");
			} else {
				Utility.showWaitDialog(this, R.string.alert_wait,
						false);
				Employee empl = new Employee();
				empl.UserId = employeeId;
				empl.MobilePhone = txtMobile.getText().toString();
				empl.OfficePhone = txtOffice.getText().toString();
				empl.Fax = txtFax.getText().toString();
				empl.HomePhone = txtHome.getText().toString();
				empl.Address = txtAddress.getText().toString();
				empl.Email = txtEmail.getText().toString();
				
				RequestPacket request = new RequestPacket();
				request.serviceNameSpace = Utility
						.getServiceNameSpace(this);
				request.servicePath = "/UserInterFace.asmx";
				request.action = "UpdateEmployee";
				request.addArgument("authCode", Utility.getTicket(this).AuthCode);
				request.addArgument("empl", empl.toString());

				// addTask can return null. In that case no request runs and the wait dialog shown
				// above is dismissed again.
				taskUpdate = (AsyncTaskUpdate) AsyncTaskPool
						.addTask(new AsyncTaskUpdate());

				if (taskUpdate != null) {
					taskUpdate.execute(request);
				} else
					Utility.cancelWaitDialog();
			}
			break;
		case R.id.btnCancel:
		case R.id.btnBack:
			this.finish();
			break;

		}
	}

	@Override
	protected void onDestroy() {
		// Only a task still running is cancelled. A finished or pending one is left as is.
		if (taskUpdate != null
				&& taskUpdate.getStatus().equals(AsyncTask.Status.RUNNING)) {
			AsyncTaskPool.cancelTask(taskUpdate);
		}
		super.onDestroy();
	}

}
