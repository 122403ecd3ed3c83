/*
 * Represents one mesh device by its socket address and device class, and caches Module objects
 * keyed by module record and ordered by module index. Lookups by index, id or name ask the service
 * for a ModuleRecord and return the cached Module for it, creating it on first use. So every
 * caller on the same node shares one Module per module index. Equality and hashing use only the
 * address.
 */
package com.ralvelor.jip.service;

import com.ralvelor.jip.ModuleRecord;
import com.ralvelor.jip.exception.JipException;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class Node
{
	private int devClass;
	private InetSocketAddress inetAddr;
	/**
	 * Package-visible so that Module can reach the service for its variable lookups.
	 */
	Service service;

	SortedMap<ModuleRecord, Module> modules;

	protected Node(Service service, InetSocketAddress nodeAddr,
			int deviceClass) {
		this.modules = new TreeMap<ModuleRecord, Module>(new ModuleIndexComparator());

		this.service = service;
		this.inetAddr = nodeAddr;
		this.devClass = deviceClass;
	}

	public int getDeviceClass() {
		return this.devClass;
	}

	public InetSocketAddress getAddress() {
		return this.inetAddr;
	}

	/**
	 * Two nodes with the same address are equal whatever their device class or cached modules.
	 */
	@Override
	public boolean equals(Object obj) 
	{
		return ((obj != null) 
				&& (obj instanceof Node) 
				&& (this.inetAddr.equals(((Node)obj).inetAddr)));
	}
	
	@Override
	public int hashCode() 
	{
		return this.inetAddr.hashCode();
	}

	@Override
	public String toString() {
		// Prints the class as 8 hex digits; for example, class 1 gives "Node 0x00000001" followed
		// by the host address.
		return String.format("Node 0x%08x %s", devClass, getAddress().getAddress().getHostAddress());
	}

	public synchronized List<Module> getModules() 
	throws JipException 
	{
		// Asks the service for every module record, fills the cache for new ones, and returns a
		// copy in index order that also keeps cached modules the service no longer lists.
		Collection<ModuleRecord> mods = service.getAllModules(this);

		for (ModuleRecord m : mods) {
			getModule(m);
		}
		return new ArrayList<Module>(modules.values());
	}

	private synchronized Module getModule(ModuleRecord record) {
		// A null record from the service gives null, not an exception.
		if (record == null) {
			return null;
		}
		if (!modules.containsKey(record)) {
			this.modules.put(record, new Module(this, record));
		}
		return this.modules.get(record);
	}

	public Module getModuleByIndex(int index) 
	throws JipException 
	{
		return getModule(service.getModuleByIndex(this, index));
	}

	public Module getModuleById(int moduleId)
	throws JipException 
	{
		return getModule(service.getModuleById(this, moduleId));
	}

	public Module getModuleByName(String name)
	throws JipException 
	{
		return getModule(service.getModuleByName(this, name));
	}

	/**
	 * Shuts down each cached module, which in turn shuts down its cached variables.
	 */
	protected synchronized void shutdown() {
		for (Module mod : this.modules.values()) {
			mod.shutdown();
		}
	}

	private static class ModuleIndexComparator implements Comparator<ModuleRecord> {
		@Override
		public int compare(ModuleRecord o1, ModuleRecord o2) {
			return o1.getModuleIndex() - o2.getModuleIndex();
		}

	}
}
