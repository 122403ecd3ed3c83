package com.ralvelor.jip.service;

import com.ralvelor.jip.JIP;
import com.ralvelor.jip.JipTypes.MessageFlag;
import com.ralvelor.jip.JipTypes.Status;
import com.ralvelor.jip.JipTypes.VariableType;
import com.ralvelor.jip.JipValue;
import com.ralvelor.jip.ModuleList;
import com.ralvelor.jip.ModuleRecord;
import com.ralvelor.jip.TrapListener;
import com.ralvelor.jip.Variable;
import com.ralvelor.jip.VariableList;
import com.ralvelor.jip.VariableRecord;
import com.ralvelor.jip.exception.JipError;
import com.ralvelor.jip.exception.JipException;
import com.ralvelor.jip.service.cache.Cache;
import com.ralvelor.jip.service.cache.SimpleCache;
import com.ralvelor.jip.variables.JipInteger;
import com.ralvelor.jip.variables.JipTable;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class Service handles all JenNet mote and JennetIP network object
 * services including network discovery, caching and listeners.
 */
public class Service {
    
    /** The Constant COORDINATOR_DEVICE_CLASS. */
    public static final int COORDINATOR_DEVICE_CLASS = 0x80100001;

    /** The log. */
    final private static Logger log = LoggerFactory.getLogger(Service.class);

    /** The Jen ip. */
    private JIP jip;

    /** The cache. */
    private Cache cache;

    /** The network map. */
    static private Map<Long, JenNetIPNetwork> networkMap;

    /** The trap. */
    protected TrapManager trap;

    /** The executor for scheduled tasks. */
    ScheduledExecutorService executor;

    /**
     * Creates a new object service.
     * 
     * @param jip
     *            the jip
     */
    public Service(JIP jip) {
        this.jip = jip;
        // The map is static, so creating another Service replaces the map seen by every instance.
        networkMap = new HashMap<Long, JenNetIPNetwork>();
        cache = new SimpleCache();
        trap = new TrapManager();
        executor = Executors.newScheduledThreadPool(3, new ServiceThreadFactory());
        // Registered last, once the trap manager exists, so incoming trap updates always find it
        // set.
        jip.addTrapListener(trap);
    }

    /**
     * Finds the coordinator node by walking up the parents from an orphan node.
     * 
     * @param orphan
     *            the address of an orphan node on the network
     * @return the coordinator node
     * @throws JipException
     *             on error
     */
    public Node findCoordinator(InetSocketAddress orphan) throws JipException {
        return createNetwork(orphan).getCoordinator();
    }

    /**
     * Creates the network.
     * 
     * @param orphan
     *            the orphan's address from which we walk up the parents
     * @return the JenNetIP network
     * @throws JipException
     *             thrown when the coordinator cannot not be found
     */
    public JenNetIPNetwork createNetwork(InetSocketAddress orphan) throws JipException {
        // Find the network coordinator (parent is module -255, variable 1)
        InetSocketAddress parent;
        InetSocketAddress node = orphan;
        final int queryModuleIndex = -255;
        final int parentVarIndex = 1;
        final int deviceClassVarIndex = 0;
        // The first eight bytes of the 16-byte address key the network map, so every node sharing
        // that prefix maps to one network. A 4-byte address makes getLong throw
        // BufferUnderflowException, and putLong(8) below needs all 16 bytes.
        ByteBuffer netAddressBuffer = ByteBuffer.wrap(node.getAddress().getAddress());
        long netAddress = netAddressBuffer.getLong();

        // If the network already exists return it
        if (networkMap.containsKey(netAddress)) {
            return networkMap.get(netAddress);
        }

        // Walks up one parent per request until a node reports its parent variable as disabled.
        // That last node is then checked as the coordinator below.
        while (true) {
            log.info("Getting parent of node {} ", node);
            Variable variable = jip.get(node, queryModuleIndex, parentVarIndex);
            log.info("Got Parent: {}", variable);
            if (variable.isDisabled()) {
                // Note that the coordinator could have dis-appeared as this
                // cannot be distinguished from an orphan node. So try and get
                // the coordinator device class
                break;
            }
            if (variable.getVarType() != VariableType.UINT64) {
                throw new JipException("Parent variable with unexpected type");
            }

            JipInteger parentValue = (JipInteger) variable.getValue();
            final long coordinatorBit = 1l << 57;
            // Bytes 8 to 15 of the buffer are replaced by the parent value with bit 57 inverted,
            // while bytes 0 to 7 keep the prefix. The same buffer is reused on every step up the
            // tree.
            netAddressBuffer.putLong(8, parentValue.longValue() ^ coordinatorBit);
            try {
                parent = new InetSocketAddress(InetAddress.getByAddress(netAddressBuffer.array()), node.getPort());
            } catch (UnknownHostException e) {
                throw new JipException("Unknown host exception generating address");
            }
            if (parentValue != null) {
                node = parent;
            }
        }

        Variable variable = jip.get(node, queryModuleIndex, deviceClassVarIndex);
        if (variable.getVarType() != VariableType.UINT32) {
            throw new JipException("Device type variable with unexpected type");
        }
        // Only a device class whose low byte is zero is accepted. Any other value means the walk
        // ended at an orphan, and the call fails without caching a network.
        if (((JipInteger) variable.getValue()).byteValue() == 0) {
            log.info("Got coordinator: {}", node);
            JenNetIPNetwork net = new JenNetIPNetwork(new Node(this, node, COORDINATOR_DEVICE_CLASS), this);
            // Caching by prefix makes later calls for any address with the same first eight bytes
            // return this network without sending a request.
            networkMap.put(netAddress, net);
            return net;
        }
        throw new JipException("Failed to find network coordinator");
    }

