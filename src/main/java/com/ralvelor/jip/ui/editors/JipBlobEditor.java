/*
 * Hex grid editor for a byte blob. Each table row holds 16 bytes, with a first column showing the
 * row's starting offset and every other cell showing or editing one byte. The bytes live in the
 * shared data vector: setValue fills it, the table model reads and writes it, the renderer uses
 * its size to grey out cells past the end, and getValue copies it into a new JipBlob. Null entries
 * mark bytes inside the blob that were never entered; they render as a grey 00 and are written out
 * as 0.
 */
package com.ralvelor.jip.ui.editors;

import com.ralvelor.jip.JipValue;
import com.ralvelor.jip.variables.JipBlob;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JipBlobEditor extends VariableEditor implements ActionListener {

	private static final long serialVersionUID = 1L;

	private static Logger log = LoggerFactory.getLogger(BlobTableModel.class);

	JTable table;
	BlobTableModel model;
	
	/**
	 * Holds the blob's bytes in order, and its size is the blob length. Null entries are gaps left
	 * behind when a cell beyond the current end is typed into.
	 */
	private Vector<Byte> data;

	public JipBlobEditor() {
		table = new JTable();
		model = new BlobTableModel();
		data = new Vector<Byte>(255);
		init();
	}

	public void init() {
		super.setLayout(new BorderLayout());

		JScrollPane scroll = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		super.add(scroll, BorderLayout.CENTER);

		table.setModel(model);
		table.setShowGrid(false);
		table.setTableHeader(null);
		table.setColumnSelectionAllowed(true);
		table.setRowSelectionAllowed(true);
		table.setDefaultRenderer(Byte.class, new BlobCellRenderer());
		table.setDefaultEditor(Byte.class, new BlobCellEditor());

		// Every column, the offset column and the byte columns alike, is capped at 40 pixels.
		table.getColumnModel().getColumn(0).setMaxWidth(40);
		for (int idx = 1; idx < table.getColumnCount(); idx++) {
			table.getColumnModel().getColumn(idx).setMaxWidth(40);
		}

		// The viewport is two rows tall, and the always-present vertical scrollbar reaches the
		// remaining rows.
		Dimension size = table.getMinimumSize();
		size.height = table.getRowHeight() * 2;
		table.setPreferredScrollableViewportSize(size);

		scroll.getViewport().add(table);
	}

	@Override
	public void setValue(JipValue value) {
		// Values of any other type are ignored, and the current bytes stay in place.
		if (value instanceof JipBlob) {
			JipBlob blob = (JipBlob) value;
			data.clear();
			for (byte b : blob.getValue()) {
				data.add(b);
			}
			// A full data-changed event is needed because the blob length decides which cells are
			// drawn white and which grey.
			model.fireTableDataChanged();
		}
	}

	@Override
	public JipValue getValue() {
		byte[] raw = new byte[data.size()];
		for (int idx = 0; idx < data.size(); idx++) {
			Byte b = data.get(idx);
			// Gaps become zero bytes, so the result always has exactly data.size() bytes.
			if (b == null) {
				raw[idx] = 0;
			} else {
				raw[idx] = b;
			}
		}
		return new JipBlob(raw);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	}

	/**
	 * Registered for Byte cells only, so it draws columns 1 to 16. The offset column, typed
	 * Integer, keeps the default renderer.
	 */
	private class BlobCellRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {

			JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			label.setFont(label.getFont().deriveFont(10.0f));
			label.setHorizontalAlignment(JLabel.CENTER);
			// Maps the cell to its byte index. For example, with 20 bytes, row 1 column 5 is index
			// 20, past the end, so it is drawn blank and grey, while column 4 is index 19 and is
			// shown.
			if (row * model.dataColumns + (column - 1) >= data.size()) {
				label.setBackground(SystemColor.control);
				label.setText("");
			} else {
				label.setBackground(Color.WHITE);

				if (value == null) {
					label.setText("00");
					label.setForeground(Color.LIGHT_GRAY);
				} else {
					// Formatter prints a negative byte as its unsigned value, so byte -56 shows as
					// c8.
					label.setText(String.format("%02x", (Byte) value));
					label.setForeground(Color.BLACK);
				}
			}

			return label;
		}

	}

	private class BlobCellEditor extends DefaultCellEditor {

		private static final long serialVersionUID = 1L;

		public BlobCellEditor() {
			super(new JTextField());
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see javax.swing.DefaultCellEditor#stopCellEditing()
		 */
		@Override
		public boolean stopCellEditing() {
			return super.stopCellEditing();
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * javax.swing.DefaultCellEditor#getTableCellEditorComponent(javax.swing
		 * .JTable, java.lang.Object, boolean, int, int)
		 */
		@Override
		public Component getTableCellEditorComponent(JTable table,
				Object value, boolean isSelected, int row, int column) {

			JTextField box = (JTextField) super.getTableCellEditorComponent(
					table, value, isSelected, row, column);
			if (value != null) {
				// Replaces the decimal text the default editor would show with the same hex form
				// the renderer uses. A null cell starts with empty text.
				box.setText(String.format("%02x", (Byte) value));
			}

			return box;
		}

		@Override
		public Object getCellEditorValue() {
			JTextField editor = (JTextField) this.getComponent();
			Byte value = null;
			try {
				// The text is read as hex, so c8 gives 200, which is stored as byte -56. Values
				// outside 0 to 255, such as 1ff or -1, and text a short cannot hold, such as ffff,
				// give null; the model then stores that as a gap or trims it away.
				short raw = Short.parseShort(editor.getText(), 16);
				if (raw >= 0 && raw <= 255) {
					value = new Byte((byte) raw);
				}
			} catch (NumberFormatException e) {
				// invalid
				value = null;
			}
			log.info("Got value {}", value);

			return value;
		}

	}

	private class BlobTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		/**
		 * Bytes per table row. The renderer reads this field too, which keeps its index arithmetic
		 * in step with the model's.
		 */
		private int dataColumns = 16;


		public BlobTableModel() {
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * javax.swing.table.TableModel#getColumnClass(int)
		 */
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// Column 0 reports Integer so that the Byte renderer and editor apply only to the byte
			// cells.
			if (columnIndex == 0) {
				return Integer.class;
			}
			return Byte.class;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see javax.swing.table.TableModel#getRowCount()
		 */
		@Override
		public int getRowCount() {
			// enough rows to hold 255 bytes
			return (int) Math.ceil(255.0 / dataColumns);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see javax.swing.table.TableModel#getColumnCount()
		 */
		@Override
		public int getColumnCount() {
			// One extra column for the row offset
			return dataColumns + 1;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see javax.swing.table.AbstractTableModel#isCellEditable(int, int)
		 */
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// The offset column is read-only, so the table never calls setValueAt for column 0.
			return columnIndex != 0;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see javax.swing.table.TableModel#getValueAt(int, int)
		 */
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			Object value = null;

			if (columnIndex == 0) {
				// columnIndex is 0 here, so this is the offset of the row's first byte; for
				// example, row 2 shows 32.
				int row = rowIndex * dataColumns + columnIndex;
				value = new Integer(row);
			} else {
				int row = (rowIndex) * dataColumns + (columnIndex - 1);
				// Cells past the blob end return null, just like a gap, and the renderer tells the
				// two apart by index.
				if (row < data.size()) {
					value = data.get(row);
				}
			}
			return value;
		}

		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			boolean changed = false;
			// Example: with 3 bytes, setting row 0 column 6 (index 5) pads indices 3 and 4 with
			// null gaps. Setting index 5 back to null then trims indices 5, 4 and 3, leaving 3
			// bytes.
			int idx = rowIndex * dataColumns + (columnIndex - 1);
			log.info("Set {} at {}", value, idx);

			while (data.size() <= idx) {
				data.add(null);
				changed = true;
			}
			data.set(idx, (Byte) value);

			// Trailing nulls are removed so the blob never ends in a gap. This also means clearing
			// the last byte shortens the blob.
			while (data.size() > 0 && data.get(data.size() - 1) == null) {
				data.remove(data.size() - 1);
				changed = true;
			}
			// A length change alters which cells are greyed, so the whole table repaints. Value
			// listeners are told of every edit either way.
			if (changed) {
				fireTableDataChanged();
			}
			fireValueChanged();
		}

	}

}
