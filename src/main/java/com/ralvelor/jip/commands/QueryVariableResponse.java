/*
 * Collects the variable records of one module keyed by variable index; the module index and the
 * remaining count are kept as bytes and read back unsigned.
 */
package com.ralvelor.jip.commands;

import com.ralvelor.jip.JipTypes;
import com.ralvelor.jip.VariableList;
import com.ralvelor.jip.VariableRecord;

import java.util.HashMap;
import java.util.Map;

public class QueryVariableResponse extends JipResponse implements VariableList {
	byte mibIndex;
	Map<Integer, VariableRecord> vars;
	private byte remaining;
	
	public QueryVariableResponse(byte mibIndex, JipTypes.Status status, byte remaining) {
		// Only this constructor creates the map; on a response built with the status-only
		// constructor, getVariables returns null.
		this(status);
		vars = new HashMap<Integer, VariableRecord>();
		this.mibIndex = mibIndex;
		this.remaining = remaining;
	}
	
	public QueryVariableResponse(JipTypes.Status status) {
		super(status);
	}
	
	@Override
	public int getVariablesRemaining() { return (remaining & 0xff); }

	@Override
	public Map<Integer, VariableRecord> getVariables() { return vars; }
	
	public void addVar(VariableRecord v) { vars.put(v.getVarIndex(), v); }

	@Override
	public int getModuleIndex() { return mibIndex & 0xff; }

	@Override
	public boolean isResponseTo(JipMessage msg) {
		return (msg instanceof QueryVariableRequest) && (handle == msg.handle);
	}
}
