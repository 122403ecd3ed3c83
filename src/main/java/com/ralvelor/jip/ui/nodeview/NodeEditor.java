/*
 * Desktop window that shows one tab per module of a node. Every tab is created in init, but a tab
 * builds its variable rows only when it is selected, because stateChanged calls its onOpen.
 * modTabs is kept in the same order as the tabbed pane, so the selected index picks the matching
 * tab. When the window closes, every row already built is switched back to manual mode, which
 * undoes its polling or trap registration.
 */
package com.ralvelor.jip.ui.nodeview;

import com.ralvelor.jip.exception.JipException;
import com.ralvelor.jip.service.Module;
import com.ralvelor.jip.service.Node;
import com.ralvelor.jip.ui.DesktopComponent;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeEditor extends DesktopComponent implements ChangeListener {
	private static final long serialVersionUID = 1L;
	static Logger log = LoggerFactory.getLogger(NodeEditor.class);
	Node instance;
	JTabbedPane tabs = new JTabbedPane();
	/**
	 * Index i here matches tab i in the pane; stateChanged depends on this.
	 */
	Vector<ModuleInstanceTab> modTabs = new Vector<ModuleInstanceTab>();

	public NodeEditor() {
		init();
	}

	public NodeEditor(Node instance) {
		this.instance = instance;
		init();
	}

	public void init() {
		setMinimumSize(new Dimension(320, 240));
		setLayout(new BorderLayout());

		add(tabs, BorderLayout.CENTER);
		// The listener is registered before any tab is added, so selecting the first tab as it is
		// added already loads its rows.
		tabs.addChangeListener(this);
		if (instance != null) {
			try {
				for (Module m : instance.getModules()) {
					// %08X prints the module id as eight uppercase hex digits; for example, 255
					// becomes 000000FF.
					log.debug(String.format("Creating Tab for : %08X", m.getModuleId()));
					ModuleInstanceTab tab = new DefaultModuleInstanceTab(instance, m);

					// Added to modTabs before addTab, because adding the first tab selects it and
					// fires stateChanged, which looks the tab up in this vector.
					modTabs.add(tab);
					tabs.addTab(tab.getName(), null, tab, String.format("ID: 0x%08X", m.getModuleId()));
				}

			} catch (JipException e) {
				log.error("Failed to get the modules of {}", instance, e);
			}
		}

	}

	@Override
	public String getTitle() {
		if (instance != null) {
			return instance.toString();
		}
		// Title used when the editor was built without a node.
		return "Noname";
	}

	public Node getNodeInfo() {
		return instance;
	}

	public void onRadixChanged() {
	}

	@Override
	public void internalFrameActivated(InternalFrameEvent e) {
	}

	@Override
	public void internalFrameDeactivated(InternalFrameEvent e) {
	}

	@Override
	public void internalFrameDeiconified(InternalFrameEvent e) {
	}

	@Override
	public void internalFrameIconified(InternalFrameEvent e) {
	}

	@Override
	public void internalFrameOpened(InternalFrameEvent e) {

	}

	@Override
	public void internalFrameClosing(InternalFrameEvent e) {
	}

	@Override
	public void internalFrameClosed(InternalFrameEvent e) {
		// The node is no longer polled or trapped for this window
		for (ModuleInstanceTab tab : modTabs) {
			// Tabs that were never opened have a null varList and no rows to reset.
			if (tab instanceof DefaultModuleInstanceTab && ((DefaultModuleInstanceTab) tab).varList != null) {
				for (VariablePanel panel : ((DefaultModuleInstanceTab) tab).varList) {
					// onManual undoes the poll or trap registered by the row's previous mode.
					panel.onManual();
				}
			}
		}
	}

	@Override
	public void stateChanged(ChangeEvent arg0) {
		// Selecting a tab again does not fetch its variables again, because init only runs the
		// fetch while varList is null.
		modTabs.get(tabs.getSelectedIndex()).onOpen();
	}
}