    /**
     * Gets the module by module index
     * 
     * @param n
     *            the node to in whom to find the module
     * @param index
     *            the module index of the module to find
     * @return a mib record or null if not found
     * @throws JipException
     *             on error
     */
    protected ModuleRecord getModuleByIndex(Node n, int index) throws JipException {
        // Module records are cached per device class, so nodes of the same class share them and
        // only the first lookup queries a node.
        ModuleRecord lkp = cache.lookupModuleByIndex(n.getDeviceClass(), index);
        if (lkp != null) {
            return lkp;
        }
        ModuleList modules;
        EnumSet<MessageFlag> flags = EnumSet.noneOf(MessageFlag.class);

        // When the top bit of the device class is set, the request uses the sleeping-device
        // timeout. COORDINATOR_DEVICE_CLASS has that bit set (0x80100001 & 0x80000000 =
        // 0x80000000), so the coordinator is queried this way too.
        if ((n.getDeviceClass() & 0x80000000) != 0) {
            flags.add(MessageFlag.USE_SLEEPING_DEVICE_TIMEOUT);
        }
        modules = jip.queryModules(n.getAddress(), index, 255, flags);
        if (modules != null) {
            cache.addMibs(n.getDeviceClass(), index, modules);
            return modules.getModules().get(index);
        } else {
            return null;
        }
    }

    /**
     * Gets the module by module id.
     * 
     * @param n
     *            the node to search
     * @param id
     *            the module id to search for
     * @return a mib record or null if not found
     * @throws JipException
     *             on error
     */
    protected ModuleRecord getModuleById(Node n, int id) throws JipException {
        log.debug("Searching for module ID {}", String.format("%08x", id));
        // Check the cache
        ModuleRecord lkp = cache.lookupModuleByID(n.getDeviceClass(), id);
        // Loop through all modules
        ModuleList modules;
        // The bound is read again on each pass, and lkp is looked up again after each index. The
        // loop stops as soon as the ID is in the cache or the index passes the last one the cache
        // reports.
        for (int i = 0; i <= cache.getLastModuleIndex(n.getDeviceClass())
                && lkp == null; lkp = cache.lookupModuleByID(n.getDeviceClass(), id), i++) {
            try {
                ModuleRecord imr = cache.lookupModuleByIndex(n.getDeviceClass(), i);
                if (imr == null) {
                    try {
                        EnumSet<MessageFlag> flags = EnumSet.noneOf(MessageFlag.class);

                        if ((n.getDeviceClass() & 0x80000000) != 0) {
                            flags.add(MessageFlag.USE_SLEEPING_DEVICE_TIMEOUT);
                        }
                        modules = jip.queryModules(n.getAddress(), i, 255, flags);
                        cache.addMibs(n.getDeviceClass(), i, modules);
                    } catch (JipError e) {
                        // Only BAD_MODULE_INDEX is taken as the end of the module list and
                        // reported to the cache. Any other error is rethrown to the caller.
                        if (e.getError() != Status.BAD_MODULE_INDEX) {
                            throw e;
                        }
                        cache.setLastModuleIndex(n.getDeviceClass());
                    }
                }
            } catch (IllegalArgumentException e) {
                // A bad index is logged and skipped, and the search carries on with the next
                // index.
                log.warn("Invalid module index getting all modules");
            }
        }
        return lkp;
    }

