/*
 * Immutable row model for a completed game in the game list. Of the five row-kind checks, only
 * isCompletedGameRow returns true, so a list can tell this row apart from the others.
 */
package welbenix.game.numbs.util;

/**
 * model helper class
 */
public class NSG_Completed implements N_StartGame {

	public final String gameId;
	public final String result;
	public final String opponentUsername;
	public final String opponentId;
	public final String opponentFacebookId;
	public final int typeRow;

	/**
	 * The parameter order differs from the field order: result comes last before typeRow, after
	 * the three opponent values, not right after gameId.
	 */
	public NSG_Completed(String gameId, String opponentUsername, String opponentId, String opponentFacebookId,
			String result, int typeRow) {
		this.gameId = gameId;
		this.opponentUsername = opponentUsername;
		this.opponentId = opponentId;
		this.opponentFacebookId = opponentFacebookId;
		this.result = result;
		this.typeRow = typeRow;
	}

	@Override
	public boolean isHeaderRow() {

		return false;
	}

	@Override
	public boolean isButtonRow() {

		return false;
	}

	@Override
	public boolean isTurnRow() {

		return false;
	}

	@Override
	public boolean isWaitingGameRow() {

		return false;
	}

	@Override
	public boolean isCompletedGameRow() {

		return true;
	}
}
