package com.ralvelor.jip;

import com.ralvelor.jip.JipTypes.Status;
import com.ralvelor.jip.JipTypes.VariableType;

/**
 * Variable implementation. Holds essential variable properties.
 * 
 * @see VariableRecord
 * @see VariableRecordImpl
 */
public class VariableImpl implements Variable
{
    /**
     * The indexes are stored as bytes and read back unsigned, covering 0 to 255.
     */
    private byte moduleIndex;
    private byte varIndex;
    private VariableType type; // if disabled then this will be null
    private Status status;
    private JipValue value;

    /**
     * Constructor for disabled variables.
     * 
     * @param mibIndex
     * @param varIndex
     * @param status
     */
    public VariableImpl(byte mibIndex, byte varIndex, Status status)
    {
        // A variable built this way has a null type and a null value.
        this.moduleIndex = mibIndex;
        this.varIndex = varIndex;
        this.status = status;
    }

    /**
     * Constructor for variable specified.
     * 
     * @param mibIndex
     * @param varIndex
     * @param status
     * @param type
     * @param value
     */
    public VariableImpl(byte mibIndex, byte varIndex, Status status, VariableType type, JipValue value)
    {
        this(mibIndex, varIndex, status);
        this.type = type;
        this.value = value;
    }

    public int getModuleIndex()
    {
        // Masking gives the unsigned value, so a stored byte of -1 gives 255.
        return moduleIndex & 0xFF;
    }

    public int getVarIndex()
    {
        return varIndex & 0xFF;
    }

    public VariableType getVarType()
    {
        return type;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return "Variable [ mib=" + getModuleIndex() + ", var=" + getVarIndex() + ", " + getVarType() + ", " + getValue() + ", " + status + " ]";
    }

    public boolean isDisabled()
    {
        // A null status counts as not disabled.
        return status == Status.DISABLED;
    }

    public JipValue getValue()
    {
        return value;
    }

    public boolean isTable()
    {
        // A variable built by the three-argument constructor has a null type and is never a table.
        return getVarType() != null && getVarType().isTable(); // a disabled variable has no type
    }
}
