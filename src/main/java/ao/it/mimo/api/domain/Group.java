/*
 * Mutable bean for a named, identified group of Contact entries, with a stored contact count and a
 * record date.
 */
package ao.it.mimo.api.domain;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Group {
	private Long id;
	private String name;
	/**
	 * Starts as an empty list, so a freshly constructed Group returns an empty list rather than
	 * null; setContacts stores the caller's list reference itself.
	 */
	private List<Contact> contacts = new ArrayList<>();
	/**
	 * Kept apart from contacts; nothing here keeps it equal to contacts.size().
	 */
	private Integer totalContacts;
	private Date recordDate;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Contact> getContacts() {
		return contacts;
	}

	public void setContacts(List<Contact> contacts) {
		this.contacts = contacts;
	}

	public Integer getTotalContacts() {
		return totalContacts;
	}

	public void setTotalContacts(Integer totalContacts) {
		this.totalContacts = totalContacts;
	}

	public Date getRecordDate() {
		return recordDate;
	}

	public void setRecordDate(Date recordDate) {
		this.recordDate = recordDate;
	}

}
