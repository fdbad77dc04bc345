/*
 * A scrollable list screen of one owner's videos, with a search bar as the list header and a
 * loading spinner as the footer. In browse mode, pages come from VideoGet (TYPE_USER, optionally
 * one album) or VideoGetUserVideos (TYPE_WITH_USER) and are collected in listVideos. The rows
 * shown come from videos, which is a filtered copy of that list or the results of a server search.
 * Scrolling to the last row triggers loadData through ListImageLoaderWrapper's listener callback,
 * guarded by dataLoading and moreAvailable. Taps either return the chosen video to the calling
 * activity or open playback, and long presses open the video as a post.
 */
package com.syvitix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.GetUserNameAndPhoto;
import com.syvitix.android.api.VideoAlbum;
import com.syvitix.android.api.VideoFile;
import com.syvitix.android.api.VideoGet;
import com.syvitix.android.api.VideoGetAlbums;
import com.syvitix.android.api.VideoGetUserVideos;
import com.syvitix.android.api.VideoSearch;
import com.syvitix.android.ui.HighlightDrawable;
import com.syvitix.android.ui.ListImageLoaderAdapter;
import com.syvitix.android.ui.ListImageLoaderWrapper;
import com.syvitix.android.ui.RefreshableListView;

import java.util.Vector;

public class VideoListView extends FrameLayout implements ListImageLoaderWrapper.Listener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener, AdapterView.OnItemLongClickListener{
	/**
	 * Selects which request loadData uses while no search query is set.
	 */
	public static final int TYPE_USER=0;
	public static final int TYPE_WITH_USER=1;

	private int uid;
	private int type;
	/**
	 * Rows actually displayed; both adapters and the click handlers index into this vector.
	 */
	private Vector<VideoFile> videos=new Vector<VideoFile>();
	/**
	 * Every video fetched in browse mode, unfiltered; its size is the paging offset, and it is the
	 * source for local filtering and for restoring the list when a search is cleared.
	 */
	private Vector<VideoFile> listVideos=new Vector<VideoFile>();
	private RefreshableListView list;
	private FrameLayout footerView;
	/**
	 * Set while a request is in flight so onScrolledToLastItem does not start an overlapping page
	 * load.
	 */
	private boolean dataLoading=false;
	private boolean moreAvailable=true;
	private VideoAdapter adapter;
	private ListImageLoaderWrapper imgWrapper;
	private ProgressBar bigProgress;
	private TextView noVideosView;
	/**
	 * Server search query; when non-empty, loadData switches to VideoSearch.
	 */
	private String searchQuery="";
	/**
	 * Text typed in the search field, applied as a filter to each new browse page as it arrives.
	 */
	private String localSearchQuery="";
	private View searchBar;
	/**
	 * Lets updateList reveal the search bar and scroll past it only once, after the first data
	 * arrives.
	 */
	private boolean firstLoad=true;
	/**
	 * Zero-size focus holder inside the search bar, so focus lands on it instead of the edit text.
	 */
	private View focusable;
	/**
	 * loadData cancels this before starting a new request, and callbacks reset it to null when
	 * they finish.
	 */
	private APIRequest currentRequest=null;
	// Number of locally matched videos placed at the start of search results
	private int numLocal=0;
	/**
	 * When true, a tap hands the video back as the activity result, and long presses are ignored.
	 */
	public boolean selectMode=false;

	/**
	 * Owner and type must be set before init, because init ends by starting the first load.
	 */
	public VideoListView(Context context, int uid, int type){
		super(context);
		this.uid=uid;
		this.type=type;
		init();
	}

	public VideoListView(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}

