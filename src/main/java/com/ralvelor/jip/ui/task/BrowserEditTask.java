package com.ralvelor.jip.ui.task;

import browser.App;

import com.ralvelor.jip.service.Node;
import com.ralvelor.jip.ui.Desktop;

import java.awt.Cursor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Edit the selected node. This is a separate task since it may take a while to
 * retrieve the node info.
 */
public class BrowserEditTask implements JipTask {
	static Logger log = LoggerFactory.getLogger(BrowserEditTask.class);
	private Desktop desktop;
	private Node info;

	public BrowserEditTask(Desktop desktop, Node info) {
		this.desktop = desktop;
		this.info = info;
	}

	@Override
	public void run() {
		// A null node does nothing and leaves the cursor untouched.
		if (info != null) {
			log.debug("Getting node information");
			App.mainFrame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			// The finally block restores the default cursor even if showEditor throws, so a failed
			// lookup never leaves the wait cursor set.
			try {
				desktop.showEditor(info);
			} finally {
				App.mainFrame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
			log.debug("Finished getting node information");
		}
	}

}
