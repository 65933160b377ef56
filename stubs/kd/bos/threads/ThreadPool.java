// Stand-in of the kd.bos platform API: a pool that runs tasks under a given request context.
package kd.bos.threads;

import kd.bos.context.RequestContext;

public interface ThreadPool {

	void execute(Runnable task, RequestContext context);
}
