package welbenix.game.numbs.util;

import java.util.ArrayList;

import welbenix.game.numbs.board.NumbsCombination;

/**
 * This class manages global data within the application in a singleton scope. You should always use
 * {@link #getInstance()} to access the global properties.
 */
public class NumbsGameObjectManager {

	/**
	 * Created once when the class loads. Every caller shares this instance.
	 */
	private static final NumbsGameObjectManager INSTANCE = new NumbsGameObjectManager();

	/**
	 * Null until setCombinations is called. The list is stored as passed, not copied.
	 */
	public ArrayList<NumbsCombination> gameCombinations;

	public static void setCombinations(ArrayList<NumbsCombination> objectCombinations) {
		NumbsGameObjectManager.getInstance().gameCombinations = objectCombinations;
	}

	public static NumbsGameObjectManager getInstance() {
		return INSTANCE;
	}
}
