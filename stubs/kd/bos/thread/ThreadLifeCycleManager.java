// Stand-in of the kd.bos platform API: wraps executors of the platform's thread pools.
package kd.bos.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

public class ThreadLifeCycleManager {

	private ThreadLifeCycleManager() {
	}

	/** The stand-in's threads need no lifecycle hooks: per-task state is set and cleared by ThreadPoolImpl. */
	public static ExecutorService wrapExecutorService(ThreadPoolExecutor executor) {
		return executor;
	}
}
