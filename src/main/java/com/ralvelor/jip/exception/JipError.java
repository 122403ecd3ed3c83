/*
 * Exception whose only payload is a status value from JipTypes, read back with getError.
 */
package com.ralvelor.jip.exception;

import com.ralvelor.jip.JipTypes;

public class JipError extends JipException {
	private static final long serialVersionUID = 1L;
	private JipTypes.Status error;

	public JipError(JipTypes.Status error) {
		this.error = error;
	}
	
	public JipTypes.Status getError() { return error; }
}
