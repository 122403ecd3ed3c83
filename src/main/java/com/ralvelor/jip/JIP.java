package com.ralvelor.jip;

import com.ralvelor.jip.exception.JipException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.EnumSet;

/**
 * Blocking access to device variables over JIP. Every call except multicastSet waits for the
 * device's answer or for the retries to run out. Module indexes for the ByIndex calls, variable
 * indexes, handles and record counts must lie in 0 to 255, and table start entries in 0 to 65535.
 * Values outside these ranges are rejected with IllegalArgumentException before anything is sent.
 * Retries count the initial transmission as the first attempt. Timeouts are the wait per attempt
 * in milliseconds and must be positive. The flags choose the longer sleeping-device timeout or ask
 * the device to stay awake. multicastSet makes a single attempt and returns without a device
 * status.
 */
public interface JIP {

    /**
     * Size of the transmit buffer that an encoded message must fit into.
     */
    public static final int BUFF_SIZE = 2048;

    // Default UDP port for JIP
    public static final int DEFAULT_PORT = 1873;

    /**
     * Retrieve a variable from a device
     *
     * @param address Device IP address and port
     * @param moduleIndex Module index in the device
     * @param varIndex Variable index in the module
     *
     * @return retrieved variable
     * @throws JipException
     */
    Variable get(InetSocketAddress address, int moduleIndex, int varIndex)
            throws JipException;

    /**
     * Retrieve a variable from a device
     *
     * @param address Device IP address and port
     * @param moduleIndex Module index in the device
     * @param varIndex Variable index in the module
     * @param flags Flags to control request behavior
     *
     * @return retrieved variable
     * @throws JipException
     */
    Variable get(InetSocketAddress address, int moduleIndex, int varIndex,
            EnumSet<JipTypes.MessageFlag> flags)
            throws JipException;

    /**
     * Retrieve a table variable from a device
     *
     * @param address Device IP address and port
     * @param moduleIndex Module index in the device
     * @param varIndex Variable index in the module
     * @param firstTableEntry Start entry in the table
     * @param entryCount Number of table entry to be retrieved
     *
     * @return retrieved variable
     * @throws JipException
     */
    Variable get(InetSocketAddress address, int moduleIndex, int varIndex,
            int firstTableEntry, int entryCount)
            throws JipException;

    /**
     * Retrieve a table variable from a device
     *
     * @param address Device IP address and port
     * @param moduleIndex Module index in the device
     * @param varIndex Variable index in the module
     * @param firstTableEntry Start entry in the table
     * @param entryCount Number of table entry to be retrieved
     * @param flags Flags to control request behavior
     *
     * @return retrieved variable
     * @throws JipException
     */
    Variable get(InetSocketAddress address, int moduleIndex, int varIndex,
            int firstTableEntry, int entryCount,
            EnumSet<JipTypes.MessageFlag> flags)
            throws JipException;

    /**
     * Retrieve a variable from a device by module index.
     *
     * @param address Device IP address and port
     * @param moduleIndex Module index in the device
     * @param varIndex Variable index in the module
     *
     * @return retrieved variable
     * @throws JipException
     */
    Variable getByIndex(InetSocketAddress address, int moduleIndex,
            int varIndex) throws JipException;

    /**
     * Retrieve a table variable from a device by module index.
     *
     * @param address Device IP address and port
     * @param moduleIndex Module index in the device
     * @param varIndex Variable index in the module
     * @param firstTableEntry Start entry in the table
     * @param entryCount Number of table entry to be retrieved
     *
     * @return retrieved variable
     * @throws JipException
     */
    Variable getByIndex(InetSocketAddress address, int moduleIndex,
            int varIndex, int firstTableEntry, int entryCount)
            throws JipException;

    /**
     * Set the specified variable to the specified value
     *
     * @param address Device IP address and port
     * @param moduleIndex Module index in the device
     * @param varIndex Variable index in the module
     * @param value Value to be assigned to the variable
     * @throws JipException
     */
    void set(InetSocketAddress address, int moduleIndex, int varIndex,
            JipValue value)
            throws JipException;

    /**
     * Set the specified variable to the specified value
     *
     * @param address Device IP address and port
     * @param moduleIndex Module index in the device
     * @param varIndex Variable index in the module
     * @param value Value to be assigned to the variable
     * @param flags Flags to control request behavior
     * @throws JipException
     */
    void set(InetSocketAddress address, int moduleIndex, int varIndex,
            JipValue value, EnumSet<JipTypes.MessageFlag> flags)
            throws JipException;

    /**
     * Set a variable by module index.
     *
     * @param address Device IP address and port
     * @param moduleIndex Module index in the device
     * @param varIndex Variable index in the module
     * @param value Value to be assigned to the variable
     *
     * @throws JipException
     */
    void setByIndex(InetSocketAddress address, int moduleIndex,
            int varIndex, JipValue value) throws JipException;

