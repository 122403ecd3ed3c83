/*
 * Radio-button control over the root Logback level. revert selects the button matching the stored
 * "loggingLevel" preference, and commit stores the selected level and applies it at once.
 */
package com.ralvelor.jip.ui.log4j;

import browser.App;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.ralvelor.jip.ui.QPanel;

import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Control for setting the log level at runtime via the GUI
 */
public class LogLevelPanel extends QPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Entries of rbs and levels are paired by index: button i stands for level i, so both arrays
	 * must change together.
	 */
	JRadioButton[] rbs = { new JRadioButton("Trace"),
			new JRadioButton("Debug"), new JRadioButton("Info"),
			new JRadioButton("Warning"), new JRadioButton("Error") };

	Level[] levels = { Level.TRACE, Level.DEBUG,
			Level.INFO, Level.WARN, Level.ERROR };

	public LogLevelPanel() {
		setLayout(new GridLayout(rbs.length, 1));
		ButtonGroup bg = new ButtonGroup();
		for (JRadioButton rb : rbs) {
			add(rb);
			bg.add(rb);
		}
		revert();
	}

	/**
	 * If no button is selected, nothing is stored or changed.
	 */
	public void commit() {
		for (int i = 0; i < rbs.length; i++) {
			if (rbs[i].isSelected()) {
				App.prefs.put("loggingLevel", levels[i]);
				((LoggerContext) LoggerFactory.getILoggerFactory())
						.getLogger(Logger.ROOT_LOGGER_NAME).setLevel(levels[i]);
				return;
			}
		}
	}

	public void revert() {
		// Defaults to INFO when no preference is stored; a stored level not in the array leaves
		// the selection unchanged.
		Level l = (Level) App.prefs.get("loggingLevel", Level.INFO);
		for (int i = 0; i < levels.length; i++) {
			if (l.equals(levels[i])) {
				rbs[i].setSelected(true);
				return;
			}
		}
	}
}