    /**
     * Gets the module by module name.
     * 
     * @param n
     *            the node to search
     * @param name
     *            the module name to search for
     * @return a mib record or null if not found
     * @throws JipException
     *             on error
     */
    protected ModuleRecord getModuleByName(Node n, String name) throws JipException {
        log.debug("Searching for module name {}", name);
        // Check the cache
        ModuleRecord lkp = cache.lookupModuleByName(n.getDeviceClass(), name);
        // Loop through all modules
        ModuleList modules;
        // Same scan as getModuleById, matching on the module name instead of the ID.
        for (int i = 0; i <= cache.getLastModuleIndex(n.getDeviceClass())
                && lkp == null; lkp = cache.lookupModuleByName(n.getDeviceClass(), name), i++) {
            try {
                ModuleRecord imr = cache.lookupModuleByIndex(n.getDeviceClass(), i);
                if (imr == null) {
                    try {
                        EnumSet<MessageFlag> flags = EnumSet.noneOf(MessageFlag.class);

                        if ((n.getDeviceClass() & 0x80000000) != 0) {
                            flags.add(MessageFlag.USE_SLEEPING_DEVICE_TIMEOUT);
                        }
                        modules = jip.queryModules(n.getAddress(), i, 255, flags);
                        cache.addMibs(n.getDeviceClass(), i, modules);
                    } catch (JipError e) {
                        if (e.getError() != Status.BAD_MODULE_INDEX) {
                            throw e;
                        }
                        cache.setLastModuleIndex(n.getDeviceClass());
                    }
                }
            } catch (IllegalArgumentException e) {
                log.warn("Invalid module index getting all modules");
            }
        }
        return lkp;
    }

    /**
     * Gets all MIBs supported on the device.
     * 
     * @param n the node to get the MIBs from
     * @return the list of MIB records
     * @throws JipException on error
     */
    protected List<ModuleRecord> getAllModules(Node n) throws JipException {
        ModuleList modules;
        // Fills the cache for every index up to the last known one, then answers from the cache.
        // Indexes that are already cached cost no request.
        for (int i = 0; i <= cache.getLastModuleIndex(n.getDeviceClass()); i++) {
            try {
                ModuleRecord imr = cache.lookupModuleByIndex(n.getDeviceClass(), i);
                if (imr == null) {
                    try {
                        EnumSet<MessageFlag> flags = EnumSet.noneOf(MessageFlag.class);

                        if ((n.getDeviceClass() & 0x80000000) != 0) {
                            flags.add(MessageFlag.USE_SLEEPING_DEVICE_TIMEOUT);
                        }
                        modules = jip.queryModules(n.getAddress(), i, 255, flags);
                        cache.addMibs(n.getDeviceClass(), i, modules);
                    } catch (JipError e) {
                        if (e.getError() != Status.BAD_MODULE_INDEX) {
                            throw e;
                        }
                        cache.setLastModuleIndex(n.getDeviceClass());
                    }
                }
            } catch (IllegalArgumentException e) {
                log.warn("Invalid module index getting all modules");
            }
        }
        return cache.listModules(n.getDeviceClass());
    }

    /**
     * Gets a variable from a MIB using its index.
     * 
     * @param n
     *            the node to query
     * @param m
     *            the mib record containing the variable
     * @param index
     *            the variable index to return
     * @return the variable record
     * @throws JipException
     *             on error
     */
    protected VariableRecord getVar(Node n, ModuleRecord m, int index) throws JipException {
        // Variable records are cached per module ID, not per node.
        VariableRecord lkp = cache.lookupVarByIndex(m.getModuleId(), index);

        if (lkp != null) {
            return lkp;
        }
        VariableList vars;
        EnumSet<MessageFlag> flags = EnumSet.noneOf(MessageFlag.class);

        if ((n.getDeviceClass() & 0x80000000) != 0) {
            flags.add(MessageFlag.USE_SLEEPING_DEVICE_TIMEOUT);
        }
        vars = jip.queryVariables(n.getAddress(), m.getModuleIndex(), index, 255, flags);
        cache.addVariables(m.getModuleId(), index, vars);
        if (vars != null) {
            return vars.getVariables().get(index);
        } else {
            return null;
        }
    }

