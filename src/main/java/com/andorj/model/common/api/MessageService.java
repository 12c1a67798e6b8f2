/*
 * Looks up a text by message code, optionally filling in arguments.
 */
package com.andorj.model.common.api;

public interface MessageService {

	String getMessage(String code);
	String getMessage(String code, Object[] args);
}
