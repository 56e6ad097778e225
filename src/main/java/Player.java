/*
 * Holds one player's tossup statistics for a game, read from a spreadsheet column, and turns them
 * into a point total and a count of tossups answered. Players order by ID, with blank players (ID
 * -1) placed last, so a priority queue of them yields real players first. Each record is written
 * out as newline-separated lines.
 */
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class Player implements Comparable {

	private int playerID; // player unique identification number
	private int pointsScored; // points scored by this player
	private int gets; // gets (for tossups)
	private int[] statLine; // stats from spreadsheet in the order of Powers, Gets, Negs
	private DataFormatter dataFormatter;

	public Player() {
		playerID = -1;
		pointsScored = 0;
		gets = 0;
		statLine = new int[4];
		for (int i = 0; i < 3; ++i) {
			statLine[i] = 0;
		}
	}

	public Player(int id) {
		playerID = id;
		pointsScored = 0;
		gets = 0;
		statLine = new int[4];
		dataFormatter = new DataFormatter();
	}

	public void addStats(Sheet sheet, Row row, int c) { // adds stats to the statLine array and calculates the gets and
																											// pointsScored for the player
		addPowers(row.getCell(c));
		// Powers are on the given row, gets on the next row and negs on the row after that, all in
		// the same column c.
		row = sheet.getRow(row.getRowNum() + 1);
		addGets(row.getCell(c));
		row = sheet.getRow(row.getRowNum() + 1);
		addNegs(row.getCell(c));
		calcPointsScored();
		calcGets();
	}

	public void addPowers(Cell cell) {
		int power = (int) cell.getNumericCellValue();
		statLine[0] += power;
	}

	public void addGets(Cell cell) {
		int get = (int) cell.getNumericCellValue();
		statLine[1] += get;
	}

	public void addNegs(Cell cell) {
		int neg = (int) cell.getNumericCellValue();
		statLine[2] += neg;
	}

	public void calcPointsScored() {
		// For example, 1 power, 2 gets and 1 neg give 15 + 20 - 5 = 30 points.
		pointsScored = 15 * statLine[0] + 10 * statLine[1] - 5 * statLine[2];
	}

	public void calcGets() {
		// Powers count as answered tossups too, so the example above gives 3.
		gets = statLine[0] + statLine[1];
	}

	public int getScore() {
		return pointsScored;
	}

	public int getPlayerID() {
		return playerID;
	}

	public int tossUpsGot() {
		return gets;
	}	

	public boolean equals(Object obj) {
		return (this.compareTo(obj) == 0);
		}
	
	public boolean equals(Player other) {
		return (this.compareTo(other) == 0);
		}
	
	@Override
	public int compareTo(Object obj) {
	return compareTo((Player) obj);
		}
	
	public int compareTo(Player other){
		// A blank player compares greater than any other player, so it sorts after every filled
		// one.
		if (playerID == -1) // so that blank players come after filled ones
			return 1;
		if (other.playerID == -1)
			return -1;
		if (playerID < other.playerID)
			return -1;
		else if (playerID > other.playerID)
			return 1;
		else
			return 0;
		}

	/**
	 * Writes seven lines: the ID, the fraction of games played, the four statLine entries, and the
	 * points.
	 */
	public String toString(double gamesPlayed) {
		String result = "";
		result += playerID + "\n" + gamesPlayed + "\n";
		for (int i = 0; i < 4; ++i) {
			result += statLine[i] + "\n";
		}
		result += pointsScored + "\n";
		return result;
	}

}
