/*
 * A successful read result that collects variables in the order addVar is called, and matches a
 * GetRequest carrying the same handle.
 */
package com.ralvelor.jip.commands;

import com.ralvelor.jip.JipTypes;
import com.ralvelor.jip.Variable;

import java.util.ArrayList;
import java.util.List;

public class GetResponse extends JipResponse {
	private ArrayList<Variable> vars = new ArrayList<Variable>();
	private byte mibIndex;
	private byte firstVarIndex;

	public GetResponse(byte mibIndex, byte varIndex) {
		super(JipTypes.Status.SUCCESS);
		this.mibIndex = mibIndex;
		firstVarIndex = varIndex;
	}
	
	/**
	 * Returns the backing list itself, so later addVar calls show up in it.
	 */
	public List<Variable> getVariables() {
		return vars;
	}
	
	public void addVar(Variable v) {
		vars.add(v);
	}
	
	@Override
	public boolean isResponseTo(JipMessage msg) {
		return (msg instanceof GetRequest) && (handle == msg.handle);
	}
}
