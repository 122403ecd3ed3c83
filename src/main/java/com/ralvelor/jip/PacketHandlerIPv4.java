/*
 * Carries JIP packets to one fixed peer over a TCP or UDP channel and frames each outgoing payload
 * with a marker byte 1, a two-byte big-endian length and 16 address bytes. open starts a
 * background thread that opens and connects the channel. The thread then reads, splits and checks
 * frames, and hands each payload with the address taken from its header to every registered
 * listener. The channel field is shared by that thread, send and cancel: it is null until the
 * thread assigns it and again after the thread ends, so send throws outside that window. close
 * stops the thread and waits up to a second, after which open can start a new one.
 */
package com.ralvelor.jip;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ByteChannel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle JIP over TCP or UDP.
 * 
 * Prepends an IPv6 address to all JIP messages in order to track source system when using UDP.
 * 
 */
public class PacketHandlerIPv4 implements PacketHandler
{
    private static Logger log = LoggerFactory.getLogger(PacketHandlerIPv4.class);
    /**
     * Caps the payload length accepted by send and sizes the receive buffer, so an incoming frame
     * larger than 2048 bytes including its header can never be held whole and is dropped.
     */
    private static final int BUF_SIZE = 2048;
    /**
     * A synchronized Vector, since listeners are added from caller threads and read by the receive
     * thread.
     */
    private Vector<PacketListener> listeners = new Vector<PacketListener>();
    /**
     * Volatile because the receive thread assigns and clears it while send and cancel read it from
     * other threads; both copy it to a local before use.
     */
    private volatile ByteChannel socket;

    private ReceiveWorker receiveWorker;
    /**
     * Selects a stream SocketChannel, whose reads may split or join frames, or a DatagramChannel.
     */
    private boolean isTcp;
    /**
     * The single peer that both channel types connect to; send always writes to this connection,
     * whatever address it is given.
     */
    private InetSocketAddress ipv4Address;

    /**
     * Constructor. Specify whether TCP should be used (or UDP). <code>True</code> = TCP.
     * 
     * @param resolvedAddress
     * @param tcp 
     */
    public PacketHandlerIPv4(InetSocketAddress resolvedAddress, boolean tcp)
    {
        this.ipv4Address = resolvedAddress;
        isTcp = tcp;
    }

    /* (non-Javadoc)
     * @see com.ralvelor.jip.PacketHandler#send(java.net.InetSocketAddress, byte[], int)
     */
    public synchronized void send(InetSocketAddress address, byte[] data, int length) throws IOException
    {
        // Lengths up to and including 2048 pass, and the frame written is then length + 19 bytes.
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
        ByteBuffer sendBuf = ByteBuffer.allocate(length + 19);
        sendBuf.order(ByteOrder.BIG_ENDIAN);
        sendBuf.put((byte)1); // packet ident
        sendBuf.putShort((short) (length + 16)); // ipv6 address length + packet length
        sendBuf.put(address.getAddress().getAddress()); // RemAddress (16 bytes)
        sendBuf.put(data, 0, length);
        sendBuf.flip();
        // The volatile field is read once so that the receive thread clearing it cannot cause a
        // null dereference between the check and the write.
        ByteChannel channel = socket;
        if (channel == null)
        {
            throw new IOException("Not connected to " + ipv4Address); // not yet, or the connection failed
        }
        // The bytes go to the connected peer; the address argument only filled the header field.
        channel.write(sendBuf);
    }

