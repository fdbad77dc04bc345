package com.syvitix.android;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The authenticator of the app's account type (xml/authenticator), which the synced contacts
 * belong to. ContactsSyncService adds the account for the logged-in user; it holds no password or
 * token (the app keeps its own login), so every request to the authenticator is declined.
 */
public class AccountAuthenticatorService extends Service {
	public static final String ACCOUNT_TYPE="com.syvitix.account";
	private Authenticator authenticator;

	@Override
	public void onCreate(){
		super.onCreate();
		authenticator=new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent){
		return authenticator.getIBinder();
	}

	private static class Authenticator extends AbstractAccountAuthenticator{
		public Authenticator(Context context){
			super(context);
		}
		public Bundle editProperties(AccountAuthenticatorResponse r, String accountType){
			return null;
		}
		public Bundle addAccount(AccountAuthenticatorResponse r, String accountType, String authTokenType, String[] features, Bundle options){
			return null;
		}
		public Bundle confirmCredentials(AccountAuthenticatorResponse r, Account account, Bundle options){
			return null;
		}
		public Bundle getAuthToken(AccountAuthenticatorResponse r, Account account, String authTokenType, Bundle options){
			return null;
		}
		public String getAuthTokenLabel(String authTokenType){
			return null;
		}
		public Bundle updateCredentials(AccountAuthenticatorResponse r, Account account, String authTokenType, Bundle options){
			return null;
		}
		public Bundle hasFeatures(AccountAuthenticatorResponse r, Account account, String[] features){
			return null;
		}
	}
}
