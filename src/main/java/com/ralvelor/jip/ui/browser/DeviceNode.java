/*
 * Browser-tree node that wraps a service Node, is labelled with its host address string, and
 * carries an active flag that NodeRenderer reads to decide whether to show a busy icon.
 */
package com.ralvelor.jip.ui.browser;

import com.ralvelor.jip.service.Node;

import javax.swing.tree.DefaultMutableTreeNode;

public class DeviceNode extends DefaultMutableTreeNode {

	private static final long serialVersionUID = 1L;


    Node info;
    boolean active;

    public DeviceNode(Node info) {
        // The label is taken once, here, so a later setInfo with a different address leaves the
        // displayed text unchanged.
        super(info.getAddress().getAddress().getHostAddress());
        this.setInfo(info);
    }

    public void setInfo(Node info) {
        this.info = info;
    }

    public Node getInfo() {
        return info;
    }

    public int getDeviceType() {
        return 0;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean getActive() {
        return active;
    }

}
