/*
 * Shows one owner's audio list, which may be their own tracks, recommendations, the saved cache or
 * an album, with a search bar, and starts playback by sending AudioPlayerService an intent that
 * carries a combined track array and a start position. Lists load from the API or from AudioCache
 * into myAudios, and localSearch filters myAudios into audios. Remote search fills searchResults,
 * and updateList tells the adapter to redraw. The adapter shows the rows of audios, then a divider
 * row, then the rows of searchResults, so each index past the divider is shifted by one. The
 * player drawer is borrowed from MainActivity in tab mode and is otherwise inflated and attached
 * to the window's decor view. The static instance fields let the add and delete handlers and other
 * screens reach the resumed, last paused or tab-hosted instance.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.cache.AudioCache;
import com.syvitix.android.ui.HighlightDrawable;
import com.syvitix.android.ui.RefreshableListView;
import com.syvitix.android.ui.SlidingDrawer;

import java.util.Timer;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioListActivity extends CustomTitleListActivity implements View.OnClickListener, AbsListView.OnScrollListener, RefreshableListView.OnRefreshListener, TextView.OnEditorActionListener{
	ImageView playlistBtn;
	Button tBtn1, tBtn2;
	LinearLayout titleButtons;
	/**
	 * The filtered view of myAudios that fills list rows 0 to length-1; the divider position and
	 * every index shift depend on its length.
	 */
	AudioFile[] audios=new AudioFile[0];
	/**
	 * The unfiltered result of the last load; addFromTop and delete edit it and then rerun
	 * localSearch to rebuild audios.
	 */
	AudioFile[] myAudios=new AudioFile[0];
	/**
	 * Server search results, shown after the divider row at adapter index audios.length.
	 */
	AudioFile[] searchResults=new AudioFile[0];
	private boolean showSearch=false;
	/**
	 * A positive value is sent as "uid" and any other value as "gid", using its absolute value;
	 * zero also makes the screen default to tab mode.
	 */
	private int ownerID=0;
	private LinearLayout ll;
	private Timer searchTimer=null;
	private APIRequest searchRequest;
	/**
	 * The query last sent to the server; localSearch reapplies it after every reload, and search
	 * skips an identical query unless a play position is requested.
	 */
	private String lastSearchQuery="";
	private SlidingDrawer slidingPlayer;
	/**
	 * Holds every audio row view the adapter inflates, so onScrollStateChanged can deselect all of
	 * them.
	 */
	private Vector<View> viewsInList=new Vector<View>();
	private int statusBarHeight=0;
	/**
	 * Time in seconds of the last list response, shown in the pull-to-refresh label.
	 */
	private int lastUpdate=(int)(System.currentTimeMillis()/1000l);
	/**
	 * 0 is all music, -1 recommendations, -2 the saved cache, and a positive value is an album id.
	 */
	public int currentPlaylistID;
	private String currentPlaylistTitle;
	/**
	 * Parallel arrays for the playlist dialog, where ids[i] goes with titles[i]; onCreate sets
	 * three defaults and loadPlaylists replaces them.
	 */
	private int[] listsIds=new int[0];
	private String[] listsTitles=new String[0];
	/**
	 * Set when a back key-down closed the drawer, so that the matching key-up is swallowed too and
	 * does not close the activity.
	 */
	private boolean backDownConsumed=false;
	/**
	 * Retries register() on the player view every 25 ms until it reports success.
	 */
	private Runnable regViewRunnable=new Runnable(){
		public void run(){
			if(!((AudioPlayerView)slidingPlayer.getContent()).register())
				slidingPlayer.postDelayed(this, 25);
		}
	};
	/**
	 * When the "select" extra is present, tapping a row returns that AudioFile as the activity
	 * result instead of playing it.
	 */
	private boolean selectMode=false;
    /**
     * lastInstance is set in onResume and cleared in onPause; updateList only shows the drawer
     * while it is non-null.
     */
    public static AudioListActivity lastInstance=null;
    /**
     * Keeps the most recently paused instance after lastInstance is cleared.
     */
    public static AudioListActivity _lastInstance=null;
    /**
     * The instance hosted in the tab, cleared in onDestroy; add and delete results are mirrored
     * into its lists.
     */
    public static AudioListActivity fromTab=null;
    
	View searchBar;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters: the header view is added before the adapter is set, the adapter
        // before the first load, and the receiver is registered here and unregistered in
        // onDestroy.
        super.onCreate(savedInstanceState);
        AudioCache.fillIDs(this);
        ownerID=getIntent().getIntExtra("oid", 0);
        // An owner id of zero means the user's own list in a tab, unless an explicit "inTab" extra
        // overrides it.
        inTab=ownerID==0;
        selectMode=getIntent().hasExtra("select");
        if(getIntent().hasExtra("inTab"))
        	inTab=getIntent().getBooleanExtra("inTab", false);
        if(inTab)
        	fromTab=this;
        if(getIntent().hasExtra("username")){
        	setTitle(String.format(getResources().getString(R.string.users_audio), getIntent().getStringExtra("username")));
        }
        setContentView(R.layout.audio_list);
        getListView().setBackgroundColor(0xffffffff);
        impl.initGlobal();
        
        // Borrows MainActivity's drawer; any failure here leaves slidingPlayer null, so the next
        // block inflates a private one.
        if(inTab){
        	try{
        		slidingPlayer=(com.syvitix.android.ui.SlidingDrawer)MainActivity.lastInstance.slidingPlayerView;
        	}catch(Exception x){}
        }
        if(!inTab || slidingPlayer==null){
	        slidingPlayer=(com.syvitix.android.ui.SlidingDrawer)View.inflate(this, R.layout.sliding_player, null);
	        
	        // Posted so the window has been laid out; the top margin equals the top of the visible
	        // frame, so the drawer added over the decor view stays below the status bar.
	        getListView().post(new Runnable(){
				public void run() {
					Rect r=new Rect();
					getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
					FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
					params.topMargin=r.top;
					params.gravity=Gravity.BOTTOM;
					slidingPlayer.setLayoutParams(params);
					((FrameLayout)getWindow().getDecorView()).addView(slidingPlayer);
				}
	        });
        }
        playlistBtn=new ImageView(this);
        playlistBtn.setImageResource(R.drawable.ic_btn_list);
        LinearLayout.LayoutParams lparams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
        lparams.gravity=Gravity.CENTER_VERTICAL;
        playlistBtn.setPadding(0, 0, Global.scale(3), 0);
        playlistBtn.setLayoutParams(lparams);
        playlistBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				showListSelectDialog(listsIds, listsTitles);
			}
        });
        addViewAtRight(playlistBtn);
        
        // The search bar is added as a list header before setAdapter is called, so the list wraps
        // the adapter in a HeaderViewListAdapter, which updateList unwraps.
        searchBar=View.inflate(this, R.layout.search_bar, null);
        LinearLayout ll=new LinearLayout(this);
        searchBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.addView(searchBar);
        ((ListView) findViewById(android.R.id.list)).addHeaderView(ll);
        ((ListView) findViewById(android.R.id.list)).setAdapter(new AudioListAdapter());
        ((ListView) findViewById(android.R.id.list)).setOnScrollListener(this);
        ((ListView) findViewById(android.R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Removes the header rows so that the position matches the adapter's own index.
				position-=getListView().getHeaderViewsCount();
				if(selectMode){
					Intent result=new Intent();
					// With 3 own audios, position 5 maps to searchResults[1]; position 3 is the
					// divider, which isEnabled keeps from being tapped.
					if(position<audios.length)
						result.putExtra("audio", audios[position]);
					else
						result.putExtra("audio", searchResults[position-audios.length-1]);
					setResult(RESULT_OK, result);
					finish();
				}else{
					// The tag set in getView holds the adapter position of this row.
					final int playIndex=(Integer)view.findViewById(R.id.audio_item_playing).getTag();
					slidingPlayer.setVisibility(View.VISIBLE);
					slidingPlayer.animateOpen();
					// The service is restarted only when it is absent, playing another owner's
					// list, or at a different position. The position is compared after subtracting
					// the divider: with 3 own audios, row 4 is playlist position 3, which is
					// searchResults[0].
					if(AudioPlayerService.sharedInstance==null || AudioPlayerService.sharedInstance.getPlaylistPosition()!=(playIndex>=audios.length ? playIndex-1 : playIndex) || AudioPlayerService.sharedInstance.getOid()!=ownerID){
						// The service start is deferred by 150 ms after the drawer begins to open.
						slidingPlayer.postDelayed(new Runnable(){
							public void run(){
								int idx=playIndex;
								Intent intent = new Intent(AudioListActivity.this, AudioPlayerService.class);
								intent.putExtra("action", 2);
								AudioFile[] files=new AudioFile[audios.length+searchResults.length];
								System.arraycopy(audios, 0, files, 0, audios.length);
								System.arraycopy(searchResults, 0, files, audios.length, searchResults.length);
								// large lists are handed over directly instead of through the intent
								if(files.length<500)
									intent.putExtra("list", files);
								else{
									intent.putExtra("list", new AudioFile[0]);
									AudioPlayerService.listToPlay=files;
								}
								// This removes the divider slot, so the index matches the combined
								// array of audios followed by searchResults.
								if(idx>=audios.length)
									idx--;
								intent.putExtra("position", idx);
								startService(intent);
							}
						}, 150);
						// Registers the player view now, or keeps retrying through regViewRunnable
						// until registration succeeds.
						if(!((AudioPlayerView)slidingPlayer.getContent()).isRegistered)
							regViewRunnable.run();
					}
				}
			}
        });
        ((EditText) findViewById(R.id.search_edit)).addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			// Every keystroke only filters the loaded list locally; a remote search runs from
			// onEditorAction.
			public void onTextChanged(CharSequence s, int start, int before, final int len) {
				findViewById(R.id.search_clear).setVisibility(s.length()>0 ? View.VISIBLE : View.GONE);
				if(searchTimer!=null)
					searchTimer.cancel();
				localSearch(s.toString());
			}
        });
        // Clearing resets both the local filter and the remote results, and search("") also resets
        // lastSearchQuery.
        findViewById(R.id.search_clear).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if(searchTimer!=null)
					searchTimer.cancel();
				((EditText) findViewById(R.id.search_edit)).setText("");
				localSearch("");
				search("", -1);
				findViewById(R.id.search_clear).setVisibility(View.GONE);
			}
        });
        ((EditText) findViewById(R.id.search_edit)).setOnEditorActionListener(this);
        	
        
        ((ProgressBar)findViewById(R.id.alist_progress)).setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
        // Playlists load in the background, and the dialog shows the default entries until the
        // response arrives.
        loadPlaylists();
        // The "search_query" extra is used by the artist search in the menu; the remote search
        // starts after 500 ms.
        if(getIntent().hasExtra("search_query")){
        	final String search=getIntent().getStringExtra("search_query");
        	((EditText) findViewById(R.id.search_edit)).setText(search);
        	getListView().postDelayed(new Runnable(){
				public void run() {
					search(search, -1);
				}
        	}, 500);
        }else{
	        // Opens the saved-cache list when offline, since the API lists can't be fetched.
	        if(NetworkStateReceiver.isConnected())
	        	loadList(0, null, -1, true);
	        else
	        	loadList(-2, getResources().getString(R.string.audio_saved), -1, true);
        }
        getListView().setOnRefreshListener(this);
	
        IntentFilter filter=new IntentFilter();
		filter.addAction("com.syvitix.android.UPDATE_AUDIO_LISTS");
		registerReceiver(receiver, filter);
		
		listsTitles=new String[]{getResources().getString(R.string.all_music), getResources().getString(R.string.recommended), getResources().getString(R.string.audio_saved)};
		listsIds=new int[]{0, -1, -2};
	    	
	    // On API level 11 and above in a tab, the tab bar is hidden while the drawer is open and
	    // shown again when a close starts or ends.
	    if(inTab && Integer.parseInt(Build.VERSION.SDK)>=11){
	    	slidingPlayer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener(){
				public void onDrawerClosed() {
					MainActivity.lastInstance.tabbar.getTabsView().setVisibility(View.VISIBLE);
				}
	    	});
	    	slidingPlayer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener(){
				public void onDrawerOpened() {
					MainActivity.lastInstance.tabbar.getTabsView().setVisibility(View.INVISIBLE);
				}
	    	});
	    	slidingPlayer.setOnDrawerScrollListener(new SlidingDrawer.OnDrawerScrollListener(){
	    		public void onScrollEnded() {
	    			Log.i("vk","scroll ended "+slidingPlayer.isOpened());
	    		}
	    		public void onScrollStarted(){
	    			Log.i("vk","scroll started "+slidingPlayer.isOpened());
	    			if(slidingPlayer.isOpened())
	    				MainActivity.lastInstance.tabbar.getTabsView().setVisibility(View.VISIBLE);
	    		}
	    		
	    	});
	    }
    }
    /**
     * Prepends the file and re-filters; for example, [a, b] plus x gives [x, a, b] before the
     * current query is applied.
     */
    public void addFromTop(AudioFile file){
    	AudioFile[] newList=new AudioFile[myAudios.length+1];
    	newList[0]=file;
    	System.arraycopy(myAudios, 0, newList, 1, myAudios.length);
    	myAudios=newList;
    	localSearch(lastSearchQuery);
    }
    @Override
    public void onDestroy(){
    	unregisterReceiver(receiver);
    	if(fromTab==this)
    		fromTab=null;
    	super.onDestroy();
    }
    /**
     * Matches only on aid and does nothing when no entry matches; for example, removing index 1
     * from [a, b, c] copies a and then c.
     */
    public void delete(AudioFile file){
    	int index=-1;
    	for(int i=0;i<myAudios.length;i++)
    		if(myAudios[i].aid==file.aid){
    			index=i;
    			break;
    		}
    	if(index==-1)
    		return;
    	AudioFile[] list=new AudioFile[myAudios.length-1];
    	// The empty case skips the copies and calls updateList explicitly as well.
    	if(list.length==0){
    		myAudios=list;
    		localSearch(lastSearchQuery);
    		updateList();
    	}else{
	    	System.arraycopy(myAudios, 0, list, 0, index);
	    	System.arraycopy(myAudios, index+1, list, index, myAudios.length-1-index);
	    	myAudios=list;
	    	localSearch(lastSearchQuery);
    	}
    }
    public void updateList(){
    	updateList(true);
    }
    /**
     * Does its work on the UI thread, so worker threads and API handlers can call it directly.
     */
    public void updateList(final boolean updateSlidingPlayer){
		runOnUiThread(new Runnable(){
			public void run(){
				if(updateSlidingPlayer){
					// The drawer is shown only while this activity is resumed and the service has
					// a current file.
					if(lastInstance!=null && AudioPlayerService.sharedInstance!=null && AudioPlayerService.sharedInstance.getCurrentFile()!=null){
						slidingPlayer.setVisibility(View.VISIBLE);
					}else{
						slidingPlayer.setVisibility(View.GONE);
					}
				}
				((BaseAdapter)((HeaderViewListAdapter)((ListView) findViewById(android.R.id.list)).getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
				// The message appears only when both lists are empty and the big spinner is
				// hidden. Search mode shows "nothing found" for a query and a hint otherwise; the
				// normal mode shows "no audios" and hides the playlist button only on the
				// all-music list.
				if(audios.length==0 && searchResults.length==0 && findViewById(R.id.alist_progress).getVisibility()!=View.VISIBLE){
					String txt;
					if(showSearch){
						String sq=((EditText)findViewById(R.id.search_edit)).getText().toString();
						if(sq.length()>0)
							txt=String.format(getResources().getString(R.string.audio_nothing_found), sq);
						else
							txt=getResources().getString(R.string.audio_search_hint);
					}else{
						txt=getResources().getString(R.string.no_audios);
						if(currentPlaylistID==0)
							playlistBtn.setVisibility(View.GONE);
					}
					findViewById(R.id.alist_text).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.alist_text)).setText(txt);
				}else{
					findViewById(R.id.alist_text).setVisibility(View.GONE);
					playlistBtn.setVisibility(View.VISIBLE);
				}
			}
		});
	    	
    }
    /**
     * A null title uses the default title; a playPos other than -1 starts playback at that index
     * once the load succeeds; sBigProgress clears the list and shows the spinner, which
     * pull-to-refresh skips.
     */
    public void loadList(int id, final String title, final int playPos, boolean sBigProgress){
    	if(AudioPlayerService.sharedInstance!=null)
    		Log.d("vk", "pID="+currentPlaylistID+", nID="+id+", ip="+AudioPlayerService.sharedInstance.isPlaying());
    	// Switching lists while playback is stopped drops the current file and hides the drawer; a
    	// track that is playing keeps going.
    	if(currentPlaylistID!=id && AudioPlayerService.sharedInstance!=null && !AudioPlayerService.sharedInstance.isPlaying()){
    		slidingPlayer.setVisibility(View.GONE);
    		AudioPlayerService.sharedInstance.setCurrentFile(null);
    	}
    	currentPlaylistID=id;
    	currentPlaylistTitle=title;
    	// Uses the user-name title when a username extra was given, otherwise the "my music"
    	// title.
    	final String pageTitle=title==null ? (getIntent().hasExtra("username") ? getResources().getString(R.string.users_audio, getIntent().getStringExtra("username")) : getResources().getString(R.string.my_music)) : title;
    	setTitle(pageTitle);
    	((TextView)findViewById(R.id.title_text_view)).setText(pageTitle);
    	if(sBigProgress){
    		findViewById(R.id.alist_progress).setVisibility(View.VISIBLE);
    		audios=new AudioFile[0];
    		updateList(false);
    	}
    	if(id==-2){
    		// The saved list is read on a worker thread and handed to the lists on the UI thread.
    		// Both audios and myAudios point at the cached array until localSearch replaces audios.
    		new Thread(new Runnable(){
				public void run(){
					final AudioFile[] saved=AudioCache.getCachedList(AudioListActivity.this);
					runOnUiThread(new Runnable(){
						public void run() {
							audios=myAudios=saved;
							findViewById(R.id.alist_progress).setVisibility(View.GONE);
							((RefreshableListView) getListView()).refreshDone();
							localSearch(lastSearchQuery);
						}
					});
					// Called from the worker thread; updateList posts itself to the UI thread.
					updateList();
				}
    		}).start();
    		return;
    	}
    	// Calls "audio.getRecommendations" for id -1 and "audio.get" otherwise, adding album_id
    	// only for a positive album id.
    	APIRequest req=new APIRequest("audio.get"+(id==-1 ? "Recommendations" : ""));
    	if(id>0)
    		req.param("album_id", id);
    	// A negative owner id is sent as "gid" with its absolute value, so -5 becomes gid=5.
    	req.param(ownerID>0 ? "uid" : "gid", Math.abs(ownerID)).handler(new APIRequest.APIHandler(){
			public void success(JSONObject r){
				try{
					JSONArray arr=r.optJSONArray("response");
					// A response without an array gives two empty lists instead of an error.
					if(arr==null){
						audios=myAudios=new AudioFile[0];
					}else{
						// Both arrays hold the same AudioFile objects, so later edits to a file,
						// such as in addCurrentFile, show in both.
						audios=new AudioFile[arr.length()];
						myAudios=new AudioFile[arr.length()];
						for(int i=0;i<arr.length();i++){
							JSONObject o=arr.getJSONObject(i);
							AudioFile af=new AudioFile(o.getInt("aid"), o.getInt("owner_id"), o.getString("artist"), o.getString("title"), o.getInt("duration"), o.getString("url"));
							audios[i]=af;
							myAudios[i]=af;
						}
					}
					runOnUiThread(new Runnable(){
						public void run(){
							findViewById(R.id.alist_progress).setVisibility(View.GONE);
							((RefreshableListView) getListView()).refreshDone();
						}
					});
					// The current filter is reapplied before the playback array is built, so
					// playPos indexes the filtered view.
					localSearch(lastSearchQuery);
					updateList(false);
					if(playPos!=-1){
						Intent intent = new Intent(AudioListActivity.this, AudioPlayerService.class);
						intent.putExtra("action", 2);
						AudioFile[] files=new AudioFile[audios.length+searchResults.length];
						System.arraycopy(audios, 0, files, 0, audios.length);
						System.arraycopy(searchResults, 0, files, audios.length, searchResults.length);
						intent.putExtra("list", files);
						intent.putExtra("position", playPos);
						startService(intent);
					}
				}catch(Exception x){
					fail(-1, "Не удалось прочитать аудиозаписи. Обновите список.");
					Log.w("vk", x);
				}
				// Runs after the try block, so the timestamp moves even when parsing failed.
				lastUpdate=(int)(System.currentTimeMillis()/1000l);
			}
			public void fail(int ecode, String emsg){
				runOnUiThread(new Runnable(){
					public void run(){
		    			View view=findViewById(R.id.alist_progress);
		    			if(view!=null)
		    				view.setVisibility(View.GONE);
						((RefreshableListView) getListView()).refreshDone();
	    			}
				});
			}
		}).exec(AudioListActivity.this);
    }

    /**
     * Cancels any request still running, so only the latest query can write searchResults.
     */
    public void search(String q, final int playPos){
    	if(searchRequest!=null){
    		searchRequest.cancel();
    		searchRequest=null;
    	}
    	// An empty query clears the remote results and lastSearchQuery.
    	showSearch=q.length()>0;
    	if(q.length()==0){
    		searchResults=new AudioFile[0];
    		lastSearchQuery="";
    		updateList();
    		return;
    	}
    	// A repeated query is skipped unless it is needed to start playback at playPos.
    	if(q.equals(lastSearchQuery) && playPos==-1)
    		return;
    	lastSearchQuery=q;
		findViewById(R.id.alist_progress).setVisibility(View.VISIBLE);
		updateList();
    	// Asks for up to 200 results; the handler clears searchRequest on both success and
    	// failure.
    	searchRequest=new APIRequest("audio.search").handler(new APIRequest.APIHandler(){
			public void success(JSONObject obj){
				try{
					JSONArray arr=obj.getJSONArray("response");
					// Element 0 of the response is skipped and tracks start at index 1; an empty
					// array gives size -1, which throws and lands in the catch, leaving no
					// results.
					searchResults=new AudioFile[arr.length()-1];
					for(int i=1;i<arr.length();i++){
						JSONObject item=arr.getJSONObject(i);
						AudioFile af=new AudioFile(item.getInt("aid"), item.getInt("owner_id"), item.getString("artist"), item.getString("title"), item.getInt("duration"), item.getString("url"));
						searchResults[i-1]=af;
					}
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							findViewById(R.id.alist_progress).setVisibility(View.GONE);
						}
					});
					updateList();
					if(playPos!=-1){
						Intent intent = new Intent(AudioListActivity.this, AudioPlayerService.class);
						intent.putExtra("action", 2);
						AudioFile[] files=new AudioFile[audios.length+searchResults.length];
						System.arraycopy(audios, 0, files, 0, audios.length);
						System.arraycopy(searchResults, 0, files, audios.length, searchResults.length);
						intent.putExtra("list", files);
						intent.putExtra("position", playPos);
						startService(intent);
					}
				}catch(Exception x){
					searchResults=new AudioFile[0];
					fail(-1, null);
					Log.w("vk", x);
				}
				searchRequest=null;
			}
			public void fail(int code, String message){
				searchRequest=null;
				runOnUiThread(new Runnable(){
					public void run(){
						findViewById(R.id.alist_progress).setVisibility(View.GONE);
					}
				});
				updateList();
			}
		}).param("q", q).param("count", 200).exec(AudioListActivity.this);
    }
    /**
     * A case-insensitive substring match on artist or title; an empty query matches every entry,
     * because indexOf("") returns 0. Null entries are skipped.
     */
    public void localSearch(String q){
    	String query=q.toLowerCase();
    	Vector<AudioFile> v=new Vector<AudioFile>();
    	for(AudioFile af:myAudios){
    		if(af==null) continue;
    		if(af.artist.toLowerCase().indexOf(query)>-1 || af.title.toLowerCase().indexOf(query)>-1)
    			v.add(af);
    	}
    	audios=new AudioFile[v.size()];
    	for(int i=0;i<v.size();i++)
    		audios[i]=v.elementAt(i);
    	updateList();
    }
    public int getOwnerID(){
    	return ownerID;
    }
    /**
     * lastInstance is set before updateList, so the drawer check inside updateList can pass; the
     * player view then registers for updates.
     */
    @Override
	public void onResume(){
    	super.onResume();
    	lastInstance=this;
    	updateList();
    	if(AudioPlayerService.sharedInstance!=null && AudioPlayerService.sharedInstance.getCurrentFile()!=null){
    		slidingPlayer.setVisibility(View.VISIBLE);
    	}else{
    		slidingPlayer.setVisibility(View.GONE);
    	}
    	((AudioPlayerView)slidingPlayer.getContent()).register();
    	
    }
    /**
     * Clears lastInstance, hides the drawer in tab mode, and unregisters the player view that
     * onResume registered.
     */
    @Override
    public void onPause(){
    	super.onPause();
    	lastInstance=null;
    	_lastInstance=this;
    	if(inTab && slidingPlayer!=null)
    		slidingPlayer.setVisibility(View.GONE);
    	((AudioPlayerView)slidingPlayer.getContent()).unregister();
    }
    /**
     * Back closes an open drawer instead of leaving the activity, and marks the key-up to be
     * swallowed.
     */
    @Override
    public boolean onKeyDown(int code, KeyEvent e){
    	if(code==KeyEvent.KEYCODE_BACK && slidingPlayer.isOpened()){
			slidingPlayer.animateClose();
			backDownConsumed=true;
			return true;
		}else
			return super.onKeyDown(code, e);
    }
    @Override
    public boolean onKeyUp(int code, KeyEvent e){
    	if(code==KeyEvent.KEYCODE_BACK && backDownConsumed){
    		backDownConsumed=false;
    		return true;
    	}else
    		return super.onKeyUp(code, e);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
    	getMenuInflater().inflate(R.menu.audio, menu);
    	return true;
    }
    /**
     * While the drawer is open, track actions replace the app actions. Delete is enabled for the
     * user's own or owner-0 tracks and Add for all others; Cache and Uncache swap depending on
     * whether the current file is cached. Returning false outside a tab with the drawer closed
     * keeps the menu from showing.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
    	if(slidingPlayer.isOpened()){
    		menu.findItem(R.id.audio_cache).setVisible(true);
    		menu.findItem(R.id.audio_delete).setVisible(true);
    		menu.findItem(R.id.audio_add).setVisible(true);
    		menu.findItem(R.id.audio_search_artist).setVisible(true);
    		menu.findItem(R.id.main_menu_settings).setVisible(false);
    		menu.findItem(R.id.main_menu_about).setVisible(false);
    		menu.findItem(R.id.main_menu_exit).setVisible(false);
    		menu.findItem(R.id.audio_delete).setEnabled(AudioPlayerService.sharedInstance.getOid()==Global.uid || AudioPlayerService.sharedInstance.getOid()==0);
    		menu.findItem(R.id.audio_add).setEnabled(AudioPlayerService.sharedInstance.getOid()!=Global.uid && AudioPlayerService.sharedInstance.getOid()!=0);
    		AudioFile f=AudioPlayerService.sharedInstance.getCurrentFile();
    		if(f!=null && AudioCache.isCachedByUser(f.oid, f.aid))
    			menu.findItem(R.id.audio_cache).setVisible(false);
    		menu.findItem(R.id.audio_uncache).setVisible(f!=null && AudioCache.isCachedByUser(f.oid, f.aid));
    	}else{
    		menu.findItem(R.id.audio_cache).setVisible(false);
    		menu.findItem(R.id.audio_delete).setVisible(false);
    		menu.findItem(R.id.audio_add).setVisible(false);
    		menu.findItem(R.id.audio_search_artist).setVisible(false);
    		menu.findItem(R.id.audio_uncache).setVisible(false);
    		menu.findItem(R.id.main_menu_settings).setVisible(true);
    		menu.findItem(R.id.main_menu_about).setVisible(true);
    		menu.findItem(R.id.main_menu_exit).setVisible(true);
    	}
    	return (inTab || slidingPlayer.isOpened());
    }
    /**
     * The artist search opens a new instance of this screen, filled with the current artist and
     * the user's own id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
    	switch(item.getItemId()){
    	case R.id.audio_cache:
    		 AudioFile f=AudioPlayerService.sharedInstance.getCurrentFile();
    		 if(!AudioCache.isCachedByUser(f.oid, f.aid)){
    			 AudioCache.saveCurrent(true);
    		 }
    		 return true;
    	case R.id.audio_uncache:
    		AudioCache.deleteCurrent();
    		return true;
    	case R.id.audio_search_artist:
    		slidingPlayer.animateClose();
    		Intent intent=new Intent(AudioListActivity.this, AudioListActivity.class);
    		intent.putExtra("search_query", AudioPlayerService.sharedInstance.getCurrentFile().artist);
    		intent.putExtra("oid", Global.uid);
    		startActivity(intent);
    		return true;
    	case R.id.audio_add:
    		addCurrentFile();
    		return true;
    	case R.id.audio_delete:
    		deleteCurrentFile();
    		return true;
    	default:
    		return super.onOptionsItemSelected(item);
    	}
    }
    /**
     * The file is captured now, so a response that arrives after a skip still updates the track
     * that was added.
     */
    public void addCurrentFile(){
    	final AudioFile added=AudioPlayerService.sharedInstance.getCurrentFile();
    	new APIRequest("audio.add").param("aid", AudioPlayerService.sharedInstance.getAid()).param("oid", AudioPlayerService.sharedInstance.getOid()).handler(new APIRequest.APIHandler(){
			public void success(JSONObject r){
				Toast.makeText(AudioListActivity.this, R.string.audio_added, Toast.LENGTH_SHORT).show();
				try{
					// The added copy now belongs to the user under the aid returned by the server.
					// A track skipped to meanwhile keeps its own ids.
					added.oid=Global.uid;
					added.aid=r.getInt("response");
					// Prepends to the tab instance, and also to this one when it is a different
					// instance showing the user's own list.
					if(fromTab!=null)
						fromTab.addFromTop(added);
					if(fromTab!=AudioListActivity.this && (ownerID==0 || ownerID==Global.uid))
						addFromTop(added);
					// The add button is hidden only if the added track is still the current one.
					if(added==AudioPlayerService.sharedInstance.getCurrentFile())
						((AudioPlayerView)slidingPlayer.getContent()).addBtn.setVisibility(View.GONE);
				}catch(Exception x){
					Log.w("vk", x);
				}
			}
			public void fail(int ecode, String emsg){
				Toast.makeText(AudioListActivity.this, R.string.audio_add_error, Toast.LENGTH_SHORT).show();
			}
    	}).exec(this);
    }
    /**
     * On success, the track is removed by aid from the tab instance's list, and the drawer is
     * closed when the service reports that nothing is left to play.
     */
    public void deleteCurrentFile(){
    	new APIRequest("audio.delete").param("aid", AudioPlayerService.sharedInstance.getAid()).param("oid", AudioPlayerService.sharedInstance.getOid()).handler(new APIRequest.APIHandler(){
			public void success(JSONObject r){
				Toast.makeText(AudioListActivity.this, R.string.audio_deleted, Toast.LENGTH_SHORT).show();
				if(fromTab!=null)
					fromTab.delete(AudioPlayerService.sharedInstance.getCurrentFile());
				boolean needFinish=AudioPlayerService.sharedInstance.removeCurrentFile();
				if(needFinish){
					slidingPlayer.animateClose();
					slidingPlayer.setVisibility(View.GONE);
				}
			}
			public void fail(int ecode, String emsg){
				Toast.makeText(AudioListActivity.this, R.string.audio_add_error, Toast.LENGTH_SHORT).show();
			}
    	}).exec(this);
    }
    /**
     * Three fixed entries come first; with a response of length 4 the arrays have 6 slots, and
     * response items 1 to 3 fill slots 3 to 5. Errors keep the previous arrays.
     */
    public void loadPlaylists(){
    	new APIRequest("audio.getAlbums").param("count", 100).param(ownerID>0 ? "uid" : "gid", Math.abs(ownerID)).handler(new APIRequest.APIHandler(){
			public void success(JSONObject r){
				try{
					JSONArray arr=r.getJSONArray("response");
					listsTitles=new String[arr.length()+2];
					listsIds=new int[arr.length()+2];
					listsTitles[0]=getResources().getString(R.string.all_music);
					listsIds[0]=0;
					listsTitles[1]=getResources().getString(R.string.recommended);
					listsIds[1]=-1;
					listsTitles[2]=getResources().getString(R.string.audio_saved);
					listsIds[2]=-2;
					for(int i=1;i<arr.length();i++){
						JSONObject o=arr.getJSONObject(i);
						listsTitles[i+2]=o.getString("title");
						listsIds[i+2]=o.getInt("album_id");
					}
				}catch(Exception x){}
			}
			public void fail(int ecode, String emsg){}
    	}).exec(this);
    }
    @Override
    public RefreshableListView getListView(){
    	return (RefreshableListView)super.getListView();
    }
    /**
     * Choosing entry 0 passes a null title, so loadList uses the default title; cancelling fetches
     * the playlists again.
     */
    private void showListSelectDialog(final int[] ids, final String[] titles){
		new AlertDialog.Builder(this)
			.setTitle(R.string.playlists)
			.setItems(titles, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					loadList(ids[which], which>0 ? titles[which] : null, -1, true);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog) {
					loadPlaylists();
				}
			})
			.show();
	}
    /**
     * Reloads and plays only when pos lies inside the filtered own list; a position among the
     * search results returns false.
     */
    public boolean reloadCurrentList(int pos){
    	if(pos<audios.length)
    		loadList(currentPlaylistID, currentPlaylistTitle, pos, true);
    	else
    		return false;
    	return true;
    }
    /**
     * Any update refreshes the rows; the "reload_cached_list" extra also reloads the saved list
     * without the big spinner while it is shown.
     */
    private BroadcastReceiver receiver=new BroadcastReceiver(){
		public void onReceive(Context ctx, Intent i){
			if("com.syvitix.android.UPDATE_AUDIO_LISTS".equals(i.getAction())){
				updateList();
				if(i.hasExtra("reload_cached_list") && currentPlaylistID==-2)
					loadList(currentPlaylistID, currentPlaylistTitle, 0, false);
			}
		}
    };
    /**
     * The tag holds the adapter position of the row's play button; with 3 own audios, tag 5 maps
     * to searchResults[1].
     */
    public void onClick(View v) {
    	AudioFile af;
    	if((Integer)v.getTag()<audios.length)
    		af=audios[(Integer)v.getTag()];
    	else
    		af=searchResults[(Integer)v.getTag()-audios.length-1];
		// Tapping the current track toggles play and pause instead of restarting it.
		if(AudioPlayerService.sharedInstance!=null && af.equals(AudioPlayerService.sharedInstance.getCurrentFile())){
			AudioPlayerService.sharedInstance.togglePlayPause();
			updateList();
		}else{
			Intent intent = new Intent(AudioListActivity.this, AudioPlayerService.class);
			intent.putExtra("action", 2);
			AudioFile[] files=new AudioFile[audios.length+searchResults.length];
			System.arraycopy(audios, 0, files, 0, audios.length);
			System.arraycopy(searchResults, 0, files, audios.length, searchResults.length);
			intent.putExtra("list", files);
			int idx=(Integer)v.getTag();
			// skip the divider row between own audios and search results
			if(idx>=audios.length)
	    		idx--;
			intent.putExtra("position", idx);
			startService(intent);
			if(!((AudioPlayerView)slidingPlayer.getContent()).isRegistered)
				regViewRunnable.run();
		}
	}
    /**
     * Rows are the entries of audios, then a divider only when search results exist, then the
     * results; 3 audios and 2 results give 6 rows.
     */
    public class AudioListAdapter extends BaseAdapter{

		public int getCount() {
			return audios.length+searchResults.length+(searchResults.length>0 ? 1 : 0);
		}

		public Object getItem(int pos) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}
		@Override
		public int getViewTypeCount(){
			return 2;
		}
		/**
		 * The divider index can only reach getView when there are search results, because
		 * otherwise it equals getCount.
		 */
		@Override
		public int getItemViewType(int position){
			return position==audios.length ? 1 : 0;
		}
		/**
		 * The divider can't be tapped, so click handlers never receive its index.
		 */
		@Override
		public boolean isEnabled(int pos){
			return pos!=audios.length;
		}
		/**
		 * View type 1 keeps recycled divider views apart from audio rows, so a convertView for the
		 * divider is always a plain TextView.
		 */
		public View getView(int position, View convertView_, ViewGroup parent) {
			final boolean isDivider=position==audios.length;
			View v;
			if(isDivider){
				if(convertView_==null){
					TextView text=new TextView(AudioListActivity.this);
					text.setText(R.string.search_results);
					text.setBackgroundResource(R.drawable.bg_wallheader);
					text.setTextColor(0xff777777);
					text.setTextSize(13);
					text.setEllipsize(TextUtils.TruncateAt.MARQUEE);
					text.setShadowLayer(0.00000001f, 0, 1, 0xffffffff);
					int padding=Global.scale(7);
					text.setPadding(padding, padding, padding, padding);
					text.setTypeface(Global.boldFont);
					v=text;
				}else
					v=convertView_;
				return v;
			}
			// Inflates a new row when there is no view to recycle or the recycled view is not an
			// audio row.
			if(convertView_==null || convertView_.findViewById(R.id.audio_item_playing)==null){
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView_ = inflater.inflate(R.layout.audio_item, null);
				viewsInList.add(convertView_);
				convertView_.findViewById(R.id.audio_item_playing).setOnClickListener(AudioListActivity.this);
				((ProgressBar)convertView_.findViewById(R.id.audio_item_progress)).setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
				convertView_.setBackgroundDrawable(new HighlightDrawable());
				Global.setFontOnAll(convertView_);
			}
			v=convertView_;
			// The position tag is read later by onClick and onItemClick.
			v.findViewById(R.id.audio_item_playing).setTag(position);
			AudioFile af=null;
			// Index 0 is always an own audio, so the search branch is only taken for positive
			// positions past the divider.
			if(position<audios.length && position>=0)
				af=audios[position];
			else if(position>0)
				af=searchResults[position-audios.length-1];
			
			// The artist part is drawn in bold, white while the row is pressed or selected and
			// blue otherwise.
			StyleSpan boldSpan=new StyleSpan(Typeface.BOLD){
				public void updateDrawState(TextPaint ds){
					ds.setTypeface(Global.boldFont);
					ds.setColor((v.isPressed() || v.isSelected()) ? 0xffffffff : 0xff597aa0);
				}
			};
			if(af!=null){
				Editable editable=Editable.Factory.getInstance().newEditable(af.artist+" - "+af.title);
				editable.setSpan(boldSpan, 0, af.artist.length(), 0);
				((TextView)v.findViewById(R.id.audio_item_text)).setText(editable);
				((HighlightDrawable)v.getBackground()).setFirst(position==0);
				// The pause icon shows only when this file is the service's current file and is
				// playing; the spinner also shows while the service is initialising it.
				boolean pt=AudioPlayerService.sharedInstance!=null && af.equals(AudioPlayerService.sharedInstance.getCurrentFile()) && AudioPlayerService.sharedInstance.isPlaying();
				((ImageView)v.findViewById(R.id.audio_item_playing)).setImageResource(pt ? R.drawable.ic_pause_list : R.drawable.ic_play_list);
				v.findViewById(R.id.audio_item_progress).setVisibility(pt && AudioPlayerService.sharedInstance.initing ? View.VISIBLE : View.GONE);
				// Cached files are looked up by an "oid_aid" key in AudioCache.cachedIDs.
				v.findViewById(R.id.audio_item_cached).setVisibility(AudioCache.cachedIDs.contains(af.oid+"_"+af.aid) ? View.VISIBLE : View.GONE);
			}
			return v;
		}
    }
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
	/**
	 * Any scroll state change clears the highlight on every inflated row.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		for(View v:viewsInList){
			((HLLinearLayout)v).deselect();
		}
	}
	/**
	 * Pull-to-refresh reloads the current list without the big spinner or playback.
	 */
	public void onRefresh() {
		loadList(currentPlaylistID, currentPlaylistTitle, -1, false);
	}
	/**
	 * lastUpdate is set at creation time, so the "updated" form with a relative time is normally
	 * used.
	 */
	public String getLastUpdatedTime() {
		return lastUpdate>0 ? getResources().getString(R.string.updated)+" "+Global.langDateRelativeNoDiff(lastUpdate, getResources()) : getResources().getString(R.string.not_updated);
	}
	/**
	 * Pulling past 10 scaled pixels fades the message and the spinner out once, marking this with
	 * tag 0; dropping back below fades them in and clears the tag.
	 */
	public void onScrolled(float d) {
		TextView noMsgText=((TextView)findViewById(R.id.alist_text));
		if(d>Global.scale(10)){
			if(noMsgText.getTag()==null){
				AlphaAnimation aa=new AlphaAnimation(1f, 0f);
				aa.setFillAfter(true);
				aa.setDuration(200);
				if(noMsgText.getVisibility()==View.VISIBLE)
					noMsgText.startAnimation(aa);
				if(findViewById(R.id.alist_progress).getVisibility()==View.VISIBLE)
					findViewById(R.id.alist_progress).startAnimation(aa);
				noMsgText.setTag(0);
			}
		}else{
			if(Integer.valueOf(0).equals(noMsgText.getTag())){
				AlphaAnimation aa=new AlphaAnimation(0f, 1f);
				aa.setFillAfter(true);
				aa.setDuration(200);
				if(noMsgText.getVisibility()==View.VISIBLE)
					noMsgText.startAnimation(aa);
				if(findViewById(R.id.alist_progress).getVisibility()==View.VISIBLE)
					findViewById(R.id.alist_progress).startAnimation(aa);
				noMsgText.setTag(null);
			}
		}
	}
	/**
	 * Reacts to the key-down event or to an IME action without an event; it hides the keyboard,
	 * runs the remote search, and always consumes the action.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (event == null || event.getAction() == KeyEvent.ACTION_DOWN){
			if(getCurrentFocus()!=null){
				InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
			}
			search(((EditText) findViewById(R.id.search_edit)).getText().toString(), -1);
		}
		return true;
	}
}
