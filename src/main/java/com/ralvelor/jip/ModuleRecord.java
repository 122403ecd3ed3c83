package com.ralvelor.jip;

/**
 * Interface to describe a MIB as advertised by the controller module.
 */
public interface ModuleRecord
{
    /**
     * Gets the index of this MIB.
     * 
     * @return index
     */
    public int getModuleIndex();

    /**
     * Gets the unique ID of this MIB.
     * 
     * @return MIB ID
     */
    public int getModuleId();

    /**
     * Gets the name of this object
     * 
     * @return name
     */
    public String getModuleName();
}
