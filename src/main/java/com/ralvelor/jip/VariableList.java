package com.ralvelor.jip;

import java.util.Map;

/**
 * Interface for getting information about a list of variables.
 * 
 */
public interface VariableList
{
    /**
     * Variable records of one module keyed by integer, with a remaining count.
     */
    public int getModuleIndex();
    public int getVariablesRemaining();
    public Map<Integer, VariableRecord> getVariables();
}
