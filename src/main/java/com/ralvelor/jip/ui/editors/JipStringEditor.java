/*
 * Shows a JipString in a single text field; getValue builds a new JipString from the current text,
 * and pressing Enter fires a value change.
 */
package com.ralvelor.jip.ui.editors;

import com.ralvelor.jip.JipValue;
import com.ralvelor.jip.variables.JipString;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

public class JipStringEditor extends VariableEditor implements ActionListener {
	private static final long serialVersionUID = 1L;
	
	JTextField field = new JTextField();

	public JipStringEditor() {
		add(field);
		field.addActionListener(this);
		// The field shows its parent's popup menu when it has none of its own.
		field.setInheritsPopupMenu(true);
	}

	@Override
	public void setEnabled(boolean enabled) {
		field.setEnabled(enabled);
	}
	
	@Override
	public void setValue(JipValue value) {
		field.setText(((JipString) value).getValue());
	}

	@Override
	public JipValue getValue() {
		return new JipString(field.getText());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		fireValueChanged();
	}

}
