/*
 * Shows one conversation with a single peer: it builds the screen in code, fills the message list
 * from LongPollService's static dialog cache or from ChatCache on disk, and then pages history in
 * from the server. Broadcasts about new, read and deleted messages, presence and typing keep the
 * list and the footer in step. Outgoing text goes through sendMessage, which uploads pending photo
 * attachments one at a time through UploaderService. doSendMessage then shows a local message with
 * a negative temporary id and sends it. The messages vector is shared by both adapters, the
 * receiver and every callback, and it mixes in day separators marked isServiceMessage. Peer IDs
 * above 2000000000 are handled as multi-user chats, which adds sender photos, per-user typing
 * timers and a members button.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.Document;
import com.syvitix.android.api.MessagesGetHistory;
import com.syvitix.android.api.MessagesGetLastActivity;
import com.syvitix.android.api.MessagesMarkAsRead;
import com.syvitix.android.api.MessagesSend;
import com.syvitix.android.api.MessagesSetActivity;
import com.syvitix.android.api.UsersGet;
import com.syvitix.android.api.VideoFile;
import com.syvitix.android.cache.ChatCache;
import com.syvitix.android.ui.ListImageLoader;
import com.syvitix.android.ui.ListImageLoaderAdapter;
import com.syvitix.android.ui.MultiAttachView;
import com.syvitix.android.ui.MultiAttachView.AttachActionListener;
import com.syvitix.android.ui.RefreshableListView;
import com.syvitix.android.ui.XLinearLayout;
import com.syvitix.android.ui.XLinearLayout.OnKeyboardStateChangeListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Activity for one conversation; it also listens to list scrolling to drive image loading, to
 * MultiAttachView for attachment actions, and to XLinearLayout for keyboard visibility.
 */
public class ChatActivity extends CustomTitleActivity implements OnScrollListener, AttachActionListener, OnKeyboardStateChangeListener{

	/**
	 * Read from EXTRA_PEER_ID in onCreate and never changed; it is compared with 2000000000
	 * throughout to choose between the single-user and the multi-user behaviour.
	 */
	private int peerID;
	/**
	 * Request codes for startActivityForResult; onActivityResult handles VIEW_MSG_RESULT before
	 * checking RESULT_OK, and the other codes only after that check.
	 */
	private final int CAMERA_RESULT=1, GALLERY_RESULT=2, VIEW_MSG_RESULT=3, LOCATION_RESULT=4, AUDIO_RESULT=5, VIDEO_RESULT=6, DOCUMENT_RESULT=7;
	private RefreshableListView list;
	/**
	 * Oldest-first list of real messages and day-separator service messages; adapter positions
	 * index it directly, while list positions must first subtract the header count.
	 */
	private Vector<Message> messages=new Vector<Message>();
	/**
	 * Maps from user id to display name and to photo URL; seeded from the intent and prefs,
	 * extended by loadUsers, and copied into LongPollService caches per peer.
	 */
	private HashMap<Integer, String> knownUserNames=new HashMap<Integer, String>(),
									 knownUserPhotos=new HashMap<Integer, String>();
	/**
	 * Texts that doSendMessage could not send because the addOwnMessage permit was taken; one is
	 * passed back to sendMessage each time a send finishes.
	 */
	private Vector<String> msgQueue=new Vector<String>();
	private XLinearLayout contentView;
	private FrameLayout headerView;
	private TextView emptyTextView;
	private StateShadowButton2 loadMoreBtn;
	private ProgressBar loadMoreProgress, progress;
	private ListImageLoader imgLoader;
	/**
	 * viStart and viCount hold the last range reported by onScroll for ScrollStopTimerTask;
	 * nMessages counts the non-service messages loaded so far and is the offset for the next
	 * history page.
	 */
	private int viStart, viCount, nMessages=0;
	/**
	 * Debounce timer for scrolling; each change of the visible range cancels it and schedules a
	 * new ScrollStopTimerTask.
	 */
	private Timer timer;
	private LinearLayout typingView;
	private MultiAttachView attachView;
	private Uri tempPhotoURI;
	private boolean isForeground=false;
	/**
	 * Time in milliseconds of the last typing notification sent, used by sendTypingIfNeeded to
	 * send at most one every 5 seconds.
	 */
	private long lastTypingRequest=0;
	/**
	 * Single countdown that hides the typing footer 7 seconds after the last typing event in a
	 * one-to-one conversation.
	 */
	private Timer typingTimer;
	/**
	 * Per-user countdowns in multi-user chats; each entry, when it fires, removes its user from
	 * typingUsers.
	 */
	private HashMap<Integer, Timer> typingTimers=new HashMap<Integer, Timer>();
	private ArrayList<Integer> typingUsers=new ArrayList<Integer>();
	/**
	 * Decremented on each local send, so each pending outgoing message gets its own negative id
	 * (-1, -2, ...) until MessagesSend reports the server id.
	 */
	private int tempID=-1;
	
	public static final String EXTRA_PEER_ID="peerID", EXTRA_TITLE="title", EXTRA_PHOTO="photo";
	/**
	 * Public static; holds peerID while this activity is resumed and -1 after onPause.
	 */
	public static int activeUserID=-1;
	
	/**
	 * Builds all views in code, picks the initial message source, registers the broadcast receiver
	 * and sets up the title bar; the order matters because the list needs its header and footer
	 * before setAdapter.
	 */
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera output URI so that a CAMERA_RESULT arriving after the activity was
        // recreated still knows which file to attach.
        if(savedInstanceState!=null)
        	tempPhotoURI=savedInstanceState.getParcelable("tempPhotoURI");
        peerID=getIntent().getIntExtra(EXTRA_PEER_ID, 0);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        // For one-to-one peers the title and photo extras describe the peer itself, so they seed
        // the known-user maps and no lookup is needed for incoming messages.
        if(peerID<2000000000){
        	knownUserNames.put(peerID, getIntent().getStringExtra(EXTRA_TITLE));
        	knownUserPhotos.put(peerID, getIntent().getStringExtra(EXTRA_PHOTO));
        }
        // The own user's name and photo come from prefs so that outgoing messages, whose sender is
        // Global.uid, resolve in the maps too.
        SharedPreferences prefs=LegacyDeviceCompat.preferences(this, null, MODE_PRIVATE);
        knownUserNames.put(Global.uid, prefs.getString("username", null));
        knownUserPhotos.put(Global.uid, prefs.getString("userphoto", null));

        // XLinearLayout reports keyboard show and hide to onKeyboardStateChanged.
        contentView=new XLinearLayout(this);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setOnKeyboardStateListener(this);
        
        headerView=new FrameLayout(this);
        int padding=Global.scale(5);
        headerView.setPadding(padding, padding, padding, padding);
        // The header holds the load-more button and its spinner in one FrameLayout; both start
        // hidden until history tells whether older messages exist.
        loadMoreBtn=new StateShadowButton2(this);
        loadMoreBtn.setText(R.string.load_more_msgs);
        headerView.addView(loadMoreBtn);
        
