/*
 * Shows the user's message dialogs as a pull-to-refresh list that loads more pages at the bottom,
 * with a compose button and delete on long press. onCreate reuses the static dialogs if they
 * exist, or reads the cache on a background thread, and in both cases then calls loadData(true) to
 * fetch the first page from the server. The broadcast receiver moves the matching dialog to the
 * top when a message arrives and updates read state. updateList pushes each change to the adapter
 * and image loader on the UI thread, and getPhoto builds a chat's picture from member photos that
 * the photo adapter has the loader fetch.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.MessagesGetDialogs;
import com.syvitix.android.cache.DialogsCache;
import com.syvitix.android.ui.HighlightDrawable;
import com.syvitix.android.ui.ListImageLoaderAdapter;
import com.syvitix.android.ui.ListImageLoaderWrapper;
import com.syvitix.android.ui.RefreshableListView;

import java.util.Vector;

import org.json.JSONObject;

/**
 * The messages tab. The list lives in the static dialogs, which outlives the activity so that
 * C2DMReceiver and LongPollService can keep it current; it is filled from DialogsCache first and
 * then from MessagesGetDialogs, 20 dialogs a page.
 */
public class DialogsActivity extends CustomTitleActivity implements RefreshableListView.OnRefreshListener,
		ListImageLoaderWrapper.Listener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Set in onCreate and cleared in onDestroy only if it still points at this activity, so a
	 * newer instance created before the old one is destroyed keeps its reference.
	 */
	public static DialogsActivity instance;
	/**
	 * Null until the cache is first read. The adapters and the receiver treat null as an empty
	 * list, but the click handlers index it directly.
	 */
	public static Vector<DialogEntry> dialogs;
	private static final int COMPOSE_RESULT=1;
	private RefreshableListView list;
	private ListImageLoaderWrapper imgLoader;
	private ProgressBar progress;
	private TextView emptyView;
	private View footerView;
	/**
	 * loading drops calls to loadData while a request is running. moreAvailable decides whether
	 * the footer shows and whether reaching the last item asks for another page.
	 */
	private boolean loading=false, moreAvailable=false;
	private DialogsAdapter adapter=new DialogsAdapter();

	private BroadcastReceiver receiver=new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent){
			// Broadcasts that arrive before the cache read has finished are ignored.
			if(dialogs==null) return;
			if("com.syvitix.android.NEW_MESSAGE".equals(intent.getAction())){
				Message msg=intent.getParcelableExtra("message");
				int peer=intent.getIntExtra("peer_id", 0);
				DialogEntry e=null;
				for(DialogEntry d:dialogs){
					if(d.profile.uid==peer){
						e=d;
						break;
					}
				}
				// A peer that is not in the list yet has no name or photo here, so the first page
				// is fetched again.
				if(e==null){
					// The receiver returns here, so the new message reaches the list only through
					// the refreshed first page.
					loadData(true);
					return;
				}
				dialogs.remove(e);
				e.lastMessage=msg.text;
				e.time=msg.time;
				e.isOut=msg.out;
				// As in MessagesGetDialogs, an outgoing message counts as read.
				e.readState=msg.out || msg.readState;
				e.mid=msg.id;
				// -1 means no attachment; otherwise it is the index of the first kind with a
				// nonzero count. Counts {0,2,0,0,0,0} give 1, which getView maps to
				// ATTACH_NAMES[1] when the text is empty.
				e.attachmentType=-1;
				for(int i=0;i<msg.attachCount.length;i++){
					if(msg.attachCount[i]>0){
						e.attachmentType=i;
						break;
					}
				}
				// Putting the entry at index 0 keeps the newest conversation first; the cache is
				// not rewritten here.
				dialogs.add(0, e);
				updateList();
			}
			if("com.syvitix.android.MESSAGE_RSTATE_CHANGED".equals(intent.getAction())){
				for(DialogEntry d:dialogs){
					// Only a dialog whose last message has this id changes, so a read-state change
					// for an older message leaves the list as it is.
					if(d.mid==intent.getIntExtra("msg_id", 0)){
						d.readState=intent.getBooleanExtra("read_state", false);
						updateList();
						break;
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		instance=this;
		FrameLayout content=new FrameLayout(this);
		list=new RefreshableListView(this);
		footerView=View.inflate(this, R.layout.load_more_comments, null);
		((TextView)footerView.findViewById(R.id.loadmore_text)).setText(R.string.loading);
		// Passing false makes the footer unselectable; updateList shows it only while more pages
		// are available.
		list.addFooterView(footerView, null, false);
		list.setAdapter(adapter);
		list.setDivider(null);
		list.setCacheColorHint(0xffffffff);
		list.setBackgroundColor(0xffffffff);
		list.setVerticalFadingEdgeEnabled(false);
		list.setOnRefreshListener(this);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		imgLoader=new ListImageLoaderWrapper(new DialogPhotosAdapter(), list, this);
		// The same member photo can appear in several chats.
		imgLoader.setAllowRepeat(true);
		content.addView(list);
		emptyView=new TextView(this);
		emptyView.setText(R.string.no_messages);
		emptyView.setTextColor(0xff777777);
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setVisibility(View.GONE);
		content.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		progress=new ProgressBar(this);
		progress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		content.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(content);

		ImageView btn=new ImageView(this);
		btn.setImageResource(R.drawable.ic_btn_write);
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
		lp.gravity=Gravity.CENTER_VERTICAL;
		lp.rightMargin=Global.scale(3);
		btn.setLayoutParams(lp);
		btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent intent=new Intent(DialogsActivity.this, FriendsActivity.class);
				intent.putExtra("select", true);
				// The picker returns the chosen profile to onActivityResult, which opens a chat
				// with it.
				startActivityForResult(intent, COMPOSE_RESULT);
			}
		});
		addViewAtRight(btn);

		IntentFilter filter=new IntentFilter();
		filter.addAction("com.syvitix.android.NEW_MESSAGE");
		filter.addAction("com.syvitix.android.MESSAGE_RSTATE_CHANGED");
		// Only senders holding this permission can deliver these broadcasts; the receiver is
		// unregistered in onDestroy.
		registerReceiver(receiver, filter, "org.meldatia.client.permission.ACCESS_DATA", null);

		if(dialogs!=null){
			// Kept from an earlier run of this tab in the same process.
			progress.setVisibility(View.GONE);
			updateList();
			loadData(true);
		}else{
			// The cache is read off the UI thread and applied on it. dialogs is set only if no
			// other path filled it in the meantime. With an empty cache the spinner stays up, so
			// the empty text does not appear before the first server answer.
			new Thread(new Runnable(){
				public void run(){
					final Vector<DialogEntry> cached=new Vector<DialogEntry>();
					for(DialogEntry e:DialogsCache.get(DialogsActivity.this))
						if(e!=null) cached.add(e);
					runOnUiThread(new Runnable(){
						public void run(){
							if(dialogs==null)
								dialogs=cached;
							if(dialogs.size()>0)
								progress.setVisibility(View.GONE);
							updateList();
							loadData(true);
						}
					});
				}
			}).start();
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		unregisterReceiver(receiver);
		if(instance==this)
			instance=null;
	}

	@Override
	public void onResume(){
		super.onResume();
		// onPause clears the loader and onResume reactivates it; updateList then asks for the
		// images of the visible rows again.
		imgLoader.activate();
		updateList();
	}

	@Override
	public void onPause(){
		super.onPause();
		imgLoader.clear();
	}

	/**
	 * Safe from any thread: the adapter is notified on the UI thread.
	 */
	public void updateList(){
		runOnUiThread(new Runnable(){
			public void run(){
				// The empty text needs an existing, empty list and a hidden spinner, so while the
				// first page loads the spinner shows instead.
				emptyView.setVisibility(dialogs!=null && dialogs.size()==0 && progress.getVisibility()!=View.VISIBLE ? View.VISIBLE : View.GONE);
				footerView.setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
				adapter.notifyDataSetChanged();
				imgLoader.updateImages();
			}
		});
	}

	/**
	 * refresh=true fetches the first page and replaces the list and the cache; otherwise the next
	 * page is appended.
	 */
	private void loadData(final boolean refresh){
		// A pull-to-refresh made during a running request is dropped, but the running request's
		// callback still calls refreshDone.
		if(loading) return;
		loading=true;
		// A refresh asks from offset 0. Otherwise the offset is the current size, so with 40
		// dialogs loaded the next page asks for 20 starting at 40.
		new MessagesGetDialogs(refresh ? 0 : dialogs.size(), 20).setCallback(new MessagesGetDialogs.Callback(){
			public void success(int total, Vector<DialogEntry> result){
				loading=false;
				if(refresh){
					dialogs.clear();
					// Only the first page goes into the cache; pages appended later are not
					// written to it here.
					DialogsCache.replace(result, DialogsActivity.this);
					DialogsCache.setUpdateTime(DialogsActivity.this, (int)(System.currentTimeMillis()/1000));
				}
				dialogs.addAll(result);
				// Paging stops on an empty page even if total claims more. With total 45, pages of
				// 20, 20 and 5 leave 45<45, which is false.
				moreAvailable=result.size()>0 && dialogs.size()<total;
				progress.setVisibility(View.GONE);
				list.refreshDone();
				updateList();
			}
			public void fail(int ecode, String emsg){
				loading=false;
				progress.setVisibility(View.GONE);
				list.refreshDone();
				updateList();
				Toast.makeText(DialogsActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}

	private void openChat(int peer, String title, String photo){
		Intent intent=new Intent(this, ChatActivity.class);
		intent.putExtra(ChatActivity.EXTRA_PEER_ID, peer);
		intent.putExtra(ChatActivity.EXTRA_TITLE, title);
		intent.putExtra(ChatActivity.EXTRA_PHOTO, photo);
		startActivity(intent);
	}

	public void onItemClick(AdapterView<?> a, View v, int pos, long id){
		// Positions include the list's header views, so they are shifted before indexing; taps on
		// the footer or past the end are ignored.
		pos-=list.getHeaderViewsCount();
		if(pos<0 || pos>=dialogs.size()) return;
		Global.setViewSel(v);
		DialogEntry e=dialogs.get(pos);
		openChat(e.profile.uid, e.profile.fullName, e.profile.photo);
	}

	public boolean onItemLongClick(AdapterView<?> a, View v, int pos, long id){
		pos-=list.getHeaderViewsCount();
		if(pos<0 || pos>=dialogs.size()) return false;
		final DialogEntry e=dialogs.get(pos);
		new AlertDialog.Builder(this).setTitle(R.string.delete_dialog_title).setMessage(R.string.delete_dialog_confirm)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dlg, int which){
				int peer=e.profile.uid;
				// Peer ids above 2000000000 are sent as chat_id with that offset removed, so
				// 2000000005 becomes chat_id 5; any other id is sent as uid.
				new APIRequest("messages.deleteDialog").param(peer>2000000000 ? "chat_id" : "uid", peer>2000000000 ? peer-2000000000 : peer)
				.handler(new APIRequest.APIHandler(){
					public void success(JSONObject r){
						dialogs.remove(e);
						// After a delete, the whole current list, every loaded page included,
						// replaces the cache.
						DialogsCache.replace(dialogs, DialogsActivity.this);
						updateList();
					}
					public void fail(int ecode, String emsg){
						Toast.makeText(DialogsActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
					}
				}).wrapProgress(DialogsActivity.this).exec(DialogsActivity.this);
			}
		}).setNegativeButton(R.string.no, null).show();
		return true;
	}

	@Override
	public void onActivityResult(int req, int res, Intent data){
		if(req==COMPOSE_RESULT && res==RESULT_OK){
			UserProfile p=data.getParcelableExtra("profile");
			openChat(p.uid, p.fullName, p.photo);
		}
	}

	public void onRefresh(){
		loadData(true);
	}

	public String getLastUpdatedTime(){
		// The refreshable list shows this text; the time is the one stored on each successful
		// refresh.
		return DialogsCache.hasEntries(this) ? getResources().getString(R.string.updated)+" "+Global.langDateRelativeNoDiff(DialogsCache.getUpdateTime(this), getResources()) : getResources().getString(R.string.not_updated);
	}

	public void onScrolled(float offset){
	}

	public void onScrolledToLastItem(){
		if(moreAvailable)
			loadData(false);
	}

	public void onScrollStarted(){
	}

	public void onScrollStopped(){
	}

	/**
	 * A chat's photo is "M|url|url…" (MessagesGetDialogs): the member photos are drawn as a grid
	 * once all of them are loaded. Returns null while anything is missing.
	 */
	private Bitmap getPhoto(DialogEntry e){
		String[] urls=getPhotoURLs(e);
		if(urls.length==0) return null;
		Bitmap[] bmps=new Bitmap[urls.length];
		for(int i=0;i<urls.length;i++){
			if(!imgLoader.isAlreadyLoaded(urls[i])) return null;
			bmps[i]=imgLoader.get(urls[i]);
		}
		if(bmps.length==1) return bmps[0];
		// If size is 100 then half is 50. With four photos, i=3 gives x=50, y=50 and the rect
		// (50,50,100,100). With three, i=2 gives x=0, y=50 and the full-width rect (0,50,100,100).
		int size=Global.scale(50), half=size/2;
		Bitmap res=Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas c=new Canvas(res);
		for(int i=0;i<bmps.length;i++){
			// Two photos split the square into halves, four into quarters; of three, the third
			// takes the whole bottom half.
			int x=(i%2)*half, y=bmps.length==2 ? 0 : (i/2)*half;
			c.drawBitmap(bmps[i], null, new Rect(x, y, bmps.length==3 && i==2 ? size : x+half, bmps.length==2 ? size : y+half), null);
		}
		return res;
	}

	private String[] getPhotoURLs(DialogEntry e){
		String photo=e.profile.photo;
		if(photo==null) return new String[0];
		// Here the first two characters are dropped and the rest is split on "|", so "M|a|b" gives
		// {a,b}. A photo of two characters or fewer gives no URLs, getPhoto returns null and the
		// row keeps the loading placeholder.
		if(e.isConference && photo.startsWith("M")){
			return photo.length()>2 ? photo.substring(2).split("\\|") : new String[0];
		}
		return new String[]{photo};
	}

	private class DialogsAdapter extends BaseAdapter{
		public int getCount(){
			return dialogs==null ? 0 : dialogs.size();
		}
		public Object getItem(int pos){
			return null;
		}
		public long getItemId(int pos){
			return pos;
		}
		public View getView(int pos, View cv, ViewGroup parent){
			if(cv==null){
				cv=View.inflate(DialogsActivity.this, R.layout.dialogs_item, null);
				cv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, Global.scale(64)));
				cv.setBackgroundDrawable(new HighlightDrawable());
				Global.setFontOnAll(cv);
			}
			// Rows are recycled, so every field is set on each call and no value carries over from
			// the previous dialog.
			DialogEntry e=dialogs.get(pos);
			((TextView)cv.findViewById(R.id.dialogs_user_name)).setText(e.profile.fullName);
			String text=e.lastMessage==null ? "" : e.lastMessage;
			if(text.length()==0 && e.attachmentType>=0 && e.attachmentType<ATTACH_NAMES.length)
				text=getResources().getString(ATTACH_NAMES[e.attachmentType]);
			TextView msgView=(TextView)cv.findViewById(R.id.dialogs_message);
			// The message text is parsed as HTML, so markup in it is rendered rather than shown.
			msgView.setText(Html.fromHtml(text));
			// An unread incoming message is shaded.
			msgView.setBackgroundColor(e.readState ? 0 : 0xffe1e7ee);
			((TextView)cv.findViewById(R.id.dialogs_time)).setText(Global.langDate(getResources(), e.time));
			cv.findViewById(R.id.dialogs_online).setVisibility(e.profile.online && !e.isConference ? View.VISIBLE : View.GONE);
			cv.findViewById(R.id.dialogs_dir).setVisibility(e.isOut ? View.VISIBLE : View.GONE);
			// Until every photo of the dialog is loaded, the row shows the loading placeholder.
			Bitmap bmp=getPhoto(e);
			if(bmp!=null)
				((ImageView)cv.findViewById(R.id.dialogs_user_photo)).setImageBitmap(bmp);
			else
				((ImageView)cv.findViewById(R.id.dialogs_user_photo)).setImageResource(R.drawable.photo_loading);
			return cv;
		}
	}

	/**
	 * Indexed by DialogEntry.attachmentType (Message.ATTACH_*), shown when the text is empty.
	 */
	private static final int[] ATTACH_NAMES={R.string.photo, R.string.audio, R.string.video, R.string.doc, R.string.message, R.string.place};

	/**
	 * Gives the loader each dialog's URLs through getPhotoURLs, the same split getPhoto uses, so
	 * image indexes agree between the two.
	 */
	private class DialogPhotosAdapter extends ListImageLoaderAdapter{
		@Override
		public int getItemCount(){
			return dialogs==null ? 0 : dialogs.size();
		}
		@Override
		public int getImageCountForItem(int item){
			return getPhotoURLs(dialogs.get(item)).length;
		}
		@Override
		public String getImageURL(int item, int image){
			return getPhotoURLs(dialogs.get(item))[image];
		}
		@Override
		public void imageLoaded(final int item, int image, Bitmap bitmap){
			runOnUiThread(new Runnable(){
				public void run(){
					// The list may have changed before this runs, so the item is shifted by the
					// header count and checked against the visible range and the current size. The
					// row is redrawn only once getPhoto has all its images, so a chat grid appears
					// after its last member photo loads.
					int p=item+list.getHeaderViewsCount();
					if(p<list.getFirstVisiblePosition() || p>list.getLastVisiblePosition() || item>=dialogs.size()) return;
					View v=list.getChildAt(p-list.getFirstVisiblePosition());
					Bitmap bmp=getPhoto(dialogs.get(item));
					if(v!=null && bmp!=null)
						((ImageView)v.findViewById(R.id.dialogs_user_photo)).setImageBitmap(bmp);
				}
			});
		}
	}
}
