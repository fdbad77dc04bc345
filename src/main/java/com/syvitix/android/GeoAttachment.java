package com.syvitix.android;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.syvitix.android.ui.LocationAttachView;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A place. address may be null; the views then show "lat,lon".
 */
public class GeoAttachment extends Attachment{
	public double lat, lon;
	public String address;

	public GeoAttachment(){
	}

	public GeoAttachment(double _lat, double _lon, String _address){
		lat=_lat;
		lon=_lon;
		address=_address;
	}

	/**
	 * LocationAttachView loads and crops the map itself.
	 */
	@Override
	public View getViewForList(Context c){
		LocationAttachView v=new LocationAttachView(c);
		v.setData(this);
		return v;
	}

	/**
	 * MessageViewActivity loads the map into the ImageView with id 1, so the map view gets that id
	 * and only the address is filled in here.
	 */
	@Override
	public View getFullView(Context c){
		LocationAttachView v=new LocationAttachView(c);
		((TextView)v.findViewById(R.id.attach_geo_addr)).setText(address==null ? lat+","+lon : address);
		v.findViewById(R.id.attach_geo_progress).setVisibility(View.INVISIBLE);
		v.findViewById(R.id.attach_geo_marker).setVisibility(View.VISIBLE);
		v.findViewById(R.id.attach_geo_map).setVisibility(View.VISIBLE);
		v.findViewById(R.id.attach_geo_map).setId(1);
		return v;
	}

	@Override
	public void serialize(DataOutputStream os) throws IOException{
		os.writeInt(5);
		os.writeDouble(lat);
		os.writeDouble(lon);
		writeString(os, address);
	}
}
