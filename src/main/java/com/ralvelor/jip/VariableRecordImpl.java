/*
 * Holds a fixed description of one variable: its module and variable indices, name, type, access
 * and security. The values are returned through getters and formatted together in toString.
 */
package com.ralvelor.jip;

import com.ralvelor.jip.JipTypes.Access;
import com.ralvelor.jip.JipTypes.Security;
import com.ralvelor.jip.JipTypes.VariableType;

/**
 * Basic JIP Variable description.
 */
public class VariableRecordImpl implements VariableRecord
{
    /**
     * Used only by toString; no getter returns it.
     */
    private byte mibIndex;
    private byte varIndex;
    private String varName;
    private VariableType varType;
    private Access varAccess;
    private Security varSecurity;

    public VariableRecordImpl(byte mibIndex, byte varIndex, String varName, VariableType varType, Access varAccess, Security varSecurity)
    {
        this.mibIndex = mibIndex;
        this.varIndex = varIndex;
        this.varName = varName;
        this.varType = varType;
        this.varAccess = varAccess;
        this.varSecurity = varSecurity;
    }

    public int getVarIndex()
    {
        // Masks the signed byte so indices run 0 to 255; a stored (byte)0xFF reads as 255, not -1.
        return varIndex & 0xFF;
    }

    public String getVarName()
    {
        return varName;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // toString is called on type, access and security, so all three must be non-null when a
        // record is formatted.
        return String.format("VAR %d %d %s %s %s %s", mibIndex & 0xFF, getVarIndex(), varName, varType.toString(), varAccess.toString(), varSecurity.toString());
    }

    public VariableType getType()
    {
        return varType;
    }

    public Access getAccess()
    {
        return varAccess;
    }

    public Security getSecurity()
    {
        return varSecurity;
    }
}
