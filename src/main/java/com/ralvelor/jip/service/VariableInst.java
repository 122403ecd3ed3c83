package com.ralvelor.jip.service;

import com.ralvelor.jip.JipTypes;
import com.ralvelor.jip.JipTypes.Access;
import com.ralvelor.jip.JipValue;
import com.ralvelor.jip.ModuleRecord;
import com.ralvelor.jip.TrapListener;
import com.ralvelor.jip.Variable;
import com.ralvelor.jip.VariableRecord;
import com.ralvelor.jip.exception.JipException;

import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one variable of a node together with its last value. It merges all trap and poll listeners
 * into at most one trap and one poll on the node.
 */
public class VariableInst {
    
    /** The log. */
    private static final Logger log = LoggerFactory.getLogger(VariableInst.class);

    /** The node. */
    private Node node;

    /** The mib record. */
    private ModuleRecord mibRecord;

    /** The var record. */
    private VariableRecord varRecord;
    
    /** The disabled. */
    boolean disabled;
    
    /** The value. */
    private JipValue value;

    protected VariableInst(Node node, ModuleRecord mibRecord, VariableRecord varRecord) {
        super();
        this.node = node;
        this.mibRecord = mibRecord;
        this.varRecord = varRecord;
    }

    public JipTypes.VariableType getVarType() {
        return varRecord.getType();
    }



    public boolean isDisabled() {
        return disabled;
    }
    
    public JipValue getValue() throws JipException {
        // lastUpdate starts at 0, so the first call always queries. With the default interval of
        // 0, nearly every call queries; with 5000 and the last update 3000 ms ago, the cached
        // value is returned.
        if ((System.currentTimeMillis() - lastUpdate) > updateInterval) {
            return update();
        } else {
            return value;
        }
    }

    public void setValue(JipValue value) throws JipException{
        // The type must match the variable record. A mismatch throws before any request is sent.
        if (value.getType() != varRecord.getType()) {
            throw new JipException();
        }
        node.service.setValue(node, mibRecord, varRecord, value);
        // The cached value changes only after the set request returns without an exception.
        this.value = value;
    }
    
    /** The last update time. */
    private long lastUpdate;

    /** The update interval. */
    private long updateInterval = 0; // Don't update automatically by default

    /** The listeners. */
    private Vector<Listener> listeners = new Vector<Listener>();

    /** The delete trap. */
    ScheduledFuture<?> deleteTrap;

    /** The poll. */
    ScheduledFuture<?> poll;

    /** The trapped. */
    boolean trapped;
    
    /**
     * Sets the update interval.
     * 
     * @param interval
     *            the interval in milliseconds between queries
     */
    public void setUpdateInterval(long interval) {
        updateInterval = interval;
    }


    /**
     * Trap listener.
     * 
     * @param l
     *            the l
     */
    public void trap(TrapListener l) {
        // The trap listener also takes the current update interval, so a positive interval makes
        // the variable poll as well as trap.
        addListener(l, updateInterval, true);
    }

    /**
     * UnTrap listener.
     * 
     * @param l
     *            the l
     */
    public void untrap(TrapListener l) {
        listeners.removeIf(r -> r.listener == l && r.isTrap());
        startPoll();
    }

    /**
     * Poll listener.
     * 
     * @param l
     *            the l
     * @param interval
     *            the interval in milliseconds
     */
    public void startPoll(TrapListener l, long interval) {
        addListener(l, interval, false);
    }

    /**
     * Stop poll.
     * 
     * @param l
     *            the l
     */
    public void stopPoll(TrapListener l) {
        listeners.removeIf(r -> r.listener == l && !r.isTrap());
        startPoll();
    }

    /**
     * Adds the listener.
     * 
     * @param l
     *            the l
     * @param interval
     *            the interval
     * @param trap
     *            the trap
     */
    public void addListener(TrapListener l, long interval, boolean trap) {
        Listener lr = new Listener(l, interval, trap);
        listeners.add(lr);
        startPoll();
    }

    /**
     * Removes the listener.
     * 
     * @param l
     *            the l
     */
    public void removeListener(TrapListener l) {
        // Listener equality compares only the wrapped listener, so this removes the first entry
        // for it, whether trap or poll.
        listeners.remove(new Listener(l));
        startPoll();
    }

