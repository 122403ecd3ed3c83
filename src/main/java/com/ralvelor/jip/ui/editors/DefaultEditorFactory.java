/*
 * Chooses an editor for a variable from its type alone; the module argument is never read. Every
 * branch of the switch adds exactly one editor, so the returned list always has one element.
 */
package com.ralvelor.jip.ui.editors;

import com.ralvelor.jip.ModuleRecord;
import com.ralvelor.jip.VariableRecord;
import com.ralvelor.jip.ui.nodeview.EditorFactory;

import java.util.ArrayList;
import java.util.List;

public class DefaultEditorFactory implements EditorFactory {

	@Override
	public List<VariableEditor> getEditor(ModuleRecord module,
			VariableRecord var) {

		List<VariableEditor> editors = new ArrayList<VariableEditor>();

		// All integer types share JipNumberEditor, which is given the bit width and whether the
		// type is signed; for example, UINT16 becomes width 16, unsigned. A null type throws
		// NullPointerException at this switch.
		switch (var.getType()) {
		case INT8:
			editors.add(new JipNumberEditor(8, true));
			break;
		case INT16:
			editors.add(new JipNumberEditor(16, true));
			break;
		case INT32:
			editors.add(new JipNumberEditor(32, true));
			break;
		case INT64:
			editors.add(new JipNumberEditor(64, true));
			break;
		case UINT8:
			editors.add(new JipNumberEditor(8, false));
			break;
		case UINT16:
			editors.add(new JipNumberEditor(16, false));
			break;
		case UINT32:
			editors.add(new JipNumberEditor(32, false));
			break;
		case UINT64:
			editors.add(new JipNumberEditor(64, false));
			break;
		case FLOAT:
			editors.add(new JipFloatEditor());
			break;
		case DOUBLE:
			editors.add(new JipDoubleEditor());
			break;
		case STRING:
			editors.add(new JipStringEditor());
			break;
		case BLOB:
			editors.add(new JipBlobEditor());
			break;
		case TABLE_BLOB:
			editors.add(new JipTableEditor());
			break;
		// Any type without its own case gets a placeholder editor that is told which type it is.
		default:
			editors.add(new UnknownVariableEditor(var.getType()));
			break;
		}
		
		return editors;

	}

}
