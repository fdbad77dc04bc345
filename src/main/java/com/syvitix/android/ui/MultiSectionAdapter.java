/*
 * Turns flat list positions into section and item pairs. getItemId, getItemViewType, isEnabled and
 * getView all go through locate, which walks the sections from the start on each call. Header rows
 * are plain TextViews built here; item rows come from the subclass's getView.
 */
package com.syvitix.android.ui;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.syvitix.android.Global;
import com.syvitix.android.R;

/**
 * A list of sections. Each section is a header row, when isSectionHeaderVisible says so, followed
 * by its item rows. Headers are not clickable and have id 0.
 */
public abstract class MultiSectionAdapter extends BaseAdapter {
	public abstract int getSectionCount();
	public abstract int getItemCount(int section);
	public abstract String getSectionTitle(int section);
	public abstract boolean isSectionHeaderVisible(int section);
	public abstract View getView(int section, int item, View convertView);
	public abstract long getItemId(int section, int item);
	
	/**
	 * {section, item} of a list position; item is -1 for a section header.
	 */
	private int[] locate(int position){
		// Example: section 0 has a header and 2 items, section 1 has no header and 3 items.
		// Position 0 gives {0,-1} and position 1 gives {0,0}. For position 3, section 0 leaves 2
		// after its header, which is not below 2, so 0 remains and section 1 gives {1,0}.
		for(int s=0;s<getSectionCount();s++){
			if(isSectionHeaderVisible(s)){
				if(position==0)
					return new int[]{s, -1};
				position--;
			}
			if(position<getItemCount(s))
				return new int[]{s, position};
			position-=getItemCount(s);
		}
		// A position past every section gives {-1,-1}.
		return new int[]{-1, -1};
	}
	
	public int getCount(){
		int count=0;
		for(int s=0;s<getSectionCount();s++)
			count+=getItemCount(s)+(isSectionHeaderVisible(s) ? 1 : 0);
		return count;
	}
	
	public Object getItem(int position){
		return null;
	}
	
	public long getItemId(int position){
		int[] p=locate(position);
		return p[1]<0 ? 0 : getItemId(p[0], p[1]);
	}
	
	@Override
	public int getViewTypeCount(){
		// Type 0 is items and type 1 is headers, so the list only ever recycles a header view into
		// a header position.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position){
		return locate(position)[1]<0 ? 1 : 0;
	}
	
	@Override
	public boolean areAllItemsEnabled(){
		return false;
	}
	
	@Override
	public boolean isEnabled(int position){
		return locate(position)[1]>=0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent){
		int[] p=locate(position);
		if(p[1]>=0)
			return getView(p[0], p[1], convertView);
		// The cast relies on that split: a recycled view for a header is always one of these
		// TextViews.
		TextView text=(TextView)convertView;
		// Styled only when first built; a recycled header just gets its new title.
		if(text==null){
			text=new TextView(parent.getContext());
			text.setBackgroundResource(R.drawable.bg_wallheader);
			text.setTextColor(0xff777777);
			text.setTextSize(13);
			text.setEllipsize(TextUtils.TruncateAt.END);
			text.setSingleLine();
			text.setShadowLayer(0.00000001f, 0, 1, 0xffffffff);
			int padding=Global.scale(7);
			text.setPadding(padding, padding, padding, padding);
			text.setTypeface(Global.boldFont);
		}
		text.setText(getSectionTitle(p[0]));
		return text;
	}
}
