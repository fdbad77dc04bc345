/*
 * The tid extra picks the mode. 0 builds a ListView of topics with a plus button in the title bar;
 * any other value builds a scrolling column of comments above a comment bar. Both modes page
 * through loadData, which runs one request at a time, asks for 50 items from the current offset
 * and always ends in updateList. moreAvailable, derived from the server's count, decides whether
 * the footer shows and whether scrolling or a tap fetches more. Adding, deleting, fixing and
 * closing change the local lists only after the server agrees, instead of reloading.
 */
package com.syvitix.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitix.android.api.BoardAddComment;
import com.syvitix.android.api.BoardAddTopic;
import com.syvitix.android.api.BoardDeleteComment;
import com.syvitix.android.api.BoardDeleteTopic;
import com.syvitix.android.ui.HighlightDrawable;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The discussion board of group "gid" (positive). "is_admin" (int 1) allows fixing, closing and
 * deleting topics and deleting any comment. A tap on a topic starts this activity again with
 * "tid" and "title", which shows the topic's comments and a bar to write one.
 */
public class BoardTopicsActivity extends CustomTitleActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener {
	private int gid, tid;
	/**
	 * loading blocks a second page request while one is out. moreAvailable is true only when the
	 * last page was non-empty and fewer items than the server's count are held.
	 */
	private boolean isAdmin, loading=false, moreAvailable=false;
	private Vector<Topic> topics=new Vector<Topic>();
	private ListView list;
	private TopicsAdapter adapter=new TopicsAdapter();
	private ProgressBar progress;
	private TextView emptyView;
	private LinearLayout commentsView;
	private View loadMoreView;
	private ScrollView scroll;
	/**
	 * This is the count of comment rows held, used as the next offset. Local adds and deletes
	 * adjust it so it keeps matching the server.
	 */
	private int loadedComments=0;

