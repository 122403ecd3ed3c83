/*
 * Stores one module's index, ID and name as given and returns them through ModuleRecord and a
 * one-line text form.
 */
package com.ralvelor.jip;

/**
 * Basic ModuleRecord implementation
 */
public class ModuleRecordImpl implements ModuleRecord
{
    private byte mibIndex;
    private int mibId;
    private String mibName;
    
    public ModuleRecordImpl(byte mibIndex, int mibId, String mibName)
    {
        this.mibIndex = mibIndex;
        this.mibId = mibId;
        this.mibName = mibName;
    }
    
    public int getModuleIndex()
    {
        // Masks the signed byte so indices run 0 to 255, e.g. (byte)0xC8, stored as -56, returns
        // 200.
        return mibIndex & 0xFF;
    }

    public int getModuleId()
    {
        return mibId;
    }

    public String getModuleName()
    {
        return mibName;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Prints the ID as eight zero-padded hex digits, e.g. 255 becomes 0x000000ff.
        return String.format("MIB %d 0x%08x %s", getModuleIndex(), mibId, mibName);
    }
}
