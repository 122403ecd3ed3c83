/*
 * Shows a JipTable read-only as a list with one hex dump line per blob row; rows that are not
 * blobs are skipped, and getValue returns null, so nothing is written back.
 */
package com.ralvelor.jip.ui.editors;

import com.ralvelor.jip.JipValue;
import com.ralvelor.jip.variables.JipBlob;
import com.ralvelor.jip.variables.JipTable;

import java.awt.Font;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class JipTableEditor extends VariableEditor {
	private static final long serialVersionUID = 1L;

	JList field = new JList();
	JScrollPane pane = new JScrollPane(field);
	
	public JipTableEditor() {
		pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		field.setVisibleRowCount(5);
		field.setFont(new Font("Monospaced", Font.PLAIN, 11));
		field.setInheritsPopupMenu(true);
		add(pane);
	}
	
	@Override
	public void setValue(JipValue value) {
		DefaultListModel m = new DefaultListModel();
		for (JipValue value2: ((JipTable)value).getRows().values())
			if (value2 instanceof JipBlob) {
				byte[] b = ((JipBlob)value2).getValue();
				StringBuilder s = new StringBuilder();
				for (int j=0; j<b.length; j++) {
					// Masking with 0xFF treats the byte as unsigned, so -1 prints as "FF" instead
					// of "FFFFFFFF"; a single digit is then padded to two.
					String hex = Integer.toHexString(b[j]&0xFF).toUpperCase ();
					if (hex.length() == 1) hex = "0" + hex;
					s.append(hex);
					// Two spaces follow every fourth byte; for example, bytes 01..05 give "01 02
					// 03 04  05 ".
					if (j%4 == 3)
						s.append("  ");
					else
						s.append(' ');
				}
				m.addElement(s.toString());
			}
		field.setModel(m);
	}

	@Override
	public JipValue getValue() {
		return null;
	}

}
