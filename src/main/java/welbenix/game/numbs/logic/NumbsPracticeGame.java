/*
 * Holds a practice puzzle as three strings: its objective, its possible solutions and its board
 * description. They are set once in the constructor and are never parsed or checked.
 */
package welbenix.game.numbs.logic;

public class NumbsPracticeGame {

	private final String objective;
	private final String possible_solutions;
	private final String board_info;

	public NumbsPracticeGame(String objective, String possible_solutions, String board_info) {
		super();
		this.objective = objective;
		this.possible_solutions = possible_solutions;
		this.board_info = board_info;
	}

	public String getObjective() {
		return objective;
	}

	public String getPossible_solutions() {
		return possible_solutions;
	}

	public String getBoard_info() {
		return board_info;
	}

}
