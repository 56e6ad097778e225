import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.PriorityQueue;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * One game read from a stat sheet. Index 0 and 1 in every per-team array and list mean the same
 * two teams throughout.
 */
public class Game {

	private Sheet sheet; // stat sheet of the game

	private String fileName; // name of the stat file
	private String notes; // compiled notes of the game
	private String result; // stores overall data of game in this string
	private String[] subNotes;
	private int uniqueID; // unique identification number counting all games
	private int roundNumber; // round number of game
	private int tossUpsHeard; // tossups heard by both teams
	private int[] scores; // scores of the two teams
	private int[] tossUpsWithoutBonuses; // tossups without bonuses for the two teams

	private int[] bonusesHeard; // number of bonuses heard by the two teams
	private int[] bonusPoints; // bonus points of the two teams

	private Team[] teams; // teams playing
	private boolean overtime; // did game go to overtime
	private ArrayList<PriorityQueue<Player>> players; // sorted queues of players on the two teams
	private ArrayList<HashMap<Integer, Double>> gamesPlayed; // Quantification of games played. Maps Player ID to fraction
																														// of tossups heard
	private ArrayList<LinkedList<Integer>> playerIDs; // IDs of players in game
	private LinkedList<Error> errorList; // list of errors in parsing
	private DataFormatter dataFormatter; // formatter
	
	public Game(Sheet gameSheet, String file, int id, int round) {

		sheet = gameSheet;
		// Keeps only the part after the last backslash. With no backslash, lastIndexOf gives -1
		// and the whole name is kept.
		fileName = file.substring(file.lastIndexOf("\\") + 1);
		uniqueID = id;
		roundNumber= round;
		tossUpsHeard = 0;
		scores = new int[2];
		tossUpsWithoutBonuses = new int[2];
		bonusesHeard = new int[2];
		bonusPoints = new int[2];
		teams = new Team[2];
		subNotes = new String[2];
		overtime = false;
		players = new ArrayList<PriorityQueue<Player>>();
		gamesPlayed = new ArrayList<HashMap<Integer, Double>>();
		playerIDs = new ArrayList<LinkedList<Integer>>();

		for (int i = 0; i <= 1; ++i) {
			players.add(new PriorityQueue<Player>());
			gamesPlayed.add(new HashMap<Integer, Double>());
			playerIDs.add(new LinkedList<Integer>());
			// Two blank players pad each queue. With six name columns, a fully valid row brings it
			// to the eight entries that errorCheckAndCreateString removes.
			players.get(i).add(new Player());
			players.get(i).add(new Player());
		}

		dataFormatter = new DataFormatter();
		errorList = new LinkedList<Error>();
		
		for (int i = 0; i <= 1; ++i) {
			// Substitution notes are in row 36, column 2 for team 0 and column 12 for team 1. A
			// cell that is not text throws, and the catch stores an empty note.
			if (sheet.getRow(36).getCell(2 + 10 * i) != null) {
				try {
					subNotes[i] = sheet.getRow(36).getCell(2 + 10 * i).getRichStringCellValue().getString();
				} catch (Exception e) {
					subNotes[i] = "";
				}
			} else {
				subNotes[i] = "";
			}
		}

		// Row 42, column 2 holds the free-form game notes.
		if (sheet.getRow(42).getCell(2) != null) {
			notes = dataFormatter.formatCellValue(sheet.getRow(42).getCell(2));
		} else {
			notes = "";
		}

	}

	/**
	 * Returns true if either name is empty. An error is recorded only when exactly one is empty.
	 */
	public boolean emptyTeams(String team1, String team2) {
		if ((team1 == null || team1.equals("")) && !(team2 == null || team2.equals(""))) {
			errorList.add(new Error(2, "", ""));
			return true;
		}
		if (!(team1 == null || team1.equals("")) && (team2 == null || team2.equals(""))) {
			errorList.add(new Error(2, "", ""));
			return true;
		}
		if ((team1 == null || team1.equals("")) && (team2 == null || team2.equals(""))) {
			// both names empty: no error is reported
			return true;
		}
		return false;
	}

	/**
	 * Lookups use the upper-cased name, so teamMap keys must be upper case. teams is set only if
	 * both names are found.
	 */
	public boolean setTeams(String team1, String team2, Map<String, Team> teamMap) { // grab teams from team database
																																										 // and save them locally
		if (team1.equalsIgnoreCase(team2)) { // catches case of two of the same team (one team)
			errorList.add(new Error(4, team1, ""));
			return false;
		}

		if (teamMap.get(team1.toUpperCase()) == null) { // catches case of a nonexistent team
			errorList.add(new Error(5, team1, ""));
			return false;
		}

		if (teamMap.get(team2.toUpperCase()) == null) { // catches case of a nonexistent team
			errorList.add(new Error(5, team2, ""));
			return false;
		}

		teams[0] = teamMap.get(team1.toUpperCase());
		teams[1] = teamMap.get(team2.toUpperCase());

		return true;
	}

