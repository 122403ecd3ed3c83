/*
 * Shows a JipTable read-only as a grid, decoding each blob row into columns. setValue wraps every
 * blob in a ByteBuffer and adds the strings from getRow as a row under the headings. Subclasses
 * set the headings and either set the columns or override getRow. getValue returns null.
 */
package com.ralvelor.jip.ui.editors.custom;

import com.ralvelor.jip.JipValue;
import com.ralvelor.jip.ui.editors.VariableEditor;
import com.ralvelor.jip.variables.JipBlob;
import com.ralvelor.jip.variables.JipTable;

import java.awt.Dimension;
import java.awt.Font;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.DefaultTableModel;

public class JipCustomTableEditor extends VariableEditor {
	private static final long serialVersionUID = 1L;
	
	/**
	 * struct lists the fields read in order ('H' reads a 2-byte short, 'I' reads a 4-byte int, and
	 * any other character is skipped), and format is applied to the values read.
	 */
	public static class Column {
		final String name;
		final String format;
		final String struct;
		public Column(String name, String format, String struct) {
			this.name = name;
			this.format = format;
			this.struct = struct;
		}
	}

	JTable field = new JTable();
	JScrollPane pane = new JScrollPane(field);
	/**
	 * These are filled in by subclasses; the base getRow needs columns to be non-null.
	 */
	String[] headings;
	Column[] columns;
	
	public JipCustomTableEditor() {
		pane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		field.setFont(new Font("Monospaced", Font.PLAIN, 11));
		// The viewport is 160 pixels wide and five rows tall.
		field.setPreferredScrollableViewportSize(new Dimension(160, field.getRowHeight()*5));
		add(pane);
	}
	
	@Override
	public void setValue(JipValue value) {
		DefaultTableModel m = new DefaultTableModel();
		m.setColumnIdentifiers(headings);
		for (JipValue value2: ((JipTable)value).getRows().values())
			if (value2 instanceof JipBlob) {
				ByteBuffer bb = ByteBuffer.wrap(((JipBlob)value2).getValue());
				// ByteBuffer.wrap reads big-endian by default; a blob shorter than getRow expects
				// throws BufferUnderflowException.
				m.addRow(getRow(bb));
			}
		field.setModel(m);
	}

	public String[] getRow(ByteBuffer bb) {
		List<String> row = new ArrayList<String>(columns.length);
		for (Column c: columns) {
			List<Object> values = new ArrayList<Object>(c.struct.length());
			for (byte b: c.struct.getBytes())
				switch (b) {
				case 'H':
					values.add(bb.getShort());
					break;
				case 'I':
					values.add(bb.getInt());
					break;
				}
			// For example, struct "HH" with format "%d/%d" and bytes 00 01 00 02 gives "1/2";
			// shorts are signed, so 0xFFFF prints as -1 with %d.
			row.add(String.format(c.format, values.toArray()));
		}
		return row.toArray(new String[0]);
	}
	
	@Override
	public JipValue getValue() {
		return null;
	}

}
