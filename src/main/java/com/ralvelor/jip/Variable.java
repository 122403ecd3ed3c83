package com.ralvelor.jip;

import com.ralvelor.jip.JipTypes.VariableType;

/**
 * Interface exposing the properties of a JIP variable.
 * 
 * @see VariableImpl
 * @see VariableRecord
 * @see VariableRecordImpl
 */
public interface Variable
{
    /**
     * Get the index of the MIB this variable belongs to.
     * 
     * @return index
     */
    public int getModuleIndex();

    /**
     * Get the index of this variable.
     * 
     * @return index 0 - 255
     */
    public int getVarIndex();

    /**
     * Get the object's type.
     * 
     * @return VariableType
     */
    public VariableType getVarType();

    /**
     * Get the objects status. Indicates if is enabled or disabled.
     * 
     * @return true if disabled
     */
    public boolean isDisabled();

    /**
     * Get the value of this variable.
     * 
     * @return JipValue value
     */
    public JipValue getValue();

    /**
     * Is this a table type?
     * 
     * @return true if the value is a table.
     */
    public boolean isTable();
}
