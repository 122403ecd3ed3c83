/*
 * Holds the arguments of a write of one value to a module variable, with the module addressed by
 * index or by id; the addressing field that is not used stays at -1.
 */
package com.ralvelor.jip.commands;

import com.ralvelor.jip.JipValue;

public class SetRequest extends JipMessage {
	private int moduleId = -1;
	private byte moduleIndex = -1;
	private byte varIndex;
	private JipValue value;

	public SetRequest(byte moduleIndex, byte varIndex, JipValue value) {
		this.moduleIndex = moduleIndex;
		this.varIndex = varIndex;
		this.value = value;
	}

	public SetRequest(int moduleId, byte varIndex, JipValue value) {
		this.moduleId = moduleId;
		this.varIndex = varIndex;
		this.value = value;
	}

	public byte getModuleIndex() {
		return moduleIndex;
	}

	public int getModuleId() {
		return moduleId;
	}

	public byte getVarIndex() {
		return varIndex;
	}
	
	public JipValue getValue() { return value; }
}
