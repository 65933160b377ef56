// Stand-in of the kd.bos platform API: runs each task on the executor under the caller's request context.
package kd.bos.threads.impl;

import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;

import kd.bos.cache.ThreadCache;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPool;

public class ThreadPoolImpl implements ThreadPool {

	private final ExecutorService executor;
	private final Consumer<Runnable> afterTask;

	/** afterTask is called with each task once it has ended, whether or not it failed. */
	public ThreadPoolImpl(ExecutorService executor, OperationContext operationContext, Consumer<Runnable> afterTask) {
		this.executor = executor;
		this.afterTask = afterTask;
	}

	@Override
	public void execute(Runnable task, RequestContext context) {
		executor.execute(() -> {
			RequestContext.set(context);
			try {
				task.run();
			} finally {
				ThreadCache.clear();
				RequestContext.set(null);
				afterTask.accept(task);
			}
		});
	}
}
