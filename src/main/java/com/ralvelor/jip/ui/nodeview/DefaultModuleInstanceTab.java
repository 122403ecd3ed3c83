/*
 * Builds a scrollable, vertically stacked list of VariablePanel rows, one for each variable of a
 * module on a node. The constructor only lays out the empty container. The variables are fetched
 * and their rows added the first time onOpen calls init. Each new row asks for its value at once.
 */
package com.ralvelor.jip.ui.nodeview;

import com.ralvelor.jip.exception.JipException;
import com.ralvelor.jip.service.Module;
import com.ralvelor.jip.service.Node;
import com.ralvelor.jip.service.VariableInst;

import java.awt.BorderLayout;
import java.util.List;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A tab showing all variables of a ModuleInstance
 * 
 */
public class DefaultModuleInstanceTab extends ModuleInstanceTab implements ChangeListener {
	private static final long serialVersionUID = 1L;
	private static Logger log = LoggerFactory.getLogger(DefaultModuleInstanceTab.class);
	Module module;
	Node node;
	/**
	 * Stays null until init has fetched the variables, and stays null if getVariables fails, so a
	 * later open tries again. NodeEditor reads it to reset the rows when its window closes.
	 */
	Vector<VariablePanel> varList;
	JPanel np;

	public DefaultModuleInstanceTab() {
		this(null, null);
	}

	public DefaultModuleInstanceTab(Node node, Module module) {
		this.node = node;
		this.module = module;
		np = new JPanel();
		if (this.module != null) {
			np.setLayout(new BoxLayout(np, BoxLayout.Y_AXIS));
			setName(this.module.getName());
			setLayout(new BorderLayout());
			JPanel ip = new JPanel();
			ip.setLayout(new BorderLayout());
			// Putting the rows in the NORTH of a BorderLayout panel keeps them at their preferred
			// heights at the top, instead of stretching them to fill the viewport.
			ip.add(np, BorderLayout.NORTH);
			JScrollPane scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

			scrollPane.getViewport().add(ip);
			add(scrollPane, BorderLayout.CENTER);
		}
	}

	public void init() {
		// The null check means the variables are fetched only once; later selections of the tab
		// reuse the rows already built.
		if (varList == null) {
			log.info("Getting vars for tab {}", getName());
			try {
				List<VariableInst> vars = module.getVariables();
				varList = new Vector<VariablePanel>(vars.size());
				for (VariableInst v : vars) {
					log.info("Got var");
					VariablePanel vp = new VariablePanel(node, v);
					// Each row requests its first value at once; the read itself runs on a
					// background worker.
					vp.doUpdate();
					varList.add(vp);
					np.add(vp);

				}
			} catch (JipException e) {
				log.error("Failed to get the variables of {}", getName(), e);
			}
		}
	}

	@Override
	public void onOpen() {
		init();

	}

	@Override
	public void onRadixChanged() {

	}

	@Override
	public void stateChanged(ChangeEvent e) {

	}

}
