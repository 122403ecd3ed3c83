/*
 * Swing form for the discovery target's address and port, plus two option check boxes. Fields are
 * filled with defaults and then overwritten from App.prefs. validateFields checks the address text
 * and the port, while getAddress, isLoadOnStartup and isMonitor read the fields as they stand.
 */
package com.ralvelor.jip.ui.browser;

import browser.App;

import com.ralvelor.jip.JIP;
import com.ralvelor.jip.ui.QPanel;

import java.awt.GridLayout;
import java.net.InetSocketAddress;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

public class StartDiscoveryPanel extends QPanel {

    private static final long serialVersionUID = 1L;

    JTextField addrField;
    JTextField portField;
    JCheckBox loadOnStartup;
    JCheckBox monitor;

    public StartDiscoveryPanel() {
        init();
    }

    public void init() {
        // ::1 is the IPv6 loopback address, used until a stored address replaces it.
        addrField = new JTextField("::1");
        addrField.setColumns(24);
        portField = new JTextField(String.valueOf(JIP.DEFAULT_PORT));
        loadOnStartup = new JCheckBox();
        loadOnStartup.setText("Load on startup");

        monitor = new JCheckBox();
        monitor.setText("Monitor for changes");

        // Four rows, one for each component added below, in the order they are added.
        super.setLayout(new GridLayout(4, 0));

        add(new QPanel("Ip address", addrField));
        add(new QPanel("Port number", portField));
        add(loadOnStartup);
        add(monitor);

        // Any RuntimeException, such as a ClassCastException when a stored address or port is not
        // a String, skips the rest of the restore, so later fields keep their defaults.
        try {
            // restore from opts
            Object value = null;

            value = App.prefs.get("discoveryAddress");
            if (value != null) {
                addrField.setText((String) value);
            }
            value = App.prefs.get("discoveryPort");
            if (value != null) {
                portField.setText((String) value);
            }
            // String.valueOf turns a missing preference into the text null, which leaves the box
            // clear. TRUE and True also select it, because the comparison ignores case.
            if ("true".equalsIgnoreCase(String.valueOf(App.prefs.get("discoveryLoadOnStartup")))) {
                loadOnStartup.setSelected(true);
            } else {
                loadOnStartup.setSelected(false);
            }

            if ("true".equalsIgnoreCase(String.valueOf(App.prefs.get("discoveryMonitor")))) {
                monitor.setSelected(true);
            } else {
                monitor.setSelected(false);
            }

        } catch (RuntimeException e) {
            // ignore
        }

    }

    /**
     * parseInt throws NumberFormatException for non-numeric port text, so this relies on
     * validateFields having passed first.
     */
    public InetSocketAddress getAddress() {
        return new InetSocketAddress(addrField.getText(), Integer.parseInt(portField
                .getText()));
    }

    public boolean isLoadOnStartup() {
        return loadOnStartup.isSelected();
    }

    public boolean isMonitor() {
        return monitor.isSelected();
    }

    @Override
    public void validateFields() throws Exception {
        if (addrField.getText().length() == 0) {
            throw new Exception("You  must enter an ip address or host name for the node");
        }
        // Non-numeric port text fails earlier, in parseInt, with a NumberFormatException that the
        // caller also sees as a validation error.
        new InetSocketAddress(Integer.parseInt(portField.getText())); // refuses a port out of range
    }

}
