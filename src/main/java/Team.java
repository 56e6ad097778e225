import java.util.HashMap;
import java.util.Map;

public class Team {
	
	/**
	 * holds all team variables
	 * creates mapping of players to player numbers
	 */

	private int teamID;
	private String teamName;
	private Map<String, Integer> roster;
	
	public Team(int id, String name) {
		teamID = id;
		teamName = name;
		roster = new HashMap<>();
	}
	
	/* accessor methods */
	
	public void addPlayerToRoster (String name, int playerID) {
		// Names are stored upper-cased, so lookups must upper-case too; a repeated name replaces
		// the earlier player number.
		roster.put(name.toUpperCase(), playerID);
	}
	
	public int getTeamIndex() {
		return teamID;
	}
	
	public String getTeamName() {
		return teamName;
	}
	
	public Map<String, Integer> getTeamRoster() {
		return roster;
	}
}
