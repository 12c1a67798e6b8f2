/*
 * Unchecked exception carrying only a message, raised for states the code did not expect.
 */
package com.andorj.common.core.exception;

public class UnexpectedStateException extends RuntimeException {

	public UnexpectedStateException(String message) {
		super(message);
	}
}
