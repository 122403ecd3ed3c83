/*
 * Subtype of JipException with no message of its own, so callers can catch it on its own.
 */
package com.ralvelor.jip.exception;

public class JipTimeoutException extends JipException {
	private static final long serialVersionUID = 1L;
}
