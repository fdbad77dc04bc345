/*
 * Runs a three-page signup in a ViewFlipper: names and gender, then phone and password, then a
 * confirmation code. The second page sends AuthSignup with names, gender and phone; success moves
 * to page three and keeps the returned login. Error 1112 starts retryLater, which resends every 5
 * seconds behind a progress dialog until success or cancel. Confirming sends AuthConfirm with
 * phone, code and password. Success stores a "new_user" preference and returns login and password
 * to the caller as the activity result. Back steps to the previous page rather than leaving.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.syvitix.android.api.AuthCheckPhone;
import com.syvitix.android.api.AuthConfirm;
import com.syvitix.android.api.AuthSignup;

public class JoinActivity extends CustomTitleActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideTitle();
		
		setContentView(R.layout.join);
		
		findViewById(R.id.join_continue_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fields are checked in order; the first empty one gets focus. selectedGender 0
				// means no choice, which shows a toast instead.
				if(firstNameInput.getText().length()==0) firstNameInput.requestFocus();
				else if(lastNameInput.getText().length()==0) lastNameInput.requestFocus();
				else if(selectedGender==0) Toast.makeText(JoinActivity.this, R.string.reg_gender, Toast.LENGTH_SHORT).show();
				else{
					flipper.setInAnimation(JoinActivity.this, R.anim.view_transition_in_left);
					flipper.setOutAnimation(JoinActivity.this, R.anim.view_transition_out_left);
					// Child 1 is the phone and password page.
					flipper.setDisplayedChild(1);
					phoneInput.requestFocus();
				}
			}
		});
		findViewById(R.id.join_btn_continue_2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(phoneInput.getText().length()==0) phoneInput.requestFocus();
				else if(passInput.getText().length()==0) passInput.requestFocus();
				else {
					// The password is not part of the signup request; confirmSMS sends it later
					// with the code.
					sendSignupForm(false, false);
				}
			}
		});
		findViewById(R.id.join_sms_resend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A success while page 2 is showing only toasts that the message was resent.
				sendSignupForm(false, false);
			}
		});
		findViewById(R.id.join_sms_call).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing true asks for a call instead of a message; success toasts that a call
				// was requested.
				sendSignupForm(true, false);
			}
		});
		findViewById(R.id.join_sms_btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmSMS();
			}
		});
		
		genderMBtn=(ViewFlipper) findViewById(R.id.join_gender_m);
		genderFBtn=(ViewFlipper) findViewById(R.id.join_gender_f);
		firstNameInput=(EditText) findViewById(R.id.join_firstname);
		lastNameInput=(EditText) findViewById(R.id.join_lastname);
		phoneInput=(EditText) findViewById(R.id.join_phone);
		passInput=(EditText) findViewById(R.id.join_password);
		flipper=(ViewFlipper)findViewById(R.id.join_flipper);
		smsCodeInput=(EditText) findViewById(R.id.join_sms_code);
		
		// Runs AuthCheckPhone when the password field gains focus with a phone entered. Both
		// callbacks only clear the request, so nothing is shown.
		passInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus && phoneInput.getText().length()>0){
					checkPhone(phoneInput.getText().toString());
				}
			}
		});
		
		genderMBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The male button sets 2 and the female button sets 1. The tapped button shows
				// child 1, the other child 2. Tapping the chosen button again resets both to child
				// 0 and the value to 0.
				if(selectedGender!=2){
					genderMBtn.setDisplayedChild(1);
					genderFBtn.setDisplayedChild(2);
					selectedGender=2;
				}else{
					genderMBtn.setDisplayedChild(0);
					genderFBtn.setDisplayedChild(0);
					selectedGender=0;
				}
			}
		});
		
		genderFBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(selectedGender!=1){
					genderFBtn.setDisplayedChild(1);
					genderMBtn.setDisplayedChild(2);
					selectedGender=1;
				}else{
					genderMBtn.setDisplayedChild(0);
					genderFBtn.setDisplayedChild(0);
					selectedGender=0;
				}
			}
		});
		
		
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String phone = tm.getLine1Number();
		// Prefills the phone field with the number the device reports, if any.
		if(phone!=null){
			phoneInput.setText(phone);
		}
	}
	
	private ViewFlipper flipper;
	
	private void checkPhone(String phone){
		// Cancels the previous check, so at most one is outstanding.
		if(checkPhoneReq!=null)
			checkPhoneReq.cancel();
		
		checkPhoneReq=new AuthCheckPhone(phone).setCallback(new AuthCheckPhone.Callback() {
			@Override
			public void success() {
				checkPhoneReq=null;
			}
			@Override
			public void fail(int ecode, String emsg) {
				checkPhoneReq=null;
			}
		});
		checkPhoneReq.exec();
	}
	
	/**
	 * Kept so automatic retries resend with the same call-or-message choice.
	 */
	private boolean lastVoiceConfirm=false;
	private void sendSignupForm(final boolean voiceConfirm, final boolean retry){
		lastVoiceConfirm=voiceConfirm;
		APIRequest req=new AuthSignup(firstNameInput.getText().toString(), lastNameInput.getText().toString(), selectedGender, phoneInput.getText().toString(), voiceConfirm)
		.setCallback(new AuthSignup.Callback() {
			@Override
			public void success(String args) {
				// The first success moves to page 2. Later successes toast only for sends the user
				// started, because retry is true for automatic ones.
				if(flipper.getDisplayedChild()!=2){
					flipper.setInAnimation(JoinActivity.this, R.anim.view_transition_in_left);
					flipper.setOutAnimation(JoinActivity.this, R.anim.view_transition_out_left);
					flipper.setDisplayedChild(2);
				}else if(!retry){
					Toast.makeText(JoinActivity.this, voiceConfirm ? R.string.reg_call_requested : R.string.reg_msg_resent, Toast.LENGTH_LONG).show();
				}
				// The login from the server is kept for the result that confirmSMS returns.
				login=args;
				smsCodeInput.requestFocus();
				// Closes the retry dialog once a retried send succeeds.
				if(validateProgress!=null){
					validateProgress.dismiss();
					validateProgress=null;
				}
			}
			@Override
			public void fail(int ecode, String emsg) {
				// Codes not matched below show the server message followed by the code.
				String errMessage=emsg+" "+ecode;
				switch(ecode){
				case 100:{
					errMessage=getResources().getString(R.string.reg_error_incorrect_param);
					break;
				}
				case 1004:{
					errMessage=getResources().getString(R.string.reg_error_phone_in_use);
					break;
				}
				case 1003:{
					errMessage=getResources().getString(R.string.reg_error_already_sent);
					break;
				}
				case -1:
					errMessage=getResources().getString(R.string.err_text);
					break;
				case 1112:{
					// A first 1112 always schedules a retry; a failed retry schedules another
					// unless the user cancelled. Code 14 ends with no dialog.
					if(!retry || !validateCanceled)
						retryLater();
					return;
				}
				case 14:{
					return;
				}
				}
				new AlertDialog.Builder(JoinActivity.this)
				.setTitle(R.string.error)
				.setMessage(errMessage)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(R.string.ok, null)
				.show();
			}
		});
		// Retries skip the loading wrapper because the validation dialog is already showing.
		if(!retry)
			req.wrapProgress(this, R.string.loading, false);
		req.exec(this);
	}
	
	private boolean validateCanceled=false;
	private ProgressDialog validateProgress;
	/**
	 * The first call shows a dialog that cannot be cancelled; later calls make it cancellable.
	 * Either way it resends with retry true after 5000 ms unless cancelled.
	 */
	private void retryLater(){
		if(validateProgress==null){
			validateCanceled=false;
			validateProgress=new ProgressDialog(this);
			validateProgress.setMessage(getResources().getString(R.string.join_validating_phone));
			validateProgress.setCancelable(false);
			validateProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// The flag stops the pending resend, and clearing the field lets a later 1112
					// open a new dialog.
					validateCanceled=true;
					validateProgress=null;
				}
			});
			validateProgress.show();
		}else{
			validateProgress.setCancelable(true);
		}
		// Posting on a view runs the resend on the UI thread.
		flipper.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(!validateCanceled)
					sendSignupForm(lastVoiceConfirm, true);
			}
		}, 5000);
	}
	
	private String login;
	
	private void confirmSMS(){
		new AuthConfirm(phoneInput.getText().toString(), smsCodeInput.getText().toString(), passInput.getText().toString()).setCallback(new AuthConfirm.Callback() {
			@Override
			public void success(int args) {
				// Stores the integer from the success response under "new_user".
				LegacyDeviceCompat.preferences(JoinActivity.this, null, MODE_PRIVATE).edit().putInt("new_user", args).commit();
				Intent i=new Intent();
				// The caller receives RESULT_OK with "login" and "password" extras.
				i.putExtra("login", login);
				i.putExtra("password", passInput.getText().toString());
				setResult(RESULT_OK, i);
				finish();
			}
			@Override
			public void fail(int ecode, String emsg) {
				String errMessage=emsg+" "+ecode;
				switch(ecode){
				case 1110:{
					errMessage=getResources().getString(R.string.reg_error_sms_code);
					break;
				}
				case 1111:{
					errMessage=getResources().getString(R.string.reg_error_password);
					break;
				}
				case -1:
				case 10:
					errMessage=getResources().getString(R.string.err_text);
					break;
				}
				new AlertDialog.Builder(JoinActivity.this)
				.setTitle(R.string.error)
				.setMessage(errMessage)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(R.string.ok, null)
				.show();
			}
		}).wrapProgress(this, R.string.loading, false).exec(this);
	}
	
	/**
	 * Returns true when any non-null element equals what.
	 */
	private boolean arrayContains(String[] arr, String what){
		for(String k:arr){
			if(k!=null && k.equals(what))
				return true;
		}
		return false;
	}
	
	private EditText firstNameInput;
	private EditText lastNameInput;
	private EditText phoneInput;
	private EditText passInput;
	private EditText smsCodeInput;
	private ViewFlipper genderMBtn;
	private ViewFlipper genderFBtn;
	private int selectedGender=0;
	private APIRequest checkPhoneReq;
	
	/**
	 * Set when onKeyDown handles back, so the matching key-up is consumed too instead of reaching
	 * the superclass.
	 */
	private boolean backConsumed=false;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On pages 1 and 2 back shows the previous page with rightward animations; on page 0 the
		// default handling runs.
		if(keyCode==KeyEvent.KEYCODE_BACK && flipper.getDisplayedChild()>0){
			flipper.setInAnimation(this, R.anim.view_transition_in_right);
			flipper.setOutAnimation(this, R.anim.view_transition_out_right);
			flipper.showPrevious();
			backConsumed=true;
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK && backConsumed){
			backConsumed=false;
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
