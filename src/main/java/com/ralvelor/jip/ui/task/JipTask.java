package com.ralvelor.jip.ui.task;

/**
 * Used to perform a task that may take some time (such as retrieving node information)
 * off the UI thread.
 */
public interface JipTask extends Runnable {

}
