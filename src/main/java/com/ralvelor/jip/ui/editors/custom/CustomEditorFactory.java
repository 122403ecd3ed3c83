/*
 * Chooses editors for particular variables by module id and variable index; any other pair gives
 * an empty list, so the caller gets no custom editor.
 */
package com.ralvelor.jip.ui.editors.custom;

import com.ralvelor.jip.ModuleRecord;
import com.ralvelor.jip.VariableRecord;
import com.ralvelor.jip.ui.editors.VariableEditor;
import com.ralvelor.jip.ui.nodeview.EditorFactory;

import java.util.ArrayList;
import java.util.List;

public class CustomEditorFactory implements EditorFactory {

	@Override
	public List<VariableEditor> getEditor(ModuleRecord module, VariableRecord var) {
		List<VariableEditor> list = new ArrayList<VariableEditor>();
		switch (module.getModuleId()) {
		// Module -255 uses indices 4 and 6 for the network and neighbour table views; module -254
		// uses index 0 for the group list and indices 1–2 for single groups.
		case -255:
			switch (var.getVarIndex()) {
			case 4:
				list.add(new JipNetworkTableEditor());
				break;
			case 6:
				list.add(new JipNeighbourTableEditor());
				break;
			}
			break;
		case -254:
			switch (var.getVarIndex()) {
			case 0:
				list.add(new JipGroupTableEditor());
				break;
			case 1:
			case 2:
				list.add(new JipGroupEditor());
				break;
			}
			break;
		case -253:
			switch (var.getVarIndex()) {
			case 0:
				list.add(new JipImageTableEditor());
			}
			break;
			
		}
		return list;
	}

}
