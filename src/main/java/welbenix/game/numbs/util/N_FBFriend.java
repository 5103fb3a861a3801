package welbenix.game.numbs.util;

/**
 * interface for model helper classes<br/>
 * used in: {@link NumbsAdapterFacebookFriends}
 * 
 */
public interface N_FBFriend {

	/**
	 * Every shown implementation returns true from exactly one of these two methods.
	 */
	public boolean isFriendRow();

	public boolean isHeaderRow();
}
