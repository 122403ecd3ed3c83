package com.ralvelor.jip.ui.nodeview;

import javax.swing.JPanel;

/**
 * A generic abstract tab showing one module instance
 * 
 */
public abstract class ModuleInstanceTab extends JPanel {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Called each time the tab is selected, so it may run repeatedly.
	 */
	public abstract void onOpen();
	
	public abstract void onRadixChanged();
}
