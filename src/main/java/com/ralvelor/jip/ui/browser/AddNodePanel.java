/*
 * Swing form that collects a node's name, host and port, each field wrapped in a labelled QPanel
 * row. validateFields checks the text, while getAddress parses the port without catching errors,
 * so getAddress throws on any text that validation would have refused.
 */
package com.ralvelor.jip.ui.browser;

import com.ralvelor.jip.JIP;
import com.ralvelor.jip.ui.QPanel;

import java.awt.GridLayout;
import java.net.InetSocketAddress;

import javax.swing.JTextField;

public class AddNodePanel extends QPanel {

    private static final long serialVersionUID = 1L;

    JTextField nameField;
    JTextField addrField;
    JTextField portField;


    public AddNodePanel() {
        init();
    }

    public void init() {
        nameField = new JTextField("");
        // ::1 is the IPv6 loopback address, so the form starts out pointing at the local machine.
        addrField = new JTextField("::1");
        portField = new JTextField(String.valueOf(JIP.DEFAULT_PORT));

        addrField.setColumns(24);

        super.setLayout(new GridLayout(3,0));

        add(new QPanel("Name", nameField));
        add(new QPanel("Ip address", addrField));
        add(new QPanel("Port number", portField));
    }

    public InetSocketAddress getAddress() {
        // Empty or non-numeric port text throws NumberFormatException here. A host name is
        // resolved by InetSocketAddress, and one that cannot be resolved gives an unresolved
        // address rather than an exception.
        return new InetSocketAddress(addrField.getText(), Integer.parseInt(portField.getText()));
    }

    @Override
    public void validateFields() throws Exception {
        if (nameField.getText().length() == 0) {
            throw new Exception("All nodes must be given a name");
        }
        if (addrField.getText().length() == 0) {
            throw new Exception("You  must enter an ip address or host name for the node");
        }
        // Non-numeric port text fails even earlier, in parseInt, and that NumberFormatException
        // also reaches the caller as a validation error.
        new InetSocketAddress(Integer.parseInt(portField.getText())); // refuses a port out of range
    }

}
