/*
 * Base message type; its handle byte pairs responses with requests.
 */
package com.ralvelor.jip.commands;

public abstract class JipMessage {
	protected byte handle;

	public void setHandle(byte handle) {
		this.handle = handle;
	}
}
