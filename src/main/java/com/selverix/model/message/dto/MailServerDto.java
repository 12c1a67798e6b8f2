/*
 * Carries the mail server settings without the entity id and copies them to and from the
 * MailServer entity. Callers can build one field by field through the no-argument constructor and
 * setters, as the tests do. The copying constructor and toMailServer move every setting across
 * except the id. Until they are set, port stays 0 and both flags stay false.
 */
package com.selverix.model.message.dto;

import com.selverix.model.message.jpa.entity.MailServer;

public class MailServerDto {

	private String host;
	private int port;
	private String sender;
	private String username;
	private String password;
	private boolean useSsl;
	private boolean needAuth;

	public MailServerDto() {
	}

	/**
	 * Copies every setting of the entity except its id; the password is copied unchanged, plain or
	 * ENC(...) alike.
	 */
	public MailServerDto(MailServer mailServer) {
		host = mailServer.getHost();
		port = mailServer.getPort();
		sender = mailServer.getSender();
		username = mailServer.getUsername();
		password = mailServer.getPassword();
		useSsl = mailServer.isUseSsl();
		needAuth = mailServer.isNeedAuth();
	}

	/**
	 * Builds a new entity with a null id, so the caller decides which stored record it stands for.
	 */
	public MailServer toMailServer() {
		MailServer mailServer = new MailServer();
		mailServer.setHost(host);
		mailServer.setPort(port);
		mailServer.setSender(sender);
		mailServer.setUsername(username);
		mailServer.setPassword(password);
		mailServer.setUseSsl(useSsl);
		mailServer.setNeedAuth(needAuth);
		return mailServer;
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
