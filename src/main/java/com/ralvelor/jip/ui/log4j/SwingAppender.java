/*
 * Logback appender that writes each event into a JTextPane, coloured by level. The constructor
 * sets the context and pattern, starts the appender and attaches it to the root logger, so events
 * arrive at once. Events are dropped until setTextArea supplies a pane.
 */
package com.ralvelor.jip.ui.log4j;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logback appender for outputting into a JTextPane.
 */
public class SwingAppender extends AppenderBase<ILoggingEvent> {
	private PatternLayoutEncoder encoder;
	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	private JTextPane jTextArea = null;
	
	SimpleAttributeSet error = new SimpleAttributeSet();
	SimpleAttributeSet warn = new SimpleAttributeSet();
	SimpleAttributeSet debug = new SimpleAttributeSet();
	SimpleAttributeSet trace = new SimpleAttributeSet();

	public SwingAppender() {
		encoder = new PatternLayoutEncoder();
		LoggerContext loggerContext = (LoggerContext)LoggerFactory.getILoggerFactory();
		setContext(loggerContext);
		encoder.setContext(loggerContext);
	    // Replaces newlines in the message with spaces so each event fills one line, shows only
	    // the first letter of the level, and cuts the logger name to 20 characters.
	    encoder.setPattern("%d{HH:mm:ss.SSS} [%-16thread] %.-1level %-20.20logger{0} - %replace(%msg){'\n', ' '}%n");
	    // Must run after the context and pattern are set, since start initialises and starts the
	    // encoder, and before the appender joins the root logger.
	    start();
	    loggerContext.getLogger(Logger.ROOT_LOGGER_NAME).addAppender(this);

		StyleConstants.setForeground(error, Color.RED);
		StyleConstants.setForeground(warn, Color.ORANGE);
		StyleConstants.setForeground(debug, Color.GRAY);
		StyleConstants.setForeground(trace, Color.LIGHT_GRAY);
	}

	/**
	 * ALWAYS_UPDATE makes the caret follow inserted text, so the pane scrolls to the newest line.
	 */
	public void setTextArea(JTextPane textarea) {
		jTextArea = textarea;
		((DefaultCaret) jTextArea.getCaret()).setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
	}
	
	@Override
	public void start() {
		try {
			// The encoder writes into out; append resets out after reading each event, so it holds
			// one event at a time.
			encoder.init(out);
		} catch (IOException e) {
		}
	    encoder.start();
      super.start();
	}
	
	@Override
	public void append(ILoggingEvent event) {
		try {
			if (jTextArea != null) {
				encoder.doEncode(event);
				out.flush();
				String s = out.toString();
				out.reset();
				Document d = jTextArea.getDocument();
				SimpleAttributeSet sstyle = null;
				// INFO and any other level leave the attributes null, so the pane's default style
				// applies.
				if(event.getLevel()==Level.TRACE)
					sstyle = trace;
				else if(event.getLevel()==Level.DEBUG)
					sstyle = debug;
				else if(event.getLevel()==Level.WARN)
					sstyle = warn;
				else if(event.getLevel()==Level.ERROR)
					sstyle = error;
				try {
					d.insertString(d.getLength(), s, sstyle);
				} catch (BadLocationException e) {					
				}
			}
		}
		catch(IOException ioe) {			
		}
	}
}
