/*
 * Groups the app's custom permission names as string constants inside a nested permission class.
 */
package com.syvitix.android;

public final class Manifest{
	public static final class permission{
		public static final String C2D_MESSAGE="com.syvitix.android.permission.C2D_MESSAGE";
		public static final String ACCESS_DATA = "org.meldatia.client.permission.ACCESS_DATA";
	}
}
