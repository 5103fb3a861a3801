package welbenix.game.numbs.util;

/**
 * model class for button to create a new game
 * 
 */
public class NSG_Button implements N_StartGame {

	/**
	 * Only isButtonRow returns true, so the flags can be tested in any order.
	 */
	@Override
	public boolean isHeaderRow() {

		return false;
	}

	@Override
	public boolean isButtonRow() {

		return true;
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
