import java.io.File;
import java.io.FileNotFoundException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Scanner;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class Tournament {
	
	/* file info */
	private String baseFileName;

	private String preGameInfo = "";
	private String postGameInfo = "";

	/* map of team names to teams */
	private Map<String, Team> teamMap = new HashMap<>();
	private int numTeams;
	
	private PriorityQueue<Game> games;
	private DataFormatter dataFormatter;
	
		
	public Tournament(String filename) throws FileNotFoundException {
		
		Scanner infile = new Scanner(new File(filename));
		baseFileName = filename;
		
		int playerCounter = 0;

		/* get info at top */
		String nextLine = infile.nextLine();
		// The first line is the team count, echoed so toString can rebuild the header.
		preGameInfo += (nextLine + "\n");
		numTeams = Integer.parseInt(nextLine);
		
		/* teams and team names */
		for (int i = 0; i < numTeams; i ++) {

			/* get number of players and add to pre game info */
			nextLine = infile.nextLine();
			preGameInfo += (nextLine + "\n");
			playerCounter = Integer.parseInt(nextLine);

			/* read team name and create team */
			nextLine = infile.nextLine();
			preGameInfo += (nextLine + "\n");
			String teamName = nextLine.toUpperCase().trim();
			Team newTeam = new Team(i, teamName);
				
			/* add players to team roster */
			for (int j = 1; j < playerCounter; j++) {
				nextLine = infile.nextLine();
				preGameInfo += (nextLine.trim() + "\n");
				
				// Anything from the first "(" is dropped from the roster key, while preGameInfo
				// keeps the whole line.
				if (nextLine.contains("(")) {
					nextLine = (nextLine.substring(0, nextLine.indexOf("(")));
				}
				nextLine = nextLine.trim();
				
				newTeam.addPlayerToRoster(nextLine, j-1); // player indexed from 0
			}
			
			/* add team to map */
			teamMap.put(teamName, newTeam);
		}
		
		/* filters until the first sheet */
		infile.nextLine();

		/* store remaining lines as post game info */
		while (infile.hasNext()) {
			postGameInfo += infile.nextLine() + "\n";
		}
		infile.close();
		
		games = new PriorityQueue<>(new Comparator<Game>() {
			@Override
			public int compare(Game g1, Game g2) {
				if (g1.getRoundNum() != g2.getRoundNum()) {
					return g1.getRoundNum() - g2.getRoundNum();
				}
				if (g1.getID() != g2.getID()) {
					return g1.getID() - g2.getID();
				}
				return 0;
			}
		});

	    dataFormatter = new DataFormatter();
	}
	
	
	public boolean addGame(Sheet sheet, String file, int gameIndex, int round) {
		
		Iterator<Row> rowIterator = sheet.rowIterator();
		Row row = rowIterator.next();

		Game newGame = new Game (sheet, file, gameIndex, round);
		
		// Byes return before the team row is read, so they report neither errors nor notes.
		if (newGame.parseNotesForBye()) { // was bye game, no further action needed
			return false;
		}
		
		/* get team info */
		row = rowIterator.next();
		// Blank team names report errors only, never notes.
		if (newGame.emptyTeams(dataFormatter.formatCellValue(row.getCell(2)).trim(), 
				dataFormatter.formatCellValue(row.getCell(12)).trim())) {
			updateErrorsConsideringBye(newGame);
			return false;
		}
		if (!newGame.setTeams(dataFormatter.formatCellValue(row.getCell(2)).trim(), 
				dataFormatter.formatCellValue(row.getCell(12)).trim(), teamMap)) {
			updateErrors(newGame);
			return false;
		}
		
		/* get number of correct toss ups and bonuses */
		Row names = rowIterator.next(); // player name row
		int overtimeTossUps = 0;

		/* toss ups */
		for (int i = 1; i <= 20; i++) {
			
			row = rowIterator.next();

			/* check for bonus */
			for (int j = 0; j <= 1; j++) {
				try {
					// Team j uses columns 9 and 8 when j is 0, or 19 and 18 when j is 1; a
					// non-numeric cell is recorded as an error for that toss-up.
					if((int) row.getCell(9+10*j).getNumericCellValue() > 0) {
						newGame.addBonus(j);
						newGame.editBonusPoints(j, (int) row.getCell(8+10*j).getNumericCellValue());
						
					}
				} catch (Exception e) {
					// A text cell gives its own text; a missing or numeric cell is shown formatted.
					String tossUp;
					try {
						tossUp = row.getCell(9+10*j).getRichStringCellValue().getString();
					} catch (Exception notText) {
						tossUp = dataFormatter.formatCellValue(row.getCell(9+10*j));
					}
					newGame.addTUError(tossUp, i);
				}
			} 
		}
		
		/* overtime toss ups */
		for (int i = 1; i <= 4; i++) {
			row = rowIterator.next();
			for (int j = 0; j <= 1; j++) {
				try {
					if ((int) row.getCell(9+10*j).getNumericCellValue() != 0) {
						newGame.wentToOvertime();
						if ((int) row.getCell(9+10*j).getNumericCellValue() > 0) {
							newGame.addTossUpWithoutBonus(j);
						}
						// Keeps the last overtime row with any non-zero value, so a value in
						// overtime row 3 gives 23 toss-ups heard.
						overtimeTossUps = i;

					}
				} catch (Exception e) {
					// Overtime errors are numbered after regulation, 21 to 24.
					String tossUp;
					try {
						tossUp = row.getCell(9+10*j).getRichStringCellValue().getString();
					} catch (Exception notText) {
						tossUp = dataFormatter.formatCellValue(row.getCell(9+10*j));
					}
					newGame.addTUError(tossUp, i+20);
				}
			}
		}
		
		newGame.setTossUpsHeard(20 + overtimeTossUps);
				
		row = rowIterator.next();
		newGame.addTeamStats(names, row); // send toss up name row and player stat rows
		
		/* bypass total player stats */
		for (int i = 1; i <= 4; i++) {
			// After this loop, row is the fourth row past the stats row, read below for the two
			// final scores.
			row = rowIterator.next();
		}
		
		/* add scores */
		newGame.setScore((int)row.getCell(1).getNumericCellValue(), (int)row.getCell(13).getNumericCellValue());
		
		// Each later step runs only while no error has been found; only error-free games enter the
		// queue, yet this still returns true.
		if (newGame.getErrorList().size() == 0) {
			/* parse notes for sub info */
			for (int i = 0; i <= 1; i++) {
				newGame.parseNotesForSubs(i);
			}
		}
		
		if (newGame.getErrorList().size() == 0) {
			newGame.errorCheckAndCreateString();
		}
		
		if (newGame.getErrorList().size() == 0) {
			games.add(newGame);
		}

		updateErrors(newGame);
		
		return true;
	}

	@Override
	public String toString() {
		
		String result = preGameInfo;

		result += games.size() + "\n";
		
		// A copy is polled so the games come out by round, then id; iterating gives heap order.
		PriorityQueue<Game> sorted = new PriorityQueue<>(games);
		while (!sorted.isEmpty()) {
			result += sorted.poll().toString();
		}

		result += postGameInfo;

		
		return result;
	}
	
	public void updateErrors(Game g) {
		/* report errors, or notes if there are no errors */
		if (g.getErrorList().size() > 0) {
			RTD.addError(g.errorListToString());
			RTD.updateNumError(g.getErrorList().size());
		} else if (!g.printNotes().equals("")) {
			RTD.addNote(g.printNotes());
		}
	}
	
	public void updateErrorsConsideringBye(Game g) {
		if (g.getErrorList().size() > 0) {
			RTD.addError(g.errorListToString());
			RTD.updateNumError(g.getErrorList().size());
		}
	}
}
