package com.syvitix.android;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

/**
 * A photo. images holds the sizes the server sent, keyed by their one-letter type as a String
 * ("m", "q", "r", "x", ...). Until setViewSize is called the list view shows the "m" size (or
 * srcThumb) at its own size; after it, the smallest size that covers the chosen view width.
 */
public class PhotoAttachment extends Attachment implements ThumbAttachment{
	public String srcThumb, srcBig;
	public int oid, pid, aid;
	public HashMap<String, Image> images=new HashMap<String, Image>();
	private int viewW, viewH;

	public PhotoAttachment(String _srcThumb, String _srcBig, int _oid, int _pid, int _aid){
		srcThumb=_srcThumb;
		srcBig=_srcBig;
		oid=_oid;
		pid=_pid;
		aid=_aid;
	}

	/**
	 * srcBig becomes the largest size and srcThumb the "m" size (else srcBig). text, the photo's
	 * caption, is not kept: nothing shows it.
	 */
	public PhotoAttachment(Image[] _images, int _oid, int _pid, int _aid, String text){
		this(null, null, _oid, _pid, _aid);
		for(Image i:_images)
			images.put(String.valueOf(i.type), i);
		srcBig=largest().url;
		srcThumb=images.containsKey("m") ? images.get("m").url : srcBig;
	}

	/**
	 * Reads what serialize wrote after its tag.
	 */
	PhotoAttachment(DataInputStream in) throws IOException{
		this(readString(in), readString(in), in.readInt(), in.readInt(), in.readInt());
		viewW=in.readInt();
		viewH=in.readInt();
		for(int n=in.readInt();n>0;n--){
			Image i=new Image(in.readChar(), in.readUTF(), in.readInt(), in.readInt());
			images.put(String.valueOf(i.type), i);
		}
	}

	private Image largest(){
		Image big=null;
		for(Image i:images.values())
			if(big==null || i.width>big.width)
				big=i;
		return big;
	}

	public String getThumbURL(){
		Image best=images.get("m");
		// While the best one is narrower than the view any wider one is better; once it covers the
		// view, a narrower one that still covers it is.
		if(viewW>0)
			for(Image i:images.values())
				if(best==null || (best.width<viewW ? i.width>best.width : i.width>=viewW && i.width<best.width))
					best=i;
		return best!=null ? best.url : srcThumb;
	}

	/**
	 * Fits the photo's ratio into maxW x maxH. A side on which the photo is not alone (singleW or
	 * singleH false) gets half of its maximum.
	 */
	public void setViewSize(float maxW, float maxH, boolean singleW, boolean singleH){
		float w=singleW ? maxW : maxW/2, h=singleH ? maxH : maxH/2, r=getRatio();
		if(w/h>r)
			w=h*r;
		else
			h=w/r;
		viewW=Math.round(w);
		viewH=Math.round(h);
	}

	public int getWidth(){
		return viewW;
	}

	public int getHeight(){
		return viewH;
	}

	/**
	 * Width to height of the largest size; 3:2 when the sizes are unknown.
	 */
	public float getRatio(){
		Image big=largest();
		return big==null || big.height==0 ? 1.5f : big.width/(float)big.height;
	}

	/**
	 * An ImageView with id 1 whose tag is the thumbnail URL; the image itself is set by the
	 * caller's loader.
	 */
	@Override
	public View getViewForList(Context c){
		ImageView iv=new ImageView(c);
		iv.setId(1);
		iv.setTag(getThumbURL());
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		if(viewW>0)
			iv.setLayoutParams(new LinearLayout.LayoutParams(viewW, viewH));
		return iv;
	}

	@Override
	public View getFullView(Context c){
		return getViewForList(c);
	}

	@Override
	public void serialize(DataOutputStream os) throws IOException{
		os.writeInt(0);
		writeString(os, srcThumb);
		writeString(os, srcBig);
		os.writeInt(oid);
		os.writeInt(pid);
		os.writeInt(aid);
		os.writeInt(viewW);
		os.writeInt(viewH);
		os.writeInt(images.size());
		for(Image i:images.values()){
			os.writeChar(i.type);
			os.writeUTF(i.url);
			os.writeInt(i.width);
			os.writeInt(i.height);
		}
	}

	public static class Image implements Serializable{
		public char type;
		public String url;
		public int width, height;

		public Image(char _type, String _url, int _width, int _height){
			type=_type;
			url=_url;
			width=_width;
			height=_height;
		}
	}
}
