/**
 * Holds a row and column pair; the level argument is ignored.
 */
public class GridPosition {

	private int row;
	private int col;

	GridPosition(Level level, int row, int col) {
		this.row = row;
		this.col = col;
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}

}
