package com.ralvelor.jip.ui.editors;

import com.ralvelor.jip.JipValue;

import java.awt.GridLayout;
import java.util.List;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Base class of the editors shown in a variable panel.
 * 
 * An editor shows a value and tells its change listeners when the user has entered a new one.
 */
public abstract class VariableEditor extends JPanel {
	private static final long serialVersionUID = 1L;

	private Vector<ChangeListener> listeners = new Vector<ChangeListener>();

	public VariableEditor() {
		setLayout(new GridLayout());
		setInheritsPopupMenu(true);
	}

	public abstract void setValue(JipValue value);

	public abstract JipValue getValue();

	/**
	 * Items for the variable panel's popup menu, or null when the editor has none.
	 */
	public List<JMenuItem> getPopupMenu() {
		return null;
	}

	public void addChangeListener(ChangeListener listener) {
		listeners.add(listener);
	}

	/**
	 * Tell every listener that the user has entered a new value.
	 */
	protected void fireValueChanged() {
		ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener listener : listeners) {
			listener.stateChanged(event);
		}
	}
}
