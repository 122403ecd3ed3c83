/*
 * Refresh action kept once per BrowserTree: getRefreshAction creates it on first request and
 * registers it as that tree's selection listener, so it is enabled only while something is
 * selected. Firing it writes a debug log entry and does nothing else.
 */
package com.ralvelor.jip.ui.browser;

import com.ralvelor.jip.ui.BrowserTree;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refreshes the selection in the browser tree.
 */
public class RefreshAction extends AbstractAction implements
        TreeSelectionListener {

	private static final long serialVersionUID = 1L;

	static Logger log = LoggerFactory.getLogger(RefreshAction.class);

    /**
     * One instance per tree, so every menu or toolbar that gets the action for a tree shares the
     * same enabled state.
     */
    private static Map<BrowserTree, RefreshAction> map = new HashMap<>();

    private BrowserTree tree;

    private RefreshAction() {
    	// prevent default constructor
    }

    private RefreshAction(BrowserTree tree) {
        super("Refresh");
        this.tree = tree;

        tree.addTreeSelectionListener(this);
        // Disabled until the first selection event reports a non-empty selection.
        this.setEnabled(false);
    }

    public static Action getRefreshAction(BrowserTree tree) {
        if (!map.containsKey(tree)) {
            map.put(tree, new RefreshAction(tree));
        }

        return map.get(tree);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
     * )
     */
    @Override
    public void actionPerformed(ActionEvent e) {

        log.debug("Refresh action triggered");
    }

    @Override
    public void valueChanged(TreeSelectionEvent e) {
        // The enabled state follows isSelectionEmpty after every selection change, including a
        // deselection.
        if (tree.isSelectionEmpty()) {
            this.setEnabled(false);
        } else {
            this.setEnabled(true);
        }
    }

}
