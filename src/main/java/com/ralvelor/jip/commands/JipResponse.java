/*
 * Adds a status to a message, and makes each response type say which request it answers through
 * isResponseTo.
 */
package com.ralvelor.jip.commands;

import com.ralvelor.jip.JipTypes;

public abstract class JipResponse extends JipMessage {
	private JipTypes.Status status;
	
	protected JipResponse(JipTypes.Status s) {
		status = s;
	}
	
	public void setStatus(JipTypes.Status s) {
		status = s;
	}
	
	public JipTypes.Status getStatus() { return status; }
	
	public abstract boolean isResponseTo(JipMessage msg);
}
