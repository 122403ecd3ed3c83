package com.ralvelor.jip;

import java.net.InetSocketAddress;

/**
 * Trap notification interface.
 * 
 */
public interface TrapListener
{
    /**
     * Callback on device sending a trap.
     * 
     * @param srcAddr source address of the trap
     * @param mibIndex MIB index the trap is for
     * @param value Variable with value
     */
    public void trapUpdate(InetSocketAddress srcAddr, int mibIndex, Variable value);
}
