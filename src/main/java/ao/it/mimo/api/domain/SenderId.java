/*
 * Mutable bean for one sender name, a flag marking it as the default, and a record date.
 */
package ao.it.mimo.api.domain;

import java.util.Date;

public class SenderId {
	private String sender;
	/**
	 * Primitive, so it reads false when unset; Gson binds it by the field name isDefault, not by
	 * the accessor names.
	 */
	private boolean isDefault;
	private Date recordDate;

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public Date getRecordDate() {
		return recordDate;
	}

	public void setRecordDate(Date recordDate) {
		this.recordDate = recordDate;
	}

}
