/*
 * Header row model for the friends list: it reports itself as a header row, never a friend row,
 * and holds its section title.
 */
package welbenix.game.numbs.util;

/**
 * model helper class
 * used in: {@link NumbsAdapterFacebookFriends}
 * 
 */
public class NFBF_Header implements N_FBFriend {

	private final String header;

	public NFBF_Header(String header) {

		this.header = header;
	}

	@Override
	public boolean isFriendRow() {

		return false;
	}

	@Override
	public boolean isHeaderRow() {

		return true;
	}

	public String getHeader() {

		return header;
	}
}
