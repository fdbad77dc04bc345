package com.syvitix.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The "all friends" page of the own friend list: it shows FriendsActivity's list of all friends,
 * which keeps the search, hints, sorting and refresh. A new page takes the list over from the
 * previous one.
 */
public class LegacyFriendsView extends FrameLayout {
	public LegacyFriendsView(Context context){
		super(context);
		View list=((FriendsActivity)context).allFriendsView;
		if(list.getParent()!=null)
			((ViewGroup)list.getParent()).removeView(list);
		addView(list);
	}
}
