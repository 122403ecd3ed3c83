package com.ralvelor.jip;

import com.ralvelor.jip.JipTypes.VariableType;

/**
 * Interface to expose a variable's value object.
 */
public interface JipValue
{
    /**
     * Get the value data.
     * 
     * @return Object
     */
    public Object getValue();

    /**
     * Get the type of the variable.
     * 
     * @return VariableType
     */
    public VariableType getType();
}
