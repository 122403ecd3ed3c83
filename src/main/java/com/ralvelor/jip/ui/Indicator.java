package com.ralvelor.jip.ui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

public class Indicator extends JPanel {
	private static final long serialVersionUID = 1L;

	private boolean active;
	private Color offCol = new Color(0, 128, 0);
	private Color onCol = new Color(0, 255, 0);

	public Indicator() {
		init();
	}

	public void init() {

	}

	@Override
	public void paintComponent(Graphics g) {
		if (!active) {
			g.setColor(offCol);
		} else {
			g.setColor(onCol);
		}
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	// Set active that remains in that state
	public void setActive(boolean active) {
		this.active = active;
		repaint();
	}

	public void setColor(int r, int g, int b) {
		offCol = new Color(r / 2, g / 2, b / 2);
		onCol = new Color(r, g, b);
	}

	public void flash(int r, int g, int b) {
		offCol = new Color(r / 2, g / 2, b / 2);
		onCol = new Color(r, g, b);
		flash();
	}

	public void flash() {
		new Thread() {

			public void run() {
				synchronized (this) {
					setActive(true);
					try {
						wait(100);
					} catch (InterruptedException e) {
					}
					setActive(false);
				}
			}
		}.start();
	}
}
