/*
 * Runs a network discovery on a SwingWorker background thread, starting from the gateway address
 * the cloud held when the worker was built. doInBackground names the thread "discover", shows a
 * wait cursor around the search and returns the number of nodes found. discoverNetwork builds the
 * network, adds its coordinator to the cloud, and then either discovers with monitoring on or
 * discovers into the cloud with monitoring off. The cloud's monitored flag is shared by every
 * worker on that cloud, so monitoring is started once and stopped once.
 */
package com.ralvelor.jip.ui.task;

import browser.App;

import com.ralvelor.jip.exception.JipException;
import com.ralvelor.jip.service.JenNetIPNetwork;
import com.ralvelor.jip.service.Node;
import com.ralvelor.jip.ui.network.Cloud;

import java.awt.Cursor;
import java.net.InetSocketAddress;

import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background task to perform a discovery.
 */
public class DiscoveryWorker extends SwingWorker<Integer, Node> {
    static Logger log = LoggerFactory.getLogger(DiscoveryWorker.class);
    Cloud cloud;
    InetSocketAddress startNode;
    int nodes;
    boolean monitor;

    public DiscoveryWorker(Cloud cloud, boolean monitor) {
        this.cloud = cloud;
        this.monitor = monitor;
        // The gateway is read once, here; if it is null, doInBackground does no discovery and
        // returns 0.
        startNode = cloud.getGateway();
    }

    @Override
    protected Integer doInBackground() throws Exception {
        String name = Thread.currentThread().getName();
        // The thread is renamed so that log lines from discovery are tagged "discover", and the
        // previous name is put back before returning.
        Thread.currentThread().setName("discover");
        log.debug("Initiating discovery");
        if (startNode != null) {
            App.mainFrame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
            discoverNetwork(startNode);
            App.mainFrame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
        Thread.currentThread().setName(name);
        return new Integer(nodes);
    }

    private void discoverNetwork(InetSocketAddress address) {
        try {
            JenNetIPNetwork network = App.jipService.createNetwork(address);
            if (network != null) {
                cloud.addNode(network.getCoordinator());
                if (monitor) {
                    // Checking the flag stops a repeat monitored discovery from registering the
                    // cloud a second time; a later run without monitoring clears it.
                    if (!cloud.monitored) {
                        network.startMonitoring(cloud);
                        cloud.monitored = true;
                    }
                    network.discoverNodes();
                }
                else {
                    if (cloud.monitored) {
                        network.stopMonitoring(cloud);
                        cloud.monitored = false;
                    }
                    network.discoverNodes(cloud);
                }
                // The count stays at its default of 0 when createNetwork returns null or a
                // JipException is caught.
                nodes = network.getAllNodes().size();
                log.info("Finished discovery. Found " + nodes + " node" + (nodes != 1 ? "s." : "."));
            }
        } 
        catch (JipException e) {
            // The exception is logged and not rethrown, so the worker still completes and returns
            // the current count.
            log.warn("Exception during discovery: ", e);
        }
    }
}
