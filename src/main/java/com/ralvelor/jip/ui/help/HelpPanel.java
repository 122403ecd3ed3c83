/*
 * Shows a two-pane HTML help viewer, built once by the constructor: a read-only navigation pane on
 * the left and a read-only content pane on the right. Both panes start from classpath resources
 * under /manual. Activated links in either pane load their target into the right pane, so the left
 * list stays fixed while the content changes. A failed load is logged and reported in a dialog.
 * The panel's own hyperlinkUpdate loads its target into the left pane instead.
 */
package com.ralvelor.jip.ui.help;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpPanel extends JPanel implements HyperlinkListener {
	private static final long serialVersionUID = 1L;
	
	static Logger log = LoggerFactory.getLogger(HelpPanel.class);
	
	JEditorPane nav = new JEditorPane();
	JEditorPane body = new JEditorPane();
	JSplitPane split = new JSplitPane();
	
	public HelpPanel() {
		init();
	}
	
	public void init() {
		setPreferredSize(new Dimension(640,480));
		nav.setContentType("text/html");
		nav.setEditable(false);
		body.setContentType("text/html");
		body.setEditable(false);
		// getResource returns null when the resource is not on the classpath; that case only logs
		// a warning and leaves the pane blank.
		URL first = getClass().getResource("/manual/jip_browser_help_content_static.html");
		if(first!=null) {
			try {
				nav.setPage(first);
			} catch (IOException e) {
				log.error("Error loading manual", e);
			}
		}
		else
			log.warn("No help file found");
		first = getClass().getResource("/manual/getting_started.htm");
		if(first!=null) {
			try {
				body.setPage(first);
			} catch (IOException e) {
				log.error("Error loading manual", e);
			}
		}
		else 
			log.warn("No help file found");
		
		// A GridLayout with no arguments has a single cell, so the split pane fills the whole
		// panel.
		setLayout(new GridLayout());
		add(split);
		split.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		JScrollPane scroll = new JScrollPane();
		split.add(scroll, JSplitPane.LEFT);
		scroll.getViewport().add(nav);
		scroll = new JScrollPane();
		split.add(scroll, JSplitPane.RIGHT);
		scroll.getViewport().add(body);
		
		// Links in the navigation pane are routed to navSelection, which loads the page into body,
		// not nav.
		nav.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				navSelection(e);
			}
		});
		body.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				bodySelection(e);
			}
		});
		
		// Puts the divider at 240 pixels, about a third of the preferred 640 width.
		split.setDividerLocation(240);
	}
	
	public void navSelection(HyperlinkEvent e) {
		// Only the ACTIVATED type (a click) loads a page; ENTERED and EXITED events from hovering
		// are ignored.
		if (e.getEventType().toString().equals("ACTIVATED")) {
			try {
				body.setPage(e.getURL());
			} catch (IOException e1) {
				log.warn("Failed to resolve URL", e1);
				JOptionPane.showMessageDialog(this, "Can't find web site. Please check your network settings");
			}
		}
	}
	
	public void bodySelection(HyperlinkEvent e) {
		if (e.getEventType().toString().equals("ACTIVATED")) {
			try {
				body.setPage(e.getURL());
			} catch (IOException e1) {
				log.warn("Failed to resolve URL", e1);
				JOptionPane.showMessageDialog(this, "Can't find web site. Please check your network settings");
			}
		}
	}
	
	@Override
	public void hyperlinkUpdate(HyperlinkEvent e) {
		// Unlike the two listeners registered in init, this loads the target into nav.
		if (e.getEventType().toString().equals("ACTIVATED")) {
			try {
				nav.setPage(e.getURL());
			} catch (IOException e1) {
				log.warn("Failed to resolve URL", e1);
				JOptionPane.showMessageDialog(this, "Can't find web site. Please check your network settings");
			}
		}
	}
}
