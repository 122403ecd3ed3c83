/*
 * Builds the application's main window and routes every user command to a handler. The layout has
 * a toolbar, a status bar, a device tree with Discover/Edit buttons on the left, and, on the
 * right, the Desktop stacked above a logging pane. All menu items and the button grid send
 * action-command strings to actionPerformed, which dispatches them to the on* handlers. The
 * handlers share three pieces of state: jipService, which setJipService must supply before cache,
 * load, save or exit commands run; filePath, the remembered save target; and App.prefs, which
 * onBrowserAdd fills and onDiscoverNetwork and setJipService read. Networks are loaded and saved
 * through XmlPersistence and the tree's Cloud objects.
 */
package com.ralvelor.jip.ui;

import browser.App;

import com.ralvelor.jip.exception.JipException;
import com.ralvelor.jip.service.JenNetIPNetwork;
import com.ralvelor.jip.service.Node;
import com.ralvelor.jip.service.Service;
import com.ralvelor.jip.service.persist.XmlPersistence;
import com.ralvelor.jip.ui.browser.StartDiscoveryPanel;
import com.ralvelor.jip.ui.help.HelpPanel;
import com.ralvelor.jip.ui.log4j.LogLevelPanel;
import com.ralvelor.jip.ui.log4j.SwingAppender;
import com.ralvelor.jip.ui.network.Cloud;
import com.ralvelor.jip.ui.task.BrowserEditTask;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.Inet6Address;
import java.net.InetSocketAddress;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.filechooser.FileFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**

 Client application for 6LoBR / JIP Gateway.
 <p>
 This class implements the basic layout of the app, showing a toolbar,
 status bar and a Desktop area for windows.
 */
public class MainFrame extends JFrame implements WindowListener, ActionListener {
	static Logger log = LoggerFactory.getLogger(MainFrame.class);
	private static final long serialVersionUID = 1L;
	
	/**
	 * Stays null until setJipService is called after construction.
	 */
	private Service jipService;

	JSplitPane splitPaneLr = new JSplitPane();
	JSplitPane splitPaneTb = new JSplitPane();

	JTextPane loggingArea = new JTextPane();

	JMenuBar menuBar = new JMenuBar();
	JToolBar toolBar = new JToolBar();
	/**
	 * Built with a null handler, so the status bar shows only its progress bar, without the
	 * receive indicator or a packet listener.
	 */
	StatusBar statusBar = new StatusBar(null);

	Desktop desktop = new Desktop();
	/**
	 * The tree is constructed with the same Desktop that fills the top-right pane.
	 */
	BrowserTree tree = new BrowserTree(desktop);

	ButtonGrid browserTools = new ButtonGrid();

	/**
	 * The target of Save: null makes Save prompt like Save As. It is set only by onSaveNetworkAs
	 * and cleared by onFileNew; loading a file leaves it unchanged, because open's parameter
	 * shadows this field.
	 */
	String filePath = null;

	public MainFrame() {
		init();
	}

