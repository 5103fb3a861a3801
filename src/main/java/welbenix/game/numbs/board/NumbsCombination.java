/*
 * Mutable holder of a cube list and a score; the list is null and the score 0 until the setters
 * run.
 */
package welbenix.game.numbs.board;

import java.util.ArrayList;

/**
 * A combination found in a round: its cubes in the order they were touched and its score.
 */
public class NumbsCombination {

	private ArrayList<NumbsCubeIndex> combinations;
	private int score;

	/**
	 * Returns the stored list itself, so changes made through it show in this combination.
	 */
	public ArrayList<NumbsCubeIndex> getCombinations() {
		return combinations;
	}

	public void setCombinations(ArrayList<NumbsCubeIndex> combinations) {
		this.combinations = combinations;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}
}
