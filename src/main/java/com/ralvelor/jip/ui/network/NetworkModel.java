/*
 * Swing tree model whose root children are Cloud nodes, looked up by network prefix, the first 64
 * bits of an address read as a long.
 */
package com.ralvelor.jip.ui.network;

import com.ralvelor.jip.ui.browser.RootNode;

import java.net.Inet6Address;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;

public class NetworkModel extends DefaultTreeModel {
	private static final long serialVersionUID = 1L;

	public NetworkModel() {
		super(new RootNode());
	}
	
	@Override
	public RootNode getRoot() {
		return (RootNode) super.getRoot();
	}
	
	/**
	 * Returns the first Cloud whose prefix matches, or null; the cast assumes every root child is
	 * a Cloud.
	 */
	public Cloud getCloud(long prefix) {
		Cloud net = null;
		Cloud n = null;
		Enumeration<?> e = getRoot().children();
		while (net == null && e.hasMoreElements()) {
			n = (Cloud) e.nextElement();
			if (n.getPrefix() == prefix) {
				net = n;
			}
		}
		return net;
	}

	public Cloud getCloud(Inet6Address address) {
		// For 2001:db8:0:1::5 the first eight bytes give the prefix 0x20010db800000001.
		return getCloud(ByteBuffer.wrap(address.getAddress()).getLong());
	}

	
	/**
	 * Builds a new list on each call, in the root's child order.
	 */
	public List<Cloud> getClouds() {
		ArrayList<Cloud> l = new ArrayList<Cloud>();
		Enumeration<?> en = getRoot().children();
		while(en.hasMoreElements()) {
			l.add((Cloud)en.nextElement());
		}
		return l;
	}
}
