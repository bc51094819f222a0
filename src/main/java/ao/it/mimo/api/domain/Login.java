/*
 * Holds a username and a password as a mutable pair, given to the constructor and read or replaced
 * through the accessors; neither value is checked here.
 */
package ao.it.mimo.api.domain;

public class Login {
	private String username;
	private String password;

	public Login(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
