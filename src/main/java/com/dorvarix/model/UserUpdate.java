/*
 * A mutable set of optional user-profile fields on top of the inherited custom data. Every field
 * starts null and changes only through its setter. optInStatus and age are Integer rather than
 * int, so an unset value stays null instead of becoming zero. Birth date, gender, country and
 * language are free strings with no format checks here.
 */
package com.dorvarix.model;

/**
 * Profile fields of the current user, sent by SessionTracker.trackUserUpdate. Fields left null
 * are not sent.
 */
public class UserUpdate extends TransactionInfo {

	/**
	 * No setter validates its input, so an empty string is stored as given and is distinct from
	 * null.
	 */
	private String userAlias;
	/**
	 * Boxed so that null means not set. Unboxing a null into an int would throw
	 * NullPointerException.
	 */
	private Integer optInStatus;
	private Integer age;
	private String firstName;
	private String lastName;
	private String email;
	private String gender;
	/**
	 * A string, not a date, so the format is left to whoever sets it.
	 */
	private String birthDate;
	private String zipCode;
	private String city;
	private String country;
	private String phone;
	private String language;

	public String getUserAlias() {
		return userAlias;
	}

	public void setUserAlias(String userAlias) {
		this.userAlias = userAlias;
	}

	public Integer getOptInStatus() {
		return optInStatus;
	}

	public void setOptInStatus(Integer optInStatus) {
		this.optInStatus = optInStatus;
	}

	public Integer getAge() {
		return age;
	}

	public void setAge(Integer age) {
		this.age = age;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(String birthDate) {
		this.birthDate = birthDate;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
}
