package com.ralvelor.jip;

import java.net.InetSocketAddress;

/**
 * Interface for receiving packet notifications.
 * 
 */
public interface PacketListener
{
    /**
     * Notification about packet received.
     * 
     * @param data
     * @param len
     * @param recvFrom
     */
    public void received(byte data[], int len, InetSocketAddress recvFrom);
}
