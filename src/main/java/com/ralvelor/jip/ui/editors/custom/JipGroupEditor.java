/*
 * Edits a multicast group as IPv6 text and turns it into a compact blob. setValue ignores the
 * incoming value and shows "::". Both getValue and the document's validator go through parseText,
 * which returns null for empty text or for text that is not a multicast IPv6 address.
 * actionPerformed reacts only to events from the field, firing a value change when Enter is
 * pressed.
 */
package com.ralvelor.jip.ui.editors.custom;

import com.ralvelor.jip.JipTypes;
import com.ralvelor.jip.JipValue;
import com.ralvelor.jip.ui.editors.ValidatedDocument;
import com.ralvelor.jip.ui.editors.VariableEditor;
import com.ralvelor.jip.variables.JipBlob;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;

import sun.net.util.IPAddressUtil;

public class JipGroupEditor extends VariableEditor implements ActionListener {
	private static final long serialVersionUID = 1L;
	
	JTextField field = new JTextField();
	JipTypes.VariableType type;
	
	public JipGroupEditor() {
		add(field);
		field.addActionListener(this);
		field.setInheritsPopupMenu(true);
		field.setDocument(new Inet6AddressDocument());
	}
	
	@Override
	public void setValue(JipValue value) {
		field.setText("::");
	}

	@Override
	public JipValue getValue() {
		return parseText(field.getText());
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
		if (e.getSource() == field) {
			fireValueChanged();
		}
	}

	private JipBlob parseText(String hostname) {
		JipBlob b = null;
		if (hostname.length() > 0) {
			try {
				byte[] address = IPAddressUtil.textToNumericFormatV6(hostname);
				InetAddress a = Inet6Address.getByAddress(address);
				if (a.isMulticastAddress()) {
					// Remove any leading zeroes
					int j=0;
					// The scan starts at index 2, skipping the ff prefix byte and the flags/scope
					// byte, and finds the first non-zero byte; j counts the bytes from there to
					// the end.
					for (int i=2; i<address.length; i++) {
						if (address[i] != 0) {
							// For example, ff05::1 has its first non-zero byte at index 15, so j =
							// 1 and the blob is {05, 01}.
							j = address.length-i;
							break;
						}
					}
					// j stays 0 when every byte after the second is zero, as in ff02::, so the
					// result is null.
					if (j > 0) {
						byte[] ar = new byte[j+1];
						// The blob holds the second address byte followed by the trimmed tail.
						ar[0] = address[1];
						System.arraycopy(address, address.length-j, ar, 1, j);
						b = new JipBlob(ar);
					}
				}
			} catch (UnknownHostException e) {
			}
		}
		return b;
	}
	
	private class Inet6AddressDocument extends ValidatedDocument {
		private static final long serialVersionUID = 1L;
		
		@Override
		protected void checkInput(String s) {
			// A null result, which includes empty text, shows the text in red.
			if (parseText(s) == null) {
				field.setForeground(Color.RED);
			} else {
				field.setForeground(Color.BLACK);
			}
		}
		
	}

}
