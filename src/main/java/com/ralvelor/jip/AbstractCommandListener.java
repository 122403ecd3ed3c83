package com.ralvelor.jip;

import com.ralvelor.jip.commands.JipMessage;
import com.ralvelor.jip.commands.TrapNotify;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convenience class to dispatch received commands to methods by naming convention.
 * 
 * Methods with the form void handleCommand(InetSocketAddress, JipMessage) are looked up at runtime. The
 * method is determined by the class of the received command.
 */
public abstract class AbstractCommandListener implements CommandListener {

	private static Logger log = LoggerFactory.getLogger(AbstractCommandListener.class);

	@Override
	public void commandReceived(InetSocketAddress source, JipMessage msg) {
		try {
			// the subclass's own handler first, then those of the classes above it, down to this one
			Method m = null;
			// Parameter types must match the message's exact runtime class; a handler taking a
			// superclass of the message is not found.
			for (Class<?> c = getClass(); m == null; c = c.getSuperclass()) {
				try {
					m = c.getDeclaredMethod("handleCommand", InetSocketAddress.class, msg.getClass());
				} catch (NoSuchMethodException ex) {
					// Reaching this class without a match ends the search; the outer catch logs it
					// and the message is dropped.
					if (c == AbstractCommandListener.class) {
						throw ex;
					}
				}
			}
			log.debug("Invoking method {}(InetSocketAddress, {})", m.getName(), m.getParameterTypes()[1]
					.getSimpleName());
			m.invoke(this, source, msg);
		} catch (NoSuchMethodException ex) {
			log.info("No method for class {}", msg.getClass().getSimpleName());
		} catch (IllegalArgumentException e) {
			log.info("Illegal argument");
		} catch (IllegalAccessException e) {
			log.info("Illegal access");
		} catch (InvocationTargetException e) {
			// Handler exceptions arrive wrapped and are logged, never rethrown to the caller.
			log.warn("Exception in command handler {}", e.getCause());
		}

	}

	void handleCommand(InetSocketAddress source, TrapNotify cmd) {
		trapNotify(source, cmd.getVariable());
	}

	// List the foreseen handler methods
	
	// GetResponse
	public void getResponse(VariableList variables) {
	};

	// SetResponse
	public void setResponse() {
	};

	/**
	 * Empty defaults; subclasses override only the responses they need.
	 */
	public void queryModuleResponse(ModuleList list) {
	};

	public void queryVariableResponse(VariableList vars) {
	};

	// TrapResponse
	public void trapResponse() {
	};

	// TrapNotify
	public void trapNotify(InetSocketAddress source, Variable variable) {
	};

}