    /**
     * Set the specified variable to the specified value to all devices in the
     * specified network. This is a non blocking request as it is sent to a
     * multicast address.
     *
     * The only message allowed for operation on a multicast address is a SetVar
     * request.
     *
     * @param address Multicast address to use for the request
     * @param moduleIndex Module index in the device
     * @param varIndex Variable index in the module
     * @param value Value to be assigned to the variable
     * @throws JipException
     */
    void multicastSet(InetSocketAddress address, int moduleIndex,
            int varIndex, JipValue value)
            throws JipException;

    /**
     * Trap changes on a variable.
     *
     * @param address Device IP address and port
     * @param moduleIndex Module index in the device
     * @param varIndex Variable index in the module
     * @param handle Handle (id) for the trap. Used to differentiate between
     * multiple traps to one destination.
     * @throws JipException
     */
    void trap(InetSocketAddress address, int moduleIndex, int varIndex,
            int handle)
            throws JipException;

    /**
     * Trap changes on a variable.
     *
     * @param address Device IP address and port
     * @param moduleIndex Module index in the device
     * @param varIndex Variable index in the module
     * @param handle Handle (id) for the trap. Used to differentiate between
     * multiple traps to one destination.
     * @param flags Flags to control request behavior
     * @throws JipException
     */
    void trap(InetSocketAddress address, int moduleIndex, int varIndex,
            int handle, EnumSet<JipTypes.MessageFlag> flags)
            throws JipException;

    /**
     * Remove trap from a variable.
     *
     * @param address Device IP address and port
     * @param moduleIndex Module index in the device
     * @param varIndex Variable index in the module
     * @throws JipException
     */
    void untrap(InetSocketAddress address, int moduleIndex, int varIndex)
            throws JipException;

    /**
     * Remove trap from a variable.
     *
     * @param address Device IP address and port
     * @param moduleIndex Module index in the device
     * @param varIndex Variable index in the module
     * @param flags Flags to control request behavior
     * @throws JipException
     */
    void untrap(InetSocketAddress address, int moduleIndex, int varIndex,
            EnumSet<JipTypes.MessageFlag> flags)
            throws JipException;

    /**
     * Add listener for trap received
     *
     * @param listener Listener to add
     */
    void addTrapListener(TrapListener listener);

    /**
     * Remove trap listener
     *
     * @param listener Listener to remove
     */
    void removeTrapListener(TrapListener listener);

    /**
     * Get details about modules in a device
     *
     * @param address Device IP address and port
     * @param firstModIdx index of first module to query
     * @param nbRecs number of module to retrieve description for
     * @return ModuleList containing details about requested modules
     * @throws JipException
     */
    ModuleList queryModules(InetSocketAddress address, int firstModIdx,
            int nbRecs) throws JipException;

    /**
     * Get details about modules in a device
     *
     * @param address Device IP address and port
     * @param firstModIdx index of first module to query
     * @param nbRecs number of module to retrieve description for
     * @param flags Flags to control request behavior
     * @return ModuleList containing details about requested modules
     * @throws JipException
     */
    ModuleList queryModules(InetSocketAddress address, int firstModIdx,
            int nbRecs, EnumSet<JipTypes.MessageFlag> flags)
            throws JipException;

    /**
     * Get details about variables of a module in a device
     *
     * @param address Device IP address and port
     * @param modIdx index of module in device
     * @param firstVarIdx Index of first variable to get description for
     * @param nbRecs Number of variables to get details about
     * @return VariableList containing details about requested variables
     * @throws JipException
     */
    VariableList queryVariables(InetSocketAddress address, int modIdx,
            int firstVarIdx, int nbRecs) throws JipException;

    /**
     * Get details about variables of a module in a device
     *
     * @param address Device IP address and port
     * @param modIdx index of module in device
     * @param firstVarIdx Index of first variable to get description for
     * @param nbRecs Number of variables to get details about
     * @param flags Flags to control request behavior
     * @return VariableList containing details about requested variables
     * @throws JipException
     */
    VariableList queryVariables(InetSocketAddress address, int modIdx,
            int firstVarIdx, int nbRecs,
            EnumSet<JipTypes.MessageFlag> flags)
            throws JipException;

    /**
     * Change the number of retries for transactions with wireless end devices.
     *
     * @param retries Number of retries. The initial transmission counts as
     * the first retry.
     */
    void setRetries(int retries);

    /**
     * Change the timeout to be used for commands. Default 500 ms.
     *
     * @param timeout Timeout in ms.
     */
    void setTimeout(long timeout);

    /**
     * Change the timeout to be used for commands to sleeping devices. Default 1500 ms.
     *
     * @param timeout Timeout in ms.
     */
    void setSleepingDeviceTimeout(long timeout);

    /**
     * Close the JIP interface
     */
    void close();

    /**
     * Set PacketHandler to use with JIP
     *
     * @param packetHandler Packet handler to use
     *
     * @throws IOException if the packet handler cannot be opened
     */
    void setPacketHandler(PacketHandler packetHandler) throws IOException;

}
