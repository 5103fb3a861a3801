package welbenix.game.numbs.util;

/**
 * model helper class
 * used in: {@link NumbsAdapterFacebookFriends}
 * 
 */
public class NFBF_Friend implements N_FBFriend {

	/**
	 * Mutable row model for one friend. The friends adapter chooses play or invite by inNumbs, the
	 * avatar or the Graph picture by silhouete, and the background by typeRow.
	 */
	private String facebookId;
	private String username;
	private String name;
	private String numbsId;
	private String email;
	/**
	 * When true, the adapter shows the avatar and builds no picture URL from facebookId.
	 */
	private boolean silhouete;
	private boolean inNumbs;
	/**
	 * 0 is the first row of a group, 1 a middle row and 2 the last row. Any other value is drawn
	 * as a standalone box.
	 */
	private int typeRow;

	/**
	 * Always true. The adapter casts every row reporting this to NFBF_Friend.
	 */
	@Override
	public boolean isFriendRow() {

		return true;
	}

	@Override
	public boolean isHeaderRow() {

		return false;
	}

	/**
	 * 
	 * @return the fb id
	 */
	public String getFacebookId() {

		return facebookId;
	}

	/**
	 * 
	 * @param facebookId
	 *          the fb id
	 */
	public void setFacebookId(String facebookId) {

		this.facebookId = facebookId;
	}

	/**
	 * 
	 * @return the numbs username
	 */
	public String getUsername() {

		return username;
	}

	/**
	 * 
	 * @param username
	 *          the numbs username
	 */
	public void setUsername(String username) {

		this.username = username;
	}

	/**
	 * 
	 * @return the fb name
	 */
	public String getName() {

		return name;
	}

	/**
	 * 
	 * @param name
	 *          the fb name
	 */
	public void setName(String name) {

		this.name = name;
	}

	/**
	 * 
	 * @return the numbs id
	 */
	public String getNumbsId() {

		return numbsId;
	}

	/**
	 * 
	 * @param numbsId
	 *          the numbs id
	 */
	public void setNumbsId(String numbsId) {

		this.numbsId = numbsId;
	}

	/**
	 * 
	 * @return the email
	 */
	public String getEmail() {

		return email;
	}

	/**
	 * 
	 * @param email
	 *          the email
	 */
	public void setEmail(String email) {

		this.email = email;
	}

	/**
	 * 
	 * @return whether the player has no picture (silhouette)
	 */
	public boolean isSilhouete() {

		return silhouete;
	}

	/**
	 * 
	 * @param silhouete
	 *          whether the player has no picture (silhouette)
	 */
	public void setSilhouete(boolean silhouete) {

		this.silhouete = silhouete;
	}

	/**
	 * 
	 * @return whether the player is logged into numbs
	 */
	public boolean isInNumbs() {

		return inNumbs;
	}

	/**
	 * 
	 * @param inNumbs
	 *          whether the player is logged into numbs
	 */
	public void setInNumbs(boolean inNumbs) {

		this.inNumbs = inNumbs;
	}

	/**
	 * 
	 * @return the type of the row
	 */
	public int getTypeRow() {

		return typeRow;
	}

	/**
	 * 
	 * @param typeRow
	 *          the type of the row
	 */
	public void setTypeRow(int typeRow) {

		this.typeRow = typeRow;
	}
}