    /**
     * Gets a variable from a MIB using its name.
     * 
     * @param n
     *            the node to query
     * @param m
     *            the mib record containing the variable
     * @param name
     *            the variable name to return
     * @return the variable record
     * @throws JipException
     *             on error
     */
    protected VariableRecord getVar(Node n, ModuleRecord m, String name) throws JipException {
        VariableRecord lkp = cache.lookupVarByName(m.getModuleId(), name);

        VariableList vars;
        // Stops at the first index after which the name is found in the cache, so later indexes
        // are not queried.
        for (int i = 0; i <= cache.getLastVariableIndex(m.getModuleId()) && lkp == null; i++) {
            try {
                VariableRecord ivr = cache.lookupVarByIndex(m.getModuleId(), i);
                if (ivr == null) {
                    try {
                        EnumSet<MessageFlag> flags = EnumSet.noneOf(MessageFlag.class);

                        if ((n.getDeviceClass() & 0x80000000) != 0) {
                            flags.add(MessageFlag.USE_SLEEPING_DEVICE_TIMEOUT);
                        }
                        vars = jip.queryVariables(n.getAddress(), m.getModuleIndex(), i, 255, flags);
                        cache.addVariables(m.getModuleId(), i, vars);
                    } catch (JipError e) {
                        // Only BAD_VARIABLE_INDEX ends the variable list. Any other error is
                        // rethrown.
                        if (e.getError() != Status.BAD_VARIABLE_INDEX) {
                            throw e;
                        }
                        cache.setLastVariableIndex(m.getModuleId());
                    }
                }
                lkp = cache.lookupVarByName(m.getModuleId(), name);

            } catch (IllegalArgumentException e) {
                log.warn("Invalid variable index getting all variables");
            }
        }

        return lkp;
    }

    /**
     * Gets a list of all variables defined in a MIB.
     * 
     * @param n
     *            the node to get the variables from
     * @param m
     *            the MIB containing the variables
     * @return the vars
     * @throws JipException
     *             on error
     */
    protected List<VariableRecord> getAllVars(Node n, ModuleRecord m) throws JipException {
        VariableList vars;
        for (int i = 0; i <= cache.getLastVariableIndex(m.getModuleId()); i++) {
            try {
                VariableRecord ivr = cache.lookupVarByIndex(m.getModuleId(), i);
                if (ivr == null) {
                    try {
                        EnumSet<MessageFlag> flags = EnumSet.noneOf(MessageFlag.class);

                        if ((n.getDeviceClass() & 0x80000000) != 0) {
                            flags.add(MessageFlag.USE_SLEEPING_DEVICE_TIMEOUT);
                        }
                        vars = jip.queryVariables(n.getAddress(), m.getModuleIndex(), i, 255, flags);
                        cache.addVariables(m.getModuleId(), i, vars);
                    } catch (JipError e) {
                        if (e.getError() != Status.BAD_VARIABLE_INDEX) {
                            throw e;
                        }
                        cache.setLastVariableIndex(m.getModuleId());
                    }
                }
            } catch (IllegalArgumentException e) {
                log.warn("Invalid variable index getting all variables");
            }
        }

        return cache.listVars(m.getModuleId());
    }

    /**
     * Gets a variable value.
     * 
     * @param n
     *            the node to query
     * @param m
     *            the module record containing the variable
     * @param v
     *            the variable record
     * @return the value returned by in the query response
     * @throws JipException
     *             on error
     */
    protected Variable getValue(Node n, ModuleRecord m, VariableRecord v) throws JipException {
        EnumSet<MessageFlag> flags = EnumSet.noneOf(MessageFlag.class);

        if ((n.getDeviceClass() & 0x80000000) != 0) {
            flags.add(MessageFlag.USE_SLEEPING_DEVICE_TIMEOUT);
        }
        return jip.get(n.getAddress(), m.getModuleId(), v.getVarIndex(), flags);
    }

