/**
 * One problem found while parsing a stat sheet. Which of teamName and playerName is shown depends
 * on the type codes listed below.
 */
public class Error {

	int type;
	String teamName;
	String playerName;
	
	// Error types:
	// 1 = Games Played Exceed 4 for a Team
	// 2 = Empty Team Name(s)
	// 3 = Repeated Player
	// 4 = Repeated Team
	// 5 = Team Not Found
	// 6 = Player Not Found
	// 7 = Player Substituted In Twice in a Row
	// 8 = Player Subbed Out Twice in a Row
	// 9 = Error on a Tossup
	// 10 = Unknown Sub Error
	
	public Error(int errorType, String team, String player) {
		type = errorType;
		teamName = team;
		playerName = player;
	}
	
	public String toString() {
		// Type 9 uses teamName as the message text and playerName as the tossup number, as
		// addTUError fills them. An unknown type gives an empty string.
		if (type == 1)
			return "Games played exceeds 4 for Team [" + teamName + "]";
		else if (type == 2)
			return "Empty team name";
		else if (type == 3)
			return "Repeated Player [" + playerName + "] on Team [" + teamName + "]";
		else if (type == 4)
			return "Repeated Team [" + teamName + "]";
		else if (type == 5)
			return "Team [" + teamName + "] is not found";
		else if (type == 6)
			return "Player [" + playerName + "] on Team [" + teamName + "] is not found";
		else if (type == 7)
			return "Player [" + playerName + "] on Team [" + teamName + "] substituted in twice in a row";
		else if (type == 8)
			return "Player [" + playerName + "] on Team [" + teamName + "] substituted out twice in a row";
		else if (type == 9)
			return teamName + " on tossup " + playerName;
		else if (type == 10)
			return "Substitution error for Team [" + teamName + "]";
		else
			return "";
	}
	
}
