/*
 * Holds one row's values as Strings exactly as set, skill included, so anything that sorts or
 * compares by skill has to convert it first. Each field stays null until its setter runs.
 */
package welbenix.game.numbs.logic;

/**
 * A row of the leaderboard.
 */
public class NumbsTopPlayer {

	private String id;
	private String username;
	private String name;
	private String skill;
	private String type;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSkill() {
		return skill;
	}

	public void setSkill(String skill) {
		this.skill = skill;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