	public void init() {

		setTitle(App.getAppName());
		add(toolBar, BorderLayout.NORTH);
		add(statusBar, BorderLayout.SOUTH);

		// This panel contains the toolbar in the TOP area
		JPanel tbPanel = new JPanel();
		tbPanel.setLayout(new GridLayout());
		toolBar.add(tbPanel);

		// Device tree with browser operations
		QPanel lPanel = new QPanel("Devices");
		JScrollPane iScr = new JScrollPane();
		iScr.getViewport().add(tree);
		lPanel.add(iScr, BorderLayout.CENTER);
		tree.setBorder(BorderFactory.createLoweredBevelBorder());
		lPanel.add(browserTools, BorderLayout.NORTH);

		// Logging window
		JScrollPane aScr = new JScrollPane();
		aScr.getViewport().add(loggingArea);
		// The appender is handed the text pane below as its output area.
		SwingAppender a = new SwingAppender();
		a.setTextArea(loggingArea);
		loggingArea.setFont(new Font("Monospaced", Font.PLAIN, 11));

		// Main browser window
		JPanel rPanel = new JPanel();
		rPanel.setLayout(new GridLayout());

		splitPaneTb.setOrientation(JSplitPane.VERTICAL_SPLIT);

		// Desktop top-right
		JScrollPane rScr = new JScrollPane();
		rScr.getViewport().add(desktop);

		// "top"/"bottom" here, and "left"/"right" below, are the string values of JSplitPane's
		// TOP, BOTTOM, LEFT and RIGHT constraints.
		splitPaneTb.add(rScr, "top");
		splitPaneTb.add(new QPanel("Logging", aScr), "bottom");

		rPanel.add(splitPaneTb);

		splitPaneLr.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		splitPaneLr.add(lPanel, "left");
		splitPaneLr.add(rPanel, "right");
		add(splitPaneLr, BorderLayout.CENTER);

		// Extra space on resize goes 75% to the desktop over the log, and 20% to the device tree
		// against the right side.
		splitPaneTb.setResizeWeight(0.75);
		splitPaneLr.setResizeWeight(0.2);

		// Toolbar for browser operations
		browserTools.addButton("Discover", "browserAdd");
		browserTools.addButton("Edit", "browserEdit");

		// Menubar
		this.setJMenuBar(menuBar);

		JMenu fileMenu = new JMenu("File");
		fileMenu.setMnemonic('F');
		addMenuItem(fileMenu, "Load Network", "loadNetwork");
		addMenuItem(fileMenu, "Save Network", "saveNetwork");
		addMenuItem(fileMenu, "Clear cache", "clearCache");
		
		fileMenu.addSeparator();
		addMenuItem(fileMenu, "Exit", "fileExit");

		menuBar.add(fileMenu);

		JMenu confMenu = new JMenu("Configure");
		confMenu.setMnemonic('C');
		addMenuItem(confMenu, "Network..", "configureNetwork");
		addMenuItem(confMenu, "Logging level..", "configureLogLevel");

		menuBar.add(confMenu);

		JMenu windowMenu = new JMenu("Window");
		windowMenu.setMnemonic('W');
		addMenuItem(windowMenu, "Tile horizontally", "windowTileH");
		addMenuItem(windowMenu, "Tile vertically", "windowTileV");
		addMenuItem(windowMenu, "Cascade", "windowCascade");

		menuBar.add(windowMenu);

		JMenu helpMenu = new JMenu("Help");
		helpMenu.setMnemonic('H');
		addMenuItem(helpMenu, "User manual", "helpManual");
		addMenuItem(helpMenu, "License agreement", "helpEula");
		addMenuItem(helpMenu, "About..", "helpAbout");

		menuBar.add(helpMenu);

		// Closing the window then runs onFileExit, and opening it resets the split dividers.
		addWindowListener(this);

		browserTools.addActionListener(this);

	}

	/*
	 * Utility methods 
	 */

	public boolean doModal(QPanel it, String tit) {
		// Blocks until the dialog closes, because setVisible(true) on a modal dialog does not
		// return before that. It returns true only when OK was pressed and the panel's
		// validateFields did not throw; Cancel or closing the window gives false.
		ModalDialog g = new ModalDialog(this);
		g.setPanel(it);
		g.pack();
		g.setTitle(tit);
		g.CenterDialog(this);
		g.setModal(true);
		g.setVisible(true);
		return g.isOK();
	}

	/**
	 * Same sequence as doModal, with the OK-only MessageDialog and no result.
	 */
	public void doInfo(JPanel it, String tit) {
		MessageDialog g = new MessageDialog(this);
		g.setPanel(it);
		g.pack();
		g.setTitle(tit);
		g.CenterDialog(this);
		g.setModal(true);
		g.setVisible(true);
	}

	public void addMenuItem(JMenu menu, String label, String action) {
		JMenuItem listItem = new JMenuItem(label);
		listItem.setActionCommand(action);
		listItem.addActionListener(this);
		menu.add(listItem);
	}

	/*
	 * Main menus 
	 */