        loadMoreProgress=new ProgressBar(this);
        loadMoreProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_blue));
        FrameLayout.LayoutParams pparams=new FrameLayout.LayoutParams(Global.scale(30), Global.scale(30));
        pparams.gravity=Gravity.CENTER;
        loadMoreProgress.setLayoutParams(pparams);
        loadMoreProgress.setVisibility(View.GONE);
        loadMoreBtn.setVisibility(View.GONE);
        headerView.addView(loadMoreProgress);
        
        loadMoreBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				loadHistoryPage();
			}
		});

        attachView=new MultiAttachView(this);
        
        // Typing footer: child 0 is a typing icon, child 1 a second copy shifted left by
        // Global.scale(12) through its image matrix, and child 2 the text; showTyping,
        // updateTyping and showLastSeen reach them by these indices, so the addView order must
        // stay.
        typingView=new LinearLayout(this);
        typingView.setPadding(Global.scale(5), Global.scale(5), Global.scale(5), Global.scale(5));
        typingView.setGravity(Gravity.CENTER_VERTICAL);
        ImageView tiv=new ImageView(this);
        tiv.setImageResource(R.drawable.ic_typing);
        tiv.setScaleType(ScaleType.MATRIX);
        tiv.setLayoutParams(new LinearLayout.LayoutParams(Global.scale(12), LayoutParams.WRAP_CONTENT));
        typingView.addView(tiv);
        tiv=new ImageView(this);
        tiv.setImageResource(R.drawable.ic_typing);
        tiv.setScaleType(ScaleType.MATRIX);
        Matrix matrix=new Matrix();
        matrix.setTranslate(Global.scale(-12), 0);
        tiv.setImageMatrix(matrix);
        tiv.setLayoutParams(new LinearLayout.LayoutParams(Global.scale(20), LayoutParams.WRAP_CONTENT));
        tiv.setBackgroundColor(0xffe6ecf2);
        typingView.addView(tiv);
        TextView ttv=new TextView(this);
        ttv.setTextColor(0xff8696a9);
        ttv.setTextSize(14);
        ttv.setShadowLayer(0.0000001f, 0f, 1f, 0xfff0f4f7);
        // Only the first space-separated word of the title is put into the typing text, e.g. a
        // title of two words yields just the first.
        ttv.setText(getResources().getString(R.string.chat_typing, getIntent().getStringExtra(EXTRA_TITLE).split(" ")[0]));
        ttv.setPadding(Global.scale(5), 0, Global.scale(5), 0);
        Global.setFontOnAll(ttv);
        ttv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        typingView.addView(ttv);
        typingView.setVisibility(View.GONE);
        
        list=new RefreshableListView(this);
        list.setCacheColorHint(0xffe6ecf2);
        list.setBackgroundColor(0xffe6ecf2);
        list.setDividerHeight(0);
        list.setVerticalFadingEdgeEnabled(false);
        list.setSelector(new ColorDrawable(0x00000000));
        // Stacking from the bottom with TRANSCRIPT_MODE_NORMAL keeps the newest messages at the
        // bottom and follows new rows only while the last row is in view.
        list.setStackFromBottom(true);
        list.setRefreshEnabled(false);
        list.setOnScrollListener(this);
        list.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
		LinearLayout.LayoutParams llparams=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		llparams.weight=1;
		list.setLayoutParams(llparams);
		// The header and footer are added before setAdapter, so getAdapter later returns a
		// HeaderViewListAdapter; updateList relies on that to reach MessagesAdapter.
		list.addHeaderView(headerView, null, false);
		list.addFooterView(typingView, null, false);
		list.setAdapter(new MessagesAdapter());
		
		list.setOnItemClickListener(new OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id){
				Intent intent=new Intent(ChatActivity.this, MessageViewActivity.class);
				// List positions include the header, so it is subtracted; with one header,
				// position 1 is messages[0].
				Message msg=messages.elementAt(pos-list.getHeaderViewsCount());
				intent.putExtra("msg", msg);
				// Sender extras are only added for incoming messages; outgoing ones need none.
				if(!msg.out){
					intent.putExtra("sender_name", knownUserNames.get(msg.sender));
					intent.putExtra("sender_photo", knownUserPhotos.get(msg.sender));
					intent.putExtra("sender", msg.sender);
				}
				startActivityForResult(intent, VIEW_MSG_RESULT);
			}
		});
		
		list.setOnItemLongClickListener(new OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView<?> list, View view, final int pos, long id){
				// Highlighting is turned off while the copy dialog is open and back on after a
				// copy or a cancel.
				ChatActivity.this.list.setHighlightAfterClick(false);
				new AlertDialog.Builder(ChatActivity.this)
					.setItems(new String[]{getResources().getString(R.string.copy_text)}, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){
							// Bounds are checked again when an item is picked, since broadcasts
							// may remove messages while the dialog is open.
							if(pos-ChatActivity.this.list.getHeaderViewsCount()>=0 && pos-ChatActivity.this.list.getHeaderViewsCount()<messages.size()){
								ChatActivity.this.list.setHighlightAfterClick(true);
								Message msg=messages.elementAt(pos-ChatActivity.this.list.getHeaderViewsCount());
								ClipboardManager clipboard=(ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
								clipboard.setText(msg.text);
								Toast.makeText(ChatActivity.this, R.string.text_copied, Toast.LENGTH_SHORT).show();
							}
						}
					})
					.setOnCancelListener(new OnCancelListener(){
						public void onCancel(DialogInterface dialog){
							ChatActivity.this.list.setHighlightAfterClick(true);
						}
					})
					.show();
				return true;
			}
		});
        contentView.addView(list);
        
        writeBar=View.inflate(this, R.layout.write_bar, null);
        contentView.addView(writeBar);

        attachView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        contentView.addView(attachView);
        attachView.setVisibility(View.GONE);
        attachView.setOnAttachActionListener(this);
        
        writeBar.findViewById(R.id.chat_send_btn).setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				String msg=((EditText)(writeBar.findViewById(R.id.chat_msg_edit))).getText().toString();
				// The text is trimmed before sending, and the field is cleared only when
				// sendMessage reports that something was sent or an upload started.
				if(sendMessage(msg.trim())){
					((EditText)(writeBar.findViewById(R.id.chat_msg_edit))).setText("");
				}
			}
		});
        
        ((EditText)writeBar.findViewById(R.id.chat_msg_edit)).addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s){
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
			}
			// Any non-empty edit may notify the peer; sendTypingIfNeeded throttles the requests.
			public void onTextChanged(CharSequence s, int start, int before, int count){
				if(s.length()>0)
					sendTypingIfNeeded();
			}
		});
        
        // Without a LongPollService copy, the disk cache is shown first and the first page is
        // requested; with one, that copy is reused as is, separators included.
        if(!LongPollService.cachedDialogs.containsKey(peerID)){
        	Vector<Message> msgs=ChatCache.get(this, peerID);
        	if(msgs.size()>0){
	        	int prevday=0;
	    		int idx=0;
	        	for(Message m:msgs){
	        		// Day separators: the day number is time/86400, e.g. time 90000 is day 1 and
	        		// gets a separator at 86400; prevday starts at 0, so the first message always
	        		// gets one unless it falls on day 0.
	        		int mday=m.time/86400;
	    			if(mday!=prevday){
	    				prevday=mday;
	    				Message sm=new Message();
	    				sm.isServiceMessage=true;
	    				sm.time=m.time-(m.time%86400);
	    				messages.add(idx, sm);
	    				idx++;
	    			}
	    			messages.add(idx, m);
	    			idx++;
	        	}
        	}
        	// nMessages is still 0 here, so this first request starts at offset 0 and its success
        	// replaces the disk-cache contents shown above.
        	loadHistory();
        }else{
        	// Reuses the cached vector as is, separators included, so nMessages is rebuilt by
        	// counting only the real messages.
        	messages.addAll(LongPollService.cachedDialogs.get(peerID));
        	for(Message m:messages){
        		if(!m.isServiceMessage)
        			nMessages++;
        	}
        	// The button is shown when no flag is stored for this peer or the stored flag is true.
        	loadMoreBtn.setVisibility(!LongPollService.dialogsMoreAvailable.containsKey(peerID) || LongPollService.dialogsMoreAvailable.get(peerID) ? View.VISIBLE : View.GONE);
        	if(LongPollService.cachedKnownUsernames.containsKey(peerID)){
        		knownUserNames.putAll(LongPollService.cachedKnownUsernames.get(peerID));
        		knownUserPhotos.putAll(LongPollService.cachedKnownUserphotos.get(peerID));
        	}
        }
        
        customTitleResID=R.layout.window_chat_title;
        
        IntentFilter filter=new IntentFilter();
        filter.addAction("com.syvitix.android.NEW_MESSAGE");
        filter.addAction("com.syvitix.android.MESSAGE_RSTATE_CHANGED");
        filter.addAction("com.syvitix.android.MESSAGE_DELETED");
        filter.addAction("com.syvitix.android.USER_PRESENCE");
        filter.addAction("com.syvitix.android.TYPING");
        // Only broadcasts from senders holding the given permission are delivered; the receiver is
        // unregistered in onDestroy.
        registerReceiver(msgReceiver, filter, "org.meldatia.client.permission.ACCESS_DATA", null);
        
        // The loader asks ChatPhotosAdapter which URLs belong to each list item and reports back
        // through imageLoaded.
        imgLoader=new ListImageLoader();
        imgLoader.setAdapter(new ChatPhotosAdapter());

        FrameLayout frame=new FrameLayout(this);
        frame.addView(contentView);
        
        progress=new ProgressBar(this);
        progress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_blue));
        pparams=new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        pparams.gravity=Gravity.CENTER;
        progress.setLayoutParams(pparams);
        // When messages are already shown from a cache, the centre spinner is hidden at once.
        if(messages.size()>0)
        	progress.setVisibility(View.GONE);
        frame.addView(progress);

        emptyTextView=new TextView(this);
        emptyTextView.setTextColor(0xff6b7e99);
        emptyTextView.setShadowLayer(0.00000001f, 0f, 1f, 0xfff3f6f9);
        emptyTextView.setText(R.string.msg_no_history);
        emptyTextView.setTextSize(18);
        emptyTextView.setTypeface(Typeface.create(emptyTextView.getTypeface(), Typeface.BOLD));
        emptyTextView.setGravity(Gravity.CENTER);
        emptyTextView.setVisibility(View.GONE);
        FrameLayout.LayoutParams etparams=new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        etparams.gravity=Gravity.CENTER;
        emptyTextView.setLayoutParams(etparams);
        frame.addView(emptyTextView);
        setContentView(frame);
        
        // For one-to-one peers the photo is fetched on a background thread and set on the UI
        // thread; any exception is ignored and leaves the image unchanged.
        if(peerID>0 && peerID<2000000000){
        	final ImageView iv=(ImageView)findViewById(R.id.chat_user_photo);
        	new Thread(new Runnable(){
				public void run(){
					try{
						final Bitmap bmp=ImageCache.get(getIntent().getStringExtra("photo"));
						runOnUiThread(new Runnable(){
							public void run(){
								iv.setImageBitmap(bmp);
							}
						});
					}catch(Exception x){}
				}
			}).start();
        	findViewById(R.id.title_photo_frame).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					Intent intent=new Intent(ChatActivity.this, WallActivity.class);
					intent.putExtra("wall_id", peerID);
					startActivity(intent);
				}
			});
        }else{
        	findViewById(R.id.title_photo_frame).setVisibility(View.GONE);
        }
        // Multi-user chats get a members button; the chat id passed on is peerID-2000000000, e.g.
        // 2000000005 gives 5.
        if(peerID>2000000000){
        	ImageView btnMembers=new ImageView(this);
        	btnMembers.setImageResource(R.drawable.ic_chat_members);
        	LinearLayout.LayoutParams bparams=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
        	bparams.gravity=Gravity.CENTER_VERTICAL;
        	bparams.rightMargin=Global.scale(3);
        	btnMembers.setLayoutParams(bparams);
        	btnMembers.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					Intent intent=new Intent(ChatActivity.this, UserListActivity.class);
					intent.putExtra("type", UserListActivity.TYPE_CHAT_MEMBERS);
					intent.putExtra("chat_id", peerID-2000000000);
					intent.putExtra("title", getResources().getString(R.string.chat_members));
					startActivity(intent);
				}
			});
        	((ViewGroup)findViewById(R.id.title_photo_frame).getParent()).addView(btnMembers);
        }
        
        ((ImageView)findViewById(R.id.chat_photo_btn)).setImageResource(R.drawable.ic_msg_add_attachment_gray);
        findViewById(R.id.chat_photo_btn).setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				if(attachView.getNumAttachments()>0){
					closeKeyboard();
				}else{
					showAddAttachmentDialog();
				}
			}
		});
        contentView.setBackgroundColor(0xff1a1a1a);
        // Online state comes from the cached friends list; a null list is replaced by an empty one
        // so the loop and later readers do not meet null.
        boolean online=false;
        if(Global.friends==null)
			Global.friends=new Vector<UserProfile>();
		for(UserProfile up:Global.friends){
			if(up.uid==peerID){
				online=up.online;
				break;
			}
		}
		if(online)
			((ExTextView)findViewById(R.id.title_text_view)).setHTML(getIntent().getStringExtra(EXTRA_TITLE)+" <img src='"+(R.drawable.ic_chat_online)+"'/>");
		// Last activity is requested only for one-to-one peers not known to be online, and the
		// result is shown in the footer by showLastSeen.
		if(peerID>0 && peerID<2000000000 && !online){
			new MessagesGetLastActivity(peerID).setCallback(new MessagesGetLastActivity.Callback(){
				public void success(int time, boolean online, boolean female) {
					if(!online)
						showLastSeen(time, female);
				}
				public void fail(int ecode, String emsg) {
	
				}
			}).exec(this);	
		}
	}
	
	/**
	 * Returns at once when the footer already has the requested visibility, so repeated typing
	 * events do not restart the animations.
	 */
	private void showTyping(boolean show){
		Log.d("vk", "show typing "+show);
		boolean visible=typingView.getVisibility()==View.VISIBLE;
		if(visible==show)
			return;
		if(show){
			typingView.setVisibility(View.VISIBLE);
			typingView.getChildAt(0).setVisibility(View.VISIBLE);
			typingView.getChildAt(1).setVisibility(View.VISIBLE);
			// The second icon slides from -12 scaled pixels to 0 every 1.5 s; the interpolator
			// min(1.5*input, 1) ends the slide at two thirds of the cycle, e.g. input 0.5 gives
			// 0.75, and then holds.
			TranslateAnimation ta=new TranslateAnimation(Global.scale(-12), 0, 0, 0);
			ta.setDuration(1500);
			ta.setRepeatCount(Animation.INFINITE);
			ta.setInterpolator(new Interpolator(){
				public float getInterpolation(float input){
					return Math.min(1.5f*input, 1f);
				}
			});
			typingView.getChildAt(1).clearAnimation();
			typingView.getChildAt(1).startAnimation(ta);
			AlphaAnimation aa=new AlphaAnimation(0f, 1f);
			aa.setDuration(300);
			typingView.startAnimation(aa);
			// Colour and gravity are reset because showLastSeen reuses the same text view with
			// grey, centred text.
			TextView tv=(TextView)typingView.getChildAt(2);
			tv.setTextColor(0xff8696a9);
			tv.setGravity(Gravity.LEFT);
		}else{
			// The 300 ms fade-out runs first, and the footer is set to GONE only after the same
			// delay so the fade stays visible.
			AlphaAnimation aa=new AlphaAnimation(1f, 0f);
			aa.setDuration(300);
			typingView.startAnimation(aa);
			typingView.postDelayed(new Runnable(){
				public void run(){
					typingView.setVisibility(View.GONE);
				}
			}, 300);
		}
	}
	
	/**
	 * In one-to-one mode only the text is set and callers decide visibility; in multi-user chats
	 * visibility follows whether typingUsers is empty.
	 */
	private void updateTyping(){
		if(peerID<2000000000){
			TextView tv=(TextView)typingView.getChildAt(2);
			tv.setText(getResources().getString(R.string.chat_typing, getIntent().getStringExtra(EXTRA_TITLE).split(" ")[0]));
		}else{
			showTyping(typingUsers.size()>0);
			if(typingUsers.size()>0){
				TextView tv=(TextView)typingView.getChildAt(2);
				if(typingUsers.size()==1)
					tv.setText(getResources().getString(R.string.chat_typing, knownUserNames.get(typingUsers.get(0))));
				else if(typingUsers.size()==2)
					tv.setText(getResources().getString(R.string.chat_typing_multiple, knownUserNames.get(typingUsers.get(0))+" "+getResources().getString(R.string.ntf_two_users_c)+" "+knownUserNames.get(typingUsers.get(1))));
				else{
					// Three or more names are joined with commas and the last pair with
					// ntf_two_users_c; for A, B, C the loop yields "A, B <c> C".
					String str="";
					int i=0;
					for(int uid:typingUsers){
						str+=knownUserNames.get(uid);
						if(i+2==typingUsers.size())
							str+=" "+getResources().getString(R.string.ntf_two_users_c)+" ";
						else if(i+1!=typingUsers.size())
							str+=", ";
						i++;
					}
					tv.setText(getResources().getString(R.string.chat_typing_multiple, str));
				}
			}
		}
	}
	
	/**
	 * Cancels the previous countdown so only the latest typing event counts; the task runs on the
	 * Timer thread, so hiding is posted to the footer's UI thread.
	 */
	private void restartTypingTimer(){
		if(typingTimer!=null)
			typingTimer.cancel();
		typingTimer=new Timer();
		typingTimer.schedule(new TimerTask(){
			public void run(){
				typingTimer=null;
				typingView.post(new Runnable(){
					public void run(){
						showTyping(false);
					}
				});
			}
		}, 7000);
	}
	
	/**
	 * Per-user countdown in chats. The task runs on the timer's own thread, so the list changes
	 * and the view update are posted to the UI thread.
	 */
	private void restartTypingTimer(final int uid){
		// A new event from the same user replaces that user's running countdown.
		if(typingTimers.containsKey(uid))
			typingTimers.get(uid).cancel();
		Timer typingTimer=new Timer();
		typingTimer.schedule(new TimerTask(){
			public void run(){
				typingView.post(new Runnable(){
					public void run(){
						typingTimers.remove(uid);
						typingUsers.remove((Integer)uid);
						updateTyping();
					}
				});
			}
		}, 7000);
		// Stored so the next event from this user can cancel it; the task itself removes the entry
		// when it fires.
		typingTimers.put(uid, typingTimer);
	}
	
	/**
	 * Reuses the typing footer for the last-seen line: both icons are hidden and their animation
	 * stopped, and the text turns grey and centred until showTyping restores it.
	 */
	private void showLastSeen(int time, boolean female){
		typingView.setVisibility(View.VISIBLE);
		AlphaAnimation aa=new AlphaAnimation(0f, 1f);
		aa.setDuration(300);
		typingView.startAnimation(aa);
		TextView tv=(TextView)typingView.getChildAt(2);
		typingView.getChildAt(0).setVisibility(View.GONE);
		typingView.getChildAt(1).setVisibility(View.GONE);
		typingView.getChildAt(1).clearAnimation();
		tv.setTextColor(0xffaaaaaa);
		tv.setGravity(Gravity.CENTER);
		tv.setText(getResources().getString(female ? R.string.last_seen_f : R.string.last_seen_m, getIntent().getStringExtra(EXTRA_TITLE).split(" ")[0], Global.langDate(getResources(), time)));
	}
	
	/**
	 * Offers the options list without the location entry when one is already attached, and maps
	 * the picked index back to a fixed action number.
	 */
	private void showAddAttachmentDialog(){
		new AlertDialog.Builder(this).setTitle(R.string.add_to_message).setItems(attachView.hasLocation() ? R.array.message_attach_options_noplace : R.array.message_attach_options, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				// the location item is missing from the list once a location is attached
				int type=which;
				// With a location attached, index 1 of the shorter list becomes type 2 (audio), so
				// the cases below match the full list.
				if(attachView.hasLocation() && which>0)
					type++;
				switch(type){
					case 0:
						showAddPhotoDialog();
						break;
					case 1:
						startLocationPicker();
						break;
					case 2:
						startAudioSelector();
						break;
					case 3:
						startVideoSelector();
						break;
					case 4:
						startDocumentSelector();
						break;
				}
			}
		}).show();
	}
	
	private void showAddPhotoDialog(){
		boolean hasCam;
		// Build.VERSION.SDK is a string; below API level 5 a camera is assumed, otherwise the
		// package manager is asked.
		if(Integer.parseInt(Build.VERSION.SDK)<5){
			hasCam=true;
		}else{
			hasCam=Global.hasSysFeature(getPackageManager(), "android.hardware.camera");
		}
		if(hasCam){
			String[] items=getResources().getStringArray(R.array.photo_menu);
			AlertDialog.Builder dlg=new AlertDialog.Builder(ChatActivity.this);
	    	dlg.setTitle(getResources().getString(R.string.add_photo_title));
	    	dlg.setItems(items, new DialogInterface.OnClickListener(){
	    		public void onClick(DialogInterface dialog, int choice){
	    			if(choice==0){
	    				startCamera();
	    			}else if(choice==1){
	    				startGallery();
	    			}
	    		}
	    	});
	    	dlg.show();
		}else{
			startGallery();
		}
	}
	
	/**
	 * The chosen track comes back under AUDIO_RESULT in the "audio" extra and is added as an
	 * already uploaded attachment.
	 */
	private void startAudioSelector(){
		Intent intent=new Intent(this, AudioListActivity.class);
		intent.putExtra("select", 1);
		intent.putExtra("oid", Global.uid);
		startActivityForResult(intent, AUDIO_RESULT);
	}
	
	/**
	 * The chosen video comes back under VIDEO_RESULT in the "video" extra.
	 */
	private void startVideoSelector(){
		Intent intent=new Intent(this, VideoListActivity.class);
		intent.putExtra("select", 1);
		startActivityForResult(intent, VIDEO_RESULT);
	}
	
	/**
	 * The chosen document comes back under DOCUMENT_RESULT in the "document" extra.
	 */
	private void startDocumentSelector(){
		Intent intent=new Intent(this, DocumentsActivity.class);
		intent.putExtra("select", 1);
		startActivityForResult(intent, DOCUMENT_RESULT);
	}
	
	/**
	 * The attach button calls this instead of opening the options dialog while attachments exist.
	 */
	private void closeKeyboard(){
		InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
										     InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle out){
		super.onSaveInstanceState(out);
		// Keeps the pending camera URI across recreation; onCreate reads it back.
		out.putParcelable("tempPhotoURI", tempPhotoURI);
	}

	/**
	 * Creates a MediaStore row first so the camera writes to a known URI, kept in tempPhotoURI for
	 * CAMERA_RESULT; any failure only shows a toast.
	 */
	public void startCamera(){
		try{
			ContentValues values=new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, "tmp");
			tempPhotoURI=getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			Intent camIntent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempPhotoURI);
			startActivityForResult(camIntent, CAMERA_RESULT);
		}catch(Exception x){
			Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
		}
	}
	
	public void startGallery(){
		LegacyPhotoPicker.pick(this, GALLERY_RESULT);
	}
	
	private void startLocationPicker(){
		Intent intent=new Intent(this, SelectGeoPointActivity.class);
		startActivityForResult(intent, LOCATION_RESULT);
	}
	
	/**
	 * The resend path of VIEW_MSG_RESULT uses its own result code, so it is handled before the
	 * RESULT_OK check that guards every other request.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		if(requestCode==VIEW_MSG_RESULT){
			// the message view asks to resend a failed message
			if(resultCode==MessageViewActivity.RESULT_RESEND){
				// The failed copy is found by id and removed from the list before being sent again
				// as a new local message.
				int mid=intent.getIntExtra("mid", 0);
				Message msg=null;
				for(Message m:messages){
					if(m.id==mid){
						msg=m;
						break;
					}
				}
				if(msg==null)
					return;
				messages.remove(msg);
				updateList();
				// Photos are rebuilt from their PhotoAttachment; the other slots are null and take
				// the entry they were sent with.
				if(msg.attachments!=null && msg.attachments.length>0){
					String[] atts=new String[msg.attachments.length];
					String[] thumbs=new String[msg.attachments.length];
					for(int i=0;i<msg.attachments.length;i++){
						if(msg.attachments[i]==null){
							atts[i]=msg.sentAttachments[i];
							continue;
						}
						// A photo with oid 10 and pid 20 becomes "photo10_20", with its srcThumb
						// kept as the thumbnail for the new local message.
						atts[i]="photo"+((PhotoAttachment)msg.attachments[i]).oid+"_"+((PhotoAttachment)msg.attachments[i]).pid;
						thumbs[i]=((PhotoAttachment)msg.attachments[i]).srcThumb;
					}
					doSendMessage(msg.text, atts, thumbs);
				}else{
					doSendMessage(msg.text, null, null);
				}
			}
			return;
		}
		// Every other request adds an attachment only on RESULT_OK.
		if(resultCode!=RESULT_OK)
			return;
		if(requestCode==GALLERY_RESULT)
			attachView.add(intent.getData().toString());
		if(requestCode==CAMERA_RESULT)
			attachView.add(tempPhotoURI.toString());
		if(requestCode==LOCATION_RESULT)
			attachView.addLocation((GeoAttachment)intent.getParcelableExtra("point"));
		if(requestCode==AUDIO_RESULT){
			AudioFile af=(AudioFile)intent.getParcelableExtra("audio");
			// Pre-uploaded audio is passed as "audio"+oid+"_"+aid followed by the title and
			// artist, separated by "|".
			attachView.addAlreadyUploaded("audio"+af.oid+"_"+af.aid+"|"+af.title+"|"+af.artist);
			attachView.setVisibility(View.VISIBLE);
		}
		if(requestCode==VIDEO_RESULT){
			VideoFile vf=(VideoFile)intent.getParcelableExtra("video");
			attachView.addAlreadyUploaded("video"+vf.oid+"_"+vf.vid+"|"+vf.urlThumb);
			attachView.setVisibility(View.VISIBLE);
		}
		if(requestCode==DOCUMENT_RESULT){
			Document doc=(Document)intent.getParcelableExtra("document");
			// Pipes are removed from the title because doSendMessage splits on "|" and expects the
			// thumb at field 3, e.g. a title "a|b" becomes "ab".
			attachView.addAlreadyUploaded("doc"+doc.oid+"_"+doc.did+"|"+doc.title.replace("|", "")+"|"+doc.ext+"|"+doc.thumb);
			attachView.setVisibility(View.VISIBLE);
		}
		// The attach icon and the attach view reflect whether anything, a location included, is
		// now attached.
		if(attachView.getNumAttachments()>0 || attachView.hasLocation()){
			((ImageView)findViewById(R.id.chat_photo_btn)).setImageResource(R.drawable.ic_msg_add_attachment);
			attachView.setVisibility(View.VISIBLE);
		}else{
			((ImageView)findViewById(R.id.chat_photo_btn)).setImageResource(R.drawable.ic_msg_add_attachment_gray);
			attachView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * INVISIBLE rather than GONE keeps the header height while the spinner shows, so rows do not
	 * shift.
	 */
	private void loadHistoryPage() {
		loadMoreProgress.setVisibility(View.VISIBLE);
		loadMoreBtn.setVisibility(View.INVISIBLE);
		loadHistory();
	}

	/**
	 * Requests 20 messages starting at offset nMessages; a first page replaces the list, later
	 * pages are put in front of it while the scroll position is kept.
	 */
	private void loadHistory() {
		new MessagesGetHistory(peerID, nMessages, 20).setCallback(new MessagesGetHistory.Callback(){
			public void success(int total, Vector<Message> msgs){
				// The page is written to ChatCache, with nMessages==0 marking the first page.
				ChatCache.add(ChatActivity.this, peerID, msgs, nMessages==0);
				// Read flags are gathered before a possible clear, so fresh copies of already read
				// messages are set read again below.
				Vector<Integer> readIDs=new Vector<Integer>();
				for(Message m:messages){
					if(m.isServiceMessage)
						continue;
					if(m.readState)
						readIDs.add(m.id);
				}
				if(nMessages==0)
					messages.clear();
				// Empty-state text follows the server total, not just this page.
				emptyTextView.setVisibility(total>0 ? View.GONE : View.VISIBLE);
				nMessages+=msgs.size();
				int prevday=0;
				int idx=0;
				// The anchor row and its pixel offset are taken before inserting; itemOffset stays
				// -1 when there are too few children to measure.
				int sizeBeforeAdd=messages.size();
				int firstVisible=list.getFirstVisiblePosition();
				firstVisible=list.getFirstVisiblePosition();
				int itemOffset=-1;
				if(firstVisible==0){
					if(list.getChildCount()>2){
						firstVisible++;
						itemOffset=list.getChildAt(2).getTop();
						Log.d("vk", "itemOfset="+itemOffset);
					}
				}else{
					if(list.getChildCount()>1){
						itemOffset=list.getChildAt(1).getTop();
						Log.d("vk", "itemOfset="+itemOffset);
					}
				}
				// The page is inserted from index 0 upward in its own order, with prevday starting
				// again at 0, so its first message always gets a separator.
				for(Message m:msgs){
					int mday=m.time/86400;
					if(mday!=prevday){
						prevday=mday;
						Message sm=new Message();
						sm.isServiceMessage=true;
						sm.time=m.time-(m.time%86400);
						messages.add(idx, sm);
						idx++;
					}
					if(readIDs.contains(m.id))
						m.readState=true;
					messages.add(idx, m);
					idx++;
				}
				
				// remove duplicate service messages
				boolean sRemoved=false;
				int lastTime=0;
				// Compares each separator only with the previous separator; when the page's last
				// day equals the old first day, the repeated one is removed and sRemoved feeds the
				// scroll fix below.
				for(Message m:messages){
					if(m.isServiceMessage && m.time!=lastTime){
						lastTime=m.time;
					}else if(m.isServiceMessage){
						messages.remove(m);
						sRemoved=true;
						// The loop stops right after removing, because continuing a for-each over
						// a modified Vector would throw ConcurrentModificationException.
						break;
					}
				}
				
				Vector<Integer> unknownUsers=new Vector<Integer>();
				for(Message m:msgs){
					if(!knownUserNames.containsKey(m.sender) && !unknownUsers.contains(m.sender))
						unknownUsers.add(m.sender);
				}
				if(unknownUsers.size()>0)
					loadUsers(unknownUsers);
				
				updateList();
				
				loadMoreProgress.setVisibility(View.GONE);
				// More is available while the server total exceeds the messages loaded.
				loadMoreBtn.setVisibility(total>nMessages ? View.VISIBLE : View.GONE);
				if(sizeBeforeAdd>0){
					// The new position is the old one plus the idx rows inserted plus one, e.g.
					// firstVisible 3 and idx 25 give 29 at itemOffset; a removed separator takes
					// one back or adds Global.scale(17) to the offset.
					list.setSelectionFromTop(firstVisible+idx+1-(sRemoved && firstVisible>1 ? 1 : 0), (sRemoved && firstVisible<=1 ? Global.scale(17) : 0)+itemOffset);
				}
				// Mirrors the full list into LongPollService so a later onCreate takes the cached
				// path, and stores whether older messages remain for the button there.
				if(!LongPollService.cachedDialogs.containsKey(peerID))
					LongPollService.cachedDialogs.put(peerID, new Vector<Message>());
				LongPollService.cachedDialogs.get(peerID).clear();
				LongPollService.cachedDialogs.get(peerID).addAll(messages);
				if(isForeground)
					markAllAsRead();
				progress.setVisibility(View.GONE);
				LongPollService.dialogsMoreAvailable.put(peerID, total>nMessages);
			}
			// On failure both spinners go away and the button comes back so the user can retry.
			public void fail(int ecode, String emsg){
				Log.d("vk", ecode+" "+emsg);
				loadMoreProgress.setVisibility(View.GONE);
				loadMoreBtn.setVisibility(View.VISIBLE);
				Toast.makeText(ChatActivity.this, getResources().getString(R.string.err_text), Toast.LENGTH_SHORT).show();
				progress.setVisibility(View.GONE);
			}
		}).exec(this);
	}
	
	/**
	 * Fetches names and photos (a larger photo field on denser screens), then snapshots both maps
	 * into LongPollService for this peer and reloads the visible images.
	 */
	private void loadUsers(Vector<Integer> uids){
		new UsersGet(uids, new String[]{ Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec"}).setCallback(new UsersGet.Callback(){
			public void success(Vector<UserProfile> profiles){
				for(UserProfile p:profiles){
					knownUserNames.put(p.uid, p.fullName);
					knownUserPhotos.put(p.uid, p.photo);
				}
				LongPollService.cachedKnownUsernames.put(peerID, new HashMap<Integer, String>());
				LongPollService.cachedKnownUsernames.get(peerID).putAll(knownUserNames);
				LongPollService.cachedKnownUserphotos.put(peerID, new HashMap<Integer, String>());
				LongPollService.cachedKnownUserphotos.get(peerID).putAll(knownUserPhotos);
				imgLoader.load(viStart, viCount);
				// updateTyping touches views, so it is posted to the UI thread.
				runOnUiThread(new Runnable(){
					public void run(){
						updateTyping();
					}
				});
			}
			public void fail(int ecode, String emsg){	
			}
		}).exec();
	}
	
	/**
	 * Pairs with registerReceiver in onCreate.
	 */
	public void onDestroy(){
		super.onDestroy();
		unregisterReceiver(msgReceiver);
	}
	
	/**
	 * While not in the foreground, new messages and history loads are not marked as read.
	 */
	public void onPause(){
		super.onPause();
		isForeground=false;
		activeUserID=-1;
	}
	
	/**
	 * Marks everything read on each return to the foreground, and publishes this peer as the
	 * active one.
	 */
	public void onResume(){
		super.onResume();
		LegacyCallsActivity.attach(this);
		isForeground=true;
		markAllAsRead();
		activeUserID=peerID;
	}
	
	/**
	 * Returns true when something was sent or an upload started, so the caller clears the field;
	 * empty text with no attachments or location returns false.
	 */
	private boolean sendMessage(String msg){
		boolean sent=false;
		// attachments prefixed with "A" are already uploaded
		int numUploadable=0;
		for(int i=0;i<attachView.getNumAttachments();i++){
			if(!attachView.getUriAt(i).startsWith("A"))
				numUploadable++;
		}
		// If any attachment still needs uploading, everything goes through uploadNextPhoto, which
		// sends only after the last entry.
		if(numUploadable>0){
			String[] atts=new String[attachView.getNumAttachments()];
			final String[] thumbs=new String[attachView.getNumAttachments()];
			final ProgressDialog pdlg=new ProgressDialog(this);
			pdlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pdlg.setMessage("...");
			pdlg.setTitle(R.string.chat_attach_sending);
			// Cancelling stops the current upload, rewinds the attachment index and puts the text
			// back in the field.
			pdlg.setOnCancelListener(new OnCancelListener(){
				public void onCancel(DialogInterface dialog){
					if(UploaderService.currentInstance!=null){
						UploaderService.currentInstance.cancel(attachView.getCurrent().toString());
						pdlg.dismiss();
						Toast.makeText(ChatActivity.this, R.string.upload_canceled, Toast.LENGTH_SHORT).show();
						attachView.resetIndex();
						((EditText)(writeBar.findViewById(R.id.chat_msg_edit))).setText(msg);
					}
				}
			});
			pdlg.show();
			uploadNextPhoto(atts, thumbs, msg, pdlg, 0);
			sent=true;
		}else if(msg.length()>0 || attachView.getNumAttachments()>0 || attachView.hasLocation()){
			String[] atts=null;
			if(attachView.getNumAttachments()>0){
				atts=new String[attachView.getNumAttachments()];
				for(int i=0;i<atts.length;i++)
					atts[i]=attachView.getUriAt(i).substring(1);
			}
			doSendMessage(msg, atts, null);
			attachView.reset();
			sent=true;
		}
		return sent;
	}
	
	/**
	 * Handles entry i and continues with i+1 from the upload callback or directly, so atts and
	 * thumbs end up in attachment order; the last entry sends the message.
	 */
	private void uploadNextPhoto(final String[] atts, final String[] thumbs, final String msg, final ProgressDialog pdlg, final int i){
		final String file=attachView.getNext();
		final Runnable runnable=new Runnable(){

			// sync and r carry the user's yes or no from the UI thread back to the uploader thread
			// blocked in uploadFailed, which returns true for yes and false for no.
			Object sync=new Object();
			boolean r=false;
			
			public void run(){
				// wait until the uploader service is running
				if(UploaderService.currentInstance==null){
					// The service started below may not exist yet, so the runnable polls every 100
					// ms until UploaderService.currentInstance is set.
					contentView.postDelayed(this, 100);
					return;
				}
				final int _i=i;
				UploaderService.currentInstance.setCallbackForFile(file.toString(), new UploaderService.UploadCallback() {
					public boolean uploadFailed(){
						runOnUiThread(new Runnable(){
							public void run(){
								new AlertDialog.Builder(ChatActivity.this).setTitle(R.string.error).setMessage(R.string.uploading_photo_alert).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int which){
										r=true;
										synchronized (sync) {
											sync.notify();
										}
									}
								}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int which){
										r=false;
										UploaderService.currentInstance.cancel(attachView.getCurrent().toString());
										pdlg.dismiss();
										Toast.makeText(ChatActivity.this, R.string.upload_canceled, Toast.LENGTH_SHORT).show();
										attachView.resetIndex();
										((EditText)(writeBar.findViewById(R.id.chat_msg_edit))).setText(msg);
										synchronized(sync){
											sync.notify();
										}
									}
								}).show();
							}
						});
						// block the uploader thread until the user answers
						try{
							synchronized (sync) {
								sync.wait();
							}
						}catch(Exception x){}
						return r;
					};
					public void uploadDone(final String itemID, final Attachment att){
						runOnUiThread(new Runnable(){
							public void run(){
								atts[_i]=itemID;
								PhotoAttachment pa=(PhotoAttachment)att;
								// Thumb size follows density: up to 1 takes "m", up to 1.5 takes
								// "q" if present, higher takes "r" if present, each falling back
								// to "m".
								if(Global.displayDensity<=1)
									thumbs[_i]=pa.images.get("m").url;
								else if(Global.displayDensity<=1.5)
									thumbs[_i]=pa.images.containsKey("q") ? pa.images.get("q").url : pa.images.get("m").url;
								else
									thumbs[_i]=pa.images.containsKey("r") ? pa.images.get("r").url : pa.images.get("m").url;
								// Only the last index sends; any other index hands over to the
								// next entry.
								if(_i==attachView.getNumAttachments()-1){
									pdlg.dismiss();
									doSendMessage(msg, atts, thumbs);
									attachView.reset();
								}else{
									uploadNextPhoto(atts, thumbs, msg, pdlg, _i+1);
								}
							}
						});
					};
					public void setProgress(final int progress, final int total) {
						runOnUiThread(new Runnable(){
							public void run(){
								// A progress of -1 switches the dialog to indeterminate.
								if(progress != -1){
									pdlg.setIndeterminate(false);
									pdlg.setMax(total);
									pdlg.setProgress(progress);
								}else
									pdlg.setIndeterminate(true);
							}
						});
					}
				});
			}
		};
		
		// Computes the "n of total" numbers over uploadable entries only; for [Aaudio, photo,
		// photo] with i=2 this gives 2 of 2, with i=1 it gives 1 of 2.
		int numUploadable=0, uploadNum=0;
		for(int ii=0;ii<attachView.getNumAttachments();ii++){
			if(!attachView.getUriAt(ii).startsWith("A")){
				numUploadable++;
				if(ii<=i)
					uploadNum=numUploadable;
			}
		}
		// The service is started first and the callback attached once the instance exists.
		if(!file.startsWith("A")){
			Intent intent=new Intent(this, UploaderService.class);
			intent.putExtra("file", file.toString());
			intent.putExtra("type", UploaderService.TYPE_MESSAGE_PHOTO);
			startService(intent);
			final ProgressDialog pd=pdlg;
			pd.setMessage(getResources().getString(R.string.chat_attach_sending_descr, uploadNum, numUploadable));
			contentView.post(runnable);
		}else{
			// Pre-uploaded entries are "A" + id + "|" + extra fields, and everything after the "A"
			// goes into atts; e.g. "Avideo1_2|thumb" gives "video1_2|thumb". Their thumbs slot stays null.
			atts[i]=file.substring(1);
			if(i==attachView.getNumAttachments()-1){
				pdlg.dismiss();
				doSendMessage(msg, atts, thumbs);
				attachView.reset();
			}else{
				uploadNextPhoto(atts, thumbs, msg, pdlg, i+1);
			}
		}
	}
	
	/**
	 * Shows an optimistic local message, caches it and scrolls down, then sends; the addOwnMessage
	 * permit allows one send at a time.
	 */
	private void doSendMessage(final String msg, String[] attachments, String[] thumbs){
		if(!LongPollService.addOwnMessage.tryAcquire()){
			// Only the text is queued; when it is drained, sendMessage reads attachments from
			// attachView at that moment.
			msgQueue.add(msg);
			return;
		}
		final Message m=new Message();
		m.out=true;
		m.sender=Global.uid;
		m.text=msg;
		m.id=tempID--;
		m.time=(int)(System.currentTimeMillis()/1000l);
		if(attachments!=null){
			m.sentAttachments=attachments;
			m.attachments=new Attachment[attachments.length];
			for(int i=0;i<attachments.length;i++){
				if(attachments[i].startsWith("photo")){
					// "photo10_20|x" keeps "photo10_20", loses "photo" and splits to ["10","20"],
					// giving oid 10 and pid 20.
					String[] ap=attachments[i].split("\\|")[0].replace("photo", "").split("_");
					m.attachments[i]=new PhotoAttachment(thumbs[i], null, Integer.parseInt(ap[0]), Integer.parseInt(ap[1]), 0);
					m.photoURLs.add(thumbs[i]);
					m.attachCount[Message.ATTACH_PHOTO]++;
				}else if(attachments[i].startsWith("video")){
					m.attachCount[Message.ATTACH_VIDEO]++;
					// Field 1 of a video entry is its thumbnail URL, e.g. "video1_2|url" gives
					// "url".
					m.videoThumbs.add(attachments[i].split("\\|")[1]);
				}else if(attachments[i].startsWith("audio")){
					m.attachCount[Message.ATTACH_AUDIO]++;
				}else if(attachments[i].startsWith("doc")){
					m.attachCount[Message.ATTACH_DOCUMENT]++;
					// Document entries are doc, title, ext and thumb separated by "|"; a trailing
					// "|" means no thumb, stored as null.
					m.docThumbs.add(attachments[i].endsWith("|") ? null : attachments[i].split("\\|")[3]);
					m.docNames.add(attachments[i].split("\\|")[1]);
				}
			}
		}
		// The location is taken from attachView at call time, as is the one passed to
		// MessagesSend.
		if(attachView.hasLocation())
			m.attachCount[Message.ATTACH_LOCATION]=1;
		messages.add(m);
		Vector<Message> vm=new Vector<Message>();
		vm.add(m);
		// false marks this as an added message, not a first history page.
		ChatCache.add(this, peerID, vm, false);
		updateListAndScroll();
		new MessagesSend(peerID, msg, attachments, attachView.getLocation()).setCallback(new MessagesSend.Callback(){
			public void success(int mid){
				// The temporary negative id is replaced by the server id, so later broadcasts for
				// this message match it.
				m.id=mid;
				LongPollService.addOwnMessage.release();
				if(msgQueue.size()>0)
					sendMessage(msgQueue.remove(0));
			}
			// The message stays in the list marked failed; the message view can ask to resend it
			// through VIEW_MSG_RESULT.
			public void fail(int ecode, String emsg){
				m.sendFailed=true;
				updateList();
				LongPollService.addOwnMessage.release();
				if(msgQueue.size()>0)
					sendMessage(msgQueue.remove(0));
				if(ecode==7){
					try{
						// Error code 7 gets a dialog, any other a toast; an exception while
						// showing the dialog is ignored.
						new AlertDialog.Builder(ChatActivity.this)
							.setTitle(R.string.msg_not_sent_title)
							.setMessage(R.string.msg_not_sent)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton(R.string.ok, null)
							.show();
					}catch(Exception x){}
				}else{
					Toast.makeText(ChatActivity.this, R.string.msg_error, Toast.LENGTH_LONG).show();
				}
			}
		}).exec(this);
	}
	
	public void onShowAddAttach(){
		showAddAttachmentDialog();
	}
	
	public void onAllAttachmentsRemoved(){
		((ImageView)findViewById(R.id.chat_photo_btn)).setImageResource(R.drawable.ic_msg_add_attachment_gray);
		attachView.setVisibility(View.GONE);
	}
	
	/**
	 * attachView.show is set to the opposite of keyboard visibility.
	 */
	public void onKeyboardStateChanged(boolean visible){
		attachView.show=!visible;
	}
	
	private void sendTypingIfNeeded(){
		// Throttles to one request per 5 s; the time is stored before the request, so a burst of
		// edits sends only once.
		if(System.currentTimeMillis()-lastTypingRequest<5000)
			return;
		lastTypingRequest=System.currentTimeMillis();
		new MessagesSetActivity(peerID).setCallback(new MessagesSetActivity.Callback(){
			public void success(){
				lastTypingRequest=System.currentTimeMillis();
			}
			public void fail(int ecode, String emsg){
				
			}
		}).exec();
	}
	
	/**
	 * Only a change of the visible range restarts the 300 ms debounce; steady scrolling keeps
	 * pushing the load further out.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
		if(viStart!=firstVisibleItem || viCount!=visibleItemCount){
			if(timer!=null)
				timer.cancel();
			timer=new Timer();
			timer.schedule(new ScrollStopTimerTask(), 300);
			viCount=visibleItemCount;
			viStart=firstVisibleItem;
		}
	}
	
	/**
	 * Pending image loads are cancelled when a finger starts dragging the list.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState){
		if(scrollState==OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
			imgLoader.cancel();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		LegacyCallsActivity.addMenu(this, menu);
		return true;
	}
	
	/**
	 * Collects incoming, unread, non-service messages and marks them read in one request; nothing
	 * is sent when there are none.
	 */
	private void markAllAsRead(){
		Vector<Integer> mids=new Vector<Integer>();
		for(Message m:messages){
			if(m.isServiceMessage || m.out || m.readState)
				continue;
			mids.add(m.id);
		}
		if(mids.size()>0)
			new MessagesMarkAsRead(mids).exec();
	}
	
	/**
	 * Runs on its Timer's thread once scrolling has paused for 300 ms and loads images for the
	 * last reported range.
	 */
	private class ScrollStopTimerTask extends TimerTask{
		// The timer this task was scheduled on; a newer one made by onScroll is left alone.
		private final Timer owner=timer;
		public void run(){
			// Cancelling the owning timer ends its thread after this one run.
			owner.cancel();
			imgLoader.load(viStart, viCount);
		}
	}
	
	/**
	 * Each action is checked by its own if, and every branch works on the shared messages list.
	 */
	private BroadcastReceiver msgReceiver=new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent){
			// Only new messages for this peer are taken; one whose id is already present is
			// skipped, including a local message once MessagesSend has set its server id.
			if("com.syvitix.android.NEW_MESSAGE".equals(intent.getAction()) && intent.getIntExtra("peer_id", 0)==peerID){
				Message msg=intent.getParcelableExtra("message");
				for(Message m:messages){
					if(m.id==msg.id){
						// this message has already been added
						return;
					}
				}
				messages.add(msg);
				if(!knownUserNames.containsKey(msg.sender)){
					Vector<Integer> v=new Vector<Integer>();
					v.add(msg.sender);
					loadUsers(v);
				}
				updateList();
				if(isForeground)
					markAllAsRead();
				// An incoming message in a one-to-one conversation means the peer stopped typing.
				if(peerID<2000000000 && !msg.out)
					showTyping(false);
			}
			if("com.syvitix.android.MESSAGE_RSTATE_CHANGED".equals(intent.getAction())){
				int mid=intent.getIntExtra("msg_id", 0);
				boolean state=intent.getBooleanExtra("read_state", false);
				for(Message msg:messages){
					if(msg.id==mid){
						msg.readState=state;
						updateList();
						break;
					}
				}
			}
			if("com.syvitix.android.MESSAGE_DELETED".equals(intent.getAction())){
				int mid=intent.getIntExtra("msg_id", 0);
				for(Message msg:messages){
					if(msg.id==mid){
						// The loop ends right after removing, so the for-each never continues over
						// a modified Vector.
						messages.remove(msg);
						updateList();
						break;
					}
				}
			}
			if("com.syvitix.android.USER_PRESENCE".equals(intent.getAction())){
				int uid=intent.getIntExtra("uid", 0);
				// The title is rebuilt with or without the online icon; coming online also hides
				// the footer, last-seen text included.
				if(uid==peerID){
					boolean online=intent.getBooleanExtra("online", false);
					((ExTextView)findViewById(R.id.title_text_view)).setHTML(getIntent().getStringExtra(EXTRA_TITLE)+(online ? " <img src='"+(R.drawable.ic_chat_online)+"'/>" : ""));
					if(online)
						showTyping(false);
				}
			}
			if("com.syvitix.android.TYPING".equals(intent.getAction())){
				int uid=intent.getIntExtra("uid", 0);
				// The uid extra is compared with peerID; in multi-user chats the "user" extra
				// names who is typing.
				if(uid==peerID){
					if(peerID<2000000000){
						updateTyping();
						showTyping(true);
						restartTypingTimer();
					}else{
						// The typer is added once, fetched if unknown, and gets a fresh 7 s
						// countdown before the text is rebuilt.
						int uid1=intent.getIntExtra("user", 0);
						if(!typingUsers.contains(uid1))
							typingUsers.add(uid1);
						if(!knownUserNames.containsKey(uid1)){
							Vector<Integer> v=new Vector<Integer>();
							v.add(uid1);
							loadUsers(v);
						}
						restartTypingTimer(uid1);
						updateTyping();
					}
				}
			}
				
		}
	};
	
	/**
	 * Renders messages directly; getItem and getItemId are unused because the click handlers read
	 * the messages vector themselves.
	 */
	private class MessagesAdapter extends BaseAdapter{
		public int getCount(){
			return messages.size();
		}
		public Object getItem(int position){
			return null;
		}
		public long getItemId(int position){
			return 0;
		}
		
		/**
		 * Type 0 is a message and type 1 a separator, so a recycled view always matches the branch
		 * in getView.
		 */
		public int getItemViewType(int pos){
			return messages.elementAt(pos).isServiceMessage ? 1 : 0;
		}
		
		public int getViewTypeCount(){
			return 2;
		}
		
		/**
		 * Separators cannot be clicked or long-pressed.
		 */
		public boolean isEnabled(int pos){
			return !messages.elementAt(pos).isServiceMessage;
		}
		
		public View getView(int pos, View view, ViewGroup parent){
			Message msg=messages.elementAt(pos);
			if(!msg.isServiceMessage){
				if(view==null){
					// New MessageViews are told whether this is a multi-user chat, which uses
					// sender photos.
					view=new MessageView(ChatActivity.this, peerID>2000000000);
					view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				}
				((MessageView)view).setData(msg.out, msg.text, msg.attachCount, msg.readState, msg.sendFailed, msg);
				
				// In chats the sender photo is taken from the loader if loaded, else cleared, so a
				// recycled row never shows a previous sender.
				if(peerID>2000000000){
					if(imgLoader.isAlreadyLoaded(knownUserPhotos.get(messages.elementAt(pos).sender)))
						((MessageView)view).setPhoto(imgLoader.getImage(knownUserPhotos.get(messages.elementAt(pos).sender)));
					else
						((MessageView)view).setPhoto(null);
				}
				// Thumbnail slots are numbered photos first, then videos, then documents with a
				// thumb, the same order getImageURL uses; two photos and one video give slots 0, 1
				// and 2.
				int tn=0;
				for(int i=0;i<msg.photoURLs.size();i++){
					if(imgLoader.isAlreadyLoaded(msg.photoURLs.get(i)))
						((MessageView)view).setAttPhoto(tn, imgLoader.getImage(msg.photoURLs.get(i)));
					else
						((MessageView)view).setAttPhoto(tn, null);
					tn++;
				}
				for(int i=0;i<msg.videoThumbs.size();i++){
					if(imgLoader.isAlreadyLoaded(msg.videoThumbs.get(i)))
						((MessageView)view).setAttPhoto(tn, imgLoader.getImage(msg.videoThumbs.get(i)));
					else
						((MessageView)view).setAttPhoto(tn, null);
					tn++;
				}
				for(int i=0;i<msg.docThumbs.size();i++){
					if(msg.docThumbs.get(i)==null)
						continue;
					if(imgLoader.isAlreadyLoaded(msg.docThumbs.get(i)))
						((MessageView)view).setAttPhoto(tn, imgLoader.getImage(msg.docThumbs.get(i)));
					else
						((MessageView)view).setAttPhoto(tn, null);
					tn++;
				}
			}else{
				TextView view2;
				if(view==null){
					view2=new TextView(ChatActivity.this);
					view=view2;
					view2.setTextColor(0xff8696a9);
					view2.setGravity(Gravity.CENTER);
					view2.setTextSize(12);
					view2.setShadowLayer(0.0000001f, 0f, 1f, 0xfff0f4f7);
					view2.setTypeface(Typeface.create(view2.getTypeface(), Typeface.BOLD));
				}else{
					view2=(TextView)view;
				}
				// Separators show their own text if any, otherwise the day of their time.
				if(msg.text!=null)
					view2.setText(msg.text);
				else
					view2.setText(Global.langDateDay(msg.time));
			}
			
			return view;
		}
	}
	
	/**
	 * Tells ListImageLoader which image URLs each message row needs, and puts loaded bitmaps into
	 * rows still on screen.
	 */
	private class ChatPhotosAdapter extends ListImageLoaderAdapter{
		public int getItemCount(){
			return messages.size();
		}
		
		/**
		 * Counts photos, videos and documents with a non-empty thumb, plus one sender photo in
		 * chats; separators and out-of-range items count 0.
		 */
		public int getImageCountForItem(int item){
			if(item<0 || item>=messages.size())
				return 0;
			int n=messages.get(item).photoURLs.size()+messages.get(item).videoThumbs.size();
			for(String s:messages.get(item).docThumbs)
				if(s!=null && s.length()>0)
					n++;
		 	return messages.elementAt(item).isServiceMessage ? 0 : (n+(peerID>2000000000 ? 1 : 0));
		}
		
		/**
		 * In chats image 0 is the sender photo and the rest shift by one; with two photos and one
		 * video, 1-2 are photos, 3 the video and 4 the first document thumb.
		 */
		public String getImageURL(int item, int image){
			if(peerID>2000000000){
				if(image==0)
					return knownUserPhotos.get(messages.elementAt(item).sender);
				else
					image--;
			}
			if(image<messages.elementAt(item).photoURLs.size())
				return messages.elementAt(item).photoURLs.elementAt(image);
			else{
				image-=messages.elementAt(item).photoURLs.size();
				if(image<messages.elementAt(item).videoThumbs.size()){
					return messages.elementAt(item).videoThumbs.elementAt(image);
				}else{
					image-=messages.elementAt(item).videoThumbs.size();
					int n=0;
					for(String s:messages.get(item).docThumbs){
						if(s!=null && s.length()>0){
							if(n==image)
								return s;
							n++;
						}
					}
				}
			}
			return null;
		}
		
		/**
		 * item is a messages index; rows outside the visible range after removing the header are
		 * skipped, and the child index is item plus header count minus first visible position.
		 */
		public void imageLoaded(final int item, final int image, final Bitmap bitmap){
			if(item<(list.getFirstVisiblePosition()-list.getHeaderViewsCount()) || item>(list.getLastVisiblePosition()-list.getHeaderViewsCount()))
				return;
			runOnUiThread(new Runnable(){
				public void run(){
					View view=list.getChildAt(item+list.getHeaderViewsCount()-list.getFirstVisiblePosition());
					// The type check skips separator rows, which are plain TextViews.
					if(view!=null && view instanceof MessageView){
						if(peerID>2000000000){
							if(image==0)
								((MessageView)view).setPhoto(bitmap);
							else
								((MessageView)view).setAttPhoto(image-1, bitmap);
						}else{
							((MessageView)view).setAttPhoto(image, bitmap);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Posts to the UI thread so it may be called from any callback thread; it notifies the wrapped
	 * MessagesAdapter and reloads images for the visible range.
	 */
	public void updateList(){
		runOnUiThread(new Runnable(){
			public void run(){
				if(messages.size()>0)
					emptyTextView.setVisibility(View.GONE);
				((BaseAdapter)((HeaderViewListAdapter)list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
				if(imgLoader!=null) imgLoader.load(list.getFirstVisiblePosition(), list.getLastVisiblePosition()-list.getFirstVisiblePosition());
			}
		});
	}
	
	/**
	 * Like updateList, but also selects the last row; getCount includes header and footer, so that
	 * last row is the footer.
	 */
	public void updateListAndScroll(){
		runOnUiThread(new Runnable(){
			public void run(){
				if(messages.size()>0)
					emptyTextView.setVisibility(View.GONE);
				((BaseAdapter)((HeaderViewListAdapter)list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
				if(imgLoader!=null) imgLoader.load(list.getFirstVisiblePosition(), list.getLastVisiblePosition()-list.getFirstVisiblePosition());
				list.setSelection(list.getCount()-1);
			}
		});
	}
	
	/**
	 * Waits 100 ms so the list has laid out new rows before scrolling, either smoothly or by a
	 * jump to the last message.
	 */
	private void postScrollDown(final boolean smooth){
		list.postDelayed(new Runnable(){
			public void run(){
				if(smooth)
					list.scrollDown();
				else
					list.setSelection(messages.size()-1);
			}
		}, 100);
	}
	
	/**
	 * Inflated write_bar holding chat_msg_edit and chat_send_btn; it is set in onCreate before any
	 * listener reads it.
	 */
	private View writeBar;
}
