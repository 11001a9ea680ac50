/*
 * Shows the login screen with the last saved user name and password filled in, and checks that
 * neither field is empty before sending a Login request through TransServer on an AsyncTaskLogin.
 * The click handler swaps the login button for a progress indicator, builds the RequestPacket and
 * stores the entered credentials. The task's background step turns the server callbacks into a
 * Message. Its post step then either saves the returned Ticket and opens MainTab, or restores the
 * button and shows an error toast. The options menu opens Setting, or stops DaemonService and
 * exits the client.
 */
package com.valmefen.gyoa.android;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valmefen.gyoa.entity.Ticket;
import com.valmefen.gyoa.trans.RequestPacket;
import com.valmefen.gyoa.trans.ResponseHandler;
import com.valmefen.gyoa.trans.ServerException;
import com.valmefen.gyoa.trans.TransServer;

public class Login extends Activity implements View.OnClickListener {
	private TextView labTitle = null;
	private Button btnLogin = null;
	private EditText txtUserName = null;
	private EditText txtPassword = null;
	private CheckBox chkSave = null;
	private ProgressBar loadingico;
	private TextView loadingtitle;

	/**
	 * Holds the latest login task, so a second tap is ignored while it runs and onDestroy can
	 * cancel it.
	 */
	AsyncTaskLogin asyncLoginRequest = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Utility.addAct(this);
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.login);
		
		initView();		
	}
	
	private void initView() {
		labTitle = (TextView) findViewById(R.id.labTitle);
		labTitle.setText(R.string.login_title);

		Button btnBack = (Button) findViewById(R.id.btnBack);
		// The back button is hidden here but still wired, so if it were shown it would finish the
		// activity.
		btnBack.setVisibility(View.GONE);
		btnBack.setOnClickListener(this);
		
		txtUserName = (EditText) findViewById(R.id.txtUserName);
		txtUserName.setText(Utility.getLastUser(this));
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		txtPassword.setText(Utility.getLastPassword(this));
		chkSave = (CheckBox) findViewById(R.id.chkSave);
		
		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(this);
		loadingico = (ProgressBar)findViewById(R.id.loadingico);
		loadingtitle = (TextView)findViewById(R.id.loadingtitle);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only a task still RUNNING is cancelled; a cancelled AsyncTask gets onCancelled instead
		// of onPostExecute, so the finished activity's views are not touched.
		if(asyncLoginRequest != null && asyncLoginRequest.getStatus().equals(AsyncTask.Status.RUNNING))
			asyncLoginRequest.cancel(true);
	}
	
	@Override
    public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLogin:
			if (checkForm()) {
				// The loading state is shown before the busy check, so a tap while a task runs
				// still hides the button; the running task's onPostExecute brings it back on
				// failure.
				btnLogin.setVisibility(View.GONE);
				loadingico.setVisibility(View.VISIBLE);
				loadingtitle.setVisibility(View.VISIBLE);
				RequestPacket request;
				request = new RequestPacket();
				request.serviceNameSpace = Utility.getServiceNameSpace(Login.this);
				request.servicePath = "/UserInterFace.asmx";
				request.action = "Login";
				// The user name is lower-cased before sending, and that lowered form is what gets
				// saved below; the password is sent as typed.
				request.addArgument("userName", txtUserName.getText().toString().toLowerCase());
				request.addArgument("pwd", txtPassword.getText().toString());

				// A new task is made for each attempt because an AsyncTask runs only once; the
				// else branch breaks out early, so an ignored tap saves no credentials.
				if(asyncLoginRequest == null || !asyncLoginRequest.getStatus().equals(AsyncTask.Status.RUNNING)){
					asyncLoginRequest = new AsyncTaskLogin();
					asyncLoginRequest.execute(new RequestPacket[] { request });
				} else {
					if(asyncLoginRequest.getStatus().equals(AsyncTask.Status.RUNNING))
						Utility.println("isbusy");
					break;
				}
				
				// Credentials are saved when the request starts, not after success; with chkSave
				// unchecked the password is stored as an empty string, so the field is blank on
				// the next launch.
				if (chkSave.isChecked())
					Utility.setLastUser(Login.this, (String)request.getArgument("userName"),(String)request.getArgument("pwd"));
				else
					Utility.setLastUser(Login.this, (String)request.getArgument("userName"), "");
			}
			break;
		case R.id.btnBack:
			finish();
			break;
		default:
			break;
		}
    }
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// The string resource ids double as menu item ids, which onOptionsItemSelected switches
		// on; order 4 puts setting before exit at 10.
		menu.add(0,R.string.optionmenu_setting,4,R.string.optionmenu_setting).setIcon(R.drawable.setting_ico);
		menu.add(0,R.string.optionmenu_exit,10,R.string.optionmenu_exit).setIcon(R.drawable.quit_ico);
		return super.onCreateOptionsMenu(menu);
	}
  
	public boolean onOptionsItemSelected(MenuItem item) { 
		switch(item.getItemId()) { 
	        case R.string.optionmenu_setting:
	        	Intent p = new Intent(this,Setting.class);
	        	p.putExtra("act", "Login");
	        	startActivity(p);
	        	break;
	        case R.string.optionmenu_exit:
	        	stopService(new Intent(this,DaemonService.class));
	        	
	        	Utility.cancelAllNotificationMessage(this);
	        	
	        	Utility.exitClient(Login.this);
	        	break;
		}
		
		// Returns true for every item, unknown ones included, so a selection is always treated as
		// handled.
		return true; 
	} 

	/**
	 * Stops at the first empty field and marks only that one; an empty user name hides any
	 * password error.
	 */
	private boolean checkForm() {
		if(txtUserName.getText().length()<=0){
			txtUserName.setError(getString(R.string.login_username_empty));
			return false;
		}
		if(txtPassword.getText().length()<=0){
			txtPassword.setError(getString(R.string.login_password_empty));
			return false;
		}
		return true;
	}
	
	class AsyncTaskLogin extends AsyncTask<RequestPacket,Void,Message> {

        @Override
        protected Message doInBackground(RequestPacket... args) {
                RequestPacket request = args[0];
                // The callbacks write into this Message, which is returned once request returns;
                // arg2 is 200 on success, and arg1 holds a string resource id for failure.
                final Message msg = new Message();
                
                TransServer server = new TransServer(Utility.getHttpServerHost(Login.this));
                server.request(request, new ResponseHandler() {
                        @Override
                        public void onError(Object source, RequestPacket request, Exception ex) {
                        		System.out.println("onError");
                                // Only the exact ServerException class maps to the server error
                                // text; any other exception, subclasses included, counts as a
                                // network error.
                                if (ex.getClass().equals(ServerException.class)) {
                                        msg.arg1 = R.string.alert_ServerErr;
                                } else {
                                        msg.arg1 = R.string.alert_NetWorkErr;
                                }
                        }

                        @Override
                        public void onReceive(Object source, RequestPacket request, String response) {
                        	System.out.println("onReceive");
                        	// A response of two characters or fewer means a rejected login;
                        	// anything longer is parsed as a Ticket and carried under "Ticket".
                        	if(response.length()<=2) {             		
                        		msg.arg1 = R.string.login_failure;
                        	}
                        	else {
                        		msg.arg2 = 200;
                        		Bundle bundle = new Bundle();
                        		bundle.putParcelable("Ticket", Ticket.parse(response));
                        		msg.setData(bundle);
                        	}
                        }
                });
                return msg;
        }

        @Override
        protected void onPostExecute(Message msg) {
                if (msg.arg2 == 200) {
                	Ticket ticket = msg.getData().getParcelable("Ticket");
                	// The Ticket is saved using the checkbox state as it is now, then MainTab
                	// replaces this screen.
                	Utility.saveTicket(Login.this,ticket,chkSave.isChecked());
                	Intent intent = new Intent(Login.this, MainTab.class);
    				startActivity(intent);
    				Login.this.finish();
                } else {
                        Utility.showToast(Login.this, getString(msg.arg1), Toast.LENGTH_SHORT);
                        btnLogin.setVisibility(View.VISIBLE);
        				loadingico.setVisibility(View.GONE);
        				loadingtitle.setVisibility(View.GONE);
                }
        }
	}
	
}