	@Override
	public void actionPerformed(ActionEvent event) {
		// Commands are compared case-insensitively; a command matching no branch is ignored.
		if (event.getActionCommand().equalsIgnoreCase("browserAdd"))
			onBrowserAdd();
		else if (event.getActionCommand().equalsIgnoreCase("browserEdit"))
			onBrowserEdit();
		else if (event.getActionCommand().equalsIgnoreCase("clearCache"))
			jipService.getCache().clear();
		else if (event.getActionCommand().equalsIgnoreCase("loadNetwork"))
			onLoadNetwork();
		else if (event.getActionCommand().equalsIgnoreCase("saveNetwork"))
			onSaveNetwork();
		else if (event.getActionCommand().equalsIgnoreCase("fileExit"))
			onFileExit();
		else if (event.getActionCommand().equalsIgnoreCase("configureNetwork"))
			onConfigureNetwork();
		else if (event.getActionCommand().equalsIgnoreCase("configureLogLevel"))
			onConfigureLogLevel();
		else if (event.getActionCommand().equalsIgnoreCase("windowTileH"))
			this.onWindowTileH();
		else if (event.getActionCommand().equalsIgnoreCase("windowTileV"))
			this.onWindowTileV();
		else if (event.getActionCommand().equalsIgnoreCase("windowCascade"))
			this.onWindowCascade();
		else if (event.getActionCommand().equalsIgnoreCase("helpManual"))
			onHelpManual();
		else if (event.getActionCommand().equalsIgnoreCase("helpEula"))
			onHelpEula();
		else if (event.getActionCommand().equalsIgnoreCase("helpAbout"))
			onHelpAbout();
	}

	
	public void onFileNew() {
		filePath = null;
	}
	
	
	/**
	 * Shows an open dialog filtered to .xml files and merges the chosen network into the tree.
	 */
	public void onLoadNetwork() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new XmlFileFilter());
		int retval = chooser.showOpenDialog(this);
		if (retval == JFileChooser.APPROVE_OPTION) {
			File selectedFile = chooser.getSelectedFile();
			open(selectedFile.getPath());
		}
		// Runs whether or not a file was chosen.
		desktop.onOpen();
	}
	
	
	public void onSaveNetwork() {
		if (filePath == null)
			onSaveNetworkAs();
		else
			save(filePath);
	}

	
	/**
	 * Appends ".xml" when missing, so "net" becomes "net.xml". The test is case-sensitive, so
	 * "net.XML" becomes "net.XML.xml".
	 */
	public void onSaveNetworkAs() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new XmlFileFilter());
		int retval = chooser.showSaveDialog(this);
		if (retval == JFileChooser.APPROVE_OPTION) {
			File selectedFile = chooser.getSelectedFile();
			filePath = selectedFile.getPath();
			if (!filePath.endsWith(".xml"))
				filePath += ".xml";
			System.out.println(filePath);
			save(filePath);
		}
	}
	
	
	/**
	 * Order: hide the window, save preferences, write the definition cache, shut the service down,
	 * then end the JVM.
	 */
	public void onFileExit() {
		this.log.info("Starting shutdown");
		setVisible(false);
		App.prefs.save();

		// A relative name, resolved against the working directory; setJipService reads the same
		// file at startup.
		new XmlPersistence("cache.xml").saveDefinitions(jipService.getCache());
		jipService.shutdown();
		this.log.info("Shutdown complete");
		System.exit(0);
	}

	
	/**
	 * A missing file is only logged, and a null network returns without changes. Otherwise nodes
	 * go into the Cloud already registered for the network's IPv6 prefix, or into a new Cloud
	 * built from the coordinator's address.
	 */
	void open(String filePath) {
		XmlPersistence xmlPersistence = new XmlPersistence(filePath);

		try {
			JenNetIPNetwork network = xmlPersistence.loadNetwork(jipService);
			if (network == null) {
				return; // its coordinator was not found: the log tells why
			}
			// Reusing the cloud for the same prefix lets a second load of the same network add to
			// the existing cloud instead of creating another.
			Cloud cloud = tree.treeModel.getCloud(network.getIPv6Prefix());
			if (cloud == null)
				cloud = new Cloud(tree.getModel(), "Network", 
						network.getCoordinator().getAddress());
			
			for (Node node : network.getAllNodes()) {
				cloud.addNode(node);
			}

		} catch (FileNotFoundException e) {
			log.error("Network file {} not found.", filePath);
		}
	}

	
	/**
	 * Writes every cloud in the tree through one XmlPersistence. Each cloud's gateway is turned
	 * into a network object; a null result is skipped, and a JipException is logged so the
	 * remaining clouds are still saved.
	 */
	void save(String filePath) {
		XmlPersistence xmlPersistence = new XmlPersistence(filePath);
		
		for (Cloud cloud : tree.treeModel.getClouds()) {
			try {
				// Create new network object
				JenNetIPNetwork network = jipService.createNetwork(cloud.getGateway());
				if (network != null) {
					xmlPersistence.saveNetwork(network);
				}
			} catch (JipException e) {
				this.log.error("Failed to save network");
			}
		}
	}

	
	/*
	 * Browser tools 
	 */

	public void onBrowserAdd() {
		// The dialog's values go into App.prefs, so discovery can later run from preferences
		// alone.
		StartDiscoveryPanel i = new StartDiscoveryPanel();
		if (doModal(i, "Look for a 6LoWPAN network")) {
			// Get address from browser property page
			InetSocketAddress serveraddress = i.getAddress();
			
			// Stored as the strings "true"/"false" because the readers compare with
			// equalsIgnoreCase("true").
			App.prefs.put("discoveryLoadOnStartup", i.isLoadOnStartup() ? "true" : "false");
			App.prefs.put("discoveryMonitor", i.isMonitor()  ? "true" : "false");

			// Pass address back to discovery prefs
			log.info("Set address: {}", serveraddress);
			// getHostName may perform a reverse lookup; onDiscoverNetwork resolves this name
			// again.
			App.prefs.put("discoveryAddress", serveraddress.getHostName());
			App.prefs.put("discoveryPort", String.valueOf(serveraddress.getPort()));

			onDiscoverNetwork();
		}
	}

	public void onBrowserEdit() {
		// Passes the current tree selection to a task run by App.taskRunner.
		App.taskRunner.invoke (new BrowserEditTask(desktop, tree.getSelectedDevice()));
	}

	public void onConfigureNetwork() {
		ConfigNetworkPanel i = new ConfigNetworkPanel();
		if (doModal(i, "Configure network properties"))
			i.commit();
	}

	public void onConfigureLogLevel() {
		LogLevelPanel i = new LogLevelPanel();
		if (doModal(i, "Configure logging level"))
			i.commit();
	}

	/**
	 * Rebuilds the gateway address from the saved preferences. A non-numeric port makes parseInt
	 * throw NumberFormatException. Only an address that resolves to IPv6 proceeds. An IPv4 result,
	 * or an unresolved host whose getAddress() is null so instanceof fails, is logged as bad.
	 */
	public void onDiscoverNetwork() {
		String h = App.prefs.get("discoveryAddress").toString();
		int p = Integer.parseInt(App.prefs.get("discoveryPort").toString());
		this.log.info("Creating address '{}' '{}'", h, p);
		
		InetSocketAddress a = new InetSocketAddress(h, p);
		if (a.getAddress() instanceof Inet6Address) {
			// Reuses the cloud already present for this address, so rediscovery does not add a
			// second one.
			Cloud cloud = tree.getModel().getCloud((Inet6Address)a.getAddress());
			if (cloud == null)
				cloud = new Cloud(tree.getModel(), "Network", a);
			
			this.log.info("Discover network: {}", a);
			// Monitor mode keeps watching the network; otherwise a single discovery runs.
			if ("true".equalsIgnoreCase(App.prefs.get("discoveryMonitor").toString()))
				cloud.startMonitor();
			else
				cloud.discover();
		} else {
			this.log.info("Bad address {}", a);
		}
	}

	/*
	 * Window menu 
	 */

	public void onWindowTileH() {
		desktop.onWindowTileH();
	}

	public void onWindowTileV() {
		desktop.onWindowTileV();
	}

	public void onWindowCascade() {
		desktop.onWindowCascade();
	}

	/*
	 * Help menu 
	 */

	public void onHelpManual() {
		doInfo(new HelpPanel(), "User manual");
	}

	public void onHelpEula() {
		doInfo(new EulaPanel(), "License agreement");
	}

	public void onHelpAbout() {
		doInfo(new AboutPanel(), "About browser");
	}

	/*
	 * System callbacks 
	 */

	public void windowClosing(WindowEvent event) {
		onFileExit();
	}

	public void windowActivated(WindowEvent event) {
	}

	public void windowClosed(WindowEvent event) {
	}

	public void windowDeactivated(WindowEvent event) {
	}

	public void windowDeiconified(WindowEvent event) {
	}

	public void windowIconified(WindowEvent event) {
	}

	public void windowOpened(WindowEvent event) {
		// Runs once the frame is shown, so the dividers take their preferred positions from the
		// laid-out components.
		splitPaneTb.resetToPreferredSizes();
		splitPaneLr.resetToPreferredSizes();
	}

	/**
	 * Loads cached definitions from cache.xml, where a missing file only logs a warning. Then it
	 * starts discovery if discoveryLoadOnStartup is "true".
	 */
	public void setJipService(Service jipService) {
		// Connect using the JipService
		this.jipService = jipService;

		// Load cached definitions
		try {
			new XmlPersistence("cache.xml").loadDefinitions(jipService.getCache());
		} catch (FileNotFoundException e) {
			log.warn("No cache file found");
		}
		
		// Start discovery on startup if configured
		try {
			// Any RuntimeException from discovery, such as missing or malformed preferences, is
			// caught and ignored, so startup continues without discovery.
			if (jipService != null) {
				if ("true".equalsIgnoreCase(App.prefs.get("discoveryLoadOnStartup").toString()))
					onDiscoverNetwork();
			}
		} catch (RuntimeException e) {}
	}
	
	// Swing helper class

	class XmlFileFilter extends FileFilter {
		public boolean accept(File file) {
			String filename = file.getName();
			// Directories are accepted so the user can navigate into them. The extension check is
			// case-sensitive, so "a.XML" is hidden.
			if (file.isDirectory() || filename.endsWith(".xml")) // folders are shown, to be opened
				return true;
			return false;
		}

		public String getDescription() {
			return "XML configuration files";
		}
	}

}
