/*
 * Holds the arguments of a read of one module variable, or of a range of its table entries, with
 * the module addressed either by index or by id. The table constructors call the plain ones, then
 * set the table flag and the range.
 */
package com.ralvelor.jip.commands;

public class GetRequest extends JipMessage {
	/**
	 * Stays at -1 when the module is addressed by index; moduleIndex likewise stays -1 when the
	 * module is addressed by id.
	 */
	private int moduleId = -1;
	private byte moduleIndex = -1;
	private byte varIndex;
	
	private boolean table;
	private short firstEntry;
	private byte entryCount;
	
	public GetRequest(byte moduleIndex, byte varIndex) {
		this.moduleIndex = moduleIndex;
		this.varIndex = varIndex;
	}
	
	public GetRequest(int moduleId, byte varIndex) {
		this.moduleId = moduleId;
		this.varIndex = varIndex;
	}

	public GetRequest(byte moduleIndex, byte varIndex, short firstEntry, byte entryCount) {
		this(moduleIndex, varIndex);
		table = true;
		this.firstEntry = firstEntry;
		this.entryCount = entryCount;
	}

	public GetRequest(int moduleId, byte varIndex, short firstEntry, byte entryCount) {
		this(moduleId, varIndex);
		table = true;
		this.firstEntry = firstEntry;
		this.entryCount = entryCount;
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
	
	public boolean isTableGet() {
		return table;
	}
	
	public short getFirstEntry() {
		return firstEntry;
	}
	
	public byte getEntryCount() {
		return entryCount;
	}
}
