package com.ralvelor.jip.ui;

import browser.App;

import com.ralvelor.jip.JIP;
import com.ralvelor.jip.PacketHandler;
import com.ralvelor.jip.PacketHandlerIPv4;
import com.ralvelor.jip.PacketHandlerIPv6;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetSocketAddress;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigNetworkPanel extends QPanel implements ActionListener {
	static final private Logger log = LoggerFactory.getLogger(ConfigNetworkPanel.class);
	private static final long serialVersionUID = 1L;

	// Config
	JTextField portField = new JTextField();
	JTextField routerTimeoutField = new JTextField();
	JTextField endDeviceTimeoutField = new JTextField();
	JTextField retriesField = new JTextField();
	JTextField addressField = new JTextField();
	JCheckBox ipv4Box = new JCheckBox("IPv4");
	JCheckBox tcpBox = new JCheckBox("TCP");

	public ConfigNetworkPanel() {
		init();
	}

	public void init() {
		setLayout(new GridLayout(6, 0));
		portField.setColumns(20);
		JPanel pan = new JPanel();
		addressField.setColumns(20);
		pan.add(ipv4Box);
		pan.add(tcpBox);
		add(new QPanel("IPv4", pan));
		add(new QPanel("IPv4 address", addressField));
		add(new QPanel("Listening port", portField));
		add(new QPanel("Router Timeout (ms)", routerTimeoutField));
		add(new QPanel("EndDevice Timeout (ms)", endDeviceTimeoutField));
		add(new QPanel("Max retries", retriesField));

		portField.setText(String.valueOf(JIP.DEFAULT_PORT));
		routerTimeoutField.setText("500");
		endDeviceTimeoutField.setText("1500");
		retriesField.setText("5");

		Object obj;

		// Communication
		obj = App.prefs.get("ipv4");
		if (obj != null && obj instanceof Boolean) {
			Boolean b = (Boolean) obj;
			ipv4Box.setSelected(b);
		}
		obj = App.prefs.get("ipv4address");
		if (obj != null && obj instanceof String) {
			String a = (String) obj;
			addressField.setText(a);
		}

		obj = App.prefs.get("tcp");
		if (obj != null && obj instanceof Boolean) {
			Boolean b = (Boolean) obj;
			tcpBox.setSelected(b);
		}

		obj = App.prefs.get("defaultPort");
		if (obj != null && obj instanceof Integer) {
			Integer port = (Integer) obj;
			portField.setText(String.valueOf(port.intValue()));
		}

		obj = App.prefs.get("routerTimeout");
		if (obj != null && obj instanceof Long) {
			Long timeout = (Long) obj;
			routerTimeoutField.setText(String.valueOf(timeout.longValue()));
		}

		obj = App.prefs.get("endDeviceTimeout");
		if (obj != null && obj instanceof Long) {
			Long timeout = (Long) obj;
			endDeviceTimeoutField.setText(String.valueOf(timeout.longValue()));
		}

		obj = App.prefs.get("numRetries");
		if (obj != null && obj instanceof Integer) {
			Integer retries = (Integer) obj;
			retriesField.setText(String.valueOf(retries.intValue()));
		}

		if (!ipv4Box.isSelected()) {
			tcpBox.setEnabled(false);
			addressField.setEnabled(false);
		}
		ipv4Box.addActionListener(this);

	}

	// Apply widget settings
	public void commit() {
		int port;
		long timeout;
		long sleepingTimeout;
		int retries;


		port = Integer.parseInt(portField.getText());
		timeout = Long.parseLong(routerTimeoutField.getText());
		sleepingTimeout = Long.parseLong(endDeviceTimeoutField.getText());
		retries = Integer.parseInt(retriesField.getText());

		// Persist values
		App.prefs.put("ipv4", ipv4Box.isSelected());
		App.prefs.put("ipv4address", addressField.getText());
		App.prefs.put("tcp", tcpBox.isSelected());
		App.prefs.put("defaultPort", new Integer(port));
		App.prefs.put("routerTimeout", new Long(timeout));
		App.prefs.put("endDeviceTimeout", new Long(sleepingTimeout));
		App.prefs.put("numRetries", new Integer(retries));

		// Configure API
		App.jipApi.setRetries(retries);
		App.jipApi.setTimeout(timeout);
		App.jipApi.setSleepingDeviceTimeout(sleepingTimeout);

		PacketHandler h;
		if (ipv4Box.isSelected()) {
			h = new PacketHandlerIPv4(new InetSocketAddress(addressField.getText(), port), tcpBox.isSelected());
		} else {
			h = new PacketHandlerIPv6();
		}
		try {
			App.jipApi.setPacketHandler(h);
		} catch (IOException e) {
			log.warn("Failed to set new packet handler");
		}
	}

	public void validateFields() throws Exception {
		super.validateFields();
		int port = Integer.parseInt(portField.getText());
		int timeout = Integer.parseInt(routerTimeoutField.getText());
		int sleepingTimeout = Integer.parseInt(endDeviceTimeoutField.getText());
		int retries = Integer.parseInt(retriesField.getText());
		new InetSocketAddress(port); // refuses a port out of range
		if (timeout <= 0 || sleepingTimeout <= 0) {
			throw new Exception("The timeouts must be above 0 ms");
		}
	}

	/**
	 * Activated on callback.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Ipv4 radio button
		if (e.getSource() == this.ipv4Box) {
			tcpBox.setEnabled(ipv4Box.isSelected());
			addressField.setEnabled(ipv4Box.isSelected());
		}
	}
}
