/*
 * Text-field editor for a double value. setValue shows the value's toString, getValue parses the
 * current text, and pressing Enter in the field announces a change to listeners. The field's
 * document colours the text red while it does not parse.
 */
package com.ralvelor.jip.ui.editors;

import com.ralvelor.jip.JipValue;
import com.ralvelor.jip.variables.JipDouble;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JTextField;

public class JipDoubleEditor extends VariableEditor implements ActionListener {

	private static final long serialVersionUID = 1L;

	int radix = 10;
	JTextField field;

	public JipDoubleEditor() {
		field = new JTextField();
		this.add(field);
		
		field.addActionListener(this);
		// Lets the field show the enclosing component's popup menu when it has none of its own.
		field.setInheritsPopupMenu(true);
		field.setDocument(new DoubleDocument());
	}
	
	@Override
	public List<JMenuItem> getPopupMenu() {
		List<JMenuItem> items = new ArrayList<JMenuItem>(1);
		JMenuItem test = new JMenuItem("Test");
		items.add(test);
		return items;
	}
	
	@Override
	public void setValue(JipValue value) {
		// A value that is not a JipDouble throws ClassCastException.
		field.setText(((JipDouble)value).getValue().toString());
	}

	@Override
	public JipValue getValue() {
		// Empty or unparseable text throws NumberFormatException. parseDouble also accepts forms
		// such as 1e3 and text with surrounding spaces.
		return new JipDouble(Double.parseDouble(field.getText()));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == field) {
			this.fireValueChanged();
		}
	}
	
	private class DoubleDocument extends ValidatedDocument {

		private static final long serialVersionUID = 1L;
		
		@Override
		protected void checkInput(String text) {
			// Empty text keeps whatever colour was last set.
			if (text.length() > 0) {
				try {
					Double.parseDouble(text);
					field.setForeground(Color.BLACK);
				} catch (NumberFormatException ne) {
					field.setForeground(Color.RED);
				}
			}
		}
	}
}
