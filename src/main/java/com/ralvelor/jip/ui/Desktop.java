package com.ralvelor.jip.ui;

import com.ralvelor.jip.service.Node;
import com.ralvelor.jip.ui.nodeview.NodeEditor;

import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Desktop extends JDesktopPane {
	private static final long serialVersionUID = 1L;
	static Logger log = LoggerFactory.getLogger(Desktop.class);

	public Desktop() {
		init();
	}

	public void init() {
	}

	public void onOpen() {
	}

	public void onRadixChanged() {
	}

	public void showEditor(Node node) {

		NodeEditor ne = null;
		for (JInternalFrame fr : this.getAllFrames()) {
			if (fr instanceof InternalFrame) {
				InternalFrame jid = (InternalFrame) fr;
				DesktopComponent jic = jid.getComponent();
				if (jic instanceof NodeEditor) {
					NodeEditor n = (NodeEditor) jic;
					if (n.getNodeInfo().equals(node)) {
						ne = n;
						jid.toFront();
						jid.requestFocus();
						break;
					}
				}
			}
		}
		if (ne == null) {
			// Didn't find it, create
			if (node != null) {
				ne = new NodeEditor(node);
				// Show as a child container
				final InternalFrame idf = new InternalFrame(ne);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						idf.pack();
						add(idf);
						idf.setVisible(true);
					}
				});
			} else {
				// Failed to create InstanceNode yet no exception was thrown
				JOptionPane.showMessageDialog(this, "Failed to create node instance", "An internal error has occured",
						JOptionPane.ERROR_MESSAGE);
				log.error("Null NodeInstance but no exception thrown");
				ne = null;
			}
		}
	}

	public void onWindowTileH() {
		JInternalFrame[] frames = getAllFrames();
		if (frames.length == 0) {
			return;
		}
		int width = (getWidth() / frames.length);
		int x = 0;
		int y = 0;
		for (JInternalFrame frame : frames) {
			frame.setLocation(x, y);
			frame.setSize(width, getHeight());
			x += width;
			frame.toFront();
			frame.grabFocus();
		}
	}

	public void onWindowTileV() {
		JInternalFrame[] frames = getAllFrames();
		if (frames.length == 0) {
			return;
		}
		int height = (getHeight() / frames.length);

		int x = 0;
		int y = 0;
		for (JInternalFrame frame : frames) {
			frame.setLocation(x, y);
			frame.setSize(getWidth(), height);
			y += height;
			frame.toFront();
			frame.grabFocus();
		}
	}

	public void onWindowCascade() {
		int x = 10;
		int y = 10;
		for (JInternalFrame jif : getAllFrames()) {
			jif.pack();
			jif.setLocation(x, y);
			x += 20;
			y += 20;
			jif.toFront();
			jif.grabFocus();
		}
	}
}
