/*
 * Row of a game list. Its kind is fixed by the five flag methods, which return constants, so a
 * row's kind never changes after creation. The game and opponent details, round and dateDiff
 * included, are kept as Strings just as they are set.
 */
package welbenix.game.numbs.util;

/**
 * model class for a game in my turn or in the opponent's turn
 * 
 */
public class NSG_Turn implements N_StartGame {

	private String gameId;
	private String pendingMessages;
	private String opponentUsername;
	private String opponentId;
	private String opponentFacebookId;
	private String round;
	/**
	 * Kept as finished text; nothing here parses or formats it.
	 */
	private String dateDiff;
	/**
	 * Separate from the flag methods: isTurnRow stays true whatever value this holds.
	 */
	private int typeRow;

	@Override
	public boolean isHeaderRow() {

		return false;
	}

	@Override
	public boolean isButtonRow() {

		return false;
	}

	/**
	 * This is the only flag that returns true for this type.
	 */
	@Override
	public boolean isTurnRow() {

		return true;
	}

	@Override
	public boolean isWaitingGameRow() {

		return false;
	}

	@Override
	public boolean isCompletedGameRow() {

		return false;
	}

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public String getPendingMessages() {
		return pendingMessages;
	}

	public void setPendingMessages(String pendingMessages) {
		this.pendingMessages = pendingMessages;
	}

	public String getOpponentUsername() {
		return opponentUsername;
	}

	public void setOpponentUsername(String opponentUsername) {
		this.opponentUsername = opponentUsername;
	}

	public String getOpponentId() {
		return opponentId;
	}

	public void setOpponentId(String opponentId) {
		this.opponentId = opponentId;
	}

	public String getOpponentFacebookId() {
		return opponentFacebookId;
	}

	public void setOpponentFacebookId(String opponentFacebookId) {
		this.opponentFacebookId = opponentFacebookId;
	}

	public String getRound() {
		return round;
	}

	public void setRound(String round) {
		this.round = round;
	}

	public String getDateDiff() {
		return dateDiff;
	}

	public void setDateDiff(String dateDiff) {
		this.dateDiff = dateDiff;
	}

	public int getTypeRow() {
		return typeRow;
	}

	public void setTypeRow(int typeRow) {
		this.typeRow = typeRow;
	}
}
