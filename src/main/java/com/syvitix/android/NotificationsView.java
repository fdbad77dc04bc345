/*
 * Shows a scrolling list of notifications inside a frame that also holds a centered spinner and an
 * empty-state label. Entries are fetched through NotificationsGet into two static vectors that
 * every instance shares: notifications, which both adapters read, and preloaded, a buffer of
 * fetched entries not yet shown, so getCount counts both. Reaching the end of the list moves the
 * buffer into view and starts the next fetch, and pull-to-refresh reloads from offset zero.
 * NotificationsAdapter builds rows by feedback type, and NotificationsImagesAdapter gives the
 * image loader each row's URLs in the order that imageLoaded uses to put bitmaps back into rows,
 * which it finds by their position tag. Comment rows can be liked or answered through WallLike and
 * WallAddComment.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.NotificationEntry;
import com.syvitix.android.api.NotificationsGet;
import com.syvitix.android.api.WallAddComment;
import com.syvitix.android.api.WallLike;
import com.syvitix.android.ui.HighlightDrawable;
import com.syvitix.android.ui.ListImageLoaderAdapter;
import com.syvitix.android.ui.ListImageLoaderWrapper;
import com.syvitix.android.ui.RefreshableListView;
import com.syvitix.android.ui.ReplyDialog;
import com.syvitix.android.ui.RoundedImageView;

import java.util.Vector;

public class NotificationsView extends FrameLayout implements ListImageLoaderWrapper.Listener, RefreshableListView.OnRefreshListener{
	private NotificationsAdapter adapter;

	/**
	 * Static, so the entries outlive any one NotificationsView and every instance sees the same
	 * list; the position indices used by the click listeners, row tags and image callbacks all
	 * index into this vector.
	 */
	private static Vector<NotificationEntry> notifications=new Vector<NotificationEntry>();
    /**
     * Entries already fetched but held back; they become visible only when onScrolledToLastItem
     * appends them to notifications.
     */
    private static Vector<NotificationEntry> preloaded=new Vector<NotificationEntry>();

    /**
     * Seconds since the epoch of the last successful refresh; 0 means none yet and selects the
     * not-updated text.
     */
    private static int lastUpdateTime = 0;
	private RefreshableListView list;
	/**
	 * Set while a page load started from onScrolledToLastItem is pending; further end-of-list
	 * events are ignored while it is set, unless the pending load is a preload.
	 */
	private boolean dataLoading;
	/**
	 * Delayed image release queued by onPause, kept so onResume can cancel it.
	 */
	private Runnable releaseTask;
	/**
	 * True while fewer entries are shown than the total passed to the last successful load; it
	 * also decides whether the footer spinner shows.
	 */
	private boolean moreAvailable;
	private FrameLayout footerView;
    private TextView noNewsView;
    private ProgressBar progress;
    /**
     * Action phrases indexed as [action][user][target]; built in init from four groups of three
     * string arrays and read in getView.
     */
    private String[][][] langInfo;
    /**
     * True while the pending request is a 20-entry background fetch whose results go to preloaded
     * instead of the screen.
     */
    private boolean preloading;
    /**
     * Set when the user reaches the end while a preload is still pending; the next successful load
     * then starts another preload.
     */
    private boolean preloadOnReady;
	
	/**
	 * Pool of avatar views detached from grouped-user rows, handed to rows that need more avatars
	 * than their layout already holds.
	 */
	private Vector<RoundedImageView> gReusableViews=new Vector<RoundedImageView>();

	private View.OnClickListener profileClickListener;
	private View.OnClickListener entryClickListener;

	/**
	 * View id of the reply/like marker that getView adds to a row on demand, so later binds can
	 * find and reuse it.
	 */
	private static final int ID_REPLY_OVERLAY_ICON=500;

	public NotificationsView(Context context){
		super(context);
        init();
	}

    public NotificationsView(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }

    public NotificationsView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Builds the child views and listeners; every constructor calls it, so all fields the
     * callbacks use are set before the view is attached.
     */
    private void init() {
        // The outer index is the action slot chosen in getView (0 to 3). The middle one is the
        // user slot: 0 or 1 for a single user, by the female flag, and 2 for several users. Each
        // inner array is indexed by the target slot derived from parentType.
        langInfo = new String[][][] {
                {
                        getResources().getStringArray(R.array.ntf_like_m),
                        getResources().getStringArray(R.array.ntf_like_f),
                        getResources().getStringArray(R.array.ntf_like_x),
                },
                {
                        getResources().getStringArray(R.array.ntf_rt_m),
                        getResources().getStringArray(R.array.ntf_rt_f),
                        getResources().getStringArray(R.array.ntf_rt_x),
                },
                {
                        getResources().getStringArray(R.array.ntf_follow_m),
                        getResources().getStringArray(R.array.ntf_follow_f),
                        getResources().getStringArray(R.array.ntf_follow_x),
                },
                {
                        getResources().getStringArray(R.array.ntf_accepted_m),
                        getResources().getStringArray(R.array.ntf_accepted_f),
                        getResources().getStringArray(R.array.ntf_accepted_x),
                }
        };
        setBackgroundColor(0xffffffff);
        // The footer holds one spinner, hidden until a load reports that more entries exist;
        // loadData reaches it as child 0.
        footerView=new FrameLayout(getContext());
        ProgressBar pgr=new ProgressBar(getContext());
        pgr.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
        FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(Global.scale(30), Global.scale(30));
        lp.gravity=Gravity.CENTER;
        pgr.setLayoutParams(lp);
        footerView.setPadding(0, Global.scale(7), 0, Global.scale(7));
        footerView.addView(pgr);
        pgr.setVisibility(GONE);
        list=new RefreshableListView(getContext());
        // The footer is added before setAdapter, the order older ListView versions require for a
        // footer to appear.
        list.addFooterView(footerView);
        if(list.getAdapter()==null) list.setAdapter(adapter=new NotificationsAdapter());
        list.setDivider(null);
        list.setCacheColorHint(0xffffffff);
        list.setBackgroundColor(0xffffffff);
        list.setVerticalFadingEdgeEnabled(false);
        list.setOnRefreshListener(this);
        addView(list);

        // The wrapper takes image URLs from NotificationsImagesAdapter and watches this list; the
        // images adapter's imageLoaded puts the finished bitmaps into rows.
        imgWrapper=new ListImageLoaderWrapper(new NotificationsImagesAdapter(), list, this);
        imgWrapper.setAllowRepeat(true);

        progress = new ProgressBar(getContext());
        progress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
        lp=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity=Gravity.CENTER;
        progress.setLayoutParams(lp);
        // Visible only when both static vectors are empty, so a view recreated after data was
        // loaded shows the cached rows without a spinner.
        progress.setVisibility(getCount() == 0 ? VISIBLE : GONE);
        addView(progress);

        noNewsView = new TextView(getContext());
        noNewsView.setTextColor(0xff777777);
        noNewsView.setText(R.string.no_news);
        noNewsView.setTextSize(17);
        noNewsView.setGravity(Gravity.CENTER);
        lp=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity=Gravity.CENTER;
        noNewsView.setLayoutParams(lp);
        noNewsView.setVisibility(GONE);
        addView(noNewsView);

        // Avatar views carry the user id as an Integer tag, and a click opens that user's wall.
        profileClickListener=new OnClickListener(){
            public void onClick(View v){
                Object tag=v.getTag();
                if(tag!=null && tag instanceof Integer){
                    Intent intent=new Intent(getContext(), WallActivity.class);
                    intent.putExtra("wall_id", (int)(Integer)tag);
                    getContext().startActivity(intent);
                }
            }
        };
        // The post thumbnail, link and info views carry the row position as their tag. A click
        // opens that entry's parent post, or, when the parent has type 5, the post held in ppost.
        entryClickListener=new OnClickListener(){
            public void onClick(View v){
                Object tag=v.getTag();
                if(tag!=null && tag instanceof Integer){
                    NewsEntry e=notifications.get((Integer)tag).parent;
                    if(e.type==5){
                        e=notifications.get((Integer)tag).ppost;
                    }
                    if(e!=null){
                        Intent intent=new Intent(getContext(), PostViewActivity.class);
                        intent.putExtra("entry", e);
                        getContext().startActivity(intent);
                    }
                }
            }
        };

        // A long press on a comment row offers two options: index 0 toggles the like and index 1
        // opens the reply box. Rows with commentID 0 return false, so the press is not consumed.
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int pos, long l) {
                // List positions include header views, so the header count is subtracted before
                // indexing notifications; the footer falls outside the range and is rejected.
                final int ppos = pos - list.getHeaderViewsCount();
                if (ppos < 0 || ppos >= notifications.size()) return false;
                if (notifications.get(ppos).commentID == 0) return false;
                new AlertDialog.Builder(getContext())
                        .setItems(R.array.replies_options, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case 0:
                                        like(ppos);
                                        break;
                                    case 1:
                                        showReplyBox(ppos, null);
                                        break;
                                }
                            }
                        })
                        .show();
                return true;
            }
        });
        // Rows without a comment open the parent post; comment rows open the reply box instead.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                pos -= list.getHeaderViewsCount();
                if (pos < 0 || pos >= notifications.size()) return;
                if (notifications.get(pos).commentID == 0) {
                    Intent intent = new Intent(getContext(), PostViewActivity.class);
                    intent.putExtra("entry", notifications.get(pos).parent);
                    getContext().startActivity(intent);
                } else {
                    showReplyBox(pos, null);
                }
            }
        });
    }

    /**
     * Counts shown and preloaded entries together; init uses it to decide whether the first-load
     * spinner is needed.
     */
    public int getCount() {
        return notifications.size() + preloaded.size();
    }

    /**
     * Toggles the like on the row's target. For a comment notification (feedbackType 3) that is
     * the comment id with type 5; otherwise it is the parent post with its own type. Local state
     * flips only on success, and a failure leaves the row unchanged.
     */
    private void like(final int pos) {
        final NotificationEntry entry = notifications.get(pos);
        new WallLike(!entry.isLiked, entry.parent.ownerID, entry.feedbackType == 3 ? entry.commentID : entry.parent.postID,
                false, entry.feedbackType == 3 ? 5 : entry.parent.type)
                .setCallback(new WallLike.Callback() {
                    @Override
                    public void success(int numLikes, int numRetweets, int type) {
                        entry.numLikes = numLikes;
                        entry.isLiked = !entry.isLiked;
                        updateList();
                    }

                    @Override
                    public void fail(int ecode, String emsg) {

                    }
                }).exec(this);
    }

    /**
     * Opens a reply dialog addressed to the commenter if there is one, otherwise to the parent
     * post's author, using the first word of userName; with neither it does nothing. A null text
     * prefills the first name followed by ", ", while a non-null text restores an earlier draft.
     */
    private void showReplyBox(final int pos, String text) {
        final NotificationEntry entry = notifications.get(pos);
        String name, nameDat, photoURL;
        int uid;
        if (entry.commentUser != null){
            uid=entry.commentUser.uid;
            name=entry.commentUser.firstName;
            nameDat=entry.nameDat;
            photoURL=entry.commentUser.photo;
        } else if (entry.parent==null){
            return;
        } else{
            uid=entry.parent.userID;
            name=entry.parent.userName.split(" ")[0];
            nameDat=name;
            photoURL=entry.parent.userPhotoURL;
        }
        new ReplyDialog(getContext(), text==null ? name+", ":text, nameDat, photoURL).setListener(new ReplyDialog.Listener(){
            public void send(String text){
                sendComment(pos, text);
            }
        }).show();
    }

    /**
     * Posts the reply under the post that owns the notification, also passing entry.commentID.
     * When the parent has type 5, the owner, post id and type come from ppost; otherwise they come
     * from parent.
     */
    private void sendComment(final int pos, String text){
        final NotificationEntry entry = notifications.get(pos);
        int ownerID, postID;
        if (entry.parent.type == 5){
            ownerID = entry.ppost.ownerID;
            postID = entry.ppost.postID;
        }else{
            ownerID = entry.parent.ownerID;
            postID = entry.parent.postID;
        }
        String name=null;
        int uid=0;
        if (entry.commentUser != null){
            uid = entry.commentUser.uid;
            name = entry.commentUser.firstName;
        }
        // The unedited text is kept so that a failed send can reopen the box with exactly what the
        // user typed.
        final String ftext = text;
        // When the reply starts with the commenter's first name, the first occurrence becomes
        // mention markup: with first name X and uid 12, "X, hi" turns into "[id12|X], hi".
        // replaceFirst reads the name as a regular expression, so a name that cannot be compiled
        // throws, and the catch leaves the text as typed.
        if(name!=null){
            try{
                if(text.startsWith(name)) {
                    text = text.replaceFirst(name, "[id" + uid + "|" + name + "]");
                }
            }catch(Exception x){}
        }
        final String finalText = text;
        new WallAddComment(ownerID, postID, text, entry.commentID, entry.parent.type==5 ? entry.ppost.type : entry.parent.type)
                .setCallback(new WallAddComment.Callback(){
                    // Stores the new comment id, the current time in seconds and the text as sent,
                    // markup included; the next bind then shows the commented marker.
                    public void success(int cid){
                        entry.replyID=cid;
                        entry.replyTime=(int)(System.currentTimeMillis()/1000);
                        entry.reply=finalText;
                        updateList();
                    }
                    public void fail(int ecode, String emsg){
                        Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
                        showReplyBox(pos, ftext);
                    }
                }).wrapProgress(getContext()).exec(NotificationsView.this);
    }

	/**
	 * Frees the list images 300 ms after pausing rather than at once, so a quick pause and resume
	 * keeps the bitmaps; onResume cancels the pending task.
	 */
	public void onPause(){
        postDelayed(releaseTask=new Runnable(){
            public void run(){
                Global.removeImages(list);
                imgWrapper.clear();
            }
        },300);
	}
	/**
	 * Cancels any pending release, then reactivates the loader and requests images for the visible
	 * rows.
	 */
	public void onResume(){
		removeCallbacks(releaseTask);
		imgWrapper.activate();
		imgWrapper.updateImages();
	}

    /**
     * Does nothing until at least one entry is shown; otherwise it asks the list to start its
     * refresh.
     */
    public void refresh(){
        if(notifications.size()==0) return;
        list.refresh();
    }

    /**
     * Fetches a page that starts at offset 0 on refresh, or after the shown entries otherwise; a
     * preload asks for 20 entries and a visible load for 40. Example: the first load gets up to
     * 40, shows 20 and buffers the rest. Reaching the end then shows all 40 and preloads 20 more
     * from offset 40.
     */
    public void loadData(final boolean refresh){
        new NotificationsGet(refresh ? 0 : notifications.size(), preloading ? 20 : 40)
                .setCallback(new NotificationsGet.Callback() {
                    @Override
                    public void success(Vector<NotificationEntry> entries, int count) {
                        // A refresh clears both vectors and stamps the update time only once the
                        // response arrives, so a failed refresh keeps the old rows.
                        if (refresh) {
                            notifications.clear();
                            preloaded.clear();
                            lastUpdateTime = (int) (System.currentTimeMillis() / 1000);
                        }
                        // preloading is read when the response arrives, not when the request was
                        // made. If onScrolledToLastItem cleared it in the meantime, the preloaded
                        // entries are shown directly.
                        if (preloading)
                            preloaded.addAll(entries);
                        else {
                            if (entries.size() > 20) {
                                notifications.addAll(entries.subList(0, 20));
                                preloaded.addAll(entries.subList(20, entries.size()));
                            } else
                                notifications.addAll(entries);
                        }
                        // A preload deferred during the previous one starts here, before
                        // dataLoading is cleared below.
                        preloading = false;
                        if (preloadOnReady) {
                            preloading = true;
                            preloadOnReady = false;
                            loadData(false);
                        }
                        updateList();
                        if (refresh)
                            list.refreshDone();
                        // count is the total passed to the callback. It is compared only with the
                        // shown entries, so buffered entries still count as more to load.
                        moreAvailable = notifications.size() < count;
                        progress.setVisibility(GONE);
                        footerView.getChildAt(0).setVisibility(moreAvailable ? VISIBLE : GONE);
                        dataLoading = false;
                        // The empty label follows the reported total rather than the vectors, so a
                        // refresh that returns zero shows it.
                        noNewsView.setVisibility(count == 0 ? VISIBLE : GONE);
                    }

                    @Override
                    public void fail(int ecode, String emsg) {
                        // On failure no entries change; only the loading flag and the refresh
                        // indicator are reset.
                        dataLoading = false;
                        if (refresh)
                            list.refreshDone();
                        Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
                    }
                }).exec(this);
    }

    /**
     * Posts the adapter notification to the view's message queue, so it runs after the current
     * callback on the thread that owns the view.
     */
    public void updateList(){
        post(new Runnable(){
            public void run(){
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Returns early while a visible load is pending or when nothing more exists. There are three
     * cases. If a preload is in flight, its results are marked to be shown on arrival and another
     * preload is queued. If a buffer exists, it is appended at once and a 20-entry preload starts.
     * If nothing is buffered, a normal 40-entry load starts.
     */
    public void onScrolledToLastItem(){
        if((dataLoading && !preloading) || !moreAvailable) return;
        if (preloading) {
            preloading = false;
            preloadOnReady = true;
            dataLoading = true;
        } else if (preloaded.size() > 0) {
            // Appending before loadData makes its offset, notifications.size(), include the
            // buffered entries.
            notifications.addAll(preloaded);
            updateList();
            preloaded.clear();
            preloading = true;
            loadData(false);
        } else {
            dataLoading = true;
            loadData(false);
        }
    }
    public void onScrollStarted(){
    }
    public void onScrollStopped(){
    }
    /**
     * Pull-to-refresh reloads from offset 0 through loadData(true).
     */
    public void onRefresh(){
        loadData(true);
    }
    /**
     * Gives the updated label followed by the relative time of the last refresh, or the
     * not-updated label while lastUpdateTime is 0.
     */
    public String getLastUpdatedTime(){
        return lastUpdateTime>0 ? getResources().getString(R.string.updated)+" "+Global.langDateRelativeNoDiff(lastUpdateTime, getResources()) : getResources().getString(R.string.not_updated);
    }

	/**
	 * Created in init; getView asks it through isAlreadyLoaded and get for bitmaps that are
	 * already loaded.
	 */
	private ListImageLoaderWrapper imgWrapper;

    /**
     * Fades the empty label and the spinner out once diff exceeds 10 scaled pixels, and back in
     * when it falls to that or below. noNewsView's tag records the state, null while shown and
     * Integer 0 after fading out, so each fade runs once per crossing. setFillAfter keeps the
     * faded alpha after the animation ends.
     */
    public void onScrolled(float diff){
        if(diff>Global.scale(10)){
            if(noNewsView.getTag()==null){
                AlphaAnimation anim=new AlphaAnimation(1, 0);
                anim.setFillAfter(true);
                anim.setDuration(200);
                if (noNewsView.getVisibility()==VISIBLE)
                    noNewsView.startAnimation(anim);
                if (progress.getVisibility()==VISIBLE)
                    progress.startAnimation(anim);
                noNewsView.setTag(0);
            }
        }else if(Integer.valueOf(0).equals(noNewsView.getTag())){
            AlphaAnimation anim=new AlphaAnimation(0, 1);
            anim.setFillAfter(true);
            anim.setDuration(200);
            if (noNewsView.getVisibility()==VISIBLE)
                noNewsView.startAnimation(anim);
            if (progress.getVisibility()==VISIBLE)
                progress.startAnimation(anim);
            noNewsView.setTag(null);
        }
    }

	/**
	 * Builds rows from notifications only; preloaded entries stay hidden until they are moved
	 * over.
	 */
	private class NotificationsAdapter extends BaseAdapter{
		public int getCount(){
			return notifications.size();
		}

		public Object getItem(int position){
			return null;
		}

		public long getItemId(int position){
			return position;
		}
		
		@Override
		public int getViewTypeCount() {
			return 10;
		}
		
		/**
		 * Grouped-user rows (feedbackType 1 or 4) get type 1 and feedbackType 2 gets type 2, so a
		 * recycled view of one layout is not handed to the other; every other feedbackType shares
		 * type 0.
		 */
		public int getItemViewType(int pos) {
			int feedbackT = notifications.get(pos).feedbackType;
			if(feedbackT==1 || feedbackT==4) return 1;
			if(feedbackT==2) return 2;
			return 0;
		}
		
		/**
		 * Grouped-user rows are disabled as list items, so item clicks and long presses skip them;
		 * their thumbnail, link and info views still respond through entryClickListener.
		 */
		public boolean isEnabled(int pos) {
			return notifications.get(pos).feedbackType!=1 && notifications.get(pos).feedbackType!=4;
		}

		/**
		 * Binds one row by case: comment notifications use the comment layout, grouped-user
		 * notifications the users layout, actions 4 and 5 a full NewsItemView of the parent post,
		 * and anything else a text placeholder. A shared pass then fills the target snippet,
		 * thumbnail, meta line, position tags and reply marker. Any exception is logged, and the
		 * partly bound view is returned.
		 */
		public View getView(int position, View convertView, ViewGroup parent){
			View v=convertView;
			try{
			int i;
			NotificationEntry e=notifications.get(position);
			String meta=null;
			if(e.feedbackType==3){
				// Listeners are attached only when the layout is inflated; a recycled view keeps
				// them, and only data and tags are rebound.
				if(v==null){
					v=inflate(getContext(), R.layout.notifications_item_comment, null);
                    Global.setFontOnAll(v);
					v.setBackgroundDrawable(new HighlightDrawable());
					
					v.findViewById(R.id.nc_user_photo).setOnClickListener(profileClickListener);
					
					v.findViewById(R.id.nc_post_photo).setOnClickListener(entryClickListener);
					v.findViewById(R.id.nc_link).setOnClickListener(entryClickListener);
					v.findViewById(R.id.nc_info).setOnClickListener(entryClickListener);
				}
				
				((TextView)v.findViewById(R.id.nc_user_name)).setText(e.commentUser.fullName);
				((TextView)v.findViewById(R.id.nc_comment_text)).setText(e.displayableText);

				// Uses the loader's bitmap if it already has one, otherwise a placeholder that
				// imageLoaded replaces later.
				if(imgWrapper.isAlreadyLoaded(e.commentUser.photo)){
					((ImageView)v.findViewById(R.id.nc_user_photo)).setImageBitmap(imgWrapper.get(e.commentUser.photo));
				}else{
					((ImageView)v.findViewById(R.id.nc_user_photo)).setImageResource(R.drawable.photo_loading);
				}
				
				// This uid tag is what profileClickListener reads.
				v.findViewById(R.id.nc_user_photo).setTag(e.commentUser.uid);
			}else if(e.feedbackType==1 || e.feedbackType==4){
				if(v==null){
					v=inflate(getContext(), R.layout.notifications_item_users, null);
                    Global.setFontOnAll(v);
					v.setBackgroundDrawable(new HighlightDrawable());
					
					v.findViewById(R.id.nc_post_photo).setOnClickListener(entryClickListener);
					v.findViewById(R.id.nc_link).setOnClickListener(entryClickListener);
					v.findViewById(R.id.nc_info).setOnClickListener(entryClickListener);
				}
				// Meta starts with the relative time, and the action phrase is appended below.
				meta=Global.langDateRelative(e.time, getResources())+" ";
				int n=e.users.size();
				
				// The header names the first user. Two users are joined by a conjunction string,
				// and more users get a plural phrase for the rest; for example, 4 users give the
				// first name plus the plural form for 3.
				String u=e.users.get(0).fullName;
				if(n==2){
					u+=" "+getResources().getString(R.string.ntf_two_users_c)+" "+e.users.get(1).fullName;
				}else if(n>2){
					u+=" "+Global.langPlural(R.array.ntf_x_more_users, n-1, getResources());
				}
                // Maps e.action 1, 2, 3 and 6 to action slots 0 to 3 and sets the matching icon;
                // any other action keeps slot 0 and whatever icon the view already shows.
                int action = 0;
				switch(e.action){
					case 1:
						action=0;
						((ImageView)v.findViewById(R.id.nc_action_icon)).setImageResource(R.drawable.ic_like);
						break;
					case 2:
						action=1;
						((ImageView)v.findViewById(R.id.nc_action_icon)).setImageResource(R.drawable.ic_replies_retweet);
						break;
					case 3:
						action=2;
						((ImageView)v.findViewById(R.id.nc_action_icon)).setImageResource(R.drawable.ic_replies_follow);
						break;
					case 6:
						action=3;
						((ImageView)v.findViewById(R.id.nc_action_icon)).setImageResource(R.drawable.ic_replies_plus);
						break;
				}
                // Maps parentType 1 to 4 onto target slots 0 to 3; any other value uses slot 0.
                int type = 0;
                switch(e.parentType){
                    case 1:
                        type=0;
                        break;
                    case 2:
                        type=1;
                        break;
                    case 3:
                        type=2;
                        break;
                    case 4:
                        type=3;
                        break;
                }
                // Slot 0 for one user not flagged female, 1 for one female user, 2 for several
                // users.
                int user = 0;
                if(n==1){
                    if(e.users.get(0).female) user=1;
                }else
                    user=2;
                meta += langInfo[action][user][type];
				
				// Collects the avatar views already in this row, so they are reused in order
				// before the shared pool is used or a new view is made.
				Vector<RoundedImageView> tempViews=new Vector<RoundedImageView>();

				for(i=0;i<((ViewGroup)v.findViewById(R.id.nc_user_images)).getChildCount();i++){
					RoundedImageView iv=(RoundedImageView) ((ViewGroup)v.findViewById(R.id.nc_user_images)).getChildAt(i);
					tempViews.add(iv);
				}
				// At most five avatars are bound, matching the cap in getImageCountForItem. A new
				// avatar is 35 by 35 scaled pixels with a 5-pixel right margin.
				i=0;
				for(UserProfile profile:e.users){
					RoundedImageView iv;
					if(tempViews.size()>0){
						iv=tempViews.remove(0);
					}else{
						if(gReusableViews.size()>0){
							iv=gReusableViews.remove(0);
							((ViewGroup)v.findViewById(R.id.nc_user_images)).addView(iv);
						}else{
							iv=new RoundedImageView(getContext());
							iv.setOnClickListener(profileClickListener);
							LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(Global.scale(35), Global.scale(35));
							lp.rightMargin=Global.scale(5);
							iv.setLayoutParams(lp);
							((ViewGroup)v.findViewById(R.id.nc_user_images)).addView(iv);
							iv.setCornerRadius(Global.scale(2));
						}
					}
					if(imgWrapper.isAlreadyLoaded(profile.photo)){
						iv.setImageBitmap(imgWrapper.get(profile.photo));
					}else{
						iv.setImageResource(R.drawable.photo_loading);
					}
					iv.setTag(profile.uid);
					if(++i>=5)
						break;
				}

				// Avatars left over from a larger group this view showed before are detached and
				// pooled for other rows.
				if(tempViews.size()>0){
					for(RoundedImageView iv:tempViews){
						((ViewGroup)iv.getParent()).removeView(iv);
						gReusableViews.add(iv);
					}
				}
				((TextView)v.findViewById(R.id.nc_user_name)).setText(u);
			}else if(e.action==4 || e.action==5){
				// The convert view is cast to NewsItemView, and reset clears its previous content
				// before setData binds the parent post.
				NewsItemView v2=null;
				if(v!=null)
					v2=(NewsItemView)v;
				if(v2==null) v2=(NewsItemView)NewsItemView.inflate(getContext(), R.layout.news_item, null);
				
				v2.reset();
				v2.setData(e.parent);
				v2.setPadding(0, 0, 0, 0);
				v=v2;
                Global.setFontOnAll(v);
                v.setBackgroundDrawable(new HighlightDrawable());
			}else{
			    if(v==null){
			        v=new TextView(getContext());
				((TextView)v).setText("UNKNOWN!!");
			    }
			}
			
			// For rows that point to a target, meta gets a target phrase only if the users branch
			// has not already built it (m is true). t becomes the snippet in nc_link: a video's
			// title for videos, the text for posts, comments and topics, and nothing for photos.
			if(e.parentType>0){
                boolean m=meta==null;
                if(m) meta=Global.langDateRelative(e.time, getResources());
				String t="";
				switch(e.parentType){
					case 1:
						if(m)
						meta+=" "+getResources().getString(R.string.ntf_to_post);
						// Each profile-link anchor in the post text is replaced by group 2, its
						// visible link text.
						t=e.parent.text.replaceAll("<a href='vkontakte://profile/(\\d+)'>([^<]+)</a>", "$2");
						break;
					case 2:
						if(m)
						meta+=" "+getResources().getString(R.string.ntf_to_photo);
						break;
					case 3:
						if(m)
						meta+=" "+getResources().getString(R.string.ntf_to_video);
						t=((VideoAttachment)e.parent.attachments.get(0)).title;
						break;
					case 4:
						if(m)
						meta+=" "+getResources().getString(R.string.ntf_to_comment);
						t=e.parent.text;
						break;
                    case 5:
                        if(m)
                            meta+=" "+getResources().getString(R.string.ntf_to_topic);
                        t=e.parent.text;
                        break;
				}
				if(t.length()>0){
					((TextView)v.findViewById(R.id.nc_link)).setVisibility(View.VISIBLE);
					((TextView)v.findViewById(R.id.nc_link)).setText(t);
				}else
					((TextView)v.findViewById(R.id.nc_link)).setVisibility(View.GONE);
				
				// The thumbnail comes from whichever photo or video attachment appears first;
				// NotificationsImagesAdapter repeats the same rule, so the image indices agree.
				String photoURL=null;
				for(Attachment a:e.parent.attachments){
					if(a instanceof PhotoAttachment){
						photoURL=((PhotoAttachment)a).srcThumb;
						break;
					}
					if(a instanceof VideoAttachment){
						photoURL=((VideoAttachment)a).image;
						break;
					}
				}
				if(photoURL==null)
					v.findViewById(R.id.nc_post_photo).setVisibility(View.GONE);
				else{
					v.findViewById(R.id.nc_post_photo).setVisibility(View.VISIBLE);
					if(imgWrapper.isAlreadyLoaded(photoURL)){
						((ImageView)v.findViewById(R.id.nc_post_photo)).setImageBitmap(imgWrapper.get(photoURL));
					}else{
						((ImageView)v.findViewById(R.id.nc_post_photo)).setImageResource(R.drawable.photo_loading_black);
					}
				}
				
				// Position tags let entryClickListener find the entry; a row whose layout lacks
				// nc_post_photo skips the tagging.
				if(v.findViewById(R.id.nc_post_photo)!=null){
					v.findViewById(R.id.nc_post_photo).setTag(position);
					v.findViewById(R.id.nc_info).setTag(position);
					v.findViewById(R.id.nc_link).setTag(position);
				}
			}else{
				// Without a target, the link and thumbnail are hidden and their tags cleared, so a
				// recycled view cannot open a stale post.
				if(v.findViewById(R.id.nc_link)!=null)
					((TextView)v.findViewById(R.id.nc_link)).setVisibility(View.GONE);
				if(v.findViewById(R.id.nc_post_photo)!=null)
					v.findViewById(R.id.nc_post_photo).setVisibility(View.GONE);
				
				if(v.findViewById(R.id.nc_post_photo)!=null){
					v.findViewById(R.id.nc_post_photo).setTag(null);
					v.findViewById(R.id.nc_info).setTag(null);
					v.findViewById(R.id.nc_link).setTag(null);
				}
			}
			if(v.findViewById(R.id.nc_info)!=null)
				((TextView)v.findViewById(R.id.nc_info)).setText(meta);
			
			// The row tag is the position that imageLoaded searches for with findViewWithTag.
			v.setTag(position);
			// The marker is hidden first because a recycled row may still show it for an earlier
			// entry.
			if(v.findViewById(ID_REPLY_OVERLAY_ICON)!=null)
				v.findViewById(ID_REPLY_OVERLAY_ICON).setVisibility(View.GONE);
			// A reply outranks a like: replyID > 0 picks the commented icon, otherwise the liked
			// one. The icon is created once per row, with RelativeLayout rules that pin it to the
			// right edge across the full height.
			if(e.replyID>0 || e.isLiked){
				ImageView replyIcon;
				if(v.findViewById(ID_REPLY_OVERLAY_ICON)==null){
					replyIcon=new ImageView(getContext());
					replyIcon.setScaleType(ImageView.ScaleType.FIT_END);
					RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
					lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					replyIcon.setLayoutParams(lp);
					replyIcon.setId(ID_REPLY_OVERLAY_ICON);
					((ViewGroup)v).addView(replyIcon);
				}else{
					replyIcon=(ImageView) v.findViewById(ID_REPLY_OVERLAY_ICON);
				}
				replyIcon.setImageResource(e.replyID>0 ? R.drawable.ic_replies_commented_down : R.drawable.ic_replies_liked_down);
				replyIcon.setVisibility(View.VISIBLE);
			}
			((HighlightDrawable)v.getBackground()).setFirst(position==0);
			}catch(Exception x){
                Log.w("vk", x);
            }
			return v;
		}
	}
	
	/**
	 * Tells the image loader how many images each row needs and where they are. For comment rows,
	 * index 0 is the commenter and 1 the thumbnail. For grouped rows, 0 to min(users,5)-1 are
	 * avatars and the next index is the thumbnail. For feedbackType 2, 0 is the author and each
	 * photo or video attachment follows in order.
	 */
	private class NotificationsImagesAdapter extends ListImageLoaderAdapter{
		
		public int getItemCount(){
			return notifications.size();
		}
		
		/**
		 * Example: a grouped row with 7 users and a photo attachment needs min(7,5)+1 = 6 images.
		 * A feedbackType 2 row counts the author plus every photo and video attachment, and other
		 * types need none.
		 */
		public int getImageCountForItem(int item){
			NotificationEntry e=notifications.get(item);
			if(e.feedbackType==2){
				int n=1;
				for(Attachment a:e.parent.attachments){
					if(a instanceof PhotoAttachment || a instanceof VideoAttachment)
						n++;
				}
				return n;
			}
			String photoURL=null;
			if(e.parent != null){
				for(Attachment a:e.parent.attachments){
					if(a instanceof PhotoAttachment){
						photoURL=((PhotoAttachment)a).srcThumb;
						break;
					}
					if(a instanceof VideoAttachment){
						photoURL=((VideoAttachment)a).image;
						break;
					}
				}
			}
			if(e.feedbackType==3)
				return 1+(photoURL==null ? 0 : 1);
			if(e.feedbackType==1 || e.feedbackType==4){
				return Math.min(e.users.size(), 5)+(photoURL==null ? 0 : 1);
			}
			return 0;
		}
		
		/**
		 * Resolves an index by the same scheme as getImageCountForItem; for grouped rows, an index
		 * below the avatar count returns that user's photo.
		 */
		public String getImageURL(int item, int image){
			NotificationEntry e=notifications.get(item);
			if(e.feedbackType==3){
				if(image==0) return e.commentUser.photo;
				if(image==1){
					if(e.parent != null){
						for(Attachment a:e.parent.attachments){
							if(a instanceof PhotoAttachment){
								return ((PhotoAttachment)a).srcThumb;
							}
							if(a instanceof VideoAttachment){
								return ((VideoAttachment)a).image;
							}
						}
					}
				}
			}
			
			if(e.feedbackType==1 || e.feedbackType==4){
				if(image==Math.min(e.users.size(), 5)){
					if(e.parent != null){
						for(Attachment a:e.parent.attachments){
							if(a instanceof PhotoAttachment){
								return ((PhotoAttachment)a).srcThumb;
							}
							if(a instanceof VideoAttachment){
								return ((VideoAttachment)a).image;
							}
						}
					}
				}else
					return e.users.get(image).photo;
			}
            // i counts only photo and video attachments, so image 2 is the second such attachment
            // even when other kinds come between them.
            if(e.feedbackType==2) {
                if (image == 0) return e.parent.userPhotoURL;
                int i = 0;
                for (Attachment a : e.parent.attachments) {
                    if (a instanceof PhotoAttachment) {
                        i++;
                        if (i == image) return ((PhotoAttachment) a).srcThumb;
                    }
                    if (a instanceof VideoAttachment) {
                        i++;
                        if (i == image) return ((VideoAttachment) a).image;
                    }
                }
            }
			return null;
		}
		
		/**
		 * Drops bitmaps for rows outside the visible range, allowing for header offsets. Otherwise
		 * it finds the row by its position tag on the view's message queue and sets the bitmap on
		 * the matching child.
		 */
		public void imageLoaded(final int item, final int image, final Bitmap bitmap){
			if(item+list.getHeaderViewsCount()<list.getFirstVisiblePosition() || item+list.getHeaderViewsCount()>list.getLastVisiblePosition())
				return;
			post(new Runnable(){
				public void run(){
					View v=list.findViewWithTag(item);
					// Checked inside the runnable because a refresh may have shrunk notifications
					// after the bitmap was queued.
					if(item>=notifications.size()) return;
					NotificationEntry e=notifications.get(item);
					if(e.feedbackType==3 && v!=null){
						if(image==0){
							View iv=v.findViewById(R.id.nc_user_photo);
							if(iv!=null)
								((ImageView)iv).setImageBitmap(bitmap);
						}
						if(image==1){
							View iv=v.findViewById(R.id.nc_post_photo);
							if(iv!=null)
								((ImageView)iv).setImageBitmap(bitmap);
						}
					}
					
					if((e.feedbackType==1 || e.feedbackType==4) && v!=null){
						View iv=v.findViewById(R.id.nc_user_images);
						if(iv!=null){
							ViewGroup ll=(ViewGroup)iv;
							// Indices below the avatar count go to that avatar, and the index just
							// past them is the post thumbnail.
							if(ll.getChildCount()>image){
									((ImageView)ll.getChildAt(image)).setImageBitmap(bitmap);
								}else{
									iv=v.findViewById(R.id.nc_post_photo);
									if(iv!=null)
										((ImageView)iv).setImageBitmap(bitmap);
								}
						}
					}
                    if(e.feedbackType==2){
                        try {
                            if (image == 0) {
                                ((ImageView) v.findViewById(R.id.user_photo)).setImageBitmap(bitmap);
                            } else {
                                // i counts photo and video attachments to match the image index,
                                // while j counts every attachment and picks the child of
                                // post_attach_container, so that container is expected to hold one
                                // child per attachment. Tag 1 marks the child as filled, and any
                                // error is ignored.
                                int i = 0, j = 0;
                                for (Attachment a : e.parent.attachments) {
                                    if (a instanceof PhotoAttachment) {
                                        i++;
                                        if (i == image) {
                                            ((ViewGroup) v.findViewById(R.id.post_attach_container)).getChildAt(j).setTag(1);
                                            ((ImageView) ((ViewGroup) v.findViewById(R.id.post_attach_container)).getChildAt(j)).setImageBitmap(bitmap);
                                            return;
                                        }
                                    }
                                    if (a instanceof VideoAttachment) {
                                        i++;
                                        if (i == image) {
                                            ((ViewGroup) v.findViewById(R.id.post_attach_container)).getChildAt(j).setTag(1);
                                            ((VideoAttachView) ((ViewGroup) v.findViewById(R.id.post_attach_container)).getChildAt(j)).setImageBitmap(bitmap);
                                            return;
                                        }
                                    }
                                    j++;
                                }
                            }
                        } catch (Exception x) {}
                    }
                }
			});
		}
	}
	
}
