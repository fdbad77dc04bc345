/*
 * Shows a paged list of oid's documents: DocsGet fetches 50 at a time from offset docs.size(),
 * results are appended to docs, and scrolling to the end asks for the next page while
 * moreAvailable holds. The loading flag keeps requests from overlapping, and updateList syncs the
 * progress bar, empty text, footer and adapter after each reply. A tap either returns the Document
 * to the caller or opens its URL. On the own list a plus button picks any openable file and hands
 * its URI to UploaderService; the list itself is not reloaded here.
 */
package com.syvitix.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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

import com.syvitix.android.api.Document;
import com.syvitix.android.api.DocsGet;
import com.syvitix.android.ui.HighlightDrawable;

import java.util.Vector;

/**
 * The documents of "oid" (a user, or a group as a negative id; the own ones when absent). With
 * "select" a tap returns the document as "document" with RESULT_OK; otherwise it is opened by
 * its URL. The own list can take a new document through UploaderService.
 */
public class DocumentsActivity extends CustomTitleActivity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	/**
	 * Request code that onActivityResult matches for the file picker.
	 */
	private static final int FILE_RESULT=1;
	private Vector<Document> docs=new Vector<Document>();
	private ListView list;
	private ProgressBar progress;
	private TextView emptyView;
	private View footerView;
	private DocsAdapter adapter=new DocsAdapter();
	private boolean loading=false, moreAvailable=false;
	/**
	 * Zero is replaced by Global.uid in onCreate; equality with Global.uid then decides whether
	 * the plus button appears.
	 */
	private int oid;

	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		setTitle(R.string.docs);
		oid=getIntent().getIntExtra("oid", 0);
		if(oid==0)
			oid=Global.uid;
		FrameLayout content=new FrameLayout(this);
		list=new ListView(this);
		footerView=View.inflate(this, R.layout.load_more_comments, null);
		((TextView)footerView.findViewById(R.id.loadmore_text)).setText(R.string.loading);
		// The footer is not selectable and is hidden until moreAvailable; it is added before
		// setAdapter, as older ListView versions require.
		list.addFooterView(footerView, null, false);
		list.setAdapter(adapter);
		list.setDivider(null);
		// The hint matches the white background so rows do not flash black while scrolling.
		list.setCacheColorHint(0xffffffff);
		list.setBackgroundColor(0xffffffff);
		list.setOnItemClickListener(this);
		list.setOnScrollListener(this);
		content.addView(list);
		emptyView=new TextView(this);
		emptyView.setText(R.string.no_docs);
		emptyView.setTextColor(0xff777777);
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setVisibility(View.GONE);
		content.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		progress=new ProgressBar(this);
		progress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_dark));
		content.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(content);
		if(oid==Global.uid){
			ImageView btn=new ImageView(this);
			btn.setImageResource(R.drawable.ic_btn_plus);
			LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
			lp.gravity=Gravity.CENTER_VERTICAL;
			lp.rightMargin=Global.scale(3);
			btn.setLayoutParams(lp);
			btn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("*/*");
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					try{
						startActivityForResult(intent, FILE_RESULT);
					}catch(ActivityNotFoundException x){
						Toast.makeText(DocumentsActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
					}
				}
			});
			addViewAtRight(btn);
		}
		loadData();
	}

	private void loadData(){
		if(loading) return;
		loading=true;
		// Example: with 50 documents loaded, the next request asks for offset 50, count 50.
		new DocsGet(oid, docs.size(), 50).setCallback(new DocsGet.Callback(){
			public void success(int total, Vector<Document> result){
				loading=false;
				docs.addAll(result);
				// An empty page ends paging even if total claims more. Example: total 120 gives
				// true after 50 and 100 loaded, false at 120.
				moreAvailable=result.size()>0 && docs.size()<total;
				updateList();
			}
			// With moreAvailable false, scrolling no longer retries.
			public void fail(int ecode, String emsg){
				loading=false;
				moreAvailable=false;
				updateList();
				Toast.makeText(DocumentsActivity.this, R.string.err_text, Toast.LENGTH_SHORT).show();
			}
		}).exec(this);
	}

	private void updateList(){
		progress.setVisibility(View.GONE);
		// The empty text appears only once a reply or failure has arrived, since the progress bar
		// covers the first load.
		emptyView.setVisibility(docs.size()==0 ? View.VISIBLE : View.GONE);
		footerView.setVisibility(moreAvailable ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
	}

	public void onItemClick(AdapterView<?> a, View v, int pos, long id){
		// The footer's position equals docs.size(), so taps on it are dropped here.
		if(pos<0 || pos>=docs.size()) return;
		Document doc=docs.get(pos);
		// Only the presence of "select" matters, not its value.
		if(getIntent().hasExtra("select")){
			Intent result=new Intent();
			result.putExtra("document", doc);
			setResult(RESULT_OK, result);
			finish();
			return;
		}
		try{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(doc.url)));
		}catch(Exception x){
			Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onActivityResult(int req, int res, Intent data){
		if(req==FILE_RESULT && res==RESULT_OK && data!=null && data.getData()!=null){
			Intent upload=new Intent(this, UploaderService.class);
			upload.putExtra("type", UploaderService.TYPE_DOCUMENT);
			upload.putExtra("file", data.getData().toString());
			startService(upload);
		}
	}

	public void onScroll(AbsListView v, int first, int visible, int total){
		// Example: 50 documents plus footer make total 51; with 10 rows visible, first 41 reaches
		// 51 and loads. Repeated calls during a request return at the loading check.
		if(moreAvailable && first+visible>=total)
			loadData();
	}

	public void onScrollStateChanged(AbsListView v, int state){
	}

	private class DocsAdapter extends BaseAdapter{
		public int getCount(){
			return docs.size();
		}
		/**
		 * Rows are read from docs directly, so no item object is needed.
		 */
		public Object getItem(int pos){
			return null;
		}
		public long getItemId(int pos){
			return pos;
		}
		public View getView(int pos, View cv, ViewGroup parent){
			// A recycled row keeps its background and fonts; only the three texts are bound again.
			if(cv==null){
				cv=View.inflate(DocumentsActivity.this, R.layout.documents_item, null);
				cv.setBackgroundDrawable(new HighlightDrawable());
				Global.setFontOnAll(cv);
			}
			Document doc=docs.get(pos);
			((TextView)cv.findViewById(R.id.docs_item_title)).setText(doc.title);
			((TextView)cv.findViewById(R.id.docs_item_info)).setText(doc.size_str);
			((TextView)cv.findViewById(R.id.docs_item_type)).setText(doc.ext.toUpperCase());
			return cv;
		}
	}
}
