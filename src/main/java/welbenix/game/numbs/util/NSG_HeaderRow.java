/*
 * Immutable section header model for the game list. Of the five row-kind checks, only isHeaderRow
 * returns true.
 */
package welbenix.game.numbs.util;

/**
 * model class for section headers to start a new game
 * 
 */
public class NSG_HeaderRow implements N_StartGame {

	public final String header;
	public final boolean hasClose;
	public final boolean isVisible;

	/**
	 * All three values are fixed here, so showing a different title or flag needs a new object.
	 */
	public NSG_HeaderRow(String header, boolean hasClose, boolean isVisible) {
		this.header = header;
		this.hasClose = hasClose;
		this.isVisible = isVisible;
	}

	@Override
	public boolean isHeaderRow() {

		return true;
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

		return false;
	}
}
