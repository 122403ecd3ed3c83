/*
 * Asks for pushed updates of one module variable to stop, naming the variable by module index and
 * variable index, plus a notification handle.
 */
package com.ralvelor.jip.commands;

public class UntrapRequest extends JipMessage {
	byte moduleIndex;
	byte varIndex;
	byte handle;
	
	public UntrapRequest(byte moduleIndex, byte varIndex, byte handle) {
		this.moduleIndex = moduleIndex;
		this.varIndex = varIndex;
		this.handle = handle;
	}
	
	public byte getModuleIndex() {
		return moduleIndex;
	}
	
	public byte getVarIndex() {
		return varIndex;
	}
	
	public byte getNotificationHandle() {
		return handle;
	}
}
