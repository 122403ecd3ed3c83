package com.ralvelor.jip;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle JIP over UDP/IPv6.
 * 
 */
public class PacketHandlerIPv6 implements PacketHandler
{
    private static Logger log = LoggerFactory.getLogger(PacketHandlerIPv6.class);
    /**
     * Larger datagrams are truncated to this size on receive.
     */
    private static final int BUF_SIZE = 2048;

    /**
     * Multicast TTL used for sending.
     */
    private int multicastTTL = 64;
    
    private Vector<PacketListener> listeners = new Vector<PacketListener>();
    /**
     * When null, multicast goes out on every interface the system lists.
     */
    private Vector<NetworkInterface> interfaces;
    /**
     * Set and cleared by the receive thread. It stays null until open runs and after socket
     * creation fails.
     */
    private MulticastSocket socket;

    private ReceiveWorker receiveWorker;

    /* (non-Javadoc)
     * @see com.ralvelor.jip.PacketHandler#send(java.net.InetSocketAddress, byte[], int)
     */
    public synchronized void send(InetSocketAddress address, byte[] data, int length) throws IOException
    {
        if (length > BUF_SIZE)
        {
            throw new IOException("Buffer size must be less than " + BUF_SIZE);
        }
        log.debug("Sending packet to {}", address);
        if (log.isTraceEnabled())
        {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < length; i++)
            {
                sb.append(String.format("%02x ", data[i]));
            }
            log.trace("DATA: {}", sb.toString());
        }
        
        // send packet
        // sending to unicast address will attempt to send directly to the specified address
        // sending to multicast means this code will be executed for each interface
        DatagramPacket packet = new DatagramPacket(data, length, address);
        MulticastSocket sendSocket;
        // While the receiver is open, sending through its socket makes replies come back to the
        // listening port.
        if (socket != null)
        {
            // use our single socket if it exists instead of creating a new socket
            sendSocket = socket;
        }
        else
        {
            sendSocket = new MulticastSocket();
            // A temporary socket gets the same TTL as the listening one.
            setTTL(sendSocket);
        }

