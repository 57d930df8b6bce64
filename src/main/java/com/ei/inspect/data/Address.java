/*
 * JPA entity holding a postal address as five string parts with a generated key, read through
 * getters and linked one-to-one from buildings.
 */
package com.ei.inspect.data;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class Address {

	/**
	 * Primary key assigned by the persistence provider on insert.
	 */
	@Id
	@GeneratedValue
	protected Integer id;
	
	protected String street1;
	protected String street2;
	protected String city;
	protected String state;
	protected String zip;

	public String getStreet1() {
		return street1;
	}

	public String getStreet2() {
		return street2;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getZip() {
		return zip;
	}
}
