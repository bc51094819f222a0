/*
 * Mutable bean pairing a username with an Integer balance and a record date; the setters store
 * values unchecked, so balance may be null or negative.
 */
package ao.it.mimo.api.domain;

import java.util.Date;

public class Credit {
	private Integer balance;
	private String username;
	private Date recordDate;

	public Integer getBalance() {
		return balance;
	}

	public void setBalance(Integer balance) {
		this.balance = balance;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public Date getRecordDate() {
		return recordDate;
	}

	public void setRecordDate(Date recordDate) {
		this.recordDate = recordDate;
	}

}
