/*
 * Asks for module records starting at a given module index, up to a maximum count;
 * getNumberModules returns that maximum.
 */
package com.ralvelor.jip.commands;

public class QueryModuleRequest extends JipMessage {
	private byte firstModuleIndex;
	private byte maxRecords;
	
	public QueryModuleRequest(byte firstModuleIndex, byte numberRecords) {
		this.firstModuleIndex = firstModuleIndex;
		this.maxRecords = numberRecords;
	}

	public byte getFirstModuleIndex() {
		return firstModuleIndex;
	}

	public byte getNumberModules() {
		return maxRecords;
	}
}
