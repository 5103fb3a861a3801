/*
 * Immutable data for one game-creation option: an icon resource, a title, a description and a
 * practice-mode flag. The three-argument constructor builds a regular option with practice mode
 * off.
 */
package welbenix.game.numbs.util;

public class NumbsCreateGameItem {
	private final int icon;
	private final String title;
	private final String description;
	private final boolean practiceMode;

	public NumbsCreateGameItem(int icon, String title, String description) {
		this.icon = icon;
		this.title = title;
		this.description = description;
		practiceMode = false;
	}

	public NumbsCreateGameItem(int icon, String title, String description, boolean practiceMode) {
		this.icon = icon;
		this.title = title;
		this.description = description;
		this.practiceMode = practiceMode;
	}

	public int getIcon() {
		return icon;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public boolean isPracticeMode() {
		return practiceMode;
	}
}
