/*
 * Caches VariableInst objects for one module of a node, keyed by variable record and ordered by
 * variable index. Lookups by name or by id ask the node's service for a VariableRecord. The
 * instance for that record is created on first use and then reused, so callers share one instance
 * per variable index.
 */
package com.ralvelor.jip.service;

import com.ralvelor.jip.ModuleRecord;
import com.ralvelor.jip.VariableRecord;
import com.ralvelor.jip.exception.JipException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class Module {
	private ModuleRecord record;
	private Node node;
	private SortedMap<VariableRecord, VariableInst> vars;

	protected Module(Node node, ModuleRecord record) {
		// The comparator compares only the variable index, so two records with the same index
		// count as the same key.
		vars = new TreeMap<VariableRecord, VariableInst>(new VarIndexComparator());
		this.node = node;
		this.record = record;
	}

	public String getName() {
		return record.getModuleName();
	}

	public synchronized List<VariableInst> getVariables() 
	throws JipException 
	{
		// Asks the service for every variable record, creates instances for any not yet cached,
		// then returns a copy in index order; cached instances whose records are no longer listed
		// stay in the result.
		Collection<VariableRecord> vars = node.service.getAllVars(node, record);
		for (VariableRecord v : vars) {
			getVariable(v);
		}
		return new ArrayList<VariableInst>(this.vars.values());
	}
	
	private synchronized VariableInst getVariable(VariableRecord record) {
		// A null record from the service gives null, not an exception.
		if (record == null) {
			return null;
		}
		if (!vars.containsKey(record)) {
			this.vars.put(record, new VariableInst(node, this.record, record));
		}
		return this.vars.get(record);
	}

	public VariableInst getVariable(String name) 
	throws JipException 
	{
		return getVariable(node.service.getVar(node, record, name));
	}

	public VariableInst getVariable(int id) 
	throws JipException  
	{
		return getVariable(node.service.getVar(node, record, id));
	}

	public int getModuleId() {
		return this.record.getModuleId();
	}

	protected void shutdown() {
		for (VariableInst var : vars.values()) {
			var.shutdown();
		}
	}

	private static class VarIndexComparator implements Comparator<VariableRecord> {
		@Override
		public int compare(VariableRecord o1, VariableRecord o2) 
		{
			return o1.getVarIndex() - o2.getVarIndex();
		} 
	}
}
