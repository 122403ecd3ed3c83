/*
 * Decodes each image table row as a 4-byte device type, a 2-byte chipset, three unsigned 2-byte
 * counts and a status byte, read in that order (15 bytes).
 */
package com.ralvelor.jip.ui.editors.custom;

import java.nio.ByteBuffer;

public class JipImageTableEditor extends JipCustomTableEditor {
	private static final long serialVersionUID = 1L;

	public JipImageTableEditor() {
		headings = new String[] {"Device Type", "Chipset", "Revision", "Blocks Left", "Total Blocks", "Status"};
	}

	@Override
	public String[] getRow(ByteBuffer bb) {
		String[] a = new String[6];
		a[0] = String.format("0x%08X", bb.getInt());
		// %X prints a Short's 16-bit two's-complement pattern, so a chipset of 0x8001 stays
		// 0x8001.
		a[1] = String.format("0x%04X", bb.getShort());
		// Masking with 0xFFFF shows 0xFFFF as 65535 rather than -1.
		a[2] = String.format("%d", bb.getShort()&0xFFFF);
		a[3] = String.format("%d", bb.getShort()&0xFFFF);
		a[4] = String.format("%d", bb.getShort()&0xFFFF);
		// Status codes 0–3 are named; any other byte shows as "Unknown".
		switch (bb.get()) {
		case 0: a[5] = "Blank"; break;
		case 1: a[5] = "Current"; break;
		case 2: a[5] = "Uploading"; break;
		case 3: a[5] = "Valid"; break;
		default: a[5] = "Unknown"; break;
		}
		return a;
	}

}
