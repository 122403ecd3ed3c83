/*
 * Holds the status of a write and the module and variable indices it concerns, and matches a
 * SetRequest with the same handle.
 */
package com.ralvelor.jip.commands;

import com.ralvelor.jip.JipTypes;

public class SetResponse extends JipResponse {
	byte mibIndex;
	byte varIndex;
	
	public SetResponse(byte mibIndex, byte varIndex, JipTypes.Status status) {
		super(status);
		this.mibIndex = mibIndex;
		this.varIndex = varIndex;
	}

	@Override
	public boolean isResponseTo(JipMessage msg) {
		return (msg instanceof SetRequest) && (handle == msg.handle);
	}
}
