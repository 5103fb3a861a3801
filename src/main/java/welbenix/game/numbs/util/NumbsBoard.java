/*
 * Mutable cell holder; the bonus stays null until setBonus runs, whereas NumbsCubeIndex starts
 * with an empty string.
 */
package welbenix.game.numbs.util;

/**
 * One cell of the 4x4 board: its number and its bonus code ("", "DC", "DD", "TC" or "TD").
 */
public class NumbsBoard {
	private int numb;
	private String bonus;

	public int getNumb() {
		return numb;
	}

	public void setNumb(int numb) {
		this.numb = numb;
	}

	public String getBonus() {
		return bonus;
	}

	public void setBonus(String bonus) {
		this.bonus = bonus;
	}
}
