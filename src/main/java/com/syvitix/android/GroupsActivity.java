/*
 * Lists the communities of a user, taken from the "uid" intent extra or else Global.uid, across
 * three swipeable pages: events, groups and publics. loadList requests the list with GroupsGet,
 * sorts each Group by its type into one of three shared Vectors, and refreshes the adapters and
 * image loaders that read those same Vectors. For the current user a stored copy from GroupsCache
 * can fill the pages before the request succeeds, and a successful response replaces that copy.
 * Pausing schedules the release of loaded images; resuming cancels that release and reloads what
 * is missing.
 */
package com.syvitix.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.Group;
import com.syvitix.android.api.GroupsGet;
import com.syvitix.android.cache.GroupsCache;
import com.syvitix.android.ui.HighlightDrawable;
import com.syvitix.android.ui.ListImageLoaderAdapter;
import com.syvitix.android.ui.ListImageLoaderWrapper;
import com.syvitix.android.ui.PagerAdapter;
import com.syvitix.android.ui.RefreshableListView;
import com.syvitix.android.ui.ViewPager;
import com.syvitix.android.ui.ViewPagerIndicator;

import java.util.HashMap;
import java.util.Timer;
import java.util.Vector;

public class GroupsActivity extends CustomTitleActivity {
	
	/**
	 * Each of the three pages gets its own adapter in adapters, so adapters[0], adapters[1] and
	 * adapters[2] back the groups, events and publics lists.
	 */
	private GroupsAdapter adapter;
	private Runnable releaseTask;
	private ListView groupsList, eventsList, publicsList;
	private FrameLayout contentView, groupsWrap, eventsWrap, publicsWrap;
	/**
	 * loadList clears and refills these Vectors in place, and the list and image-loader adapters
	 * hold the same instances. Replacing a Vector here would detach them from their adapters.
	 */
	private Vector<Group> groups=new Vector<Group>(), events=new Vector<Group>(), publics=new Vector<Group>();
	private ProgressBar progress;
	private Timer timer=null;
	private int viStart, viCount;
	private TextView text;
	/**
	 * Keyed by ListView so that GroupsAdapter.getView can find the matching loader from its parent
	 * argument.
	 */
	private HashMap<ListView, ListImageLoaderWrapper> imageLoaders=new HashMap<ListView, ListImageLoaderWrapper>();
	/**
	 * Index 0 is groups, 1 is events and 2 is publics. The pager shows them in a different order:
	 * events, groups, publics.
	 */
	private GroupsAdapter[] adapters=new GroupsAdapter[3];
	private ListImageLoaderWrapper[] imgLoaders=new ListImageLoaderWrapper[3];
	private LinearLayout rootLayout;
	private ViewPager pager;
	private ViewPagerIndicator indicator;
	private AdapterView.OnItemClickListener listClickListener=new AdapterView.OnItemClickListener(){
		public void onItemClick(AdapterView<?> aview, View view, int pos, long id) {
			Log.i("vk", "ID = "+id+"; POS = "+(pos-groupsList.getHeaderViewsCount()));
			Intent i = new Intent(GroupsActivity.this, WallActivity.class);
			i.putExtra("wall_id", (int)-id);
			startActivity(i);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentView=new FrameLayout(this);
		contentView.setBackgroundColor(0xffffffff);
		
		pager=new ViewPager(this);
		indicator=new ViewPagerIndicator(this, pager);
		indicator.setTitles(getResources().getStringArray(R.array.community_types));
		pager.setAdapter(new GroupsPagerAdapter());
		pager.setOnPageChangeListener(indicator);
		// Opens on page 1, the groups page. The indicator is moved to the same page directly so
		// its highlight starts in step with the pager.
		pager.setCurrentItem(1, false);
		indicator.onPageScrolled(1, 0, 0);
		
		rootLayout=new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.addView(indicator);
		rootLayout.addView(pager);
		
		contentView.addView(rootLayout);
		groupsList=createListView();
		eventsList=createListView();
		publicsList=createListView();
		
		// The adapters wrap the shared Vectors, so later changes to the data only need
		// notifyDataSetChanged.
		groupsList.setAdapter(adapters[0]=new GroupsAdapter(groups));
		eventsList.setAdapter(adapters[1]=new GroupsAdapter(events));
		publicsList.setAdapter(adapters[2]=new GroupsAdapter(publics));
		
		progress=new ProgressBar(this);
		progress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		FrameLayout.LayoutParams pparams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		pparams.gravity=Gravity.CENTER;
		progress.setLayoutParams(pparams);
		contentView.addView(progress);
		
		text=new TextView(this);
		text.setTextColor(0xff777777);
		text.setTextSize(17.0f);
		text.setGravity(Gravity.CENTER);
		text.setVisibility(View.GONE);
		FrameLayout.LayoutParams lparams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lparams.gravity=Gravity.CENTER;
		text.setLayoutParams(lparams);
		contentView.addView(text);
		
		setContentView(contentView);
		
		imgLoaders[0]=new ListImageLoaderWrapper(new GroupsImageLoaderAdapter(groups, groupsList), groupsList, null);
		imgLoaders[1]=new ListImageLoaderWrapper(new GroupsImageLoaderAdapter(events, eventsList), eventsList, null);
		imgLoaders[2]=new ListImageLoaderWrapper(new GroupsImageLoaderAdapter(publics, publicsList), publicsList, null);
		
		imageLoaders.put(groupsList, imgLoaders[0]);
		imageLoaders.put(eventsList, imgLoaders[1]);
		imageLoaders.put(publicsList, imgLoaders[2]);
		
		TextView tv;
		
		groupsWrap=new FrameLayout(this);
		groupsWrap.addView(groupsList);
		// When viewing your own list, the empty text has no argument. For another user, a name
		// from the intent extras fills the format string.
		if(getIntent().getIntExtra("uid", Global.uid)==Global.uid){
			groupsWrap.addView(tv=createEmptyView(R.string.no_groups, null));
		}else{
			groupsWrap.addView(tv=createEmptyView(R.string.no_groups_o, getIntent().getStringExtra("name0")));
		}
		groupsList.setEmptyView(tv);
		
		eventsWrap=new FrameLayout(this);
		eventsWrap.addView(eventsList);
		if(getIntent().getIntExtra("uid", Global.uid)==Global.uid){
			eventsWrap.addView(tv=createEmptyView(R.string.no_events, null));
		}else{
			eventsWrap.addView(tv=createEmptyView(R.string.no_events_o, getIntent().getStringExtra("name1")));
		}
		eventsList.setEmptyView(tv);
		
		publicsWrap=new FrameLayout(this);
		publicsWrap.addView(publicsList);
		if(getIntent().getIntExtra("uid", Global.uid)==Global.uid){
			publicsWrap.addView(tv=createEmptyView(R.string.no_publics, null));
		}else{
			publicsWrap.addView(tv=createEmptyView(R.string.no_publics_o, getIntent().getStringExtra("name1")));
		}
		publicsList.setEmptyView(tv);
		
		// The pager stays hidden until data arrives from the cache or from the request, so only
		// the centered progress bar shows at first.
		rootLayout.setVisibility(View.GONE);
		
		loadList();
	}
	
	private ListView createListView(){
		RefreshableListView list=new RefreshableListView(this);
		list.setCacheColorHint(0xffffffff);
		list.setBackgroundColor(0xffffffff);
		list.setDividerHeight(0);
		list.setVerticalFadingEdgeEnabled(false);
		list.setRefreshEnabled(false);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> aview, View view, int pos, long id) {
				Log.i("vk", "ID = "+id+"; POS = "+(pos-groupsList.getHeaderViewsCount()));
				Intent i = new Intent(GroupsActivity.this, WallActivity.class);
				i.putExtra("wall_id", (int)-id);
				startActivity(i);
			}
		});
		return list;
	}
	
	/**
	 * The returned view becomes the list's empty view. Its white background covers the list
	 * whenever the adapter has no rows.
	 */
	private TextView createEmptyView(int stringID, String fmtArg){
		TextView text=new TextView(this);
		text.setTextColor(0xff777777);
		text.setTextSize(17.0f);
		text.setGravity(Gravity.CENTER);
		if(fmtArg==null)
			text.setText(stringID);
		else
			text.setText(getResources().getString(stringID, fmtArg));
		text.setBackgroundColor(0xffffffff);
		return text;
	}
	
	private void loadList(){
		// The request is for the same uid that the empty-view texts and the cache checks compare
		// against Global.uid.
		new GroupsGet(getIntent().getIntExtra("uid", Global.uid)).setCallback(new GroupsGet.Callback(){
			public void success(Vector<Group> _groups) {
				// All three Vectors are cleared before refilling, so the response replaces
				// anything already loaded from the cache rather than adding to it.
				groups.clear();
				events.clear();
				publics.clear();
				
				for(Group g:_groups){
					// Type 1 goes to events and type 2 to publics. Any other value, including
					// unknown ones, falls into groups.
					switch(g.type){
					case 1:
						events.add(g);
						break;
					case 2:
						publics.add(g);
						break;
					default:
						groups.add(g);
						break;
					}
				}
				updateList();
				progress.setVisibility(View.GONE);
				// After the data changes, the loaders are asked to fetch any photos that the
				// visible rows still lack.
				for(ListImageLoaderWrapper ldr:imgLoaders)
					ldr.updateImages();
				
				// The pager fades in over 200 ms only on the first display. If the cache path
				// already showed it, the pager is refreshed without animating.
				if(rootLayout.getVisibility()!=View.VISIBLE){
					rootLayout.setVisibility(View.VISIBLE);
					AlphaAnimation aa=new AlphaAnimation(0.0f, 1.0f);
					aa.setDuration(200);
					rootLayout.startAnimation(aa);
				}
				
				// Only the current user's own list is written to the cache.
				if(getIntent().getIntExtra("uid", Global.uid)==Global.uid)
					GroupsCache.replace(_groups, GroupsActivity.this);
			}
			public void fail(int ecode, String emsg) {
				progress.setVisibility(View.GONE);
				// Error code 260 shows the private-list message in the centered text. Any other
				// failure shows a short generic toast and leaves the pages as they were.
				if(ecode==260){
					text.setText(R.string.groups_list_private);
					text.setVisibility(View.VISIBLE);
				}else{
					Toast.makeText(getApplicationContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
				}
			}
		}).exec(this);
		
		// Cached groups are shown when the uid extra is 0, or when it is the current user's own
		// uid and the cache has entries. They use the same type split as a successful response.
		if(getIntent().getIntExtra("uid", Global.uid)==0 || (getIntent().getIntExtra("uid", Global.uid)==Global.uid && GroupsCache.hasEntries(this))){
			Vector<Group> cache=GroupsCache.get(this);
			for(Group g:cache){
				switch(g.type){
					case 1:
						events.add(g);
						break;
					case 2:
						publics.add(g);
						break;
					default:
						groups.add(g);
						break;
				}
			}
			updateList();
			progress.setVisibility(View.GONE);
			for(ListImageLoaderWrapper ldr:imgLoaders)
				ldr.updateImages();
			rootLayout.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateList(){
		for(GroupsAdapter a:adapters)
			a.notifyDataSetChanged();
	}
		
	private void deselectAll(){
		for(int i=0;i<groupsList.getChildCount();i++){
			View v=groupsList.getChildAt(i);
			if(v!=null && v instanceof HLLinearLayout){
				((HLLinearLayout)v).deselect();
			}
		}
	}
	
	/**
	 * Serves one of the three Vectors as rows. The item id is the group id, which the click
	 * listener negates into wall_id: group 42 opens wall -42.
	 */
	private class GroupsAdapter extends BaseAdapter{
		Vector<Group> data;
		public GroupsAdapter(Vector<Group> _data){
			data=_data;
		}
		public int getCount() {
			return data.size();
		}
		public Object getItem(int position) {
			// Rows are read by index and by id through data, so there is no item object to return.
			return null;
		}
		public long getItemId(int item) {
			return data.get(item).id;
		}
		/**
		 * Recycled rows keep their inflated layout, so only the name, the photo and the first-row
		 * flag are reset on each call.
		 */
		public View getView(int pos, View view, ViewGroup vgroup) {
			if(view==null){
				view=View.inflate(GroupsActivity.this, R.layout.friend_list_item, null);
				((ViewGroup) view).removeView(view.findViewById(R.id.flist_item_online));
				// The friend row layout is reused: its online marker is removed once, and the row
				// is fixed at Global.scale(58) in height.
				view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Global.scale(58)));
				view.setBackgroundDrawable(new HighlightDrawable());
				Global.setFontOnAll(view);
			}
			// The parent passed here is the ListView itself, which is the key stored in
			// imageLoaders.
			ListImageLoaderWrapper imgLoader=imageLoaders.get(vgroup);
			Group g=data.get(pos);
			
			((TextView)view.findViewById(R.id.flist_item_text)).setText(g.name);
			// A photo already loaded is shown straight away. Otherwise a placeholder is set, and
			// GroupsImageLoaderAdapter.imageLoaded replaces it once the bitmap arrives.
			if(imgLoader.isAlreadyLoaded(g.photo))
				((ImageView)view.findViewById(R.id.flist_item_photo)).setImageBitmap(imgLoader.get(g.photo));
			else
				((ImageView)view.findViewById(R.id.flist_item_photo)).setImageResource(R.drawable.photo_loading);
			((HighlightDrawable)view.getBackground()).setFirst(pos==0);
			return view;
		}
	}
	
	/**
	 * Tells a ListImageLoaderWrapper to load one photo URL per group and pushes each loaded bitmap
	 * into its row if that row is on screen.
	 */
	private class GroupsImageLoaderAdapter extends ListImageLoaderAdapter{
		Vector<Group> data;
		ListView list;
		
		public GroupsImageLoaderAdapter(Vector<Group> _data, ListView _list){
			data=_data;
			list=_list;
		}
		
		public int getItemCount() {
			return data.size();
		}
		
		public int getImageCountForItem(int item) {
			return 1;
		}
		
		public String getImageURL(int item, int image) {
			return data.get(item).photo;
		}
		
		public void imageLoaded(int _item, int image, final Bitmap bitmap) {
			// Data index and list position differ by the header count. With 1 header, item 4 is
			// position 5, and if position 3 is first visible, the row is child 2.
			final int item=_item+list.getHeaderViewsCount();
			// Rows off screen are skipped, since getView will look the bitmap up again when they
			// scroll into view.
			if(item<list.getFirstVisiblePosition() || item>list.getLastVisiblePosition())
				return;
			runOnUiThread(new Runnable(){
				public void run() {
					// The child is looked up again on the UI thread, and a null view or photo is
					// ignored because the list may have scrolled or been rebuilt since the check.
					View v=list.getChildAt(item-list.getFirstVisiblePosition());
					if(v!=null){
						View vv=v.findViewById(R.id.flist_item_photo);
						if(vv!=null)
							((ImageView)vv).setImageBitmap(bitmap);
					}
				}
			});
		}
	}
	
	/**
	 * Shows the three pre-built wrap views as pages. Each view is its own page key, which is why
	 * isViewFromObject only compares identity.
	 */
	public class GroupsPagerAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return 3;
		}
		
		@Override
		public void startUpdate(View container) {
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View view=null;
			// Page 0 is events, page 1 is groups and page 2 is publics. A position outside 0 to 2
			// returns null and adds nothing.
			switch(position){
				case 0:
					view=eventsWrap;
					break;
				case 1:
					view=groupsWrap;
					break;
				case 2:
					view=publicsWrap;
					break;
			}
			if(view!=null)
				((ViewGroup)container).addView(view);
			return view;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewGroup)container).removeView((View)object);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==(View)object;
		}

		@Override
		public Parcelable saveState() {
			// No pager state is kept, so the activity always reopens on the page chosen in
			// onCreate.
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Images are dropped 300 ms after pausing, not at once. The task is kept in releaseTask so
		// onResume can cancel it.
		groupsList.postDelayed(releaseTask=new Runnable(){
			public void run() {
				Global.removeImages(groupsList);
				Global.removeImages(eventsList);
				Global.removeImages(publicsList);
				for(ListImageLoaderWrapper ldr:imgLoaders)
					ldr.clear();
			}
		}, 300);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Resuming within 300 ms cancels the pending release, so images are only reloaded when
		// they were actually cleared.
		groupsList.removeCallbacks(releaseTask);
		// Each loader is reactivated before updateImages, after clear() may have run in the
		// release task.
		for(ListImageLoaderWrapper ldr:imgLoaders){
			ldr.activate();
			ldr.updateImages();
		}
	}
}