    /**
     * Start poll.
     */
    private void startPoll() {
        long start = Long.MAX_VALUE;
        boolean createTrap = false;

        for (Listener l : listeners) {
            // The smallest interval wins. One listener with an interval of 0 or less makes start
            // non-positive and turns polling off for all listeners. With no listeners, start stays
            // Long.MAX_VALUE and nothing is polled.
            if (l.interval < start) {
                start = l.interval;
            }
            createTrap |= l.isTrap();
        }

        // Any current poll is cancelled without interrupting a running update, then rescheduled
        // below. Each call therefore leaves at most one poll.
        if (poll != null) {
            poll.cancel(false);
        }

        if (trapped && !createTrap) {
            deleteTrap = node.service.trap.removeTrap(this);
            trapped = false;
        } else if (createTrap && !trapped) {
            // A removal still waiting out deleteTimeout is cancelled so it cannot undo the new
            // trap.
            if (deleteTrap != null) {
                deleteTrap.cancel(false);
            }
            node.service.trap.addTrap(this);
            trapped = true;
        }

        if ((start > 0) && (start < Long.MAX_VALUE)) {
            // Counts from the last update. With an interval of 10000 and a last update 4000 ms
            // ago, the first poll runs after 6000 ms; an overdue update runs at once.
            long delay = start - (System.currentTimeMillis() - lastUpdate);
            if (delay < 0) {
                delay = 0;
            }
            log.info("Scheduling for {} then {}", delay, start);
            poll = node.service.trap.addPoll(this, delay, start);
        }
    }

    /**
     * Update.
     * 
     * @return the JIP value returned
     * @throws JipException
     *             on error
     */
    public JipValue update() throws JipException {
        Variable change;

        if (isTable()) {
            change = node.service.getTable(node, mibRecord, varRecord);
        } else {
            change = node.service.getValue(node, mibRecord, varRecord);
        }
        // Recorded before listeners are notified, so getValue and startPoll see the new time.
        lastUpdate = System.currentTimeMillis();

        disabled = change.isDisabled();

        update(change);

        return change.getValue();
    }

    /**
     * Update.
     * 
     * @param change
     *            the change
     */
    protected void update(Variable change) {
        value = change.getValue();
        // Iterates over a copy, so a listener may add or remove listeners from inside its
        // callback.
        for (Listener l : listeners.toArray(new Listener[0])) {
            l.listener.trapUpdate(node.getAddress(), 0, change);
        }
    }

    /**
     * Checks if is table.
     * 
     * @return true, if is table
     */
    public boolean isTable() {
        return (varRecord.getType().isTable());
    }

    public String getName() {
        return varRecord.getVarName();
    }

    /**
     * Gets the node.
     * 
     * @return the node
     */
    public Node getNode() {
        return node;
    }

    /**
     * Gets the variable record.
     * 
     * @return the variable record
     */
    public VariableRecord getVariableRecord() {
        return varRecord;
    }

    /**
     * Gets the module record.
     * 
     * @return the module record
     */
    public ModuleRecord getModuleRecord() {
        return mibRecord;
    }

    /**
     * Checks if is const.
     * 
     * @return true, if is const
     */
    public boolean isConstant() {
        return (varRecord.getAccess() == Access.CONST);
    }

    /**
     * Checks if is read only.
     * 
     * @return true, if is read only
     */
    public boolean isReadOnly() {
        // CONST also counts as read-only, since only READ_WRITE is writable.
        return (varRecord.getAccess() != Access.READ_WRITE);
    }

    /**
     * Shutdown.
     */
    protected void shutdown() {
        // Remove all listeners and any traps that were installed
        listeners.clear();
        // With no listeners left, this cancels the poll and schedules removal of an installed
        // trap, which is then awaited below.
        startPoll();
        if (deleteTrap != null) {
            try {
                deleteTrap.get();
            } catch (InterruptedException e) {
                log.warn("Interrupted waiting for trap removal");
                // Restores the interrupt flag so the caller can still see the interrupt.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                log.warn("Exception removing trap", e.getCause());
            }
        }
    }

    /**
     * The Class Listener.
     */
    private static class Listener {

        /** The listener. */
        private final TrapListener listener;

        /** The trap. */
        private boolean trap;

        /** The interval. */
        public long interval;

        /**
         * Instantiates a new listener.
         * 
         * @param l
         *            the l
         */
        public Listener(TrapListener l) {
            listener = l;
        }

        /**
         * Instantiates a new listener.
         * 
         * @param l
         *            the l
         * @param interval
         *            the interval
         * @param trap
         *            the trap
         */
        public Listener(TrapListener l, long interval, boolean trap) {
            this(l);
            this.interval = interval;
            this.trap = trap;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#equals(java.lang.Object)
         */
        public boolean equals(Object o) {
            // Only the identity of the wrapped listener is compared; the interval and the trap
            // kind are ignored.
            if (o instanceof Listener) {
                return ((listener == ((Listener) o).listener));
            } else {
                return (super.equals(o));
            }
        }

        /**
         * Checks if is trap.
         * 
         * @return true, if is trap
         */
        public boolean isTrap() {
            return trap;
        }
    }
}
