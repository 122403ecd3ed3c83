/*
 * Decodes each network row as an 8-byte interface ID in four hex groups, followed by a 4-byte
 * class shown as eight hex digits.
 */
package com.ralvelor.jip.ui.editors.custom;

import java.nio.ByteBuffer;

public class JipNetworkTableEditor extends JipCustomTableEditor {
	private static final long serialVersionUID = 1L;

	public JipNetworkTableEditor() {
		headings = new String[] {"Interface ID", "Class"};
	}

	@Override
	public String[] getRow(ByteBuffer bb) {
		String[] a = new String[3];
		a[0] = String.format("%04x:%04x:%04x:%04x", bb.getShort(), bb.getShort(), bb.getShort(), bb.getShort());
		a[1] = String.format("%08x", bb.getInt());
		return a;
	}

}
