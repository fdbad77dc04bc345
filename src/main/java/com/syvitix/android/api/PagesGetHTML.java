/*
 * Fetches a wiki page's HTML through an execute call that runs pages.get with need_html and
 * returns only its html field, so the reply's response is that string. The three constructors
 * differ only in how the page is found: by page id and owner, by title globally, or by title
 * within an owner. All of them share parse and the Callback.
 */
package com.syvitix.android.api;

import com.syvitix.android.APIRequest;

import org.json.JSONObject;

public class PagesGetHTML extends APIRequest{
	Callback callback;
	
	public PagesGetHTML(int oid, int pid){
		super("execute");
		// Negative owner ids are sent as gid and others as mid, each as the absolute value, so -15
		// becomes gid:15 and 15 becomes mid:15.
		param("code", String.format("return API.pages.get({pid:%d,%sid:%d,need_html:1}).html;", pid, oid<0 ? "g" : "m", Math.abs(oid)));
		handler(new APIHandler(){
			@Override
			public void success(JSONObject obj) {
				parse(obj);
			}
			@Override
			public void fail(int ecode, String emsg) {
				if(callback!=null) callback.fail(ecode, emsg);
			}
		});
	}
	
	public PagesGetHTML(String title){
		super("execute");
		// Backslashes and double quotes in the title are escaped so it stays one string literal inside the execute
		// code.
		param("code", String.format("return API.pages.get({title:\"%s\",global:1,need_html:1}).html;", title.replace("\\", "\\\\").replace("\"", "\\\"")));
		handler(new APIHandler(){
			@Override
			public void success(JSONObject obj) {
				parse(obj);
			}
			@Override
			public void fail(int ecode, String emsg) {
				if(callback!=null) callback.fail(ecode, emsg);
			}
		});
	}
	
	public PagesGetHTML(int ownerID, String title){
		super("execute");
		// The title is escaped as in the title-only constructor, and the owner id is mapped to gid
		// or mid as in the first constructor.
		param("code", String.format("return API.pages.get({title:\"%s\",%sid:%d,need_html:1}).html;", title.replace("\\", "\\\\").replace("\"", "\\\""), ownerID<0 ? "g" : "m", Math.abs(ownerID)));
		handler(new APIHandler(){
			@Override
			public void success(JSONObject obj) {
				parse(obj);
			}
			@Override
			public void fail(int ecode, String emsg) {
				if(callback!=null) callback.fail(ecode, emsg);
			}
		});
	}
	
	public void parse(JSONObject r){
		try{
			if(callback!=null) callback.success(r.getString("response"));
		}catch(Exception x){}
	}

	public APIRequest setCallback(Callback cb){
		callback=cb;
		return this;
	}
	
	public static interface Callback{
		void success(String html);
		void fail(int ecode, String emsg);
	}
}
