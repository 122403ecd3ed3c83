/*
 * Keeps module records per device id and variable records per module id in hash maps, creating
 * each holder the first time an entry is added for its id. Each holder starts with a last index of
 * 0xFF, meaning unknown, until setLastIndex replaces it with the highest key held; isComplete then
 * checks that the entry count equals that index plus one. Name and id lookups use this to give
 * three outcomes: a record; null when the holder is missing or the entry may simply not be cached
 * yet; or IllegalArgumentException when a complete holder lacks it.
 */
package com.ralvelor.jip.service.cache;

import com.ralvelor.jip.ModuleList;
import com.ralvelor.jip.ModuleRecord;
import com.ralvelor.jip.VariableList;
import com.ralvelor.jip.VariableRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple cache
 */
public class SimpleCache implements Cache {
	private static Logger log = LoggerFactory.getLogger(SimpleCache.class);
	/**
	 * Variables of one module keyed by index. isComplete holds only when the keys run from 0 to
	 * lastIndex without a gap: keys 0,1,2 with lastIndex 2 give 3 == 3, but keys 0,2 give 2 != 3.
	 * With the unknown value 255, it needs 256 entries.
	 */
	private class CachedModule {
		private int lastIndex = 0xFF; // Last index unknown
		Map<Integer, VariableRecord> vars;

		public CachedModule() {
			vars = new HashMap<>();
		}
		/**
		 * Takes the highest key as the last index; an empty map, or one with only negative keys,
		 * gives 0.
		 */
		public void setLastIndex() {
			int max = 0;
			for (Integer id : vars.keySet()) {
				if (id>max) {
					max = id;
				}					
			}
			log.debug("Set last index to {}", max);
			this.lastIndex = max;			
		}
		public boolean isComplete() {
			return (this.vars.size() == (lastIndex+1));
		}
		public Map<Integer, VariableRecord> getVariables() {
			return vars;
		}		
	}
	
	/**
	 * Module records of one device keyed by index, with the same last-index rules as CachedModule;
	 * it starts with a copy of the outer defaultMibs entries.
	 */
	private class CachedDevice {
		private int lastIndex = 0xFF; // Last index unknown
		Map<Integer, ModuleRecord> mibs;

		public CachedDevice() {
			mibs = new HashMap<>();
			// putAll copies the entries present now, so entries added to defaultMibs later do not
			// reach devices that already exist.
			mibs.putAll(defaultMibs);
		}

		public void setLastIndex() {
			int max = 0;
			for (Integer id : mibs.keySet()) {
				if (id>max) {
					max = id;
				}					
			}
			log.info("Set last index to {}", max);
			this.lastIndex = max;			
		}
		
		public boolean isComplete() {
			return (this.mibs.size() == (lastIndex+1));
		}
		public Map<Integer, ModuleRecord> getModules() {
			return mibs;
		}
	}

	private Map<Integer, CachedDevice> devCache;
	/**
	 * Keyed by module id alone, not by device, so devices sharing a module id share its variables.
	 */
	private Map<Integer, CachedModule> modCache;
	private Map<Integer, ModuleRecord> defaultMibs;
	
	public SimpleCache() {
		devCache = new HashMap<>();		
		modCache = new HashMap<>();
		defaultMibs = new HashMap<>();
	}		
	
	@Override
	public void clear() {
		log.info("Clearing all cache data");
		// defaultMibs is kept, so devices created after clearing still start with its entries.
		devCache.clear();
		modCache.clear();	
	}
	
	@Override
	public List<Integer> listDevices() {
		return new ArrayList<>(devCache.keySet());
	}

	protected void addDefaultMib(ModuleRecord mib) {
	}
	
