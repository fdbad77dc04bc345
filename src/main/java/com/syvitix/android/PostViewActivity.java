/*
 * Shows a post from the intent's "entry" extra with its comments, and lets the user like, repost,
 * comment, reply, copy the text and delete. onCreate builds the views, binds the buttons,
 * refreshes wall posts with WallGetById and loads the first page of comments. Each action changes
 * entry, redraws the counters with updateActions and announces the new state with broadcastUpdate.
 * The load, send and delete paths keep loadedComments, totalComments and entry.numComments in
 * step. The loading and likeRunning flags drop a request made while another of the same kind is
 * still running.
 */
package com.syvitix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.WallAddComment;
import com.syvitix.android.api.WallDelete;
import com.syvitix.android.api.WallGetById;
import com.syvitix.android.api.WallLike;
import com.syvitix.android.ui.HighlightDrawable;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One post ("entry") with its comments: a wall post (type 0), a photo (1) or a video (2); a board
 * topic (3) is handed to BoardTopicsActivity. Likes,
 * reposts, comments and deletion are broadcast as POST_UPDATED / POST_DELETED so the feed and the
 * walls follow. Flags read here: 2 comments allowed, 4 reposted by me, 8 liked by me, 64 may be
 * deleted by me; "is_admin" also allows deletion.
 */
public class PostViewActivity extends CustomTitleActivity {
	private NewsEntry entry;
	private NewsItemView postView;
	private LinearLayout commentsView;
	private View loadMoreView;
	private EditText commentEdit;
	private ScrollView scroll;
	/**
	 * loadedComments is both the number of comments shown and the offset of the next page;
	 * totalComments is the server's count from the last page; replyTo is the id of the comment a
	 * new comment answers, 0 for none.
	 */
	private int loadedComments=0, totalComments=0, replyTo=0;
	/**
	 * Set while a request runs, so a second tap before it ends does nothing.
	 */
	private boolean loading=false, likeRunning=false;

	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		entry=getIntent().getParcelableExtra("entry");
		// A board topic (type 3, from the notifications) is shown by the board screen.
		if(entry.type==3){
			Intent intent=new Intent(this, BoardTopicsActivity.class);
			// A topic's ownerID is the negative group id: ownerID -42 opens the board of group 42.
			intent.putExtra("gid", -entry.ownerID);
			intent.putExtra("tid", entry.postID);
			intent.putExtra("title", entry.text);
			startActivity(intent);
			// finish removes this screen, so going back from the board does not land on an empty
			// post view.
			finish();
			return;
		}
		setTitle(entry.type==1 ? R.string.photo : entry.type==2 ? R.string.video : R.string.wall_view);
		LinearLayout root=new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		scroll=new ScrollView(this);
		scroll.setBackgroundColor(0xffffffff);
		LinearLayout inner=new LinearLayout(this);
		inner.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(inner);
		// Height 0 with weight 1 gives the scroll view all the height the comment bar leaves,
		// which keeps the bar at the bottom.
		root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
		View header=View.inflate(this, R.layout.post_view_header, null);
		inner.addView(header);
		loadMoreView=View.inflate(this, R.layout.load_more_comments, null);
		loadMoreView.setVisibility(View.GONE);
		// The load-more row sits above the comments because older pages are inserted on top; it
		// stays hidden until updateLoadMore finds more to load.
		inner.addView(loadMoreView);
		commentsView=new LinearLayout(this);
		commentsView.setOrientation(LinearLayout.VERTICAL);
		inner.addView(commentsView);
		View bar=View.inflate(this, R.layout.comment_bar, null);
		root.addView(bar);
		setContentView(root);
		// Started from the widget or a notification, the app may not be initialised yet.
		impl.initGlobal();

