package com.ralvelor.jip.commands;

/**
 * Asks for at most maxVariables variable records of one module, starting at firstVarIndex.
 */
public class QueryVariableRequest extends JipMessage {
	private byte moduleIndex;
	private byte firstVarIndex;
	private byte maxVariables;
	
	public QueryVariableRequest(byte moduleIndex, byte firstVarIndex, byte maxVariables) {
		this.moduleIndex = moduleIndex;
		this.firstVarIndex = firstVarIndex;
		this.maxVariables = maxVariables;
	}

	public byte getModuleIndex() {
		return moduleIndex;
	}

	public byte getFirstVarIndex() {
		return firstVarIndex;
	}

	public byte getNumberVariables() {
		return maxVariables;
	}
}
