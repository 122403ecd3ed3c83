/*
 * Drives the whole Swing program through its windows, preferences and files, reaching a
 * BorderRouter by IPv4. startProgram launches App.main, accepts the licence and points the program
 * at the router once. The jobNN tests then run in name order and share App's static state (prefs,
 * mainFrame, jipApi, jipService) and the router's nodes and traps, so each depends on what the
 * earlier ones left. Helpers find components by class, border title or button text by walking the
 * component tree, and run UI changes on the event thread. Waits poll, because discovery, reads and
 * traps finish on background threads.
 */
package com.ralvelor.jip.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import browser.App;
import browser.Prefs;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.ralvelor.jip.JIP;
import com.ralvelor.jip.Wait;
import com.ralvelor.jip.service.cache.Cache;
import com.ralvelor.jip.service.persist.XmlPersistence;
import com.ralvelor.jip.ui.browser.DeviceNode;
import com.ralvelor.jip.ui.browser.StartDiscoveryPanel;
import com.ralvelor.jip.ui.editors.JipBlobEditor;
import com.ralvelor.jip.ui.editors.VariableEditor;
import com.ralvelor.jip.ui.help.HelpPanel;
import com.ralvelor.jip.ui.log4j.LogLevelPanel;
import com.ralvelor.jip.ui.network.Cloud;
import com.ralvelor.jip.ui.nodeview.VariablePanel;
import com.ralvelor.jip.variables.JipBlob;
import com.ralvelor.jip.variables.JipInteger;
import com.ralvelor.jip.variables.JipString;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.tree.TreePath;

import jipstub.BorderRouter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.slf4j.LoggerFactory;

