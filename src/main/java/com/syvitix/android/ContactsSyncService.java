package com.syvitix.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The contacts sync adapter of the app's account (xml/sync_contacts). A sync writes the user's
 * friends as raw contacts of the account, each with a profile row (xml/contacts_custom_type) whose
 * data1 is the friend's uid; the contacts app opens that row in WallActivity. Which friends follows
 * the choice stored by setChoice: all, only those whose mobile number the phone's contacts hold
 * already, or none, which removes the account's contacts.
 */
public class ContactsSyncService extends Service {
	public static final int SYNC_ALL=0, SYNC_EXISTING=1, SYNC_OFF=2;
	public static final String PROFILE_MIMETYPE="vnd.android.cursor.item/vnd.com.syvitix.profile";
	private SyncAdapter adapter;

	@Override
	public void onCreate(){
		super.onCreate();
		adapter=new SyncAdapter(getApplicationContext());
	}

	@Override
	public IBinder onBind(Intent intent){
		return adapter.getSyncAdapterBinder();
	}

	public static int getChoice(Context ctx){
		return LegacyDeviceCompat.preferences(ctx, null, Context.MODE_PRIVATE).getInt("contacts_sync", SYNC_OFF);
	}

	/**
	 * Stores the choice and asks for a sync that applies it. A choice other than no sync adds the
	 * account of the logged-in user first and switches its contacts sync on; no sync switches it off.
	 */
	public static void setChoice(Context ctx, int choice){
		SharedPreferences prefs=LegacyDeviceCompat.preferences(ctx, null, Context.MODE_PRIVATE);
		prefs.edit().putInt("contacts_sync", choice).commit();
		AccountManager am=AccountManager.get(ctx);
		Account[] accounts=am.getAccountsByType(AccountAuthenticatorService.ACCOUNT_TYPE);
		Account account=accounts.length>0 ? accounts[0] : null;
		if(account==null){
			if(choice==SYNC_OFF)
				return;
			account=new Account(prefs.getString("username", ""+Global.uid), AccountAuthenticatorService.ACCOUNT_TYPE);
			am.addAccountExplicitly(account, null, null);
			ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
		}
		ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, choice!=SYNC_OFF);
		Bundle extras=new Bundle();
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
	}

	private static class SyncAdapter extends AbstractThreadedSyncAdapter{
		public SyncAdapter(Context context){
			super(context, true);
		}

		@Override
		public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult result){
			try{
				int choice=getChoice(getContext());
				JSONArray friends=new JSONArray();
				if(choice!=SYNC_OFF){
					// The process may have started for this sync alone, so the login is read here.
					SharedPreferences prefs=LegacyDeviceCompat.preferences(getContext(), null, Context.MODE_PRIVATE);
					Global.uid=prefs.getInt("uid", 0);
					Global.accessToken=prefs.getString("sid", null);
					Global.secret=prefs.getString("secret", null);
					final JSONArray[] r={null};
					new APIRequest("friends.get").param("fields", "contacts").handler(new APIRequest.APIHandler(){
						public void success(JSONObject o){
							r[0]=o.optJSONArray("response");
						}
						public void fail(int ecode, String emsg){}
					}).execSync();
					// Without the list the contacts written before stay.
					if(r[0]==null){
						result.stats.numIoExceptions++;
						return;
					}
					friends=r[0];
				}
				Vector<String> phones=choice==SYNC_EXISTING ? localPhones(provider) : null;
				Uri rawUri=asSyncAdapter(RawContacts.CONTENT_URI);
				ArrayList<ContentProviderOperation> ops=new ArrayList<ContentProviderOperation>();
				ops.add(ContentProviderOperation.newDelete(rawUri).withSelection(RawContacts.ACCOUNT_TYPE+"=? AND "+RawContacts.ACCOUNT_NAME+"=?", new String[]{account.type, account.name}).build());
				for(int i=0;i<friends.length();i++){
					JSONObject f=friends.getJSONObject(i);
					String mobile=f.optString("mobile_phone", "");
					if(phones!=null && !contains(phones, mobile))
						continue;
					int back=ops.size();
					ops.add(ContentProviderOperation.newInsert(rawUri).withValue(RawContacts.ACCOUNT_TYPE, account.type)
							.withValue(RawContacts.ACCOUNT_NAME, account.name).withValue(RawContacts.SOURCE_ID, ""+f.getInt("uid")).build());
					ops.add(data(back, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.GIVEN_NAME, f.getString("first_name"))
							.withValue(StructuredName.FAMILY_NAME, f.getString("last_name")).build());
					if(mobile.length()>0)
						ops.add(data(back, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, mobile).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
					ops.add(data(back, PROFILE_MIMETYPE).withValue(Data.DATA1, f.getInt("uid"))
							.withValue(Data.DATA2, getContext().getString(R.string.contact_profile_title))
							.withValue(Data.DATA3, getContext().getString(R.string.contact_profile_subtitle)).build());
				}
				provider.applyBatch(ops);
			}catch(Exception x){
				Log.w("vk", x);
				result.stats.numIoExceptions++;
			}
		}

		private static Uri asSyncAdapter(Uri uri){
			return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		}

		private static ContentProviderOperation.Builder data(int rawContact, String mimeType){
			return ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI)).withValueBackReference(Data.RAW_CONTACT_ID, rawContact)
					.withValue(Data.MIMETYPE, mimeType);
		}

		/** The phone numbers of the contacts of other accounts and of the phone itself. */
		private static Vector<String> localPhones(ContentProviderClient provider) throws Exception{
			Vector<String> phones=new Vector<String>();
			Cursor c=provider.query(Phone.CONTENT_URI, new String[]{Phone.NUMBER}, "("+RawContacts.ACCOUNT_TYPE+" IS NULL OR "+RawContacts.ACCOUNT_TYPE+"<>?)",
					new String[]{AccountAuthenticatorService.ACCOUNT_TYPE}, null);
			if(c!=null){
				while(c.moveToNext())
					phones.add(c.getString(0));
				c.close();
			}
			return phones;
		}

		private static boolean contains(Vector<String> phones, String number){
			if(number.length()==0)
				return false;
			for(String p:phones)
				if(PhoneNumberUtils.compare(p, number))
					return true;
			return false;
		}
	}
}
