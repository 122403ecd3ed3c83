package com.ralvelor.jip.variables;

import com.ralvelor.jip.JipTypes;
import com.ralvelor.jip.JipValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Manages the incoming rows from a table variable request. This class is used internally to represent
 * partial table responses while they are being reassembled. The client will receive a Map of all the table
 * rows.
 */
public class JipTable implements JipValue {
	/**
	 * This is set only by the constructor. Adding rows never decrements it.
	 */
	private int remaining;
	/**
	 * This starts at 0, so getLast is 0 for an empty table. Negative row numbers never raise it.
	 */
	private int lastRow;
	private short version;
	Map<Short, JipValue> rows;

	/**
	 * Create a data structure to track rows from a tabular variable
	 * @param remaining rows remaining
	 * @param version table revision number
	 */
	public JipTable(short remaining, short version) {
		this.remaining = remaining;
		this.version = version;
		// A HashMap, so iterating getRows does not follow row order.
		rows = new HashMap<Short, JipValue>();
	}

	public Map<Short, JipValue> getRows() {
		// The map itself is returned, so callers see later additions.
		return rows;
	}

	/**
	 * Add a row to this table
	 * @param row row number
	 * @param value row value
	 */
	public void addRow(short row, JipValue value) {
		// This tracks the highest row number, not a count; rows may arrive in any order. A
		// repeated row number replaces the earlier value.
		if (row > lastRow) {
			lastRow = row;
		}
		rows.put(row, value);
	}

	public void addRows(Map<Short, JipValue> map) {
		for (Map.Entry<Short, JipValue> row : map.entrySet()) {
			addRow(row.getKey(), row.getValue());
		}
	}

	@Override
	public Object getValue() {
		return getRows();
	}
	
	/**
	 * @return the number of the rows yet to be read
	 */
	public int getRemaining() {
		return remaining;
	}

	/**
	 * Return the last row number for this table.
	 * @return highest row number added so far
	 */
	public int getLast() {
		return lastRow;
	}

	/**
	 * Table revision number from node.
	 * @return version number
	 */
	public short getVersion() {
		return version;
	}

	@Override
	public JipTypes.VariableType getType() {
		return JipTypes.VariableType.TABLE_BLOB;
	}
}
