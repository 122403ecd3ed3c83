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

		switch (var.getType()) {
		case INT8:
			JipNumberEditor signed8Field = new JipNumberEditor(8, true);
			editors.add(signed8Field);
			break;
		case INT16:
			JipNumberEditor signed16Field = new JipNumberEditor(16, true);
			editors.add(signed16Field);
			break;
		case INT32:
			JipNumberEditor signed32Field = new JipNumberEditor(32, true);
			editors.add(signed32Field);
			break;
		case INT64:
			JipNumberEditor signed64Field = new JipNumberEditor(64, true);
			editors.add(signed64Field);
			break;
		case UINT8:
			JipNumberEditor unsigned8Field = new JipNumberEditor(8, false);
			editors.add(unsigned8Field);
			break;
		case UINT16:
			JipNumberEditor unsigned16Field = new JipNumberEditor(16, false);
			editors.add(unsigned16Field);
			break;
		case UINT32:
			JipNumberEditor unsigned32Field = new JipNumberEditor(32, false);
			editors.add(unsigned32Field);
			break;
		case UINT64:
			JipNumberEditor unsigned64Field = new JipNumberEditor(64, false);
			editors.add(unsigned64Field);
			break;
		case FLOAT:
			JipFloatEditor floatField = new JipFloatEditor();
			editors.add(floatField);
			break;
		case DOUBLE:
			JipDoubleEditor doubleField = new JipDoubleEditor();
			editors.add(doubleField);
			break;
		case STRING:
			JipStringEditor stringEditor = new JipStringEditor();
			editors.add(stringEditor);
			break;
		case BLOB:
			JipBlobEditor blobEditor = new JipBlobEditor();
			editors.add(blobEditor);
			break;
		case TABLE_BLOB:
			JipTableEditor tableEditor = new JipTableEditor();
			editors.add(tableEditor);
			break;
		default:
			editors.add(new UnknownVariableEditor(var.getType()));
			break;
		}
		
		return editors;

	}

}
