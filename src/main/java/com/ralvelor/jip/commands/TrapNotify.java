/*
 * A pushed variable value that reuses GetResponse's variable list; it answers no request, and
 * getVariable returns the first variable added.
 */
package com.ralvelor.jip.commands;

import com.ralvelor.jip.Variable;

public class TrapNotify extends GetResponse {
	private byte handle;

	public TrapNotify(byte mibIndex, byte varIndex, byte handle) {
		super(mibIndex, varIndex);
		this.handle = handle;
	}
	
	public Variable getVariable() {
		return getVariables().get(0);
	}
	
	public byte getHandle() { return handle; }
	
	@Override
	public boolean isResponseTo(JipMessage msg) {
		return false;
	}
}
