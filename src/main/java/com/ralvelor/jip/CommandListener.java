/*
 * Callback receiving each decoded incoming message together with its sender.
 */
package com.ralvelor.jip;

import com.ralvelor.jip.commands.JipMessage;

import java.net.InetSocketAddress;

public interface CommandListener {

    void commandReceived(InetSocketAddress source, JipMessage message);

}
