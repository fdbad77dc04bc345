package com.syvitix.android.ui;

import android.os.Parcelable;
import android.view.View;

/**
 * Supplies the pages of a ViewPager. Pages are made lazily by the pager when it is measured.
 */
public abstract class PagerAdapter {
	public static final int POSITION_UNCHANGED=-1;
	public static final int POSITION_NONE=-2;
	
	ViewPager pager;
	
	public abstract int getCount();
	public abstract void startUpdate(View container);
	public abstract Object instantiateItem(View container, int position);
	public abstract void destroyItem(View container, int position, Object object);
	public abstract void finishUpdate(View container);
	public abstract boolean isViewFromObject(View view, Object object);
	public abstract Parcelable saveState();
	public abstract void restoreState(Parcelable state, ClassLoader loader);
	
	/**
	 * The new position of a page after a data change, POSITION_UNCHANGED, or POSITION_NONE to have
	 * it destroyed.
	 */
	public int getItemPosition(Object object){
		return POSITION_UNCHANGED;
	}
	
	public void notifyDataSetChanged(){
		if(pager!=null)
			pager.dataSetChanged();
	}
}
