/*
 * Both sources of a point, location fixes and coordinates typed into the field, go through
 * setPoint, which stores lat and lon, sets hasPoint and starts a background fetch of the map
 * preview. The typed flag, kept by the text watcher, makes fixes ignored while the field holds
 * valid coordinates. Location updates start once permission is settled and stop in onDestroy, and
 * select refuses until a point exists.
 */
package com.syvitix.android;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Picks a place to attach: the device's location, or coordinates typed as "lat, lon". Any other
 * text is taken as the place's name. The result is a GeoAttachment in "point" with RESULT_OK.
 * There is no map provider; the preview is the static map image of Global.getStaticMapURL.
 */
public class SelectGeoPointActivity extends CustomTitleActivity implements LocationListener {
	private LocationManager lm;
	private EditText edit;
	private double lat, lon;
	private boolean hasPoint=false, typed=false;
	/**
	 * Numbers each setPoint call, and a finished map fetch is applied only if its number is still
	 * the latest: fetch 1 returning after point 2 was set is dropped, and the spinner stays until
	 * fetch 2 returns.
	 */
	private int mapRequest=0;

	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		setTitle(R.string.select_geo_point);
		setContentView(R.layout.select_geo_point);
		edit=(EditText)findViewById(R.id.search_edit);
		edit.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s){
				double[] p=parseCoords(s.toString());
				// Goes back to false as soon as the text stops parsing, so the next device fix
				// replaces the typed point again.
				typed=p!=null;
				if(p!=null)
					setPoint(p[0], p[1]);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
			}
			public void onTextChanged(CharSequence s, int start, int before, int count){
			}
		});
		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				select();
			}
		});
		lm=(LocationManager)getSystemService(LOCATION_SERVICE);
		// From API 23 the request happens only when neither permission is held; below that,
		// permissions come with installation and updates start at once.
		if(Build.VERSION.SDK_INT>=23 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED
				&& checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED)
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
		else
			startLocation();
	}

	@Override
	public void onRequestPermissionsResult(int req, String[] perms, int[] results){
		// Starts whatever the user chose; a denial shows up as the SecurityException caught in
		// startLocation.
		startLocation();
	}

	/**
	 * The freshest last known fix comes first; then every enabled provider reports until the
	 * screen closes. Without the permission only typed coordinates are left.
	 */
	private void startLocation(){
		try{
			Location best=null;
			for(String p:lm.getProviders(true)){
				Location l=lm.getLastKnownLocation(p);
				if(l!=null && (best==null || l.getTime()>best.getTime()))
					best=l;
				// Updates come at most every 5000 ms and only after 10 m of movement.
				lm.requestLocationUpdates(p, 5000, 10, this);
			}
			if(best!=null)
				onLocationChanged(best);
		}catch(SecurityException x){
			((TextView)findViewById(R.id.textView1)).setText(R.string.error);
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		try{
			lm.removeUpdates(this);
		}catch(Exception x){}
	}

	static double[] parseCoords(String s){
		// Splits on runs of commas, semicolons and whitespace: "55.75, 37.62" gives two parts and
		// {55.75, 37.62}, while "55.75" or "1 2 3" give a count other than two and null.
		String[] p=s.trim().split("[,;\\s]+");
		if(p.length!=2) return null;
		try{
			double la=Double.parseDouble(p[0]), lo=Double.parseDouble(p[1]);
			// Bounds are inclusive; "91, 0" is out of range, and "NaN, 0" parses but fails every
			// comparison, so both return null.
			return la>=-90 && la<=90 && lo>=-180 && lo<=180 ? new double[]{la, lo} : null;
		}catch(NumberFormatException x){
			return null;
		}
	}

	private void setPoint(double la, double lo){
		lat=la;
		lon=lo;
		hasPoint=true;
		((TextView)findViewById(R.id.textView1)).setText(String.format("%.5f, %.5f", lat, lon));
		findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
		final String url=Global.getStaticMapURL(lat, lon, 300, 200);
		final int req=++mapRequest;
		new Thread(new Runnable(){
			public void run(){
				final Bitmap bmp=ImageCache.get(url);
				runOnUiThread(new Runnable(){
					public void run(){
						// Only the latest point's map is shown.
						if(req!=mapRequest || isFinishing()) return;
						findViewById(R.id.progressBar1).setVisibility(View.GONE);
						// A null bitmap leaves the previous preview in place, with the spinner
						// hidden.
						if(bmp!=null)
							((ImageView)findViewById(R.id.imageView1)).setImageBitmap(bmp);
					}
				});
			}
		}).start();
	}

	private void select(){
		if(!hasPoint){
			Toast.makeText(this, R.string.location_loading, Toast.LENGTH_SHORT).show();
			return;
		}
		GeoAttachment geo=new GeoAttachment();
		geo.lat=lat;
		geo.lon=lon;
		String text=edit.getText().toString().trim();
		// Free text becomes the place name only when it did not parse as coordinates: "Central
		// Park" with a device fix sets address, "40.78, -73.97" does not.
		if(!typed && text.length()>0)
			geo.address=text;
		Intent result=new Intent();
		// The cast picks the Parcelable overload of putExtra.
		result.putExtra("point", (Parcelable)geo);
		setResult(RESULT_OK, result);
		finish();
	}

	public void onLocationChanged(Location l){
		// Coordinates typed by the user win over the device.
		if(!typed)
			setPoint(l.getLatitude(), l.getLongitude());
	}

	public void onStatusChanged(String provider, int status, Bundle extras){
	}

	public void onProviderEnabled(String provider){
	}

	public void onProviderDisabled(String provider){
	}
}
