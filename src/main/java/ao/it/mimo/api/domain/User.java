/*
 * Mutable bean for a user's profile: name, phone, password, gender, birthday, province, city and
 * AccountType.
 */
package ao.it.mimo.api.domain;

import ao.it.mimo.api.constants.AccountType;
import java.util.Date;

public class User {
	private String name;
	private String phone;
	private String password;
	/**
	 * Free text, unlike type, so any string is accepted.
	 */
	private String gender;
	/**
	 * A Date, which JsonConverter's Gson reads and writes as epoch milliseconds.
	 */
	private Date birthday;
	private String province;
	private String city;
	/**
	 * An enum that Gson maps by constant name, so JSON must hold PERSONAL or BUSINESS; any other
	 * string yields null.
	 */
	private AccountType type;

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

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public Date getBirthday() {
		return birthday;
	}

	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public AccountType getType() {
		return type;
	}

	public void setType(AccountType type) {
		this.type = type;
	}

}
