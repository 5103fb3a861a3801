/*
 * Holds one message and its sender as plain Strings; every field stays null until its setter runs.
 */
package welbenix.game.numbs.util;

/**
 * model class for a chat message
 * used in: {@link NumbsAdapterChat}
 * 
 */
public class N_Chat {

	private String user;
	private String message;
	/**
	 * null hides the date of the message.
	 */
	private String date;

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
