/*
 * Both tests type into the editor's own text field, then read back its colour (red for refused
 * text, black for accepted text) and getValue().
 */
package com.ralvelor.jip.ui.editors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralvelor.jip.JipTypes.VariableType;
import com.ralvelor.jip.ui.editors.custom.JipGroupEditor;
import com.ralvelor.jip.variables.JipBlob;
import com.ralvelor.jip.variables.JipInteger;

import java.awt.Color;

import javax.swing.JTextField;

import org.junit.Test;

public class EditorRulesTest {

	/** The radix changes the text, not the value; text out of the type's range is shown red. */
	@Test
	public void numberEditorRadixAndRange() {
		JipNumberEditor unsigned = new JipNumberEditor(8, false);
		unsigned.setValue(new JipInteger(VariableType.UINT8, 200));
		unsigned.setRadix(16);
		// 200 in base 16 is c8 (12 × 16 + 8), written in lower case with no prefix.
		assertEquals("c8", unsigned.field.getText());
		assertEquals(new JipInteger(VariableType.UINT8, 200), unsigned.getValue());
		// Hex 1ff is 511, which is past the 8-bit unsigned top of 255; ff is 255 itself.
		unsigned.field.setText("1ff");
		assertEquals(Color.RED, unsigned.field.getForeground());
		unsigned.field.setText("ff");
		assertEquals(Color.BLACK, unsigned.field.getForeground());

		JipNumberEditor signed = new JipNumberEditor(8, true);
		// No radix is set here, so -128 staying black shows that base ten is the default.
		signed.field.setText("-129");
		assertEquals(Color.RED, signed.field.getForeground());
		signed.field.setText("-128");
		assertEquals(Color.BLACK, signed.field.getForeground());
	}

	/** A multicast address is written in its compressed form; any other address is refused. */
	@Test
	public void groupEditorTakesOnlyMulticastAddresses() {
		JipGroupEditor editor = new JipGroupEditor();
		JTextField field = (JTextField) editor.getComponent(0);
		field.setText("ff15::2");
		// ff15::2 keeps byte 1 (0x15), then the bytes from the first non-zero one after it (0x02).
		assertArrayEquals(new byte[] { 0x15, 0x02 }, ((JipBlob) editor.getValue()).getValue());
		assertEquals(Color.BLACK, field.getForeground());
		// fe80::1 does not begin with 0xff, so it is not multicast.
		field.setText("fe80::1");
		assertNull(editor.getValue());
		assertEquals(Color.RED, field.getForeground());
	}
}
