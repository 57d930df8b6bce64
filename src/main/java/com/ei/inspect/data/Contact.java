/*
 * JPA entity for a person's first and last name, with a helper joining them for display.
 */
package com.ei.inspect.data;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import org.apache.commons.lang.StringUtils;

@Entity
public class Contact {

	@Id
	@GeneratedValue
	protected Integer id;
	
	protected String firstName;
	protected String lastName;
	
	public String getNameAsSingleString() {
		// Null parts join as empty, so "Ann" and null give "Ann " and then "Ann" after the trim.
		return StringUtils.join(new String[] { firstName, lastName }, " ").trim();
	}
}
