package welbenix.game.numbs.util;

/**
 * interface to identify models of the game list
 * 
 */
public interface N_StartGame {

	/**
	 * Each shown implementation returns true from exactly one of these flags.
	 */
	public boolean isHeaderRow();

	public boolean isButtonRow();

	public boolean isTurnRow();

	public boolean isWaitingGameRow();

	public boolean isCompletedGameRow();
}
