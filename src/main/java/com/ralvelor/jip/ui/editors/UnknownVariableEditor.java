/*
 * A placeholder panel for variable types that have no editor: it shows a label naming the type,
 * ignores setValue, returns null from getValue and does nothing on action events.
 */
package com.ralvelor.jip.ui.editors;

import com.ralvelor.jip.JipTypes;
import com.ralvelor.jip.JipValue;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;

public class UnknownVariableEditor extends VariableEditor implements ActionListener {
	private static final long serialVersionUID = 1L;
	
	JLabel field = new JLabel();

	public UnknownVariableEditor(JipTypes.VariableType type) {
		// GridLayout makes the single label fill the panel.
		setLayout(new GridLayout());
		field.setText("Unknown variable type: "+type);
		add(field);
	}

	@Override
	public void setValue(JipValue value) {
		
	}

	@Override
	public JipValue getValue() {
		return null;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		
	}

}
