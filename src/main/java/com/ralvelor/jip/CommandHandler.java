/*
 * Serialises JIP requests to devices over a PacketHandler and matches incoming replies to them.
 * Callers of send and execute put a QueuedJipMessage on an unbounded FIFO queue. A single
 * TransmitWorker thread takes one message at a time into current, encodes it, sends it and waits
 * up to its timeout between attempts. Incoming packets reach received, are decoded and passed to
 * every CommandListener; a reply from the same address that answers current completes that
 * message. Completion means retries reaching zero, signalled by notifyAll on the message's own
 * monitor, which both the worker and a caller blocked in execute wait on.
 */
package com.ralvelor.jip;

import com.ralvelor.jip.commands.JipMessage;
import com.ralvelor.jip.commands.JipResponse;
import com.ralvelor.jip.commands.SetRequest;
import com.ralvelor.jip.exception.JipException;
import com.ralvelor.jip.exception.JipTimeoutException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandHandler implements PacketListener {
    private static Logger log = LoggerFactory.getLogger(CommandHandler.class);
    private PacketHandler handler;
    private Codec codec;
    /**
     * Unbounded FIFO of messages waiting for the worker; send and execute add at the tail, and the
     * worker takes from the head one at a time.
     */
    private BlockingQueue<QueuedJipMessage> transmitQueue;
    /**
     * Volatile because close clears it on one thread while execute reads it on others; null means
     * closed, and execute then completes its message at once.
     */
    private volatile TransmitWorker transmitWorker;
    /**
     * Message the worker is transmitting; the worker sets it, and received and cancel read it on
     * other threads. It still points at the last message after that one completes.
     */
    private QueuedJipMessage current;
    private Vector<CommandListener> listeners;
    /**
     * Default attempt count per message, the first transmission included; it is copied into each
     * message when queued, so changing it affects only later messages.
     */
    protected int retries = 5;

    /**
     * Timeout used for routers. This is the time between retries.
     */
    protected long routerTimeout = 500;

    /**
     * Timeout used for sleeping devices. This is how long to wait for a response
     * 
     * This value can be changed on the fly.
     */
    protected long endDeviceTimeout = 1500;

    /**
     * Registers with the packet handler before the worker starts, so replies can reach received as
     * soon as anything is sent.
     */
    public CommandHandler(PacketHandler handler, Codec codec) {
        this.handler = handler;
        this.codec = codec;
        handler.addPacketListener(this);
        this.transmitQueue = new LinkedBlockingQueue<QueuedJipMessage>();
        open();
        listeners = new Vector<>();
    }

    /**
     * Starts a worker only when none is running, so a second call does nothing; after close it
     * starts a fresh one on the same queue.
     */
    public void open() {
        if (transmitWorker == null) {
            transmitWorker = new TransmitWorker();
            transmitWorker.start();
        }
    }

    /**
     * Interrupts the worker, waits up to one second for it to end and forgets it even if it has
     * not ended; an interrupt during its take or its wait between attempts ends its loop.
     */
    public void close() {
        if (transmitWorker != null) {
            transmitWorker.cancel();
            try {
                transmitWorker.join(1000);
            } catch (InterruptedException e) {
                log.warn("Interrupted waiting for transmit thread to exit");
            }
            transmitWorker = null;
        }
        // No thread sends what is still queued: complete it, so that no caller waits for it
        for (QueuedJipMessage q : transmitQueue) {
            // Cancelling leaves the entry in the queue; its execute caller wakes with no response
            // and so throws JipTimeoutException.
            q.cancel();
        }
    }

    /**
     * Fire-and-forget form: queued with the default retries and no flags, so it uses
     * routerTimeout, and nobody waits for its reply.
     */
    public void send(JipMessage message, InetSocketAddress address) {
        send(message, address, retries);
    }

    /**
     * Queues with no multicast check and returns at once; the worker still spends up to retries ×
     * routerTimeout on it before taking the next message, unless a matching reply arrives.
     */
    public void send(JipMessage message, InetSocketAddress address, int retries) {

        log.debug("Adding to transmit queue");

        QueuedJipMessage qmsg = new QueuedJipMessage(message, address, retries,
                EnumSet.noneOf(JipTypes.MessageFlag.class));
        transmitQueue.add(qmsg);
    }

    public JipMessage execute(JipMessage message, InetSocketAddress address)
            throws JipException {
        return execute(message, address, retries, EnumSet.noneOf(JipTypes.MessageFlag.class));
    }

    public JipMessage execute(JipMessage message, InetSocketAddress address,
            EnumSet<JipTypes.MessageFlag> flags)
            throws JipException {
        return execute(message, address, retries, flags);
    }

    /**
     * Blocks until the worker finishes the message. With the defaults of 5 retries and 500 ms, an
     * unanswered request is sent 5 times and the caller gets JipTimeoutException after about 2.5
     * s; with USE_SLEEPING_DEVICE_TIMEOUT each wait is 1500 ms, about 7.5 s.
     */
    public JipResponse execute(JipMessage message, InetSocketAddress address,
            int retries, EnumSet<JipTypes.MessageFlag> flags)
            throws JipException {

        // Replies are matched by sender address, which a multicast group address never is, so only
        // a SetRequest may go to one; anything else fails before being queued.
        if (address.getAddress().isMulticastAddress()
                && !(message instanceof SetRequest)) {
            throw new JipException("Command not supported for multicast address.");
        }

        log.debug("Adding to transmit queue");

        QueuedJipMessage qmsg = new QueuedJipMessage(message, address, retries, flags);
        transmitQueue.add(qmsg);
        // Checked after adding: close clears the worker before cancelling the queue, so a message
        // added during close is completed either by close or here.
        if (transmitWorker == null) {
            qmsg.cancel(); // closed: nothing will send it
        }

        // Wait for completion
        synchronized (qmsg) {
            while (!qmsg.isComplete()) {
                try {
                    qmsg.wait();
                } catch (InterruptedException e) {
                    // Stop waiting, and keep the interrupt for the caller
                    qmsg.cancel();
                    Thread.currentThread().interrupt();
                }
            }
        }

        // Set only when the worker hit an unexpected Throwable while handling this message; it
        // takes precedence over a missing response.
        if (qmsg.error != null) {
            throw (JipException) new JipException("Failed to send: " + qmsg.error).initCause(qmsg.error);
        }

        // If did not receive response then timed out
        if (qmsg.response == null) {
            throw new JipTimeoutException();
        }

        log.debug("Completed");

        return qmsg.response;
    }

    /**
     * Builds a probe that matches by the identical request object and an equal address, so the
     * caller must pass the same JipMessage instance it queued.
     */
    public void cancel(JipMessage message, InetSocketAddress address) {
        QueuedJipMessage qmsg = new QueuedJipMessage(message, address);
        // If the message is being transmitted, cancel wakes the worker from its wait and ends its
        // retry loop; the caller in execute then sees no response.
        if (qmsg.equals(current)) {
            current.cancel();
        } else {
            for (QueuedJipMessage q : transmitQueue) {
                if (q.equals(qmsg)) {
                    q.cancel(); // wakes the caller waiting for it
                }
            }
            // Removes one matching entry; the matching entries above were already completed, so
            // their callers no longer wait.
            transmitQueue.remove(qmsg);
        }
    }

    /**
     * Runs on whatever thread the packet handler delivers on; every decoded message goes to the
     * listeners, whether or not it answers the current request.
     */
    @Override
    public void received(byte[] data, int length,
            InetSocketAddress source) {

        try {
            JipMessage message = codec.decode(data, length);

            // Notify all listeners
            for (CommandListener listener : listeners) {
                listener.commandReceived(source, message);
            }

            // Only a reply from the address the current message went to, and one that isResponseTo
            // that request, completes it; setResponse stores it and wakes both the worker and the
            // caller.
            if (current != null && current.address.equals(source)
                    && (message instanceof JipResponse)) {
                JipResponse response = (JipResponse) message;
                if (response.isResponseTo(current.request)) {
                    current.setResponse(response);
                }
            }

        } catch (Exception e) {
            // An exception from decoding or from a listener ends handling of this packet, so later
            // listeners and the response match are skipped.
            log.error("Exception during decode", e);
        }
    }

    public void addListener(CommandListener listener) {
        listeners.add(listener);
    }

    public void removeListener(CommandListener listener) {
        listeners.remove(listener);
    }

    /**
     * One queued request with its own attempt budget, timeout and result; retries doubles as the
     * completion flag, zero meaning finished, and threads signal each other through this object's
     * monitor.
     */
    private class QueuedJipMessage {
        JipMessage request;
        JipResponse response;
        Throwable error;
        private int retries;
        private long timeout;
        private EnumSet<JipTypes.MessageFlag> flags;
        private InetSocketAddress address;

        /**
         * Probe form used by cancel for matching only: zero retries, so it already counts as
         * complete.
         */
        public QueuedJipMessage(JipMessage message, InetSocketAddress address) {
            this(message, address, 0, EnumSet.noneOf(JipTypes.MessageFlag.class));
        }

        public boolean isComplete() {
            return retries == 0;
        }

        /**
         * The timeout is fixed here from the handler's current values, so changing routerTimeout
         * or endDeviceTimeout later affects only messages queued afterwards.
         */
        public QueuedJipMessage(JipMessage request,
                InetSocketAddress address, int retries,
                EnumSet<JipTypes.MessageFlag> flags) {
            this.request = request;
            this.address = address;
            this.retries = retries;
            this.flags = flags;

            if (this.flags.contains(JipTypes.MessageFlag.USE_SLEEPING_DEVICE_TIMEOUT)) {
                this.timeout = endDeviceTimeout;
            } else {
                this.timeout = routerTimeout;
            }
        }

        /**
         * Completes by setting retries to zero; notifyAll wakes both the worker waiting between
         * attempts and the caller waiting in execute.
         */
        public synchronized void cancel() {
            retries = 0;
            notifyAll();
        }

        public synchronized void setResponse(JipResponse response) {
            this.response = response;
            cancel();
        }

        /**
         * Counts one attempt, unless the message is complete: answered, cancelled or out of retries.
         */
        public synchronized boolean useRetry() {
            // Example: created with 5, this returns true five times (5→4 … 1→0) and false
            // afterwards, giving five transmissions.
            if (retries > 0) {
                retries--;
                return true;
            }
            return false;
        }

        /**
         * The same request to the same address.
         */
        @Override
        public boolean equals(Object o) {
            return (o instanceof QueuedJipMessage) && ((QueuedJipMessage) o).request == request
                    && ((QueuedJipMessage) o).address.equals(address);
        }

        @Override
        public int hashCode() {
            // Hashes the address only, consistent with equals, which also requires equal
            // addresses.
            return address.hashCode();
        }

        public InetSocketAddress getAddress() {
            return address;
        }

        public long getTimeout() {
            return timeout;
        }

        public void setRetries(int retries) {
            this.retries = retries;
        }

        public int getRetries() {
            return retries;
        }
    }

    /**
     * Single sender thread: it owns current and handles one message at a time, so messages go out
     * in queue order.
     */
    class TransmitWorker extends Thread {

        static final String THREAD_NAME = "transmit";

        public TransmitWorker() {
            super(THREAD_NAME);
        }

        @Override
        public void run() {
            // One buffer reused for every message; the encoded length tells how much of it is
            // valid.
            byte[] data = new byte[JIP.BUFF_SIZE];

            log.debug("Thread starting");

            while (!isInterrupted()) {
                try {

                    log.debug("Waiting to transmit");

                    // Take message to send


                    current = transmitQueue.take();


                    // The stay-awake bit goes out if the caller asked for it or if another message
                    // to the same address is still queued, so the device is asked to stay awake
                    // for the next one.
                    boolean staying_awake = current.flags.contains(JipTypes.MessageFlag.REQUEST_STAY_AWAKE);
                    // If we are not specifically requesting to stay awake

                    if (!staying_awake) {
                        // See if queue contains other commands to same
                        // address
                        for (QueuedJipMessage q : transmitQueue) {
                            if (q.address.equals(current.address)) {
                                staying_awake = true;
                            }
                        }
                    }

                    // Encoded once and resent unchanged on each attempt.
                    int len = codec.encode(current.request, staying_awake, data);

                    log.debug("Data {}: {}", len,
                            Arrays.toString(Arrays.copyOf(data, len)));

                    log.debug("Sending with {} retries", current.getRetries());

                    // Retry until response, or no more retries
                    // Note we count the initial request as the first retry.
                    while (current.useRetry()) {
                        // A failed send is only logged and still uses up an attempt.
                        try {
                            // Send message to recipient
                            handler.send(current.getAddress(), data, len);
                        } catch (IOException e) {
                            log.warn("Exception during transmit ", e);
                        }

                        // Waits the full timeout unless setResponse or cancel notifies first; both
                        // set retries to zero, so the next useRetry ends the loop.
                        synchronized (current) {
                            current.wait(current.getTimeout());
                        }
                    }
                } catch (InterruptedException e) {
                    log.trace("Interrupted ", e);
                    // Re-interrupt so the outer loop condition sees it and the thread exits.
                    interrupt();
                } catch (Throwable e) {
                    log.error("Exception during transmit ", e);
                    current.error = e; // handed to the caller
                } finally {
                    // Runs however the attempts end, so the caller waiting on this message is
                    // woken; after an interrupt during take it targets the previous, already
                    // finished message.
                    if (current != null) {
                        synchronized (current) {
                            current.setRetries(0);
                            current.notifyAll();
                        }
                    }
                }
            }

            log.debug("Thread exiting");
        }

        public void cancel() {
            interrupt();
        }
    }

}