	public void setScore(int score1, int score2) { // set the teams' scores
		scores[0] = score1;
		scores[1] = score2;
	}

	public void setTossUpsHeard(int t) { // set the number of tossups heard
		tossUpsHeard = t;
	}

	public void addBonus(int teamIndex) { // increments number of bonuses heard
		bonusesHeard[teamIndex]++;
	}

	public void editBonusPoints(int teamIndex, int points) {
		bonusPoints[teamIndex] += points;
	}

	public void addTossUpWithoutBonus(int teamIndex) { // increments the number of tossups without bonuses for a team
		tossUpsWithoutBonuses[teamIndex]++;
	}

	public void wentToOvertime() { // denotes that the game went into overtime
		overtime = true;
	}

	public boolean containsPlayer(int idTeam, int id) {
		return players.get(idTeam).contains(new Player(id));
	}

	public boolean addTeamStats(Row names, Row stats) { // adds stats for each of the players on a team to the
																											// respective team
		for (int i = 0; i <= 1; ++i) {
			// Name columns are 2 to 7 for team 0 and 12 to 17 for team 1.
			for (int j = 2 + 10 * i; j <= 7 + 10 * i; ++j) {
				// Upper-cased to match the roster keys.
				String player = dataFormatter.formatCellValue(names.getCell(j)).toUpperCase().trim();
				if (player == null || player.isEmpty()) {
					players.get(i).add(new Player());
				} else {
					Map<String, Integer> teamRoster = teams[i].getTeamRoster();
					if (teamRoster.containsKey(player)) {
						int playerID = teamRoster.get(player);
						playerIDs.get(i).add(playerID);
						// Checked before the add, so the second occurrence is the one reported.
						// Its ID is still recorded and added again.
						if (containsPlayer(i, playerID)) {
							errorList.add(new Error(3, teams[i].getTeamName(), player));
						}
						Player temp = new Player(playerID);
						// Reads the stats row and the two rows below it, at the same column.
						temp.addStats(sheet, stats, j);
						players.get(i).add(temp);
					} else {
						errorList.add(new Error(6, teams[i].getTeamName(), player));
					}
				}
			}
		}
		return true;
	}

	public boolean parseNotesForBye() { // checks and reports byes

		if (notes.length() < 3)
			return false;
		if (notes.substring(0, 3).equalsIgnoreCase("BYE"))
			return true;
		return false;
	}

	/**
	 * Each note line reads "N: IN/OUT", with N a tossup number and "-" for no player. Names start
	 * two characters after the colon.
	 */
	public void parseNotesForSubs(int teamIndex) {

		String note = subNotes[teamIndex];
		String[] subs = note.split("[\\r\\n]+");
		HashMap<Integer, Integer> tuHeard = new HashMap<Integer, Integer>();
		HashMap<Integer, Boolean> out = new HashMap<Integer, Boolean>();
		HashMap<Integer, Boolean> noSub = new HashMap<Integer, Boolean>();

		for (int i : playerIDs.get(teamIndex)) {
			tuHeard.put(i, 0);
			out.put(i, false);
			noSub.put(i, true);
		}
		
		try {
			// Each tossup first credits every player not out, then applies that tossup's subs. So
			// a sub at tossup N takes effect from N+1. Example: with 20 tossups and "10: A/B", B
			// is credited 10 and A is credited 10.
			for (int i = 1; i <= tossUpsHeard; ++i) {
				for (int j: playerIDs.get(teamIndex)) {
					if (!out.get(j)) {
						tuHeard.put(j, 1 + tuHeard.get(j));	
					}
				}
				for (String s : subs) {
					if (! s.trim().equals("")
							&& i == Integer.parseInt(s.substring(0, s.indexOf(":")))) {
						s = s.toUpperCase();
						if (! s.substring(s.indexOf(":") + 2, s.indexOf("/")).equals("-")) {
							int firstIndex = teams[teamIndex].getTeamRoster().get(s.substring(s.indexOf(":") + 2,
									s.indexOf("/")));
							if (out.get(firstIndex)) {
								out.put(firstIndex, false);
								noSub.put(firstIndex, false);
							} else if (noSub.get(firstIndex)) {
								tuHeard.put(firstIndex, 0);
								out.put(firstIndex, false);
								noSub.put(firstIndex, false);
							} else {
								errorList.add(new Error(7, teams[teamIndex].getTeamName(),
										s.substring(s.indexOf(":") + 2, s.indexOf("/"))));
							}
						}
						if (! s.substring(s.indexOf("/") + 1).equals("-")) {
							int secondIndex = teams[teamIndex].getTeamRoster().get(s.substring(s.indexOf("/") + 1));
							if (! out.get(secondIndex)) {
								out.put(secondIndex, true);
								noSub.put(secondIndex, false);
							} else {
								errorList.add(new Error(8, teams[teamIndex].getTeamName(),
										s.substring(s.indexOf("/") + 1)));
							}
						}
					}
				}
			}
			
			for (int i : playerIDs.get(teamIndex)) {
				// Fraction of the game played, for example 10 of 20 tossups gives 0.5. If the try
				// block throws, no fractions are stored for this team.
				gamesPlayed.get(teamIndex).put(i, ((double) (tuHeard.get(i)) / tossUpsHeard));
			}
		} catch (Exception e) {
			// unknown error parsing subs
			errorList.add(new Error(10, teams[teamIndex].getTeamName(), ""));
		}
	}

