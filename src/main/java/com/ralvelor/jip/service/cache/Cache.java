/*
 * Declares a two-level store: module records held per device id and variable records held per
 * module id, each addressed by an int index. It offers lookups by name, index or module id, and a
 * get/set pair for each store's last index.
 */
package com.ralvelor.jip.service.cache;

import com.ralvelor.jip.ModuleList;
import com.ralvelor.jip.ModuleRecord;
import com.ralvelor.jip.VariableList;
import com.ralvelor.jip.VariableRecord;

import java.util.List;

public interface Cache {
	public void clear();
	
	public List<Integer> listDevices();
	public int getLastModuleIndex(int devId);
	public void setLastModuleIndex(int devId);
	public void addMibs(int deviceId, int startIndex, ModuleList list);
	public void addMib(int deviceId, int index, ModuleRecord mib);
	public List<Integer> listModules();
	public List<ModuleRecord> listModules(int deviceId);
	public ModuleRecord lookupModuleByName(int deviceId, String name);
	public ModuleRecord lookupModuleByIndex(int deviceId, int index);
	public ModuleRecord lookupModuleByID(int deviceId, int id);
	
	public int getLastVariableIndex(int moduleId);
	public void setLastVariableIndex(int moduleId);
	public void addVariables(int moduleId, int startIndex, VariableList list);
	public void addVariable(int moduleId, int index, VariableRecord mib);
	public List<VariableRecord> listVars(int moduleId);	
	/**
	 * IllegalArgumentException is unchecked, so this throws clause does not oblige callers to
	 * catch it.
	 */
	public VariableRecord lookupVarByName(int moduleId, String name) throws IllegalArgumentException ;
	public VariableRecord lookupVarByIndex(int moduleId, int index) throws IllegalArgumentException ;
}
