/*
 * JPA entity mapping a username, its primary key, to an email address that may be null.
 */
package com.selverix.security.management.data;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class UserDetails {

	@Id
	private String username;

	private String emailAddress;

	/**
	 * JPA needs this no-argument constructor to load rows.
	 */
	protected UserDetails() {
	}

	public UserDetails(String username, String emailAddress) {
		this.username = username;
		this.emailAddress = emailAddress;
	}

	public String getEmailAddress() {
		return emailAddress;
	}
}