		postView=(NewsItemView)View.inflate(this, R.layout.news_item, null);
		postView.setBackgroundDrawable(new HighlightDrawable());
		// The comments are listed below, so the feed's last-comment preview is left out.
		entry.lastComment=null;
		postView.setData(entry);
		((ViewGroup)findViewById(R.id.wall_view_scroll)).addView(postView, 0);
		// The list row shows a preview; here the whole text is shown, with working links.
		TextView text=(TextView)postView.findViewById(R.id.post_view);
		// This replaces the preview that setData put in the same view.
		text.setText(Html.fromHtml(entry.text==null ? "" : entry.text.replace("\n", "<br/>")));
		text.setMovementMethod(LinkMovementMethod.getInstance());
		View.OnClickListener openWall=new View.OnClickListener(){
			public void onClick(View v){
				Intent intent=new Intent(PostViewActivity.this, WallActivity.class);
				intent.putExtra("wall_id", entry.userID);
				startActivity(intent);
			}
		};
		postView.findViewById(R.id.user_photo).setOnClickListener(openWall);
		postView.findViewById(R.id.poster_name_view).setOnClickListener(openWall);
		ImageLoader loader=new ImageLoader();
		loader.add((ImageView)postView.findViewById(R.id.user_photo), false, 0);
		ViewGroup atts=(ViewGroup)postView.findViewById(R.id.post_attach_container);
		// Attachment i is paired with child i of the container that setData filled; the loop stops
		// at the shorter of the two.
		for(int i=0;i<entry.attachments.size() && i<atts.getChildCount();i++){
			Attachment att=entry.attachments.get(i);
			if(att instanceof PhotoAttachment){
				// The URL goes in the view's tag before the view is queued on the loader, the same
				// way commentView does it.
				atts.getChildAt(i).setTag(((PhotoAttachment)att).getThumbURL());
				loader.add((ImageView)atts.getChildAt(i), true, 0);
			}
			if(att instanceof VideoAttachment){
				ImageView iv=(ImageView)atts.getChildAt(i).findViewById(R.id.video_preview);
				iv.setTag(((VideoAttachment)att).image);
				loader.add(iv, false, 0);
			}
		}
		loader.start();
		LegacyPostViews.open(this, findViewById(R.id.wall_view_scroll), entry.type, entry.ownerID, entry.postID);

