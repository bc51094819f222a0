/*
 * Mutable bean holding a note's title, body text and record date; each setter stores its argument
 * as given, null included.
 */
package ao.it.mimo.api.domain;

import java.util.Date;

public class Note {
	private String title;
	private String text;
	private Date recordDate;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Date getRecordDate() {
		return recordDate;
	}

	public void setRecordDate(Date recordDate) {
		this.recordDate = recordDate;
	}

}
