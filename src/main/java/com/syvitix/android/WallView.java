/*
 * Shows a single wall, either a user's or a community's, as a NewsView. The wall has two list
 * headers, a scrollable info overlay and a paged list of posts. addHeaderViews builds the headers
 * and init builds the overlay. loadInitial then fills them, from saved preferences for the
 * signed-in user or through GetWallInfo for anyone else. Either way the data passes through
 * fillData, which stores shared state such as name, counters, canPost, isAdmin and the group
 * flags, builds the overlay rows, and finally calls loadData(true) to page posts in through
 * WallGet or the local wall cache. The join, leave, add and delete actions reuse that stored state
 * and update the header buttons and caches when they succeed.
 */
package com.syvitix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.FriendsDelete;
import com.syvitix.android.api.GetWallInfo;
import com.syvitix.android.api.Group;
import com.syvitix.android.api.GroupsJoin;
import com.syvitix.android.api.GroupsLeave;
import com.syvitix.android.api.PhotosGet;
import com.syvitix.android.api.WallGet;
import com.syvitix.android.cache.FriendsCache;
import com.syvitix.android.cache.GroupsCache;
import com.syvitix.android.cache.UserWallCache;

import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Builds on NewsView's list, footer, news vector, preloadedNews, dataLoading and preloading
 * fields, which loadData reads and updates to page posts in batches.
 */
public class WallView extends NewsView {

    /**
     * Callback fired once per loadInitial with the header data. ptype is -1 for users; for
     * communities it is 0, 1 for an "event" and 2 for a "page", taken from the "type" info field.
     */
    public interface OnDataLoadedListener{
        void onDataLoaded(String[] name, String photo, String subtext1, boolean online, boolean canPost, boolean isAdmin, int[] counters, int ptype);
    }

    /**
     * Sign selects the kind of wall: a positive value is a user and a negative value is a
     * community whose id is -wallID. Both 0 and Global.uid are treated as the signed-in user's own
     * wall in most checks.
     */
    private int wallID=0;
    /**
     * Only read in loadInitial, so it must be set before that call to receive the data.
     */
    private OnDataLoadedListener listener=null;
    private ScrollView infoView;
    private LinearLayout infoLayout, removeFriendPanel;
    /**
     * Thumbnail views added by displayPhotos; onResume resets and reloads each of them.
     */
    private Vector<ImageView> photoViews=new Vector<ImageView>();
    /**
     * Backs the thumbnail strip: the position of a thumbnail among the strip's children is its
     * index into this array.
     */
    private Photo[] photos=new Photo[0];
    private Animation btnShowAnim, btnHideAnim;
    /**
     * While true, loadData returns at once, so no posts are fetched while the info overlay is
     * open.
     */
    private boolean showProfile=false;
    /**
     * Indexed by the GetWallInfo.COUNTER_* constants that also serve as the counter rows' tags;
     * counters[0] is passed to the photo viewer when a thumbnail is tapped.
     */
    private int[] counters;
    /**
     * groupClosed is true unless the "is_closed" info field is exactly "0"; canPost controls
     * whether the post buttons reappear after each wall load.
     */
    private boolean canPost, groupClosed;
    /**
     * groupMember is true when "is_member" is present at all; groupRequest marks a pending join
     * request and makes the join button call doLeaveGroup to cancel it.
     */
    private boolean groupMember, groupRequest;
    /**
     * 0 for a group, 1 for an event, 2 for a page; copied into the Group that doJoinGroup adds to
     * GroupsCache.
     */
    private int groupType;
    /**
     * headerView and headerInfoView are two inflations of the same layout, one in the list and one
     * in the overlay, and every header field is written to both. statusInfoView is the status row
     * that setStatus updates.
     */
    private View headerView, headerInfoView, headerView2, statusInfoView;
    private Button removeFriendBtn;
    private Button uploadPhotoBtn;
    /**
     * Posted by showUploadBtn after the fade-out starts, so the button only becomes GONE once the
     * hide animation has run for its length.
     */
    private Runnable hideUploadBtnRunnable=new Runnable(){
        public void run(){
            uploadPhotoBtn.setVisibility(View.GONE);
        }
    };
    /**
     * Created once in init and attached to the rows fillData builds; each row's tag tells the
     * listener what to do.
     */
    private View.OnClickListener counterClickListener, infoClickListener;
    private String userName, userPhoto, userStatus;
    private HashMap<String,String> info;
    private boolean isFemale=false;
    /**
     * true lists every post; false makes WallGet return only the owner's posts. On the user's own
     * wall the choice persists under "wall_show_all_posts".
     */
    private boolean showAllPosts=true;
    /**
     * Name forms from GetWallInfo or preferences. Index 0 is the displayed name; indexes 1 and 2
     * are used for labels only when the array has more than one element, and a community-wide
     * string is used otherwise.
     */
    private String[] name;

    /**
     * wallID is assigned before init runs because init branches on it to decide whether to create
     * the upload button.
     */
    public WallView(Context context, int uid){
        super(context, true);
        wallID=uid;
        init();
        // The empty-list text is set after init, which has prepared the list views.
        noNewsView.setText(R.string.wall_empty);
    }

