/*
 * JPA entity holding the SMTP settings of the mail server: host, port, sender address, optional
 * login, and the SSL and authentication flags.
 */
package com.selverix.model.message.jpa.entity;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * The mail server configuration; the service keeps one only, under the id 1.
 */
@Entity
public class MailServer {

	/**
	 * Boxed Integer, so a new entity built by MailServerDto.toMailServer has a null id; the tests
	 * expect that saving one with id 7 still leaves a single record.
	 */
	@Id
	private Integer id;
	private String host;
	private int port;
	private String sender;
	private String username;
	/**
	 * Stored as given; the tests put an ENC(...) value here, which
	 * DigestUtils.decryptIfIsEncrypted can turn back into plain text.
	 */
	private String password;
	private boolean useSsl;
	private boolean needAuth;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isUseSsl() {
		return useSsl;
	}

	public void setUseSsl(boolean useSsl) {
		this.useSsl = useSsl;
	}

	public boolean isNeedAuth() {
		return needAuth;
	}

	public void setNeedAuth(boolean needAuth) {
		this.needAuth = needAuth;
	}
}
