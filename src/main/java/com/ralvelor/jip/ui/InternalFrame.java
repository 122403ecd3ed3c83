package com.ralvelor.jip.ui;

import java.awt.BorderLayout;

import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

public class InternalFrame extends JInternalFrame implements InternalFrameListener {
	private static final long serialVersionUID = 1L;
	DesktopComponent component;

	public InternalFrame() {
		init();
	}

	public InternalFrame(DesktopComponent component) {
		this.component = component;
		init();
		addInternalFrameListener(component);
	}

	public void init() {
		if (component != null) {
			getContentPane().add(component, BorderLayout.CENTER);
			setTitle(component.getTitle());
		}

		setResizable(true);
		setClosable(true);
		setIconifiable(true);
		setMaximizable(true);
	}
	public DesktopComponent getComponent() {
		return component;
	}

	// ///////////////////////////////////////////////////////////////////////
	// InternalFrameListener methods
	// Forward these to the panel actually implementing them

	public void internalFrameActivated(InternalFrameEvent e) {
		if (component != null) {
			component.internalFrameActivated(e);
		}
	}

	public void internalFrameClosed(InternalFrameEvent e) {
		if (component != null) {
			component.internalFrameClosed(e);
		}
	}

	public void internalFrameClosing(InternalFrameEvent e) {
		if (component != null) {
			component.internalFrameClosing(e);
		}
	}

	public void internalFrameDeactivated(InternalFrameEvent e) {
		if (component != null) {
			component.internalFrameDeactivated(e);
		}
	}

	public void internalFrameDeiconified(InternalFrameEvent e) {
		if (component != null) {
			component.internalFrameDeiconified(e);
		}
	}

	public void internalFrameIconified(InternalFrameEvent e) {
		if (component != null) {
			component.internalFrameIconified(e);
		}
	}

	public void internalFrameOpened(InternalFrameEvent e) {
		if (component != null) {
			component.internalFrameOpened(e);
		}
	}

}
