/*
 * Checked base exception for the library, built with or without a message.
 */
package com.ralvelor.jip.exception;

public class JipException extends Exception {
	private static final long serialVersionUID = 1L;

	public JipException(String message) {
		super(message);
	}

	public JipException() {
	}
}
