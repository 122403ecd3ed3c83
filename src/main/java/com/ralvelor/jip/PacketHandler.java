package com.ralvelor.jip;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Interface for packet communication.
 * This abstracts away the physical socket so that we can use multiple interface types.
 */
public interface PacketHandler
{
    /**
     * Send a packet to the specified address.
     * 
     * @param address
     * @param data
     * @param length
     * @throws IOException 
     */
    public void send(InetSocketAddress address, byte data[], int length) throws IOException;
    
    /**
     * Open the socket and start listening. 
     * 
     * @throws IOException 
     */
    public void open() throws IOException;
    
    /**
     * Close the socket.
     */
    public void close();
    
    /**
     * Add a listener to be notified as packets received.
     * 
     * @param packetListener 
     */
    public void addPacketListener(PacketListener packetListener);
}
