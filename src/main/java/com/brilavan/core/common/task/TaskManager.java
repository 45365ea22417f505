/*
 * Runs tasks on background threads.
 */
package com.brilavan.core.common.task;

import com.brilavan.core.common.pattern.SingletonParent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared through SingletonParent, so every caller submits to the same pool.
 */
public class TaskManager extends SingletonParent {

	/**
	 * A cached pool starts threads as they are needed and reuses idle ones, with no upper bound.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();

	public static TaskManager getInstance() {
		return (TaskManager) getInstance(TaskManager.class);
	}

	public void run(Runnable task) {
		executor.execute(task);
	}
}