    /* (non-Javadoc)
     * @see com.ralvelor.jip.PacketHandler#open()
     */
    public void open() throws IOException
    {
        // start message handler
        if (receiveWorker == null)
        {
            // A worker is created only when none exists, so repeated open calls share one thread
            // and one channel.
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
                // Waits at most one second; the worker may still be running when this returns, yet
                // the field is cleared so a later open starts a fresh worker.
                receiveWorker.join(1000L);
            }
            catch (InterruptedException e)
            {
                log.warn("Interrupted waiting for transmit thread to exit");
            }
            receiveWorker = null;
        }
    }

    /* (non-Javadoc)
     * @see com.ralvelor.jip.PacketHandler#addPacketListener(com.ralvelor.jip.PacketListener)
     */
    public void addPacketListener(PacketListener packetListener)
    {
        // Listeners are never removed, and one added twice is called twice for every later packet.
        listeners.add(packetListener);
    }

    /**
     * Receive process.
     */
    class ReceiveWorker extends Thread
    {
        static final String THREAD_NAME = "receive";
        /**
         * Stays false unless the channel opens and connects, so a failed connection skips the read
         * loop and goes straight to cleanup.
         */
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
                if (isTcp)
                {
                    socket = SocketChannel.open();
                    ((SocketChannel)socket).connect(ipv4Address);
                    
                    log.debug("TCP socket connected to {}", ipv4Address);
                }
                else
                {
                    socket = DatagramChannel.open();
                    ((DatagramChannel)socket).connect(ipv4Address);

                    log.debug("UDP socket connected to {}", ipv4Address);
                }
                run = true;
            }
            catch (IOException e)
            {
                // run remains false here; a channel that opened but failed to connect is still
                // closed after the loop.
                log.warn("Failed to create socket", e);
            }
            
            // handle incoming messages
            ByteBuffer recvBuffer = ByteBuffer.allocate(BUF_SIZE);
            // A limit of 0 marks the buffer empty so the first pass reads from the channel.
            recvBuffer.limit(0);
            boolean partial = false;
            while (run)
            {
                try
                {
                    // wait for packet, unless the last read (a TCP stream) holds more
                    if (!recvBuffer.hasRemaining() || partial)
                    {
                        log.debug("Waiting for packet");
                        recvBuffer.compact(); // keeps the start of a packet that a TCP read split
                        // Blocks until data arrives; after cancel closes the channel this throws,
                        // and the loop then ends because run is false.
                        int len = socket.read(recvBuffer);
                        recvBuffer.flip();
                        log.debug("Data received, length is " + len);
                        // Bytes already buffered are still parsed in this pass before the loop
                        // ends.
                        if (len < 0)
                        {
                            run = false; // the TCP connection was closed
                        }
                    }

                    // a TCP read may end inside a packet (up to a whole buffer): read on
                    int at = recvBuffer.position();
                    // Peeks at the header without consuming it to get the full frame size: marker
                    // 1 with a length field of 26 gives whole = 29, and fewer than 3 buffered
                    // bytes gives 3, just enough to read the header on the next pass.
                    int whole = recvBuffer.remaining() < 3 ? 3 : 3 + (recvBuffer.getShort(at + 1) & 0xFFFF);
                    // Only for TCP, the loop waits for more data when fewer than whole bytes are
                    // buffered, the frame could fit in the buffer and the buffer is empty or
                    // starts with marker 1; e.g. 20 of 29 bytes sets partial, and the next pass
                    // compacts and reads on.
                    partial = isTcp && recvBuffer.remaining() < whole && whole <= BUF_SIZE
                            && (!recvBuffer.hasRemaining() || recvBuffer.get(at) == 1);
                    if (partial)
                    {
                        continue;
                    }

                    // Input shorter than a header or not starting with marker 1 discards every
                    // buffered byte rather than searching for the next frame.
                    if (recvBuffer.remaining() < 3 || recvBuffer.get() != 1)
                    {
                        recvBuffer.limit(0);
                        continue;
                    }

                    // get packet length
                    int packetLen = (recvBuffer.getShort() & 0xFFFF) - 16;
                    // For TCP this catches frames too big for the buffer, e.g. a field of 3000
                    // (whole 3003 > 2048), which were not treated as partial; for UDP it also
                    // catches short datagrams.
                    if (packetLen < 0 || recvBuffer.remaining() < 16 + packetLen)
                    {
                        log.warn("Invalid packet length received");
                        recvBuffer.limit(0);
                        continue;
                    }

                    // get source address (we're receiving so it will be the source)
                    byte remAddr[] = new byte[16];
                    // A fresh array per packet, sized exactly to the payload, is shared by all
                    // listeners of that packet.
                    byte data[] = new byte[packetLen];
                    recvBuffer.get(remAddr);
                    // The port is always JIP.DEFAULT_PORT, not the peer's; only the address comes
                    // from the frame.
                    InetSocketAddress srcAddr = new InetSocketAddress(InetAddress.getByAddress(remAddr), JIP.DEFAULT_PORT);
                    
                    recvBuffer.get(data);
                    
                    log.debug("Received packet from {}", srcAddr);
                    if (log.isTraceEnabled())
                    {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < packetLen; i++)
                        {
                            sb.append(String.format("%02x ", data[i]));
                        }
                        log.trace("DATA: {}", sb.toString());
                    }
                    
                    // notify listeners (catch exceptions so that all listeners get notified)
                    for (PacketListener l : listeners)
                    {
                        try
                        {
                            l.received(data, packetLen, srcAddr);
                        }
                        catch (Exception e)
                        {
                            log.warn("Exception in listener", e);
                        }
                    }
                }
                catch (UnknownHostException e1)
                {
                    log.warn("Error getting received packet address");
                }
                catch (IOException e)
                {
                    log.warn("Error reading socket");
                    // Drops any buffered partial frame so parsing restarts at the next read; the
                    // loop continues until run is false.
                    recvBuffer.limit(0);
                }
            }
            
            try
            {
                // Null when opening failed; a channel that opened but did not connect is closed
                // here too.
                if (socket != null)
                {
                    socket.close();
                }
            }
            catch (IOException e)
            {
                log.warn("Exception closing socket");
            }
            // Cleared so that send reports not connected once the thread has ended.
            socket = null;
            log.debug("Thread exitting");
        }

        /**
         * Stop this thread. The thread won't stop immediately, presumably after the current socket read.
         */
        public void cancel()
        {
            // Cleared first so the loop exits when the interrupted read throws.
            run = false;
            try
            {
                // Closing the channel from the caller's thread makes a read blocked on the worker
                // thread fail at once.
                ByteChannel channel = socket;
                if (channel != null)
                {
                    channel.close();
                }
            }
            catch (IOException e)
            {
                log.warn("Exception closing socket");
            }
        }
    }

}
