/*
 * Carries only the sender name, without the flag or date of SenderId.
 */
package ao.it.mimo.api.domain;

public class SenderIdRequest {
	private String sender;

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

}
