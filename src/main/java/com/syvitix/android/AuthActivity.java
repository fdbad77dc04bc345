package com.syvitix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

/**
 * The login form. auth.login gives access_token, user_id and secret, which are kept in the login
 * preferences ("sid", "uid", "secret") and in Global; the result is then RESULT_OK. Registration
 * (JoinActivity) hands back the login and password it created, and they are logged in with.
 */
public class AuthActivity extends CustomTitleActivity {
	private static final int JOIN_RESULT=1;
	private EditText loginInput, passInput;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		hideTitle();
		setContentView(R.layout.auth);
		loginInput=(EditText)findViewById(R.id.auth_login);
		passInput=(EditText)findViewById(R.id.auth_pass);
		findViewById(R.id.auth_btn).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				logIn(loginInput.getText().toString().trim(), passInput.getText().toString());
			}
		});
		findViewById(R.id.reg_btn).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				startActivityForResult(new Intent(AuthActivity.this, JoinActivity.class), JOIN_RESULT);
			}
		});
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if(requestCode==JOIN_RESULT && resultCode==RESULT_OK){
			loginInput.setText(data.getStringExtra("login"));
			passInput.setText(data.getStringExtra("password"));
			logIn(data.getStringExtra("login"), data.getStringExtra("password"));
		}
	}

	private void logIn(String login, String password){
		if(login==null || login.length()==0 || password==null || password.length()==0){
			showError(R.string.auth_error);
			return;
		}
		new APIRequest("auth.login").param("login", login).param("password", password).param("client_id", "YOUR_CLIENT_ID")
		.handler(new APIRequest.APIHandler(){
			public void success(JSONObject r){
				try{
					JSONObject o=r.getJSONObject("response");
					Global.accessToken=o.getString("access_token");
					Global.uid=o.getInt("user_id");
					Global.secret=o.optString("secret");
					LegacyDeviceCompat.preferences(getApplicationContext(), null, Context.MODE_PRIVATE).edit()
						.putString("sid", Global.accessToken).putInt("uid", Global.uid).putString("secret", Global.secret).commit();
					setResult(RESULT_OK);
					finish();
				}catch(Exception x){
					fail(-1, null);
				}
			}
			// -1 is a failure on the way (no connection, no answer); any API error is a refused login.
			public void fail(int ecode, String emsg){
				showError(ecode==-1 ? R.string.auth_error_network : R.string.auth_error);
			}
		}).wrapProgress(this, R.string.loading, false).exec(this);
	}

	private void showError(int msg){
		if(isFinishing()) return;
		new AlertDialog.Builder(this)
			.setTitle(R.string.auth_error_title)
			.setMessage(msg)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(R.string.ok, null)
			.show();
	}
}
