/*
 * Implements the JIP device API on top of a CommandHandler. Most calls range-check their
 * arguments, build the matching request and block in execute until a reply or a failure;
 * multicastSet only queues. A reply status other than SUCCESS or DISABLED is turned into a
 * JipError by throwIfError. As a CommandListener it receives every decoded message and hands each
 * TrapNotify to the registered TrapListeners on pooled threads. Retry and timeout settings are
 * written straight into the CommandHandler and carried over when setPacketHandler replaces it.
 */
package com.ralvelor.jip;

import com.ralvelor.jip.commands.GetRequest;
import com.ralvelor.jip.commands.GetResponse;
import com.ralvelor.jip.commands.JipMessage;
import com.ralvelor.jip.commands.QueryModuleRequest;
import com.ralvelor.jip.commands.QueryModuleResponse;
import com.ralvelor.jip.commands.QueryVariableRequest;
import com.ralvelor.jip.commands.QueryVariableResponse;
import com.ralvelor.jip.commands.SetRequest;
import com.ralvelor.jip.commands.SetResponse;
import com.ralvelor.jip.commands.TrapNotify;
import com.ralvelor.jip.commands.TrapRequest;
import com.ralvelor.jip.commands.TrapResponse;
import com.ralvelor.jip.commands.UntrapRequest;
import com.ralvelor.jip.exception.JipError;
import com.ralvelor.jip.exception.JipException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.EnumSet;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JIPImpl implements JIP, CommandListener {
    private static Logger log = LoggerFactory.getLogger(JIPImpl.class);
    /**
     * Replaced as a whole by setPacketHandler; each request goes through whichever instance is
     * here at call time.
     */
    private CommandHandler handler;
    private PacketHandler packetHandler;
    /**
     * Listeners notified of each trap; commandReceived takes a snapshot of them per trap.
     */
    private Vector<TrapListener> listeners;
    /**
     * Cached pool, so trap callbacks run off the thread that delivered the packet; close shuts it
     * down.
     */
    ExecutorService trapExecutor;

    /**
     * Wires the stack bottom-up: the CommandHandler registers on the packet handler and starts its
     * worker, this object listens on the CommandHandler for traps, and the packet handler is
     * opened last.
     */
    public JIPImpl(PacketHandler packetHandler) {

        this.packetHandler = packetHandler;

        // Create protocol handler stack
        handler = new CommandHandler(packetHandler, new Codec());
        handler.addListener(this);
        listeners = new Vector<>();

        trapExecutor = Executors.newCachedThreadPool(new TrapThreadFactory());

        try {
            packetHandler.open();
        } catch (IOException e) {
            // An open failure is only logged; the constructor still returns normally.
            log.error("Unable to open packet handler");
        }
    }

    @Override
    public void close() {
        // Stops the command side first, which wakes any blocked caller with JipTimeoutException,
        // then closes the packet handler; shutdown lets trap callbacks already submitted finish.
        handler.close();
        packetHandler.close();
        trapExecutor.shutdown();
    }

    /**
     * DISABLED counts as no error, like SUCCESS; any other status, for example BAD_VARIABLE_INDEX,
     * becomes a JipError carrying that status.
     */
    private void throwIfError(JipTypes.Status status) throws JipError {
        switch (status) {
            case DISABLED:
            case SUCCESS:
                break;
            default:
                throw new JipError(status);
        }
    }

    @Override
    public Variable get(InetSocketAddress address, int moduleIndex,
            int varIndex) throws JipException {

        return get(address, moduleIndex, varIndex,
                EnumSet.noneOf(JipTypes.MessageFlag.class));
    }

    @Override
    public Variable get(InetSocketAddress address, int moduleIndex,
            int varIndex, EnumSet<JipTypes.MessageFlag> flags)
            throws JipException {
        // Checked as 0–255 because it goes out as one byte: 200 becomes (byte) -56, the same bits
        // 0xC8. moduleIndex is passed as an int with no range check here.
        if (varIndex < 0 || varIndex > 255) {
            throw new IllegalArgumentException("varIndex out of range");
        }

        GetRequest request = new GetRequest(moduleIndex, (byte) varIndex);

        // The flags pick the timeout and the stay-awake bit inside CommandHandler; the cast
        // expects the reply to be a GetResponse.
        GetResponse response = (GetResponse) handler.execute(request, address,
                flags);

        throwIfError(response.getStatus());

        // Only the first returned variable is given back.
        return response.getVariables().get(0);
    }

    @Override
    public Variable get(InetSocketAddress address, int moduleIndex,
            int varIndex, int firstTableEntry, int entryCount)
            throws JipException {
        return get(address, moduleIndex, varIndex, firstTableEntry, entryCount,
                EnumSet.noneOf(JipTypes.MessageFlag.class));
    }

    @Override
    public Variable get(InetSocketAddress address, int moduleIndex,
            int varIndex, int firstTableEntry, int entryCount,
            EnumSet<JipTypes.MessageFlag> flags)
            throws JipException {

        if (varIndex < 0 || varIndex > 255) {
            throw new IllegalArgumentException("varIndex out of range");
        }

        // The first entry goes out as 16 bits: 40000 is cast to (short) -25536, which keeps the
        // bits of 40000.
        if (firstTableEntry < 0 || firstTableEntry > 65535) {
            throw new IllegalArgumentException("firstTableEntry out of range");
        }

        if (entryCount < 0 || entryCount > 255) {
            throw new IllegalArgumentException("entryCount out of range");
        }

        GetRequest request = new GetRequest(moduleIndex, (byte) varIndex,
                (short) firstTableEntry, (byte) entryCount);

        GetResponse response = (GetResponse) handler.execute(request, address,
                flags);

        throwIfError(response.getStatus());

        return response.getVariables().get(0);
    }

    @Override
    public Variable getByIndex(InetSocketAddress address, int moduleIndex,
            int varIndex) throws JipException {
        // Unlike get, this form checks the module index and sends it as a byte.
        if (moduleIndex < 0 || moduleIndex > 255) {
            throw new IllegalArgumentException("moduleIndex out of range");
        }
        if (varIndex < 0 || varIndex > 255) {
            throw new IllegalArgumentException("varIndex out of range");
        }

        GetRequest request = new GetRequest((byte) moduleIndex, (byte) varIndex);

        // No flags: default retries and routerTimeout, and no stay-awake request unless more
        // messages to this address are queued.
        GetResponse response = (GetResponse) handler.execute(request, address);

        throwIfError(response.getStatus());

        return response.getVariables().get(0);
    }

    @Override
    public Variable getByIndex(InetSocketAddress address, int moduleIndex,
            int varIndex, int firstTableEntry, int entryCount) throws
            JipException {
        if (moduleIndex < 0 || moduleIndex > 255) {
            throw new IllegalArgumentException("moduleIndex out of range");
        }
        if (varIndex < 0 || varIndex > 255) {
            throw new IllegalArgumentException("varIndex out of range");
        }
        if (firstTableEntry < 0 || firstTableEntry > 65535) {
            throw new IllegalArgumentException("firstTableEntry out of range");
        }
        if (entryCount < 0 || entryCount > 255) {
            throw new IllegalArgumentException("entryCount out of range");
        }

        GetRequest request = new GetRequest((byte) moduleIndex, (byte) varIndex,
                (short) firstTableEntry, (byte) entryCount);

        GetResponse response = (GetResponse) handler.execute(request, address);

        throwIfError(response.getStatus());

        return response.getVariables().get(0);
    }

    @Override
    public void set(InetSocketAddress address, int moduleIndex, int varIndex,
            JipValue value) throws JipException {
        set(address, moduleIndex, varIndex, value,
                EnumSet.noneOf(JipTypes.MessageFlag.class));
    }

    @Override
    public void set(InetSocketAddress address, int moduleIndex, int varIndex,
            JipValue value, EnumSet<JipTypes.MessageFlag> flags)
            throws JipException {

        if (varIndex < 0 || varIndex > 255) {
            throw new IllegalArgumentException("varIndex out of range");
        }

        SetRequest request = new SetRequest(moduleIndex, (byte) varIndex, value);

        SetResponse response = (SetResponse) handler.execute(request, address,
                flags);

        // A status other than SUCCESS or DISABLED throws; otherwise the set returns nothing.
        throwIfError(response.getStatus());
    }

    @Override
    public void setByIndex(InetSocketAddress address, int moduleIndex,
            int varIndex, JipValue value) throws JipException {
        if (moduleIndex < 0 || moduleIndex > 255) {
            throw new IllegalArgumentException("moduleIndex out of range");
        }
        if (varIndex < 0 || varIndex > 255) {
            throw new IllegalArgumentException("varIndex out of range");
        }

        SetRequest request = new SetRequest((byte) moduleIndex, (byte) varIndex,
                value);

        // Sent with no flags, so the shorter router timeout applies.
        SetResponse response = (SetResponse) handler.execute(request, address);

        throwIfError(response.getStatus());
    }

    @Override
    public void setRetries(int retries) {
        // No validation; the value is copied into each message queued later. With 0, such a
        // message is complete at once, nothing is sent and execute throws JipTimeoutException.
        handler.retries = retries;
    }

    @Override
    public void setTimeout(long timeout) {
        // Zero is refused because the worker's Object.wait(0) would wait without limit; a negative
        // value would make wait throw.
        if (timeout <= 0) {
            log.warn("Cannot use indefinite timeout.");
            throw new IllegalArgumentException("Timeout out of range");
        }

        handler.routerTimeout = timeout;
    }

    @Override
    public void setSleepingDeviceTimeout(long timeout) {
        if (timeout <= 0) {
            log.warn("Cannot use indefinite timeout.");
            throw new IllegalArgumentException("Timeout out of range");
        }

        // Used for messages flagged USE_SLEEPING_DEVICE_TIMEOUT that are queued after this call.
        handler.endDeviceTimeout = timeout;
    }

    @Override
    public void multicastSet(InetSocketAddress address, int moduleIndex,
            int varIndex, JipValue value) throws JipException {

        if (varIndex < 0 || varIndex > 255) {
            throw new IllegalArgumentException("varIndex out of range");
        }

        // Not blocking: send queues one attempt and returns. The worker still waits one
        // routerTimeout after sending before moving on, because no reply is matched to a multicast
        // address.
        SetRequest request = new SetRequest(moduleIndex, (byte) varIndex, value);

        // Multicast messages are sent with a single attempt
        handler.send(request, address, 1);
    }

    @Override
    public void trap(InetSocketAddress address, int moduleIndex, int varIndex,
            int handle) throws JipException {
        trap(address, moduleIndex, varIndex, handle,
                EnumSet.noneOf(JipTypes.MessageFlag.class));
    }

    @Override
    public void trap(InetSocketAddress address, int moduleIndex,
            int varIndex, int handle, EnumSet<JipTypes.MessageFlag> flags)
            throws JipException {
        if (moduleIndex < 0 || moduleIndex > 255) {
            throw new IllegalArgumentException("moduleIndex out of range");
        }
        if (varIndex < 0 || varIndex > 255) {
            throw new IllegalArgumentException("varIndex out of range");
        }
        // The handle is sent as one byte, hence 0–255.
        if (handle < 0 || handle > 255) {
            throw new IllegalArgumentException("handle out of range");
        }

        TrapRequest request = new TrapRequest((byte) moduleIndex,
                (byte) varIndex,
                (byte) handle);

        TrapResponse response = (TrapResponse) handler.execute(request, address,
                flags);

        throwIfError(response.getStatus());

    }

    @Override
    public void untrap(InetSocketAddress address, int moduleIndex, int varIndex)
            throws JipException {
        untrap(address, moduleIndex, varIndex,
                EnumSet.noneOf(JipTypes.MessageFlag.class));
    }

    @Override
    public void untrap(InetSocketAddress address, int moduleIndex, int varIndex,
            EnumSet<JipTypes.MessageFlag> flags)
            throws JipException {
        if (moduleIndex < 0 || moduleIndex > 255) {
            throw new IllegalArgumentException("moduleIndex out of range");
        }
        if (varIndex < 0 || varIndex > 255) {
            throw new IllegalArgumentException("varIndex out of range");
        }

        // Untrap carries a fixed handle of 0, and its reply is read as a TrapResponse.
        UntrapRequest request = new UntrapRequest((byte) moduleIndex,
                (byte) varIndex,
                (byte) 0);

        TrapResponse response = (TrapResponse) handler.execute(request, address,
                flags);

        throwIfError(response.getStatus());
    }

    @Override
    public void addTrapListener(TrapListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeTrapListener(TrapListener listener) {
        listeners.remove(listener);
    }

    @Override
    public ModuleList queryModules(InetSocketAddress address, int firstModIdx,
            int nbRecs) throws JipException {

        return queryModules(address, firstModIdx, nbRecs,
                EnumSet.noneOf(JipTypes.MessageFlag.class));
    }

    @Override
    public ModuleList queryModules(InetSocketAddress address, int firstModIdx,
            int nbRecs, EnumSet<JipTypes.MessageFlag> flags)
            throws JipException {
        if (firstModIdx < 0 || firstModIdx > 255) {
            throw new IllegalArgumentException("firstModIdx out of range");
        }
        if (nbRecs < 0 || nbRecs > 255) {
            throw new IllegalArgumentException("nbRecs out of range");
        }

        QueryModuleRequest request = new QueryModuleRequest((byte) firstModIdx,
                (byte) nbRecs);

        QueryModuleResponse response = (QueryModuleResponse) handler.execute(
                request, address, flags);

        throwIfError(response.getStatus());

        // The decoded reply object itself is returned as the ModuleList.
        return response;
    }

    @Override
    public VariableList queryVariables(InetSocketAddress address,
            int modIdx, int firstVarIdx,
            int nbRecs) throws JipException {
        return queryVariables(address, modIdx, firstVarIdx, nbRecs,
                EnumSet.noneOf(JipTypes.MessageFlag.class));
    }

    @Override
    public VariableList queryVariables(InetSocketAddress address,
            int modIdx, int firstVarIdx, int nbRecs,
            EnumSet<JipTypes.MessageFlag> flags)
            throws JipException {
        if (modIdx < 0 || modIdx > 255) {
            throw new IllegalArgumentException("modIdx out of range");
        }
        if (firstVarIdx < 0 || firstVarIdx > 255) {
            throw new IllegalArgumentException("firstVarIdx out of range");
        }
        if (nbRecs < 0 || nbRecs > 255) {
            throw new IllegalArgumentException("nbRecs out of range");
        }

        QueryVariableRequest request = new QueryVariableRequest((byte) modIdx,
                (byte) firstVarIdx,
                (byte) nbRecs);

        QueryVariableResponse response = (QueryVariableResponse) handler.execute(
                request, address, flags);

        throwIfError(response.getStatus());

        // Likewise the QueryVariableResponse itself is returned as the VariableList.
        return response;
    }

    /**
     * Called from CommandHandler.received for every decoded message; only TrapNotify is handled,
     * and replies to requests are ignored here.
     */
    @Override
    public void commandReceived(final InetSocketAddress source,
            JipMessage message) {

        final TrapNotify trap;

        if (message instanceof TrapNotify) {
            trap = (TrapNotify) message;

            // The snapshot keeps adds or removes during dispatch from affecting this trap. One
            // task per listener keeps a slow or failing listener from holding up the others or the
            // receive path. Tasks may run concurrently, so two traps can reach a listener in
            // either order.
            for (final TrapListener l : listeners.toArray(new TrapListener[0])) {

                trapExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            l.trapUpdate(
                                    source,
                                    trap.getHandle(),
                                    trap.getVariable());
                        } catch (Exception e) {
                            // A listener's exception is logged and stays within its own task.
                            log.warn("Exception in trapListener", e);
                        }
                    }
                });
            }
        }
    }

    /**
     * The old packet handler is closed first, the new CommandHandler registers on the new one and
     * starts its worker, and settings are copied. Only then is the old CommandHandler closed,
     * which completes its queued messages so their callers get JipTimeoutException.
     */
    @Override
    public void setPacketHandler(PacketHandler packetHandler) throws IOException {
        this.packetHandler.close();
        this.packetHandler = packetHandler;

        CommandHandler old_handler = handler;
        handler = new CommandHandler(this.packetHandler, new Codec());

        handler.routerTimeout = old_handler.routerTimeout;
        handler.endDeviceTimeout = old_handler.endDeviceTimeout;
        handler.retries = old_handler.retries;

        handler.addListener(this);

        old_handler.close();
        this.packetHandler.open(); // last: should it fail, the commands already go to the new handler
    }

    /**
     * Names trap threads trap-1, trap-2 and so on; the counter is static, so numbers keep rising
     * across every JIPImpl in the process.
     */
    private static class TrapThreadFactory implements ThreadFactory {
        static AtomicInteger threadCount = new AtomicInteger();

        @Override
        public Thread newThread(Runnable runnable) {
            int threadNumber = threadCount.incrementAndGet();
            return new Thread(runnable, "trap-" + threadNumber);
        }
    }
}