	private CachedDevice getDevice(int deviceClass) {
		CachedDevice dev = devCache.get(deviceClass);
		
		if (dev == null) {
			log.trace("Failed to find device {}", String.format("0x%08X", deviceClass));
		}
		return dev;
	}

	
	@Override
	public void addMibs(int deviceId, int startIndex, ModuleList list) {		 
		 CachedDevice dev = getDevice(deviceId);

		 if (dev == null) {
			 dev = new CachedDevice();
			 devCache.put(deviceId, dev);
			 log.debug("Created new device {}", String.format("0x%08X", deviceId));
		 }
		 			 
		 // Only the final entry may set the last index, and only when no modules remain. Example:
		 // startIndex 2, last index 5 and 0 remaining add 2, 3 and 4 plainly, then add 5 and set
		 // the last index to the highest key held.
		 int lastIdx = list.getLastIndex();
		 // Add the first n-1 modules in the list to the cache.
		 for (int i=startIndex; i<list.getLastIndex(); i++)
			 this.addMib(dev, i, list.getModules().get(i), false);
		 this.addMib(dev, lastIdx, list.getModules().get(lastIdx), 
				 list.getModulesRemaining()==0);
	}

	@Override
	public void addMib(int deviceId, int index, ModuleRecord mib) {
		 CachedDevice dev = getDevice(deviceId);

		 if (dev == null) {
			 dev = new CachedDevice();
			 devCache.put(deviceId, dev);
			 log.debug("Created new device {}", String.format("0x%08X", deviceId));
		 }

		 // Never marks the last index; setLastModuleIndex must be called before name or id lookups
		 // can report this device as complete.
		 this.addMib(dev, index, mib, false);
	}
	
	private void addMib(CachedDevice dev, int index, ModuleRecord mib, boolean lastIndex) {
		log.debug("Added module {}: {} to cache", index, mib);	        
		// put replaces any record already at this index; a null record is stored as a present key,
		// which lookupModuleByIndex reports as having no MIB.
		dev.mibs.put(index, mib);
		if (lastIndex)
			dev.setLastIndex();
	}

	@Override
	public void setLastModuleIndex(int deviceId) {
		CachedDevice dev = getDevice(deviceId);
		if (dev != null)
			dev.setLastIndex();
	}

	@Override
	public int getLastModuleIndex(int deviceId) {
		CachedDevice dev = getDevice(deviceId);
		if (dev == null)
				return 0xFF; // Last index unknown
		return dev.lastIndex;
	}

	@Override
	public List<Integer> listModules() {
		// Lists the module ids of the variable store, not the modules of any device;
		// saveDefinitions walks these ids to write variables.
		return new ArrayList<>(modCache.keySet());
	}

	@Override
	public List<ModuleRecord> listModules(int deviceId) {
		CachedDevice dev = getDevice(deviceId);
		if (dev == null)
			return null;
		return new ArrayList<>(dev.getModules().values());
	}

	@Override		
	public ModuleRecord lookupModuleByName(int deviceId, String name) {
		 CachedDevice dev = getDevice(deviceId);
		 if (dev == null) {
			return null;			
		 }

		 // Linear scan in hash-map order that skips null records; the first record with an equal
		 // name wins.
		 for (ModuleRecord mib : dev.getModules().values()) {		            
			 if ((mib!=null) && (mib.getModuleName().equals(name))) {
				 return mib;
			 }
		 }

		 // Only a complete device proves the name absent; otherwise null tells the caller the
		 // module may not be cached yet.
		 if (dev.isComplete()) {
			 throw new IllegalArgumentException(String.format("Device class 0x%08x has no MIB with name %s", 
					 deviceId, name));
		 }
		 return null;			 
	}

	@Override
	public ModuleRecord lookupModuleByIndex(int deviceId, int index) {
		CachedDevice dev = getDevice(deviceId);
		if (dev == null) {
			return null;            
		 }
		
		 // Index lookup does not consult isComplete: a key stored with a null record throws, and
		 // an absent key returns null.
		 if (dev.getModules().containsKey(index)) {
			 ModuleRecord mib = dev.getModules().get(index);
			 if (mib == null) {
				 throw new IllegalArgumentException(String.format("Device class 0x%08x has no MIB with index %d",
						 deviceId, index));	                
			 }
			 log.trace("Found mib {}", mib);
			 return mib;
		 }
		 else {
			 log.debug("No mib index {} in cache", index);
			 return null;
		 }

	}

	@Override
	public ModuleRecord lookupModuleByID(int deviceId, int id) {
		CachedDevice dev = getDevice(deviceId);
		
		if (dev == null) {
			return null;
		}

		for (ModuleRecord mib : dev.getModules().values()) {
			if ((mib!=null) && (mib.getModuleId() == id)) {
				return mib;
			}
		}

		if (dev.isComplete()) {
			throw new IllegalArgumentException(String.format("Device class 0x%08x has no MIB with ID %d", 
					deviceId, id));	            
		}
		return null;      
	}
	
