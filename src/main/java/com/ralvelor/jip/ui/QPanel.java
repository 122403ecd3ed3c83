package com.ralvelor.jip.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.LayoutManager;

import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * A QPanel is a JPanel with an initial layout, and with the added ability to perform a field validation before 
 * invoked by a ModalDialog.<br><br>
 * 
 * This panel's only capability is to be usable with the ModalDialog class. The validateFields() method should be overriden to 
 * fill your needs. An exception should be thrown in case of fields are missing certain preconditions.<br><br>
 */
public class QPanel extends JPanel
   {
	
	/**
	 * Serializable version ID
	 */
	private static final long serialVersionUID = 1L;

	/**
    - This constructor keeps the default JPanel layout and adds no border.
    */
    public QPanel()
      {
      }
      
    /**
    - This constructor will use a standard BorderLayout. A titled border 
      is added, with the title provided as a parameter.
    */
    public QPanel(String title)
      {
      // BorderLayout: components added without a constraint go to CENTER.
      this(title, new BorderLayout());
      }
    
    /**
      This constructor will use the layout manager provided as a parameter.
      A titled border is added, with the title provided as a parameter.
    */
    public QPanel(String title, LayoutManager layout)
      {
      super();
      // The title is drawn in the border around the panel.
      setBorder(new TitledBorder(title));
      setLayout(layout);
      }
      
    /**
      This constructor will use a border with the specified title and
      a grid layout
      */
    public QPanel(String title, Component c)
      {
      super();
      setBorder(new TitledBorder(title));
      // A default GridLayout with one component gives c the whole panel.
      setLayout(new GridLayout());
      add(c);
      }

    
    /**
      This validator should throw exceptions, with descriptive text messages,
      to the ModalDialog.
    */
    public void validateFields() throws Exception
      {
      }


    } // End QPanel