/**
 * The program's jobs, in the order a user meets them, against the stand-in through its IPv4 border router.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgramTest {
	static final InetSocketAddress COORDINATOR = new InetSocketAddress("::1", JIP.DEFAULT_PORT);
	static final String PREFS = App.getAppName() + ".prefs";
	/**
	 * These strings match getHostAddress, which prints the addresses in full rather than as
	 * ::1..::3.
	 */
	static final Set<String> NODES = new HashSet<>(Arrays.asList("0:0:0:0:0:0:0:1", "0:0:0:0:0:0:0:2", "0:0:0:0:0:0:0:3"));
	static BorderRouter stub;

	/** Starts the program as a user does: the licence is accepted with OK, then Configure > Network.. points it at the stand-in. */
	@BeforeClass
	public static void startProgram() throws Exception {
		stub = new BorderRouter(0);
		// The preferences and cache.xml are deleted first, so the licence dialog appears and no
		// definitions are loaded from an earlier run.
		new File(PREFS).delete();
		new File("cache.xml").delete();
		// App.main runs on its own thread, so this thread can find the licence dialog and press OK
		// while main waits.
		new Thread(() -> App.main(new String[0])).start();
		ModalDialog eula = Wait.value("licence dialog", () -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof ModalDialog && w.isShowing()) {
					return (ModalDialog) w;
				}
			}
			return null;
		});
		// The click runs on the event thread and is finished when edt returns.
		edt(eula.ok_button::doClick);
		Wait.until("main window", () -> App.mainFrame != null && App.mainFrame.isShowing());
		configure(false);
	}

	@AfterClass
	public static void stopStub() {
		stub.stop();
	}

	static void edt(Runnable r) throws Exception {
		// invokeAndWait blocks until r has run. An assertion that fails inside r reaches the
		// caller wrapped in an InvocationTargetException.
		SwingUtilities.invokeAndWait(r);
	}

	static void configure(boolean tcp) throws Exception {
		edt(() -> {
			ConfigNetworkPanel panel = new ConfigNetworkPanel();
			panel.ipv4Box.setSelected(true);
			panel.tcpBox.setSelected(tcp);
			panel.addressField.setText("127.0.0.1");
			panel.portField.setText(String.valueOf(stub.getPort()));
			// commit applies the settings at once, replacing the API's packet handler.
			panel.commit();
		});
		// The wait is needed because the new handler opens its socket on its own thread.
		Wait.value("reply through the border router", () -> App.jipApi.getByIndex(COORDINATOR, 0, 0));
	}

	/** Starts again from the saved settings, as App.main does after the splash. */
	static void restart() throws Exception {
		edt(() -> {
			new App(new Point(500, 400));
			App.mainFrame.setVisible(true);
		});
	}

	static Cloud discover(boolean monitor) throws Exception {
		// onDiscoverNetwork reads these preferences, so they are set just before it is called.
		App.prefs.put("discoveryAddress", "::3");
		App.prefs.put("discoveryPort", "1873");
		App.prefs.put("discoveryMonitor", String.valueOf(monitor));
		edt(App.mainFrame::onDiscoverNetwork);
		// asked again while an earlier discovery was still running, until one with this setting has found every node
		Wait.until("discovery", () -> {
			// get(0) assumes the first cloud in the tree is the one being discovered.
			Cloud cloud = App.mainFrame.tree.getModel().getClouds().get(0);
			if (cloud.monitored == monitor && addresses(cloud).equals(NODES)) {
				return true;
			}
			edt(App.mainFrame::onDiscoverNetwork);
			return false;
		});
		return App.mainFrame.tree.getModel().getClouds().get(0);
	}

	static Set<String> addresses(Cloud cloud) {
		Set<String> found = new HashSet<>();
		for (int i = 0; i < cloud.getChildCount(); i++) {
			// Each child is a DeviceNode, and its address is printed in the same full form as
			// NODES.
			found.add(((DeviceNode) cloud.getChildAt(i)).getInfo().getAddress().getAddress().getHostAddress());
		}
		return found;
	}

	/** Selects the node in the tree, presses Edit and opens the tab "Values" of its editor. */
	static InternalFrame edit(Cloud cloud, String address) throws Exception {
		DeviceNode device = null;
		for (int i = 0; i < cloud.getChildCount(); i++) {
			DeviceNode d = (DeviceNode) cloud.getChildAt(i);
			// Comparing InetAddress values lets "::2" match the full form the device holds.
			if (d.getInfo().getAddress().getAddress().equals(InetAddress.getByName(address))) {
				device = d;
			}
		}
		TreePath path = new TreePath(device.getPath());
		edt(() -> App.mainFrame.tree.setSelectionPath(path));
		// onBrowserEdit is called off the event thread, and the frame appears later. It is then
		// found by the title made from the device info.
		App.mainFrame.onBrowserEdit();
		String title = device.getInfo().toString();
		InternalFrame frame = Wait.value(title, () -> frame(title));
		JTabbedPane tabs = all(frame, JTabbedPane.class).get(0);
		// Index 3 is the fourth tab, which job06 shows is "Values".
		edt(() -> tabs.setSelectedIndex(3));
		return frame;
	}

	static InternalFrame frame(String title) {
		for (JInternalFrame f : App.mainFrame.desktop.getAllFrames()) {
			if (f.getTitle().equals(title)) {
				return (InternalFrame) f;
			}
		}
		return null;
	}

	/**
	 * The search is depth first with a parent before its children, so the list follows the
	 * on-screen order that job06 compares editor by editor.
	 */
	static <T extends Component> List<T> all(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(all((Container) c, type));
			}
		}
		return found;
	}

	/**
	 * The cast assumes every VariablePanel has a TitledBorder, and it returns null when no title
	 * matches.
	 */
	static VariablePanel panel(Container frame, String variable) {
		for (VariablePanel p : all(frame, VariablePanel.class)) {
			if (((TitledBorder) p.getBorder()).getTitle().equals(variable)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * This returns the first button with that text, so a panel with two equal labels would give
	 * the first.
	 */
	static AbstractButton button(Container panel, String text) {
		for (AbstractButton b : all(panel, AbstractButton.class)) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		return null;
	}

	/**
	 * This reads straight through the API, bypassing the UI, to see what actually reached the
	 * node.
	 */
	static Object value(int module, int var) throws Exception {
		return App.jipApi.getByIndex(COORDINATOR, module, var).getValue();
	}

	static Logger root() {
		return (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
	}

	/** Job 1: the accepted licence is remembered, the main window is up, and a new start uses the saved settings. */
	@Test
	public void job01Start() throws Exception {
		assertEquals(true, App.prefs.get("eulaRead"));
		assertEquals("JenNet-IP Browser", App.mainFrame.getTitle());
		// No level has been chosen yet, so the root logger is at INFO.
		assertEquals(Level.INFO, root().getLevel());
		assertTrue(App.mainFrame.tree.getParent() instanceof JViewport);
		// Turning off discovery on startup keeps this restart to the reply check.
		App.prefs.put("discoveryLoadOnStartup", "false");
		restart();
		Wait.value("reply on the saved router port", () -> App.jipApi.getByIndex(COORDINATOR, 0, 0));
	}

	/** Job 2: Configure > Network.. switches to TCP at once, and the settings are kept. */
	@Test
	public void job02ConfigureNetwork() throws Exception {
		configure(true);
		// The settings are saved and read into a new Prefs, so the file is checked, not the
		// memory.
		App.prefs.save();
		Prefs saved = new Prefs();
		saved.load(PREFS);
		assertEquals(true, saved.get("ipv4"));
		assertEquals(true, saved.get("tcp"));
		assertEquals("127.0.0.1", saved.get("ipv4address"));
		assertEquals(stub.getPort(), saved.get("defaultPort"));
		// The program goes back to UDP for the later jobs.
		configure(false);

		// what OK would apply and keep, yet cannot be used, is refused
		String[][] refused = { { "70000", "500", "5" }, { "1873", "0", "5" }, { "1873", "500", "x" } };
		for (String[] fields : refused) {
			ConfigNetworkPanel panel = new ConfigNetworkPanel();
			panel.portField.setText(fields[0]);
			panel.routerTimeoutField.setText(fields[1]);
			panel.retriesField.setText(fields[2]);
			assertThrows(Exception.class, panel::validateFields);
		}
	}

	/** Job 3: an empty address is refused; Discover from ::3 shows a cloud holding every node. */
	@Test
	public void job03Discover() throws Exception {
		StartDiscoveryPanel dialog = new StartDiscoveryPanel();
		// The first text field of the dialog is the address, and it is cleared.
		all(dialog, JTextField.class).get(0).setText("");
		assertThrows(Exception.class, dialog::validateFields);
		assertEquals("Network", discover(false).toString());
	}

	/** Job 4: with Load on startup ticked, the next start discovers the network by itself. */
	@Test
	public void job04LoadOnStartup() throws Exception {
		App.prefs.put("discoveryLoadOnStartup", "true");
		restart();
		// The flag is reset right after the restart, so later restarts do not discover by
		// themselves.
		App.prefs.put("discoveryLoadOnStartup", "false");
		Wait.until("network at start", () -> addresses(App.mainFrame.tree.getModel().getClouds().get(0)).equals(NODES));
	}

	/** Job 5: when monitored, a node that leaves leaves the tree, and comes back when it joins. */
	@Test
	public void job05Monitor() throws Exception {
		Cloud cloud = discover(true);
		// The monitor's trap must be set on ::1 before ::3 leaves, or the change would not be
		// seen.
		Wait.until("tree version trapped", () -> stub.trapCount("::1", 0, 2) > 0);
		// The BorderRouter's command text changes which nodes are in the network.
		stub.command("leave ::3");
		Wait.until("::3 out of the tree", () -> !addresses(cloud).contains("0:0:0:0:0:0:0:3"));
		stub.command("join ::3");
		Wait.until("::3 back in the tree", () -> addresses(cloud).equals(NODES));
	}

	/** Job 6: Edit opens a frame with a tab per module and the right editor per variable; access rules apply. */
	@Test
	public void job06Edit() throws Exception {
		Cloud cloud = discover(false);
		int frames = App.mainFrame.desktop.getAllFrames().length;
		// Edit with nothing selected must open no frame, which the count frames + 1 below
		// confirms.
		edt(App.mainFrame.tree::clearSelection);
		App.mainFrame.onBrowserEdit();
		InternalFrame frame = edit(cloud, "::2");
		assertEquals("Node 0x08010001 0:0:0:0:0:0:0:2", frame.getTitle());
		assertEquals(frames + 1, App.mainFrame.desktop.getAllFrames().length);

		String number = "JipNumberEditor";
		String[][] tabs = {
				{ "JenNet", number, number, number, number, "JipNetworkTableEditor", number, "JipNeighbourTableEditor" },
				{ "Groups", "JipGroupTableEditor", "JipGroupEditor", "JipGroupEditor" },
				{ "Images", "JipImageTableEditor" },
				{ "Values", number, number, number, number, number, number, number, number, "JipFloatEditor",
						"JipDoubleEditor", "JipStringEditor", "JipBlobEditor", "JipStringEditor", number } };
		JTabbedPane pane = all(frame, JTabbedPane.class).get(0);
		assertEquals("ID: 0xFFFFFF01", pane.getToolTipTextAt(0));
		for (int i = 0; i < tabs.length; i++) {
			int tab = i;
			edt(() -> pane.setSelectedIndex(tab));
			assertEquals(tabs[i][0], pane.getTitleAt(i));
			List<String> editors = new ArrayList<>();
			// The editors of each tab are collected in component order, so both their kind and
			// their order are checked.
			for (VariableEditor e : all((Container) pane.getComponentAt(i), VariableEditor.class)) {
				editors.add(e.getClass().getSimpleName());
			}
			assertEquals(Arrays.asList(tabs[i]).subList(1, tabs[i].length), editors);
		}

		Container jennet = (Container) pane.getComponentAt(0);
		// The Manual button of DeviceType is disabled, while the one of Channel is enabled.
		assertFalse(button(panel(jennet, "DeviceType"), "Manual").isEnabled());
		JTextField parent = all(panel(jennet, "ParentAddr"), JTextField.class).get(0);
		// 1 ^ (1 << 57) is 2^57 + 1 = 144115188075855873, the text the parent field must show.
		Wait.until("parent read", () -> parent.getText().equals(String.valueOf(1L ^ (1L << 57))));
		// isEnabled is read on the event thread, where the field is updated.
		edt(() -> assertFalse(parent.isEnabled()));
		assertTrue(button(panel(jennet, "Channel"), "Manual").isEnabled());

		// a right-click on an editor's field shows the panel's popup menu
		VariablePanel int8 = panel((Container) pane.getComponentAt(3), "Int8");
		JPopupMenu popup = all(int8, JTextField.class).get(0).getComponentPopupMenu();
		// The text field returns the panel's own menu, since JComponent hands back an ancestor's
		// popup when inheritsPopupMenu is set, as VariableEditor does.
		assertSame(int8.getComponentPopupMenu(), popup);
		assertEquals("Radix", ((JMenuItem) popup.getComponent(0)).getText());
	}

	/** Job 7: Update, Poll and Trap put the node's value in the editor; leaving Trap removes the trap. */
	@Test
	public void job07Read() throws Exception {
		VariablePanel panel = panel(edit(discover(false), "::1"), "String");
		JTextField field = all(panel, JTextField.class).get(0);
		// Update is disabled until the first read ends, so the test waits before clicking.
		Wait.until("first read done", () -> button(panel, "Update").isEnabled());
		App.jipApi.setByIndex(COORDINATOR, 3, 10, new JipString("updated"));
		edt(button(panel, "Update")::doClick);
		Wait.until("Update", () -> field.getText().equals("updated"));
		// Poll is clicked before the set, so "polled" can only come from a later poll.
		edt(button(panel, "Poll")::doClick);
		App.jipApi.setByIndex(COORDINATOR, 3, 10, new JipString("polled"));
		Wait.until("Poll", () -> field.getText().equals("polled"));
		edt(button(panel, "Trap")::doClick);
		// The trap must be in place before the set, or the change would bring no notification.
		Wait.until("trap set", () -> stub.trapCount("::1", 3, 10) == 1);
		App.jipApi.setByIndex(COORDINATOR, 3, 10, new JipString("trapped"));
		Wait.until("Trap", () -> field.getText().equals("trapped"));
		// Manual leaves Trap mode, and the node's trap count drops back to 0.
		edt(button(panel, "Manual")::doClick);
		Wait.until("trap removed", () -> stub.trapCount("::1", 3, 10) == 0);

		// closing the editor ends its traps
		edt(button(panel, "Trap")::doClick);
		Wait.until("trap set", () -> stub.trapCount("::1", 3, 10) == 1);
		// The title shows ::1's device class; closing the frame must remove the trap without a
		// click on Manual.
		edt(frame("Node 0x80100001 0:0:0:0:0:0:0:1")::doDefaultCloseAction);
		Wait.until("trap removed at close", () -> stub.trapCount("::1", 3, 10) == 0);
	}

	/** Job 8: a value typed with Enter and an edited blob cell reach the node; a refused write changes nothing. */
	@Test
	public void job08Write() throws Exception {
		InternalFrame frame = edit(discover(false), "::1");
		JTextField int8 = all(panel(frame, "Int8"), JTextField.class).get(0);
		// The test waits for the first read, so it cannot overwrite the typed value.
		Wait.until("Int8 read", () -> !int8.getText().isEmpty());
		edt(() -> {
			int8.setText("42");
			// postActionEvent acts as Enter. The value is read back at once, with no wait.
			int8.postActionEvent();
		});
		assertEquals(42, ((JipInteger) value(3, 0)).intValue());

		JipBlobEditor blob = all(panel(frame, "Blob"), JipBlobEditor.class).get(0);
		// The test waits until the blob read has filled three bytes before editing a cell.
		Wait.until("blob read", () -> ((JipBlob) blob.getValue()).getValue().length == 3);
		JTable cells = all(blob, JTable.class).get(0);
		// Editing cell (0, 2) must leave the node's blob as {1, 0x7f, 3}.
		edt(() -> cells.setValueAt((byte) 0x7f, 0, 2));
		assertArrayEquals(new byte[] { 1, 0x7f, 3 }, ((JipBlob) value(3, 11)).getValue());

		JTextField name = all(panel(frame, "Name"), JTextField.class).get(0);
		edt(() -> {
			name.setText("renamed");
			name.postActionEvent();
		});
		// The write to Name is refused, so the node keeps "Node 1".
		assertEquals(new JipString("Node 1"), value(3, 12));
	}

	/** Job 9: Save Network writes the nodes; Load Network shows them again in a new cloud. */
	@Test
	public void job09SaveLoadNetwork() throws Exception {
		Cloud cloud = discover(false);
		File file = new File("network.xml");
		// The file must hold ::3 in full form.
		App.mainFrame.save(file.getPath());
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains("0:0:0:0:0:0:0:3"));
		// The old cloud is removed first, so the cloud after the load must be a new one.
		edt(() -> App.mainFrame.tree.getModel().removeNodeFromParent(cloud));
		edt(() -> App.mainFrame.open(file.getPath()));
		Cloud loaded = App.mainFrame.tree.getModel().getClouds().get(0);
		assertNotSame(cloud, loaded);
		assertEquals(NODES, addresses(loaded));

		// the file dialogs show folders; a file without the coordinator loads no network
		assertTrue(App.mainFrame.new XmlFileFilter().accept(new File(".").getAbsoluteFile()));
		// Only that open returns for a file with an empty Network is exercised.
		Files.write(file.toPath(), "<JIP_Cache xmlns='http://www.ralvelor.com/jennet_ip/'><Network/></JIP_Cache>".getBytes());
		edt(() -> App.mainFrame.open(file.getPath()));
	}

	/** Job 10: definitions written as at Exit are read at start; Clear cache makes the next Edit query them again. */
	@Test
	public void job10DefinitionsCache() throws Exception {
		edit(discover(false), "::3");
		// The test waits until all 14 variables of module id 0x00000001 are cached before saving.
		Wait.until("definitions", () -> App.jipService.getCache().listVars(0x00000001).size() == 14);
		new XmlPersistence("cache.xml").saveDefinitions(App.jipService.getCache());
		restart();
		Cache cache = App.jipService.getCache();
		assertEquals(4, cache.listModules(0x88010002).size());
		assertEquals(14, cache.listVars(0x00000001).size());

		// The action command "clearCache" is sent to the frame the way the menu sends it.
		App.mainFrame.actionPerformed(new ActionEvent(this, 0, "clearCache"));
		// The same Cache object is emptied, not replaced, which is why the wait below can keep
		// watching it.
		assertTrue(cache.listDevices().isEmpty());
		edit(discover(false), "::3");
		Wait.until("definitions queried again", () -> cache.listModules(0x88010002).size() == 4);
	}

	/** Job 11: the logging level applies at once and is kept. */
	@Test
	public void job11LoggingLevel() throws Exception {
		LogLevelPanel panel = new LogLevelPanel();
		// Selecting the button changes nothing until commit.
		button(panel, "Warning").setSelected(true);
		panel.commit();
		assertEquals(Level.WARN, root().getLevel());
		App.prefs.save();
		Prefs saved = new Prefs();
		saved.load(PREFS);
		assertEquals(Level.WARN, saved.get("loggingLevel"));
		// A new panel must start on the saved level.
		assertTrue(button(new LogLevelPanel(), "Warning").isSelected());
		// INFO is set again so the later jobs log as before.
		button(panel, "Info").setSelected(true);
		panel.commit();
	}

	/** Job 12: Tile horizontally / vertically and Cascade arrange the editor frames. */
	@Test
	public void job12Tile() throws Exception {
		Desktop desktop = App.mainFrame.desktop;
		edt(() -> {
			// removeAll drops the earlier editor frames, so the arrangement sees exactly two.
			desktop.removeAll();
			for (int i = 0; i < 2; i++) {
				InternalFrame f = new InternalFrame(new DesktopComponent());
				f.setSize(100, 100);
				desktop.add(f);
				f.setVisible(true);
			}
		});
		// For an 800 × 600 desktop, w = 400 and h = 300: tiled horizontally the frames sit at x 0
		// and 400, and tiled vertically at y 0 and 300.
		int w = desktop.getWidth() / 2, h = desktop.getHeight() / 2;
		edt(desktop::onWindowTileH);
		Set<Point> places = new HashSet<>();
		for (JInternalFrame f : desktop.getAllFrames()) {
			assertEquals(w, f.getWidth());
			places.add(f.getLocation());
		}
		assertEquals(new HashSet<>(Arrays.asList(new Point(0, 0), new Point(w, 0))), places);
		edt(desktop::onWindowTileV);
		places.clear();
		for (JInternalFrame f : desktop.getAllFrames()) {
			assertEquals(h, f.getHeight());
			places.add(f.getLocation());
		}
		assertEquals(new HashSet<>(Arrays.asList(new Point(0, 0), new Point(0, h))), places);
		edt(desktop::onWindowCascade);
		places.clear();
		for (JInternalFrame f : desktop.getAllFrames()) {
			places.add(f.getLocation());
		}
		// Cascade places the frames at (10, 10) and (30, 30), 20 pixels apart.
		assertEquals(new HashSet<>(Arrays.asList(new Point(10, 10), new Point(30, 30))), places);
	}

	/** Job 13: the user manual (its links), the licence agreement and About show their content. */
	@Test
	public void job13Help() throws Exception {
		HelpPanel help = new HelpPanel();
		JEditorPane contents = all(help, JEditorPane.class).get(0), page = all(help, JEditorPane.class).get(1);
		// The pages load in the background, so the test waits for both to fill.
		Wait.until("manual", () -> contents.getText().contains("getting_started.htm#discover") && page.getText().contains("Discover"));
		URL link = contents.getPage();
		// The link is the contents page's own URL, and the right-hand pane must then show it.
		help.navSelection(new HyperlinkEvent(contents, HyperlinkEvent.EventType.ACTIVATED, link));
		Wait.until("link shown on the right", () -> link.equals(page.getPage()) && page.getText().contains("Contents"));

		EulaPanel eula = new EulaPanel();
		assertTrue(eula.ed.getDocument().getText(0, eula.ed.getDocument().getLength()).contains("JenNet-IP Browser"));
		assertEquals(400, new AboutPanel().img.getIconWidth());

		// the dialogs made with their page hold it
		QPanel content = new QPanel();
		// Each dialog built with content must hold it in its component tree.
		assertTrue(SwingUtilities.isDescendingFrom(content, new MessageDialog(App.mainFrame, "Info", content, 200, 100)));
		assertTrue(SwingUtilities.isDescendingFrom(content, new ModalDialog(App.mainFrame, "Input", content, 200, 100)));
	}

	/** Job 14: Exit saves the settings and cache.xml, removes the traps at the node, then exits. */
	@Test
	public void job14Exit() throws Exception {
		// The count before this job is kept, since earlier monitored discoveries may have left
		// traps.
		int traps = stub.trapCount("::1", 0, 2);
		discover(true);
		// The wait is for exactly one new trap, the one from this monitor.
		Wait.until("tree version trapped", () -> stub.trapCount("::1", 0, 2) == traps + 1);
		// The files are deleted first, so finding them afterwards proves Exit wrote them.
		new File(PREFS).delete();
		new File("cache.xml").delete();
		// This manager allows every permission but exit, turning System.exit(0) into a
		// SecurityException with the text "exit 0" so the test goes on.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			assertEquals("exit 0", assertThrows(SecurityException.class, App.mainFrame::onFileExit).getMessage());
		} finally {
			// The finally removes the manager, so the test runner can exit normally.
			System.setSecurityManager(null);
		}
		assertTrue(new File(PREFS).exists());
		assertTrue(new File("cache.xml").exists());
		// Back to the earlier count means Exit removed the monitor's trap at ::1.
		assertEquals(traps, stub.trapCount("::1", 0, 2));
	}
}
