/*
 * Loads one page of documents for oid through docs.get and converts them into Document objects.
 * parse reads a response array whose first element is a total and whose other elements are
 * documents, and gives both to the callback. Server errors and parse failures reach fail, the
 * latter with code -1.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;
import com.syvitix.android.Global;
import com.syvitix.android.VKApplication;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class DocsGet extends APIRequest {
	Callback callback;
	
	public DocsGet(int oid, int offset, int count) {
		super("docs.get");
		param("oid", oid).param("offset", offset).param("count", count);
		handler(new APIHandler() {
			public void success(JSONObject r) {
				parse(r);
			}
			public void fail(int ecode, String emsg) {
				if(callback!=null) callback.fail(ecode, emsg);
			}
		});
	}
	
	public void parse(JSONObject r) {
		try{
			Vector<Document> docs=new Vector<Document>();
			JSONArray res=r.optJSONArray("response");
			int total=0;
			// With no response array the callback gets total 0 and an empty list. An empty array
			// makes getInt(0) throw, and then the fail callback runs.
			if(res!=null){
				// first element is the total count, documents follow
				total=res.getInt(0);
				// Starting at 1 skips the total, so a response [5, d1, d2] gives total 5 and two
				// documents.
				for(int i=1;i<res.length();i++){
					JSONObject o=res.getJSONObject(i);
					Document doc=new Document();
					doc.did=o.getInt("did");
					doc.oid=o.getInt("owner_id");
					doc.title=o.getString("title");
					doc.size=o.getInt("size");
					doc.ext=o.getString("ext");
					doc.url=o.getString("url");
					// A missing thumb becomes "" instead of throwing. Every other field is
					// required, and a missing one sends the whole page to fail.
					doc.thumb=o.optString("thumb", "");
					// Builds the display string for size with resources from
					// VKApplication.context.
					doc.size_str= Global.langFileSize(doc.size, VKApplication.context.getResources());
					docs.add(doc);
				}
			}
			if(callback!=null) callback.success(total, docs);
		}catch(Exception x){
			if(callback!=null) callback.fail(-1, x.toString());
		}
	}
	
	public APIRequest setCallback(Callback c) {
		callback=c;
		return this;
	}
	
	public static interface Callback{
		public void success(int total, Vector<Document> docs);
		public void fail(int ecode, String emsg);
	}
}
