/*
 * Immutable value for one searched user, holding its ids, username and row type; unlike the row
 * models, it implements no row-kind interface.
 */
package welbenix.game.numbs.util;

/**
 * model helper class
 * 
 */
public class N_SearchUser {

	public final String userId;
	public final String username;
	public final String facebookId;
	public final int typeRow;

	public N_SearchUser(String userId, String username, String facebookId, int typeRow) {
		this.userId = userId;
		this.username = username;
		this.facebookId = facebookId;
		this.typeRow = typeRow;
	}
}
