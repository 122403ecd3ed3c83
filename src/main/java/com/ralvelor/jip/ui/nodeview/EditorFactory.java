/*
 * Supplies the editors for one variable, given the records of its module and its variable.
 */
package com.ralvelor.jip.ui.nodeview;

import com.ralvelor.jip.ModuleRecord;
import com.ralvelor.jip.VariableRecord;
import com.ralvelor.jip.ui.editors.VariableEditor;

import java.util.List;

public interface EditorFactory {
	List<VariableEditor> getEditor(ModuleRecord moduleRecord, VariableRecord variableRecord);
}
