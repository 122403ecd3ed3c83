package com.ralvelor.jip.ui.network;

import browser.App;

import com.ralvelor.jip.service.JenNetIPNetwork;
import com.ralvelor.jip.service.Node;
import com.ralvelor.jip.ui.browser.DeviceNode;
import com.ralvelor.jip.ui.task.DiscoveryWorker;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.tree.DefaultMutableTreeNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Node for a network root.
 * This will have child nodes for any discovered GW / Routers that are using the prefix.
 * Prefix is taken from the supplied gateway connectivity details.
 */
public class Cloud extends DefaultMutableTreeNode implements JenNetIPNetwork.NodeDiscoveryListener {
	private static final long serialVersionUID = 1L;
	static Logger log = LoggerFactory.getLogger(Cloud.class);
	InetSocketAddress gateway;
	int nodes;
	NetworkModel network;
	HashMap<InetSocketAddress, DeviceNode> cache = new HashMap<InetSocketAddress, DeviceNode>();
	SwingWorker<Integer, Node> worker;
	public boolean monitored = false;

	/**
	 * this(...) runs first, so the node joins the model before the gateway is set. A missing
	 * preference or a non-numeric port throws here.
	 */
	public Cloud(NetworkModel model, String name) {
		this(model, name, null);
		gateway = new InetSocketAddress(App.prefs.get("discoveryAddress")
				.toString(), Integer.parseInt(App.prefs.get("discoveryPort")
				.toString()));
	}

	public Cloud(NetworkModel model, String name, InetSocketAddress address) {
		super(name);
		this.gateway = address;
		this.nodes = 0;
		this.network = model;
		model.insertNodeInto(this, model.getRoot(), model.getRoot().getChildCount());
	}

	public InetSocketAddress getGateway() {
		return gateway;
	}

	/**
	 * Get the network address part of the network. We assume that the network
	 * prefix is the first 64 bits. The 128 bit address will be truncated and
	 * returned as a long (i.e. 64bits)
	 */
	public long getPrefix() {
		// Needs a 16-byte IPv6 address. For example, 2001:db8:0:1::5 gives 0x20010DB800000001. A
		// 4-byte IPv4 address throws BufferUnderflowException.
		return ByteBuffer.wrap(gateway.getAddress().getAddress()).getLong();
	}

	public long getPort() {
		return gateway.getPort();
	}

	public int getNodeCount() {
		return nodes;
	}

	/**
	 * Only one worker runs at a time. Calls made while it runs are ignored, including a switch
	 * between discovery and monitoring.
	 */
	public void discover() {
		if(worker==null || worker.isDone()) {
			worker = new DiscoveryWorker(this, false);
			worker.execute();
		}
	}

	public void startMonitor() {
		if(worker==null || worker.isDone()) {
			worker = new DiscoveryWorker(this, true);
			worker.execute();
		}
	}

	/**
	 * Cache keys are socket addresses. A cached node gets the latest transient info; an unknown
	 * address gives null.
	 */
	public DeviceNode getNode(Node info) {
		DeviceNode node = cache.get(info.getAddress());
		if (node != null) {
			node.setInfo(info);
		}
		return node;
	}

	public void addNode(Node node) {
		addNode(null, node);
	}

	public void addNode(Node source, Node dest) {
		/*
		 * Get source node and dest node. Information in these are transient so
		 * need to use them to either create new NetworkNodes or alter
		 */
		log.info("Adding node {} to {}", dest, source);
		
		DeviceNode destNode = getNode(dest);
		InetSocketAddress destination = dest.getAddress();

		/* Only process if belongs to us */
		long destPrefix = ByteBuffer.wrap(destination.getAddress().getAddress())
				.getLong();
		// Nodes with a different 64-bit prefix belong to another cloud and are skipped.
		if (destPrefix == getPrefix()) {
			/* Find the parent tree node, creating it if it is not cached yet */
			DefaultMutableTreeNode sourceNode = source == null ? this : getNode(source);
			if(sourceNode==null) { 
				sourceNode = new DeviceNode(source);				
				network.insertNodeInto(sourceNode, this, getChildCount());
				cache.put(source.getAddress(), (DeviceNode) sourceNode);
			}
			if(destNode==null) 
				destNode = new DeviceNode(dest);
			// Re-parent only when the parent differs. Detach only if the node is cached, since
			// removeNodeFromParent needs an existing parent.
			if(destNode.getParent()!=sourceNode) {
				if(cache.containsKey(destination)) {
					/* Remove from the tree and add to another node (as opposed into same node) */
					network.removeNodeFromParent(destNode);
				}
				network.insertNodeInto(destNode, sourceNode, sourceNode.getChildCount());
				cache.put(destination, destNode);
			}
		}
	}

	@Override
	public void nodeAdded(final Node node) {
		// Discovery callbacks can arrive off the event thread, so tree changes are posted to it.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				addNode(null, node);
			}
		});
	}

	@Override
	public void nodeRemoved(final Node node) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				synchronized(cache) {
					DeviceNode info = cache.remove(node.getAddress());
					if(info!=null) {
						log.info("Removing node {}", node);
						network.removeNodeFromParent(info);
					}
				}
			}
		});
	}

	
}
