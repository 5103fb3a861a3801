/*
 * Mutable holder filled through its setters. The win, draw and loss counts start at 0 and the
 * strings at null, and no method here derives anything from them.
 */
package welbenix.game.numbs.logic;

/**
 * The record of the player against one opponent.
 */
public class NumbsGame {

	/**
	 * An int here, while NSG_Turn holds its opponent id as a String, so moving between the two
	 * needs a conversion.
	 */
	private int opponentId;
	private String facebookId;
	private String name;
	private String username;
	private int wins;
	private int draws;
	private int losses;

	public int getOpponentId() {
		return opponentId;
	}

	public void setOpponentId(int opponentId) {
		this.opponentId = opponentId;
	}

	public String getFacebookId() {
		return facebookId;
	}

	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public int getWins() {
		return wins;
	}

	public void setWins(int wins) {
		this.wins = wins;
	}

	public int getDraws() {
		return draws;
	}

	public void setDraws(int draws) {
		this.draws = draws;
	}

	public int getLosses() {
		return losses;
	}

	public void setLosses(int losses) {
		this.losses = losses;
	}
}