	public VideoListView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init();
	}

	private void init(){
		footerView=new FrameLayout(getContext());
		ProgressBar pb=new ProgressBar(getContext());
		pb.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		// The footer's only child is this spinner; other methods reach it as
		// footerView.getChildAt(0).
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(Global.scale(30), Global.scale(30));
		lp.gravity=Gravity.CENTER;
		pb.setLayoutParams(lp);
		pb.setVisibility(View.GONE);
		footerView.setPadding(Global.scale(7), Global.scale(7), Global.scale(7), Global.scale(7));
		footerView.addView(pb);

		searchBar=inflate(getContext(), R.layout.search_bar, null);
		((EditText) searchBar.findViewById(R.id.search_edit)).setOnEditorActionListener(this);
		((EditText) searchBar.findViewById(R.id.search_edit)).addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s){}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){
				// The clear button shows only while there is text, and every keystroke re-filters
				// the loaded videos.
				searchBar.findViewById(R.id.search_clear).setVisibility(s.length() > 0 ? VISIBLE : GONE);
				localSearch(s.toString());
			}
		});
		searchBar.findViewById(R.id.search_clear).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0){
				((EditText) searchBar.findViewById(R.id.search_edit)).setText("");
				searchBar.findViewById(R.id.search_clear).setVisibility(View.GONE);
				// A null event passes the check in onEditorAction, so an active server search is
				// dropped and the browse list restored.
				onEditorAction((EditText) searchBar.findViewById(R.id.search_edit), 0, null);
				localSearch("");
			}
		});
		Global.setFontOnAll(searchBar);
		// INVISIBLE keeps the header's space until updateList first shows it.
		searchBar.setVisibility(View.INVISIBLE);

		focusable=new View(getContext());
		focusable.setFocusable(true);
		focusable.setFocusableInTouchMode(true);
		focusable.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		((ViewGroup) searchBar).addView(focusable);
		focusable.requestFocus();

		setBackgroundColor(0xffffffff);
		list=new RefreshableListView(getContext());
		// Header and footer are added before setAdapter; older Android releases reject headers
		// added after an adapter is set.
		list.addFooterView(footerView, null, false);
		list.addHeaderView(searchBar, null, false);
		list.setAdapter(adapter=new VideoAdapter());
		list.setCacheColorHint(0xffffffff);
		list.setBackgroundColor(0xffffffff);
		list.setDividerHeight(0);
		list.setVerticalFadingEdgeEnabled(false);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		list.setRefreshEnabled(false);
		addView(list);

		// Passing this as listener routes the scroll callbacks below to this view.
		imgWrapper=new ListImageLoaderWrapper(new VideoImagesAdapter(), list, this);

		bigProgress=new ProgressBar(getContext());
		bigProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		FrameLayout.LayoutParams lp2=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp2.gravity=Gravity.CENTER;
		bigProgress.setLayoutParams(lp2);
		// Starts visible and is hidden by the first successful load.
		bigProgress.setVisibility(View.VISIBLE);
		addView(bigProgress);

		noVideosView=new TextView(getContext());
		noVideosView.setTextColor(0xff777777);
		noVideosView.setText(R.string.no_videos);
		noVideosView.setTextSize(17);
		noVideosView.setGravity(Gravity.CENTER);
		FrameLayout.LayoutParams lparams=new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lparams.gravity=Gravity.CENTER;
		noVideosView.setLayoutParams(lparams);
		noVideosView.setVisibility(View.GONE);
		addView(noVideosView);

		// Runs last, so every view the callbacks touch already exists.
		loadData();
	}

	/**
	 * Albums are fetched once and cached; a failed fetch leaves the cache null and shows nothing.
	 */
	public void showAlbums(){
		if(albums!=null){
			doShowAlbums();
		}else{
			new VideoGetAlbums(uid).setCallback(new VideoGetAlbums.Callback(){
				@Override
				public void success(Vector<VideoAlbum> _albums){
					albums=new Vector<VideoAlbum>();
					albums.addAll(_albums);
					doShowAlbums();
				}
				@Override
				public void fail(int ecode, String emsg){}
			}).wrapProgress(getContext()).exec(this);
		}
	}

	public void doShowAlbums(){
		String[] items=new String[albums.size() + 1];
		items[0]=getResources().getString(R.string.all_videos);
		for(int i=0;i < albums.size();i++)
			items[i + 1]=albums.get(i).title;
		new AlertDialog.Builder(getContext()).setTitle(R.string.playlists).setItems(items, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				// Entry 0 is "all videos", so shifting by one maps a tap onto albums; for example,
				// which=2 selects albums.get(1), and -1 means album 0.
				which--;
				if(which==-1)
					currentAlbum=0;
				else{
					currentAlbum=albums.get(which).id;
				}
				numLocal=0;
				searchQuery="";
				videos.clear();
				// Clearing listVideos resets the browse offset, so the next VideoGet starts at 0
				// for the new album.
				listVideos.clear();
				updateList();
				bigProgress.setVisibility(View.VISIBLE);
				noVideosView.setVisibility(View.GONE);
				footerView.getChildAt(0).setVisibility(GONE);
				loadData();
			}
		}).show();
	}

	private boolean needFullReload=true;
	/**
	 * Fetches the next page for the current mode, then appends to videos and updates paging state
	 * and the footer spinner.
	 */
	private void loadData(){
		if(currentRequest!=null)
			currentRequest.cancel();

		if(searchQuery.length() > 0){
			dataLoading=true;
			// Local matches sit ahead of server results, so they are excluded from the offset; for
			// example, 3 local matches plus 20 server rows gives size 23 and a next offset of 20.
			currentRequest=new VideoSearch(searchQuery, videos.size() - numLocal, 20).setCallback(new VideoSearch.Callback(){
				@Override
				public void success(Vector<VideoFile> videos){
					// Only on the first page, already-loaded titles containing the query
					// (case-insensitive) are put ahead of the server results and counted in
					// numLocal.
					if(VideoListView.this.videos.size()==0){
						for(VideoFile vf:VideoListView.this.listVideos){
							if(vf.title.toLowerCase().indexOf(searchQuery.toLowerCase())>-1){
								VideoListView.this.videos.add(vf);
								numLocal++;
							}
						}
					}
					VideoListView.this.videos.addAll(videos);
					updateList();
					dataLoading=false;
					bigProgress.setVisibility(View.GONE);
					// Search returns no total, so paging stops at the first empty page.
					moreAvailable=videos.size() > 0;
					footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
					currentRequest=null;
				}

				@Override
				public void fail(int ecode, String emsg){
					currentRequest=null;
					dataLoading=false;
					Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
				}
			}).exec(this);
		}else{
			if(type==TYPE_USER){
				dataLoading=true;
				// Pages of 50, offset by the unfiltered count, so an active local filter does not
				// skew paging.
				currentRequest=new VideoGet(uid, listVideos.size(), 50, currentAlbum).setCallback(new VideoGet.Callback(){
					public void success(int total, Vector<VideoFile> videos){
						if(localSearchQuery.equals("")){
							VideoListView.this.videos.addAll(videos);
						}else{
							for(VideoFile vf:videos){
								if(vf.title.toLowerCase().indexOf(localSearchQuery.toLowerCase())>-1){
									VideoListView.this.videos.add(vf);
									numLocal++;
								}
							}
						}
						// All fetched rows go into listVideos even when filtered out of videos, so
						// clearing the filter restores them.
						listVideos.addAll(videos);
						updateList();

						dataLoading=false;
						bigProgress.setVisibility(View.GONE);
						// For example, with total 120: after 100 rows it is true; after a 20-row
						// page it stays true because the page was non-empty; an empty page then
						// leaves 120 not above 120, so it becomes false.
						moreAvailable=videos.size() > 0 || total > listVideos.size();
						footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
						currentRequest=null;
					}

					public void fail(int ecode, String emsg){
						dataLoading=false;
						currentRequest=null;
						Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
					}
				}).exec(this);
			}
			// Same flow as above, with no album filter.
			if(type==TYPE_WITH_USER){
				dataLoading=true;
				currentRequest=new VideoGetUserVideos(uid, listVideos.size(), 50).setCallback(new VideoGetUserVideos.Callback(){
					public void success(int total, Vector<VideoFile> videos){
						if(localSearchQuery.equals("")){
							VideoListView.this.videos.addAll(videos);
						}else{
							for(VideoFile vf:videos){
								if(vf.title.toLowerCase().indexOf(localSearchQuery.toLowerCase())>-1){
									VideoListView.this.videos.add(vf);
									numLocal++;
								}
							}
						}
						listVideos.addAll(videos);
						updateList();

						dataLoading=false;
						bigProgress.setVisibility(View.GONE);
						moreAvailable=videos.size() > 0 || total > listVideos.size();
						footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
						currentRequest=null;
					}

					public void fail(int ecode, String emsg){
						dataLoading=false;
						currentRequest=null;
						Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
					}
				}).exec(this);
			}
		}
	}

	private void updateList(){
		// The work is posted, so it runs after the calling callback finishes; by then bigProgress
		// has already been hidden, and the empty message can show.
		post(new Runnable(){
			@Override
			public void run(){
				adapter.notifyDataSetChanged();
				imgWrapper.updateImages();
				if(firstLoad){
					searchBar.setVisibility(View.VISIBLE);
					// Position 1 counts header rows, so the search bar starts scrolled just out of
					// view.
					list.setSelection(1);
					firstLoad=false;
					focusable.requestFocus();
				}
				// The empty message stays hidden while the big spinner shows, so a load in
				// progress does not look like an empty list.
				noVideosView.setVisibility(videos.size()==0 && bigProgress.getVisibility()!=View.VISIBLE ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void onScrolledToLastItem(){
		if(!dataLoading && moreAvailable)
			loadData();
	}

	@Override
	public void onScrollStarted(){
	}

	@Override
	public void onScrollStopped(){
	}

	public void onItemClick(AdapterView<?> aview, View view, int pos, long id){
		if(selectMode){
			Activity a=(Activity) getContext();
			Intent intent=new Intent();
			// List positions include header rows, hence the subtraction before indexing videos;
			// the context must be an Activity here.
			intent.putExtra("video", videos.get(pos - list.getHeaderViewsCount()));
			a.setResult(Activity.RESULT_OK, intent);
			a.finish();
		}else{
			Intent intent=new Intent(getContext(), LegacyVideoPlayback.class);
			intent.putExtra("file", videos.get(pos - list.getHeaderViewsCount()));
			getContext().startActivity(intent);
		}
	}

	public boolean onItemLongClick(AdapterView<?> aview, View view, int pos, long id){
		if(selectMode)
			return false;
		pos-=list.getHeaderViewsCount();
		// Header and footer positions fall outside videos and are ignored.
		if(pos<0 || pos >= videos.size())
			return false;
		final VideoFile vf=videos.get(pos);
		// The owner's name and photo are fetched first, then a NewsEntry is filled from the video
		// fields and opened in PostViewActivity.
		new GetUserNameAndPhoto(vf.oid).setCallback(new GetUserNameAndPhoto.Callback(){
			@Override
			public void success(String name, String photo){
				Intent intent=new Intent(getContext(), PostViewActivity.class);
				NewsEntry e=new NewsEntry();
				e.attachments.add(new VideoAttachment(vf));
				e.text=vf.descr;
				e.time_l=vf.date;
				e.time=Global.langDate(getResources(), e.time_l);
				e.postID=vf.vid;
				e.ownerID=vf.oid;
				e.type=2;
				e.flags|=2;
				e.userName=name;
				e.userPhotoURL=photo;
				intent.putExtra("entry", e);
				getContext().startActivity(intent);
			}

			@Override
			public void fail(int ecode, String emsg){
				Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(getContext()).exec(this);
		// Returning true consumes the press, so no regular click follows it.
		return true;
	}

	@Override
	public boolean onEditorAction(TextView view, int actID, KeyEvent event){
		// Key-up events are skipped, so a hardware Enter does not run the search twice; a null
		// event comes from soft-keyboard actions and from the clear button.
		if(event==null || (event!=null && event.getAction()==KeyEvent.ACTION_DOWN)){
			String sq=view.getText().toString();
			// Resubmitting the same query does nothing.
			if(!sq.equals(searchQuery)){
				searchQuery=sq;
				numLocal=0;
				footerView.getChildAt(0).setVisibility(View.GONE);
				videos.clear();
				// An empty query cancels any pending search and shows listVideos again without a
				// network call.
				if(sq.length()==0){
					if(currentRequest!=null){
						currentRequest.cancel();
						currentRequest=null;
					}
					dataLoading=false;
					bigProgress.setVisibility(View.GONE);
					videos.addAll(listVideos);
					updateList();
				}else{
					updateList();
					noVideosView.setVisibility(View.GONE);
					bigProgress.setVisibility(View.VISIBLE);
					loadData();
				}
				InputMethodManager imm=(InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
		return true;
	}

	/**
	 * Case-insensitive substring match; an empty q matches every title because indexOf("") returns
	 * 0.
	 */
	private void localSearch(String q){
		localSearchQuery=q;
		Log.d("vk", "LOCAL SEARCH "+q);
		videos.clear();
		for(VideoFile vf:listVideos){
			if(vf.title.toLowerCase().indexOf(q.toLowerCase())>-1){
				videos.add(vf);
			}
		}
		updateList();
	}

	/**
	 * getItem returns null, so click handlers read from videos directly instead.
	 */
	private class VideoAdapter extends BaseAdapter{

		@Override
		public int getCount(){
			return videos.size();
		}

		@Override
		public Object getItem(int arg0){
			return null;
		}

		@Override
		public long getItemId(int pos){
			return pos;
		}

		@Override
		public View getView(int pos, View conv, ViewGroup arg2){
			if(conv==null){
				conv=inflate(getContext(), R.layout.video_list_item, null);
				conv.setBackgroundDrawable(new HighlightDrawable());
				conv.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, Global.scale(75)));
				Global.setFontOnAll(conv);
			}
			VideoFile v=videos.get(pos);
			// Duration is in seconds; for example, 3725 gives 1:02:05 and 125 gives 2:05, and
			// exactly 3600 takes the short branch and gives 60:00.
			if(v.duration>3600){
				((TextView)conv.findViewById(R.id.video_duration)).setText(String.format("%d:%02d:%02d", v.duration/3600, (v.duration%3600)/60, v.duration%60));
			}else{
				((TextView)conv.findViewById(R.id.video_duration)).setText(String.format("%d:%02d", v.duration/60, v.duration%60));
			}
			((TextView) conv.findViewById(R.id.video_title)).setText(v.title);
			((TextView) conv.findViewById(R.id.video_descr)).setText(v.descr);
			// Shows the view count when positive, otherwise the upload date.
			if(v.views>0){
				((TextView) conv.findViewById(R.id.video_add_time)).setText(Global.langPlural(R.array.video_views, v.views, getResources()));
			}else{
				((TextView) conv.findViewById(R.id.video_add_time)).setText(getResources().getString(R.string.video_uploaded_date, Global.langDateDay(v.date)));
			}
			conv.findViewById(R.id.video_descr).setVisibility(v.descr.length() > 0 ? View.VISIBLE : View.GONE);
			// Recycled rows get a null bitmap, so they do not keep a previous video's thumbnail
			// until the new one loads.
			if(imgWrapper.isAlreadyLoaded(v.urlThumb))
				((ImageView) conv.findViewById(R.id.video_image)).setImageBitmap(imgWrapper.get(v.urlThumb));
			else
				((ImageView) conv.findViewById(R.id.video_image)).setImageBitmap(null);
			return conv;
		}

	}

	/**
	 * Tells ListImageLoaderWrapper that each video has exactly one image, its thumbnail.
	 */
	private class VideoImagesAdapter extends ListImageLoaderAdapter{

		@Override
		public int getItemCount(){
			return videos.size();
		}

		@Override
		public int getImageCountForItem(int item){
			return 1;
		}

		@Override
		public String getImageURL(int item, int image){
			String s=null;
			try{
				// Indexes past the end of videos yield null instead of a thumbnail URL.
				s=item<videos.size() ? videos.get(item).urlThumb : null;
			}catch(Exception x){}
			return s;
		}

		@Override
		public void imageLoaded(int item, int image, final Bitmap bitmap){
			// Converts the item index to a list position and skips rows that are off screen.
			item+=list.getHeaderViewsCount();
			if(item >= list.getFirstVisiblePosition() && item <= list.getLastVisiblePosition()){
				final int pos=item - list.getHeaderViewsCount();
				VideoListView.this.post(new Runnable(){
					@Override
					public void run(){
						// The child index is recomputed at run time because the list may have
						// scrolled; for example, with one header, item 4 and first visible
						// position 2, the child index is 3.
						View v=list.getChildAt(pos + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
						if(v==null)
							return;
						if(v.findViewById(R.id.video_image)==null)
							return;
						((ImageView) v.findViewById(R.id.video_image)).setImageBitmap(bitmap);
					}
				});
			}
		}

	}
	

	/**
	 * Album cache filled by showAlbums; null until the first successful fetch.
	 */
	private Vector<VideoAlbum> albums=null;
	/**
	 * 0 means no album filter, passed as-is to VideoGet.
	 */
	private int currentAlbum=0;
}
