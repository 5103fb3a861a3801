/*
 * Immutable row model for a waiting game in the game list. Of the five row-kind checks, only
 * isWaitingGameRow returns true.
 */
package welbenix.game.numbs.util;

/**
 * model class for open games
 * 
 */
public class NSG_Waiting implements N_StartGame {

	public final String text;
	/**
	 * A plain flag set once at construction; it plays no part in the row-kind checks below.
	 */
	public final boolean isRandom;
	public final int typeRow;

	public NSG_Waiting(String text, boolean isRandom, int typeRow) {
		this.text = text;
		this.isRandom = isRandom;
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

		return true;
	}

	@Override
	public boolean isCompletedGameRow() {

		return false;
	}
}
