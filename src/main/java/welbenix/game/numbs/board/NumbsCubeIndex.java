/*
 * Row and column are fixed once constructed, while number and bonus can still be changed through
 * their setters.
 */
package welbenix.game.numbs.board;

/**
 * A cube of a combination: its number, its place on the board and its bonus ("", DD, TD, DC or TC).
 * Two cubes are the same cube when they stand at the same row and column.
 */
public class NumbsCubeIndex {

	private int number;
	private int row;
	private int column;
	/**
	 * The empty string means no bonus; the four-argument constructor replaces it with whatever it
	 * is given.
	 */
	private String bonus = "";

	public NumbsCubeIndex() {
	}

	public NumbsCubeIndex(int number, int row, int column, String bonus) {
		this.number = number;
		this.row = row;
		this.column = column;
		this.bonus = bonus;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}

	public String getBonus() {
		return bonus;
	}

	public void setBonus(String bonus) {
		this.bonus = bonus;
	}

	@Override
	public boolean equals(Object o) {
		// Number and bonus are ignored, so the same cell holding another number still counts as
		// the same cube.
		if (!(o instanceof NumbsCubeIndex))
			return false;
		NumbsCubeIndex other = (NumbsCubeIndex) o;
		return row == other.row && column == other.column;
	}

	@Override
	public int hashCode() {
		// Built only from row and column to match equals, e.g. row 1, column 2 gives 33; the
		// setters leave both alone, so an index can be changed while it sits in a hash set.
		return row * 31 + column;
	}
}
