/*
 * Edits an integer variable as text in a chosen radix. setValue records the value's type and shows
 * the number in the current radix, and getValue parses the text back with Long.parseLong in that
 * same radix. The field's document checks each edit against the sign and bit-length limits and
 * turns the text red or black; it does not reject the edit. The popup menu's radio items send
 * "Radix N" commands, which actionPerformed passes to setRadix, while pressing Enter in the field
 * fires a value change.
 */
package com.ralvelor.jip.ui.editors;

import com.ralvelor.jip.JipTypes;
import com.ralvelor.jip.JipValue;
import com.ralvelor.jip.variables.JipInteger;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;

public class JipNumberEditor extends VariableEditor implements ActionListener {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The radix is shared by setValue, getValue, setRadix and the validator; it starts at 10 to
	 * match the Decimal item, which is preselected.
	 */
	int radix = 10;
	boolean signed;
	int length;
	JTextField field = new JTextField();
	/**
	 * The type is remembered from the last setValue so that getValue rebuilds a value of the same
	 * type; it is null until setValue has run.
	 */
	JipTypes.VariableType type;
	
	public JipNumberEditor(int length, boolean signed) {
		this.length = length;
		this.signed = signed;
		add(field);
		field.addActionListener(this);
		field.setInheritsPopupMenu(true);
		field.setDocument(new IntegerDocument());
	}
	
	@Override
	public void setValue(JipValue value) {
		type = value.getType();
		field.setText(((JipInteger)value).getValue().toString(radix));
	}

	@Override
	public JipValue getValue() {
		// If Long.parseLong cannot read the text, including empty text, it throws
		// NumberFormatException.
		return new JipInteger(type, Long.parseLong(field.getText(), radix));
	}
	
	/** Change the radix of the parsed text, keeping the output value constant. */
	protected void setRadix(int radix) {
		if (radix > 36 || radix < 2)
			throw new IllegalArgumentException("Radix out of range");
		int oldRadix = this.radix;
		this.radix = radix;
		try {
			// The text is reparsed in the old radix through BigInteger, so numbers beyond long
			// range still convert; for example, "ff" in radix 16 becomes "255" in radix 10.
			BigInteger i = new BigInteger(field.getText(), oldRadix);
			field.setText(i.toString(radix));
		} catch (NumberFormatException e) {
			// Setting the same text again sends it back through the document, so checkInput
			// recolours it under the new radix.
			field.setText(field.getText());
		}
	}
	
	@Override
	public List<JMenuItem> getPopupMenu() {
		List<JMenuItem> items = new ArrayList<JMenuItem>(1);
		JMenu menu = new JMenu("Radix");

		ButtonGroup radixGroup = new ButtonGroup();
		JRadioButtonMenuItem hex = new JRadioButtonMenuItem("Hex");
		hex.setActionCommand("Radix 16");
		hex.addActionListener(this);
		radixGroup.add(hex);
		menu.add(hex);
		
		JRadioButtonMenuItem dec = new JRadioButtonMenuItem("Decimal");
		dec.setActionCommand("Radix 10");
		dec.addActionListener(this);
		dec.setSelected(true);
		radixGroup.add(dec);
		menu.add(dec);

		JRadioButtonMenuItem oct = new JRadioButtonMenuItem("Octal");
		oct.setActionCommand("Radix 8");
		oct.addActionListener(this);
		radixGroup.add(oct);
		menu.add(oct);

		JRadioButtonMenuItem bin = new JRadioButtonMenuItem("Binary");
		bin.setActionCommand("Radix 2");
		bin.addActionListener(this);
		radixGroup.add(bin);
		menu.add(bin);

		items.add(menu);
		
		return items;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		field.setEnabled(enabled);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String action = e.getActionCommand();
		if (e.getSource() == field) {
			fireValueChanged();
		} else if (action.startsWith("Radix")) {
			// substring(6) skips "Radix " (six characters), so "Radix 16" gives 16.
			setRadix(Integer.parseInt(action.substring(6)));
		}
	}

	private class IntegerDocument extends ValidatedDocument {
		private static final long serialVersionUID = 1L;
		
		@Override
		protected void checkInput(String s) {
			// Empty text leaves the colour as it was.
			if (s.length() > 0) {
				try {
					BigInteger n = new BigInteger(s, radix);
					if (signed) {
						// bitLength excludes the sign bit, so a signed value fits when bitLength <
						// length; with length 8, 127 and -128 (bitLength 7) pass and 128
						// (bitLength 8) goes red.
						if(n.bitLength() >= length)
							throw new NumberFormatException();
					} else {
						// Unsigned values may use all bits, so with length 8, 255 passes, while
						// 256 and any negative value go red.
						if (n.signum() == -1 || n.bitLength() > length)
							throw new NumberFormatException();
					}
					field.setForeground(Color.BLACK);
				} catch (NumberFormatException e) {
					field.setForeground(Color.RED);
				}
			}
		}
		
	}

}
