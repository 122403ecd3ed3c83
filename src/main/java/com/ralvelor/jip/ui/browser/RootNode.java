/*
 * Tree root node whose user object, and so its displayed label, is the fixed text Network.
 */
package com.ralvelor.jip.ui.browser;

import javax.swing.tree.DefaultMutableTreeNode;

public class RootNode extends DefaultMutableTreeNode {

    private static final long serialVersionUID = 1L;

    public RootNode() {
        super("Network");
    }
}
