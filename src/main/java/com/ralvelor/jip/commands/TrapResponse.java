/*
 * A status reply that answers either a TrapRequest or an UntrapRequest carrying the same message
 * handle.
 */
package com.ralvelor.jip.commands;

import com.ralvelor.jip.JipTypes;

public class TrapResponse extends JipResponse {
	public TrapResponse(JipTypes.Status status) {
		super(status);
	}

	@Override
	public boolean isResponseTo(JipMessage msg) {
		return (msg instanceof TrapRequest || msg instanceof UntrapRequest) && (handle == msg.handle);
	}
}
