package com.ralvelor.jip.ui;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;

public class ButtonGrid extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;
	private Vector<ActionListener> actionListeners = new Vector<ActionListener>();

	public void setGrid(int rows, int cols) {
		GridLayout gr = new GridLayout(rows, cols);
		setLayout(gr);
	}

	public void addButton(String title, String action) {
		JButton b = new JButton();
		b.setText(title);
		b.setActionCommand(action);
		addButton(b);
	}

	public void addButton(JButton b) {
		add(b);

		b.addActionListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		for (ActionListener a : actionListeners)
			a.actionPerformed(ev);
	}

	public void addActionListener(ActionListener a) {
		actionListeners.add(a);
	}
}
