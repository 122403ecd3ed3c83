/*
 * Starts the browser: it shows a splash window, loads saved preferences, sets the root logging
 * level, makes the user accept the license if not yet accepted, applies the system look and feel,
 * then builds the API, service and main frame. The static fields hold the shared preferences, API,
 * service, frame and task runner. Each is set once during startup and read elsewhere through these
 * fields. The preferences must be loaded before the constructor runs, because it reads connection
 * and timeout settings from them.
 */
package browser;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.ralvelor.jip.JIP;
import com.ralvelor.jip.JIPImpl;
import com.ralvelor.jip.PacketHandlerIPv4;
import com.ralvelor.jip.PacketHandlerIPv6;
import com.ralvelor.jip.service.Service;
import com.ralvelor.jip.ui.AboutPanel;
import com.ralvelor.jip.ui.EulaPanel;
import com.ralvelor.jip.ui.MainFrame;
import com.ralvelor.jip.ui.ModalDialog;
import com.ralvelor.jip.ui.task.TaskRunner;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.net.InetSocketAddress;

import javax.swing.JFrame;
import javax.swing.JWindow;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class: shows the splash screen and EULA, sets up the JIP API and service and opens the main frame.
 */
public class App {

	static Logger log = LoggerFactory.getLogger(App.class);
	public static Prefs prefs = new Prefs();
	public static MainFrame mainFrame;

	public static JIP jipApi;
	public static Service jipService;
	public static TaskRunner taskRunner = new TaskRunner();

	/**
	 * Builds the main frame and the protocol API from preferences, then centres the frame on the
	 * given point and maximizes it.
	 */
	public App(Point screenCenter) {
		mainFrame = new MainFrame();

		Object ipv4 = prefs.get("ipv4");
		
		// Only a stored Boolean true selects the IPv4 handler; an absent key or any other value
		// falls back to IPv6.
		if((ipv4 != null) && (ipv4 instanceof Boolean) && (Boolean) ipv4) {
			
			// Missing address or port keys fall back to the defaults shown; a stored value of
			// another type makes the cast throw.
			InetSocketAddress ipv4address = new InetSocketAddress((String) prefs.get("ipv4address", "192.168.11.1"), (Integer) prefs.get("defaultPort", JIP.DEFAULT_PORT));
			
			Boolean tcp = (Boolean) prefs.get("tcp", false);
			jipApi = new JIPImpl(new PacketHandlerIPv4(ipv4address, tcp));
		}
		else {
			jipApi = new JIPImpl(new PacketHandlerIPv6());			
		}

		Object routerTimeout = prefs.get("routerTimeout");
		// Each tuning value is applied only when stored with the exact wrapper type; otherwise the
		// API keeps its own default.
		if((routerTimeout != null) && (routerTimeout instanceof Long)){
			jipApi.setTimeout((Long)routerTimeout);
		}
		
		Object endDeviceTimeout = prefs.get("endDeviceTimeout");
		if((endDeviceTimeout != null) && (endDeviceTimeout instanceof Long)){
			jipApi.setSleepingDeviceTimeout((Long)endDeviceTimeout);
		}
		
		Object numRetries = prefs.get("numRetries");
		if((numRetries != null) && (numRetries instanceof Integer)){
			jipApi.setRetries((Integer)numRetries);
		}
			
		
		jipService = new Service(jipApi);
		mainFrame.setJipService(jipService);
		mainFrame.setSize(new Dimension(1000, 760));
		// With a screen centre of (960, 540) the 1000 by 760 frame is placed at (460, 160). These
		// bounds are what the frame restores to when it leaves the maximized state set next.
		mainFrame.setLocation(screenCenter.x - mainFrame.getWidth() / 2, screenCenter.y - mainFrame.getHeight() / 2);
		mainFrame.setExtendedState(mainFrame.getExtendedState() | JFrame.MAXIMIZED_BOTH);
	}

	public static String getAppName() {
		return "JenNet-IP Browser";
	}

	public static void main(String[] args) {
		Point screenCenter = GraphicsEnvironment.getLocalGraphicsEnvironment().getCenterPoint();
		JWindow mainSplash = new JWindow();
		mainSplash.getContentPane().add(new AboutPanel());
		mainSplash.pack();
		mainSplash.setLocation(screenCenter.x - mainSplash.getWidth() / 2, screenCenter.y - mainSplash.getHeight() / 2);
		mainSplash.setVisible(true);
		long splashStartTime = System.currentTimeMillis();
		prefs.load(App.getAppName() + ".prefs");

		// Logging stays at INFO when no level has been stored.
		Level level = (Level) prefs.get("loggingLevel", Level.INFO);
		LoggerContext lc = ((LoggerContext) LoggerFactory
		        .getILoggerFactory());
		ch.qos.logback.classic.Logger rootLogger = lc.getLogger("ROOT");
		rootLogger.setLevel(level);

		Boolean eulaRead = (Boolean) prefs.get("eulaRead");
		// A missing flag counts as not accepted; the modal dialog blocks here until closed, and
		// declining ends the program.
		if ((eulaRead == null) || !eulaRead) {
			ModalDialog eulaDialog = new ModalDialog(null);
			eulaDialog.setPanel(new EulaPanel());
			eulaDialog.pack();
			eulaDialog.setLocation(screenCenter.x - eulaDialog.getWidth() / 2, screenCenter.y - eulaDialog.getHeight()
			        / 2);
			eulaDialog.setTitle("Please read the license agreement");
			eulaDialog.setModal(true);
			eulaDialog.setVisible(true);
			if (eulaDialog.isOK()) {
				// Acceptance is recorded in the in-memory table so the check passes on later runs
				// once the table is written out.
				prefs.put("eulaRead", new Boolean(true));
			}
			else {
				System.exit(0);
			}
		}

		// Any failure only logs a warning, and the default look and feel stays in effect.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (ClassNotFoundException e) {
			log.warn(e.getMessage());
		}
		catch (InstantiationException e) {
			log.warn(e.getMessage());
		}
		catch (IllegalAccessException e) {
			log.warn(e.getMessage());
		}
		catch (UnsupportedLookAndFeelException e) {
			log.warn(e.getMessage());
		}

		new App(screenCenter);

		try {
			long mainSplashTime = System.currentTimeMillis() - splashStartTime;
			// Keeps the splash up for at least 1.5 seconds: if setup took 400 ms, this sleeps 1100
			// ms. An interrupt just ends the wait early.
			if (mainSplashTime < 1500) {
				Thread.sleep(1500 - mainSplashTime); // Sleep for a minimum of
				// 1.5 seconds
			}
		}
		catch (InterruptedException ex) {

		}

		// The frame is shown before the splash is hidden, so the screen never goes blank in
		// between.
		mainFrame.setVisible(true);
		mainSplash.setVisible(false);
	}
	
	public static Service getService(){
		return jipService;
	}

}
