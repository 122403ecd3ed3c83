package com.ralvelor.jip.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class EulaPanel extends JPanel {	
	private static final long serialVersionUID = 1L;
	JEditorPane ed = new JEditorPane();

	public EulaPanel() {
		init();
	}

	public void init()  {
		URL url = EulaPanel.class.getResource("eula.rtf");
		
		setLayout(new BorderLayout());
		ed.setEditable(false);

		try {
			ed.setContentType("text/rtf");
			ed.setPage(url);
			ed.setMargin(new Insets(10,50,10,25));
		} catch (IOException e) {
			e.printStackTrace();
		}
		JScrollPane edScroll = new JScrollPane();
		this.add(edScroll, BorderLayout.CENTER);
		edScroll.getViewport().add(ed);
		
		this.setPreferredSize(new Dimension(600, 500));
	}
}
