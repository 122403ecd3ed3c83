/*
 * Decodes each neighbour row as an 8-byte interface ID, shown as four colon-separated hex groups,
 * followed by two unsigned bytes for LQI and PER.
 */
package com.ralvelor.jip.ui.editors.custom;

import java.nio.ByteBuffer;

public class JipNeighbourTableEditor extends JipCustomTableEditor {
	private static final long serialVersionUID = 1L;

	public JipNeighbourTableEditor() {
		headings = new String[] {"Interface ID", "LQI", "PER"};
	}

	@Override
	public String[] getRow(ByteBuffer bb) {
		String[] a = new String[3];
		a[0] = String.format("%04x:%04x:%04x:%04x", bb.getShort(), bb.getShort(), bb.getShort(), bb.getShort());
		// Masking with 0xFF keeps LQI and PER in the range 0–255.
		a[1] = String.format("%d", bb.get()&0xFF);
		a[2] = String.format("%d", bb.get()&0xFF);
		return a;
	}

}
