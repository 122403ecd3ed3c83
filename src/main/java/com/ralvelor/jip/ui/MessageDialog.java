/*
 * A dialog that shows a caller's component above a single right-aligned OK button, used for
 * information such as help and About pages. The usual sequence, as in MainFrame.doInfo, is:
 * construct, setPanel, pack, CenterDialog, setModal, then setVisible. Pressing OK and closing the
 * window both go through OK(), which sets ok_pressed and disposes the dialog.
 */
package com.ralvelor.jip.ui;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * This is a dialog class that you use for general printout, giving 
 * information to the user.
 * You set your contents in a JPanel, and provide that panel to the 
 * dialog. You will get an OK button below your panel.<br><br>
 
 * <b>Sample invocation 1</b><br>
 * <pre>
 * Your panel = new JPanel();
 * MessageDialog i = new MessageDialog(mainFrame);
 * i.setPanel(your panel);
 * i.pack();
 * i.setTitle(" Use this title ");
 * i.CenterDialog(mainFrame);
 * i.setModal(true);
 * i.setVisible(true);
 * </pre>
 */
public class MessageDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	JPanel panel1 = new JPanel();
	JPanel insetsPanel1 = new JPanel();
	JButton ok_button = new JButton();
	ImageIcon imageIcon;
	BorderLayout borderLayout1 = new BorderLayout();
	FlowLayout flowLayout2 = new FlowLayout();
	JButton cancel_button = new JButton();
	GridLayout gridLayout1 = new GridLayout();
	JPanel jPanel1 = new JPanel();
	FlowLayout flowLayout1 = new FlowLayout();
	/**
	 * Set to true by every way of closing the dialog.
	 */
	boolean ok_pressed = false;
	Component main_panel = new JPanel();

	GridLayout gridLayout2 = new GridLayout();
	
	QPanel thePanel;

	public MessageDialog(Frame parent) {
		super(parent);
		// Lets processWindowEvent receive window events without any listener being registered.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			jbInit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		pack();
	}

	public MessageDialog() {
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			jbInit();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		pack();
	}

	/**
	 * Takes the page and an explicit size, then centres itself. It does not call pack, so width
	 * and height are kept as given.
	 */
	public MessageDialog(
		Frame parent,
		String title,
		QPanel page,
		int width,
		int height)
	{
		super(parent);
		thePanel = page;
		setTitle(title);
		main_panel = page;
		this.setSize(width,height);
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		try {
			jbInit();
			panel1.add(main_panel, BorderLayout.CENTER);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		CenterDialog(parent);
	}

	/**
	 * Adds the component at CENTER of the content panel. Callers pack afterwards so the dialog
	 * sizes to it. thePanel is set only when the component is a QPanel.
	 */
	public void setPanel(Component panel)
	{
		main_panel = panel;
		if (panel instanceof QPanel)
			thePanel = (QPanel)panel;
		else
			thePanel = null;
		panel1.add(main_panel, BorderLayout.CENTER);
		doLayout();
	}


	/**
	 * Centres on the parent using the current size, so call it after pack. Example: parent at
	 * (100,50) sized 800x600 with a 200x100 dialog gives (100+300, 50+250) = (400,300). A dialog
	 * larger than its parent gets a smaller coordinate, up and left of the parent's corner.
	 */
	public void CenterDialog(Component parent)
	{
		Dimension s	  = this.getSize();
		Dimension p	  = parent.getSize();
		Point	  pp   = parent.getLocation();
		int x = pp.x + (p.width-s.width)/2;
		int y = pp.y + (p.height-s.height)/2;
		setLocation(x,y);
	}






	/**
	 * Builds a BorderLayout panel with a right-aligned, gapless button row in SOUTH. Only the OK
	 * button is placed in that row.
	 */
	private void jbInit() throws Exception {
		panel1.setLayout(borderLayout1);
		ok_button.setOpaque(false);
		ok_button.setSelected(true);
		ok_button.setText("OK");
		ok_button.addActionListener(this);
		cancel_button.setOpaque(false);
		cancel_button.setText("Cancel");
		cancel_button.addActionListener(this);
		jPanel1.setLayout(flowLayout1);
		flowLayout1.setAlignment(FlowLayout.RIGHT);
		flowLayout1.setHgap(0);
		flowLayout1.setVgap(0);
		jPanel1.setOpaque(false);
		insetsPanel1.setOpaque(false);
		insetsPanel1.setLayout(gridLayout2);
		this.getContentPane().add(panel1, null);
		panel1.add(jPanel1, BorderLayout.SOUTH);
		jPanel1.add(insetsPanel1, null);
		insetsPanel1.add(ok_button, null);
	}
	protected void processWindowEvent(WindowEvent e) {
		// Closing the window counts as OK; super then applies the default close operation.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			OK();
		}
		super.processWindowEvent(e);
	}

	void OK()
	{
		ok_pressed = true;
		this.dispose();
	}

	public void actionPerformed(ActionEvent e)
	{
		OK();
	}

	public void setVisible(boolean b)
	{
		super.setVisible(b);
		// For a modal dialog, super.setVisible(true) returns only after the dialog is closed, so
		// this repaint follows the close.
		main_panel.repaint();
	}
	
}
