/*
 * Declares integer-keyed module records and two integer counters for a listing.
 */
package com.ralvelor.jip;

import java.util.Map;

public interface ModuleList
{
    public int getLastIndex();
    public int getModulesRemaining();
    public Map<Integer, ModuleRecord> getModules();
}
