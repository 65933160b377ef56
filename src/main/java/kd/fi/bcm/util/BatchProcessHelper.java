/*
 * Keeps one shared pool of two low-priority worker threads, built once when the class loads, for
 * background work. handleAsync hands each Runnable to this pool together with the caller's
 * RequestContext.
 */
package kd.fi.bcm.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.impl.ThreadPoolImpl;

/**
 *	异步处理线程池工具
 */
public class BatchProcessHelper {
	
	///////////////// 无界队列，IO密集型的场景使用的线程池////////////////////	
	private static ThreadPool ASYNC_THREAD_POOL = null;
	
	static {
		// Core and maximum sizes are equal, so the pool never grows past two threads, and the
		// unbounded queue holds extra tasks instead of rejecting them.
		int asyncThreadSize = 2;
		ThreadPoolExecutor executor = new ThreadPoolExecutor(asyncThreadSize, asyncThreadSize, 20L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<>(), new ThreadFactory() {
					private AtomicInteger atomicInteger = new AtomicInteger(0);

					@Override
					public Thread newThread(Runnable task) {
						Thread thread = new Thread(task, "/fi/bcm/batchprocesshelper/async-"+atomicInteger.incrementAndGet());
						// Priority is lowered to at most 2 and never raised.
						thread.setPriority(Math.min(thread.getPriority(), 2));
						return thread;
					}
				});
		// Idle threads, core ones included, exit after 20 seconds, so a quiet pool holds none.
		executor.allowCoreThreadTimeOut(true);
		ASYNC_THREAD_POOL = new ThreadPoolImpl(ThreadLifeCycleManager.wrapExecutorService(executor),
				OperationContext.get(), x -> {
				});

	}
	//////////////　无界队列，IO密集型的场景使用的线程池（end）////////////////////
	
	/**
	 * 服务场景枚举
	 */
	public enum Scene{
		IO,CPU
	}
	
	private BatchProcessHelper() {}
	
	/**
	 * 异步执行场景（适合IO密集型）
	 * @param runnable
	 */
	public static void handleAsync(Runnable runnable){
		ASYNC_THREAD_POOL.execute(runnable, RequestContext.get());
	}

}