    /**
     * Sets a variable value.
     * 
     * @param n
     *            the node to query
     * @param m
     *            the module record containing the variable
     * @param v
     *            the variable record
     * @param value
     *            the value to set
     * @throws JipException
     *             on error
     */
    protected void setValue(Node n, ModuleRecord m, VariableRecord v, JipValue value) throws JipException {
        EnumSet<MessageFlag> flags = EnumSet.noneOf(MessageFlag.class);

        if ((n.getDeviceClass() & 0x80000000) != 0) {
            flags.add(MessageFlag.USE_SLEEPING_DEVICE_TIMEOUT);
        }
        jip.set(n.getAddress(), m.getModuleId(), v.getVarIndex(), value, flags);
    }

    /**
     * Gets a table.
     * 
     * @param n
     *            the node to query
     * @param m
     *            the module record containing the variable
     * @param v
     *            the variable record
     * @return the table returned
     * @throws JipException
     *             on error
     */
    protected Variable getTable(Node n, ModuleRecord m, VariableRecord v) throws JipException {
        return getTable(n, m, v, null);
    }

    /**
     * Gets a table using a get row listener to call for each new row of a table
     * varaible.
     * 
     * @param n
     *            the node to query
     * @param m
     *            the module record containing the variable
     * @param v
     *            the variable record
     * @param listener
     *            the listener that should be called with each row
     * @return the final table variable returned in the last response
     * @throws JipException
     *             on error
     */
    protected Variable getTable(Node n, ModuleRecord m, VariableRecord v, TableGetListener listener)
            throws JipException {
        // Starts at Integer.MAX_VALUE so the first request is always sent. After that, each
        // response says how many rows remain.
        int remaining = Integer.MAX_VALUE;
        int last = 0;
        Variable var = null;
        JipTable table = null;
        Short version = null;
        Map<Short, JipValue> gotrows = new HashMap<Short, JipValue>();
        while (remaining > 0) {
            log.trace("Table get {} {}", remaining, last);
            EnumSet<MessageFlag> flags = EnumSet.noneOf(MessageFlag.class);

            if ((n.getDeviceClass() & 0x80000000) != 0) {
                flags.add(MessageFlag.USE_SLEEPING_DEVICE_TIMEOUT);
            }
            var = jip.get(n.getAddress(), m.getModuleId(), v.getVarIndex(), last, 255, flags);
            // A disabled variable is returned at once, without the rows of any earlier pages.
            if (var.isDisabled()) {
                return var;
            }
            if (!var.isTable()) {
                throw new JipException("Variable is not a table");
            }
            table = (JipTable) var.getValue();
            // The version from the first page is kept, and every later page must carry the same
            // version. This keeps rows from different versions of the table from being merged.
            if (version == null) {
                version = table.getVersion();
            } else {
                if (version != table.getVersion()) {
                    throw new JipException("Table changed during retrieval");
                }
            }
            if (listener != null) {
                // Rows go to the listener page by page, before the whole table is known. A later
                // failure can leave the listener holding rows of an incomplete table.
                for (Entry<Short, JipValue> e : table.getRows().entrySet()) {
                    listener.rowAdded(e.getKey(), e.getValue());
                }
            }
            // A row index seen on several pages keeps the value from the latest page.
            gotrows.putAll(table.getRows());
            remaining = table.getRemaining();
            // The next request starts one row after the last one received. For example, a page
            // ending at row 9 makes the next request start at row 10.
            last = table.getLast() + 1;
        }
        // All collected rows are added to the table of the last response, which is the variable
        // returned.
        table.addRows(gotrows);
        return var;
    }

    /**
     * Gets the cache.
     * 
     * @return the cache
     */
    public Cache getCache() {
        return cache;
    }

    /**
     * Shutdown the service and all its network objects and variables.
     */
    public void shutdown() {
        // Set to zero before the networks shut down, so the trap removals they schedule run at
        // once and the waits on them in VariableInst.shutdown are short.
        trap.deleteTimeout = 0;
        for (JenNetIPNetwork net : networkMap.values()) {
            net.shutdown();
        }
        // Networks are shut down before the executor so their trap removals can still be
        // scheduled. A task scheduled after executor.shutdown is rejected.
        jip.removeTrapListener(trap);
        // Under the executor's default policy, delayed one-shot tasks still run after shutdown,
        // but periodic polls do not run again.
        executor.shutdown(); // the traps' removals already scheduled still run
    }

    /**
     * The listener interface for receiving table get events.
     * <p>
     * The listener is called for each table row as it is obtained.
     * This may be prior to the completion of the get transaction.
     * In the event that a transaction fails then the values passed may
     * later become obsolete so the listener should be able to cope with
     * this.
     */
    public interface TableGetListener {

