/*
 * Makes push action instances from their classes and runs submitted work on one thread pool shared
 * by the whole process.
 */
package com.ai.ipu.push.server.action;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PushActionManager {

	/**
	 * A cached pool makes a new thread whenever none is idle and reuses idle ones, so the thread
	 * count has no fixed limit.
	 */
	private static final ExecutorService threadPool = Executors.newCachedThreadPool();

	public static IPushAction createPushAction(Class<? extends IPushAction> clazz) throws Exception {
		// The class needs an accessible no-argument constructor, and each call returns a new
		// instance.
		return clazz.newInstance();
	}

	public static void executeActionByThreadPool(Runnable action) {
		threadPool.execute(action);
	}
}
