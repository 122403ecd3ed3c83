/*
 * Tracks the nodes of a mesh reached through one coordinator. Discovery reads the coordinator's
 * network table from the module with a fixed id. It turns each row into a node address by joining
 * the coordinator's 8-byte prefix with the row's 8-byte suffix, adds nodes it does not know yet,
 * drops those no longer listed, and tells the registered listeners of each change. Monitoring
 * registers this object as a listener on the tree-version variable. When trapUpdate sees the
 * version change, it schedules a discovery 10 seconds later, which runs only if the version is
 * still the same. Dropped nodes are kept weakly, so a node that comes back can reuse its old
 * object.
 */
package com.ralvelor.jip.service;

import com.ralvelor.jip.JipValue;
import com.ralvelor.jip.TrapListener;
import com.ralvelor.jip.Variable;
import com.ralvelor.jip.exception.JipException;
import com.ralvelor.jip.variables.JipBlob;
import com.ralvelor.jip.variables.JipInteger;
import com.ralvelor.jip.variables.JipTable;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JenNetIPNetwork implements TrapListener
{
	private static Logger log = LoggerFactory.getLogger(JenNetIPNetwork.class);
	private Service service;
	private Node coord;
	private Map<InetSocketAddress,Node> nodes;
	/**
	 * Nodes removed by a discovery, held by weak references; addNode reuses an old object only if
	 * it has not yet been collected.
	 */
	private Map<InetSocketAddress,WeakReference<Node>> lostNodes;
	/**
	 * Polling interval in milliseconds, passed along when the tree-version listener is added;
	 * setMonitorInterval therefore affects only later startMonitoring calls.
	 */
	private volatile long interval = 30000;
	/**
	 * Set at the end of each discovery that did not fail to read the network table.
	 */
	private volatile long lastDiscovery;
	/**
	 * Last tree version seen by trapUpdate; it starts at 0, so a first trap that reports any other
	 * value triggers a discovery.
	 */
	private volatile int treeVersion = 0;
	/**
	 * The pending delayed discovery, if any; each new version change cancels it before scheduling
	 * a fresh one.
	 */
	private ScheduledFuture<?> poll;
	/**
	 * Receives node-added and node-removed events; discoverNodes(listener) keeps a listener only
	 * for that one discovery, while startMonitoring keeps one until stopMonitoring.
	 */
	private Vector<NodeDiscoveryListener> listeners;
	
	/**
	 * Id passed to getModuleById to reach the coordinator module that holds the tree version and
	 * the network table.
	 */
	private static final int JENNET_MIB_ID = 0xffffff01;
	private static final byte TREE_VERSION_VAR_IDX = 2;
	private static final byte NETWORK_TABLE_VAR_IDX = 4;
	private static final byte NETWORK_CHANGE_VAR_IDX = 5;

	/**
	 * Creates a JenNetIPNetwork object
	 * @param coordinator The coordinator node
	 * @throws IllegalArgumentException the coordinator argument is not of the coordinator device class
	 */
	protected JenNetIPNetwork(Node coordinator, Service service) throws IllegalArgumentException {
		// Only a node whose device class equals the coordinator class is accepted; any other node
		// fails before any state is set.
		if (coordinator.getDeviceClass() != Service.COORDINATOR_DEVICE_CLASS) {
			throw new IllegalArgumentException("node is not coordinator");
		}

		// changed by discoveries on the service's threads while the program reads them
		this.nodes = new ConcurrentHashMap<InetSocketAddress,Node>();
		this.lostNodes = new ConcurrentHashMap<InetSocketAddress,WeakReference<Node>>();
		this.listeners = new Vector<NodeDiscoveryListener>();
		this.coord = coordinator;
		this.service = service;
	}

	/**
	 * Gets the first eight bytes of the network's IPv6 prefix
	 * @return network prefix
	 */
	public long getIPv6Prefix() {
		// Reads the first 8 bytes of the coordinator's address as a big-endian long, which is
		// ByteBuffer's default order; a 4-byte IPv4 address would throw BufferUnderflowException
		// here.
		return ByteBuffer.wrap(coord.getAddress().getAddress().getAddress()).getLong();
	}
	
	public Node getCoordinator() {
		return coord;
	}

	public Node getNode(InetSocketAddress addr) {
		// The coordinator is kept apart from the nodes map, so it is checked first.
		if (addr.equals(coord.getAddress())) {
			return coord;
		} else {
			return nodes.get(addr);
		}
	}
	
	/**
	 *Gets all nodes in network mesh from previous discovery
	 * @return Nodes in mesh
	 */
	public Collection<Node> getAllNodes() {
		// getAllChildren returns a fresh list, so adding the coordinator here leaves the map
		// untouched.
		Collection<Node> results = getAllChildren();
		results.add(coord);
		return results;
	}
	
	public Collection<Node> getAllChildren() {
		// Copies the values, so callers get a snapshot that later discoveries do not change.
		return new ArrayList<Node>(nodes.values());
	}

	/**
	 *Get all nodes matching selected device class from previous discovery
	 * @param cls Device Class to match
	 * @return Nodes matching device class
	 */
	public Collection<Node> getNodes(int cls) {
		ArrayList<Node> results = new ArrayList<Node>();
		// Only children are scanned, so the coordinator is not in the result even when cls is the
		// coordinator class.
		for (Node n : nodes.values()) {
			if (n.getDeviceClass() == cls) {
				results.add(n);
			}
		}
		return results;
	}

	/**
	 *Gets all device classes for which there are details
	 * @return all device classes found in mesh
	 */
	public Collection<Integer> getDeviceClassList() {
		Set<Integer> results = new HashSet<Integer>();
		// Added unconditionally because the coordinator is not in the nodes map; the set drops the
		// duplicate if a child has the same class.
		results.add(Service.COORDINATOR_DEVICE_CLASS);
		for (Node n : nodes.values()) {
			results.add(n.getDeviceClass());
		}
		return results;
	}
	
    public Collection<Node> discoverNodes(NodeDiscoveryListener listener) {
    	log.info("Discover nodes");
    	// Registered only around this one discovery, so this listener sees just the adds and
    	// removes that this discovery makes.
    	listeners.add(listener);
    	Collection<Node> results = discoverNodes();
    	listeners.remove(listener);
    	return results;
    }

	/**
	 * Discover the nodes present in the mesh
	 * @return complete list of nodes
	 */
	public Collection<Node> discoverNodes() {
		// Starts as a copy of all known children, and each node found in the table is taken out of
		// it; the nodes left at the end are the ones no longer listed.
		Collection<Node> nodes = new ArrayList<Node>(this.nodes.values());

		try {
			// Each row is read as a blob holding an 8-byte address suffix followed by a 4-byte
			// device class, so a row is at least 12 bytes.
			JipTable table = (JipTable) coord.getModuleById(JENNET_MIB_ID).getVariable(NETWORK_TABLE_VAR_IDX).getValue();
			for (JipValue v : table.getRows().values()) {
				JipBlob blob = (JipBlob) v;
				ByteBuffer b = ByteBuffer.wrap(blob.getValue());
				// Bytes 8 to 15 of this 16-byte coordinator address are replaced by the row's
				// suffix, so the node shares the coordinator's prefix and port.
				byte[] addr = this.coord.getAddress().getAddress().getAddress();
				b.get(addr, 8, 8);  //get node IP suffix;
				// addNode returns the existing node or a new one; removing that node from the
				// leftover list marks it as still present. The int after the suffix is the device
				// class, used only when a node object has to be created.
				nodes.remove(addNode(new InetSocketAddress(InetAddress.getByAddress(addr), coord.getAddress().getPort()), b.getInt()));
			}
		} catch (JipException e) {
			log.error("Exception getting network table");
			// lastDiscovery is not updated on this path.
			return getAllNodes(); // the nodes known stay: none was seen to leave
		} catch (UnknownHostException e) {
			log.error("Bad address in network table");
		}
		
		// Each child not matched to a table row is removed, which fires nodeRemoved and moves it
		// into lostNodes.
		for (Node old : nodes) {
			removeNode(old.getAddress());
		}
		lastDiscovery = System.currentTimeMillis();
		return getAllNodes(); 
	}

	public Node addNode(InetSocketAddress address, int clazz) {
		// An address already in nodes returns its node at once, with no listener event and with
		// clazz ignored, so repeated discoveries stay quiet for nodes that have not changed.
		Node result = this.nodes.get(address);
		if (result == null) {
			// A node dropped earlier is revived if its weak reference is not yet cleared, keeping
			// its cached modules and its old device class; otherwise a new node is built with the
			// given class.
			WeakReference<Node> ref = lostNodes.get(address);
			if (ref != null) {
				result = ref.get();
			}
			if (result == null) {
				result = new Node(service, address, clazz);
			}
			// Listeners are told of a revived node as added, the same as a new one.
			nodes.put(address, result);
			for (NodeDiscoveryListener listener : listeners) {
				listener.nodeAdded(result);
			}
		}
		return result;
	}

	public boolean removeNode(InetSocketAddress address) {
		// Only a node that is actually present fires nodeRemoved and goes into lostNodes; an
		// unknown address returns false with no event.
		Node result = this.nodes.remove(address);
		if (result != null) {
			for (NodeDiscoveryListener listener : listeners) {
				listener.nodeRemoved(result);
			}
			lostNodes.put(address, new WeakReference<Node>(result));
			return true;
		}
		return false;
	}

	/**
	 * Callbacks for changes to the set of children, called on whichever thread runs the discovery.
	 */
	public static interface NodeDiscoveryListener {
		void nodeAdded(Node newNode);
		void nodeRemoved(Node details);
	}
	
	public void startMonitoring(NodeDiscoveryListener listener) {
		listeners.add(listener);
		try {
			// Registers this object, through trapUpdate, for changes of the tree-version variable,
			// using the current interval. If the module or variable cannot be read, the discovery
			// listener stays registered but this object is not.
			coord.getModuleById(JENNET_MIB_ID).getVariable(TREE_VERSION_VAR_IDX).addListener(this, interval, true);
		} catch (JipException e) {
			log.warn("Failed to trap variable");
		}		
	}
	
	public void stopMonitoring(NodeDiscoveryListener listener) {
		listeners.remove(listener);
		// The variable listener is removed only when the last discovery listener has gone, so one
		// monitor stopping does not cut off the others.
		if (listeners.isEmpty()) {
			try {
				coord.getModuleById(JENNET_MIB_ID).getVariable(TREE_VERSION_VAR_IDX).removeListener(this);
			} catch (JipException e) {
				log.warn("Failed to untrap variable");
			}		
		}
	}

	public void setMonitorInterval(long intervalMillis) {
		this.interval = intervalMillis;
	}

	@Override
	public void trapUpdate(InetSocketAddress node, int handle, Variable var) {
		// Values other than JipInteger are ignored.
		JipValue value = var.getValue();
		if (value instanceof JipInteger) {
			int version = ((JipInteger) value).intValue();
			// Only a change from the last seen version acts; a repeated report of the same version
			// does nothing.
			if (version != treeVersion) {
				log.info("Tree version changed {} -> {}", treeVersion, version);
				treeVersion = version;

				// cancel(false) stops a discovery that has not run yet without interrupting one
				// that is running. So versions 3, 4 and 5 arriving 2 s apart lead to a single
				// discovery 10 s after version 5 arrives.
				if (poll != null) {
					poll.cancel(false);
				}

				poll = service.executor.schedule(new Runnable() {
					@Override
					public void run() {
						log.debug("Network update");
						try {
							// Reads the version again from the coordinator and discovers only if
							// it still equals the last trapped version; if it has moved on, no
							// discovery runs here.
							if (((JipInteger) coord.getModuleById(JENNET_MIB_ID).getVariable(TREE_VERSION_VAR_IDX).getValue()).getValue().intValue() == treeVersion) {
								discoverNodes();
							}
						} catch (JipException e) {
							log.warn("Error performing network update");
						}
					}
				}, 10, TimeUnit.SECONDS);
			}
		}
	}

	public void shutdown() {
		// Shuts down each current child and then the coordinator; nodes held in lostNodes are not
		// shut down.
		for (Node n : nodes.values()) {
			n.shutdown();
		}
		coord.shutdown();
	}
}