		findViewById(R.id.post_btn_like_w).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				like(!entry.flag(8), false);
			}
		});
		findViewById(R.id.post_btn_retweet_w).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				new AlertDialog.Builder(PostViewActivity.this).setMessage(R.string.confirm_retweet)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface d, int w){
						// The repost goes through like with like=true, so it also sets the liked
						// flag.
						like(true, true);
					}
				}).setNegativeButton(R.string.no, null).show();
			}
		});
		findViewById(R.id.post_btn_comment_w).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				commentEdit.requestFocus();
			}
		});
		findViewById(R.id.wall_view_nlikesw).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent intent=new Intent(PostViewActivity.this, UserListActivity.class);
				intent.putExtra("type", UserListActivity.TYPE_LIKES);
				intent.putExtra("ltype", entry.type);
				intent.putExtra("oid", entry.ownerID);
				intent.putExtra("item_id", entry.postID);
				intent.putExtra("title", getResources().getString(R.string.liked));
				startActivity(intent);
			}
		});
		loadMoreView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				loadComments();
			}
		});
		commentEdit=(EditText)findViewById(R.id.wall_view_comment_edit);
		// The comment box is shown only when flag 2 allows commenting; the WallGetById reply
		// applies the same check again.
		findViewById(R.id.wall_view_comment_box).setVisibility(entry.flag(2) ? View.VISIBLE : View.GONE);
		findViewById(R.id.wall_send_btn).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				sendComment();
			}
		});

		ImageView btnMenu=new ImageView(this);
		btnMenu.setImageResource(R.drawable.ic_btn_menu);
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
		lp.gravity=Gravity.CENTER_VERTICAL;
		lp.rightMargin=Global.scale(3);
		btnMenu.setLayoutParams(lp);
		btnMenu.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				showOptions();
			}
		});
		addViewAtRight(btnMenu);

		// Runs once with the values from the intent so the buttons show at once, before any fresh
		// data arrives.
		updateActions();
		// Only wall posts can be fetched again; the reply brings current counters and flags.
		if(entry.type==0){
			// The id is owner and post joined by "_", e.g. "-5_120" for post 120 on the wall of
			// group 5.
			new WallGetById(new String[]{entry.ownerID+"_"+entry.postID}).setCallback(new WallGetById.Callback(){
				public void success(final NewsEntry[] entries){
					// The counters and views are changed on the UI thread.
					runOnUiThread(new Runnable(){
						public void run(){
							// An empty reply keeps the values from the intent and only shows a
							// toast.
							if(entries.length==0){
								Toast.makeText(PostViewActivity.this, R.string.post_not_found, Toast.LENGTH_SHORT).show();
								return;
							}
							entry.numLikes=entries[0].numLikes;
							entry.numComments=entries[0].numComments;
							// The flags are replaced as a whole, so liked, reposted and
							// commentable all follow the server.
							entry.flags=entries[0].flags;
							findViewById(R.id.wall_view_comment_box).setVisibility(entry.flag(2) ? View.VISIBLE : View.GONE);
							updateActions();
						}
					});
				}
				// On failure the values from the intent stay in place.
				public void fail(int ecode, String emsg){
				}
			}).exec(this);
		}
		// Loads the first page once all views and listeners exist.
		loadComments();
	}

	private boolean canDelete(){
		// Only wall posts qualify, so photos and videos never get a delete item, matching
		// deletePost, which calls WallDelete.
		return entry.type==0 && (entry.ownerID==Global.uid || entry.userID==Global.uid || entry.flag(64) || getIntent().getBooleanExtra("is_admin", false));
	}

	/**
	 * Redraws the like and comment counters, the comment and repost buttons and the likers line
	 * from entry; every path that changes entry's counters or flags calls it.
	 */
	private void updateActions(){
		boolean liked=entry.flag(8);
		((TextView)findViewById(R.id.post_btn_like)).setText(getResources().getString(R.string.like)+(entry.numLikes>0 ? " "+entry.numLikes : ""));
		findViewById(R.id.post_like_icon).setVisibility(liked ? View.VISIBLE : View.GONE);
		((TextView)findViewById(R.id.post_btn_comment)).setText(getResources().getString(R.string.comments)+(entry.numComments>0 ? " "+entry.numComments : ""));
		findViewById(R.id.post_btn_comment_w).setVisibility(entry.flag(2) ? View.VISIBLE : View.GONE);
		// Own posts and posts already reposted cannot be reposted.
		findViewById(R.id.post_btn_retweet_w).setVisibility(entry.flag(4) || entry.ownerID==Global.uid ? View.GONE : View.VISIBLE);
		TextView nlikes=(TextView)findViewById(R.id.wall_view_nlikes);
		// The likers line is shown only for wall posts and photos (type 0 or 1) that have at least
		// one like.
		if(entry.numLikes==0 || entry.type>1){
			findViewById(R.id.wall_view_nlikesw).setVisibility(View.GONE);
		}else{
			findViewById(R.id.wall_view_nlikesw).setVisibility(View.VISIBLE);
			if(liked && entry.numLikes==1)
				nlikes.setText(R.string.wallview_likes_me_only);
			else if(liked)
				nlikes.setText(Global.langPlural(R.array.wallview_likes_me, entry.numLikes-1, getResources()));
			else
				nlikes.setText(Global.langPlural(R.array.wallview_likes, entry.numLikes, getResources()));
		}
		postView.updateLikes();
	}

	/**
	 * Sends the post's counters and liked and reposted state under its owner and post ids, so
	 * other screens can update their copy of the post.
	 */
	private void broadcastUpdate(){
		Intent intent=new Intent("com.syvitix.android.POST_UPDATED");
		intent.putExtra("owner_id", entry.ownerID);
		intent.putExtra("post_id", entry.postID);
		intent.putExtra("likes", entry.numLikes);
		intent.putExtra("comments", entry.numComments);
		intent.putExtra("liked", entry.flag(8));
		intent.putExtra("retweeted", entry.flag(4));
		sendBroadcast(intent);
	}

	/**
	 * A repost also likes the post, so it only ever goes with like=true.
	 */
	private void like(final boolean like, final boolean repost){
		// A tap while a like or repost is still running is dropped.
		if(likeRunning) return;
		likeRunning=true;
		new WallLike(like, entry.ownerID, entry.postID, repost, entry.type).setCallback(new WallLike.Callback(){
			public void success(int numLikes, int numRetweets, int type){
				likeRunning=false;
				// The count comes from the server, and the liked flag changes only on success, to
				// the state that was asked for.
				entry.numLikes=numLikes;
				entry.flag(8, like);
				if(repost){
					// Flag 4 makes updateActions hide the repost button.
					entry.flag(4, true);
					Toast.makeText(PostViewActivity.this, R.string.wall_ok, Toast.LENGTH_SHORT).show();
				}
				updateActions();
				broadcastUpdate();
			}
			public void fail(int ecode, String emsg){
				likeRunning=false;
				Toast.makeText(PostViewActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}

	private void showOptions(){
		final boolean del=canDelete();
		// Copy is always item 0; delete is item 1 and exists only when canDelete allows it.
		String[] items=del ? new String[]{getResources().getString(R.string.copy_text), getResources().getString(R.string.delete)}
			: new String[]{getResources().getString(R.string.copy_text)};
		new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface d, int which){
				if(which==0){
					((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setText(Html.fromHtml(entry.text==null ? "" : entry.text).toString());
					Toast.makeText(PostViewActivity.this, R.string.text_copied, Toast.LENGTH_SHORT).show();
				}else{
					new AlertDialog.Builder(PostViewActivity.this).setMessage(R.string.delete_confirm)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface d, int w){
							deletePost();
						}
					}).setNegativeButton(R.string.no, null).show();
				}
			}
		}).show();
	}

	private void deletePost(){
		new WallDelete(entry.ownerID, entry.postID).setCallback(new WallDelete.Callback(){
			public void success(){
				Intent intent=new Intent("com.syvitix.android.POST_DELETED");
				intent.putExtra("owner_id", entry.ownerID);
				intent.putExtra("post_id", entry.postID);
				// The broadcast goes out before finish so other screens can remove the post.
				sendBroadcast(intent);
				finish();
			}
			public void fail(int ecode, String emsg){
				Toast.makeText(PostViewActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(this).exec(this);
	}

	/**
	 * The comment methods of the three kinds of items: wall., photos. or video.+verb.
	 */
	private String commentsMethod(String verb){
		// E.g. a photo (type 1) with "getComments" gives "photos.getComments"; types other than 1
		// and 2 use "wall.".
		return (entry.type==1 ? "photos." : entry.type==2 ? "video." : "wall.")+verb;
	}

	/**
	 * Newest first, 20 at a time; each page goes above the comments already shown.
	 */
	private void loadComments(){
		// A tap on load-more while a page is loading is ignored.
		if(loading) return;
		loading=true;
		((TextView)loadMoreView.findViewById(R.id.loadmore_text)).setText(R.string.loading);
		loadMoreView.findViewById(R.id.loadmore_progress).setVisibility(View.VISIBLE);
		// The item id parameter is named by type: pid for photos, vid for videos, post_id for wall
		// posts.
		new APIRequest(commentsMethod("getComments")).param("owner_id", entry.ownerID)
		.param(entry.type==1 ? "pid" : entry.type==2 ? "vid" : "post_id", entry.postID)
		.param("offset", loadedComments).param("count", 20).param("sort", "desc").param("extended", 1)
		.handler(new APIRequest.APIHandler(){
			public void success(JSONObject r){
				loading=false;
				try{
					JSONObject resp=r.getJSONObject("response");
					HashMap<Integer, String> names=new HashMap<Integer, String>(), photos=new HashMap<Integer, String>();
					parseProfiles(resp, names, photos);
					JSONArray items=resp.getJSONArray("items");
					totalComments=resp.getInt("count");
					ImageLoader loader=new ImageLoader();
					for(int i=0;i<items.length();i++){
						JSONObject c=items.getJSONObject(i);
						int from=c.getInt("from_id");
						// Each row goes to index 0: a page of comments 40 down to 21 ends up as 21
						// to 40 from top to bottom, and the next page, 20 down to 1, goes above
						// it.
						commentsView.addView(makeComment(c.getInt("id"), from, names.get(from), photos.get(from), c.getString("text"), c.getInt("date"), loader), 0);
					}
					loader.start();
					// The offset grows by what was received, so the next request starts right
					// after this page.
					loadedComments+=items.length();
					// The server's count corrects the counter taken from the feed, and the buttons
					// are redrawn with it.
					if(totalComments!=entry.numComments){
						entry.numComments=totalComments;
						updateActions();
					}
				}catch(Exception x){}
				// Runs whether or not parsing threw, so the row always leaves its loading state.
				updateLoadMore();
			}
			public void fail(int ecode, String emsg){
				loading=false;
				updateLoadMore();
				Toast.makeText(PostViewActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}

	private void updateLoadMore(){
		// The row stays visible while fewer comments are shown than the server counts.
		loadMoreView.setVisibility(loadedComments<totalComments ? View.VISIBLE : View.GONE);
		loadMoreView.findViewById(R.id.loadmore_progress).setVisibility(View.GONE);
		((TextView)loadMoreView.findViewById(R.id.loadmore_text)).setText(R.string.load_more);
	}

	private View makeComment(final int cid, final int from, final String name, String photo, String text, int time, ImageLoader loader){
		final View v=commentView(this, R.layout.wall_comment, from, name, photo, text, time, loader);
		v.setOnLongClickListener(new View.OnLongClickListener(){
			public boolean onLongClick(View view){
				final boolean del=from==Global.uid || entry.ownerID==Global.uid || canDelete();
				String[] items=del ? new String[]{getResources().getString(R.string.wall_post_reply), getResources().getString(R.string.delete_comment)}
					: new String[]{getResources().getString(R.string.wall_post_reply)};
				new AlertDialog.Builder(PostViewActivity.this).setItems(items, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface d, int which){
						if(which==0){
							replyTo=cid;
							// The reply is addressed by the first word of the name: "First Last"
							// gives "First, "; with no name the text starts with ", ".
							String first=name==null ? "" : name.split(" ")[0];
							commentEdit.setText(first+", ");
							commentEdit.setSelection(commentEdit.getText().length());
							commentEdit.requestFocus();
						}else{
							deleteComment(cid, v);
						}
					}
				}).show();
				return true;
			}
		});
		return v;
	}

	private void deleteComment(int cid, final View v){
		new APIRequest(commentsMethod("deleteComment")).param("owner_id", entry.ownerID).param("cid", cid)
		.handler(new APIRequest.APIHandler(){
			public void success(JSONObject r){
				// The three counters go down together; with newest-first paging, one comment fewer
				// on the server shifts the older ones up by one, and a lower offset keeps the next
				// page from skipping one.
				commentsView.removeView(v);
				entry.numComments--;
				totalComments--;
				loadedComments--;
				updateActions();
				broadcastUpdate();
			}
			public void fail(int ecode, String emsg){
				Toast.makeText(PostViewActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(this).exec(this);
	}

	private void sendComment(){
		final String text=commentEdit.getText().toString();
		// Empty or whitespace-only text is not sent.
		if(text.trim().length()==0) return;
		// The send button stays hidden until sendDone, so the same text cannot be sent twice while
		// the request runs.
		findViewById(R.id.wall_send_btn).setVisibility(View.GONE);
		findViewById(R.id.wall_send_progress).setVisibility(View.VISIBLE);
		new WallAddComment(entry.ownerID, entry.postID, text, replyTo, entry.type).setCallback(new WallAddComment.Callback(){
			public void success(int cid){
				sendDone();
				commentEdit.setText("");
				replyTo=0;
				SharedPreferences prefs=LegacyDeviceCompat.preferences(PostViewActivity.this, null, MODE_PRIVATE);
				ImageLoader loader=new ImageLoader();
				// The new comment goes at the bottom, the newest place; my name and photo come
				// from the stored preferences, with "DELETED" if no name is stored, and the time
				// is now in seconds.
				commentsView.addView(makeComment(cid, Global.uid, prefs.getString("username", "DELETED"), prefs.getString("userphoto", null), text, (int)(System.currentTimeMillis()/1000), loader));
				loader.start();
				entry.numComments++;
				totalComments++;
				// loadedComments also grows because the new comment pushes the older ones one
				// place further in newest-first order, so the next page's offset stays right.
				loadedComments++;
				updateActions();
				broadcastUpdate();
				// Posted so the scroll happens after the layout includes the new row.
				scroll.post(new Runnable(){
					public void run(){
						scroll.fullScroll(View.FOCUS_DOWN);
					}
				});
			}
			public void fail(int ecode, String emsg){
				sendDone();
				Toast.makeText(PostViewActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}

	private void sendDone(){
		findViewById(R.id.wall_send_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.wall_send_progress).setVisibility(View.GONE);
	}

	/**
	 * One comment row (wall_comment or board_comment): avatar, name, text with mentions as links,
	 * and date. The avatar is queued on loader; a tap on it opens the author's wall.
	 */
	static View commentView(final Activity act, int layout, final int from, String name, String photo, String text, int time, ImageLoader loader){
		View v=View.inflate(act, layout, null);
		((TextView)v.findViewById(R.id.poster_name_view)).setText(name==null ? "DELETED" : name);
		// Board mentions "[id1:bp-2_3|Name]" keep only the name.
		text=Global.replaceMentions(text.replaceAll("\\[id(\\d+):bp-(-?\\d+)_(\\d+)\\|([^\\]]+)\\]", "$4")).replace("\n", "<br/>");
		TextView tv=(TextView)v.findViewById(R.id.post_view);
		tv.setText(Html.fromHtml(text));
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		((TextView)v.findViewById(R.id.post_info_view)).setText(Global.langDateRelative(time, act.getResources()));
		// The author's photo URL is kept in the tag for the loader, the same way onCreate queues
		// its images.
		ImageView iv=(ImageView)v.findViewById(R.id.poster_photo);
		iv.setTag(photo);
		loader.add(iv, false, 0);
		iv.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				Intent intent=new Intent(act, WallActivity.class);
				intent.putExtra("wall_id", from);
				act.startActivity(intent);
			}
		});
		Global.setFontOnAll(v);
		return v;
	}

	/**
	 * Reads "profiles" (by uid) and "groups" (by -gid) of an extended reply into the name and
	 * photo maps.
	 */
	static void parseProfiles(JSONObject resp, HashMap<Integer, String> names, HashMap<Integer, String> photos) throws Exception{
		// High-density screens get the larger photo size.
		String photoKey=Global.displayDensity>1 ? "photo_medium_rec" : "photo_rec";
		JSONArray p=resp.optJSONArray("profiles");
		for(int i=0;p!=null && i<p.length();i++){
			JSONObject u=p.getJSONObject(i);
			names.put(u.getInt("uid"), u.getString("first_name")+" "+u.getString("last_name"));
			// A missing photo is stored as null.
			photos.put(u.getInt("uid"), u.optString(photoKey, null));
		}
		p=resp.optJSONArray("groups");
		for(int i=0;p!=null && i<p.length();i++){
			JSONObject g=p.getJSONObject(i);
			// Groups are keyed by the negative gid, e.g. gid 7 under -7, so a group's negative
			// from_id finds its name and photo.
			names.put(-g.getInt("gid"), g.getString("name"));
			photos.put(-g.getInt("gid"), g.optString(Global.displayDensity>1 ? "photo_medium" : "photo", null));
		}
	}
}