	/**
	 * updated is in seconds, since new topics use the current milliseconds divided by 1000.
	 * updatedBy is a display name from the profiles, or null.
	 */
	private static class Topic{
		int tid, comments, updated;
		String title, updatedBy;
		boolean closed, fixed;
	}

	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		gid=getIntent().getIntExtra("gid", 0);
		tid=getIntent().getIntExtra("tid", 0);
		isAdmin=getIntent().getIntExtra("is_admin", 0)==1;
		// The mode has to be built before loadData, because loadData and updateList touch views
		// that only the chosen mode creates.
		if(tid!=0)
			createTopicView();
		else
			createTopicsList();
		loadData();
	}

	private void createTopicsList(){
		setTitle(R.string.topics);
		FrameLayout content=new FrameLayout(this);
		list=new ListView(this);
		loadMoreView=View.inflate(this, R.layout.load_more_comments, null);
		((TextView)loadMoreView.findViewById(R.id.loadmore_text)).setText(R.string.loading);
		// The footer is added as not selectable. In list mode it only shows "loading" and is shown
		// or hidden, because scrolling to it does the paging.
		list.addFooterView(loadMoreView, null, false);
		list.setAdapter(adapter);
		list.setDivider(null);
		// A white cache colour hint matches the white background, so scrolling does not flash the
		// default dark hint.
		list.setCacheColorHint(0xffffffff);
		list.setBackgroundColor(0xffffffff);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		list.setOnScrollListener(this);
		content.addView(list);
		emptyView=new TextView(this);
		emptyView.setText(R.string.nothing_found);
		emptyView.setTextColor(0xff777777);
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setVisibility(View.GONE);
		// The empty text and the spinner lie over the list in the FrameLayout. updateList hides
		// the spinner after the first answer and shows the empty text when no topics are held.
		content.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		progress=new ProgressBar(this);
		progress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		content.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(content);
		ImageView btn=new ImageView(this);
		btn.setImageResource(R.drawable.ic_btn_plus);
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
		lp.gravity=Gravity.CENTER_VERTICAL;
		lp.rightMargin=Global.scale(3);
		btn.setLayoutParams(lp);
		btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				showCreateTopic();
			}
		});
		addViewAtRight(btn);
	}

	private void createTopicView(){
		setTitle(getIntent().getStringExtra("title"));
		LinearLayout root=new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		scroll=new ScrollView(this);
		scroll.setBackgroundColor(0xffffffff);
		LinearLayout inner=new LinearLayout(this);
		inner.setOrientation(LinearLayout.VERTICAL);
		commentsView=new LinearLayout(this);
		commentsView.setOrientation(LinearLayout.VERTICAL);
		inner.addView(commentsView);
		loadMoreView=View.inflate(this, R.layout.load_more_comments, null);
		inner.addView(loadMoreView);
		scroll.addView(inner);
		// Height 0 with weight 1 gives the scroll view all the space left above the comment bar,
		// which stays at the bottom.
		root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1));
		View bar=View.inflate(this, R.layout.comment_bar, null);
		root.addView(bar);
		setContentView(root);
		// In comment mode the footer is a button, and each tap fetches the next page.
		loadMoreView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				loadData();
			}
		});
		// Nobody writes in a closed topic.
		findViewById(R.id.wall_view_comment_box).setVisibility(getIntent().getBooleanExtra("closed", false) ? View.GONE : View.VISIBLE);
		findViewById(R.id.wall_send_btn).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				sendComment();
			}
		});
	}

	private void loadData(){
		if(loading) return;
		loading=true;
		// The offset is what is already held. After two full pages of topics, topics.size() is
		// 100, so the third request starts at 100.
		final int offset=tid!=0 ? loadedComments : topics.size();
		APIRequest req=tid!=0 ? new APIRequest("board.getComments").param("tid", tid) : new APIRequest("board.getTopics");
		// Only the comment footer needs its spinner and text reset here; the list footer always
		// reads "loading".
		if(tid!=0){
			((TextView)loadMoreView.findViewById(R.id.loadmore_text)).setText(R.string.loading);
			loadMoreView.findViewById(R.id.loadmore_progress).setVisibility(View.VISIBLE);
		}
		req.param("gid", gid).param("offset", offset).param("count", 50).param("extended", 1).handler(new APIRequest.APIHandler(){
			public void success(JSONObject r){
				loading=false;
				try{
					JSONObject resp=r.getJSONObject("response");
					HashMap<Integer, String> names=new HashMap<Integer, String>(), photos=new HashMap<Integer, String>();
					// names and photos are filled keyed by user id, and the rows below look up
					// authors in them.
					PostViewActivity.parseProfiles(resp, names, photos);
					JSONArray items=resp.getJSONArray("items");
					int total=resp.getInt("count");
					if(tid!=0){
						ImageLoader loader=new ImageLoader();
						for(int i=0;i<items.length();i++){
							JSONObject c=items.getJSONObject(i);
							int from=c.getInt("from_id");
							commentsView.addView(makeComment(c.getInt("id"), from, names.get(from), photos.get(from), c.getString("text"), c.getInt("date"), loader));
						}
						loader.start();
						loadedComments+=items.length();
						// Paging stops once all count items are held or a page comes back empty,
						// so a count larger than what the server returns cannot keep asking. With
						// count 120 and 100 loaded, it stays true.
						moreAvailable=loadedComments<total && items.length()>0;
					}else{
						for(int i=0;i<items.length();i++){
							JSONObject o=items.getJSONObject(i);
							Topic t=new Topic();
							t.tid=o.getInt("tid");
							t.title=o.getString("title");
							t.comments=o.optInt("comments");
							t.updated=o.optInt("updated");
							// An updater missing from the profiles gives null, and the row then
							// leaves out the name.
							t.updatedBy=names.get(o.optInt("updated_by"));
							t.closed=o.optInt("is_closed")==1;
							t.fixed=o.optInt("is_fixed")==1;
							topics.add(t);
						}
						moreAvailable=topics.size()<total && items.length()>0;
					}
				}catch(Exception x){}
				updateList();
			}
			public void fail(int ecode, String emsg){
				loading=false;
				// After a failure the footer is hidden and onScroll stops asking, so paging ends
				// until the screen is opened again.
				moreAvailable=false;
				updateList();
				Toast.makeText(BoardTopicsActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}

	private void updateList(){
		if(tid!=0){
			// In comment mode the footer goes back to "load more" and hides when nothing is left.
			loadMoreView.findViewById(R.id.loadmore_progress).setVisibility(View.GONE);
			((TextView)loadMoreView.findViewById(R.id.loadmore_text)).setText(R.string.load_more);
			loadMoreView.setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
			return;
		}
		progress.setVisibility(View.GONE);
		emptyView.setVisibility(topics.size()==0 ? View.VISIBLE : View.GONE);
		loadMoreView.setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
	}

	private View makeComment(final int cid, int from, String name, String photo, String text, int time, ImageLoader loader){
		final View v=PostViewActivity.commentView(this, R.layout.board_comment, from, name, photo, text, time, loader);
		// Only admins and the comment's author get the long-press delete menu; other comments get
		// no listener.
		if(isAdmin || from==Global.uid){
			v.setOnLongClickListener(new View.OnLongClickListener(){
				public boolean onLongClick(View view){
					new AlertDialog.Builder(BoardTopicsActivity.this).setItems(new String[]{getResources().getString(R.string.delete_comment)}, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface d, int which){
							new BoardDeleteComment(gid, tid, cid).setCallback(new BoardDeleteComment.Callback(){
								public void success(){
									commentsView.removeView(v);
									// The server's list shrinks by one, so the offset drops by one
									// too; otherwise the next page would skip a comment.
									loadedComments--;
								}
								public void fail(int ecode, String emsg){
									Toast.makeText(BoardTopicsActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
								}
							}).wrapProgress(BoardTopicsActivity.this).exec(BoardTopicsActivity.this);
						}
					}).show();
					return true;
				}
			});
		}
		return v;
	}

	private void sendComment(){
		final EditText edit=(EditText)findViewById(R.id.wall_view_comment_edit);
		final String text=edit.getText().toString();
		// Text that is only whitespace is not sent, but text that is sent keeps its spaces.
		if(text.trim().length()==0) return;
		// Swapping the send button for a spinner stops a second send until sendDone restores it.
		findViewById(R.id.wall_send_btn).setVisibility(View.GONE);
		findViewById(R.id.wall_send_progress).setVisibility(View.VISIBLE);
		new BoardAddComment(gid, tid, text).setCallback(new BoardAddComment.Callback(){
			public void success(int id){
				sendDone();
				edit.setText("");
				Toast.makeText(BoardTopicsActivity.this, R.string.board_comment_sent, Toast.LENGTH_SHORT).show();
				// The new comment is the last one; it is shown at once only when the list already
				// reaches the end.
				if(!moreAvailable){
					SharedPreferences prefs=LegacyDeviceCompat.preferences(BoardTopicsActivity.this, null, MODE_PRIVATE);
					ImageLoader loader=new ImageLoader();
					// The row is built locally from the name and photo kept in preferences
					// ("DELETED" when no name is stored) and the current time in seconds.
					commentsView.addView(makeComment(id, Global.uid, prefs.getString("username", "DELETED"), prefs.getString("userphoto", null), text, (int)(System.currentTimeMillis()/1000), loader));
					loader.start();
					loadedComments++;
					// The scroll is posted so it runs after the new row is laid out. A direct call
					// would scroll to the old bottom.
					scroll.post(new Runnable(){
						public void run(){
							scroll.fullScroll(View.FOCUS_DOWN);
						}
					});
				}
			}
			public void fail(int ecode, String emsg){
				sendDone();
				Toast.makeText(BoardTopicsActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}

	private void sendDone(){
		findViewById(R.id.wall_send_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.wall_send_progress).setVisibility(View.GONE);
	}

	private void showCreateTopic(){
		final View v=View.inflate(this, R.layout.board_create_topic, null);
		new AlertDialog.Builder(this).setTitle(R.string.create_topic).setView(v)
		.setPositiveButton(R.string.create, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface d, int w){
				final String title=((EditText)v.findViewById(R.id.newtopic_title)).getText().toString();
				String text=((EditText)v.findViewById(R.id.newtopic_message)).getText().toString();
				// An empty title closes the dialog with nothing sent; the message itself may be
				// empty.
				if(title.trim().length()==0) return;
				new BoardAddTopic(gid, title, text).setCallback(new BoardAddTopic.Callback(){
					public void success(int id){
						Topic t=new Topic();
						t.tid=id;
						t.title=title;
						// The new topic is shown as holding one post, updated now by this user, at
						// the top of the list, and it is then opened.
						t.comments=1;
						t.updated=(int)(System.currentTimeMillis()/1000);
						t.updatedBy=LegacyDeviceCompat.preferences(BoardTopicsActivity.this, null, MODE_PRIVATE).getString("username", null);
						topics.add(0, t);
						updateList();
						openTopic(t);
					}
					public void fail(int ecode, String emsg){
						// Error 15 is "access denied": the group does not let this user open topics.
						Toast.makeText(BoardTopicsActivity.this, ecode==15 ? R.string.create_topic_no_access : R.string.err_text, Toast.LENGTH_SHORT).show();
					}
				}).wrapProgress(BoardTopicsActivity.this).exec(BoardTopicsActivity.this);
			}
		}).setNegativeButton(R.string.cancel, null).show();
	}

	private void openTopic(Topic t){
		Intent intent=new Intent(this, BoardTopicsActivity.class);
		intent.putExtra("gid", gid);
		intent.putExtra("tid", t.tid);
		intent.putExtra("title", t.title);
		intent.putExtra("closed", t.closed);
		// Admin rights are passed on to the topic screen, so comments there can be deleted by an
		// admin.
		if(isAdmin)
			intent.putExtra("is_admin", 1);
		startActivity(intent);
	}

	public void onItemClick(AdapterView<?> a, View v, int pos, long id){
		// The bounds check ignores any position outside the topics, such as the footer's.
		if(pos>=0 && pos<topics.size())
			openTopic(topics.get(pos));
	}

	/**
	 * Admins get fix/unfix, close/open and delete for the topic.
	 */
	public boolean onItemLongClick(AdapterView<?> a, View v, int pos, long id){
		// Returning false for non-admins and out-of-range rows leaves the long press unhandled.
		if(!isAdmin || pos<0 || pos>=topics.size()) return false;
		final Topic t=topics.get(pos);
		// The item order fixes the indexes below: 0 is fix, 1 is close, 2 is delete. Each label is
		// chosen from the current state, so the menu offers the opposite of what is set.
		String[] items={getResources().getString(t.fixed ? R.string.unfix_topic : R.string.fix_topic),
				getResources().getString(t.closed ? R.string.open_topic : R.string.close_topic),
				getResources().getString(R.string.delete)};
		new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface d, int which){
				if(which==0)
					topicAction(t, t.fixed ? "board.unfixTopic" : "board.fixTopic", t.fixed ? R.string.topic_unfixed : R.string.topic_fixed);
				if(which==1)
					topicAction(t, t.closed ? "board.openTopic" : "board.closeTopic", t.closed ? R.string.topic_opened : R.string.topic_closed);
				if(which==2){
					// Deletion asks for confirmation first, and the topic leaves the list only
					// when the server succeeds.
					new AlertDialog.Builder(BoardTopicsActivity.this).setTitle(R.string.delete_topic_title).setMessage(R.string.delete_topic_confirm)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface d, int w){
							new BoardDeleteTopic(gid, t.tid).setCallback(new BoardDeleteTopic.Callback(){
								public void success(){
									topics.remove(t);
									updateList();
								}
								public void fail(int ecode, String emsg){
									Toast.makeText(BoardTopicsActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
								}
							}).wrapProgress(BoardTopicsActivity.this).exec(BoardTopicsActivity.this);
						}
					}).setNegativeButton(R.string.no, null).show();
				}
			}
		}).show();
		return true;
	}

	private void topicAction(final Topic t, final String method, final int done){
		new APIRequest(method).param("gid", gid).param("tid", t.tid).handler(new APIRequest.APIHandler(){
			public void success(JSONObject r){
				// board.fixTopic and board.unfixTopic both end in "ixTopic", and the flag is set
				// from the method called, so board.unfixTopic gives fixed=false. The open and
				// close methods set closed the same way.
				if(method.endsWith("ixTopic"))
					t.fixed=method.equals("board.fixTopic");
				else
					t.closed=method.equals("board.closeTopic");
				updateList();
				Toast.makeText(BoardTopicsActivity.this, done, Toast.LENGTH_SHORT).show();
			}
			public void fail(int ecode, String emsg){
				Toast.makeText(BoardTopicsActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).wrapProgress(this).exec(this);
	}

	public void onScroll(AbsListView v, int first, int visible, int total){
		// total includes the footer row. With first 40, visible 11 and 50 topics plus the footer,
		// 51>=51 asks for more, and the loading flag stops repeats while the request is out.
		if(moreAvailable && first+visible>=total)
			loadData();
	}

	public void onScrollStateChanged(AbsListView v, int state){
	}

	private class TopicsAdapter extends BaseAdapter{
		public int getCount(){
			return topics.size();
		}
		public Object getItem(int pos){
			// Clicks use the position to index topics directly, so no item object is needed.
			return null;
		}
		public long getItemId(int pos){
			return pos;
		}
		public View getView(int pos, View cv, ViewGroup parent){
			// Rows are recycled. Background and fonts are set once at inflation, while the texts
			// are set on every call.
			if(cv==null){
				cv=View.inflate(BoardTopicsActivity.this, R.layout.board_topic_row, null);
				cv.setBackgroundDrawable(new HighlightDrawable());
				Global.setFontOnAll(cv);
			}
			Topic t=topics.get(pos);
			((TextView)cv.findViewById(R.id.board_topic_title)).setText(t.title);
			// The info line is the post count and the relative update time, then the updater's
			// name in brackets when known.
			String info=Global.langPlural(R.array.topic_posts, t.comments, getResources())+", "+getResources().getString(R.string.topic_updated, Global.langDateRelative(t.updated, getResources()));
			if(t.updatedBy!=null)
				info+=" ("+t.updatedBy+")";
			// One label covers the fixed and closed cases together, placed before the info with "
			// · ".
			if(t.fixed || t.closed)
				info=getResources().getString(t.fixed && t.closed ? R.string.topic_info_fixed_closed : t.fixed ? R.string.topic_info_fixed : R.string.topic_info_closed)+" · "+info;
			((TextView)cv.findViewById(R.id.board_topic_info)).setText(info);
			return cv;
		}
	}
}
