/*
 * Searches users by query and shows the results in a list with the search bar as header and a
 * spinner footer, opening a WallActivity for a tapped row. Results are paged: doSearch fetches
 * from offset users.size(), shown rows live in users, and one more batch waits in preloadedUsers.
 * When the end of the list is reached, onScroll moves that batch in and preloads the next. Row
 * photos come from a ListImageLoader over the visible range, started 300 ms after the last scroll
 * callback and after each load. dataLoading, preloading and preloadOnReady coordinate the loads so
 * only one request runs at a time.
 */
package com.syvitix.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.UsersSearch;
import com.syvitix.android.ui.HighlightDrawable;
import com.syvitix.android.ui.ListImageLoader;
import com.syvitix.android.ui.ListImageLoaderAdapter;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class SearchUsersView extends FrameLayout implements AbsListView.OnScrollListener {
	private View searchBar;
	private EditText searchEdit;
	private TextView noResultsView;
	private ListView list;
	/**
	 * users backs the adapter; preloadedUsers holds fetched rows not yet shown.
	 */
	private Vector<UserProfile> users=new Vector<UserProfile>();
	private Vector<UserProfile> preloadedUsers=new Vector<UserProfile>();
	private boolean moreAvailable=false;
	private String currentQuery="";
	private boolean dataLoading=false;
	private FrameLayout footerView;
	private ListImageLoader imgLoader;
	private Timer timer = null;
	/**
	 * First visible list position and count from the last onScroll, used as the image loader's
	 * range.
	 */
	private int viStart, viCount;
	/**
	 * Every row view inflated by getView, used to match loaded images to rows and to deselect rows
	 * on scroll; recycled views stay in it.
	 */
	private Vector<View> visibleViews=new Vector<View>();
	@SuppressWarnings("unused")
	private Vector<Integer> visibleIDs=new Vector<Integer>();
	/**
	 * preloading means the running or next request fills preloadedUsers; preloadOnReady asks
	 * success to start such a preload once the current load ends.
	 */
	private boolean preloading=false;
	private boolean preloadOnReady=false;
	
	public SearchUsersView(Context context) {
		super(context);
		init();
	}

	public SearchUsersView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SearchUsersView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		setBackgroundColor(0xffffffff);
		
		footerView=new FrameLayout(getContext());
		ProgressBar pb=new ProgressBar(getContext());
		pb.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(Global.scale(30), Global.scale(30));
		lp.gravity=Gravity.CENTER;
		pb.setLayoutParams(lp);
		footerView.setPadding(0, Global.scale(7), 0, Global.scale(7));
		footerView.addView(pb);
		
		searchBar=inflate(getContext(), R.layout.search_bar, null);
		
		list=new ListView(getContext());
		Global.setFontOnAll(searchBar);
		// Header and footer are added as non-selectable; ListView then wraps the adapter in a
		// HeaderViewListAdapter, which updateList unwraps.
		list.addHeaderView(searchBar, null, false);
		list.addFooterView(footerView, null, false);
		list.setAdapter(new SearchUsersAdapter());
		list.setDivider(null);
		list.setCacheColorHint(0xffffffff);
		list.setVerticalFadingEdgeEnabled(false);
		list.setOnScrollListener(this);
		addView(list);
		
		searchEdit=(EditText)searchBar.findViewById(R.id.search_edit);
		searchEdit.setHint(R.string.search_people);
		searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener(){
			public boolean onEditorAction(TextView v, int a, KeyEvent event) {
				// event is null for the IME search action; for a key, only getAction()==0
				// (KeyEvent.ACTION_DOWN) counts, so one press starts one search. doSearch ignores
				// the call while a load is running.
				if(event==null || event.getAction()==0){
					users.clear();
					preloadedUsers.clear();
					updateList();
					doSearch(v.getText().toString());
				}
				return true;
			}
		});
		searchEdit.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				searchBar.findViewById(R.id.search_clear).setVisibility(s.length()>0 ? View.VISIBLE : View.GONE);
			}
		});
		searchBar.findViewById(R.id.search_clear).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				searchEdit.setText("");
				searchBar.findViewById(R.id.search_clear).setVisibility(View.GONE);
			}
		});
		
		footerView.setVisibility(View.GONE);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Intent intent=new Intent(getContext(), WallActivity.class);
				// id is getItemId's value, the user's uid.
				intent.putExtra("wall_id", (int)id);
				getContext().startActivity(intent);
			}
		});
		
		imgLoader=new ListImageLoader();
		imgLoader.setAdapter(new SearchUserPhotosAdapter());
		
		noResultsView=new TextView(getContext());
		noResultsView.setTextColor(0xff777777);
		noResultsView.setText(R.string.search_people_placeholder);
		noResultsView.setTextSize(17.0f);
		noResultsView.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams lparams=new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lparams.gravity=Gravity.CENTER;
		noResultsView.setLayoutParams(lparams);
		addView(noResultsView);
	}
	
	private void doSearch(String q){
		if(dataLoading)
			return;
		noResultsView.setVisibility(View.GONE);
		currentQuery=q;
		dataLoading=true;
		footerView.setVisibility(View.VISIBLE);
		// Offset is the number of shown rows; a normal load asks for 100 rows, a preload for 50.
		new UsersSearch(q, users.size(), preloading ? 50 : 100).setCallback(new UsersSearch.Callback(){
			public void success(UserProfile[] loadedProfiles, int total) {
				if(total==0 && loadedProfiles.length==0){
					noResultsView.setText(R.string.nothing_found);
					noResultsView.setVisibility(View.VISIBLE);
				}
				Vector<UserProfile> f=new Vector<UserProfile>();
				for(UserProfile s:loadedProfiles)
					f.add(s);
				// results beyond the first 50 are kept back for the next page
				if(preloading)
					preloadedUsers.addAll(f);
				else if(f.size()>50){
					users.addAll(f.subList(0, 50));
					preloadedUsers.addAll(f.subList(50, f.size()));
				}else
					users.addAll(f);
				preloading=false;
				// Only shown rows count, so moreAvailable stays true while preloaded rows remain.
				moreAvailable=total>users.size();
				footerView.setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
				updateList();
				dataLoading=false;
				// dataLoading is cleared first so this chained preload call is not rejected by
				// doSearch's guard.
				if(preloadOnReady){
					preloading=true;
					preloadOnReady=false;
					doSearch(currentQuery);
				}
				// Before any scroll callback, the visible row count is estimated from list height
				// and the scaled 58 row height; a 580-pixel list with scaled height 58 gives 10.
				if(viCount==0)
					viCount=list.getHeight()/Global.scale(58);
				imgLoader.load(viStart, viCount);
			}
			public void fail(int ecode, String emsg) {
				Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
				// A failed load keeps the rows and restores the footer from the previous
				// moreAvailable.
				footerView.setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
				dataLoading=false;
			}
		}).exec(this);
	}
	
	/**
	 * Runs on the Timer's thread after scrolling pauses.
	 */
	private class ScrollStopTimerTask extends TimerTask{
    	@Override
		public void run(){
    		imgLoader.load(viStart, viCount);
		}
	}
	
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Each callback cancels the pending timer and schedules a new one, so images load only 300
		// ms after the last callback.
		if (timer != null)
			timer.cancel();
		timer = new Timer();
		timer.schedule(new ScrollStopTimerTask(), 300);
		viCount = visibleItemCount;
		viStart = firstVisibleItem;
		// Counts include header and footer, so this fires once the footer row becomes visible.
		if(firstVisibleItem+visibleItemCount==totalItemCount && (!dataLoading || preloading) && visibleItemCount!=0 && totalItemCount!=0 && moreAvailable && (!dataLoading || preloading)){
			if(moreAvailable){
				// A preload still running becomes a normal load: preloading is false when it
				// finishes, so its rows go straight into users, and preloadOnReady then starts a
				// new preload.
				if(preloading){
					preloading=false;
					preloadOnReady=true;
				}else if(preloadedUsers.size()>0){
					users.addAll(preloadedUsers);
					updateList();
					preloadedUsers.clear();
					preloading=true;
					doSearch(currentQuery);
				}else{
					// Nothing preloaded and nothing loading: a plain 100-row load.
					doSearch(currentQuery);
				}
			}
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A touch scroll cancels pending image loads and clears row highlights.
		if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
			imgLoader.cancel();
			for(View v:visibleViews){
				((HLRelativeLayout)v).deselect();
			}
		}
	}
	
	private class SearchUsersAdapter extends BaseAdapter{
		public int getCount() {
			return users.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			// The uid becomes the item id, read by the click listener.
			return users.elementAt(position).uid;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if(convertView==null){
				view=inflate(getContext(), R.layout.friend_list_item, null);
				view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, Global.scale(58)));
				view.setBackgroundDrawable(new HighlightDrawable());
				Global.setFontOnAll(view);
				// Only newly inflated views are added, so each view appears once.
				visibleViews.add(view);
			}else{
				view=convertView;
			}
			final UserProfile profile=users.elementAt(position);
			// The tag ties the view to the users index it now shows; it is reset on every bind
			// because views are recycled.
			view.setTag(position);
			((TextView)view.findViewById(R.id.flist_item_text)).setText(profile.fullName);
			// A cached image is shown at once, otherwise a placeholder until imageLoaded delivers
			// it.
			if(imgLoader.isAlreadyLoaded(profile.photo))
				((ImageView)view.findViewById(R.id.flist_item_photo)).setImageBitmap(imgLoader.getImage(profile.photo));
			else
				((ImageView)view.findViewById(R.id.flist_item_photo)).setImageResource(R.drawable.photo_loading);
			view.findViewById(R.id.flist_item_online).setVisibility(profile.online ? View.VISIBLE : View.GONE);
			((HighlightDrawable)view.getBackground()).setFirst(position==0);
			return view;
		}
	}
	
	private class SearchUserPhotosAdapter extends ListImageLoaderAdapter{

		@Override
		public int getItemCount() {
			return users.size();
		}

		@Override
		public int getImageCountForItem(int item) {
			return 1;
		}

		@Override
		public String getImageURL(int item, int image) {
			return users.elementAt(item).photo;
		}

		@Override
		public void imageLoaded(int item, int image, final Bitmap bitmap) {
			// Finds the view whose tag equals item and sets the bitmap through post so the
			// ImageView changes on the UI thread; no view matches if the row has been rebound.
			synchronized(visibleViews){
			for(View v:visibleViews){
				if(((Integer)v.getTag())==item){
					final View photoView=v;
					v.post(new Runnable(){
						public void run(){
							((ImageView)photoView.findViewById(R.id.flist_item_photo)).setImageBitmap(bitmap);
						}
					});
					break;
				}
			}
			}
		}
		
	}
	
	public void updateList(){
		// The change notification is posted to the UI thread and sent to the unwrapped
		// SearchUsersAdapter.
		post(new Runnable(){
			public void run(){
				((BaseAdapter)((HeaderViewListAdapter)list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
			}
		});
	}
}
