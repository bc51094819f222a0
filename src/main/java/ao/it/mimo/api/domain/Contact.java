/*
 * Mutable bean for one contact: a name, a phone string and the date it was recorded, with plain
 * getters and setters and no checks.
 */
package ao.it.mimo.api.domain;

import java.util.Date;

public class Contact {
	private String name;
	private String phone;
	private Date recordDate;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public Date getRecordDate() {
		return recordDate;
	}

	public void setRecordDate(Date recordDate) {
		this.recordDate = recordDate;
	}

}