        try
        {
            if (packet.getAddress().isMulticastAddress())
            {
                multicastSend(sendSocket, packet);
            }
            else
            {
                sendSocket.send(packet);
            }
        }
        finally
        {
            if (sendSocket != socket)
            {
                sendSocket.close(); // the socket made for this packet only
            }
        }
    }

    /**
     * Send using multicast. This means sending on each (IPv6) network interface.
     * Can specify the interfaces to use. Default is to use all.
     * 
     * @param sendSocket
     * @param packet
     * @throws SocketException
     */
    private void multicastSend(MulticastSocket sendSocket, DatagramPacket packet) throws SocketException
    {
        // determine which interfaces to use. default is all.
        Enumeration<NetworkInterface> ifaces;
        // Interfaces are listed afresh on each send, so interfaces added later are picked up.
        if (interfaces == null)
        {
            ifaces = NetworkInterface.getNetworkInterfaces();
        }
        else
        {
            ifaces = interfaces.elements();
        }
        
        // send on all selected/available interfaces
        while (ifaces.hasMoreElements())
        {
            NetworkInterface iface = ifaces.nextElement();
            
            try
            {
                // Interfaces that are down, loopback or not multicast-capable are skipped.
                if (iface.isUp() && !iface.isLoopback() && iface.supportsMulticast())
                {
                    // look for ipv6 address on this interface
                    for (InterfaceAddress ifaceAddr : iface.getInterfaceAddresses())
                    {
                        if (ifaceAddr.getAddress() instanceof Inet6Address)
                        {
                            log.debug("Send on interface {} '{}'",iface.getName(),  iface.getDisplayName());
                            // Sends at most once per interface. The break avoids duplicates when
                            // an interface has several IPv6 addresses.
                            sendSocket.setNetworkInterface(iface);
                            sendSocket.send(packet);
                            break;
                        }
                    }
                }
            }
            catch (RuntimeException e)
            {
                // log and continue on to the next interface
                log.warn("Failed to multicast", e);
            }
            catch (IOException e)
            {
                log.warn("Failed to multicast", e);
            }
        }
    }

    /**
     * Adjust multicast TTL if required.
     * 
     * @param sendSocket
     * @throws IOException
     */
    protected void setTTL(MulticastSocket sendSocket) throws IOException
    {
        // The TTL is changed only when it differs, and the logged value is read back from the
        // socket.
        int oldTtl = sendSocket.getTimeToLive();
        if (oldTtl != multicastTTL)
        {
            sendSocket.setTimeToLive(multicastTTL);
            
            log.debug("MCast socket's TTL changed from {} to {}", oldTtl, sendSocket.getTimeToLive());
        }

    }

    /* (non-Javadoc)
     * @see com.ralvelor.jip.PacketHandler#open()
     */
    public void open() throws IOException
    {
        // start message handler
        if (receiveWorker == null)
        {
            receiveWorker = new ReceiveWorker();
            receiveWorker.start();
        }
    }

    /* (non-Javadoc)
     * @see com.ralvelor.jip.PacketHandler#close()
     */
    public void close()
    {
        if (receiveWorker != null)
        {
            // cancel thread and wait
            receiveWorker.cancel();
            try
            {
                // Waits at most one second, so the worker may still be running when close returns.
                receiveWorker.join(1000L);
            }
            catch (InterruptedException e)
            {
                log.warn("Interrupted waiting for receive thread to exit");
            }
            receiveWorker = null;
        }
    }

    /* (non-Javadoc)
     * @see com.ralvelor.jip.PacketHandler#addPacketListener(com.ralvelor.jip.PacketListener)
     */
    public void addPacketListener(PacketListener packetListener)
    {
        listeners.add(packetListener);
    }

    /**
     * Get the socket.
     * 
     * @return MulticastSocket
     */
    protected MulticastSocket getSocket()
    {
        return socket;
    }

    /**
     * Receive process.
     */
    class ReceiveWorker extends Thread
    {
        static final String THREAD_NAME = "receive";
        private volatile boolean run = false;

        public ReceiveWorker()
        {
            super(THREAD_NAME);
        }

        @Override
        public void run()
        {
            log.debug("Thread starting");
            
            // create socket
            try
            {
                // Created unbound so that reuse-address can be set before binding.
                socket = new MulticastSocket(null);
                socket.setReuseAddress(false); // just listen on ephemeral port
                // A null address binds the wildcard address on an ephemeral port.
                socket.bind(null);
                log.debug("Listener bound on port {}", socket.getLocalPort());

                // note, send on the receiving socket. this will determine the source IP/port
                setTTL(socket);
            }
            catch (IOException e)
            {
                // Bind or setTTL may fail after the socket exists. It is closed and cleared so
                // that send falls back to temporary sockets.
                if (socket != null)
                {
                    socket.close();
                }
                socket = null;
                log.warn("Failed to create socket", e);
                return;
            }
            
            // handle incoming messages
            run = true;
            // One buffer is reused for every datagram. Listeners run on this thread and must copy
            // the data before returning, because the next receive overwrites it.
            byte[] recvBuf = new byte[BUF_SIZE];
            while (run)
            {
                try
                {
                    // wait for packet and pass up
                    log.debug("Waiting for packet");
                    // A new packet is built each time because receive shrinks the packet's length
                    // to the datagram size.
                    DatagramPacket packet = new DatagramPacket(recvBuf, recvBuf.length);
                    socket.receive(packet);
                    log.debug("Received packet from {}", packet.getAddress());
                    if (log.isTraceEnabled())
                    {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < packet.getLength(); i++) {
                            sb.append(String.format("%02x ", packet.getData()[packet.getOffset()+i]));
                        }
                        log.trace("DATA: {}", sb.toString());
                    }
                    
                    // notify listeners (catch exceptions so that all listeners get notified)
                    for (PacketListener l : listeners)
                    {
                        try
                        {
                            // The data starts at offset 0 of recvBuf, so the length alone bounds
                            // it.
                            l.received(recvBuf, packet.getLength(), new InetSocketAddress(packet.getAddress(), packet.getPort()));
                        }
                        catch (Exception e)
                        {
                            log.warn("Exception in listener", e);
                        }
                    }
                }
                catch (IOException e)
                {
                    // When cancel has closed the socket, this ends the loop because run is false.
                    // Other errors are logged and receiving continues.
                    log.info("Exception {}", e.getMessage());
                }
            }
            
            // close socket
            socket.close();
            socket = null;
            log.debug("Thread exitting");
        }

        /**
         * Stop this thread. The thread won't stop immediately, presumably after the current socket read.
         */
        public void cancel()
        {
            run = false;
            // Read once into a local because the worker sets the field to null when it exits.
            // Closing the socket unblocks receive.
            MulticastSocket s = socket;
            if (s != null)
            {
                s.close();
            }
        }
    }

}