        /**
         * Row added.
         * 
         * @param index the row index
         * @param data the data added in that row
         */
        public void rowAdded(short index, JipValue data);
    }

    /**
     * A factory for creating ServiceThread objects.
     */
    private static class ServiceThreadFactory implements ThreadFactory {

        /** The thread count. */
        static AtomicInteger threadCount = new AtomicInteger();

        /* (non-Javadoc)
         * @see java.util.concurrent.ThreadFactory#newThread(java.lang.Runnable)
         */
        public Thread newThread(Runnable r) {
            // The counter is static, so thread names stay unique across all Service instances.
            int count = threadCount.incrementAndGet();
            return new Thread(r, "service-" + count);
        }
    }

    /**
     * The Class TrapManager listens for traps and passes on to the variable
     * listeners.
     */
    class TrapManager implements TrapListener {

        /** The delete timeout. */
        private long deleteTimeout = 2000;

        /**
         * Adds the trap.
         * 
         * @param var
         *            the var
         */
        public void addTrap(final VariableInst var) {
            // The trap request runs on the executor with no delay, so the caller does not wait on
            // the network. A failure is only logged.
            executor.schedule(new Runnable() {
                public void run() {
                    log.info("Create trap");
                    try {
                        jip.trap(var.getNode().getAddress(), var.getModuleRecord().getModuleIndex(), var
                                .getVariableRecord().getVarIndex(), 0);
                    } catch (JipException e) {
                        log.warn("Failed to create trap");
                    }
                }
            }, 0, TimeUnit.MILLISECONDS);
        }

        /**
         * Removes the trap.
         * 
         * @param var
         *            the var
         * @return the future of the scheduled removal
         */
        public ScheduledFuture<?> removeTrap(final VariableInst var) {
            // Removal waits deleteTimeout milliseconds (2000 by default), so a variable trapped
            // again within that time can cancel it through the returned future.
            return executor.schedule(new Runnable() {
                public void run() {
                    log.info("Delete trap");
                    try {
                        jip.untrap(var.getNode().getAddress(), var.getModuleRecord().getModuleIndex(), var
                                .getVariableRecord().getVarIndex());
                    } catch (JipException e) {
                        log.warn("Failed to delete trap");
                    }
                }
            }, deleteTimeout, TimeUnit.MILLISECONDS);
        }

        /**
         * Adds the poll.
         * 
         * @param var
         *            the var
         * @param initDelay
         *            the initial delay
         * @param interval
         *            the interval
         * @return the scheduled poll, or null if the interval is not positive
         */
        public ScheduledFuture<?> addPoll(final VariableInst var, long initDelay, long interval) {
            ScheduledFuture<?> poll = null;
            if (interval > 0) {
                // With a fixed delay, the interval counts from the end of one update to the start
                // of the next. JipException is caught so one failed update does not stop later
                // runs.
                poll = executor.scheduleWithFixedDelay(new Runnable() {
                    public void run() {
                        try {
                            var.update();
                        } catch (JipException e) {
                            log.warn("Exception getting poll");
                        }
                    }
                }, initDelay, interval, TimeUnit.MILLISECONDS);
            }
            return poll;
        }

        /**
         * Passes a trap update on to the matching variable instance.
         */
        public void trapUpdate(InetSocketAddress source, int sequence, Variable var) {
            // Looked up by the same eight-byte prefix as createNetwork. Traps from a network not
            // created through this service are dropped without a log entry.
            Long netAddress = ByteBuffer.wrap(source.getAddress().getAddress()).getLong();
            JenNetIPNetwork net = networkMap.get(netAddress);
            if (net != null) {
                try {
                    Node n = net.getNode(source);
                    if (n != null) {
                        Module mr = n.getModuleByIndex(var.getModuleIndex());
                        if (mr != null) {
                            VariableInst element = mr.getVariable(var.getVarIndex());
                            if (element != null) {
                                element.update(var);
                            } else {
                                log.warn("Failed to find variable {}", var.getVarIndex());
                            }
                        } else {
                            log.warn("Failed to find module {}", var.getModuleIndex());
                        }
                    } else {
                        log.warn("Failed to find node {}", source);
                    }
                } catch (JipException e) {
                    log.warn("Exception passing trap update");
                }
            }
        }
    }
}