	public void errorCheckAndCreateString() {
		double[] totalGamesPlayed = new double[2];

		for (int i = 0; i <= 1; ++i) {
			for (int j: playerIDs.get(i)) {
				// Partial games add up too, so 0.5 + 0.5 counts as one game.
				totalGamesPlayed[i] += gamesPlayed.get(i).get(j);
			}
		}

		for (int i = 0; i <= 1; ++i) {
			// Compared in tossups, so rounding in the sum of fractions gives no false error.
			if (Math.round(totalGamesPlayed[i] * tossUpsHeard) > 4 * tossUpsHeard) {
				errorList.add(new Error(1, teams[i].getTeamName(), ""));
			}
		}

		// Newline-separated record. Field order is ID, team indexes, scores, tossups, round,
		// bonuses and bonus points per team, overtime flag, tossups without bonuses, then three
		// zeros.
		result = uniqueID + "\n";
		result += teams[0].getTeamIndex() + "\n" + teams[1].getTeamIndex() + "\n" + scores[0] + "\n" + scores[1] + "\n"
				+ tossUpsHeard + "\n" + roundNumber + "\n"
				+ bonusesHeard[0] + "\n" + bonusPoints[0] + "\n" + bonusesHeard[1] + "\n" + bonusPoints[1] + "\n";
		result += (overtime ? "1\n" : "0\n");
		result += tossUpsWithoutBonuses[0] + "\n" + tossUpsWithoutBonuses[1] + "\n0\n";
		result += 0 + "\n" + 0 + "\n";
		// Eight players per team, alternating team 0 then team 1. The queue yields lowest ID first
		// and blanks last. Players with no stored fraction are written with 0.0.
		for (int i = 0; i <= 7; ++i){
			for (int j = 0; j <= 1; ++j) {
				Player temp = players.get(j).remove();
				if (gamesPlayed.get(j).containsKey(temp.getPlayerID()))
					result += temp.toString(gamesPlayed.get(j).get(temp.getPlayerID()));
				else
					result += temp.toString(0.0);
				bonusPoints[j] += temp.getScore();
				bonusesHeard[j] -= temp.tossUpsGot();
			}
		}

	}

	public String toString() {
		return result;
	}

	/**
	 * Empty when there are no errors. Otherwise a header naming the round and file comes first.
	 */
	public String errorListToString() {
		String result = "";
		Iterator<Error> it = errorList.iterator();
		while (it.hasNext()) {
			result += "\t" + (it.next().toString()) + "\n";
		}
		if (result.isEmpty())
			return "";
		return "Round: " + roundNumber + " / Stat File: " + fileName + " / Errors:\n" + result + "\n";
	}

	public String printNotes() {
		if (notes.isEmpty()) {
			return "";
		}
		String result = "";
		// Notes are split on semicolons, each piece trimmed and upper-cased on its own line.
		String[] str = notes.split(";");
		for (String s : str) {
			result += "\t" + s.toUpperCase().trim() + "\n";
		}
		return "Game ID: " + uniqueID + " / Round: " + roundNumber + " / Stat File: " + fileName + " / Notes:\n"
				+ result + "\n";
	}

	public LinkedList<Error> getErrorList() {
		return errorList;
	}

	public int getRoundNum() {
		return roundNumber;
	}

	public int getID() {
		return uniqueID;
	}

	public void addTUError(String s, int i) {
		errorList.add(new Error(9, s, i + ""));
	}

}
