/*
 * Edit action kept once per BrowserTree: getEditAction creates it on first request and registers
 * it as that tree's selection listener. It stays disabled while the tree has no selection. When
 * fired, it hands the currently selected device and the desktop to a BrowserEditTask, which
 * App.taskRunner runs.
 */
package com.ralvelor.jip.ui.browser;

import browser.App;

import com.ralvelor.jip.ui.BrowserTree;
import com.ralvelor.jip.ui.Desktop;
import com.ralvelor.jip.ui.task.BrowserEditTask;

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
 * Opens an editor for the device selected in the browser tree.
 */
public class EditAction extends AbstractAction implements TreeSelectionListener {

	private static final long serialVersionUID = 1L;

	static Logger logger = LoggerFactory.getLogger(EditAction.class);

	/**
	 * Keyed by tree, with one action per tree. The desktop passed on the first request for a tree
	 * is the one kept, and desktops passed on later calls are ignored.
	 */
	private static Map<BrowserTree, EditAction> map = new HashMap<>();

	private BrowserTree tree;
	private Desktop desktop;

	private EditAction() {
		// prevent default constructor
	}

	private EditAction(BrowserTree tree, Desktop desktop) {
		super("Edit");
		this.tree = tree;
		this.desktop = desktop;

		tree.addTreeSelectionListener(this);
		// Starts disabled, because no selection event has arrived yet.
		this.setEnabled(false);
	}

	public static Action getEditAction(BrowserTree tree, Desktop desktop) {
		if (!map.containsKey(tree)) {
			map.put(tree, new EditAction(tree, desktop));
		}

		return map.get(tree);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// The device is read when the action fires, not when the selection changed, so it is
		// whatever is selected at that moment.
		App.taskRunner.invoke(new BrowserEditTask(desktop, tree
				.getSelectedDevice()));
	}

	@Override
	public void valueChanged(TreeSelectionEvent e) {
		if (tree.isSelectionEmpty()) {
			this.setEnabled(false);
		} else {
			this.setEnabled(true);
		}
	}

}
