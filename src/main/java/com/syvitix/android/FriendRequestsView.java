package com.syvitix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.FriendRequest;
import com.syvitix.android.api.FriendsAdd;
import com.syvitix.android.api.FriendsDelete;
import com.syvitix.android.api.FriendsDeleteAllRequests;
import com.syvitix.android.api.FriendsGetRequests;
import com.syvitix.android.ui.FixedRelativeLayout;
import com.syvitix.android.ui.HighlightDrawable;
import com.syvitix.android.ui.ListImageLoader;
import com.syvitix.android.ui.ListImageLoaderAdapter;
import com.syvitix.android.ui.RefreshableListView;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class FriendRequestsView extends FrameLayout implements View.OnClickListener, AbsListView.OnScrollListener, RefreshableListView.OnRefreshListener{
	RefreshableListView list;
	private ListImageLoader imgLoader;
	private Runnable releaseTask;
	private Vector<View> visibleViews=new Vector<View>();
	// request state: 0 new, 1 in progress, 2 accepted, 3 declined/viewed
	FriendRequest[] reqs={};
	private FrameLayout footerView;
	private Vector<Integer> visibleIDs=new Vector<Integer>();
	private int viStart, viCount;
	private boolean dataLoading=false, moreAvailable=false, refreshing=false;
	private TextView noReqsView;
	private Button markAllViewedBtn;
	private ProgressBar bigProgress;
	private Timer timer=null;
	private int lastUpdate=(int)(System.currentTimeMillis()/1000L);

	public FriendRequestsView(Context context) {
		super(context);
		init();
	}
	public FriendRequestsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public FriendRequestsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init(){
		setBackgroundColor(0xffffffff);
		footerView=new FrameLayout(getContext());
		ProgressBar pb=new ProgressBar(getContext());
		pb.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		LayoutParams lp=new LayoutParams(Global.scale(30), Global.scale(30));
		lp.gravity=Gravity.CENTER;
		pb.setLayoutParams(lp);
		footerView.setBackgroundResource(R.drawable.bottom_shadow);
		footerView.setPadding(Global.scale(7), Global.scale(10), Global.scale(7), Global.scale(7));
		footerView.addView(pb);
		footerView.setVisibility(GONE);
		Button btn=(Button)inflate(getContext(), R.layout.friends_req_button, null);
		btn.setText(R.string.friend_reqs_mark_viewed);
		btn.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		footerView.addView(btn);
		btn.setVisibility(INVISIBLE);
		markAllViewedBtn=btn;
		btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				markAllAsViewed();
			}
		});
		list=new RefreshableListView(getContext());
		list.addFooterView(footerView);
		list.setAdapter(new FriendRequestsAdapter());
		list.setDivider(null);
		list.setBackgroundColor(0xfff7f7f7);
		list.setCacheColorHint(0xfff7f7f7);
		list.setVerticalFadingEdgeEnabled(false);
		list.setOnScrollListener(this);
		list.setOnRefreshListener(this);
		addView(list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos, long id){
				Global.setViewSel(view);
				Intent intent = new Intent(FriendRequestsView.this.getContext(), WallActivity.class);
				intent.putExtra ("wall_id", (int) id);
				FriendRequestsView.this.getContext().startActivity(intent);
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, final View view, int rawPos, long id){
				final int pos=rawPos-list.getHeaderViewsCount();
				new AlertDialog.Builder(getContext()).setItems(new String[]{getResources().getString(R.string.friends_decline)}, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){
						if(which==0)
							declineRequest(reqs[pos].profile.uid, view);
					}
				}).show();
				return true;
			}
		});
		moreAvailable=LongPollService.numFriendRequests>20;
		imgLoader=new ListImageLoader();
		imgLoader.setAdapter(new FriendReqPhotosAdapter());
		noReqsView=new TextView(getContext());
		noReqsView.setTextColor(0xff777777);
		noReqsView.setText(R.string.no_friend_requests);
		noReqsView.setTextSize(17);
		noReqsView.setGravity(Gravity.CENTER);
		LayoutParams nl=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		nl.gravity=Gravity.CENTER;
		noReqsView.setLayoutParams(nl);
		noReqsView.setVisibility(GONE);
		addView(noReqsView);

		bigProgress=new ProgressBar(getContext());
		bigProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		LayoutParams prl=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		prl.gravity=Gravity.CENTER;
		bigProgress.setLayoutParams(prl);
		bigProgress.setVisibility(VISIBLE);
		addView(bigProgress);
	}

	public void loadData(){
		dataLoading=true;
		(new FriendsGetRequests(refreshing ? 0 : reqs.length, 20)).setCallback(new FriendsGetRequests.Callback(){
			@Override
			public void success(FriendRequest[] _reqs){
				bigProgress.setVisibility(GONE);
				if(reqs.length==0 || refreshing){
					reqs=_reqs;
					lastUpdate=(int)(System.currentTimeMillis()/1000L);
				}else{
					FriendRequest[] _newReqs=new FriendRequest[reqs.length+_reqs.length];
					System.arraycopy(reqs, 0, _newReqs, 0, reqs.length);
					System.arraycopy(_reqs, 0, _newReqs, reqs.length, _reqs.length);
					reqs=_newReqs;
				}
				updateList();
				imgLoader.load(viStart, getHeight()/85);
				dataLoading=false;
				moreAvailable=LongPollService.numFriendRequests>reqs.length;
				markAllViewedBtn.setVisibility((!moreAvailable && _reqs.length>0) ? VISIBLE : INVISIBLE);
				footerView.getChildAt(0).setVisibility(moreAvailable ? VISIBLE : INVISIBLE);
				footerView.setVisibility(_reqs.length>0 ? VISIBLE : INVISIBLE);
				if(refreshing){
					list.refreshDone();
					refreshing=false;
				}
			}
			@Override
			public void fail(int ecode, String emsg){
				bigProgress.setVisibility(GONE);
				dataLoading=false;
				if(refreshing){
					list.refreshDone();
					refreshing=false;
				}
			}
		}).exec(FriendRequestsView.this);
	}

	public void updateList(){
		post(new Runnable(){
			@Override
			public void run(){
				noReqsView.setVisibility(reqs.length==0 || dataLoading ? VISIBLE : GONE);
				((BaseAdapter)((HeaderViewListAdapter)list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
			}
		});
	}
	private void markAllAsViewed(){
		(new FriendsDeleteAllRequests()).setCallback(new FriendsDeleteAllRequests.Callback(){
			@Override
			public void success(){
				for(FriendRequest r:reqs)
					if(r.state==0)
						r.state=3;
				updateList();
				if(MainActivity.lastInstance!=null){
					LongPollService.numFriendRequests=0;
					MainActivity.lastInstance.setTabBadge(4, 0);
				}
				footerView.setVisibility(GONE);
			}
			@Override
			public void fail(int ecode, String emsg){
				Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(getContext()).exec(this);
	}

	@Override
	public void onClick(final View v){
		final int uid=(Integer)((View)v.getParent()).getTag();
		FriendRequest found=null;
		for(FriendRequest req:reqs)
			if(req.profile.uid==uid){
				found=req;
				break;
			}
		final FriendRequest req=found;
		req.state=1;
		((View)v.getParent()).findViewById(R.id.friend_req_btn_add).setVisibility(GONE);
		((View)v.getParent()).findViewById(R.id.friend_req_progress).setVisibility(VISIBLE);
		(new FriendsAdd(uid, null)).setCallback(new FriendsAdd.Callback(){
			@Override
			public void success(int r, int result){
				req.state=2;
				Global.friends.add(req.profile);
				if(visibleIDs.contains(r)){
					int tag=(Integer)((View)v.getParent()).getTag();
					if(tag==r)
						animateStateTransition((View)v.getParent(), true);
					int[] _f=new int[Global.friendHints.length+1];
					System.arraycopy(Global.friendHints, 0, _f, 0, Global.friendHints.length);
					_f[_f.length-1]=r;
					Global.friendHints=_f;
				}
			}
			@Override
			public void fail(int ecode, String emsg){
				req.state=0;
				Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
				if((Integer)((View)v.getParent()).getTag()==uid){
					((View)v.getParent()).findViewById(R.id.friend_req_btn_add).setEnabled(true);
					((View)v.getParent()).findViewById(R.id.friend_req_btn_add).setVisibility(VISIBLE);
					((View)v.getParent()).findViewById(R.id.friend_req_progress).setVisibility(INVISIBLE);
				}
			}
		}).exec(FriendRequestsView.this);
	}

	private void declineRequest(final int uid, final View v){
		FriendRequest found=null;
		for(FriendRequest req:reqs)
			if(req.profile.uid==uid){
				found=req;
				break;
			}
		final FriendRequest req=found;
		req.state=1;
		v.findViewById(R.id.friend_req_btn_add).setVisibility(GONE);
		v.findViewById(R.id.friend_req_progress).setVisibility(VISIBLE);
		(new FriendsDelete(uid)).setCallback(new FriendsDelete.Callback(){
			@Override
			public void success(int r, int result){
				req.state=3;
				if(visibleIDs.contains(r)){
					int tag=(Integer)v.getTag();
					if(tag==r)
						animateStateTransition(v, false);
				}
			}
			@Override
			public void fail(int ecode, String emsg){
				req.state=0;
				Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
				if((Integer)v.getTag()==uid){
					v.findViewById(R.id.friend_req_btn_add).setEnabled(true);
					v.findViewById(R.id.friend_req_btn_add).setVisibility(VISIBLE);
					v.findViewById(R.id.friend_req_progress).setVisibility(INVISIBLE);
				}
			}
		}).exec(FriendRequestsView.this);
	}

	private void animateStateTransition(View view, boolean accept){
		view.findViewById(R.id.friend_req_progress).setVisibility(INVISIBLE);
		int vID=0;
		if(view.findViewById(R.id.friend_req_nmutual).getVisibility()==View.VISIBLE)
			vID=R.id.friend_req_nmutual;
		if(view.findViewById(R.id.friend_req_info).getVisibility()==View.VISIBLE)
			vID=R.id.friend_req_info;
		if(vID==0)
			vID=R.id.friend_req_info;
		if(vID>0)
			((TextView)view.findViewById(vID)).setText(accept ? R.string.friend_req_accepted : R.string.friend_req_declined);
		if(MainActivity.lastInstance!=null)
			MainActivity.lastInstance.setTabBadge(4, --LongPollService.numFriendRequests);
	}

	private ImageView getMImageView(int i, View v){
		ImageView view=null;
		if(i==0)
			view=(ImageView)v.findViewById(R.id.friend_req_mf1);
		if(i==1)
			view=(ImageView)v.findViewById(R.id.friend_req_mf2);
		if(i==2)
			view=(ImageView)v.findViewById(R.id.friend_req_mf3);
		if(i==3)
			view=(ImageView)v.findViewById(R.id.friend_req_mf4);
		if(i==4)
			view=(ImageView)v.findViewById(R.id.friend_req_mf5);
		return view;
	}

	private class FriendRequestsAdapter extends BaseAdapter{
		@Override
		public int getCount(){
			return reqs.length;
		}
		@Override
		public long getItemId(int pos){
			return reqs[pos].profile.uid;
		}
		@Override
		public Object getItem(int g){
			return null;
		}

		private ImageView getMImageView(int i, View v){
			ImageView view=null;
			if(i==0)
				view=(ImageView)v.findViewById(R.id.friend_req_mf1);
			if(i==1)
				view=(ImageView)v.findViewById(R.id.friend_req_mf2);
			if(i==2)
				view=(ImageView)v.findViewById(R.id.friend_req_mf3);
			if(i==3)
				view=(ImageView)v.findViewById(R.id.friend_req_mf4);
			if(i==4)
				view=(ImageView)v.findViewById(R.id.friend_req_mf5);
			return view;
		}

		public View getView(int i, View view, ViewGroup vg){
			View v=view;
			if(v==null){
				v=inflate(getContext(), R.layout.friends_req_item, null);
				((ProgressBar)v.findViewById(R.id.friend_req_progress)).setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
				v.findViewById(R.id.friend_req_btn_add).setOnClickListener(FriendRequestsView.this);
				v.setBackgroundDrawable(new HighlightDrawable());
				v.setPadding(0, 0, 0, Global.scale(7));
				Global.setFontOnAll(v);
				visibleViews.add(v);
			}else if(v.getTag()!=null)
				visibleIDs.remove(v.getTag());
			((FixedRelativeLayout)v).allowResize();
			FriendRequest req=reqs[i];
			visibleIDs.add(req.profile.uid);
			((TextView)v.findViewById(R.id.friend_req_name)).setText(req.profile.fullName);
			v.findViewById(R.id.friend_req_info).setVisibility(req.info!=null ? View.VISIBLE : View.GONE);
			if(req.info!=null)
				((TextView)v.findViewById(R.id.friend_req_info)).setText(req.info);
			if(req.message!=null && req.message.length()>0){
				v.findViewById(R.id.friend_req_message).setVisibility(View.VISIBLE);
				((TextView)v.findViewById(R.id.friend_req_message)).setText(req.message);
			}else{
				v.findViewById(R.id.friend_req_message).setVisibility(View.GONE);
			}
			if(req.numMutualFriends>0){
				v.findViewById(R.id.friend_req_nmutual).setVisibility(View.VISIBLE);
				((TextView)v.findViewById(R.id.friend_req_nmutual)).setText(Global.langPlural(R.array.num_mutual_friends_req, req.numMutualFriends, getResources()));
				v.findViewById(R.id.friend_req_mf1).setVisibility(View.VISIBLE);
				v.findViewById(R.id.friend_req_mf2).setVisibility(req.numMutualFriends>1 ? View.VISIBLE : View.GONE);
				v.findViewById(R.id.friend_req_mf3).setVisibility(req.numMutualFriends>2 ? View.VISIBLE : View.GONE);
				v.findViewById(R.id.friend_req_mf4).setVisibility(req.numMutualFriends>3 ? View.VISIBLE : View.GONE);
				v.findViewById(R.id.friend_req_mf5).setVisibility(req.numMutualFriends>4 ? View.VISIBLE : View.GONE);
				for(int m=0;m<req.mutualFriends.length;m++){
					if(imgLoader.isAlreadyLoaded(req.mutualFriends[m].photo)){
						getMImageView(m, v).setImageBitmap(imgLoader.getImage(req.mutualFriends[m].photo));
					}else{
						getMImageView(m, v).setImageResource(R.drawable.photo_loading);
					}
				}
			}else{
				v.findViewById(R.id.friend_req_nmutual).setVisibility(View.GONE);
				for(int m=0;m<5;m++){
					getMImageView(m, v).setImageResource(R.drawable.photo_loading);
					getMImageView(m, v).setVisibility(View.GONE);
				}
			}
			v.findViewById(R.id.friend_req_progress).setVisibility(req.state==1 ? View.VISIBLE : View.INVISIBLE);
			v.findViewById(R.id.friend_req_btn_add).setEnabled(req.state==0);
			v.findViewById(R.id.friend_req_btn_add).setVisibility(req.state==0 ? View.VISIBLE : View.INVISIBLE);
			int vID=0;
			if(v.findViewById(R.id.friend_req_nmutual).getVisibility()==View.VISIBLE)
				vID=R.id.friend_req_nmutual;
			if(v.findViewById(R.id.friend_req_info).getVisibility()==View.VISIBLE)
				vID=R.id.friend_req_info;
			if(vID==0){
				vID=R.id.friend_req_info;
				((TextView)v.findViewById(vID)).setText("");
				v.findViewById(vID).setVisibility(VISIBLE);
			}
			if(req.state==2)
				((TextView)v.findViewById(vID)).setText(R.string.friend_req_accepted);
			if(req.state==3)
				((TextView)v.findViewById(vID)).setText(R.string.friend_req_declined);
			if(imgLoader.isAlreadyLoaded(req.profile.photo)){
				((ImageView)v.findViewById(R.id.friend_req_photo)).setImageBitmap(imgLoader.getImage(req.profile.photo));
			}else{
				((ImageView)v.findViewById(R.id.friend_req_photo)).setImageResource(R.drawable.photo_loading);
			}
			((HighlightDrawable)v.getBackground()).setFirst(i==0);
			v.setTag(req.profile.uid);

			return v;
		}
	}
	private class FriendReqPhotosAdapter extends ListImageLoaderAdapter{

		@Override
		public int getItemCount(){
			return reqs.length;
		}
		@Override
		public int getImageCountForItem(int item){
			return reqs[item].mutualFriends==null ? 1 : reqs[item].mutualFriends.length+1;
		}
		@Override
		public String getImageURL(int item, int image){
			return image==0 ? reqs[item].profile.photo : reqs[item].mutualFriends[image-1].photo;
		}

		@Override
		public void imageLoaded(final int item, final int image, final Bitmap bitmap){
			post(new Runnable(){
				@Override
				public void run(){
					FriendRequest req=reqs[item];
					if(!visibleIDs.contains(req.profile.uid))
						return;
					View view=null;
					for(View v:visibleViews)
						if((Integer)v.getTag()==req.profile.uid)
							view=v;
					if(view==null)
						return;
					if(image==0)
						((ImageView)view.findViewById(R.id.friend_req_photo)).setImageBitmap(bitmap);
					else
						getMImageView(image-1, view).setImageBitmap(bitmap);
				}
			});
		}

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
		for(int i=0;i<list.getChildCount();i++){
			View v=list.getChildAt(i);
			if(v instanceof FixedRelativeLayout)
				((FixedRelativeLayout)v).allowResize();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
		if(timer!=null)
			timer.cancel();
		timer=new Timer();
		timer.schedule(new ScrollStopTimerTask(), 300);
		viCount=visibleItemCount;
		viStart=firstVisibleItem;
		if(firstVisibleItem+visibleItemCount==totalItemCount && !dataLoading && visibleItemCount!=0 && totalItemCount!=0 && moreAvailable){
			loadData();
		}
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState){
		if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
			imgLoader.cancel();
	}
	
	private class ScrollStopTimerTask extends TimerTask{
		@Override
		public void run(){
			imgLoader.load(viStart, viCount);
		}
	}
	@Override
	public void onRefresh(){
		refreshing=true;
		loadData();
	}
	@Override
	public String getLastUpdatedTime(){
		return lastUpdate>0 ? getResources().getString(R.string.updated)+" "+Global.langDateRelativeNoDiff(lastUpdate, getResources()) : getResources().getString(R.string.not_updated);
	}
	
	public void onPause(){
		postDelayed(releaseTask=new Runnable(){
			public void run(){
				Global.removeImages(list);
				imgLoader.clear();
			}
		}, 300);
	}
	public void onResume(){
		removeCallbacks(releaseTask);
		imgLoader.load(viStart, viCount);
	}
	
	@Override
	public void onScrolled(float pos){
		if(pos>Global.scale(10)){
			if(noReqsView.getTag()==null){
				AlphaAnimation aa=new AlphaAnimation(1.0f, 0.0f);
				aa.setFillAfter(true);
				aa.setDuration(200);
				if(noReqsView.getVisibility()==View.VISIBLE)
					noReqsView.startAnimation(aa);
				if(bigProgress.getVisibility()==View.VISIBLE)
					bigProgress.startAnimation(aa);
				noReqsView.setTag(0);
			}
		}else if(Integer.valueOf(0).equals(noReqsView.getTag())){
			AlphaAnimation aa=new AlphaAnimation(0.0f, 1.0f);
			aa.setFillAfter(true);
			aa.setDuration(200);
			if(noReqsView.getVisibility()==View.VISIBLE)
				noReqsView.startAnimation(aa);
			if(bigProgress.getVisibility()==View.VISIBLE)
				bigProgress.startAnimation(aa);
			noReqsView.setTag(null);
		}
	}
}
