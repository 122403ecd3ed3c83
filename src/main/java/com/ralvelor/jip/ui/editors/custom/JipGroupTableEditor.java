/*
 * Lists multicast groups from a JipTable of compact blobs. Each one is rebuilt as a 16-byte IPv6
 * address: ff, then the stored second byte, then zeros, then the remaining blob bytes
 * right-aligned at the end.
 */
package com.ralvelor.jip.ui.editors.custom;

import com.ralvelor.jip.JipValue;
import com.ralvelor.jip.ui.editors.VariableEditor;
import com.ralvelor.jip.variables.JipBlob;
import com.ralvelor.jip.variables.JipTable;

import java.net.Inet6Address;
import java.net.UnknownHostException;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class JipGroupTableEditor extends VariableEditor {
	private static final long serialVersionUID = 1L;

	JList field = new JList();
	JScrollPane pane = new JScrollPane(field);
	
	public JipGroupTableEditor() {
		pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		field.setVisibleRowCount(5);
		add(pane);
	}
	
	@Override
	public void setValue(JipValue value) {
		DefaultListModel m = new DefaultListModel();
		for (JipValue value2: ((JipTable)value).getRows().values())
			if (value2 instanceof JipBlob) {
				byte[] removed = ((JipBlob)value2).getValue();
				int j = removed.length-1;
				// Blobs shorter than two bytes hold no tail and are skipped.
				if (j > 0) {
					byte[] ar = new byte[16];
					ar[0] = -1;
					ar[1] = removed[0];
					// For example, {05, 01} gives j = 1 and bytes ff 05 00 … 00 01, shown as
					// "FF05:0:0:0:0:0:0:1".
					System.arraycopy(removed, 1, ar, ar.length-j, j);
					try {
						m.addElement(Inet6Address.getByAddress(ar).getHostAddress().toUpperCase());
					} catch (UnknownHostException e) {
						m.addElement("Bad Address");
					}
				}
			}
		field.setModel(m);
	}

	@Override
	public JipValue getValue() {
		return null;
	}

}