    @Override
    protected void addHeaderViews(){
        headerView=View.inflate(getContext(), R.layout.profile_header, null);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height from content.
        headerView.setLayoutParams(new AbsListView.LayoutParams(-1, -2));

        headerInfoView=View.inflate(getContext(), R.layout.profile_header, null);
        headerInfoView.setLayoutParams(new AbsListView.LayoutParams(-1, -2));

        headerView2=View.inflate(getContext(), R.layout.profile_header2, null);
        headerView2.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
        ((ProgressBar)headerView2.findViewById(R.id.wall_switch_progress)).setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
        // Passing false as isSelectable keeps the headers from being clicked or highlighted as
        // list items.
        list.addHeaderView(headerView, null, false);
        list.addHeaderView(headerView2, null, false);

        // Inflated here but given its text, margins and click handler only in fillData, once the
        // wall type is known.
        removeFriendBtn=(Button) inflate(getContext(), R.layout.profile_button, null);

        // The header toggle button opens or closes the info overlay through the hosting activity,
        // so it assumes the context is a WallActivity.
        OnClickListener listener=new OnClickListener(){
            public void onClick(View v){
                ((WallActivity)getContext()).toggleInfo();
            }
        };
        headerView.findViewById(R.id.profile_header_btn).setOnClickListener(listener);
        headerInfoView.findViewById(R.id.profile_header_btn).setOnClickListener(listener);
        // Only the overlay copy wires the add-friend button; addFriendDlg decides between adding,
        // deleting, joining and leaving.
        headerInfoView.findViewById(R.id.profile_add_friend).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				 addFriendDlg();
				
			}
		});

        // Tapping the avatar of another user opens that user's profile album; on the signed-in
        // user's own wall it opens the profile photo box instead.
        OnClickListener listener1=new OnClickListener(){
            public void onClick(View v){
                if(wallID!=0 && wallID!=Global.uid)
                    openProfilePhotos();
                else if(getContext() instanceof WallActivity)
                    ((WallActivity)getContext()).showProfilePhotoBox();
            }
        };
        
        // The list header never shows add-friend; only the overlay copy can, depending on the
        // checks in fillData.
        headerView.findViewById(R.id.profile_add_friend).setVisibility(View.GONE);
        
        

        // Headers are added before setAdapter because older ListView versions reject addHeaderView
        // once an adapter is set.
        list.setAdapter(new WallAdapter());
        imgLoader.setAdapter(new WallPhotosAdapter());

        // The tap handler is attached only to user walls; communities get no avatar tap action.
        if(wallID>0){
            headerView.findViewById(R.id.profile_head_aborder).setOnClickListener(listener1);
            headerInfoView.findViewById(R.id.profile_head_aborder).setOnClickListener(listener1);
        }
        // On the user's own wall a long press opens the profile album, while a plain tap opens the
        // photo box.
        if(wallID==0 || wallID==Global.uid){
            OnLongClickListener llistener=new OnLongClickListener(){
                public boolean onLongClick(View v){
                    openProfilePhotos();
                    return true;
                }
            };
            headerView.findViewById(R.id.profile_head_aborder).setOnLongClickListener(llistener);
            headerInfoView.findViewById(R.id.profile_head_aborder).setOnLongClickListener(llistener);
        }
        // Toggles between all posts and owner posts. The toggle is ignored during a load. It shows
        // the spinner and hides both plus buttons until the WallGet callback restores them, then
        // reloads the list from the start.
        headerView2.findViewById(R.id.profile_wall_add_post).setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if(dataLoading)
                    return;
                ((ProgressBar)headerView2.findViewById(R.id.wall_switch_progress)).setVisibility(View.VISIBLE);
                headerView2.findViewById(R.id.profile_wall_plus).setVisibility(View.GONE);
                headerView2.findViewById(R.id.profile_wall_plus2).setVisibility(View.GONE);
                showAllPosts = !showAllPosts;
                if (wallID == 0 || wallID == Global.uid) {
                    // Stored only for the own wall; other walls always start from the default
                    // value set at the end of this method.
                    LegacyDeviceCompat.preferences(VKApplication.context, null, Context.MODE_PRIVATE).edit().putBoolean("wall_show_all_posts", showAllPosts).commit();
                }
                // The dimming is updated before the reload so the new selection shows at once.
                setAllPostsSelected(showAllPosts);
                loadData(true);
            }
        });
        // On the own wall the composer opens without a uid, so it posts to the signed-in user;
        // other walls pass wallID, and admins also pass the community title and photo.
        if(wallID==Global.uid){
            headerView2.findViewById(R.id.profile_wall_plus).setOnClickListener(new OnClickListener(){
                public void onClick(View v){
                    Global.setViewSel(v);
                    getContext().startActivity(new Intent(getContext(), NewPostActivity.class));
                }
            });
        }else{
            headerView2.findViewById(R.id.profile_wall_plus).setOnClickListener(new OnClickListener(){
                public void onClick(View v){
                    Global.setViewSel(v);
                    Intent intent=new Intent(getContext(), NewPostActivity.class);
                    intent.putExtra("uid", wallID);
                    if(isAdmin){
                        intent.putExtra("is_group_admin", true);
                        intent.putExtra("group_title", userName);
                        intent.putExtra("group_photo", userPhoto);
                    }
                    getContext().startActivity(intent);
                }
            });
        }
        
        // Restores the saved filter for the own wall only. On other walls showAllPosts keeps its
        // field default of true.
        if((wallID==0 || wallID==Global.uid))
            showAllPosts=LegacyDeviceCompat.preferences(VKApplication.context, null, Context.MODE_PRIVATE).getBoolean("wall_show_all_posts", true);
    }
    /**
     * For communities this returns the membership flag set in fillData. For users it scans
     * Global.friendHints linearly; for example, with hints {5, 9} and wallID 9 it returns true. If
     * the hints are null it returns false.
     */
    private boolean isFriend(){
    	boolean ret= false;
		if (wallID < 0)
			ret=groupMember;
		else
		{
			if (Global.friendHints != null)
				 for(int u:Global.friendHints)
		        {
		        	if (wallID==u)
		        	{
		        		ret=true;
		        		break;
		        	}
		        	
		        }
			
		}
		return ret;
    }
    /**
     * Fetches the photos of album -6 for this wall and opens the viewer positioned on the last
     * photo. For example, with three photos it opens at photo_index 2 using that photo's fullURL.
     * An empty result only shows a toast.
     */
    private void openProfilePhotos(){
        new PhotosGet(wallID, -6).setCallback(new PhotosGet.Callback(){
            public void success(Vector<Photo> photos){
                if(photos.size()==0){
                    Toast.makeText(getContext(), R.string.no_photos, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Copies the Vector into an array because the photo list is sent as an array
                // extra.
                Photo[] arr=new Photo[photos.size()];
                for(int i=0;i<photos.size();i++)
                    arr[i]=photos.elementAt(i);
                Intent intent=new Intent(getContext(), PhotoViewerActivity.class);
                intent.putExtra("photo", arr[arr.length-1].fullURL);
                intent.putExtra("photo_list", arr);
                intent.putExtra("photo_index", arr.length-1);
                // Uses name[0], so fillData must already have stored the name when this runs.
                intent.putExtra("username", name[0]);
                intent.putExtra("userphoto", userPhoto);
                getContext().startActivity(intent);
            }
            public void fail(int ecode, String emsg){
                Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
            }
        }).wrapProgress(getContext()).exec(this);
    }

    @Override
    protected void init(){
        super.init();
        // Empty-state padding of 42+63+1 = 106 scaled units.
        setEmptyPadding(Global.scale(42+63+1));
        // The upload-photo button exists only on the own wall. It sits at the top left, 9 scaled
        // units from the left and 91 from the top, and later code checks uploadPhotoBtn for null
        // before touching it.
        if(wallID==0 || wallID==Global.uid){
            uploadPhotoBtn=new Button(getContext());
            uploadPhotoBtn.setText(R.string.upload_profile_photo);
            uploadPhotoBtn.setTextColor(0xffffffff);
            uploadPhotoBtn.setShadowLayer(1, 0, 1, 0xff000000);

            FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(-2, Global.scale(42));
            lp.leftMargin=Global.scale(9);
            lp.topMargin=Global.scale(91);
            lp.gravity=Gravity.TOP | Gravity.LEFT;
            uploadPhotoBtn.setLayoutParams(lp);
            uploadPhotoBtn.setBackgroundResource(R.drawable.photo_tooltip);
            uploadPhotoBtn.setOnClickListener(new OnClickListener(){
                public void onClick(View v){
                    if(getContext() instanceof WallActivity)
                        ((WallActivity)getContext()).showProfilePhotoBox();
                }
            });
            addView(uploadPhotoBtn);

            // Slide-in lasts 300 ms and fade-out 150 ms; showUploadBtn reuses the fade duration as
            // the delay before hiding the button.
            btnShowAnim=AnimationUtils.loadAnimation(getContext(), R.anim.slide_bottom_in);
            btnShowAnim.setDuration(300);
            btnHideAnim=AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
            btnHideAnim.setDuration(150);
        }

        // Full-frame, light grey, scrollable overlay that starts hidden. It begins with
        // headerInfoView, and fillData appends counter rows, info rows and the remove panel after
        // it.
        infoView=new ScrollView(getContext());
        infoLayout=new LinearLayout(getContext());
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        // Needs headerInfoView to have been created by addHeaderViews before this line runs.
        infoLayout.addView(headerInfoView);
        infoView.addView(infoLayout);
        infoView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        infoView.setVisibility(View.GONE);
        infoView.setVerticalFadingEdgeEnabled(false);
        infoView.setBackgroundColor(0xfff2f2f2);
        addView(infoView);

        // The view's tag is the counter index set in fillData, and each case opens the matching
        // list screen. Titles use name[1] or name[2] when several name forms exist and the group_s
        // string otherwise.
        counterClickListener=new View.OnClickListener(){
            public void onClick(View v){
                int idx=(Integer)v.getTag();
                Global.setViewSel(v);
                Intent intent;
                switch(idx){
                    case GetWallInfo.COUNTER_PHOTOS:
                        intent=new Intent(getContext(), PhotoListActivity.class);
                        intent.putExtra("uid", wallID);
                        intent.putExtra("type", PhotoListView.TYPE_ALL);
                        intent.putExtra("title", getResources().getString(R.string.user_allphotos_title, name.length>1 ? name[2] : getResources().getString(R.string.group_s)));
                        intent.putExtra("username", name[0]);
                        intent.putExtra("userphoto", userPhoto);
                        getContext().startActivity(intent);
                        break;
                    case GetWallInfo.COUNTER_USER_PHOTOS:
                        intent=new Intent(getContext(), PhotoListActivity.class);
                        intent.putExtra("uid", wallID);
                        intent.putExtra("type", PhotoListView.TYPE_USER);
                        intent.putExtra("title", getResources().getString(R.string.user_photos_title, name.length>1 ? name[1] : getResources().getString(R.string.group_s)));
                        intent.putExtra("username", name[0]);
                        intent.putExtra("userphoto", userPhoto);
                        getContext().startActivity(intent);
                        break;
                    case GetWallInfo.COUNTER_ALBUMS:
                        intent=new Intent(getContext(), PhotoAlbumListActivity.class);
                        intent.putExtra("uid", wallID);
                        intent.putExtra("title", getResources().getString(R.string.users_albums_title, name.length>1 ? name[2] : getResources().getString(R.string.group_s)));
                        intent.putExtra("username", name[0]);
                        intent.putExtra("userphoto", userPhoto);
                        getContext().startActivity(intent);
                        break;
                    case GetWallInfo.COUNTER_AUDIOS:
                        intent=new Intent(getContext(), AudioListActivity.class);
                        intent.putExtra("oid", wallID);
                        intent.putExtra("username", name.length>1 ? name[2] : getResources().getString(R.string.group_s));
                        getContext().startActivity(intent);
                        break;
                    case GetWallInfo.COUNTER_VIDEOS:
                        intent=new Intent(getContext(), VideoListActivity.class);
                        intent.putExtra("uid", wallID);
                    	intent.putExtra("type", VideoListView.TYPE_USER);
                    	getContext().startActivity(intent);
                    	break;
                    case GetWallInfo.COUNTER_USER_VIDEOS:
                    	intent=new Intent(getContext(), VideoListActivity.class);
                        intent.putExtra("uid", wallID);
                    	intent.putExtra("type", VideoListView.TYPE_WITH_USER);
                    	getContext().startActivity(intent);
                    	break;
                    case GetWallInfo.COUNTER_FRIENDS:
                        intent=new Intent(getContext(), FriendsActivity.class);
                        intent.putExtra("uid", wallID);
                        getContext().startActivity(intent);
                        break;
                    case GetWallInfo.COUNTER_MUTUAL_FRIENDS:
                        intent=new Intent(getContext(), FriendsActivity.class);
                        intent.putExtra("uid", wallID);
                        intent.putExtra("mutual", true);
                        getContext().startActivity(intent);
                        break;
                    case GetWallInfo.COUNTER_GROUPS:
                        intent=new Intent(getContext(), GroupsActivity.class);
                        intent.putExtra("uid", wallID);
                        // Passes the first word of the full name, so "Ann Lee" becomes "Ann"; this
                        // case reads name[2] without a length check.
                        intent.putExtra("name0", name[0].split(" ", 2)[0]);
                        intent.putExtra("name1", name[2]);
                        getContext().startActivity(intent);
                        break;
                    case GetWallInfo.COUNTER_GROUP_TOPICS:
                        intent=new Intent(getContext(), BoardTopicsActivity.class);
                        // Community screens take the positive id: wallID -42 gives gid 42.
                        intent.putExtra("gid", -wallID);
                        if(isAdmin)
                            intent.putExtra("is_admin", 1);
                        getContext().startActivity(intent);
                        break;
                    case GetWallInfo.COUNTER_GROUP_MEMBERS:
                        intent=new Intent(getContext(), UserListActivity.class);
                        intent.putExtra("type", UserListActivity.TYPE_GROUP_MEMBERS);
                        intent.putExtra("gid", -wallID);
                        intent.putExtra("title", getResources().getString(R.string.group_members));
                        getContext().startActivity(intent);
                        break;
                    case GetWallInfo.COUNTER_DOCS:
                        intent=new Intent(getContext(), DocumentsActivity.class);
                        intent.putExtra("oid", wallID);
                        getContext().startActivity(intent);
                        break;
                }
            }
        };

        // Rows are tagged in fillData. "status" opens the status editor for a result with request
        // code 200. A "phone…" tag drops its 5-character prefix and opens the dialer, so
        // "phone+123" dials "tel:+123".
        infoClickListener=new View.OnClickListener(){
            public void onClick(View v){
                String t=(String)v.getTag();
                if("status".equals(t)){
                    Intent intent=new Intent(getContext(), StatusActivity.class);
                    intent.putExtra("status", userStatus);
                    intent.putExtra("can_edit", true);
                    ((Activity)getContext()).startActivityForResult(intent, 200);
                }
                // The null check covers rows with no tag; the status and phone cases are checked
                // separately, not in an if/else chain.
                if(t!=null && t.startsWith("phone")){
                    Intent intent=new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+t.substring(5)));
                    getContext().startActivity(intent);
                }
            }
        };
    }

    public void setOnDataLoadedListener(OnDataLoadedListener l){
        listener=l;
    }

    /**
     * Opens a source menu when the SDK level is below 5 or the device reports a camera. The chosen
     * position plus one goes out as "qp", so the first item sends 1. Without a camera the composer
     * opens straight away with qp 2.
     */
    public void onAddPhotoClick(){
        PackageManager pm=getContext().getPackageManager();
        // Build.VERSION.SDK is a string, so it is parsed before being compared.
        if(Integer.parseInt(Build.VERSION.SDK)<5 || Global.hasSysFeature(pm, "android.hardware.camera")){
            new AlertDialog.Builder(getContext())
                    .setItems(getResources().getStringArray(R.array.photo_menu), new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which){
                            Intent intent=new Intent(getContext(), NewPostActivity.class);
                            intent.putExtra("uid", wallID);
                            intent.putExtra("qp", which+1);
                            getContext().startActivity(intent);
                        }
                    })
                    .setTitle(R.string.add_photo_title)
                    .show();
        }else{
            Intent intent=new Intent(getContext(), NewPostActivity.class);
            intent.putExtra("uid", wallID);
            intent.putExtra("qp", 2);
            getContext().startActivity(intent);
        }
    }

    /**
     * The own wall is filled synchronously from saved preferences with no network call. Every
     * other wall is fetched with GetWallInfo, and the list stays invisible until the first wall
     * load succeeds.
     */
    public void loadInitial(){
        if(wallID==Global.uid){
            SharedPreferences prefs=LegacyDeviceCompat.preferences(getContext(), null, Context.MODE_PRIVATE);
            // Three name forms read from preferences; missing keys become empty strings.
            String[] name={
                    prefs.getString("username", ""),
                    prefs.getString("username1", ""),
                    prefs.getString("username2", "")
            };
            String photo=prefs.getString("userphoto", "");
            String subtext1=prefs.getString("useruniversity", "");
            String subtext2=prefs.getString("usercity", "");
            // "userphotos" holds ";"-separated "id|thumbURL" records, so "12|a.jpg;34|b.jpg" gives
            // two photos with ids 12 and 34. A record that fails the check leaves its slot null.
            String _sphotos=prefs.getString("userphotos", "");
            Photo[] photos=new Photo[0];
            int i;
            if(_sphotos.length()>0){
                String[] sphotos=_sphotos.split(";");
                photos=new Photo[sphotos.length];
                for(i=0;i<sphotos.length;i++){
                    String[] pp=sphotos[i].split("\\|");
                    if(pp.length>0 && pp[0].length()>0 && pp[1].length()>0){
                        photos[i]=new Photo();
                        photos[i].id=Integer.parseInt(pp[0]);
                        photos[i].thumbURL=pp[1];
                    }
                }
            }
            // "usercounters" holds "|"-separated integers filled into a 12-slot array. The default
            // "0" leaves every slot zero, and the first number that fails to parse stops filling,
            // leaving the remaining slots at zero.
            int[] counters=new int[12];
            String[] ctrs=prefs.getString("usercounters", "0").split("\\|");
            try{
                for(i=0;i<ctrs.length;i++)
                    counters[i]=Integer.parseInt(ctrs[i]);
            }catch(Exception x){}
            HashMap<String,String> info=new HashMap<String,String>();
            // "userinfo" holds "<>"-separated "key|value" records. Splitting with a limit of 2
            // keeps any "|" inside the value, and records without a "|" are skipped.
            String[] _info=prefs.getString("userinfo", "").split("<>");
            for(String s:_info){
                String[] ss=s.split("\\|", 2);
                if(ss.length<2)
                    continue;
                info.put(ss[0], ss[1]);
            }

            // The own profile is always marked online, postable and admin.
            fillData(name, photo, subtext1, subtext2, true, true, true, photos, counters, info);

            // There is no message button on the user's own profile.
            headerView.findViewById(R.id.profile_write_message).setVisibility(GONE);
            headerInfoView.findViewById(R.id.profile_write_message).setVisibility(GONE);

            // ptype -1 marks a user, matching the remote path for positive ids.
            if(listener!=null)
                listener.onDataLoaded(name, photo, subtext1, true, true, true, counters, -1);

            return;
        }

        // Hidden until WallGet succeeds, or until its failure branch for codes 18 and 15 makes the
        // list visible.
        list.setVisibility(View.INVISIBLE);
        new GetWallInfo(wallID).setCallback(new GetWallInfo.Callback(){
            public void success(String[] name, String photo, String subtext1, String subtext2, boolean online, boolean canPost, boolean _isAdmin, Photo[] photos, int[] counters, HashMap<String, String> info){
                if(listener!=null){
                    // Derives ptype from the info "type" field: "event" gives 1, "page" gives 2,
                    // and any other community gives 0.
                    int type=-1;
                    if(wallID<0){
                        type=0;
                        if("event".equals(info.get("type")))
                            type=1;
                        if("page".equals(info.get("type")))
                            type=2;
                    }
                    listener.onDataLoaded(name, photo, subtext1, online, canPost, _isAdmin, counters, type);
                }
                // The listener runs before fillData, so the activity receives the data before the
                // headers are filled and the wall load starts.
                fillData(name, photo, subtext1, subtext2, online, canPost, _isAdmin, photos, counters, info);
            }
            public void fail(int ecode, String emsg){
                Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
            }
        }).exec(this);
    }


    /**
     * Central fill step shared by both loadInitial paths. It stores state, writes both headers,
     * appends counter rows, info rows and the remove panel to the overlay, starts the wall load,
     * and sets the buttons for join, message and friend actions. Rows are appended to infoLayout
     * rather than replacing earlier ones.
     */
    private void fillData(String[] name, String photo, String subtext1, String subtext2, boolean online, boolean canPost, boolean _isAdmin, Photo[] photos, int[] counters, HashMap<String,String> info){
    	isAdmin=_isAdmin;
        this.counters=counters;
        this.canPost=canPost;
        // Copies the name and photo into the hosting WallActivity when there is one.
        if(getContext() instanceof WallActivity){
            ((WallActivity) getContext()).userName = name[0];
            ((WallActivity) getContext()).userPhoto = photo;
        }
    	this.info=info;
    	
        // name must be stored before loadData and the click handlers run, because they read
        // name[0] and name[2].
        this.name=name;
        userName=name[0];
        userPhoto=photo;
        ((TextView)headerView.findViewById(R.id.profile_name)).setText(name[0]);
        ((TextView)headerView.findViewById(R.id.profile_name)).setSelected(true);
        ((TextView)headerInfoView.findViewById(R.id.profile_name)).setText(name[0]);
        ((TextView)headerInfoView.findViewById(R.id.profile_name)).setSelected(true);
        // subtext1 fills the university line. When there is no city line, that line may wrap to
        // two lines instead of one.
        if(subtext1.length()>0){
            ((TextView)headerView.findViewById(R.id.profile_university)).setText(subtext1);
            ((TextView)headerInfoView.findViewById(R.id.profile_university)).setText(subtext1);
            if (subtext2.length()==0)
            {
            	((TextView)headerView.findViewById(R.id.profile_university)).setSingleLine(false);
            	((TextView)headerInfoView.findViewById(R.id.profile_university)).setSingleLine(false);
            	((TextView)headerView.findViewById(R.id.profile_university)).setMaxLines(2); 
            	((TextView)headerInfoView.findViewById(R.id.profile_university)).setMaxLines(2); 
            }
        }else{
            headerView.findViewById(R.id.profile_university).setVisibility(GONE);
            headerInfoView.findViewById(R.id.profile_university).setVisibility(GONE);
        }
        // An empty subtext hides its line in both headers rather than leaving a blank row.
        if(subtext2.length()>0){
            ((TextView)headerView.findViewById(R.id.profile_city)).setText(subtext2);
            ((TextView)headerInfoView.findViewById(R.id.profile_city)).setText(subtext2);
        }else{
            headerView.findViewById(R.id.profile_city).setVisibility(GONE);
            headerInfoView.findViewById(R.id.profile_city).setVisibility(GONE);
        }
        headerView.findViewById(R.id.profile_online).setVisibility(online ? View.VISIBLE : View.GONE);
        headerInfoView.findViewById(R.id.profile_online).setVisibility(online ? View.VISIBLE : View.GONE);

        // Must run before the post-button checks so the strip's visibility is settled first.
        displayPhotos(photos);
        // Without posting rights both plus buttons are hidden and the toggle stops being
        // clickable.
        if(!canPost){
            headerView2.findViewById(R.id.profile_wall_plus).setVisibility(GONE);
            headerView2.findViewById(R.id.profile_wall_plus2).setVisibility(GONE);
            headerView2.findViewById(R.id.profile_wall_add_post).setClickable(false);
        }

        // The avatar URL goes in the view tag before the views are handed to ImageLoader, the same
        // pattern displayPhotos and setUserPhoto use.
        this.headerView.findViewById(R.id.profile_ava).setTag(photo);
        this.headerInfoView.findViewById(R.id.profile_ava).setTag(photo);

        new ImageLoader()
                .add((ImageView) headerView.findViewById(R.id.profile_ava), false, 0)
                .add((ImageView) headerInfoView.findViewById(R.id.profile_ava), false, 0)
                .start();

        // One row per non-zero counter, with index 9 always skipped. For example, counters[3]=5
        // adds a row labelled by profile_counters[3] showing 5 and tagged 3. A value of -1 keeps
        // the row but hides its number.
        for(int i=0; i<counters.length; i++) {
            if(counters[i]==0 || i==9)
                continue;
            View cv=View.inflate(getContext(), R.layout.profile_counter_item, null);
            String ct = getResources().getStringArray(R.array.profile_counters)[i];
            if(name.length>1){
                // For users the label is formatted with name[1]; community labels are used as they
                // are.
                ct = String.format(ct, name[1]);
            }
            ((TextView) cv.findViewById(R.id.profile_counter_text)).setText(ct);
            ((TextView) cv.findViewById(R.id.profile_counter_number)).setText(counters[i]+"");

            if(counters[i]==-1)
                cv.findViewById(R.id.profile_counter_number).setVisibility(View.GONE);

            cv.setTag(i);
            cv.setOnClickListener(counterClickListener);

            infoLayout.addView(cv);
        }

        // Builds the info keys in a fixed order regardless of the map's order. "activity" is
        // always added on the own wall, even without a status, so that a status can be set.
        Set<String> _infoKeys=info.keySet();
        Vector<String> infoKeys=new Vector<String>();
        if(_infoKeys.contains("bdate"))
        	infoKeys.add("bdate");
        if(_infoKeys.contains("relation"))
        	infoKeys.add("relation");
        if(_infoKeys.contains("education"))
        	infoKeys.add("education");
        if(_infoKeys.contains("faculty"))
        	infoKeys.add("faculty");
        
        if(_infoKeys.contains("hphone"))
        	infoKeys.add("hphone");
        if(_infoKeys.contains("mphone"))
        	infoKeys.add("mphone");
        
        if(_infoKeys.contains("activity") || wallID==Global.uid || wallID==0)
        	infoKeys.add("activity");
        
        for(String k: infoKeys){
            View cv=View.inflate(getContext(), R.layout.profile_info_item, null);
            // A key with no matching case keeps the raw key as its title.
            String title=k;
            ((TextView)cv.findViewById(R.id.profile_info_text)).setText(info.get(k));
            if(k.equals("bdate")) title=VKApplication.context.getResources().getString(R.string.profile_bdate);
            if(k.equals("relation")) title=VKApplication.context.getResources().getString(R.string.profile_relation);
            if(k.equals("education")) title=VKApplication.context.getResources().getString(R.string.profile_university);
            if(k.equals("faculty")) title=VKApplication.context.getResources().getString(R.string.profile_faculty);
            // Phone rows are tagged "phone" plus the number, which infoClickListener strips again
            // before dialing.
            if(k.equals("hphone")){
                title=VKApplication.context.getResources().getString(R.string.profile_hphone);
                cv.setTag("phone"+info.get(k));
                cv.setOnClickListener(infoClickListener);
            }
            if(k.equals("mphone")){
                title=VKApplication.context.getResources().getString(R.string.profile_mphone);
                cv.setTag("phone"+info.get(k));
                cv.setOnClickListener(infoClickListener);
            }
            // The status row is remembered for setStatus and tagged "status", but it is clickable
            // only on the own wall. With no status it shows a hint and userStatus becomes "".
            if(k.equals("activity")){
                title=VKApplication.context.getResources().getString(R.string.profile_activity);
                cv.setTag("status");
                if(wallID==0 || wallID==Global.uid)
                    cv.setOnClickListener(infoClickListener);
                if(!info.containsKey(k)){
                    ((TextView)cv.findViewById(R.id.profile_info_text)).setText(R.string.change_status);
                    ((TextView)cv.findViewById(R.id.profile_info_text)).setTextColor(getResources().getColorStateList(R.color.hint));
                }
                statusInfoView=cv;
                userStatus=info.containsKey(k) ? info.get(k) : "";
            }
            ((TextView)cv.findViewById(R.id.profile_info_title)).setText(title);
            infoLayout.addView(cv);
        }

        // The wall load starts only after the name, photo and canPost are stored, because loadData
        // passes the community title and photo to WallGet and its callbacks check canPost.
        loadData(true);

        ((TextView)this.findViewById(R.id.profile_wall_owner_posts)).setText(getResources().getString(R.string.wall_owners_posts, name.length>1 ? name[2] : getResources().getString(R.string.group_s)));

        // Applies the current filter's dimming once the toggle label text is set.
        setAllPostsSelected(showAllPosts);

        // When "_can_see_all_posts" is "0", the all-posts tab is hidden, the owner tab's dimming
        // is cleared, and the toggle stops reacting to taps.
        if("0".equals(info.get("_can_see_all_posts"))){
            findViewById(R.id.profile_wall_all_posts).setVisibility(View.GONE);
            findViewById(R.id.profile_wall_owner_posts).clearAnimation();
            headerView2.findViewById(R.id.profile_wall_add_post).setClickable(false);
        }

        // A missing "is_closed" also counts as closed, since only an exact "0" gives false.
        groupClosed=!("0".equals(info.get("is_closed")));
        groupMember=info.containsKey("is_member");

        // The message or join button is hidden on the own wall and when "is_closed" is "2".
        if(wallID==Global.uid || "2".equals(info.get("is_closed"))){
            headerView.findViewById(R.id.profile_write_message).setVisibility(View.GONE);
            headerInfoView.findViewById(R.id.profile_write_message).setVisibility(View.GONE);
        }

        // On a community wall the message button becomes a join button. Its text is join_page for
        // pages; for closed communities it is cancel_join_request when "request" is "1", and
        // join_group_closed otherwise. groupType is set here for GroupsCache.
        if(wallID<0){
            int title=R.string.join_group;
            if("page".equals(info.get("type")))
                title=R.string.join_page;
            if("page".equals(info.get("type")))
                groupType=2;
            else if("event".equals(info.get("type")))
                groupType=1;
            else
                groupType=0;
            if("1".equals(info.get("is_closed"))){
                if("1".equals(info.get("request"))){
                    groupRequest=true;
                    title=R.string.cancel_join_request;
                }else
                    title=R.string.join_group_closed;
            }
            ((TextView)headerView.findViewById(R.id.profile_write_message)).setText(title);
            ((TextView)headerInfoView.findViewById(R.id.profile_write_message)).setText(title);
            
            if (isFriend()){ //для группы isFriend() означает членство в ней
            	headerView.findViewById(R.id.profile_write_message).setVisibility(View.GONE);
                headerInfoView.findViewById(R.id.profile_write_message).setVisibility(View.GONE);
            }

            // A closed community with a pending request cancels that request through doLeaveGroup;
            // every other tap tries to join.
            OnClickListener listener=new OnClickListener(){
                public void onClick(View v){
                    if(groupClosed && groupRequest)
                        doLeaveGroup();
                    else
                        doJoinGroup();
                }
            };
            headerView.findViewById(R.id.profile_write_message).setOnClickListener(listener);
            headerInfoView.findViewById(R.id.profile_write_message).setOnClickListener(listener);
        }else{
            // On user walls the same button opens a chat with wallID as the peer.
            OnClickListener listener=new OnClickListener(){
                public void onClick(View v){
                    Global.setViewSel(v);
                    Intent intent=new Intent(getContext(), ChatActivity.class);
                    intent.putExtra("peerID", wallID);
                    intent.putExtra("title", name[0]);
                    intent.putExtra("photo", photo);
                    getContext().startActivity(intent);
            	}
            };
            
            headerView.findViewById(R.id.profile_write_message).setOnClickListener(listener);
            headerInfoView.findViewById(R.id.profile_write_message).setOnClickListener(listener);
        }

        // Labels the button delete_friend for users, leave_page for pages and leave_group for
        // other communities.
        removeFriendBtn.setText(wallID>0 ? R.string.delete_friend : ("page".equals(info.get("type")) ? R.string.leave_page : R.string.leave_group));

        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1, -2);
        // 7 scaled units on the left, right and bottom, and 10 on top.
        int scale=Global.scale(7);
        lp.rightMargin=lp.leftMargin=lp.bottomMargin=scale;
        lp.topMargin=Global.scale(10);
        removeFriendBtn.setLayoutParams(lp);

        removeFriendPanel=new LinearLayout(getContext());
        removeFriendPanel.setBackgroundResource(R.drawable.bottom_shadow);
        removeFriendPanel.addView(removeFriendBtn);

        infoLayout.addView(removeFriendPanel);

        // The remove button also goes through addFriendDlg, which picks delete or leave from the
        // same state.
        removeFriendBtn.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				addFriendDlg();
				
			}
		});
        
        // Own walls, friends and members get no add-friend button; everyone else gets no remove
        // panel. The own wall and communities are then checked again separately, so both end with
        // the panel or the add button hidden as appropriate.
        if(Global.uid==wallID || isFriend()){
        	headerView.findViewById(R.id.profile_add_friend).setVisibility(View.GONE);
            headerInfoView.findViewById(R.id.profile_add_friend).setVisibility(View.GONE);
            
        }else
        {
        	removeFriendPanel.setVisibility(View.GONE);
        }
        if(Global.uid==wallID) removeFriendPanel.setVisibility(View.GONE);
        if(wallID < 0)
       	{
       		headerView.findViewById(R.id.profile_add_friend).setVisibility(View.GONE);
            headerInfoView.findViewById(R.id.profile_add_friend).setVisibility(View.GONE);
       		
       	}

        // The upload button slides in only when the avatar URL ends in "gif"; otherwise it is
        // hidden.
        if(uploadPhotoBtn!=null){
            if(photo.endsWith("gif"))
                uploadPhotoBtn.startAnimation(btnShowAnim);
            else
                uploadPhotoBtn.setVisibility(View.GONE);
        }
        // Applied last so the font reaches every row added above.
        Global.setFontOnAll(infoView);
    }

    /**
     * Dims the unselected tab to half opacity with a zero-length alpha animation kept after it
     * ends, and clears the dimming on the other tab. For s=true the owner-posts tab is dimmed and
     * all-posts shows at full opacity.
     */
    private void setAllPostsSelected(boolean s){
        AlphaAnimation a=new AlphaAnimation(.5f, .5f);
        a.setFillAfter(true);
        findViewById(s ? R.id.profile_wall_owner_posts : R.id.profile_wall_all_posts).startAnimation(a);
        findViewById(!s ? R.id.profile_wall_owner_posts : R.id.profile_wall_all_posts).clearAnimation();
    }

    /**
     * Needs statusInfoView, which fillData sets only when it builds the "activity" row. An empty
     * status brings back the hint text and colour, and any other status uses the main text colour.
     */
    public void setStatus(String status){
        userStatus=status;
        if(status.length()==0){
            ((TextView)statusInfoView.findViewById(R.id.profile_info_text)).setText(R.string.change_status);
            ((TextView)statusInfoView.findViewById(R.id.profile_info_text)).setTextColor(getResources().getColorStateList(R.color.hint));
        }else{
            ((TextView)statusInfoView.findViewById(R.id.profile_info_text)).setText(status);
            ((TextView)statusInfoView.findViewById(R.id.profile_info_text)).setTextColor(getResources().getColorStateList(R.color.main_text));
        }
    }

    /**
     * Adds one 69×69 thumbnail per photo, with 4 scaled units of margin on each side, a black
     * background and a placeholder image, and loads all of them with one ImageLoader. A tap looks
     * up photos[idx] by the view's position in the strip, which works because views are added in
     * array order.
     */
    private void displayPhotos(Photo[] photos){
        this.photos=photos;
        // An empty array hides the strip; the loop below then adds nothing.
        if(photos.length==0)
            headerView2.findViewById(R.id.profile_photos).setVisibility(GONE);
        ImageLoader ldr=new ImageLoader();
        for(Photo p:photos){
            ImageView img=new ImageView(getContext());
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(Global.scale(69),Global.scale(69));
            params.leftMargin=params.rightMargin=Global.scale(4);
            img.setLayoutParams(params);
            img.setImageResource(R.drawable.photo_loading);
            img.setBackgroundColor(Color.BLACK);
            img.setImageResource(R.drawable.photo_loading_black);
            img.setTag(p.thumbURL);
            ((ViewGroup)headerView2.findViewById(R.id.profile_photos)).addView(img);
            photoViews.add(img);
            ldr.add(img, false, 0);
            img.setOnClickListener(new OnClickListener(){
                public void onClick(View v){
                    if(getContext() instanceof WallActivity){
                        int idx=((ViewGroup)v.getParent()).indexOfChild(v);
                        int id=WallView.this.photos[idx].id;
                        ((WallActivity)getContext()).onOpenPhoto(id, WallView.this.photos, counters[0]);
                    }
                }
            });
        }
        ldr.start();
    }

    @Override
    public void loadData(final boolean refresh){
        // No load runs while the info overlay is open.
        if(showProfile)
            return;

        dataLoading=true;
        // Shows the footer spinner only while more posts may be fetched.
        footerView.getChildAt(0).setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
        // The first load of the own wall with cached entries reads the cache on a new thread and
        // posts the result back to the UI thread. lastUpdateTime is then set from the cache, so
        // later loads go to the network.
        if(lastUpdateTime<=0 && wallID==Global.uid && UserWallCache.hasEntries(getContext())){
            new Thread(new Runnable(){
                public void run(){
                    final NewsEntry[] entries=UserWallCache.get(getContext());
                    post(new Runnable(){
                        public void run(){
                            onDataLoaded(entries, refresh);
                            lastUpdateTime=UserWallCache.getUpdateTime(getContext());
                        }
                    });
                }
            }).start();
        }else{
            // The offset is the current post count when appending and 0 on refresh; for example,
            // with 20 posts loaded and refresh false it fetches from 20. A preload asks for 10
            // posts, a normal load for 20, and the last argument requests owner-only posts.
            WallGet wg=new WallGet(wallID, (news.size()>0 && !refresh) ? news.size() : 0, preloading ? 10 : 20, !showAllPosts);
            // Community walls pass their title and photo along with the request.
            if(wallID<0){
                wg.gphoto=userPhoto;
                wg.gtitle=userName;
            }
            wg.setCallback(new WallGet.Callback(){
                public void success(final NewsEntry[] _news, int count){
                    // On the own wall, a refresh or the first load replaces the cache with the new
                    // page.
                    if((refresh || lastUpdateTime==0) && wallID==Global.uid)
                        UserWallCache.replace(_news, getContext());
                    post(new Runnable(){
                        public void run(){
                            list.setVisibility(View.VISIBLE);
                            // Ten or fewer posts are either stored for a pending preload, which
                            // also clears dataLoading, or shown. More than ten shows the first 10
                            // and keeps the rest in preloadedNews, so 20 posts give 10 shown and
                            // 10 held back. A refresh clears old preloaded posts first.
                            if(_news.length<=10){
                                if(preloading){
                                    for(int i=0;i<_news.length;i++)
                                        preloadedNews.add(_news[i]);
                                    dataLoading=false;
                                }else
                                    onDataLoaded(_news, refresh);
                            }else{
                                NewsEntry[] nn=new NewsEntry[10];
                                System.arraycopy(_news, 0, nn, 0, 10);
                                onDataLoaded(nn, refresh);
                                if(refresh) preloadedNews.clear();
                                for(int i=10; i<_news.length; i++)
                                    preloadedNews.add(_news[i]);
                            }
                            // A preload requested while this load ran (preloadOnReady) starts now
                            // as an append load marked as preloading.
                            preloading=false;
                            if(preloadOnReady){
                                preloadOnReady=false;
                                preloading=true;

                                loadData(false);
                            }
                        }
                    });
                    // Whatever the result, the spinner goes away and the plus buttons come back
                    // when posting is allowed.
                    headerView2.findViewById(R.id.wall_switch_progress).setVisibility(View.GONE);
                    if(canPost){
                        headerView2.findViewById(R.id.profile_wall_plus).setVisibility(View.VISIBLE);
                        headerView2.findViewById(R.id.profile_wall_plus2).setVisibility(View.VISIBLE);
                    }
                }
                // Resets the same UI as success and ends a pending pull-to-refresh. Code 18 shows
                // the page_deleted label and 15 shows page_blacklist; both show an empty,
                // non-draggable list with the toggle hidden, and on user walls the message button
                // is hidden too. Other codes show a toast.
                public void fail(final int ecode, String emsg){
                    dataLoading=false;
                    headerView2.findViewById(R.id.wall_switch_progress).setVisibility(View.GONE);
                    if(canPost){
                        headerView2.findViewById(R.id.profile_wall_plus).setVisibility(View.VISIBLE);
                        headerView2.findViewById(R.id.profile_wall_plus2).setVisibility(View.VISIBLE);
                    }
                    if(refresh)
                        list.refreshDone();
                    if(ecode==18 || ecode==15){
                        if (ecode == 18)
                            setEmptyLabel(R.string.page_deleted);
                        if (ecode == 15)
                            setEmptyLabel(R.string.page_blacklist);
                        list.setVisibility(View.VISIBLE);
                        onDataLoaded(new NewsEntry[0], refresh);
                        list.setDraggingEnabled(false);
                        headerView2.findViewById(R.id.profile_wall_add_post).setVisibility(View.GONE);
                        if (wallID > 0) {
                            headerView.findViewById(R.id.profile_write_message).setVisibility(GONE);
                            headerInfoView.findViewById(R.id.profile_write_message).setVisibility(GONE);
                        }
                        return;
                    }
                    Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
                }
            }).exec(this);
        }
    }

    /**
     * Shows or hides the overlay. While it is shown, loadData does nothing.
     */
    public void showProfileInfo(boolean show){
        showProfile=show;
        infoView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        // Applies only when the avatar URL ends in ".gif". The button appears when the first list
        // item is on screen and no load is running, and hides once the list scrolls past it.
        if(uploadPhotoBtn!=null && userPhoto!=null && userPhoto.endsWith(".gif")){
            if(firstVisibleItem==0 && uploadPhotoBtn.getVisibility()==View.GONE && !dataLoading)
                showUploadBtn(true);
            if(firstVisibleItem!=0 && uploadPhotoBtn.getVisibility()==View.VISIBLE)
                showUploadBtn(false);
        }
    }

    @Override
    public void onScrolled(float offset){
        super.onScrolled(offset);
        if(uploadPhotoBtn!=null && userPhoto.endsWith(".gif")){
            if(offset<=0f && uploadPhotoBtn.getVisibility()==View.GONE && !dataLoading)
                showUploadBtn(true);
            if(offset>0f && uploadPhotoBtn.getVisibility()==View.VISIBLE && !dataLoading)
                showUploadBtn(false);
        }
    }

    /**
     * Cancels any running animation and any pending hide first, so a quick show after a hide is
     * not undone by the earlier delayed GONE. Hiding fades out for 150 ms and then sets GONE.
     */
    private void showUploadBtn(boolean s){
        uploadPhotoBtn.clearAnimation();
        uploadPhotoBtn.removeCallbacks(hideUploadBtnRunnable);
        if(s){
            uploadPhotoBtn.setVisibility(View.VISIBLE);
            uploadPhotoBtn.startAnimation(btnShowAnim);
        }else{
            uploadPhotoBtn.startAnimation(btnHideAnim);
            uploadPhotoBtn.postDelayed(hideUploadBtnRunnable, btnHideAnim.getDuration());
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        try{
            postDelayed(new Runnable(){
                public void run(){
                    ImageLoader ldr=new ImageLoader();
                    if(userPhoto!=null){
                        ldr.add((ImageView) headerView.findViewById(R.id.profile_ava), false, 0);
                        ldr.add((ImageView) headerInfoView.findViewById(R.id.profile_ava), false, 0);
                    }
                    if(photoViews.size()>0){
                        for(ImageView iv:photoViews){
                            iv.setImageResource(R.drawable.photo_loading_black);
                            ldr.add(iv, false, 0);
                        }
                    }
                    ldr.start();
                }
            }, 100);
        }catch(Exception x){
            Log.w("vk", x);
        }
    }

    /**
     * For users it asks to send a friend request with an optional message, or confirms deleting an
     * existing friend using name[2]. For communities a member leaves, with a confirmation only for
     * closed ones, and a non-member joins.
     */
    public void addFriendDlg(){
    	
    	if(wallID>0){ 
    		if (!isFriend()){
	        	TextView tv=new TextView(getContext());
	        	tv.setText(String.format(getResources().getString(isFemale ? R.string.add_friend_explain_f : R.string.add_friend_explain_m), name[0]));
	        	final EditText msgField=new EditText(getContext());
	        	msgField.setHint(R.string.add_friend_msg);
	        	LinearLayout ll=new LinearLayout(getContext());
	        	ll.setOrientation(LinearLayout.VERTICAL);
	        	// Padding is 7 times the display density, doubled horizontally; at density 2 that
	        	// gives 14 vertically and 28 horizontally.
	        	int padding=(int)(7*Global.displayDensity);
	        	ll.setPadding(padding*2, padding, padding*2, padding);
	        	ll.addView(tv);
	        	ll.addView(msgField);
	        	AlertDialog alert=new AlertDialog.Builder(getContext())
	            	.setView(ll)
	                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                        doAddFriend(msgField.getText().toString());
	                    }
	                })
	                .setNegativeButton(R.string.no, null)
	                .setTitle(R.string.profile_add_friend)
	                .create();
	        	alert.show();
	        }
	        else
	        {
	        	new AlertDialog.Builder(getContext())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.delete_friend)
                .setMessage(getResources().getString(R.string.delete_friend_confirm, name[2]))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        doDeleteFriend();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
	        }
        }
    	else if(groupMember){
            if(groupClosed){
                new AlertDialog.Builder(getContext())
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.leave_group)
                        .setMessage(R.string.leave_closed_group_confirm)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                doLeaveGroup();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }else
                doLeaveGroup();
        }else{
            doJoinGroup();
        }
    }

    /**
     * Also cancels a pending join request. On success the join button comes back and the remove
     * panel goes away. If a request was pending, a toast confirms the cancel and the button text
     * resets. The community is then removed from GroupsCache.
     */
    public void doLeaveGroup(){
        new GroupsLeave(-wallID).setCallback(new GroupsLeave.Callback(){
            public void success(){
                headerView.findViewById(R.id.profile_write_message).setVisibility(View.VISIBLE);
                headerInfoView.findViewById(R.id.profile_write_message).setVisibility(View.VISIBLE);
                removeFriendPanel.setVisibility(View.GONE);
                if(groupRequest){
                    Toast.makeText(getContext(), R.string.cancel_join_request_ok, Toast.LENGTH_SHORT).show();
                    ((TextView)headerView.findViewById(R.id.profile_write_message)).setText(R.string.join_group_closed);
                    ((TextView)headerInfoView.findViewById(R.id.profile_write_message)).setText(R.string.join_group_closed);
                    groupRequest=false;
                }
                GroupsCache.remove(-wallID, getContext());
            }
            public void fail(int ecode, String emsg){
                Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
            }
        }).wrapProgress(getContext()).exec(this);
    }

    /**
     * For a closed community, success only means a request was sent, so the button switches to
     * cancel and groupRequest is set. For an open one the user becomes a member: the join button
     * hides, the remove panel shows, and a Group built from the stored fields is added to
     * GroupsCache.
     */
    public void doJoinGroup(){
        new GroupsJoin(-wallID).setCallback(new GroupsJoin.Callback(){
            public void success(){
                if(groupClosed){
                    Toast.makeText(getContext(), R.string.join_closed_group_sent, Toast.LENGTH_SHORT).show();
                    ((TextView)headerView.findViewById(R.id.profile_write_message)).setText(R.string.cancel_join_request);
                    ((TextView)headerInfoView.findViewById(R.id.profile_write_message)).setText(R.string.cancel_join_request);
                    groupRequest=true;
                }else{
                    headerView.findViewById(R.id.profile_write_message).setVisibility(View.GONE);
                    headerInfoView.findViewById(R.id.profile_write_message).setVisibility(View.GONE);
                    removeFriendPanel.setVisibility(View.VISIBLE);
                    groupMember=true;
                    Group group=new Group();
                    group.id=-wallID;
                    group.isAdmin=isAdmin;
                    group.isClosed=groupClosed;
                    group.name=name[0];
                    group.type=groupType;
                    GroupsCache.add(group, getContext());
                }
            }
            public void fail(int ecode, String emsg){
                Toast.makeText(getContext(), R.string.err_text, Toast.LENGTH_SHORT).show();
            }
        }).wrapProgress(getContext()).exec(this);
    }
    /**
     * On success the overlay's add-friend button shows again and the remove panel hides. The user
     * is then removed from Global.friends, from Global.friendHints and from FriendsCache, with any
     * exception logged rather than thrown.
     */
    public void doDeleteFriend()
    {
    	new FriendsDelete(wallID).setCallback(new FriendsDelete.Callback()
    	{
    		public void success(int uid, int result)
    		{
    			try
    			{
	    			infoLayout.findViewById(R.id.profile_add_friend).setVisibility(View.VISIBLE);
	    			removeFriendPanel.setVisibility(View.GONE);
                    // The duration value 1 is Toast.LENGTH_LONG.
                    Toast.makeText(getContext(), getResources().getString(R.string.friend_deleted, name[0]), 1).show();
	    			for(UserProfile p: Global.friends){
	    	            if(p.uid==wallID){
	    	                Global.friends.remove(p);
	    	                break;
	    	            }
	    	        }
	    			// Rebuilds friendHints without the removed id by copying around its index. For
	    			// {4, 7, 9} with wallID 7 the index is 1, and the result is {4, 9}.
	    			int index=0;
	    			for(int i=0;i<Global.friendHints.length;i++){
	    	  				if(Global.friendHints[i]==wallID)
	    					{
	    	  					index=i;
	    	  					break;
	    	  				}
	    	  			}
		    		int[] hints=new int[Global.friendHints.length-1];
		    		System.arraycopy(Global.friendHints, 0, hints, 0, index);
		    		System.arraycopy(Global.friendHints, index+1, hints, index, Global.friendHints.length-index-1);
		    		Global.friendHints=hints;
		    		FriendsCache.remove(wallID, getContext());
    			}
    			catch (Exception x) {
					Log.w("vk", x);
				}
    		}
    		public void fail(int ecode, String emsg)
    		{
    			Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
    		}
    	}).wrapProgress(getContext()).exec(this);
    }
    public void doAddFriend(String message)
    {
    	// Sends "friends.add" with the user id and the message. A response of 1 shows request
    	// sent, 2 shows accepted and 4 shows already sent; any other value, or a parse error,
    	// keeps the plain "ok" text.
    	new APIRequest("friends.add").param("uid", wallID).param("text", message).handler(new APIRequest.APIHandler(){
            public void success(JSONObject r){
                String msg="ok";
                try{
                    int resp=r.getInt("response");
                    if(resp==1)
                        msg=String.format(getResources().getString(isFemale ? R.string.add_friend_sent_f : R.string.add_friend_sent_m), name[0]);
                    if(resp==2)
                        msg=getResources().getString(R.string.add_friend_accepted);
                    if(resp==4)
                        msg=getResources().getString(R.string.add_friend_already_sent);
                }catch(Exception x){
                }
                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                UserProfile up=new UserProfile();
                up.uid=wallID;
                // Splits the name at the first space, so "Ann Lee" gives "Ann" and "Lee", and a
                // one-word name gives an empty last name.
                up.firstName=name[0].split(" ", 2)[0];
                up.lastName=name[0].indexOf(' ')<0 ? "" : name[0].split(" ", 2)[1];
                up.fullName=name[0];
                up.photo=userPhoto;

            }
            public void fail(int ecode, String emsg){
                String msg=getResources().getString(R.string.add_friend_error);
                // Error 176 gets its own add_friend_disallowed message; every other error uses the
                // generic one.
                if(ecode==176)
                    msg=getResources().getString(R.string.add_friend_disallowed);
                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
            }
        }).wrapProgress(getContext()).exec(this);
    }

    /**
     * Hides the upload button if there is one, then stores the new URL in both avatar tags and
     * reloads both avatars.
     */
    public void setUserPhoto(String p){
        if(uploadPhotoBtn!=null)
            showUploadBtn(false);
        userPhoto=p;
        headerView.findViewById(R.id.profile_ava).setTag(p);
        headerInfoView.findViewById(R.id.profile_ava).setTag(p);
        new ImageLoader()
                .add((ImageView) headerView.findViewById(R.id.profile_ava), false, 0)
                .add((ImageView) headerInfoView.findViewById(R.id.profile_ava), false, 0)
                .start();
    }


    /**
     * Passes everything through to NewsAdapter unchanged.
     */
    protected class WallAdapter extends NewsView.NewsAdapter{
        @Override
        public int getCount() {
            return super.getCount();
        }
        @Override
        public View getView(int position, View cview, ViewGroup group) {
            return super.getView(position, cview, group);
        }
    }

    /**
     * Reports one item per loaded news entry.
     */
    protected class WallPhotosAdapter extends NewsView.NewsPhotosAdapter{
        @Override
        public int getItemCount() {
            return news.size();
        }
    }
}