	private CachedModule getModule(int moduleId) {
		CachedModule mod = modCache.get(moduleId);
		if (mod == null) {
			log.trace("Failed to find module {}", String.format("0x%08X", moduleId));
		}
		return mod;
	}

	@Override
	public void addVariables(int moduleId, int startIndex, VariableList varList) {		 
		 CachedModule mod = getModule(moduleId);

		 if (mod == null) {
			 mod = new CachedModule();
			 modCache.put(moduleId, mod);
			 log.debug("Created new module {}", String.format("0x%08X", moduleId));
		 }
		 
		 // Unlike addMibs, the last index is the highest getVarIndex in the list, starting from 0.
		 // Example: indices 4 to 7 with startIndex 4 add 4, 5 and 6 plainly, then 7 with the flag.
		 // An empty list leaves lastIdx at 0 and still writes get(0) at index 0.
		 int lastIdx = 0;
		 for (VariableRecord var : varList.getVariables().values()) {
			 if (var.getVarIndex() > lastIdx) {
				 lastIdx = var.getVarIndex();
			 }
		 }
		 
		 // Add the first n-1 variables in the list to the cache.
		 for (int i=startIndex; i<lastIdx; i++)
			 this.addVariable(mod, i, varList.getVariables().get(i), false);
		 this.addVariable(mod, lastIdx, varList.getVariables().get(lastIdx), 
				 varList.getVariablesRemaining()==0);
	}

	@Override
	public void addVariable(int moduleId, int index, VariableRecord var) {
		 CachedModule mod = getModule(moduleId);

		 if (mod == null) {
			 mod = new CachedModule();
			 modCache.put(moduleId, mod);
			 log.debug("Created new module {}", String.format("0x%08X", moduleId));
		 }

		 this.addVariable(mod, index, var, false);
	}
	
	private void addVariable(CachedModule module, int index, VariableRecord var, boolean lastIndex) {
		log.debug("Added variable {}: {} to cache", index, var);	        
		module.vars.put(index, var);
		if (lastIndex)
			module.setLastIndex();
	}

	@Override
	public void setLastVariableIndex(int moduleId) {
		CachedModule mod = getModule(moduleId);
		if (mod != null)
			mod.setLastIndex();
	}

	@Override
	public int getLastVariableIndex(int moduleId) {
		CachedModule mod = getModule(moduleId);
		if (mod == null)
				return 0xFF; // Last index unknown
		return mod.lastIndex;
	}

	@Override
	public List<VariableRecord> listVars(int moduleId) {
		CachedModule mod = getModule(moduleId);
		if (mod == null)
			return null;
		return new ArrayList<>(mod.vars.values());
	}

	@Override		
	public VariableRecord lookupVarByName(int moduleId, String name) throws IllegalArgumentException {
		CachedModule mod = getModule(moduleId);
		if (mod == null) {
			return null;			
		}

		 for (VariableRecord var : mod.getVariables().values()) {		            
			 if ((var!=null) && (var.getVarName().equals(name))) {
				 return var;
			 }
		 }

		 // Throws only when the module is complete; otherwise null means the variable may not be
		 // cached yet.
		 if (mod.isComplete()) {
			 throw new IllegalArgumentException(String.format("Module ID 0x%08x has no variable with name %s", 
					 moduleId, name));
		 }
		 return null;			 
	}

	@Override
	public VariableRecord lookupVarByIndex(int moduleId, int index) throws IllegalArgumentException {
		CachedModule mod = getModule(moduleId);
		if (mod == null) {
			return null;            
		 }
		
		 if (mod.getVariables().containsKey(index)) {
			 VariableRecord var = mod.getVariables().get(index);
			 if (var == null) {
				 throw new IllegalArgumentException(String.format("Module ID 0x%08x has no variable with index %d",
						 moduleId, index));	                
			 }
			 log.debug("Found mib {}", var);
			 return var;
		 }
		 else {
			 log.debug("No mib index {} in cache", index);
			 return null;
		 }		 
	}
}
