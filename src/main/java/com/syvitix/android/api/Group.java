/*
 * Holds one community parsed by the group requests. type holds one of the TYPE_ constants.
 */
package com.syvitix.android.api;

public class Group
{
	public static final int TYPE_GROUP=0;
	public static final int TYPE_EVENT=1;
	public static final int TYPE_PUBLIC=2;
	
	public String name;
	public int id;
	public String photo;
	public boolean isAdmin, isClosed;
	public int type;
}
