/*
 * Collects module records keyed by module index, and tracks the highest index added and the
 * unsigned count of modules left.
 */
package com.ralvelor.jip.commands;

import com.ralvelor.jip.JipTypes;
import com.ralvelor.jip.ModuleList;
import com.ralvelor.jip.ModuleRecord;

import java.util.HashMap;
import java.util.Map;

public class QueryModuleResponse extends JipResponse implements ModuleList {
	Map<Integer, ModuleRecord> mibs = new HashMap<Integer, ModuleRecord>();
	byte remaining;
	int lastIndex;
	
	public QueryModuleResponse(JipTypes.Status status) {
		super(status);
	}

	public QueryModuleResponse(JipTypes.Status status, byte remaining) {
		this(status);
		this.remaining = remaining;
	}

	public void addMib(ModuleRecord mib) {
		// lastIndex starts at 0 and only grows; putting a record whose index is already present
		// replaces the earlier record.
		if (mib.getModuleIndex() > lastIndex) lastIndex = mib.getModuleIndex();
		mibs.put(mib.getModuleIndex(), mib);
	}
	
	@Override
	public int getLastIndex() { return lastIndex; }

	@Override
	public int getModulesRemaining() { return (remaining & 0xff); }

	@Override
	public Map<Integer, ModuleRecord> getModules() {
		return mibs;
	}

	@Override
	public boolean isResponseTo(JipMessage msg) {
		return (msg instanceof QueryModuleRequest) && (handle == msg.handle);
	}
}
