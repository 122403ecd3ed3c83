/*
 * One row of a module tab: it shows a variable through an editor from the EditorFactory providers
 * and lets the user choose how the value is refreshed. The three radio buttons switch between trap
 * notification, periodic polling and manual update. Before each switch, the registration made by
 * the previous mode, tracked in lastSelection, is undone on the VariableInst. Reads run on a
 * SwingWorker and land in the shown editor, while the editor's change events are written back
 * through doCommit. The indicator flashes on every read, trap and write.
 */
package com.ralvelor.jip.ui.nodeview;

import com.ralvelor.jip.JipValue;
import com.ralvelor.jip.TrapListener;
import com.ralvelor.jip.Variable;
import com.ralvelor.jip.service.Node;
import com.ralvelor.jip.service.VariableInst;
import com.ralvelor.jip.ui.Indicator;
import com.ralvelor.jip.ui.editors.VariableEditor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VariablePanel extends JPanel implements ActionListener, ChangeListener, TrapListener {

	private static final long serialVersionUID = 1L;
	static Logger log = LoggerFactory.getLogger(VariablePanel.class);
	JRadioButton trapRb;
	JRadioButton pollRb;
	JRadioButton manualRb;
	/**
	 * The mode in effect before the current click; null means no poll or trap has been registered
	 * yet.
	 */
	JRadioButton lastSelection;
	JButton actionButton;
	/**
	 * Poll interval in seconds, turned into milliseconds for startPoll; for example, 5 becomes
	 * 5000.
	 */
	int pollTime = 1;
	Node node;
	VariableInst varInstance;

	boolean enabled;
	JPanel editPanel = new JPanel();

	private List<VariableEditor> editors;

	/**
	 * Index into editors of the one editor that is shown and listened to.
	 */
	private int currentEditor;
	Indicator led = new Indicator();
	JipValue value;

	private static ServiceLoader<EditorFactory> editorLoader;
	static {
		// Shared by all panels; setVarInstance iterates it to get the factories on the classpath.
		editorLoader = ServiceLoader.load(EditorFactory.class);
	}

	public VariablePanel() {
		init();
	}

	public VariablePanel(Node node, VariableInst v) {
		this.node = node;
		init();
		// init must run first, because setVarInstance calls setEnabled, which uses the buttons
		// created there.
		setVarInstance(v);
	}

	public void init() {
		editPanel.setLayout(new GridLayout());
		editPanel.setInheritsPopupMenu(true);
		trapRb = new JRadioButton();
		trapRb.setText("Trap");
		trapRb.addActionListener(this);
		pollRb = new JRadioButton();
		pollRb.setText("Poll");
		pollRb.addActionListener(this);
		manualRb = new JRadioButton();
		manualRb.setText("Manual");
		manualRb.addActionListener(this);

		ButtonGroup bg = new ButtonGroup();
		bg.add(trapRb);
		bg.add(pollRb);
		bg.add(manualRb);

		actionButton = new JButton();
		actionButton.setText("Update");
		actionButton.addActionListener(this);

		JPanel modePanel = new JPanel();
		modePanel.add(trapRb);
		modePanel.add(pollRb);
		modePanel.add(manualRb);
		JPanel apanel = new JPanel();
		apanel.add(actionButton);
		JPanel lpanel = new JPanel();
		// The indicator sits in its own panel next to the Update button.
		apanel.add(lpanel);
		led.setPreferredSize(new Dimension(10, 10));

		lpanel.add(led);

		led.setBorder(BorderFactory.createLoweredBevelBorder());
		lpanel.setInheritsPopupMenu(true);

		setLayout(new BorderLayout());

		JPanel ps = new JPanel();
		ps.setLayout(new BorderLayout());
		ps.add(modePanel, BorderLayout.CENTER);
		ps.add(apanel, BorderLayout.EAST);
		ps.setInheritsPopupMenu(true);
		add(ps, BorderLayout.EAST);

		add(editPanel, BorderLayout.CENTER);
		// Manual is the starting mode, but lastSelection stays null, so the first switch has
		// nothing to undo.
		manualRb.setSelected(true);
		actionButton.setText("Update");

	}

	@Override
	public void actionPerformed(ActionEvent e) {

		if (e.getSource() == trapRb) {
			onTrap();
		} else if (e.getSource() == pollRb) {
			onPoll();
		} else if (e.getSource() == manualRb) {
			onManual();
		} else if (e.getSource() == actionButton) {
			onAction();
		} else {
			log.info("Action {}", e.getActionCommand());
		}
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		try {
			// A failure in the cast or in getValue is only logged; doCommit handles its own write
			// errors.
			VariableEditor ve = (VariableEditor) e.getSource();
			JipValue val = ve.getValue();
			log.info("Change event {}", val);
			if (val != null) {
				doCommit(val);
			}

		} catch (Exception ex) {
			log.error("Error getting value for variable {}", varInstance.getName());
		}
	}

	private void handleLastSelection() {
		if (lastSelection != null) {
			if (lastSelection == pollRb) {
				varInstance.stopPoll(this);
			}
			if (lastSelection == trapRb) {
				varInstance.untrap(this);
			}

		}
	}

	public void onTrap() {
		handleLastSelection();
		actionButton.setText("");
		actionButton.setEnabled(false);
		lastSelection = trapRb;
		varInstance.trap(this);

	}

	public void onPoll() {
		handleLastSelection();
		actionButton.setText(pollTime + "s");
		actionButton.setEnabled(true);
		lastSelection = pollRb;
		// Cast to long before multiplying, so the millisecond interval is computed in long
		// arithmetic.
		varInstance.startPoll(this, (long) pollTime * 1000);
	}

	public void onManual() {
		handleLastSelection();
		actionButton.setText("Update");
		actionButton.setEnabled(true);
		lastSelection = manualRb;
	}

	public void onAction() {
		// Manual mode reads the value once; poll mode instead opens a picker for the interval,
		// with 5 seconds preselected.
		if (manualRb.isSelected()) {
			doUpdate();
		} else if (pollRb.isSelected()) {
			Object[] values = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 30, 45, 60 };
			Integer i = (Integer) JOptionPane.showInputDialog(this, "Select number of seconds between each poll", "Polling parameters", JOptionPane.QUESTION_MESSAGE, null, values, new Integer(5));
			if (i != null) {
				setPollTime(i);
			}
		}
	}

	/**
	 * Request to do an update
	 */
	public void doUpdate() {
		// Disabled while the read is running; done turns it back on unless the variable is
		// constant or trap mode is active.
		actionButton.setEnabled(false);

		SwingWorker<JipValue, Integer> worker = new SwingWorker<JipValue, Integer>() {
			@Override
			protected JipValue doInBackground() throws Exception {
				// The worker thread carries the name "update" during the read, then gets its old
				// name back.
				String oldname = Thread.currentThread().getName();
				Thread.currentThread().setName("update");
				JipValue v = varInstance.getValue();
				Thread.currentThread().setName(oldname);
				return v;
			}

			@Override
			protected void done() {
				log.debug("Setting value");
				try {
					// get rethrows a failure from doInBackground wrapped in an exception, which is
					// only logged; the button and indicator are still updated afterwards.
					value = get();
					// For a disabled variable the editor is only disabled and the new value is not
					// shown.
					if (varInstance.isDisabled()) {
						editors.get(currentEditor).setEnabled(false);

					} else {
						editors.get(currentEditor).setValue(value);
						editors.get(currentEditor).setEnabled(!varInstance.isReadOnly());
					}
				} catch (Exception e1) {
					log.warn("Error getting value {}", e1.getMessage());
				}
				actionButton.setEnabled(!varInstance.isConstant() && lastSelection != trapRb);
				led.flash();
			}

		};

		worker.execute();
	}

	public void doCommit(JipValue value) {
		if (varInstance != null) {
			try {

				varInstance.setValue(value);
				// Green after a successful write, red if setValue throws; either way the indicator
				// then flashes.
				led.setColor(0, 255, 0);

			} catch (Exception e) {
				led.setColor(255, 0, 0);
			}
			led.flash();
		}

	}

	public void setVarInstance(VariableInst var) {
		this.varInstance = var;
		setBorder(new TitledBorder(var.getName()));
		// Editors from every factory are joined in the order the loader returns them.
		editors = new ArrayList<VariableEditor>();
		log.info("Create editor for type {}", this.varInstance.getVarType());

		for (EditorFactory f : editorLoader) {
			log.info("Got factory {}", f);
			editors.addAll(f.getEditor(this.varInstance.getModuleRecord(), this.varInstance.getVariableRecord()));

		}

		// The last editor supplied by the factories is the one shown
		currentEditor = editors.size() - 1;

		// setEnabled also applies the constant and read-only limits, so it has to run after
		// varInstance is set.
		if (this.varInstance.isDisabled()) {
			setEnabled(false);

		} else {
			setEnabled(true);
		}

		JPopupMenu popup = new JPopupMenu();

		// The shown editor's menu items become this panel's popup; the inheritsPopupMenu flags set
		// in init let the inner panels show it as well.
		if (editors.get(currentEditor).getPopupMenu() != null) {
			for (JMenuItem mi : editors.get(currentEditor).getPopupMenu()) {
				popup.add(mi);
			}
			setComponentPopupMenu(popup);

		}
		editPanel.add(editors.get(currentEditor));
		// Only the shown editor is listened to, so its change events become writes through
		// stateChanged.
		editors.get(currentEditor).addChangeListener(this);
	}

	@Override
	public void trapUpdate(InetSocketAddress source, int dir, Variable var) {
		// Shows the trapped value directly, without a read through doUpdate, and flashes green.
		editors.get(currentEditor).setValue(var.getValue());
		led.flash(0, 255, 0);
	}

	@Override
	public void setEnabled(boolean state) {
		super.setEnabled(state);
		trapRb.setEnabled(state);
		pollRb.setEnabled(state);
		manualRb.setEnabled(state);
		actionButton.setEnabled(state);
		// In trap mode the Update button stays off even when the panel is enabled.
		if (state && lastSelection == trapRb) {
			actionButton.setEnabled(false);

		}
		enabled = state;
		if (varInstance != null) {

			// A constant variable keeps every mode control and the button off, overriding the
			// state just applied.
			if (varInstance.isConstant()) {
				log.info("Constant");
				trapRb.setEnabled(false);
				pollRb.setEnabled(false);
				manualRb.setEnabled(false);
				actionButton.setEnabled(false);
			}

			// A read-only variable keeps its editor disabled.
			if (varInstance.isReadOnly()) {
				editors.get(currentEditor).setEnabled(false);
			}

		}

	}

	public void setPollTime(int seconds) {
		pollTime = seconds;
		// The new interval takes effect at once only in poll mode; otherwise it is kept for the
		// next switch to poll.
		if (pollRb.isSelected()) {
			actionButton.setText(pollTime + "s");
			varInstance.startPoll(this, (long) pollTime * 1000);
		}
	}

}
