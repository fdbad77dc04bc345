package com.syvitix.android.api;

import com.syvitix.android.UserProfile;

/**
 * An incoming friend request. mutualFriends holds at most five profiles and stays null when the
 * server sent none. state: 0 new, 1 in progress, 2 accepted, 3 declined.
 */
public class FriendRequest{
	public UserProfile profile;
	public String message, info;
	public UserProfile[] mutualFriends;
	public int numMutualFriends, state;
}
