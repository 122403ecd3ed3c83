package com.ralvelor.jip.ui.task;

/**
 * Allows tasks to be executed on a separate worker thread.
 */
public class TaskRunner {

	public void invoke(JipTask task) {
		// Each call starts a new thread, so several tasks can run at once.
		new Thread(task, "jiptask").start();
	}
}
