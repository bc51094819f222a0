/*
 * Mutable bean for one text message: an id, sender, recipient, text, a schedule date and a record
 * date, all set without checks.
 */
package ao.it.mimo.api.domain;

import java.util.Date;

public class Message {
	private Long id;
	private String sender;
	private String text;
	private String recipient;
	/**
	 * Separate from recordDate; both are plain Dates that JsonConverter's Gson writes and reads as
	 * epoch milliseconds.
	 */
	private Date schedule;
	private Date recordDate;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getRecipient() {
		return recipient;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	public Date getSchedule() {
		return schedule;
	}

	public void setSchedule(Date schedule) {
		this.schedule = schedule;
	}

	public Date getRecordDate() {
		return recordDate;
	}

	public void setRecordDate(Date recordDate) {
		this.recordDate = recordDate;
	}

}
