/*
 * Gives subclasses one background thread: execute queues tasks that run one at a time in
 * submission order, and release stops new tasks, waits up to five seconds, then calls shutdownNow.
 */
package cl.renvetor.service.social;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class BaseProvider {

	private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	
	BaseProvider() {
	}
	
	public void execute(Runnable r) {
			mExecutor.execute(r);
	}
	
	public void release() {
		if (mExecutor != null) {
			mExecutor.shutdown();
			try {
				if (!mExecutor.awaitTermination(5000, TimeUnit.MILLISECONDS)) {
					mExecutor.shutdownNow();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
