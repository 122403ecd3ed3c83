package com.ralvelor.jip.ui;

import browser.App;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class AboutPanel extends QPanel {
	private static final long serialVersionUID = 1L;
	ImageIcon img = null;

	public AboutPanel() {
		init();
	}

	public void init() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		img = new ImageIcon(AboutPanel.class.getResource("banner.jpg"));
		JLabel l = new JLabel();
		l.setIcon(img);
		l.setAlignmentX(0.5f);

		setBackground(Color.WHITE);

		JLabel lab = new AntiAliasedLabel();
		lab.setText(App.getAppName());
		lab.setFont(new Font("SansSerif", Font.BOLD, 40));
		lab.setAlignmentX(0.5f);

		JLabel ver = new JLabel();
		ver.setText("Version 2.1.0");
		ver.setAlignmentX(0.5f);
		ver.setHorizontalTextPosition(SwingConstants.CENTER);

		add(Box.createVerticalStrut(20));
		add(l);
		add(lab);
		add(ver);
		add(Box.createVerticalStrut(20));
		setOpaque(true);
		setBorder(BorderFactory.createLineBorder(Color.BLACK));
	}

	public class AntiAliasedLabel extends JLabel {
		private static final long serialVersionUID = 1L;

		public void paintComponent(Graphics g) {

			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			FontMetrics fm = g2d.getFontMetrics(getFont());

			g2d.setFont(getFont());
			g2d.setColor(getForeground());
			g2d.drawString(getText(), 0, fm.getLeading() + fm.getAscent());
		}
	}
}
