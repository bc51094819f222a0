/*
 * Holds a details string; having no setter, only reflection fills it.
 */
package ao.it.mimo.api.response;

public class Response {
	private String details;

	public String getDetails() {
		return details;
	}

}
