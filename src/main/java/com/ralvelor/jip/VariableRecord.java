package com.ralvelor.jip;

import com.ralvelor.jip.JipTypes.Access;
import com.ralvelor.jip.JipTypes.Security;
import com.ralvelor.jip.JipTypes.VariableType;

/**
 * One variable's description. getVarIndex returns 0 to 255, and VariableRecordImpl stores the
 * index as a byte.
 */
public interface VariableRecord
{
    /**
     * Get the index of this variable.
     * @return index 0 - 255
     */
    public int getVarIndex();

    /**
     * Get the name of the variable.
     * @return name
     */
    public String getVarName();

    /**
     * Get the type, See {@link VariableType}
     * @return
     */
    public VariableType getType();

    /**
     * Get the variable access type.
     * @return 
     */
    public Access getAccess();

    /**
     * Get the variable security type.
     * @return
     */
    public Security getSecurity();
}
