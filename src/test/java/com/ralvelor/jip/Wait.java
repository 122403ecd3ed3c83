package com.ralvelor.jip;

import java.util.concurrent.Callable;

/**
 * Waits for background work (sockets opened on their own thread, SwingWorkers, traps) by polling.
 */
public class Wait {

	/** Polls until the condition holds, for at most 40 s. */
	public static void until(String what, Callable<Boolean> condition) throws Exception {
		// false is turned into null, so value() keeps polling; only true ends the wait.
		value(what, () -> condition.call() ? true : null);
	}

	/** Polls until the call returns a value without throwing, for at most 40 s. */
	public static <T> T value(String what, Callable<T> call) throws Exception {
		long deadline = System.currentTimeMillis() + 40000;
		while (true) {
			try {
				T value = call.call();
				if (value != null) {
					return value;
				}
			} catch (Exception e) {
				// After the deadline, the last exception is rethrown so its cause shows.
				if (System.currentTimeMillis() > deadline) {
					throw e;
				}
			}
			if (System.currentTimeMillis() > deadline) {
				// This is reached when the call kept returning null, with no exception to report.
				throw new AssertionError("Timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}
}
